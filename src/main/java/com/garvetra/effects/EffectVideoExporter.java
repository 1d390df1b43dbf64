/*
 * Turns a burst of NV21 camera previews into several short effect videos and their watermarked
 * loop versions, written as mp4 through JavaCV's FFmpeg recorder. exportDuzVideo must run first:
 * it decodes the first added holder into the static frames list, and every other export reads only
 * that list. Each export records one temp file, keeps its output frames in its own static list and
 * registers the path in outputPaths under the effect name. The static generateMissingLoop later
 * takes the list for the effect named in PaylasActivity and writes a watermarked loop into
 * videosDir under the loop name. Constructing an instance resets every static list and the path
 * map.
 */
package com.garvetra.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.garvetra.camera.CameraConfig;
import com.garvetra.videoplayer.PaylasActivity;
import com.project.loopy.camera.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.bytedeco.javacpp.opencv_core.CvFont;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

import static org.bytedeco.javacpp.opencv_core.CV_AA;
import static org.bytedeco.javacpp.opencv_core.CV_FONT_HERSHEY_SIMPLEX;
import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.javacpp.opencv_core.cvAddWeighted;
import static org.bytedeco.javacpp.opencv_core.cvCopy;
import static org.bytedeco.javacpp.opencv_core.cvFlip;
import static org.bytedeco.javacpp.opencv_core.cvInitFont;
import static org.bytedeco.javacpp.opencv_core.cvPoint;
import static org.bytedeco.javacpp.opencv_core.cvPutText;
import static org.bytedeco.javacpp.opencv_core.cvRect;
import static org.bytedeco.javacpp.opencv_core.cvResetImageROI;
import static org.bytedeco.javacpp.opencv_core.cvScalar;
import static org.bytedeco.javacpp.opencv_core.cvSet;
import static org.bytedeco.javacpp.opencv_core.cvSetImageROI;
import static org.bytedeco.javacpp.opencv_core.cvTranspose;
import static org.bytedeco.javacpp.opencv_highgui.CV_LOAD_IMAGE_COLOR;
import static org.bytedeco.javacpp.opencv_highgui.CV_LOAD_IMAGE_GRAYSCALE;
import static org.bytedeco.javacpp.opencv_highgui.cvLoadImage;
import static org.bytedeco.javacpp.opencv_imgproc.CV_BGR2GRAY;
import static org.bytedeco.javacpp.opencv_imgproc.CV_GRAY2BGR;
import static org.bytedeco.javacpp.opencv_imgproc.CV_YUV2BGR_NV21;
import static org.bytedeco.javacpp.opencv_imgproc.cvCvtColor;
import static org.bytedeco.javacpp.opencv_imgproc.cvResize;

public class EffectVideoExporter {

    /**
     * Static, yet set by the constructor. The static loadWatermark reads it, so an instance has to
     * be built before that call, and each new instance replaces the context for all callers.
     */
    private static Context appContext;

    /**
     * Holders queued by addImageFrames. exportDuzVideo reads only the one at index 0, so holders
     * added after it are kept but never decoded here.
     */
    private ArrayList<ImageFrameHolder> imageFrameHolders;

    /**
     * Static frame stores shared by all instances. frames holds the 240x240 BGR crops made by
     * exportDuzVideo, and each other list keeps the frames one export recorded so its build*Loop
     * can record them again. The reverse, forwardBackward, stepForward and slowMotion lists hold
     * the same IplImage objects as frames rather than copies, so drawing text on them in a loop
     * builder also marks those entries of frames.
     */
    public static ArrayList<IplImage> frames, quadFrames, reverseFrames, forwardBackwardFrames, stepForwardFrames, mirrorQuadFrames, diffRateQuadFrames, verRectFrames, horRectFrames,
                                      ghostFrames, slowMotionFrames;
    /**
     * Maps an effect name or loop name to the file written for it. generateMissingLoop checks
     * containsKey on the loop names, and that check is what keeps a loop from being built twice.
     */
    public static HashMap<String, String> outputPaths;

    /**
     * Filled by loadWatermark: the large pair at 72x34 and the small pair at 36x17, each a colour
     * image plus a grayscale copy of the same PNG.
     */
    private static IplImage smallWatermark, smallWatermarkMask, largeWatermark, largeWatermarkMask;

    /**
     * Sizes for the watermark images above. watermarkTextMinWidth is the width above which
     * drawWatermarkText uses its larger font, placed from the bottom-right corner.
     */
    private static int smallWatermarkHeight = 17, smallWatermarkWidth = 36, largeWatermarkHeight = 34, largeWatermarkWidth = 72, watermarkTextMinWidth = 450;

    /**
     * Each export method assigns a new recorder here and uses the field until release, so two
     * exports running at once on one instance would share it.
     */
    private volatile FFmpegFrameRecorder recorder;
    /**
     * Sample rate handed to every recorder. Each recorder is created with one audio channel,
     * though only images are recorded.
     */
    private static int sampleRate = 44100;

    /**
     * Layout sizes in pixels, derived in the constructor from the 240 px crop; the constructor
     * shows the worked values.
     */
    private int canvasWidth, canvasHeight, captureWidth, captureHeight, cropSize, cropOffsetY, tileSize, collageWidth, collageHeight, tileOffset,
                quadTileSize, quadCanvasHeight,
                gridCellSize, gridWidth, gridHeight, gridCellOffset;

    /**
     * Encoder frame sizes, all 240x240. The quad, mirror-quad and diff-rate composites built below
     * are 495 or 480 px wide, so the frames handed to those recorders are larger than the size set
     * here.
     */
    private static int duzWidth = 240, duzHeight = 240, duzFrameSize = 240;

    private static int reverseWidth = 240, reverseHeight = 240;

    private static int forwardBackwardWidth = 240, forwardBackwardHeight = 240;

    private static int stepForwardWidth = 240, stepForwardHeight = 240;

    private static int quadWidth = 240, quadHeight = 240;

    private static int verRectWidth = 240, verRectHeight = 240;

    private static int horRectWidth = 240, horRectHeight = 240;

    private static int ghostWidth = 240, ghostHeight = 240;

    private static int slowMotionWidth = 240, slowMotionHeight = 240;

    /**
     * mirrorQuadCanvasSize is the composite width: two 240 px tiles side by side.
     */
    private static int mirrorQuadWidth = 240, mirrorQuadHeight = 240, mirrorQuadCanvasSize = 480;

    private static int diffRateWidth = 240, diffRateHeight = 240;

    /**
     * Sets the layout, then replaces every static frame list and the path map, which discards
     * whatever an earlier instance produced.
     */
    public EffectVideoExporter (Context appContext) {
        this.appContext = appContext;
        imageFrameHolders = new ArrayList<ImageFrameHolder>();

        //Frame Size
        canvasWidth = 480;
        canvasHeight = 480;

        //Capture Size
        captureWidth = 320;
        // Size of each NV21 preview that exportDuzVideo converts. After rotateImage it becomes 240
        // wide and 320 tall.
        captureHeight = 240;

        cropSize = 240;
        // With a 240 px crop, starting at row 80 takes rows 80 to 319 of the 320-tall rotated
        // image, so the square ends at its bottom edge.
        cropOffsetY = 80;

        tileSize = cropSize;
        collageWidth = 495;
        collageHeight = 495;
        // tileOffset is 250, so quad tiles sit at x or y of 5 and 250. The first tile covers 5 to
        // 244, then comes a 5 px gap, the second tile covers 250 to 489, and a 5 px margin runs up
        // to the 495 px edge.
        tileOffset = tileSize + 10;

        //Quad Size
        quadTileSize = cropSize;
        // Two 240 px tiles stacked, giving the 480 px height of the mirror-quad composite.
        quadCanvasHeight = quadTileSize + quadTileSize;

        //Grid Size
        gridCellSize = cropSize;
        // The diff-rate grid is 2x2 cells of 240 px with no gap between them, 480x480 in all.
        gridWidth = gridCellSize * 2;
        gridHeight = gridCellSize * 2;
        gridCellOffset = gridCellSize + 10;

        //Frames
        frames = new ArrayList<IplImage>();
        quadFrames = new ArrayList<IplImage>();
        reverseFrames = new ArrayList<IplImage>();
        forwardBackwardFrames = new ArrayList<IplImage>();
        stepForwardFrames = new ArrayList<IplImage>();
        mirrorQuadFrames = new ArrayList<IplImage>();
        diffRateQuadFrames = new ArrayList<IplImage>();
        verRectFrames = new ArrayList<IplImage>();
        horRectFrames = new ArrayList<IplImage>();
        ghostFrames = new ArrayList<IplImage>();
        slowMotionFrames = new ArrayList<IplImage>();

        //Output Paths
        outputPaths = new HashMap<String, String>();
    }

    public void addImageFrames(ImageFrameHolder imageFrameHolder) {
        // Only appends; nothing is decoded until exportDuzVideo runs.
        imageFrameHolders.add(imageFrameHolder);
    }

    /**
     * Built once, when the class loads, from the external storage root. Effect videos go to
     * tempDir, loops to videosDir and the watermark PNG to assetsDir. Nothing here creates these
     * directories.
     */
    public static String tempDir = Environment.getExternalStorageDirectory() + "/loopyapp/temp/", videosDir = Environment.getExternalStorageDirectory() + "/loopyapp/videos/",
            assetsDir = Environment.getExternalStorageDirectory() + "/loopyapp/assets/";

    public static String videoFormat = "mp4";
    private static int duzFrameRate = 30;
    private static int duzBitrate = 1024 * 1024 * 10;
    /**
     * Recorder timestamps are in microseconds. 1000000 / 30 is 33333 after integer division, so
     * frame i is stamped at i * 33333.
     */
    private static long duzFrameInterval = 1000000 / duzFrameRate;

    /**
     * Keys for outputPaths. generateMissingLoop also compares the first one against
     * PaylasActivity.effectName.
     */
    public static String duzName = "duz";
    public static String duzLoopName = "duz_loop";

    //Exports Video
    public void exportDuzVideo () {
        // Crops each captured preview to a 240x240 square, stores it in frames and records it at
        // 30 fps into an mp4 in tempDir. Every other export reads the frames list this fills, so
        // this method must run first. The file name is the current time down to milliseconds.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, duzWidth, duzHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(duzFrameRate);
        recorder.setVideoBitrate(duzBitrate);

        try {
            // A failed start is only printed. The loop below still runs and tries to record each
            // frame.
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }


        // Throws IndexOutOfBoundsException if addImageFrames was never called.
        ImageFrameHolder frameHolder = imageFrameHolders.get(0);

        int imageCount = frameHolder.images.size();


        for(int i=0;i<imageCount;i++){

            // A fresh 320x240 three-channel buffer. cvCvtColor expects the holder image to carry
            // NV21 data for that size.
            IplImage bgrImage = IplImage.create(captureWidth, captureHeight, IPL_DEPTH_8U, 3);
            cvCvtColor(frameHolder.images.get(i).image,bgrImage, CV_YUV2BGR_NV21);
            // Turns the landscape preview upright, giving an image 240 wide and 320 tall. The
            // front or back camera setting decides which way the flip goes.
            bgrImage = rotateImage(bgrImage, CameraConfig.frontCamera);
            IplImage output = IplImage.create(duzFrameSize, duzFrameSize, IPL_DEPTH_8U, 3);
            // The canvas starts white, but the copy below overwrites all of it because the crop is
            // exactly 240x240.
            cvSet(output, cvScalar(255, 255, 255, 0));

            // cvCopy needs equal sizes, so the source ROI is set to the same 240x240 as output: x
            // from 0 to 239 and y from 80 to 319.
            cvSetImageROI(bgrImage, cvRect(0, cropOffsetY, duzFrameSize, cropSize));
            cvCopy(bgrImage, output, null);
            cvResetImageROI(output);

            // Stored before recording, so the frame is kept for the other effects even if record
            // fails.
            frames.add(output);

            try {
                // The timestamp follows the loop index, so a failed record leaves a one-frame gap
                // rather than shifting later frames.
                recorder.setTimestamp(i * duzFrameInterval);
                recorder.record(output);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The path is registered after stop, so a file that stop could not finish is not
            // listed.
            recorder.stop();
            outputPaths.put(duzName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int quadFrameRate = 20;
    private static int quadBitrate = 1024 * 1024 * 10;
    private static long quadFrameInterval = 1000000 / quadFrameRate;

    public static String quadName = "quad";
    public static String quadLoopName = "quad_loop";

    /**
     * Builds a 2x2 collage in which each tile plays a different quarter of frames at the same
     * moment. Records it at 20 fps (50000 µs per frame) into tempDir and keeps each collage in
     * quadFrames.
     */
    public void exportQuadVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, quadWidth, quadHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(quadFrameRate);
        recorder.setVideoBitrate(quadBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        // Splits frames into four consecutive quarters. With 90 frames, offset is 22: tile one
        // shows 0 to 21, tile two 22 to 43, tile three 44 to 65 and tile four 66 to 87. Frames 88
        // and 89 are left out, and the video has 22 frames. Fewer than four frames gives offset 0,
        // and nothing is recorded.
        int offset = frames.size() / 4;
        int doubleOffset = offset * 2;
        int thirdOffset = offset * 3;

        for (int i = 0; i < offset; i++) {
            // Each collage is a new 495x495 white canvas, so the 5 px borders and gaps stay white.
            IplImage output = IplImage.create(collageWidth, collageHeight, IPL_DEPTH_8U, 3);
            cvSet(output, cvScalar(255, 255, 255, 0));

            // Top-left tile. The next three go top-right, bottom-left and bottom-right, each
            // taking the frame one quarter further on.
            cvSetImageROI(output, cvRect(5, 5, tileSize, tileSize));
            cvCopy(frames.get(i), output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(tileOffset, 5, tileSize, tileSize));
            cvCopy(frames.get(i + offset), output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(5, tileOffset, tileSize, tileSize));
            cvCopy(frames.get(i + doubleOffset), output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(tileOffset, tileOffset, tileSize, tileSize));
            cvCopy(frames.get(i + thirdOffset), output, null);
            cvResetImageROI(output);

            quadFrames.add(output);

            try {
                recorder.setTimestamp(i * quadFrameInterval);
                recorder.record(output);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(quadName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int reverseFrameRate = 30;
    private static int reverseBitrate = 1024 * 1024 * 10;
    private static long reverseFrameInterval = 1000000 / reverseFrameRate;

    public static String reverseName = "reverse";
    public static String reverseLoopName = "reverse_loop";

    /**
     * Records frames from last to first at 30 fps into tempDir, keeping the same image objects in
     * reverseFrames in that order.
     */
    public void exportReverseVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, reverseWidth, reverseHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(reverseFrameRate);
        recorder.setVideoBitrate(reverseBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        // A separate output counter, so the reversed video starts at time 0 while i counts down.
        int j = 0;
        // Walks i from n - 1 down to 0; an empty frames list records nothing.
        for(int i = (frames.size() - 1); i >= 0 ; i--) {
            reverseFrames.add(frames.get(i));

            try {
                recorder.setTimestamp(j * reverseFrameInterval);
                recorder.record(frames.get(i));

                // Incremented only after a successful record, so a failed frame leaves no gap in
                // the timestamps.
                j++;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(reverseName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int forwardBackwardFrameRate = 30;
    private static int forwardBackwardBitrate = 1024 * 1024 * 10;
    private static long forwardBackwardFrameInterval = 1000000 / forwardBackwardFrameRate;

    public static String forwardBackwardName = "ileriGeri";
    public static String forwardBackwardLoopName = forwardBackwardName + "_loop";

    /**
     * Records frames forward and then backward at 30 fps, so n frames give 2n. With 3 frames the
     * order is 0, 1, 2, 2, 1, 0, the last frame appearing twice at the turn.
     */
    public void exportForwardBackwardVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, forwardBackwardWidth, forwardBackwardHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(forwardBackwardFrameRate);
        recorder.setVideoBitrate(forwardBackwardBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        // Shared by both passes, so the backward pass continues the timeline where the forward
        // pass stopped.
        int j = 0;

        int nofFrame = frames.size();

        // Forward pass. The frames objects go into forwardBackwardFrames unchanged.
        for (int i = 0; i < nofFrame; i++) {

            try
            {
                forwardBackwardFrames.add(frames.get(i));

                recorder.setTimestamp(j * forwardBackwardFrameInterval);
                recorder.record(frames.get(i));

                j++;
            }
            catch (FrameRecorder.Exception e)
            {
                e.printStackTrace();
            }
        }

        // The backward pass starts again at n - 1, which is why the last frame repeats at the
        // turn.
        for (int i = (nofFrame - 1); i >= 0 ; i--) {

            try
            {
                forwardBackwardFrames.add(frames.get(i));

                recorder.setTimestamp(j * forwardBackwardFrameInterval);
                recorder.record(frames.get(i));

                j++;
            }
            catch (FrameRecorder.Exception e)
            {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(forwardBackwardName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int stepForwardFrameRate = 30;
    private static int stepForwardBitrate = 1024 * 1024 * 10;
    private static long stepForwardFrameInterval = 1000000 / stepForwardFrameRate;

    public static String stepForwardName = "ileriKareKare";
    public static String stepForwardLoopName = stepForwardName + "_loop";
    public static int stepForwardFrameSkip = 5;

    /**
     * Records only every fifth frame, each held for five frame periods, so the result jumps ahead
     * in steps while keeping the original timing.
     */
    public void exportStepForwardVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, stepForwardWidth, stepForwardHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(stepForwardFrameRate);
        recorder.setVideoBitrate(stepForwardBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        // i advances by stepForwardFrameSkip and also sets the timestamp. With 12 frames, indices
        // 0, 5 and 10 are stamped at 0, 166665 and 333330 µs, leaving four empty slots between
        // them.
        for (int i = 0; i < frames.size(); i = i + stepForwardFrameSkip) {
            try
            {
                stepForwardFrames.add(frames.get(i));
                recorder.setTimestamp(i * stepForwardFrameInterval);
                recorder.record(frames.get(i));
            }
            catch (FrameRecorder.Exception e)
            {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(stepForwardName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int mirrorQuadFrameRate = 30;
    private static int mirrorQuadBitrate = 1024 * 1024 * 10;
    private static long mirrorQuadFrameInterval = 1000000 / mirrorQuadFrameRate;

    public static String mirrorQuadName = "quadMirror";
    public static String mirrorQuadLoopName = mirrorQuadName + "_loop";

    /**
     * Builds a 480x480 four-way mirror of each frame and records it at 30 fps into tempDir,
     * keeping each composite in mirrorQuadFrames.
     */
    public void exportMirrorQuadVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, mirrorQuadWidth, mirrorQuadHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(mirrorQuadFrameRate);
        recorder.setVideoBitrate(mirrorQuadBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        int nofFrame = frames.size();

        for(int i = 0; i < nofFrame; i++) {
            // mirrorQuadCanvasSize by quadCanvasHeight, both 480, so the four 240 px tiles fill it
            // without gaps.
            IplImage output = IplImage.create(mirrorQuadCanvasSize, quadCanvasHeight, IPL_DEPTH_8U, 3);
            cvSet(output, cvScalar(255, 255, 255, 0));

            cvSetImageROI(output, cvRect(0, 0, quadTileSize, quadTileSize));
            IplImage firstImage = frames.get(i);
            cvCopy(firstImage, output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(quadTileSize, 0, quadTileSize, quadTileSize));
            // The clones are flipped rather than the stored frame, so frames itself is never
            // mirrored. Flip mode 1 mirrors left to right.
            IplImage secondImage = firstImage.clone();
            cvFlip(secondImage, secondImage, 1);
            cvCopy(secondImage, output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(0, quadTileSize, quadTileSize, quadTileSize));
            IplImage thirdImage = firstImage.clone();
            // Mode 0 flips top to bottom. The fourth tile then mirrors this copy left to right,
            // which turns the original by 180 degrees.
            cvFlip(thirdImage, thirdImage, 0);
            cvCopy(thirdImage, output, null);
            cvResetImageROI(output);

            cvSetImageROI(output, cvRect(quadTileSize, quadTileSize, quadTileSize, quadTileSize));
            IplImage fourthImage = thirdImage.clone();
            cvFlip(fourthImage, fourthImage, 1);
            cvCopy(fourthImage, output, null);
            cvResetImageROI(output);

            mirrorQuadFrames.add(output);

            try {
                recorder.setTimestamp(i * mirrorQuadFrameInterval);
                recorder.record(output);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(mirrorQuadName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int diffRateFrameRate = 40;
    private static int diffRateBitrate = 1024 * 1024 * 10;
    private static long diffRateFrameInterval = 1000000 / diffRateFrameRate;

    public static String diffRateName = "quadDiffFrameRate";
    public static String diffRateLoopName = diffRateName + "_loop";

    /**
     * Plays the same frames in four 240 px cells at different speeds and records 4n composites at
     * 40 fps (25000 µs each) into tempDir, keeping them in diffRateQuadFrames.
     */
    public void exportDiffRateVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, diffRateWidth, diffRateHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(diffRateFrameRate);
        recorder.setVideoBitrate(diffRateBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        // With n frames the loop below makes 4n composites; an empty list makes none.
        int nofFrame = frames.size();
        // Per-cell frame indices. Each is read before it is advanced, so every cell starts on
        // frame 0.
        int first = 0, second = 0, third = 0, fourth = 0;

        // Each quadrant advances through the frames at its own rate
        for(int i = 0; i < (nofFrame * 4); i++) {
            IplImage output = IplImage.create(gridWidth, gridHeight, IPL_DEPTH_8U, 3);
            cvSet(output, cvScalar(255, 255, 255, 0));

            cvSetImageROI(output, cvRect(0, 0, gridCellSize, gridCellSize));
            IplImage firstImage = frames.get(first);
            cvCopy(firstImage, output, null);
            cvResetImageROI(output);

            // Top-left advances once per four outputs and reaches n - 1 exactly at the end of 4n
            // outputs, so it needs no wrap. With 10 frames it shows frame 0 for outputs 0 to 4,
            // each following frame for four outputs, and frame 9 for the last three.
            if ((i % 4) == 0 && i != 0) first++;

            cvSetImageROI(output, cvRect(gridCellSize, 0, gridCellSize, gridCellSize));
            IplImage secondImage = frames.get(second);
            cvCopy(secondImage, output, null);
            cvResetImageROI(output);

            // Top-right advances every third output and wraps to 0 on reaching n, so it cycles
            // through the frames about one and a third times.
            if ((i % 3) == 0 && i != 0) {
                second++;
                if (second == nofFrame) second = 0;
            }

            cvSetImageROI(output, cvRect(0, gridCellSize, gridCellSize, gridCellSize));
            IplImage thirdImage = frames.get(third);
            cvCopy(thirdImage, output, null);
            cvResetImageROI(output);

            // Bottom-left advances every second output and wraps, cycling through the frames about
            // twice.
            if ((i % 2) == 0 && i != 0) {
                third++;
                if (third == nofFrame) third = 0;
            }

            cvSetImageROI(output, cvRect(gridCellSize, gridCellSize, gridCellSize, gridCellSize));
            IplImage fourthImage = frames.get(fourth);
            cvCopy(fourthImage, output, null);
            cvResetImageROI(output);
            // Bottom-right advances on every output, so over 4n outputs it plays all frames four
            // times.
            fourth++;
            if (fourth == nofFrame) fourth = 0;

            diffRateQuadFrames.add(output);

            try {
                // The timestamp is i * 25000 µs, so 10 frames give 40 outputs spanning one second.
                recorder.setTimestamp(i * diffRateFrameInterval);
                recorder.record(output);
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(diffRateName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int verRectFrameRate = 20;
    private static int verRectBitrate = 1024 * 1024 * 10;
    private static long verRectFrameInterval = 1000000 / verRectFrameRate;
    public static String verRectName = "verRectFrmLeft";
    public static String verRectLoopName= verRectName + "_loop";
    private static int verRectStripWidth = 90;

    /**
     * Shows the grayscale first frame with a 90 px wide colour strip from the current frame
     * sliding left to right. Records it at 20 fps into tempDir and keeps each output in
     * verRectFrames.
     */
    public void exportVerRectVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);
        int j = 0;

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, verRectWidth, verRectHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(verRectFrameRate);
        recorder.setVideoBitrate(verRectBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        int nofFrame = frames.size();

        // Needs at least one frame; with none, frames.get(0) throws here.
        IplImage firstImageGray = IplImage.create(frames.get(0).height(), frames.get(0).width(), IPL_DEPTH_8U, 1);
        cvCvtColor(frames.get(0), firstImageGray, CV_BGR2GRAY);
        // The grayscale copy goes back to three channels so colour pixels can be copied into its
        // clones and the clones recorded like the other frames.
        IplImage firstImage = IplImage.create(frames.get(0).height(), frames.get(0).width(), IPL_DEPTH_8U, 3);

        cvCvtColor(firstImageGray, firstImage, CV_GRAY2BGR);
        // Integer step of the strip's left edge. With 60 frames it is 4, so the strip starts at x
        // = 0, 4, ..., 236. Above 240 frames the step is 0, and the strip stays at x = 0.
        int offset = verRectWidth / nofFrame;
        int stripX = 0;
        for(int i = 0; i < nofFrame; i++) {
            try {
                // Each output starts from a fresh clone of the gray background, so only the
                // current strip is in colour.
                IplImage output = firstImage.clone();

                cvSetImageROI(output, cvRect(stripX, 0, verRectStripWidth, verRectHeight));
                IplImage tempImage = frames.get(i);
                cvSetImageROI(tempImage, cvRect(stripX, 0, verRectStripWidth, verRectHeight));
                // Advanced after both ROIs are set, so this frame keeps the old position and the
                // next frame uses the new one.
                stripX = stripX + offset;
                cvCopy(tempImage, output, null);
                cvResetImageROI(output);
                // The source is an entry of the shared frames list. Its ROI must be cleared, or
                // every later use of that frame would see only the strip.
                cvResetImageROI(tempImage);

                verRectFrames.add(output);
                recorder.setTimestamp(j * verRectFrameInterval);
                recorder.record(output);
                j++;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(verRectName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int horRectFrameRate = 20;
    private static int horRectBitrate = 1024 * 1024 * 10;
    private static long horRectFrameInterval = 1000000 / horRectFrameRate;
    public static String horRectName = "horRectLineFrmTop";
    public static String horRectLoopName = horRectName + "_loop";
    private static int horRectStripHeight = 90;

    /**
     * The horizontal counterpart of exportVerRectVideo. A 90 px tall colored band slides down over
     * the grayscale first frame, with the same one-frame minimum and integer step.
     */
    public void exportHorRectVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);
        int j = 0;

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, horRectWidth, horRectHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(horRectFrameRate);
        recorder.setVideoBitrate(horRectBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        int nofFrame = frames.size();

        // Needs at least one frame, as in exportVerRectVideo.
        IplImage firstImageGray = IplImage.create(frames.get(0).height(), frames.get(0).width(), IPL_DEPTH_8U, 1);
        cvCvtColor(frames.get(0), firstImageGray, CV_BGR2GRAY);
        IplImage firstImage = IplImage.create(frames.get(0).height(), frames.get(0).width(), IPL_DEPTH_8U, 3);

        cvCvtColor(firstImageGray, firstImage, CV_GRAY2BGR);
        // Same integer step as the vertical version: 60 frames give 4, so the band's top edge goes
        // 0, 4, ..., 236.
        int offset = horRectHeight / nofFrame;
        int stripY = 0;
        for(int i = 0; i < nofFrame; i++) {
            try {
                IplImage output = firstImage.clone();

                cvSetImageROI(output, cvRect(0, stripY, horRectWidth, horRectStripHeight));
                IplImage tempImage = frames.get(i);
                cvSetImageROI(tempImage, cvRect(0, stripY, horRectWidth, horRectStripHeight));
                stripY = stripY + offset;
                cvCopy(tempImage, output, null);
                cvResetImageROI(output);
                // Clears the ROI on the shared frame, as in exportVerRectVideo.
                cvResetImageROI(tempImage);

                horRectFrames.add(output);
                recorder.setTimestamp(j * horRectFrameInterval);
                recorder.record(output);
                j++;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(horRectName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    private static int ghostFrameRate = 20;
    private static int ghostBitrate = 1024 * 1024 * 10;
    private static long ghostFrameInterval = 1000000 / ghostFrameRate;
    public static String ghostName = "ghost";
    public static String ghostLoopName = ghostName + "_loop";

    /**
     * Blends each frame half-and-half with the first frame, records the result at 20 fps into
     * tempDir and keeps it in ghostFrames. The first output is frame 0 blended with itself, so it
     * matches frame 0.
     */
    public void exportGhostVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);
        int j = 0;

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, ghostWidth, ghostHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(ghostFrameRate);
        recorder.setVideoBitrate(ghostBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        int nofFrame = frames.size();

        // A reference to the first entry of frames. Blending reads it but writes only into output.
        IplImage firstImage = frames.get(0);
        for(int i = 0; i < nofFrame; i++) {
            try {
                IplImage tempImage = frames.get(i);
                IplImage output = IplImage.create(frames.get(0).height(), frames.get(0).width(), IPL_DEPTH_8U, 3);

                // output = 0.5 * current + 0.5 * first + 0, per channel, so a pixel at 200 over a
                // pixel at 100 becomes 150.
                cvAddWeighted(tempImage, 0.5, firstImage, 0.5,0.0, output);

                ghostFrames.add(output);
                recorder.setTimestamp(j * ghostFrameInterval);
                recorder.record(output);

                j++;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(ghostName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

    }

    private static int slowMotionFrameRate = 5;
    private static int slowMotionBitrate = 1024 * 1024 * 10;
    private static long slowMotionFrameInterval = 1000000 / slowMotionFrameRate;
    public static String slowMotionName = "slowMotionForward";
    public static String slowMotionLoopName = slowMotionName + "_loop";

    /**
     * Records frames unchanged at 5 fps, 200000 µs each, so 90 frames play for 18 seconds instead
     * of 3 at 30 fps.
     */
    public void exportSlowMotionVideo () {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        recorder = new FFmpegFrameRecorder(tempDir + fileName + "." + videoFormat, slowMotionWidth, slowMotionHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(slowMotionFrameRate);
        recorder.setVideoBitrate(slowMotionBitrate);

        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        int nofImage = frames.size();

        int j = 0;
        for(int i = 0; i < nofImage; i++) {
            // Holds the same image objects as frames, not copies.
            slowMotionFrames.add(frames.get(i));

            try {
                recorder.setTimestamp(j * slowMotionFrameInterval);
                recorder.record(frames.get(i));

                j++;
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            recorder.stop();
            outputPaths.put(slowMotionName, tempDir + fileName + "." + videoFormat);
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an image by 90 degrees. The transpose swaps width and height, so 320x240 becomes
     * 240x320, and the flip chooses the direction. For the front camera, flipping top to bottom
     * after the transpose gives a counter-clockwise turn; otherwise, flipping left to right gives
     * a clockwise turn. The result is always a new three-channel image.
     */
    private IplImage rotateImage(IplImage srcImage, boolean isFrontCamera) {
        IplImage destImage = IplImage.create(srcImage.height(), srcImage.width(), IPL_DEPTH_8U, 3);

        cvTranspose(srcImage, destImage);

        if(isFrontCamera) {
            cvFlip(destImage, destImage, 0);
        } else {
            cvFlip(destImage, destImage, 1);
        }

        return destImage;
    }

    // Builds the watermarked loop video of the selected effect if it has not been built yet
    public static void generateMissingLoop() throws FrameRecorder.Exception, FileNotFoundException {
        // Only the first matching branch runs. Nothing is done when the loop key is already in
        // outputPaths or effectName matches no effect, and effectName must not be null since
        // equals is called on it. The builders let recorder exceptions propagate to the caller,
        // unlike the export methods, which only print them.
        if (PaylasActivity.effectName.equals(duzName) && !outputPaths.containsKey(duzLoopName)) buildDuzLoop();
        else if (PaylasActivity.effectName.equals(quadName) && !outputPaths.containsKey(quadLoopName)) buildQuadLoop();
        else if (PaylasActivity.effectName.equals(reverseName) && !outputPaths.containsKey(reverseLoopName)) buildReverseLoop();
        else if (PaylasActivity.effectName.equals(forwardBackwardName) && !outputPaths.containsKey(forwardBackwardLoopName)) buildForwardBackwardLoop();
        else if (PaylasActivity.effectName.equals(stepForwardName) && !outputPaths.containsKey(stepForwardLoopName)) buildStepForwardLoop();
        else if (PaylasActivity.effectName.equals(mirrorQuadName) && !outputPaths.containsKey(mirrorQuadLoopName)) buildMirrorQuadLoop();
        else if (PaylasActivity.effectName.equals(diffRateName) && !outputPaths.containsKey(diffRateLoopName)) buildDiffRateLoop();
        else if (PaylasActivity.effectName.equals(verRectName) && !outputPaths.containsKey(verRectLoopName)) buildVerRectLoop();
        else if (PaylasActivity.effectName.equals(horRectName) && !outputPaths.containsKey(horRectLoopName)) buildHorRectLoop();
        else if (PaylasActivity.effectName.equals(ghostName) && !outputPaths.containsKey(ghostLoopName)) buildGhostLoop();
        else if (PaylasActivity.effectName.equals(slowMotionName) && !outputPaths.containsKey(slowMotionLoopName)) buildSlowMotionLoop();
    }

    /**
     * Writes the base frames five times over into videosDir at 30 fps with continuous timestamps,
     * so 90 frames become 450 frames, or 15 seconds. The text is drawn on clones during the first
     * pass and those clones are reused, so frames itself stays unmarked.
     */
    private static void buildDuzLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, duzWidth, duzHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(duzFrameRate);
        recorder.setVideoBitrate(duzBitrate);

        // Unlike the exports, a failed start propagates here, and no path is registered.
        recorder.start();

        ArrayList<IplImage> tempOutput = new ArrayList<IplImage>();
        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < frames.size(); k++) {
                recorder.setTimestamp(j * duzFrameInterval);

                if (i == 0) {
                    IplImage temp = frames.get(k).clone();
                    tempOutput.add(drawWatermarkText(temp));
                    // drawWatermarkText marks and returns the same object, so temp is the
                    // watermarked clone just stored.
                    recorder.record(temp);
                } else recorder.record(tempOutput.get(k));

                j++;
            }
        }

        recorder.stop();

        // Registered only after stop succeeds. If any step throws, the key stays absent and a
        // later generateMissingLoop call tries again.
        outputPaths.put(duzLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();

        // Drops the clones once the file is written.
        tempOutput.clear();
    }

    /**
     * Replays quadFrames five times at 20 fps into videosDir. Unlike buildDuzLoop, the text is
     * drawn in place on the stored composites during the first pass, so quadFrames keeps the marks
     * afterwards.
     */
    private static void buildQuadLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, quadWidth, quadHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(quadFrameRate);
        recorder.setVideoBitrate(quadBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < quadFrames.size(); k++) {
                recorder.setTimestamp(j * quadFrameInterval);

                // Drawn once per frame in the first pass; later passes record the already marked
                // images.
                if (i == 0) drawWatermarkText(quadFrames.get(k));

                // j counts across all five passes, so each pass follows the previous one on the
                // timeline.
                j++;

                recorder.record(quadFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(quadLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of reverseFrames at 30 fps. That list holds the frames objects themselves, so
     * the first pass's text also lands on the base frames.
     */
    private static void buildReverseLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, reverseWidth, reverseHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(reverseFrameRate);
        recorder.setVideoBitrate(reverseBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < reverseFrames.size(); k++) {
                recorder.setTimestamp(j * reverseFrameInterval);

                if (i == 0) drawWatermarkText(reverseFrames.get(k));

                j++;

                recorder.record(reverseFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(reverseLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of forwardBackwardFrames at 30 fps. This list shares its images with frames, so
     * the marks reach the base frames too.
     */
    private static void buildForwardBackwardLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, forwardBackwardWidth, forwardBackwardHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(forwardBackwardFrameRate);
        recorder.setVideoBitrate(forwardBackwardBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < forwardBackwardFrames.size(); k++) {
                recorder.setTimestamp(j * forwardBackwardFrameInterval);

                if (i == 0) drawWatermarkText(forwardBackwardFrames.get(k));

                j++;

                recorder.record(forwardBackwardFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(forwardBackwardLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of stepForwardFrames, whose images are shared with frames.
     */
    private static void buildStepForwardLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, stepForwardWidth, stepForwardHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(stepForwardFrameRate);
        recorder.setVideoBitrate(stepForwardBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < stepForwardFrames.size(); k++) {
                recorder.setTimestamp(j * stepForwardFrameInterval);

                if (i == 0) drawWatermarkText(stepForwardFrames.get(k));

                // Steps the timestamp by the skip of 5 per frame, matching the spacing of
                // exportStepForwardVideo. With three kept frames, one pass covers slots 0, 5 and
                // 10, and the next pass starts at 15.
                j = j + stepForwardFrameSkip;

                recorder.record(stepForwardFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(stepForwardLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of mirrorQuadFrames at 30 fps, with text drawn in place during the first pass.
     * These composites are 480 wide, so drawWatermarkText uses its large font.
     */
    private static void buildMirrorQuadLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, mirrorQuadWidth, mirrorQuadHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(mirrorQuadFrameRate);
        recorder.setVideoBitrate(mirrorQuadBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < mirrorQuadFrames.size(); k++) {
                recorder.setTimestamp(j * mirrorQuadFrameInterval);

                if (i == 0) drawWatermarkText(mirrorQuadFrames.get(k));

                j++;

                recorder.record(mirrorQuadFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(mirrorQuadLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * A single pass over diffRateQuadFrames at 40 fps, with text drawn on every frame since each
     * composite appears once.
     */
    private static void buildDiffRateLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, diffRateWidth, diffRateHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(diffRateFrameRate);
        recorder.setVideoBitrate(diffRateBitrate);

        recorder.start();

        // Unlike the other builders there is no five-fold repeat, so 10 base frames give one
        // second.
        for (int i = 0; i < diffRateQuadFrames.size(); i++) {

            recorder.setTimestamp(i * diffRateFrameInterval);

            drawWatermarkText(diffRateQuadFrames.get(i));

            recorder.record(diffRateQuadFrames.get(i));
        }

        recorder.stop();

        outputPaths.put(diffRateLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of verRectFrames at 20 fps. These are clones made in exportVerRectVideo, so the
     * marks stay in this list.
     */
    private static void buildVerRectLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, verRectWidth, verRectHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(verRectFrameRate);
        recorder.setVideoBitrate(verRectBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < verRectFrames.size(); k++) {
                recorder.setTimestamp(j * verRectFrameInterval);

                if (i == 0) drawWatermarkText(verRectFrames.get(k));

                j++;

                recorder.record(verRectFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(verRectLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of horRectFrames at 20 fps, marked in place like the vertical version.
     */
    private static void buildHorRectLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, horRectWidth, horRectHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(horRectFrameRate);
        recorder.setVideoBitrate(horRectBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < horRectFrames.size(); k++) {
                recorder.setTimestamp(j * horRectFrameInterval);

                if (i == 0) drawWatermarkText(horRectFrames.get(k));

                j++;

                recorder.record(horRectFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(horRectLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of ghostFrames at 20 fps. The blends are new images, so marking them leaves
     * frames untouched.
     */
    private static void buildGhostLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, ghostWidth, ghostHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(ghostFrameRate);
        recorder.setVideoBitrate(ghostBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < ghostFrames.size(); k++) {
                recorder.setTimestamp(j * ghostFrameInterval);

                if (i == 0) drawWatermarkText(ghostFrames.get(k));

                j++;

                recorder.record(ghostFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(ghostLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Five passes of slowMotionFrames at 5 fps, 200000 µs apart, so 90 frames give 450 frames, or
     * 90 seconds. The list shares its images with frames, so the text reaches them too.
     */
    private static void buildSlowMotionLoop() throws FrameRecorder.Exception {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        String fileName = timeStampFormat.format(myDate);

        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videosDir + fileName + "." + videoFormat, slowMotionWidth, slowMotionHeight, 1);

        recorder.setFormat(videoFormat);
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(slowMotionFrameRate);
        recorder.setVideoBitrate(slowMotionBitrate);

        recorder.start();

        int j = 0;

        for (int i = 0; i < 5; i++) {

            for (int k = 0; k < slowMotionFrames.size(); k++) {
                recorder.setTimestamp(j * slowMotionFrameInterval);

                if (i == 0) drawWatermarkText(slowMotionFrames.get(k));

                j++;

                recorder.record(slowMotionFrames.get(k));
            }
        }

        recorder.stop();

        outputPaths.put(slowMotionLoopName, videosDir + fileName + "." + videoFormat);
        recorder.release();
    }

    /**
     * Draws the two-line white text onto the image in place and returns the same image. Composites
     * wider than 450 px (the 495 px quad and the 480 px mirror and grid) get scale 1 text placed
     * from the bottom-right corner. A 495x495 collage puts the first baseline at (395, 455) and
     * the second at (375, 485). Narrower frames get scale 0.5 text at fixed points inside a
     * 240x240 frame.
     */
    private static IplImage drawWatermarkText(IplImage output) {
        if(output.width() > watermarkTextMinWidth) {
            CvFont font = new CvFont();
            // Hershey simplex at scale 1 both ways, no shear, thickness 1, anti-aliased lines.
            cvInitFont(font, CV_FONT_HERSHEY_SIMPLEX, 1, 1, 0, 1, CV_AA);

            // cvPutText places the text's bottom-left baseline at the point, so these offsets keep
            // both lines inside the right and bottom edges.
            cvPutText(output, "loopy", cvPoint(output.width() - 100, output.height() - 40), font, cvScalar(255, 255, 255, 0));
            cvPutText(output, "camera", cvPoint(output.width() - 120, output.height() - 10), font, cvScalar(255, 255, 255, 0));
        } else {
            CvFont font = new CvFont();
            cvInitFont(font, CV_FONT_HERSHEY_SIMPLEX, 0.5, 0.5, 0, 1, CV_AA);

            // Fixed points sized for a 240x240 frame. Baselines at y = 220 and 235 put the text
            // just above the bottom edge.
            cvPutText(output, "loopy", cvPoint(190, 220), font, cvScalar(255, 255, 255, 0));
            cvPutText(output, "camera", cvPoint(180, 235), font, cvScalar(255, 255, 255, 0));
        }

        return output;
    }

    /**
     * Copies the watermark drawable to a PNG in assetsDir, loads it back through OpenCV in colour
     * and grayscale, and prepares large 72x34 and small 36x17 versions of both. Returns true once
     * done. If the file cannot be created, for example because assetsDir is missing,
     * FileOutputStream throws FileNotFoundException, which propagates. Needs appContext, so an
     * instance must exist first.
     */
    public static boolean loadWatermark() throws FileNotFoundException {
        FileOutputStream out = null;
        Bitmap bitmap;

        bitmap = BitmapFactory.decodeResource(appContext.getResources(),R.drawable.loopy_watermark);

        try {
            out = new FileOutputStream(assetsDir + "loopyWatermark.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally { // PNG is a lossless format, the compression factor (100) is ignored
            // Closes only if the stream was opened; a close failure is printed, not thrown.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The same file is loaded twice: as three-channel colour for the image and as one-channel
        // gray for the mask.
        IplImage watermark = cvLoadImage(assetsDir + "loopyWatermark.png", CV_LOAD_IMAGE_COLOR);
        IplImage watermarkMask = cvLoadImage(assetsDir + "loopyWatermark.png", CV_LOAD_IMAGE_GRAYSCALE);

        // An image already at 72x34 is used as-is, with the gray copy as its mask. Otherwise both
        // are resized into new buffers of that size.
        if(watermark.width() == largeWatermarkWidth && watermark.height() == largeWatermarkHeight) {
            largeWatermark = watermark;
            largeWatermarkMask = watermarkMask;
        } else {
            //largeWatermark
            largeWatermark = IplImage.create(largeWatermarkWidth, largeWatermarkHeight, watermark.depth(), watermark.nChannels());
            // cvResize scales the whole source to the destination's size, here 72x34.
            cvResize(watermark, largeWatermark);

            //largeWatermarkMask
            if(watermarkMask.width() != largeWatermarkWidth || watermark.height() != largeWatermarkHeight) {
                largeWatermarkMask = IplImage.create(largeWatermarkWidth, largeWatermarkHeight, watermarkMask.depth(), watermarkMask.nChannels());
                cvResize(watermarkMask, largeWatermarkMask);
            }
        }

        // Same check for the 36x17 size. A 72x34 source is used as-is in the branch above and is
        // resized here.
        if(watermark.width() == smallWatermarkWidth && watermark.height() == smallWatermarkHeight) {
            smallWatermark = watermark;
            smallWatermarkMask = watermarkMask;
        } else {
            //smallWatermark
            smallWatermark = IplImage.create(smallWatermarkWidth, smallWatermarkHeight, watermark.depth(), watermark.nChannels());
            cvResize(watermark, smallWatermark);

            //smallWatermarkMask
            if(watermarkMask.width() != smallWatermarkWidth || watermark.height() != smallWatermarkHeight) {
                smallWatermarkMask = IplImage.create(smallWatermarkWidth, smallWatermarkHeight, watermarkMask.depth(), watermarkMask.nChannels());
                cvResize(watermarkMask, smallWatermarkMask);
            }
        }

        return true;
    }
}

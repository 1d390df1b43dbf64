/*
 * Checks each EffectVideoExporter effect on a synthetic clip. exportDuz fills an exporter with
 * nv21Frame images and runs exportDuzVideo, which fills the static frames list that the later
 * exports use and that the assertions compare against. Frames are told apart by their background
 * brightness: pixels are sampled as BGR and compared per channel within a tolerance. Exporter
 * results, paths and settings are static, so they carry over between tests; setUp therefore resets
 * the camera choice and recreates the folders.
 */
package com.garvetra.effects;

import com.garvetra.camera.CameraConfig;
import com.garvetra.videoplayer.PaylasActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.FrameRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garvetra.effects.EffectVideoExporter.*;
import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EffectVideoExporterTest {

    /**
     * Per-channel allowance for rounding in the colour conversion and blending.
     */
    private static final int tolerance = 3;

    /**
     * A 320x240 NV21 frame: its brightness grows with i, its colour is reddish, and a bright block
     * near the top of the capture lands at one side of the upright frame (rows 60 to 99).
     */
    public static byte[] nv21Frame(int i) {
        // 320 * 240 * 3 / 2 = 115200 bytes, matching CameraActivity's frame size.
        byte[] data = new byte[320 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The block covers capture x 140 to 179 and y 0 to 39. The background luma is 80 +
                // 10 * (i % 12), so frame 0 is 80, frame 11 is 190, and frame 12 repeats 80. The
                // (byte) cast keeps 235 as its unsigned bit pattern.
                data[y * 320 + x] = (byte) ((x >= 140 && x < 180 && y < 40) ? 235 : 80 + 10 * (i % 12));
            }
        }
        // NV21 stores V then U for each 2x2 block. V = 170 (above 128) and U = 100 (below 128)
        // shift the colour toward red and away from blue.
        for (int k = 320 * 240; k < data.length; k += 2) {
            data[k] = (byte) 170;
            data[k + 1] = (byte) 100;
        }
        return data;
    }

    @Before
    public void setUp() {
        CameraConfig.frontCamera = false;
        new File(tempDir).mkdirs();
        new File(videosDir).mkdirs();
        new File(assetsDir).mkdirs();
    }

    private EffectVideoExporter exportDuz(int frameCount) {
        EffectVideoExporter exporter = new EffectVideoExporter(RuntimeEnvironment.getApplication());
        ImageFrameHolder holder = new ImageFrameHolder();
        for (int i = 0; i < frameCount; i++) {
            // The same 320x360 one-channel layout CameraActivity builds.
            IplImage image = IplImage.create(320, 360, IPL_DEPTH_8U, 1);
            image.getByteBuffer().put(nv21Frame(i));
            holder.images.add(new ImageFrame(image));
        }
        exporter.addImageFrames(holder);
        exporter.exportDuzVideo();
        return exporter;
    }

    /** Blue, green and red at (x, y). */
    private static int[] bgr(IplImage image, int x, int y) {
        ByteBuffer buffer = image.getByteBuffer();
        // Rows are widthStep bytes apart, which can exceed width * nChannels when rows are padded.
        int offset = y * image.widthStep() + x * image.nChannels();
        // & 0xff turns the signed bytes into 0 to 255.
        return new int[] {buffer.get(offset) & 0xff, buffer.get(offset + 1) & 0xff, buffer.get(offset + 2) & 0xff};
    }

    private static void assertColour(int[] expected, int[] actual) {
        for (int c = 0; c < 3; c++) {
            assertEquals("channel " + c, expected[c], actual[c], tolerance);
        }
    }

    /** The pixel at (x, y) of image is the centre of frame index. */
    private static void assertShowsFrame(int index, IplImage image, int x, int y) {
        // The centre (120, 120) is plain background, so its colour identifies the frame by
        // brightness.
        assertColour(bgr(frames.get(index), 120, 120), bgr(image, x, y));
    }

    private static void assertGray(int[] colour) {
        assertEquals(colour[0], colour[1], tolerance);
        assertEquals(colour[1], colour[2], tolerance);
    }

    private static void assertWritten(String name) {
        File file = new File(outputPaths.get(name));
        assertTrue(name, file.length() > 0);
    }

    @Test
    public void duzTurnsFrontAndBackCameraOppositeWays() {
        CameraConfig.frontCamera = true;
        exportDuz(12);
        assertEquals(12, frames.size());
        assertEquals(240, frames.get(11).width());
        assertEquals(240, frames.get(11).height());
        assertWritten(duzName);
        int[] background = bgr(frames.get(0), 120, 120);
        // The VU values must come out as red > green > blue.
        assertTrue("red above green above blue", background[2] > background[1] && background[1] > background[0]);
        assertTrue("front: block on the left", bgr(frames.get(0), 20, 80)[1] > 220);
        assertTrue(bgr(frames.get(0), 220, 80)[1] < 200);

        CameraConfig.frontCamera = false;
        exportDuz(12);
        assertTrue("back: block on the right", bgr(frames.get(0), 220, 80)[1] > 220);
        assertTrue(bgr(frames.get(0), 20, 80)[1] < 200);
    }

    @Test
    public void quadTilesFourQuartersOfTheClip() {
        exportDuz(12).exportQuadVideo();
        assertEquals(3, quadFrames.size());
        assertWritten(quadName);
        for (int i = 0; i < 3; i++) {
            IplImage collage = quadFrames.get(i);
            assertEquals(495, collage.width());
            assertEquals(495, collage.height());
            assertShowsFrame(i, collage, 125, 125);
            assertShowsFrame(i + 3, collage, 370, 125);
            assertShowsFrame(i + 6, collage, 125, 370);
            assertShowsFrame(i + 9, collage, 370, 370);
        }

        // Three frames give 3 / 4 = 0 collages.
        exportDuz(3).exportQuadVideo();
        assertEquals(0, quadFrames.size());
    }

    @Test
    public void reverseRecordsTheClipBackwards() {
        exportDuz(12).exportReverseVideo();
        assertWritten(reverseName);
        assertEquals(12, reverseFrames.size());
        for (int i = 0; i < 12; i++) {
            // assertSame: the reversed list holds the same IplImage objects as frames, not copies.
            assertSame(frames.get(11 - i), reverseFrames.get(i));
        }
    }

    @Test
    public void forwardBackwardPlaysForwardThenBackward() {
        exportDuz(12).exportForwardBackwardVideo();
        assertWritten(forwardBackwardName);
        // 24 = 12 forward + 12 backward, so frame 11 appears twice in the middle and frame 0 sits
        // at both ends.
        assertEquals(24, forwardBackwardFrames.size());
        for (int i = 0; i < 12; i++) {
            assertSame(frames.get(i), forwardBackwardFrames.get(i));
            assertSame(frames.get(11 - i), forwardBackwardFrames.get(12 + i));
        }
    }

    @Test
    public void stepForwardKeepsEveryFifthFrame() {
        exportDuz(12).exportStepForwardVideo();
        assertWritten(stepForwardName);
        // Twelve frames at a step of 5 keep indices 0, 5 and 10.
        assertEquals(3, stepForwardFrames.size());
        assertSame(frames.get(0), stepForwardFrames.get(0));
        assertSame(frames.get(5), stepForwardFrames.get(1));
        assertSame(frames.get(10), stepForwardFrames.get(2));
    }

    @Test
    public void slowMotionRecordsEveryFrameInOrder() {
        exportDuz(12).exportSlowMotionVideo();
        assertWritten(slowMotionName);
        assertEquals(frames, slowMotionFrames);
    }

    @Test
    public void mirrorQuadShowsTheFrameAndItsMirrors() {
        exportDuz(12).exportMirrorQuadVideo();
        assertWritten(mirrorQuadName);
        assertEquals(12, mirrorQuadFrames.size());
        IplImage frame = frames.get(4), grid = mirrorQuadFrames.get(4);
        assertEquals(480, grid.width());
        // The grid is 480 wide. Each point is checked in four quadrants: the original, the
        // left-right mirror (239 - x), the top-bottom mirror (239 - y), and both. For example,
        // (20, 80) means grid (260, 80) must equal frame (219, 80).
        int[][] points = {{20, 80}, {220, 80}, {120, 120}, {20, 200}};
        for (int[] p : points) {
            int x = p[0], y = p[1];
            assertColour(bgr(frame, x, y), bgr(grid, x, y));
            assertColour(bgr(frame, 239 - x, y), bgr(grid, 240 + x, y));
            assertColour(bgr(frame, x, 239 - y), bgr(grid, x, 240 + y));
            assertColour(bgr(frame, 239 - x, 239 - y), bgr(grid, 240 + x, 240 + y));
        }
    }

    @Test
    public void diffRateAdvancesEachQuadrantAtItsOwnPace() {
        exportDuz(12).exportDiffRateVideo();
        assertWritten(diffRateName);
        // 48 = 4 * 12 outputs. The top-left quadrant advances every 4 outputs, the top-right every
        // 3, the bottom-left every 2 and the bottom-right every output, the last three wrapping at
        // 12.
        assertEquals(48, diffRateQuadFrames.size());
        for (int i = 0; i < 48; i++) {
            IplImage grid = diffRateQuadFrames.get(i);
            // Outputs 0 and 1 both use step 0. For example, i = 9 gives step 8, so the quadrants
            // show frames 2, 2, 4 and 9; i = 47 gives 11, 3, 11 and 11.
            int step = Math.max(i - 1, 0);
            assertShowsFrame(step / 4, grid, 120, 120);
            assertShowsFrame((step / 3) % 12, grid, 360, 120);
            assertShowsFrame((step / 2) % 12, grid, 120, 360);
            assertShowsFrame(i % 12, grid, 360, 360);
        }
    }

    @Test
    public void verRectSlidesAColourStripOverTheGrayFirstFrame() {
        exportDuz(12).exportVerRectVideo();
        assertWritten(verRectName);
        assertSlidingStrip(verRectFrames, true);

        // A clip shorter than 12 still gives one output per frame.
        exportDuz(5).exportVerRectVideo();
        assertEquals(5, verRectFrames.size());
    }

    @Test
    public void horRectSlidesAColourBandDownTheGrayFirstFrame() {
        exportDuz(12).exportHorRectVideo();
        assertWritten(horRectName);
        assertSlidingStrip(horRectFrames, false);

        exportDuz(5).exportHorRectVideo();
        assertEquals(5, horRectFrames.size());
    }

    /** Output i shows frame i inside a 90 px strip that starts at 20 * i, and the gray first frame outside it. */
    private static void assertSlidingStrip(List<IplImage> outputs, boolean vertical) {
        assertEquals(12, outputs.size());
        for (int i = 0; i < 12; i++) {
            // The strip spans 20 * i to 20 * i + 89. The sample inside it is 10 px in; the sample
            // outside is 10 px past its end, or 10 px before its start once that end reaches 240.
            // For example, i = 6 gives 130 and 220, and i = 7 gives 150 and 130.
            int inside = 20 * i + 10, outside = 20 * i + 100 < 240 ? 20 * i + 100 : 20 * i - 10;
            assertShowsFrame(i, outputs.get(i), vertical ? inside : 120, vertical ? 120 : inside);
            assertGrayFirstFrame(outputs.get(i), vertical ? outside : 120, vertical ? 120 : outside);
        }
    }

    private static void assertGrayFirstFrame(IplImage image, int x, int y) {
        int[] first = bgr(frames.get(0), x, y), actual = bgr(image, x, y);
        assertGray(actual);
        // The gray level must equal the BT.601 luma of frame 0: 0.299 R + 0.587 G + 0.114 B, with
        // blue at index 0.
        assertEquals(0.114 * first[0] + 0.587 * first[1] + 0.299 * first[2], actual[0], tolerance);
    }

    @Test
    public void ghostBlendsEachFrameHalfAndHalfWithTheFirst() {
        exportDuz(12).exportGhostVideo();
        assertWritten(ghostName);
        assertEquals(12, ghostFrames.size());
        for (int i = 0; i < 12; i++) {
            int[] frame = bgr(frames.get(i), 120, 120), first = bgr(frames.get(0), 120, 120), ghost = bgr(ghostFrames.get(i), 120, 120);
            for (int c = 0; c < 3; c++) {
                // Each channel is the mean of the current frame and frame 0, within 1.
                assertEquals((frame[c] + first[c]) / 2.0, ghost[c], 1);
            }
        }
    }

    /**
     * Counts pixels whose three channels all exceed 200, from (fromX, fromY) to the bottom-right
     * corner.
     */
    private static int whitePixels(IplImage image, int fromX, int fromY) {
        int count = 0;
        for (int y = fromY; y < image.height(); y++) {
            for (int x = fromX; x < image.width(); x++) {
                int[] colour = bgr(image, x, y);
                if (Math.min(colour[0], Math.min(colour[1], colour[2])) > 200) count++;
            }
        }
        return count;
    }

    @Test
    public void generateMissingLoopBuildsEachLoopOnce() throws Exception {
        EffectVideoExporter exporter = exportDuz(12);
        exporter.exportGhostVideo();
        exporter.exportMirrorQuadVideo();
        // No white pixels yet in the ghost frame's lower-right area, so any found later come from
        // the loop's text mark.
        assertEquals(0, whitePixels(ghostFrames.get(0), 170, 200));

        PaylasActivity.effectName = ghostName;
        EffectVideoExporter.generateMissingLoop();
        String loop = outputPaths.get(ghostLoopName);
        assertTrue(loop.startsWith(videosDir));
        assertTrue(new File(loop).length() > 0);
        // generateMissingLoop draws the mark into the ghost frames themselves, which is why the
        // same list is checked again.
        assertTrue("small text mark", whitePixels(ghostFrames.get(0), 170, 200) > 20);

        PaylasActivity.effectName = mirrorQuadName;
        EffectVideoExporter.generateMissingLoop();
        assertWritten(mirrorQuadLoopName);
        // The sampled area starts further right and lower because mirror-quad frames are 480 px
        // wide.
        assertTrue("large text mark", whitePixels(mirrorQuadFrames.get(0), 350, 420) > 40);

        // Picking ghost again and picking an unknown name must write no new file and leave the
        // ghost loop's path unchanged. The 5 entries are duz, ghost, mirror quad and their two
        // loops.
        int built = new File(videosDir).list().length;
        PaylasActivity.effectName = ghostName;
        EffectVideoExporter.generateMissingLoop();
        PaylasActivity.effectName = "noSuchEffect";
        EffectVideoExporter.generateMissingLoop();
        assertEquals(loop, outputPaths.get(ghostLoopName));
        assertEquals(built, new File(videosDir).list().length);
        assertEquals(5, outputPaths.size());

        String videos = videosDir;
        // A folder that does not exist makes the recorder throw FrameRecorder.Exception. The
        // finally block restores videosDir for later tests, and no path is recorded for the failed
        // loop.
        videosDir = tempDir + "missing/";
        PaylasActivity.effectName = quadName;
        try {
            EffectVideoExporter.generateMissingLoop();
            fail("videosDir is missing");
        } catch (FrameRecorder.Exception expected) {
        } finally {
            videosDir = videos;
        }
        assertFalse(outputPaths.containsKey(quadLoopName));
    }

    @Test
    public void loadWatermarkWritesTheDrawableToAssets() throws Exception {
        new EffectVideoExporter(RuntimeEnvironment.getApplication());
        // Returns true once the drawable is written as a 72x34 PNG.
        assertTrue(EffectVideoExporter.loadWatermark());
        BufferedImage watermark = ImageIO.read(new File(assetsDir + "loopyWatermark.png"));
        assertEquals(72, watermark.getWidth());
        assertEquals(34, watermark.getHeight());

        // A folder is deleted only when empty, so the file goes first. Without assetsDir the write
        // fails with FileNotFoundException; setUp recreates the folder for later tests.
        new File(assetsDir + "loopyWatermark.png").delete();
        new File(assetsDir).delete();
        try {
            EffectVideoExporter.loadWatermark();
            fail("assetsDir is missing");
        } catch (FileNotFoundException expected) {
        }
    }
}

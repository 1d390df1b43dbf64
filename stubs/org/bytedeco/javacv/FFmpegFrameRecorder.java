// Stand-in for JavaCV's FFmpegFrameRecorder on Arm, where JavaCV 0.9 has no natives. Pure Java:
// writes an H.264 MP4 through jcodec (video only; format, sample rate and bitrate are ignored).
package org.bytedeco.javacv;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_imgproc;
import org.jcodec.api.transcode.PixelStore.LoanerPicture;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public class FFmpegFrameRecorder extends FrameRecorder {
    private final String filename;
    private final int imageWidth, imageHeight;
    private double frameRate = 30;
    private long frameNumber, written; // frame index of the next image, frames written so far
    private SeekableByteChannel channel;
    private SinkImpl sink;
    private Rational fps;
    private Picture last;

    /**
     * audioChannels is ignored; JavaCV's recorder adds an audio stream when it is above zero.
     */
    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        this.filename = filename;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void setFormat(String format) { }
    public void setSampleRate(int sampleRate) { }
    public void setVideoBitrate(int videoBitrate) { }
    public void setFrameRate(double frameRate) { this.frameRate = frameRate; }

    /** Microseconds; the next recorded image goes to frame round(timestamp * frameRate / 1e6). */
    public void setTimestamp(long timestamp) { frameNumber = Math.round(timestamp * frameRate / 1e6); }

    public void start() throws Exception {
        try {
            channel = NIOUtils.writableChannel(new File(filename));
            // Always a MOV container, whatever the filename extension; JavaCV picks the container
            // from setFormat or the extension.
            sink = SinkImpl.createWithStream(channel, Format.MOV, Codec.H264, null);
            sink.init();
        } catch (IOException e) {
            release();
            throw new Exception("Could not open " + filename, e);
        }
        fps = Rational.reduce((int) Math.round(frameRate * 1000), 1000);
        frameNumber = written = 0;
        last = null;
    }

    /**
     * Scales the 3-channel BGR image to the recorder size, converts it to BT.601 video-range YUV 4:2:0
     * (what decoders assume for jcodec's unflagged stream) and encodes it. A gap before the frame's index
     * repeats the previous picture; an image whose index was already written is dropped.
     */
    public void record(IplImage image) throws Exception {
        if (sink == null) throw new Exception("Recorder not started");
        long index = frameNumber++;
        if (index < written) return;
        int w = imageWidth, h = imageHeight;
        IplImage scaled = IplImage.create(w, h, image.depth(), 3);
        opencv_imgproc.cvResize(image, scaled);
        ByteBuffer d = scaled.getByteBuffer();
        Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
        byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
        int cw = pic.getPlaneWidth(1);
        double[] us = new double[pu.length], vs = new double[pv.length], n = new double[pu.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int o = y * scaled.widthStep() + x * 3, c = (y / 2) * cw + x / 2;
                int b = d.get(o) & 255, g = d.get(o + 1) & 255, r = d.get(o + 2) & 255;
                py[y * w + x] = (byte) (Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b) - 128);
                us[c] += -0.148 * r - 0.291 * g + 0.439 * b;
                vs[c] += 0.439 * r - 0.368 * g - 0.071 * b;
                n[c]++;
            }
        for (int c = 0; c < pu.length; c++) {
            pu[c] = (byte) Math.round(us[c] / n[c]);
            pv[c] = (byte) Math.round(vs[c] / n[c]);
        }
        try {
            while (written < index) encode(last != null ? last : pic);
            encode(pic);
        } catch (IOException e) {
            throw new Exception("Could not encode frame " + index, e);
        }
        last = pic;
    }

    private void encode(Picture pic) throws IOException {
        Packet p = Packet.createPacket(null, written * fps.den, fps.num, fps.den, written, Packet.FrameType.KEY, null);
        sink.outputVideoFrame(new VideoFrameWithPacket(p, new LoanerPicture(pic, 0)));
        written++;
    }

    /** Finishes the MP4. Does nothing if the recorder was not started. */
    public void stop() throws Exception {
        try {
            if (sink != null) sink.finish();
        } catch (IOException e) {
            throw new Exception("Could not finish " + filename, e);
        } finally {
            release();
        }
    }

    public void release() throws Exception {
        sink = null;
        try {
            if (channel != null) channel.close();
        } catch (IOException e) {
            throw new Exception("Could not close " + filename, e);
        } finally {
            channel = null;
        }
    }
}

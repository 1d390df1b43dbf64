// Stand-in for JavaCV's opencv_core on Arm, where JavaCV 0.9 has no natives. Pure Java:
// 8-bit images in a byte array (rows of widthStep bytes, 4-byte aligned as in OpenCV).
package org.bytedeco.javacpp;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8, CV_AA = 16, CV_FONT_HERSHEY_SIMPLEX = 0;

    public static class IplImage {
        int width, height, depth, nChannels, widthStep;
        byte[] data;
        int[] roi; // x, y, w, h (already clipped), or null

        public static IplImage create(int width, int height, int depth, int channels) {
            IplImage img = new IplImage();
            img.width = width; img.height = height; img.depth = depth; img.nChannels = channels;
            img.widthStep = (width * channels + 3) & ~3;
            img.data = new byte[img.widthStep * height];
            return img;
        }
        public int width() { return width; }
        public int height() { return height; }
        public int depth() { return depth; }
        public int nChannels() { return nChannels; }
        public int widthStep() { return widthStep; }
        public ByteBuffer getByteBuffer() { return ByteBuffer.wrap(data); }
        @Override public IplImage clone() {
            IplImage img = create(width, height, depth, nChannels);
            System.arraycopy(data, 0, img.data, 0, data.length);
            img.roi = roi == null ? null : roi.clone();
            return img;
        }
        /** The region operations work on: the ROI, or the whole image. */
        int[] region() { return roi != null ? roi : new int[] {0, 0, width, height}; }
        /** Byte offset of pixel (x, y) relative to the region's origin. */
        int offset(int x, int y) {
            return roi == null ? y * widthStep + x * nChannels : (roi[1] + y) * widthStep + (roi[0] + x) * nChannels;
        }
        byte[] data() { return data; }
    }

    public static class CvPoint {
        final int x, y;
        CvPoint(int x, int y) { this.x = x; this.y = y; }
    }

    public static class CvRect {
        final int x, y, width, height;
        CvRect(int x, int y, int w, int h) { this.x = x; this.y = y; width = w; height = h; }
    }

    public static class CvScalar {
        final double[] val;
        CvScalar(double... v) { val = v; }
    }

    public static class CvFont {
        double hscale = 1, vscale = 1;
        int thickness = 1, lineType;
        public CvFont() { }
    }

    public static CvPoint cvPoint(int x, int y) { return new CvPoint(x, y); }
    public static CvRect cvRect(int x, int y, int w, int h) { return new CvRect(x, y, w, h); }
    public static CvScalar cvScalar(double v0, double v1, double v2, double v3) { return new CvScalar(v0, v1, v2, v3); }

    static int sat(double v) { long r = Math.round(v); return r < 0 ? 0 : r > 255 ? 255 : (int) r; }

    public static void cvSetImageROI(IplImage img, CvRect r) {
        int x0 = Math.max(r.x, 0), y0 = Math.max(r.y, 0);
        int x1 = Math.min(r.x + r.width, img.width), y1 = Math.min(r.y + r.height, img.height);
        img.roi = new int[] {x0, y0, Math.max(x1 - x0, 0), Math.max(y1 - y0, 0)};
    }

    public static void cvResetImageROI(IplImage img) { img.roi = null; }

    public static void cvSet(IplImage img, CvScalar s) {
        int[] r = img.region();
        int n = img.nChannels;
        for (int y = 0; y < r[3]; y++)
            for (int x = 0, o = img.offset(0, y); x < r[2]; x++)
                for (int c = 0; c < n; c++) img.data[o++] = (byte) sat(s.val[c]);
    }

    /**
     * mask is ignored, so the whole overlapping region is always copied; OpenCV copies only where
     * a non-null mask is nonzero.
     */
    public static void cvCopy(IplImage src, IplImage dst, IplImage mask) {
        int[] rs = src.region(), rd = dst.region();
        int w = Math.min(rs[2], rd[2]) * src.nChannels, h = Math.min(rs[3], rd[3]);
        for (int y = 0; y < h; y++) System.arraycopy(src.data, src.offset(0, y), dst.data, dst.offset(0, y), w);
    }

    public static void cvAddWeighted(IplImage src1, double alpha, IplImage src2, double beta, double gamma, IplImage dst) {
        int[] r = dst.region();
        int n = r[2] * dst.nChannels;
        for (int y = 0; y < r[3]; y++) {
            int a = src1.offset(0, y), b = src2.offset(0, y), d = dst.offset(0, y);
            for (int i = 0; i < n; i++)
                dst.data[d + i] = (byte) sat((src1.data[a + i] & 255) * alpha + (src2.data[b + i] & 255) * beta + gamma);
        }
    }

    /** Copies the region of an image into a packed array (rows of w * nChannels bytes). */
    static byte[] packed(IplImage img) {
        int[] r = img.region();
        int row = r[2] * img.nChannels;
        byte[] p = new byte[row * r[3]];
        for (int y = 0; y < r[3]; y++) System.arraycopy(img.data, img.offset(0, y), p, y * row, row);
        return p;
    }

    public static void cvFlip(IplImage src, IplImage dst, int flipMode) {
        int[] r = src.region();
        int w = r[2], h = r[3], n = src.nChannels;
        byte[] p = packed(src);
        for (int y = 0; y < h; y++) {
            // Only flipMode 1 flips left-right alone; 2 or any other positive value flips both
            // ways here, whereas OpenCV treats every positive value like 1. 0 flips top-bottom and
            // negative values flip both ways, as in OpenCV.
            int sy = flipMode == 1 ? y : h - 1 - y;
            for (int x = 0; x < w; x++) {
                int sx = flipMode == 0 ? x : w - 1 - x;
                System.arraycopy(p, (sy * w + sx) * n, dst.data, dst.offset(x, y), n);
            }
        }
    }

    public static void cvTranspose(IplImage src, IplImage dst) {
        int[] r = src.region();
        int w = r[2], h = r[3], n = src.nChannels;
        byte[] p = packed(src);
        for (int y = 0; y < w; y++)
            for (int x = 0; x < h; x++) System.arraycopy(p, (x * w + y) * n, dst.data, dst.offset(x, y), n);
    }

    /**
     * fontFace and shear are ignored; OpenCV uses them to choose the Hershey face and to slant the
     * text.
     */
    public static void cvInitFont(CvFont font, int fontFace, double hscale, double vscale, double shear, int thickness, int lineType) {
        font.hscale = hscale; font.vscale = vscale; font.thickness = thickness; font.lineType = lineType;
    }

    /** Draws text with an AWT sans-serif font (about the size of Hershey simplex); org is the baseline start. */
    public static void cvPutText(IplImage img, String text, CvPoint org, CvFont font, CvScalar color) {
        int[] r = img.region();
        if (r[2] <= 0 || r[3] <= 0) return;
        BufferedImage mask = new BufferedImage(r[2], r[3], BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = mask.createGraphics();
        boolean aa = font.lineType == CV_AA;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // thickness above 1 only switches to bold; OpenCV draws strokes that many pixels wide.
        g.setFont(new Font(Font.SANS_SERIF, font.thickness > 1 ? Font.BOLD : Font.PLAIN, 1)
                .deriveFont(AffineTransform.getScaleInstance(30 * font.hscale, 30 * font.vscale)));
        g.setColor(java.awt.Color.WHITE);
        g.drawString(text, org.x, org.y);
        g.dispose();
        byte[] m = ((java.awt.image.DataBufferByte) mask.getRaster().getDataBuffer()).getData();
        int n = img.nChannels;
        for (int y = 0; y < r[3]; y++)
            for (int x = 0; x < r[2]; x++) {
                int a = m[y * r[2] + x] & 255;
                if (a == 0 || (!aa && a < 128)) continue;
                double t = aa ? a / 255.0 : 1;
                for (int c = 0, o = img.offset(x, y); c < n; c++, o++)
                    img.data[o] = (byte) sat((img.data[o] & 255) * (1 - t) + color.val[c] * t);
            }
    }
}

// Stand-in for JavaCV's opencv_imgproc on Arm, where JavaCV 0.9 has no natives. Pure Java.
package org.bytedeco.javacpp;

import org.bytedeco.javacpp.opencv_core.IplImage;

/**
 * Converts and bilinearly resizes 8-bit pixel bytes in plain Java loops over the destination
 * region, reading and writing each pixel through the images' own offsets; OpenCV also handles
 * 16-bit and floating-point depths.
 */
public class opencv_imgproc {
    public static final int CV_BGR2GRAY = 6, CV_GRAY2BGR = 8, CV_YUV2BGR_NV21 = 93;

    static int sat(double v) { long r = Math.round(v); return r < 0 ? 0 : r > 255 ? 255 : (int) r; }

    public static void cvCvtColor(IplImage src, IplImage dst, int code) {
        int[] r = dst.region();
        int w = r[2], h = r[3];
        byte[] s = src.data(), d = dst.data();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int so = src.offset(x, y), o = dst.offset(x, y);
                if (code == CV_BGR2GRAY) {
                    d[o] = (byte) sat(0.114 * (s[so] & 255) + 0.587 * (s[so + 1] & 255) + 0.299 * (s[so + 2] & 255));
                } else if (code == CV_GRAY2BGR) {
                    d[o] = d[o + 1] = d[o + 2] = s[so];
                } else if (code == CV_YUV2BGR_NV21) {
                    int vo = src.offset(x & ~1, h + y / 2);
                    double c = (s[so] & 255) - 16, e = (s[vo] & 255) - 128, dd = (s[vo + 1] & 255) - 128;
                    d[o] = (byte) sat(1.164 * c + 2.018 * dd);
                    d[o + 1] = (byte) sat(1.164 * c - 0.391 * dd - 0.813 * e);
                    d[o + 2] = (byte) sat(1.164 * c + 1.596 * e);
                } else {
                    // Only three conversion codes are handled here, whereas OpenCV's cvCvtColor
                    // accepts many other codes.
                    throw new UnsupportedOperationException("cvCvtColor code " + code);
                }
            }
    }

    /** Bilinear resize of the source region into the destination region (same channel count). */
    public static void cvResize(IplImage src, IplImage dst) {
        int[] rs = src.region(), rd = dst.region();
        int n = src.nChannels;
        byte[] s = src.data(), d = dst.data();
        double fx = (double) rs[2] / rd[2], fy = (double) rs[3] / rd[3];
        for (int y = 0; y < rd[3]; y++) {
            double sy = Math.min(Math.max((y + 0.5) * fy - 0.5, 0), rs[3] - 1);
            int y0 = (int) sy, y1 = Math.min(y0 + 1, rs[3] - 1);
            double ty = sy - y0;
            for (int x = 0; x < rd[2]; x++) {
                double sx = Math.min(Math.max((x + 0.5) * fx - 0.5, 0), rs[2] - 1);
                int x0 = (int) sx, x1 = Math.min(x0 + 1, rs[2] - 1);
                double tx = sx - x0;
                int a = src.offset(x0, y0), b = src.offset(x1, y0), c = src.offset(x0, y1), e = src.offset(x1, y1);
                for (int k = 0, o = dst.offset(x, y); k < n; k++)
                    d[o + k] = (byte) sat(((s[a + k] & 255) * (1 - tx) + (s[b + k] & 255) * tx) * (1 - ty)
                            + ((s[c + k] & 255) * (1 - tx) + (s[e + k] & 255) * tx) * ty);
            }
        }
    }
}

// Stand-in for JavaCV's opencv_highgui on Arm, where JavaCV 0.9 has no natives. Pure Java (javax.imageio).
package org.bytedeco.javacpp;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.bytedeco.javacpp.opencv_core.IplImage;

public class opencv_highgui {
    public static final int CV_LOAD_IMAGE_GRAYSCALE = 0, CV_LOAD_IMAGE_COLOR = 1;

    /** Loads an image as 3-channel BGR (COLOR) or 1-channel luma (GRAYSCALE); alpha is ignored. Null if unreadable. */
    public static IplImage cvLoadImage(String path, int flags) {
        BufferedImage bi;
        try {
            bi = ImageIO.read(new File(path));
        } catch (Exception e) {
            return null;
        }
        if (bi == null) return null;
        int w = bi.getWidth(), h = bi.getHeight();
        // A negative flag still gives 3-channel BGR here. OpenCV then keeps the file's own
        // channels, including alpha.
        IplImage img = IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, flags == CV_LOAD_IMAGE_GRAYSCALE ? 1 : 3);
        byte[] d = img.data();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = bi.getRGB(x, y), o = img.offset(x, y);
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                if (img.nChannels() == 1) {
                    d[o] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                } else {
                    d[o] = (byte) b; d[o + 1] = (byte) g; d[o + 2] = (byte) r;
                }
            }
        return img;
    }
}

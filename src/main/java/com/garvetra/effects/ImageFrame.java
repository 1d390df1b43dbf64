package com.garvetra.effects;

import org.bytedeco.javacpp.opencv_core.IplImage;

/**
 * One camera frame: the NV21 bytes as a 1-channel IPL_DEPTH_8U image, 320 wide and 360 rows
 * (240 rows of Y, then 120 rows of interleaved V and U).
 */
public class ImageFrame {

    public IplImage image;

    public ImageFrame(IplImage image) {
        // The frame keeps the given image itself, not a copy.
        this.image = image;
    }
}

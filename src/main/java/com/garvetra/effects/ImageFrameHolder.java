package com.garvetra.effects;

import java.util.ArrayList;

/**
 * The captured clip: one ImageFrame per camera preview frame, in capture order.
 */
public class ImageFrameHolder {

    /**
     * CameraActivity exports once this list reaches exactly 90 entries.
     */
    public ArrayList<ImageFrame> images = new ArrayList<ImageFrame>();
}

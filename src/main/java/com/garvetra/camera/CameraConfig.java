package com.garvetra.camera;

/**
 * The camera choice: true for the front camera, false for the back one. CameraActivity opens it
 * and exportDuzVideo turns the frames the matching way.
 */
public class CameraConfig {

    /**
     * CameraActivity.onCreate and exportDuzVideo both read this, so set it before either one runs.
     */
    public static boolean frontCamera = false;
}

/*
 * Opens the camera that CameraConfig.frontCamera picks and feeds its 320x240 NV21 preview frames,
 * one callback at a time, into a single ImageFrameHolder. On the 90th frame it detaches the
 * callback, releases the camera and runs exportEffects on the callback's own thread. exportEffects
 * loads the watermark, hands the clip to an EffectVideoExporter, renders the eleven effect videos
 * in a fixed order and only then starts PaylasActivity. The export folders are created in
 * onCreate, before any frame can arrive.
 */
package com.garvetra.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;

import com.garvetra.effects.EffectVideoExporter;
import com.garvetra.effects.ImageFrame;
import com.garvetra.effects.ImageFrameHolder;
import com.garvetra.videoplayer.PaylasActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.bytedeco.javacpp.opencv_core.IplImage;

import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;

/**
 * The camera screen: records 90 NV21 preview frames (3 s at 30 fps) of the camera that
 * CameraConfig names, renders every effect from them and opens the share screen.
 */
public class CameraActivity extends Activity implements Camera.PreviewCallback {

    /**
     * Preview size requested from the camera and used to size every copied frame: 320 * 240 * 3 /
     * 2 = 115200 NV21 bytes (full-size Y plane plus a half-height interleaved VU plane).
     */
    private static int captureWidth = 320, captureHeight = 240, captureFrameCount = 90;

    Camera camera;
    private ImageFrameHolder imageFrameHolder = new ImageFrameHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the exporter's folders before the camera starts; mkdirs leaves existing folders
        // alone and its result is not checked.
        new File(EffectVideoExporter.tempDir).mkdirs();
        new File(EffectVideoExporter.videosDir).mkdirs();
        new File(EffectVideoExporter.assetsDir).mkdirs();

        int cameraId = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Keeps the last camera whose facing matches the setting, and falls back to id 0 when none
        // does; for example, back = 0 and front = 1 with frontCamera true gives 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == CameraConfig.frontCamera) cameraId = i;
        }

        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(captureWidth, captureHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // 360 rows of 320 one-byte pixels hold exactly one NV21 frame, and 320 is a multiple of 4,
        // so the rows carry no padding and the bytes are copied straight in.
        IplImage image = IplImage.create(captureWidth, captureHeight * 3 / 2, IPL_DEPTH_8U, 1);
        // Copies 115200 bytes; a shorter data array makes put throw IndexOutOfBoundsException.
        image.getByteBuffer().put(data, 0, captureWidth * captureHeight * 3 / 2);
        imageFrameHolder.images.add(new ImageFrame(image));

        // Tests for ==, so the export runs once. The callback is cleared before stop and release
        // so that no further frame reaches this method afterwards.
        if (imageFrameHolder.images.size() == captureFrameCount) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            exportEffects();
        }
    }

    private void exportEffects() {
        EffectVideoExporter exporter = new EffectVideoExporter(getApplicationContext());
        try {
            // A missing watermark is only printed; the exports still run.
            EffectVideoExporter.loadWatermark();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        exporter.addImageFrames(imageFrameHolder);

        // exportDuzVideo goes first; the tests call it before every other export, and they check
        // the other effects against the frames it builds.
        exporter.exportDuzVideo();
        exporter.exportQuadVideo();
        exporter.exportReverseVideo();
        exporter.exportForwardBackwardVideo();
        exporter.exportStepForwardVideo();
        exporter.exportMirrorQuadVideo();
        exporter.exportDiffRateVideo();
        exporter.exportVerRectVideo();
        exporter.exportHorRectVideo();
        exporter.exportGhostVideo();
        exporter.exportSlowMotionVideo();

        startActivity(new Intent(this, PaylasActivity.class));
    }
}

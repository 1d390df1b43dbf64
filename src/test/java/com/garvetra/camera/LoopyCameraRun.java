/*
 * Runs the real activities under Robolectric. capture registers two shadow cameras, builds
 * CameraActivity, pushes each clip frame through the shadow camera's preview callback, then builds
 * PaylasActivity from the intent CameraActivity started. tap clicks the list row whose text
 * matches an effect name. run is the entry point: it points external storage at
 * target/loopy-storage, reads the frames file named by a system property, cuts it into frames,
 * calls capture and then tap, and prints every output path with its size.
 */
package com.garvetra.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;

import com.garvetra.effects.EffectVideoExporter;
import com.garvetra.videoplayer.PaylasActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app on Robolectric with a recorded clip in place of the camera.
 * mvn -q test -Dtest=LoopyCameraRun -Dframes=clip.nv21 -Deffect=quad [-DfrontCamera=true]
 * The clip is raw 320x240 NV21 frames, at least 90 of them; the files stay in target/loopy-storage.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopyCameraRun {

    /**
     * 115200 bytes per 320x240 NV21 frame, the amount CameraActivity copies from each callback.
     */
    private static final int frameSize = 320 * 240 * 3 / 2;

    /** Opens the camera screen, feeds it the clip and opens the share screen it starts. */
    static PaylasActivity capture(List<byte[]> clip) {
        // Registers ids 0 and 1 with facing 0 (back) and 1 (front), the Camera.CameraInfo
        // constants, so CameraActivity's facing search finds both cameras.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            cameraInfo.facing = facing;
            ShadowCamera.addCameraInfo(facing, cameraInfo);
        }
        // setup() runs the lifecycle through onCreate, which opens the camera and installs the
        // preview callback that the loop below drives.
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        for (byte[] frame : clip) {
            shadowOf(cameraActivity.camera).invokePreviewCallback(frame);
        }
        // Null when fewer than 90 frames arrived, because exportEffects never ran; run turns that
        // case into an error message.
        Intent share = shadowOf(cameraActivity).getNextStartedActivity();
        return share == null ? null : Robolectric.buildActivity(PaylasActivity.class, share).setup().get();
    }

    /** Taps the effect's name in the share screen's list. */
    static void tap(PaylasActivity paylasActivity, String effect) {
        ListView list = paylasActivity.getListView();
        // Clicks every row whose text equals effect and passes the position as the id; an unknown
        // name clicks nothing.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (effect.equals(list.getAdapter().getItem(position))) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Set before capture, so the files land in target/loopy-storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "loopy-storage").toAbsolutePath());
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; when it
        // is absent the back camera is used.
        CameraConfig.frontCamera = Boolean.getBoolean("frontCamera");
        byte[] data = Files.readAllBytes(Paths.get(System.getProperty("frames", "clip.nv21")));
        List<byte[]> clip = new ArrayList<byte[]>();
        // Cuts the file into whole frames and drops a trailing partial frame; for example, 90.5
        // frames' worth of bytes yields 90.
        for (int offset = 0; offset + frameSize <= data.length; offset += frameSize) {
            clip.add(Arrays.copyOfRange(data, offset, offset + frameSize));
        }

        PaylasActivity paylasActivity = capture(clip);
        if (paylasActivity == null) throw new IllegalStateException("the clip has " + clip.size() + " frames; the camera takes 90");
        tap(paylasActivity, System.getProperty("effect", EffectVideoExporter.duzName));

        // A TreeMap sorts the outputs by name, so the printout is in a stable order.
        for (Map.Entry<String, String> output : new TreeMap<String, String>(EffectVideoExporter.outputPaths).entrySet()) {
            System.out.println(output.getKey() + "\t" + output.getValue() + "\t" + new File(output.getValue()).length() + " bytes");
        }
        File watermark = new File(EffectVideoExporter.assetsDir + "loopyWatermark.png");
        System.out.println("watermark\t" + watermark + "\t" + watermark.length() + " bytes");
    }
}

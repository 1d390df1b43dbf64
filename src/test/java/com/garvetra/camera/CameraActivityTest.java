/*
 * Runs the whole app path end to end. Ninety synthetic frames pass through LoopyCameraRun.capture,
 * and the test checks that the share screen was started, that every effect file and the watermark
 * exist, and that tapping quad records its name and writes the quad loop.
 */
package com.garvetra.camera;

import com.garvetra.effects.EffectVideoExporter;
import com.garvetra.videoplayer.PaylasActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garvetra.effects.EffectVideoExporterTest.nv21Frame;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void captureExportsEveryEffectAndTheSharedLoop() {
        List<byte[]> clip = new ArrayList<byte[]>();
        // Exactly 90 frames, the count CameraActivity waits for before it exports.
        for (int i = 0; i < 90; i++) {
            clip.add(nv21Frame(i));
        }
        PaylasActivity paylasActivity = LoopyCameraRun.capture(clip);

        assertNotNull("share screen started", paylasActivity);
        // Eleven entries, one for each export call in CameraActivity.exportEffects.
        assertEquals(11, EffectVideoExporter.outputPaths.size());
        for (String path : EffectVideoExporter.outputPaths.values()) {
            assertTrue(path, new File(path).length() > 0);
        }
        assertTrue(new File(EffectVideoExporter.assetsDir + "loopyWatermark.png").length() > 0);

        // The tap builds the quad loop, which adds quadLoopName to outputPaths.
        LoopyCameraRun.tap(paylasActivity, EffectVideoExporter.quadName);
        assertEquals(EffectVideoExporter.quadName, PaylasActivity.effectName);
        assertTrue(new File(EffectVideoExporter.outputPaths.get(EffectVideoExporter.quadLoopName)).length() > 0);
    }
}

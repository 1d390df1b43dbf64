/*
 * Lists the eleven effect names. A tap stores the chosen name in the static effectName and then
 * calls EffectVideoExporter.generateMissingLoop, which reads that field, so the assignment must
 * come before the call. A failure while building the loop is only printed, and the screen stays as
 * it was.
 */
package com.garvetra.videoplayer;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvetra.effects.EffectVideoExporter;

import java.io.FileNotFoundException;

import org.bytedeco.javacv.FrameRecorder;

/**
 * The share screen: lists the effects, and picking one builds its watermarked loop video.
 */
public class PaylasActivity extends ListActivity {

    /**
     * The picked effect, read by EffectVideoExporter.generateMissingLoop.
     */
    public static String effectName;

    /**
     * The order here sets the list order. onListItemClick indexes this same array by the tapped
     * position.
     */
    private String[] effectNames = {EffectVideoExporter.duzName, EffectVideoExporter.quadName, EffectVideoExporter.reverseName,
            EffectVideoExporter.forwardBackwardName, EffectVideoExporter.stepForwardName, EffectVideoExporter.mirrorQuadName,
            EffectVideoExporter.diffRateName, EffectVideoExporter.verRectName, EffectVideoExporter.horRectName,
            EffectVideoExporter.ghostName, EffectVideoExporter.slowMotionName};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, effectNames));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        effectName = effectNames[position];
        try {
            // Runs on the UI thread, so the loop video is built inside the tap.
            EffectVideoExporter.generateMissingLoop();
        } catch (FrameRecorder.Exception | FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}

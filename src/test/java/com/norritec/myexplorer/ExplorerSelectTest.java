/*
 * Checks the whole pick path. ExplorerSelect.open starts ExplorerActivity from the caller, and the
 * explorer starts a chooser for a result. When the result comes back OK with a file URI, the
 * callback receives that File and the explorer finishes.
 */
package com.norritec.myexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExplorerSelectTest {

    @Test
    public void aFilePickedInTheChooserReachesTheCallback() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File picked = new File(caller.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write('x');
        }
        // A one-element array, because the lambda cannot assign a local variable.
        File[] selected = new File[1];
        new ExplorerSelect(caller).open(file -> selected[0] = file);
        // Built from the intent the caller actually started, so whatever ExplorerSelect put in it
        // reaches the activity.
        Activity explorer = Robolectric.buildActivity(ExplorerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        // the chooser (another app) hands back the file
        Intent pick = shadowOf(explorer).getNextStartedActivityForResult().intent;
        shadowOf(explorer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Lets the result handling posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked, selected[0]);
        assertTrue(explorer.isFinishing());
    }
}

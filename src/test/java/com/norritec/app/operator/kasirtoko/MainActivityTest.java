/*
 * Robolectric tests of the start screen. Each test calls startApp() and then checks what the main
 * activity shows and what it has saved in AppSettings. The first test starts with no
 * "open_op_tutorial" flag, so the About dialog opens and the flag gets set. The third test saves
 * that flag before starting, so About is not shown on start and is then reached through the first
 * item of the config popup.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.norritec.myutils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheScreenFindsTheServerAndOpensAboutOnce() {
        startApp();
        assertTrue(texts(main.getWindow().getDecorView()).contains("Operator Portable"));
        assertEquals(View.VISIBLE, main.buttonOperatorLogin.getVisibility());
        assertEquals("http://127.0.0.1:7575/", new AppSettings(main).getString("serverUrl", ""));
        // the first start opens About, and remembers that it did
        Dialog about = dialogWith(R.id.mymaterial_negative);
        assertTrue(texts(about.getWindow().getDecorView()).contains("VIDEO TUTORIAL"));
        assertTrue(new AppSettings(main).getBoolean("open_op_tutorial", false));
    }

    @Test
    public void privacyCheckboxIsRememberedAndItsLinkOpensWebActivity() {
        startApp();
        CheckBox privacy = main.findViewById(R.id.checkBoxPrivacy);
        assertFalse(privacy.isChecked());
        privacy.performClick();
        assertTrue(new AppSettings(main).getBoolean("privacy_status", false));

        main.findViewById(R.id.txtPrivacy).performClick();
        // The privacy text's click is seen as an Intent recorded by the shadow application, not as
        // an activity actually running.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // startsWith, not equals, so any query added after the document's path still passes.
        assertTrue(web.getStringExtra("openURL").startsWith("http://vendor.example/kasirtoko_portable_privacy.txt"));
    }

    @Test
    public void configButtonOpensAbout() {
        new AppSettings(app).saveBoolean("open_op_tutorial", true);
        startApp();
        // Because the flag was saved before start, no dialog holding the About negative button is
        // showing.
        assertTrue(showing(R.id.mymaterial_negative) == null);
        main.findViewById(R.id.buttonConfig).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem about = popup.getMenu().getItem(0);
        assertEquals("About", about.getTitle().toString());
        // The listener is fired through the shadow, the same call a tap on "About" makes. idle()
        // then lets the dialog it posts appear.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(about);
        idle();
        assertTrue(texts(dialogWith(R.id.mymaterial_negative).getWindow().getDecorView()).contains("VIDEO TUTORIAL"));
    }
}

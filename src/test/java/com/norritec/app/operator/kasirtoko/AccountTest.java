/*
 * Robolectric tests of signing in and out. They cover the drawer items a login's rights allow, a
 * rejected password, a remembered login that skips the form, the home figures with logout, and the
 * update prompt with its tutorial link. Each test checks the app screen and also the server's
 * record for the device at 127.0.0.1. The tests poll with waitFor until a condition holds rather
 * than assuming the work is finished at once.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.norritec.myutils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    @Test
    public void loginOpensPosWithTheDrawerItemsTheRightsAllow() {
        loginAs("kasir", "kasir123");
        // The server's operator field for the device is set by a successful login and cleared by
        // logout.
        assertEquals("kasir", server.device("127.0.0.1").operator);
        Menu menu = drawerMenu();
        // A kasir login may sell and see the etalase, but it cannot buy or reach the product,
        // contact or report groups.
        assertTrue(menu.findItem(R.id.nav_sell).isVisible());
        assertTrue(menu.findItem(R.id.nav_etalase).isVisible());
        assertFalse(menu.findItem(R.id.nav_buy).isVisible());
        assertFalse(menu.findItem(R.id.nav_group_product).isVisible());
        assertFalse(menu.findItem(R.id.nav_group_contact).isVisible());
        assertFalse(menu.findItem(R.id.nav_group_report).isVisible());

        // back while the drawer is open closes the drawer and asks nothing
        DrawerLayout drawer = pos.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The current dialog is kept so the test can show that Back opened no new one.
        Dialog shown = latestDialog();
        KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
        // Back is sent as a down then up pair sharing one DispatcherState, as a real key press
        // would be.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(pos, keys, pos);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(pos, keys, pos);
        assertSame(shown, latestDialog());
        // no frames are drawn here, so the drawer's closing slide is stepped as each frame would
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndOpensNothing() {
        // privacy_status is stored as true before the app starts, the same as in
        // aLoggedInDeviceGoesStraightToPos.
        new AppSettings(app).saveBoolean("privacy_status", true);
        startApp();
        submitLogin("kasir", "salah");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast());
        // Starting no activity and leaving no operator on the server show that the rejected login
        // had no effect.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(server.device("127.0.0.1").operator);
    }

    @Test
    public void aLoggedInDeviceGoesStraightToPos() throws Exception {
        // The login is sent straight to the server with remember=true, so the app starts on a
        // device the server already has signed in.
        post("account/operator_login/", "username=admin&password=admin123&remember=true");
        new AppSettings(app).saveBoolean("privacy_status", true);
        startApp();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PosActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The default here is "false", the same text logout writes, so this check passes only if a
        // real login detail was stored.
        assertTrue(new AppSettings(app).getString("login_detail", "false").contains("Budi Santoso"));
    }

    @Test
    public void homeShowsTheOperatorsFiguresAndLogoutEndsTheSession() {
        loginAs("admin", "admin123");
        nav(R.id.nav_home);
        waitFor(() -> {
            ListView list = pos.findViewById(R.id.listViewCashflowOperator);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = pos.findViewById(R.id.listViewCashflowOperator);
        // The text views of the first row are joined with spaces, and the row must begin with the
        // operator's name.
        String row = String.join(" ", texts(list.getAdapter().getView(0, null, list)));
        assertTrue(row, row.startsWith("admin"));

        nav(R.id.nav_config_logout);
        idle();
        AlertDialog confirm = (AlertDialog) latestDialog();
        // Logout asks for confirmation first. Only the positive button ends the session.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(pos::isFinishing);
        assertNull(server.device("127.0.0.1").operator);
        // After logout, login_detail holds the text "false" rather than being removed.
        assertEquals("false", new AppSettings(app).getString("login_detail", ""));
    }

    @Test
    public void aNewerVersionOpensTheStoreAndAboutOpensTheTutorial() {
        // Raising vendor.version on the server makes the app show the update toast and open its
        // store page.
        server.settings().setProperty("vendor.version", "32");
        startApp();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Aplikasi update terbaru telah tersedia, silahkan download di playstore",
                ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.norritec.app.operator.kasirtoko", store.getDataString());

        // The negative button of the mymaterial dialog then shown opens the tutorial URL from the
        // server settings.
        dialogWith(R.id.mymaterial_negative).findViewById(R.id.mymaterial_negative).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals(server.setting("vendor.tutorial_url", ""), tutorial.getDataString());
    }

}

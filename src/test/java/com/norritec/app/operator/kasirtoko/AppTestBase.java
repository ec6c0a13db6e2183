package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cashier.CashierServer;

import com.norritec.myutils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the cashier-server stand-in and launches the app as a phone on Wi-Fi would. */
public abstract class AppTestBase {
    protected CashierServer server;
    protected Application app;
    protected MainActivity main;
    protected PosActivity pos;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = CashierServer.start(Paths.get("stubs/server/settings.properties"), 7575, 80, true);
    }

    @After
    public void stopHost() throws Exception {
        if (main != null && main.udp != null) {
            main.udp.close();
        }
        // the app's listener lets port 6767 go at its next datagram: the stand-in still announces
        for (int tries = 0; tries < 100; tries++) {
            try (DatagramSocket probe = new DatagramSocket(6767)) {
                break;
            } catch (Exception busy) {
                Thread.sleep(50);
            }
        }
        for (ActivityController<?> c : controllers) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        server.stop();
    }

    /** Launches MainActivity and waits until the server is found (the login button shows). */
    protected MainActivity startApp() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        main = c.get();
        waitFor(() -> main.buttonOperatorLogin.getVisibility() == View.VISIBLE
                || shadowOf(app).peekNextStartedActivity() != null);
        return main;
    }

    /** Launches the activity the app last started, with its intent. */
    protected <T extends Activity> T launchStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Taps a button of the screen and the popup item with this title. */
    protected static void tap(View root, int buttonId, String title) {
        root.findViewById(buttonId).performClick();
        idle();
        popupPick(title);
    }

    /** Taps the item with this title in the popup menu shown last. */
    protected static void popupPick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = popup.getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** A form post from this device made outside the screen under test, as another screen of the app sends it. */
    protected static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7575/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs in through MainActivity's login form and launches the PosActivity the app starts. */
    protected PosActivity loginAs(String username, String password) {
        new AppSettings(app).saveBoolean("privacy_status", true);
        startApp();
        submitLogin(username, password);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        pos = launchStarted(PosActivity.class);
        return pos;
    }

    protected void submitLogin(String username, String password) {
        main.buttonOperatorLogin.performClick();
        idle();
        Dialog form = latestDialog();
        type(form.findViewById(R.id.edtUsername), username);
        type(form.findViewById(R.id.edtPassword), password);
        click(form, R.id.mymaterial_positive);
    }

    protected Menu drawerMenu() {
        return ((NavigationView) pos.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer item, as a tap on it does. */
    protected void nav(int itemId) {
        pos.onNavigationItemSelected(drawerMenu().findItem(itemId));
        idle();
    }

    protected static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    protected static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    /** Runs the main looper's due tasks, with the app's clock 10 ms on. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper until the condition holds, for about 10 s at most (the app's clock is Robolectric's). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int tries = 0; tries < 1000; tries++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out waiting");
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the latest dialog still showing that holds the view. */
    protected static Dialog dialogWith(int viewId) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> (found[0] = showing(viewId)) != null);
        return found[0];
    }

    /** The latest dialog still showing that holds the view, or null. */
    protected static Dialog showing(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    /** The visible texts under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}

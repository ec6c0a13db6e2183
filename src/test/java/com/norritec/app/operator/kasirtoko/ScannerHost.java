package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norritec.myzxingscan.FullScannerActivity;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.sourceforge.zbar.ImageScanner;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The camera and the zbar decoder are a device: its native code can't load on a JVM. These shadows let
 * FullScannerActivity make its ZBarScannerView; a scan is handed to the activity's result handler as a
 * decoded Result, the way the view hands it. Tests using it declare
 * {@code @Config(shadows = {ScannerHost.ShadowImageScanner.class, ScannerHost.ShadowZBarScannerView.class},
 * instrumentedPackages = {"net.sourceforge.zbar", "me.dm7.barcodescanner.zbar"})}.
 */
public final class ScannerHost {
    private ScannerHost() {
    }

    /** Opens the scanner activity the app started and scans the code with it. */
    public static void scan(Application app, String code) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScannerActivity.class.getName(), intent.getComponent().getClassName());
        FullScannerActivity scanner = Robolectric.buildActivity(FullScannerActivity.class, intent).setup().get();
        Result result = new Result();
        result.setContents(code);
        scanner.handleResult(result);
    }

    @Implements(value = ImageScanner.class, isInAndroidSdk = false)
    public static class ShadowImageScanner {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void setConfig(int symbology, int config, int value) {
        }
    }

    @Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
    public static class ShadowZBarScannerView extends ShadowViewGroup {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void setupScanner() {
        }
    }
}

/*
 * Drives three screens through a barcode scan without a camera, using the ScannerHost shadows
 * declared below. In each test a button starts FullScannerActivity, and ScannerHost.scan takes
 * that started intent, builds the activity from it and hands it a decoded code. The tests then
 * check where the code lands: the product list's search filter, the new-product form's code field,
 * or the sell screen's cart form, which also plays a tone. tone and played compare the MediaPlayer
 * sources that were started against the app's sound assets. saveProduct puts catalogue rows on the
 * server directly, before the app is logged in.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.norritec.myzxingscan.FullScannerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The shadows swap out the static initializers and setup of the zbar classes, which load native
 * code. instrumentedPackages makes Robolectric instrument those non-SDK packages, so the shadows
 * can take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerHost.ShadowImageScanner.class, ScannerHost.ShadowZBarScannerView.class},
        instrumentedPackages = {"net.sourceforge.zbar", "me.dm7.barcodescanner.zbar"})
public class ScanTest extends AppTestBase {

    @Test
    public void aScanSearchesTheProductList() throws Exception {
        // Two products make the unfiltered list count 2, so a count of 1 after the scan can only
        // come from filtering.
        saveProduct("Kopi Bubuk", "8991001");
        saveProduct("Teh Celup", "8992002");
        loginAs("admin", "admin123");
        nav(R.id.nav_product_data);
        ListView list = pos.findViewById(R.id.listView);
        // Waiting for both rows keeps a half-loaded list from passing the later count-of-1 check.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The click must come first, because ScannerHost.scan asserts that the next started
        // activity is the scanner.
        pos.findViewById(R.id.buttonBarcode).performClick();
        ScannerHost.scan(app, "8992002");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("8992002", ((EditText) pos.findViewById(R.id.edtSearch)).getText().toString());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Teh Celup"));
    }

    @Test
    public void aScanFillsTheProductFormsCode() {
        loginAs("admin", "admin123");
        nav(R.id.nav_product_data);
        pos.findViewById(R.id.fab_add).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's first item is triggered by calling its click listener directly; the wait
        // below shows that this item opens the product form.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // The form is taken as the latest dialog only once it holds the code field, so an earlier
        // dialog is never picked by mistake.
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.edtProductCode) != null);
        Dialog form = latestDialog();

        form.findViewById(R.id.buttonBarcode).performClick();
        ScannerHost.scan(app, "8993003");
        // Lets the scan result reach the form before the field is read.
        idle();
        assertEquals("8993003", ((EditText) form.findViewById(R.id.edtProductCode)).getText().toString());
    }

    @Test
    public void theSellScreenAddsAKnownCodeWithTheOkToneAndAnswersAnUnknownOneWithTheErrorTone() throws Exception {
        saveProduct("Kopi Bubuk", "8991001");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Robolectric's MediaPlayer shadow keys a descriptor-based source by this string, so
        // tone() can rebuild the same key from an asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Gives every source a 200 ms duration and no preparation delay, so the shadow players can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Collects each player as it is created; played() later keeps only the started ones.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loginAs("admin", "admin123");
        nav(R.id.nav_sell);
        Fragment sell = pos.getFragmentManager().findFragmentById(R.id.content);
        // A filled transaction uxid marks the sell screen as ready for the cart menu.
        waitFor(() -> sell.getView() != null
                && ((TextView) sell.getView().findViewById(R.id.txtTransactionUxid)).length() > 0);

        tap(sell.getView(), R.id.buttonCart, "Scan Barcode");
        ScannerHost.scan(app, "8991001");
        Dialog edit = dialogWith(R.id.edtCartAmount);
        assertEquals("Kopi Bubuk", ((EditText) edit.findViewById(R.id.edtCartProductName)).getText().toString());
        // After the known code exactly one player has started, and it plays ok.mp3.
        assertEquals(List.of(tone("ok.mp3")), played(players));
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> !edit.isShowing());

        ScannerHost.scan(app, "0000");   // the scanner opened again for the next code
        // The unknown code creates a second player, which plays the error tone.
        waitFor(() -> players.size() == 2);
        assertEquals("Produk dengan kode 0000 tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(tone("ok.mp3"), tone("error.mp3")), played(players));
        // After the unknown code the app starts the scanner once more, ready for the next code.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScannerActivity.class.getName(), again.getComponent().getClassName());
    }

    private DataSource tone(String asset) throws Exception {
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(asset).getStartOffset());
    }

    // Keeps players in creation order and skips any that were created but are not in STARTED
    // state.
    private static List<DataSource> played(List<ShadowMediaPlayer> players) {
        List<DataSource> out = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) out.add(p.getDataSource());
        }
        return out;
    }

    /** A product entered on the server beforehand (the catalogue's own jobs enter them through the app). */
    static void saveProduct(String name, String code) throws Exception {
        // Form-encoded the way the app's form sends it, with grouped prices such as 5,000. Only
        // spaces are encoded, as '+', so names and codes must not contain & or =.
        String body = "product_type=BARANG&product_category_name=Umum&product_name=" + name.replace(' ', '+')
                + "&product_code=" + code + "&product_unit=pcs&product_base_price=5,000&product_sale_price=7,500";
        String reply = post("product/product_save/", body);
        // Any reply without a quoted OK fails the test, and the reply itself becomes the failure
        // message.
        assertTrue(reply, reply.contains("\"OK\""));
    }
}

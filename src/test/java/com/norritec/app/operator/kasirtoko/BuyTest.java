/*
 * Tests the purchase screen of PosActivity against the cashier server that AppTestBase starts.
 * Each test first seeds suppliers and products by posting forms straight to the server, then logs
 * in as admin and opens the buy fragment through the drawer. The private step helpers at the
 * bottom drive menus, dialogs and list rows, each waiting on the main looper until the expected
 * dialog or row appears. Results are read from the screen's texts, from toasts, from server module
 * state such as stock and cashflow, from a debt query, and from the exported PDF and Excel files.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cashier.CashflowModule;
import cashier.Json;
import cashier.ProductModule;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BuyTest extends AppTestBase {

    @Test
    public void buyWithSupplierTwoProductsDiscountTaxAndShipping() throws Exception {
        supplier("PT Sumber Makmur", "SP1");
        product("Gula 1kg", "GL1", "12000", "15000");
        product("Kopi Bubuk", "KP1", "20000", "26000");
        loginAs("admin", "admin123");
        View screen = openBuy();

        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        waitFor(() -> text(screen, R.id.txtTransactionSupplierRealname).equals("PT Sumber Makmur"));

        tap(screen, R.id.buttonCart, "Pilih Produk");
        pickRow(latestDialog(), "Gula 1kg");
        editLine("3", "11,000");
        pickRow(latestDialog(), "Kopi Bubuk");
        editLine("2", "20,000");
        latestDialog().dismiss();
        // Before any settings the total is 3 x 11,000 + 2 x 20,000 = 33,000 + 40,000 = 73,000,
        // using the base prices typed on the lines rather than the seeded 12000 and 20000.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("73,000"));

        tap(screen, R.id.buttonCart, "+ Diskon");
        save("10");
        tap(screen, R.id.buttonCart, "+ Pajak");
        save("10");
        tap(screen, R.id.buttonCart, "+ Pengiriman");
        save("5,000");
        // 73,000 - 10% = 65,700; + 10% tax = 72,270; + 5,000 shipping
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("77,270"));
        // Five rows are the two product lines plus one row each for the discount, tax and shipping
        // settings, which the cart lists as rows too.
        assertEquals(5, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aLineWithBasePriceZeroIsNotSentAndCanBeCorrected() throws Exception {
        product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        tap(screen, R.id.buttonCart, "Pilih Produk");
        pickRow(latestDialog(), "Gula 1kg");
        Dialog form = latestDialogWith(R.id.edtCartAmount);
        type(form.findViewById(R.id.edtCartAmount), "2");
        type(form.findViewById(R.id.edtCartProductBasePrice), "0");
        click(form, R.id.mymaterial_positive);
        // A counter that passes only on the 51st poll gives the app about 510 ms of looper time to
        // react to the refused save before the form and total are checked.
        int[] polls = {0};
        waitFor(() -> ++polls[0] > 50);
        assertTrue(form.isShowing());
        // 12,000 is one unit at the seeded base price, so the typed amount 2 and price 0 did not
        // reach the cart; correcting the line to 2 x 11,000 brings the total to 22,000.
        assertEquals("12,000", text(screen, R.id.txtTransactionTotal));
        editLine("2", "11,000");
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("22,000"));
    }

    @Test
    public void rowsOfTheCartEditAndDeleteTheirLineOrSetting() throws Exception {
        product("Gula 1kg", "GL1", "12000", "15000");
        product("Kopi Bubuk", "KP1", "20000", "26000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        addLine(screen, "Gula 1kg", "2", "12,000");
        addLine(screen, "Kopi Bubuk", "1", "20,000");
        tap(screen, R.id.buttonCart, "+ Diskon");
        save("4,000");
        // 2 x 12,000 + 1 x 20,000 = 44,000, minus the 4,000 discount, gives 40,000.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("40,000"));

        row(screen, "Gula 1kg", "Ubah");
        editLine("3", "12,000");
        // With Gula raised to 3 units: 36,000 + 20,000 - 4,000 = 52,000.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("52,000"));
        row(screen, "Kopi Bubuk", "Hapus");
        yes();
        // Deleting the Kopi line leaves 36,000 - 4,000 = 32,000; removing the discount row next
        // restores 36,000.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("32,000"));
        row(screen, "Diskon", "Hapus");
        yes();
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("36,000"));
        // Only the Gula line is left once the Kopi line and the discount row are gone.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void payingCashPutsTheGoodsIntoStockAndPaysOutOfTheCashbox() throws Exception {
        String gula = product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        addLine(screen, "Gula 1kg", "5", "12,000");

        tap(screen, R.id.buttonSave, "Bayar Tunai");
        Dialog pay = latestDialogWith(R.id.edtTransactionCashPay);
        // The pay form shows the total 5 x 12,000 = 60,000, and handing over 100,000 leaves 40,000
        // change in the dialog that follows.
        assertEquals("60,000", text(pay.getWindow().getDecorView(), R.id.edtTransactionTotal));
        type(pay.findViewById(R.id.edtTransactionCashPay), "100,000");
        click(pay, R.id.mymaterial_positive);
        Dialog back = latestDialogWith(R.id.txtValueInfo);
        assertEquals("40,000", text(back.getWindow().getDecorView(), R.id.txtValueInfo));
        // The number has the form BL-, six digits, then a 0001 counter, as this is the first saved
        // purchase of the test.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Transaksi BL-\\d{6}-0001 berhasil disimpan"));
        assertEquals(5, stock(gula), 0);
        // The last cashflow movement is an outflow of the 60,000 total, not of the 100,000 handed
        // over.
        Json.Obj out = last(server.module(CashflowModule.class).movements());
        assertEquals("OUT", out.str("cashflow_flow"));
        assertEquals(60000, out.dbl("cashflow_value"), 0);

        back.dismiss();
        // Dismissing the change dialog resets the screen: the transaction number empties and the
        // total returns to "0".
        waitFor(() -> text(screen, R.id.txtTransactionNumber).isEmpty());
        assertEquals("0", text(screen, R.id.txtTransactionTotal));
    }

    @Test
    public void payingOnCreditLeavesTheRestAsADebtToTheSupplier() throws Exception {
        String supplier = supplier("PT Sumber Makmur", "SP1");
        String gula = product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        addLine(screen, "Gula 1kg", "10", "12,000");

        tap(screen, R.id.buttonSave, "Bayar Kredit");
        Dialog pay = latestDialogWith(R.id.edtTransactionTempo);
        type(pay.findViewById(R.id.edtTransactionCashPay), "20,000");
        type(pay.findViewById(R.id.edtTransactionTempo), "14");
        click(pay, R.id.mymaterial_positive);
        Dialog back = latestDialogWith(R.id.txtValueInfo);
        // 10 x 12,000 = 120,000, less the 20,000 down payment, leaves 100,000; it is shown here,
        // recorded as the supplier's debt, and only 20,000 leaves the cashbox.
        assertEquals("100,000", text(back.getWindow().getDecorView(), R.id.txtValueInfo));
        assertEquals(10, stock(gula), 0);
        assertEquals(20000, last(server.module(CashflowModule.class).movements()).dbl("cashflow_out"), 0);
        // The debt list is read straight from the server, filtered by the supplier's uxid returned
        // when it was seeded.
        JSONObject debts = new JSONObject(post("hutang/hutang_list/", "last_count=0&supplier_uxid=" + supplier));
        assertEquals(100000, debts.getDouble("total_saldo"), 0);
        back.dismiss();
    }

    @Test
    public void paymentFormsRefuseWhatTheyCannotTake() throws Exception {
        supplier("PT Sumber Makmur", "SP1");
        product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        tap(screen, R.id.buttonSave, "Bayar Tunai");
        // Paying with no lines is refused before any form opens.
        assertEquals("Belum ada daftar belanja", ShadowToast.getTextOfLatestToast());

        addLine(screen, "Gula 1kg", "1", "12,000");
        tap(screen, R.id.buttonSave, "Bayar Kredit");
        // Credit needs a supplier, so this attempt is refused until one is picked.
        assertEquals("Pilih dulu suppliernya", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        waitFor(() -> !text(screen, R.id.txtTransactionSupplierRealname).isEmpty());
        tap(screen, R.id.buttonSave, "Bayar Kredit");
        Dialog credit = latestDialogWith(R.id.edtTransactionTempo);
        // A down payment of 12,000 equals the 12,000 total, and the form requires it to be
        // strictly smaller.
        type(credit.findViewById(R.id.edtTransactionCashPay), "12,000");
        click(credit, R.id.mymaterial_positive);
        assertEquals("Nilai uang muka harus lebih kecil dari total transaksi", ShadowToast.getTextOfLatestToast());
        credit.dismiss();

        tap(screen, R.id.buttonSave, "Bayar Tunai");
        Dialog pay = latestDialogWith(R.id.edtTransactionCashPay);
        // 10,000 cash against a 12,000 total is refused; the form stays open and no transaction
        // number is assigned.
        type(pay.findViewById(R.id.edtTransactionCashPay), "10,000");
        click(pay, R.id.mymaterial_positive);
        assertEquals("Nilai uang tunai harus lebih besar atau sama dengan total transaksi",
                ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isShowing());
        assertEquals("", text(screen, R.id.txtTransactionNumber));
    }

    @Test
    public void draftsAreParkedListedSearchedReopenedAndCancelled() throws Exception {
        product("Gula 1kg", "GL1", "12000", "15000");
        product("Kopi Bubuk", "KP1", "20000", "26000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        addLine(screen, "Gula 1kg", "1", "12,000");
        park(screen, "Pesanan Senin");
        assertEquals("Transaksi disimpan ke antrian: Pesanan Senin", ShadowToast.getTextOfLatestToast());
        // Parking a draft empties the cart, so the next line starts a new transaction.
        assertEquals("0", text(screen, R.id.txtTransactionTotal));
        addLine(screen, "Kopi Bubuk", "2", "20,000");
        park(screen, "Pesanan Selasa");

        tap(screen, R.id.buttonReport, "Data Antrian");
        Dialog page = latestDialog();
        waitFor(() -> rows(page).size() == 2);
        // The lowercase query still finds "Pesanan Senin", so the draft search ignores case.
        type(page.findViewById(R.id.edtSearch), "senin");
        waitFor(() -> rows(page).equals(List.of("Pesanan Senin")));
        openRow(page, "Pesanan Senin", "Buka Transaksi");
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("12,000"));

        tap(screen, R.id.buttonSave, "Batalkan Transaksi");
        yes();
        // After reopening and cancelling the first draft, only the other draft is still listed in
        // the queue.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("0"));
        tap(screen, R.id.buttonReport, "Data Antrian");
        Dialog again = latestDialog();
        waitFor(() -> rows(again).equals(List.of("Pesanan Selasa")));
    }

    @Test
    public void finishedPurchasesAreListedSearchedBySupplierOpenedAndDeleted() throws Exception {
        supplier("PT Sumber Makmur", "SP1");
        String gula = product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        addLine(screen, "Gula 1kg", "4", "12,000");
        // payCash types no amount, so it relies on the cash field's starting value passing the
        // check that cash covers the total.
        payCash(screen);
        addLine(screen, "Gula 1kg", "1", "12,000");
        payCash(screen);
        // Two paid purchases of 4 and 1 units give the product 5 units of stock.
        assertEquals(5, stock(gula), 0);

        tap(screen, R.id.buttonReport, "Data Transaksi Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        Dialog bySupplier = latestDialog();
        waitFor(() -> rows(bySupplier).size() == 1);
        String number = rows(bySupplier).get(0);
        bySupplier.dismiss();

        tap(screen, R.id.buttonReport, "Data Transaksi");
        Dialog page = latestDialog();
        waitFor(() -> rows(page).size() == 2);
        type(page.findViewById(R.id.edtSearch), number);
        waitFor(() -> rows(page).equals(List.of(number)));
        openRow(page, number, "Buka Transaksi");
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals(number));
        // 48,000 is 4 x 12,000, so the supplier's single row is the first purchase, the one made
        // after picking the supplier.
        assertEquals("48,000", text(screen, R.id.txtTransactionTotal));

        tap(screen, R.id.buttonReport, "Data Transaksi");
        Dialog list = latestDialog();
        waitFor(() -> rows(list).size() == 2);
        openRow(list, number, "Hapus Transaksi");
        yes();
        waitFor(() -> rows(list).size() == 1);
        assertEquals("Transaksi " + number + " telah dihapus", ShadowToast.getTextOfLatestToast());
        // Deleting the 4-unit purchase takes its units back out of stock, leaving 5 - 4 = 1.
        assertEquals(1, stock(gula), 0);
    }

    @Test
    public void aPaidPurchaseGivesAReceiptAPdfAndAnExcelFile() throws Exception {
        supplier("PT Sumber Makmur", "SP1");
        product("Gula 1kg", "GL1", "12000", "15000");
        loginAs("admin", "admin123");
        View screen = openBuy();
        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        addLine(screen, "Gula 1kg", "5", "12,000");
        tap(screen, R.id.buttonSave, "Bayar Tunai");
        Dialog pay = latestDialogWith(R.id.edtTransactionCashPay);
        type(pay.findViewById(R.id.edtTransactionCashPay), "100,000");
        click(pay, R.id.mymaterial_positive);
        Dialog back = latestDialogWith(R.id.txtValueInfo);
        String number = text(screen, R.id.txtTransactionNumber);

        // The positive button of the change dialog opens the receipt, while the negative button
        // further down starts a chooser whose wrapped email intent carries the subject checked
        // below.
        click(back, R.id.mymaterial_positive);
        String receipt = text(latestDialogWith(R.id.txtReceipt).getWindow().getDecorView(), R.id.txtReceipt);
        assertTrue(receipt, receipt.contains(number));
        assertTrue(receipt, receipt.contains("Supplier        PT Sumber Makmur"));
        assertTrue(receipt, receipt.contains("5pcs X 12,000"));
        assertTrue(receipt, receipt.contains("KEMBALI"));
        latestDialog().dismiss();

        click(back, R.id.mymaterial_negative);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TRANSAKSI_" + number, email.getStringExtra(Intent.EXTRA_SUBJECT));

        // a logo and a signature larger than their slots are drawn at the slot's size
        File folder = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        folder.mkdirs();
        // Both images are 300x300 pixels, larger than the slots the PDF gives them.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "logo.png"));
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "signature.png"));
        tap(screen, R.id.buttonShare, "Export PDF");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File pdf"));
        File pdf = new File(new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf"), "TRANSAKSI_" + number + ".pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        String pdfText = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(pdfText, pdfText.contains("PURCHASE ORDER") && pdfText.contains(number) && pdfText.contains("Gula 1kg"));
        String drawn = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // In the page's content stream, a "q a 0 0 d" matrix scales the next image to a by d
        // units, so one image is drawn at 20x20 and one at 200x200.
        assertTrue(drawn, drawn.contains("q 20 0 0 20 ") && drawn.contains("q 200 0 0 200 "));
        // The email intent was already taken from the queue above, so the next started activity is
        // the one the PDF export opens, typed application/pdf.
        assertEquals("application/pdf", shadowOf(app).getNextStartedActivity().getType());
        tap(screen, R.id.buttonShare, "Export Excel");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File excel"));
        File xls = new File(new File(Environment.getExternalStorageDirectory(), "KasirToko/excel"), "TRANSAKSI_" + number + ".xls");
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            // Zero-based indices: the title sits in row 5 column A, the number in row 7 column F,
            // and the Gula unit price 12000 in row 12 column E.
            assertEquals("PURCHASE ORDER", book.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
            assertEquals(number, book.getSheetAt(0).getRow(6).getCell(5).getStringCellValue());
            assertEquals(12000, book.getSheetAt(0).getRow(11).getCell(4).getNumericCellValue(), 0);
        }
        back.dismiss();
    }

    // ---- steps ----------------------------------------------------------------------------------

    private View openBuy() {
        // The fragment is read right after the drawer pick, whose idle runs the transaction; the
        // wait then lasts until its view exists and the progress view is hidden, which marks
        // loading as done.
        nav(R.id.nav_buy);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        return f.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog's list to show a row with this text and taps it. */
    private static void pickRow(Dialog dialog, String rowText) {
        // Tapping a row in a picker dialog's list starts the wait described for the list overload
        // below.
        tap(dialog.findViewById(R.id.listView), rowText);
    }

    /**
     * Each row's view is built fresh with getView, since rows may not be laid out, and its visible
     * texts are searched for the given text; a null adapter counts as no rows, so the wait also
     * covers lists that load late.
     */
    private static void tap(ListView list, String rowText) {
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (texts(list.getAdapter().getView(i, null, list)).contains(rowText)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // at[0] is always set here, since waitFor throws on timeout instead of returning.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        idle();
    }

    /** Picks a product through the cart menu, fills its line and closes the picker that follows. */
    private static void addLine(View screen, String product, String amount, String basePrice) {
        tap(screen, R.id.buttonCart, "Pilih Produk");
        pickRow(latestDialog(), product);
        editLine(amount, basePrice);
        // The product picker is still showing after the line form closes; it is found by its
        // search field and dismissed to return to the screen.
        Dialog picker = latestDialogWith(R.id.edtSearch);
        picker.dismiss();
        idle();
    }

    private static void payCash(View screen) {
        tap(screen, R.id.buttonSave, "Bayar Tunai");
        Dialog pay = latestDialogWith(R.id.edtTransactionCashPay);
        // The pay form is saved as it opened, and the change dialog is then dismissed so the
        // screen resets for the next purchase.
        click(pay, R.id.mymaterial_positive);
        latestDialogWith(R.id.txtValueInfo).dismiss();
        waitFor(() -> text(screen, R.id.txtTransactionNumber).isEmpty());
    }

    private static void park(View screen, String name) {
        tap(screen, R.id.buttonSave, "Simpan Ke Draft");
        Dialog form = latestDialogWith(R.id.edtTransactionDraftName);
        type(form.findViewById(R.id.edtTransactionDraftName), name);
        click(form, R.id.mymaterial_positive);
        // Waiting for the name form to close ensures the draft is stored before the test goes on.
        waitFor(() -> !form.isShowing());
    }

    /** The first text (number or draft name) of each row of a transaction page. */
    private static List<String> rows(Dialog page) {
        ListView list = page.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is rebuilt through the adapter, and its txtUxid text is read, which holds
            // the transaction number or the draft name.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtUxid)).getText().toString());
        }
        return out;
    }

    /** Taps the row of a transaction page and picks an item of its popup. */
    private static void openRow(Dialog page, String row, String item) {
        pickRow(page, row);
        popupPick(item);
    }

    /** Taps the cart row with this name and picks an item of its bottom sheet. */
    private static void row(View screen, String name, String item) {
        // Tapping a cart row opens a sheet whose options sit in a ListView inside the latest
        // dialog's decor view.
        tap(screen.findViewById(R.id.listView), name);
        tap(listIn(latestDialog().getWindow().getDecorView()), item);
    }

    private static ListView listIn(View view) {
        // Depth-first: the view itself is checked first, then each child's subtree in order; the
        // first ListView found wins, and null comes back when none exists.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private double stock(String productUxid) {
        // Stock is read from the server's product record directly, not through the app's screens.
        return server.module(ProductModule.class).product(productUxid).dbl("product_stock_amount");
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers need at least one movement recorded.
        return list.get(list.size() - 1);
    }

    /** Fills the cart-line form that follows a product pick and saves it. */
    private static void editLine(String amount, String basePrice) {
        // Waits for the form by its amount field, since it appears only after the product pick has
        // been handled.
        Dialog form = latestDialogWith(R.id.edtCartAmount);
        type(form.findViewById(R.id.edtCartAmount), amount);
        type(form.findViewById(R.id.edtCartProductBasePrice), basePrice);
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    /** Types the value into the one-field form on top and saves it. */
    private static void save(String value) {
        // Whichever of the discount, tax or shipping fields the form on top holds is used, tried
        // in that order; a form with none of them leaves field null and fails in type.
        Dialog form = latestDialog();
        View field = form.findViewById(R.id.edtTransactionDiscountValue);
        if (field == null) field = form.findViewById(R.id.edtTransactionTaxPercent);
        if (field == null) field = form.findViewById(R.id.edtTransactionShippingCost);
        type(field, value);
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    private static Dialog latestDialogWith(int id) {
        // Only the most recently created dialog is checked, unlike the base class's showing, which
        // scans every shown dialog.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(id) != null);
        return latestDialog();
    }

    private static String supplier(String realname, String code) throws Exception {
        // The response's "supplier" member is itself a JSON string, so it is parsed a second time
        // to read the uxid that is returned; the optional fields are sent empty.
        return new JSONObject(new JSONObject(post("supplier/supplier_save/", "supplier_realname=" + enc(realname)
                + "&supplier_code=" + code + "&supplier_email=&supplier_company=&supplier_phone=&supplier_address1="
                + "&supplier_address2=&supplier_address3=&supplier_address4=&supplier_address5="))
                .getString("supplier")).getString("supplier_uxid");
    }

    private static String product(String name, String code, String base, String sale) throws Exception {
        // Prices go as plain digits such as 12000, without the thousands separators the screen
        // uses; the product is saved as BARANG with unit pcs and weight 100, and its uxid is read
        // from the nested JSON the same way as for suppliers.
        return new JSONObject(new JSONObject(post("product/product_save/", "product_type=BARANG&product_category_name="
                + "&product_name=" + enc(name) + "&product_code=" + code + "&product_unit=pcs&product_weight=100"
                + "&product_base_price=" + base + "&product_sale_price=" + sale))
                .getString("product")).getString("product_uxid");
    }

    private static String enc(String s) throws Exception {
        // Names with spaces must be URL-encoded to survive inside the form body.
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

}

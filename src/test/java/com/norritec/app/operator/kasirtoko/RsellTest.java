/*
 * Robolectric tests of the sales-return screen (nav_rsell). Products and customers are seeded by
 * form posts through the varargs post. Each test then logs in, opens the screen with openRsell and
 * drives it through pickCustomer, addProduct and saveReturn. Results are read back from the
 * screen, dialogs, toasts, the server's ProductModule and CashflowModule, the exported files and
 * the started intents. The helpers wait for each dialog before acting, so steps must follow the
 * app's order: customer, cart line, save, payment, receipt.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cashier.CashflowModule;
import cashier.Json;
import cashier.ProductModule;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RsellTest extends AppTestBase {

    @Test
    public void aReturnPaysTheCustomerBackAndPutsTheGoodsBackInStock() throws Exception {
        // The product has a base price of 4,000 and a sale price of 5,000, so two items give the
        // 10,000 total.
        String product = product("Sabun Mandi", "SBN01", "5,000");
        customer("Andi Wijaya", "C001");
        // Adds a second cashbox, Kas Laci, which is chosen in the payment form below.
        post("cashflow/cashbox_save/", "cashbox_name", "Kas Laci");
        loginAs("admin", "admin123");
        View rsell = openRsell();

        pickCustomer(rsell, "Andi Wijaya");
        waitFor(() -> text(rsell, R.id.txtTransactionCustomerRealname).equals("Andi Wijaya"));
        Dialog edit = addProduct(rsell, "Sabun Mandi");
        // An amount of 0 is typed first to check that the form refuses it and stays open.
        type(edit.findViewById(R.id.edtCartAmount), "0");
        click(edit, R.id.mymaterial_positive);
        assertTrue("an amount of 0 is refused", edit.isShowing());
        type(edit.findViewById(R.id.edtCartAmount), "2");
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> !edit.isShowing());
        latestDialog().dismiss(); // the product picker opens again for the next item
        waitFor(() -> text(rsell, R.id.txtTransactionTotal).equals("10,000"));

        tap(rsell, R.id.buttonSave, "Simpan Retur");
        Dialog pay = dialogWith(R.id.edtTransactionTotal);
        // The payment form proposes the cart total.
        assertEquals("10,000", text(pay.getWindow().getDecorView(), R.id.edtTransactionTotal));
        click(pay, R.id.buttonCashbox);
        // buttonCashbox opens a list of cashboxes. Choosing Kas Laci makes the refund come from
        // that cashbox rather than the default.
        clickRow(dialogWith(R.id.listView), "Kas Laci");
        click(pay, R.id.mymaterial_positive);
        // receiptText waits for the receipt dialog, so the number is read only once the save has
        // finished.
        String receipt = receiptText();
        String number = text(rsell, R.id.txtTransactionNumber);
        assertTrue(number, number.startsWith("RJ-"));
        assertTrue(receipt, receipt.contains(number) && receipt.contains("Andi Wijaya")
                && receipt.contains("Sabun Mandi") && receipt.contains("10,000"));
        assertEquals("Transaksi retur telah disimpan", ShadowToast.getTextOfLatestToast());

        // The 2 returned items are back in stock.
        assertEquals(2.0, server.module(ProductModule.class).product(product).dbl("product_stock_amount"), 0);
        // The return is the only cash movement in this test, so it is the first one. It is OUT
        // because the money goes back to the customer.
        Json.Obj cash = server.module(CashflowModule.class).movements().get(0);
        assertEquals("OUT", cash.str("cashflow_flow"));
        assertEquals("Kas Laci", cash.str("cashflow_cashbox_name"));
        assertEquals(10000.0, cash.dbl("cashflow_value"), 0);

        click(latestDialog(), R.id.mymaterial_positive); // TUTUP starts a new return
        // A new return shows no number and a total of "0".
        waitFor(() -> text(rsell, R.id.txtTransactionNumber).isEmpty() && text(rsell, R.id.txtTransactionTotal).equals("0"));
    }

    @Test
    public void theReturnListsFindAReturnAndDeletingOneUndoesIt() throws Exception {
        String product = product("Sabun Mandi", "SBN01", "5,000");
        customer("Andi Wijaya", "C001");
        customer("Budi Hartono", "C002");
        loginAs("admin", "admin123");
        View rsell = openRsell();
        // Two returns, of 2 and 1 items, each made through the full UI flow.
        String andi = saveReturn(rsell, "Andi Wijaya", "Sabun Mandi", "2");
        String budi = saveReturn(rsell, "Budi Hartono", "Sabun Mandi", "1");

        tap(rsell, R.id.buttonReport, "Data Transaksi");
        Dialog all = dialogWith(R.id.edtSearch);
        // Both returns are listed. The lowercase search "wijaya" is expected to leave only Andi's.
        waitFor(() -> rows(all).size() == 2);
        type(all.findViewById(R.id.edtSearch), "wijaya");
        waitFor(() -> rows(all).size() == 1);
        assertTrue(rows(all).get(0).contains(andi));
        all.dismiss();

        tap(rsell, R.id.buttonReport, "Data Transaksi Customer");
        // The per-customer list opens after a customer is chosen.
        clickRow(dialogWith(R.id.listView), "Budi Hartono");
        Dialog budis = dialogWith(R.id.edtSearch);
        waitFor(() -> rows(budis).size() == 1);
        assertTrue(rows(budis).get(0).contains(budi));
        clickRow(budis, budi);
        // Deleting goes through the row's popup and then the positive button of the confirmation
        // AlertDialog.
        popupPick("Hapus Transaksi");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list empties once the deletion has reloaded it.
        waitFor(() -> rows(budis).isEmpty());
        assertEquals("Transaksi " + budi + " telah dihapus", ShadowToast.getTextOfLatestToast());
        // Andi's 2 items stay in stock and Budi's 1 is undone, and only Andi's cash movement is
        // left.
        assertEquals(2.0, server.module(ProductModule.class).product(product).dbl("product_stock_amount"), 0);
        assertEquals(1, server.module(CashflowModule.class).movements().size());
    }

    @Test
    public void aReturnIsSharedAndExportedAsPdfAndExcel() throws Exception {
        product("Sabun Mandi", "SBN01", "5,000");
        customer("Andi Wijaya", "C001");
        loginAs("admin", "admin123");
        View rsell = openRsell();
        String number = saveReturn(rsell, "Andi Wijaya", "Sabun Mandi", "2");

        tap(rsell, R.id.buttonReport, "Data Transaksi");
        clickRow(dialogWith(R.id.edtSearch), number);
        // The return must be opened again, because saveReturn leaves the screen on a new, empty
        // return and an empty return cannot be exported.
        popupPick("Buka Transaksi");
        waitFor(() -> text(rsell, R.id.txtTransactionNumber).equals(number));

        tap(rsell, R.id.buttonShare, "Export PDF");
        // The PDF goes to KasirToko/pdf/TRANSAKSI_<number>.pdf under external storage. The test
        // waits for the file, then extracts the text of page 1.
        File pdf = new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf/TRANSAKSI_" + number + ".pdf");
        waitFor(pdf::exists);
        String pdfText = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        assertTrue(pdfText, pdfText.contains(number) && pdfText.contains("Sabun Mandi"));
        tap(rsell, R.id.buttonShare, "Export Excel");
        File xls = new File(Environment.getExternalStorageDirectory(), "KasirToko/excel/TRANSAKSI_" + number + ".xls");
        waitFor(xls::exists);
        // try-with-resources closes the workbook. ExcelExtractor gives all its sheets as text,
        // which is checked for the SURAT RETUR title, the number and the product.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            String sheet = new ExcelExtractor(book).getText();
            assertTrue(sheet, sheet.contains("SURAT RETUR") && sheet.contains(number) && sheet.contains("Sabun Mandi"));
        }

        tap(rsell, R.id.buttonShare, "Nota Digital");
        String receipt = receiptText();
        // Recorded starts are cleared first, so the next one seen is the one the receipt's
        // negative button launches.
        shadowOf(app).clearNextStartedActivities();
        click(latestDialog(), R.id.mymaterial_negative);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT. Its
        // text must begin with the receipt shown.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(receipt) && shared.contains(number) && shared.contains("Sabun Mandi"));
    }

    // ---- the rules the jobs rest on ----------------------------------------------------------

    @Test
    public void anEmptyReturnCannotBeSavedNorExported() {
        loginAs("admin", "admin123");
        View rsell = openRsell();
        tap(rsell, R.id.buttonSave, "Simpan Retur");
        assertEquals("Belum ada daftar retur", ShadowToast.getTextOfLatestToast());
        // Resetting makes sure the second check sees a new toast, not the first one again.
        ShadowToast.reset();
        tap(rsell, R.id.buttonShare, "Export PDF");
        assertEquals("Belum ada daftar retur", ShadowToast.getTextOfLatestToast());
        // idle runs 50 times so that any delayed dialog or file write has had its chance before
        // the checks that none happened.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        Dialog last = latestDialog();
        // last is null when no dialog has ever opened.
        assertTrue("no payment form", last == null || last.findViewById(R.id.edtTransactionTotal) == null);
        // The pdf folder not existing shows the export wrote nothing.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf").exists());
    }

    // ---- steps -------------------------------------------------------------------------------

    private View openRsell() {
        nav(R.id.nav_rsell);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        // A non-empty transaction uxid shows the return is ready to take a customer and cart
        // lines.
        waitFor(() -> f.getView() != null && text(f.getView(), R.id.txtTransactionUxid).length() > 0);
        return f.getView();
    }

    private void pickCustomer(View rsell, String name) {
        tap(rsell, R.id.buttonCustomer, "Pilih Customer");
        clickRow(dialogWith(R.id.listView), name);
    }

    /** Picks a product in the picker; returns the cart edit form that opens. */
    private Dialog addProduct(View rsell, String name) {
        tap(rsell, R.id.buttonCart, "Pilih Produk");
        clickRow(dialogWith(R.id.listView), name);
        return dialogWith(R.id.edtCartAmount);
    }

    /** A whole return through the app, receipt closed; its number. */
    private String saveReturn(View rsell, String customer, String product, String amount) {
        pickCustomer(rsell, customer);
        waitFor(() -> text(rsell, R.id.txtTransactionCustomerRealname).equals(customer));
        Dialog edit = addProduct(rsell, product);
        type(edit.findViewById(R.id.edtCartAmount), amount);
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> !edit.isShowing());
        // Closes the product picker that opens again after the cart form.
        latestDialog().dismiss();
        tap(rsell, R.id.buttonSave, "Simpan Retur");
        // Positive accepts the payment form as offered: the total and the default cashbox.
        click(dialogWith(R.id.edtTransactionTotal), R.id.mymaterial_positive);
        // The result is discarded; the call only waits for the receipt dialog.
        receiptText();
        String number = text(rsell, R.id.txtTransactionNumber);
        // Positive on the receipt starts a new return, which the wait below confirms.
        click(latestDialog(), R.id.mymaterial_positive);
        waitFor(() -> text(rsell, R.id.txtTransactionNumber).isEmpty());
        return number;
    }

    private static String receiptText() {
        // The receipt's TextView is looked up on the dialog's decor view.
        return text(dialogWith(R.id.txtReceipt).getWindow().getDecorView(), R.id.txtReceipt);
    }

    /** The texts of a list dialog's rows, one string a row. */
    private static List<String> rows(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Row views are built fresh from the adapter. A null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Taps the row of a list dialog that shows this text. */
    private static void clickRow(Dialog dialog, String text) {
        ListView list = dialog.findViewById(R.id.listView);
        // Waits until some row contains the text as a substring. The loop then takes the first
        // such row.
        waitFor(() -> rows(dialog).stream().anyMatch(r -> r.contains(text)));
        int row = 0;
        while (!rows(dialog).get(row).contains(text)) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The text of the TextView with this id under root. */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String product(String name, String code, String salePrice) throws Exception {
        // The pairs are encoded by the varargs post. The base price is fixed at 4,000, and only
        // the sale price varies.
        return new JSONObject(new JSONObject(post("product/product_save/", "product_type", "BARANG",
                "product_category_name", "", "product_name", name, "product_code", code, "product_unit", "pcs",
                "product_weight", "100", "product_base_price", "4,000", "product_sale_price", salePrice))
                .getString("product")).getString("product_uxid");
    }

    private static void customer(String name, String code) throws Exception {
        // Only the name, code and phone are filled in; the other fields are sent empty.
        post("customer/customer_save/", "customer_realname", name, "customer_code", code, "customer_email", "",
                "customer_company", "", "customer_phone", "0812", "customer_address1", "", "customer_address2", "",
                "customer_address3", "", "customer_address4", "", "customer_address5", "");
    }

    /** A form post from this device, as another screen of the app would send it. */
    private static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come as name/value pairs, and only the values are URL-encoded. For example, ("a",
        // "x y", "b", "1") gives "a=x+y&b=1". An odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // With one String argument, Java picks the non-varargs post(String, String) before this
        // one, so the built body is sent as it is.
        return post(path, body.toString());
    }

}

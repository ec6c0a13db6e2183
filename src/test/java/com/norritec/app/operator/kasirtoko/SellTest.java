/*
 * End-to-end selling tests. Each test logs in, opens the sell screen from PosActivity's drawer,
 * and works it through the popup menus of its buttons and the dialogs they open. Outcomes are
 * checked on screen, through toasts and started intents, and on the server through product stock
 * and the customer balance held by PiutangModule. Before each test, two products are created with
 * 20 units each and two customers are added. The step helpers chain one after another: openSell
 * must come first, addLines fills the cart through the picker and cart form, and payForm and menu
 * open the dialogs that the jobs confirm.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cashier.PiutangModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Selling from PosActivity's drawer: the sell screen, payment, drafts, the sales lists, receipt and exports. */
@RunWith(RobolectricTestRunner.class)
public class SellTest extends AppTestBase {
    /**
     * Server uxids of the two products and of customer C01. They are used to read stock and the
     * credit balance back from the server.
     */
    String kopi, roti, andi;

    @Before
    public void goodsAndCustomersOnWifi() throws Exception {
        kopi = product("Kopi", "KOP", "10,000");
        roti = product("Roti", "ROT", "5,000");
        // customer_save answers with the customer as a JSON string inside the reply, so it is
        // parsed twice. Only C01's uxid is kept; C02 is only picked by name.
        andi = new JSONObject(postJson("customer/customer_save/", "customer_realname=Andi&customer_code=C01"
                + "&customer_email=andi@example.com").getString("customer")).getString("customer_uxid");
        postJson("customer/customer_save/", "customer_realname=Budi&customer_code=C02");
    }

    // ---- jobs ------------------------------------------------------------------------------------

    @Test
    public void theSellScreenTotalsLinesLessDiscountWithTaxAndShipping() throws Exception {
        openSell();
        addLines("Kopi", "2", "Roti", "3");
        // 2 × 10,000 + 3 × 5,000 = 35,000, before any extras.
        waitFor(() -> text(R.id.txtTransactionTotal).equals("35,000"));
        setCustomer("Andi");
        // The discount value is a percent, as the "Diskon 10%" row below shows.
        form("+ Diskon", R.id.edtTransactionDiscountValue, "10");
        form("+ Pajak", R.id.edtTransactionTaxPercent, "10");
        form("+ Pengiriman", R.id.edtTransactionShippingCost, "5,000");
        // 35,000 - 10% = 31,500; + 10% tax 3,150; + shipping 5,000
        waitFor(() -> text(R.id.txtTransactionTotal).equals("39,650"));
        // Each row lists the amount, name, row number and value. The discount is 10% of 35,000 =
        // 3,500, and the tax is 10% of 31,500 = 3,150.
        assertEquals(List.of("2 Kopi 1 20,000", "3 Roti 2 15,000",
                "Diskon 10% 3,500", "Pajak 10% 3,150", "Biaya pengiriman 5,000"), rows());
    }

    @Test
    public void payingCashShowsTheChangeFinishesTheSaleAndTheNextStartsEmpty() throws Exception {
        openSell();
        addLines("Kopi", "2", "Roti", "3");
        waitFor(() -> text(R.id.txtTransactionTotal).equals("35,000"));
        Dialog pay = payForm("Bayar Tunai");
        assertEquals("35,000", text(pay, R.id.edtTransactionTotal));
        type(pay.findViewById(R.id.edtTransactionCashPay), "50,000");
        click(pay, R.id.mymaterial_positive);
        Dialog back = dialogWith(R.id.txtValueInfo);
        // Change: 50,000 − 35,000 = 15,000.
        assertEquals("15,000", text(back, R.id.txtValueInfo));
        // A transaction number starting with "JL-" appears only once the payment has been
        // accepted.
        assertTrue(text(R.id.txtTransactionNumber).startsWith("JL-"));
        // Each product started at 20 units, so 20 − 2 = 18 and 20 − 3 = 17.
        assertEquals(18.0, stock(kopi), 0);
        assertEquals(17.0, stock(roti), 0);

        // Dismissing the change dialog starts a fresh sale, with no number, a total of 0 and no
        // rows.
        back.cancel();   // back key
        waitFor(() -> text(R.id.txtTransactionNumber).isEmpty());
        assertEquals("0", text(R.id.txtTransactionTotal));
        assertEquals(List.of(), rows());
    }

    @Test
    public void payingOnCreditLeavesTheRestOwedByTheCustomer() throws Exception {
        openSell();
        addLines("Kopi", "3");
        setCustomer("Andi");
        Dialog pay = payForm("Bayar Kredit");
        type(pay.findViewById(R.id.edtTransactionCashPay), "10,000");
        click(pay, R.id.mymaterial_positive);
        Dialog back = dialogWith(R.id.txtValueInfo);
        assertEquals("Kekurangan Pembayaran", text(back, R.id.txtLabelInfo));
        // 3 × 10,000 = 30,000, less the 10,000 down payment, leaves 20,000 owed. The server's
        // balance for the customer must show the same.
        assertEquals("20,000", text(back, R.id.txtValueInfo));
        assertEquals(20000.0, server.module(PiutangModule.class).saldo(andi), 0);
        assertEquals(17.0, stock(kopi), 0);
    }

    @Test
    public void aParkedSaleIsReopenedFromTheQueueWithItsLines() throws Exception {
        openSell();
        addLines("Kopi", "2");
        menu(R.id.buttonSave, "Simpan Ke Draft");
        Dialog draft = dialogWith(R.id.edtTransactionDraftName);
        type(draft.findViewById(R.id.edtTransactionDraftName), "Meja 5");
        click(draft, R.id.mymaterial_positive);
        // Saving the draft empties the cart, so the lines added next belong to a new sale.
        waitFor(() -> rows().isEmpty());
        addLines("Roti", "1");

        menu(R.id.buttonReport, "Data Antrian");
        pickRow(dialogWith(R.id.listView), "Meja 5");
        popupPick("Buka Transaksi");
        // Opening the draft replaces the current cart: the Roti line added after parking is gone.
        waitFor(() -> rows().equals(List.of("2 Kopi 1 20,000")));
        assertEquals("20,000", text(R.id.txtTransactionTotal));
    }

    @Test
    public void finishedSalesAreListedFoundByCustomerAndOneIsDeleted() throws Exception {
        openSell();
        String first = paidSale("Kopi", "Andi");
        String second = paidSale("Roti", "Budi");

        menu(R.id.buttonReport, "Data Transaksi");
        Dialog page = dialogWith(R.id.edtSearch);
        waitFor(() -> listRows(page).size() == 2);
        type(page.findViewById(R.id.edtSearch), "Roti");
        // Searching the product name narrows the two sales to the second one.
        waitFor(() -> listRows(page).size() == 1);
        assertTrue(listRows(page).get(0).contains(second));
        page.cancel();

        menu(R.id.buttonReport, "Data Transaksi Customer");
        pickRow(dialogWith(R.id.listView), "Andi");
        Dialog andis = dialogWith(R.id.edtSearch);
        waitFor(() -> listRows(andis).size() == 1);
        assertTrue(listRows(andis).get(0).contains(first));
        // The sale is picked by its number, which must equal one of the row's texts.
        pickRow(andis, first);
        popupPick("Hapus Transaksi");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> listRows(andis).isEmpty());
        assertEquals("Transaksi " + first + " telah dihapus", ShadowToast.getTextOfLatestToast());
        // Deleting the sale of 1 Kopi returns its stock to 20.
        assertEquals(20.0, stock(kopi), 0);
    }

    @Test
    public void afterPaymentTheReceiptShowsAndItsShareSendsTheText() throws Exception {
        openSell();
        addLines("Kopi", "2");
        Dialog pay = payForm("Bayar Tunai");
        type(pay.findViewById(R.id.edtTransactionCashPay), "50,000");
        click(pay, R.id.mymaterial_positive);
        Dialog back = dialogWith(R.id.txtValueInfo);
        click(back, R.id.mymaterial_positive);   // STRUK
        Dialog receipt = dialogWith(R.id.txtReceipt);
        String text = text(receipt, R.id.txtReceipt);
        String number = text(R.id.txtTransactionNumber);
        // 50,000 − 2 × 10,000 = 30,000 change, which must appear on the receipt.
        assertTrue(text, text.contains(number) && text.contains("KEMBALI") && text.contains("30,000"));

        click(receipt, R.id.mymaterial_negative);   // SHARE
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text.trim(), share.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void pdfExcelAndEmailWriteTheSaleToAFileAndStartItsIntent() throws Exception {
        openSell();
        addLines("Kopi", "2");
        Dialog pay = payForm("Bayar Tunai");
        // Confirmed without typing any cash, yet the change dialog below still appears.
        click(pay, R.id.mymaterial_positive);
        dialogWith(R.id.txtValueInfo);
        // File names come from the transaction number and are stored under KasirToko on external
        // storage, in pdf/ or excel/.
        String name = "TRANSAKSI_" + text(R.id.txtTransactionNumber);
        File root = new File(Environment.getExternalStorageDirectory(), "KasirToko");

        menu(R.id.buttonShare, "Export PDF");
        // started() takes the intent off the queue, so each export is checked against its own
        // intent.
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(root, "pdf/" + name + ".pdf")), view.getData());
        assertTrue(new File(root, "pdf/" + name + ".pdf").length() > 0);

        menu(R.id.buttonShare, "Export Excel");
        assertEquals(Uri.fromFile(new File(root, "excel/" + name + ".xls")), started().getData());
        assertTrue(new File(root, "excel/" + name + ".xls").length() > 0);

        menu(R.id.buttonShare, "Kirim Email PDF");
        // The email intents come wrapped in a chooser, like the share on the receipt.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(name, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("file://" + new File(root, "pdf/" + name + ".pdf").getAbsolutePath()),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(R.id.buttonShare, "Kirim Email Excel");
        mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + new File(root, "excel/" + name + ".xls").getAbsolutePath()),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachPrintReachesTheServersPrinter() throws Exception {
        openSell();
        addLines("Kopi", "1");
        click(payForm("Bayar Tunai"), R.id.mymaterial_positive);
        dialogWith(R.id.txtValueInfo);
        String number = text(R.id.txtTransactionNumber);
        // Pairs of a share-menu item and the word that starts its expected toast.
        String[][] prints = {{"Print Struk", "Struk"}, {"Print Invoice", "Invoice"},
                {"Print Surat Jalan", "Surat jalan"}, {"Print Alamat", "Alamat pengiriman"}};
        for (String[] p : prints) {
            menu(R.id.buttonShare, p[0]);
            String expected = p[1] + " transaksi " + number + " dikirim ke printer";
            // Each toast must name the finished sale's number.
            waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    // ---- rules the jobs rest on ------------------------------------------------------------------

    @Test
    public void theCartFormRefusesAnAmountOfZero() throws Exception {
        openSell();
        addLines("Kopi", "2");
        Dialog edit = editRow(0);
        type(edit.findViewById(R.id.edtCartAmount), "0");
        click(edit, R.id.mymaterial_positive);
        idle();
        // An amount of 0 keeps the form open and leaves the total at 2 × 10,000.
        assertTrue(edit.isShowing());
        assertEquals("20,000", text(R.id.txtTransactionTotal));
    }

    @Test
    public void cashBelowTheTotalIsRefusedAndNothingIsPaid() throws Exception {
        openSell();
        addLines("Kopi", "2");
        Dialog pay = payForm("Bayar Tunai");
        // One unit below the 20,000 total.
        type(pay.findViewById(R.id.edtTransactionCashPay), "19,999");
        click(pay, R.id.mymaterial_positive);
        assertEquals("Nilai uang tunai harus lebih besar atau sama dengan total transaksi", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isShowing());
        // With no number given and stock still at 20, no sale was finished.
        assertEquals("", text(R.id.txtTransactionNumber));
        assertEquals(20.0, stock(kopi), 0);
    }

    @Test
    public void creditNeedsACustomerAndADownPaymentBelowTheTotal() throws Exception {
        openSell();
        addLines("Kopi", "2");
        menu(R.id.buttonSave, "Bayar Kredit");
        // Without a customer, credit is refused with a toast before any payment form opens.
        assertEquals("Pilih dulu customernya", ShadowToast.getTextOfLatestToast());
        setCustomer("Andi");
        Dialog pay = payForm("Bayar Kredit");
        // A down payment equal to the total is refused, so it must be strictly below the total.
        type(pay.findViewById(R.id.edtTransactionCashPay), "20,000");
        click(pay, R.id.mymaterial_positive);
        assertEquals("Nilai uang muka harus lebih kecil dari total transaksi", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isShowing());
        assertEquals(0.0, server.module(PiutangModule.class).saldo(andi), 0);
    }

    @Test
    public void anEmptySaleHasNothingToPayOrShare() throws Exception {
        openSell();
        menu(R.id.buttonSave, "Bayar Tunai");
        assertEquals("Belum ada daftar belanja", ShadowToast.getTextOfLatestToast());
        // The reset keeps the second check from passing on the first toast.
        ShadowToast.reset();
        menu(R.id.buttonShare, "Print Struk");
        assertEquals("Belum ada daftar belanja", ShadowToast.getTextOfLatestToast());
    }

    // ---- steps -----------------------------------------------------------------------------------

    private void openSell() {
        loginAs("admin", "admin123");
        nav(R.id.nav_sell);
        // Other steps rely on the sell screen being loaded, which a filled uxid marks.
        waitFor(() -> !text(R.id.txtTransactionUxid).isEmpty());
    }

    /** Picks products with their amounts through the product picker and the cart form it chains to. */
    private void addLines(String... nameAmount) {
        // The picker stays open across picks, and each pick chains to a cart form. Arguments come
        // in name-and-amount pairs; an odd count runs past the array's end.
        menu(R.id.buttonCart, "Pilih Produk");
        for (int i = 0; i < nameAmount.length; i += 2) {
            pickRow(dialogWith(R.id.listView), nameAmount[i]);
            Dialog edit = dialogWith(R.id.edtCartAmount);
            type(edit.findViewById(R.id.edtCartAmount), nameAmount[i + 1]);
            click(edit, R.id.mymaterial_positive);
            // The next pick waits until this cart form has closed.
            waitFor(() -> !edit.isShowing());
        }
        // Closes the picker once every pair has been added.
        dialogWith(R.id.listView).cancel();
        idle();
    }

    private void setCustomer(String name) {
        menu(R.id.buttonCustomer, "Pilih Customer");
        pickRow(dialogWith(R.id.listView), name);
        // Waits until the sale's header shows the chosen customer.
        waitFor(() -> text(R.id.txtTransactionCustomerRealname).equals(name));
    }

    /** Fills one field of the form a cart-menu item opens and saves it. */
    private void form(String menuItem, int fieldId, String value) {
        menu(R.id.buttonCart, menuItem);
        Dialog form = dialogWith(fieldId);
        type(form.findViewById(fieldId), value);
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    private Dialog payForm(String menuItem) {
        menu(R.id.buttonSave, menuItem);
        return dialogWith(R.id.edtTransactionCashPay);
    }

    /** Opens the cart form of a row through the row's sheet. */
    private Dialog editRow(int position) {
        ListView list = pos.findViewById(R.id.listView);
        // A row click with no view opens the row's sheet, whose list includes the "Ubah" entry.
        list.performItemClick(null, position, position);
        idle();
        pickRow(latestDialog(), "Ubah");
        return dialogWith(R.id.edtCartAmount);
    }

    /** A sale of one of the product to the customer, paid in cash at its total and closed; its number. */
    private String paidSale(String product, String customer) {
        addLines(product, "1");
        setCustomer(customer);
        click(payForm("Bayar Tunai"), R.id.mymaterial_positive);
        Dialog back = dialogWith(R.id.txtValueInfo);
        String number = text(R.id.txtTransactionNumber);
        // Closing the change dialog clears the number, which marks the next sale as started.
        back.cancel();   // back key
        waitFor(() -> text(R.id.txtTransactionNumber).isEmpty());
        return number;
    }

    /** The next activity the app started, once it has. */
    private Intent started() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void menu(int buttonId, String item) {
        pos.findViewById(buttonId).performClick();
        // Lets the popup appear before an item is picked from it.
        idle();
        popupPick(item);
    }

    /** The cart rows of the sell screen, each as its texts joined by spaces. */
    private List<String> rows() {
        ListView list = pos.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are rendered fresh through the adapter and joined by spaces, in the order the
            // row layout yields its texts.
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private static List<String> listRows(Dialog d) {
        ListView list = d.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private String text(int viewId) {
        return ((TextView) pos.findViewById(viewId)).getText().toString();
    }

    private static String text(Dialog d, int viewId) {
        return ((TextView) d.findViewById(viewId)).getText().toString();
    }

    /** Taps the first row of the dialog's list whose texts hold the text, once it is loaded. */
    private static void pickRow(Dialog d, String text) {
        // Falls back to the first ListView in the window when the dialog has none under
        // R.id.listView.
        ListView list = d.findViewById(R.id.listView) != null ? d.findViewById(R.id.listView) : firstList(d);
        // Waits for the row to load, since row() reports -1 while the adapter is null or the text
        // is absent.
        waitFor(() -> row(list, text) >= 0);
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private static ListView firstList(Dialog d) {
        List<ListView> found = new ArrayList<>();
        find(d.getWindow().getDecorView(), found);
        // Throws if the window holds no ListView.
        return found.get(0);
    }

    /**
     * Depth-first in child order, so the first list found is the outermost and earliest one.
     */
    private static void find(android.view.View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) find(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    // ---- the stand-in's data, entered as the app's forms send it ---------------------------------

    private static String product(String name, String code, String price) throws Exception {
        JSONObject saved = postJson("product/product_save/", "product_type=BARANG&product_category_name=&product_name=" + name
                + "&product_code=" + code + "&product_unit=pcs&product_weight=100&product_base_price=4,000"
                + "&product_sale_price=" + price);
        String uxid = new JSONObject(saved.getString("product")).getString("product_uxid");
        // Adds 20 units of stock per product, which the stock checks count down from.
        postJson("product/product_stock_plus_save/", "product_uxid=" + uxid + "&stock_date=01-01-2024&stock_value=20&stock_token=" + code);
        return uxid;
    }

    private static double stock(String productUxid) throws Exception {
        // last_count=0 asks for the list from its start. The products come as an array of JSON
        // strings, each parsed again.
        JSONArray products = new JSONArray(postJson("product/product_list/", "last_count=0").getString("products"));
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = new JSONObject(products.getString(i));
            if (p.getString("product_uxid").equals(productUxid)) return p.getDouble("product_stock_amount");
        }
        // A missing uxid fails the test rather than returning a stock figure.
        throw new AssertionError("no product " + productUxid);
    }

    private static JSONObject postJson(String path, String body) throws Exception {
        return new JSONObject(post(path, body));
    }

}

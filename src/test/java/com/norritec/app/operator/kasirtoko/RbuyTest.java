/*
 * Robolectric tests of the purchase-return screen (nav_rbuy). The supplier, product and bought
 * helpers post forms straight to the in-process server. They create a supplier, a product and a
 * closed cash purchase of 10 items, so the return driven through the UI has stock to take back.
 * The main test then checks stock and cash movements in the server's ProductModule and
 * CashflowModule, and finds the saved return again through both report lists.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cashier.CashflowModule;
import cashier.Json;
import cashier.ProductModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RbuyTest extends AppTestBase {

    @Test
    public void returningABoughtProductTakesItOutOfStockBringsTheMoneyBackAndIsListed() throws Exception {
        String supplier = supplier("PT Sumber Makmur", "SP1");
        String gula = product("Gula 1kg", "GL1", "12000");
        bought(supplier, gula, 10);
        // loginAs must come first. The fragment is read from R.id.content only after nav has put
        // it there.
        loginAs("admin", "admin123");
        nav(R.id.nav_rbuy);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        // Waits until the fragment has a view and its progress view is no longer visible, so the
        // screen's first load has ended before any tap.
        waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        View screen = f.getView();

        tap(screen, R.id.buttonSupplier, "Pilih Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        tap(screen, R.id.buttonCart, "Pilih Produk");
        pickRow(latestDialog(), "Gula 1kg");
        // Picking the product opens the cart form. An amount of 3 at the base price of 12,000
        // gives the 36,000 total waited for below.
        Dialog line = dialogWith(R.id.edtCartAmount);
        type(line.findViewById(R.id.edtCartAmount), "3");
        click(line, R.id.mymaterial_positive);
        // The search dialog shown after the cart form is closed, so later taps reach the screen.
        dialogWith(R.id.edtSearch).dismiss();
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("36,000"));

        tap(screen, R.id.buttonSave, "Simpan Retur");
        Dialog pay = dialogWith(R.id.buttonCashbox);
        // Positive confirms the payment form as offered, without changing any field.
        click(pay, R.id.mymaterial_positive);
        Dialog receipt = dialogWith(R.id.txtReceipt);
        assertEquals("Transaksi retur telah disimpan", ShadowToast.getTextOfLatestToast());
        String number = text(screen, R.id.txtTransactionNumber);
        // RB-, six digits, then 0001, because this is the first return saved in the test.
        assertTrue(number, number.matches("RB-\\d{6}-0001"));
        // The 10 items bought minus the 3 returned leaves 7.
        assertEquals(7, server.module(ProductModule.class).product(gula).dbl("product_stock_amount"), 0);
        List<Json.Obj> cash = server.module(CashflowModule.class).movements();
        // The last movement is taken because the seeded purchase recorded its own earlier one. The
        // return shows as money IN of 3 × 12,000.
        Json.Obj in = cash.get(cash.size() - 1);
        assertEquals("IN", in.str("cashflow_flow"));
        assertEquals(36000, in.dbl("cashflow_value"), 0);

        receipt.dismiss();
        // Closing the receipt starts a new return, so the number field empties before the reports
        // are opened.
        waitFor(() -> text(screen, R.id.txtTransactionNumber).isEmpty());
        tap(screen, R.id.buttonReport, "Data Transaksi Supplier");
        pickRow(latestDialog(), "PT Sumber Makmur");
        // Choosing the supplier opens a second list, with that supplier's returns, which
        // latestDialog now returns.
        Dialog bySupplier = latestDialog();
        pickRow(bySupplier, number);
        bySupplier.dismiss();
        tap(screen, R.id.buttonReport, "Data Transaksi");
        pickRow(latestDialog(), number);
        // Opening the transaction loads it back into the screen, so its number and its 36,000
        // total show again.
        popupPick("Buka Transaksi");
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals(number));
        assertEquals("36,000", text(screen, R.id.txtTransactionTotal));
    }

    @Test
    public void anEmptyReturnIsNotSaved() throws Exception {
        // No seeding is needed: with no cart lines the save is refused with a toast.
        loginAs("admin", "admin123");
        nav(R.id.nav_rbuy);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        tap(f.getView(), R.id.buttonSave, "Simpan Retur");
        assertEquals("Belum ada daftar retur", ShadowToast.getTextOfLatestToast());
    }

    // ---- steps ----------------------------------------------------------------------------------

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog's list to show a row with this text and taps it. */
    private static void pickRow(Dialog dialog, String rowText) {
        ListView list = dialog.findViewById(R.id.listView);
        // A one-element array lets the lambda record the row it found. It stays -1 only if no row
        // ever matched.
        int[] at = {-1};
        waitFor(() -> {
            // The adapter is read again on each check because the list may fill after the dialog
            // opens. A null adapter just gives false.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // A row matches when one of its texts equals rowText exactly, since List.contains
                // compares whole strings.
                if (texts(list.getAdapter().getView(i, null, list)).contains(rowText)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The row view is built fresh, and position and id are both the row index. This fires the
        // list's item-click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        idle();
    }

    /** A purchase paid in cash, made from this device as the purchase screen would. */
    private static void bought(String supplier, String product, int amount) throws Exception {
        // The calls follow the purchase screen's order: supplier, add product, set amount and
        // price, pay in cash, close. Paying 1,000,000 covers the 10 × 12,000 = 120,000 total.
        post("buy/supplier_set/", "supplier_uxid=" + supplier);
        String carts = new JSONObject(post("buy/cart_add_product/", "product_uxid=" + product)).getString("carts");
        // "carts" holds a JSON array as a string, and its first element is itself a JSON string.
        // Hence the two parsing steps to reach cart_uxid.
        String cart = new JSONObject(new org.json.JSONArray(carts).getString(0)).getString("cart_uxid");
        post("buy/cart_update/", "cart_uxid=" + cart + "&cart_amount=" + amount + "&cart_product_base_price=12,000");
        post("buy/pay_tunai_save/", "cash_pay=1,000,000&cash_cashbox_uxid=CASHBOX-DEFAULT");
        post("buy/transaction_close/", "");
    }

    private static String supplier(String realname, String code) throws Exception {
        // The realname is URL-encoded because it holds spaces, while the code is appended raw. The
        // response's "supplier" field is a JSON string that is parsed again to get supplier_uxid.
        return new JSONObject(new JSONObject(post("supplier/supplier_save/", "supplier_realname="
                + URLEncoder.encode(realname, "UTF-8") + "&supplier_code=" + code))
                .getString("supplier")).getString("supplier_uxid");
    }

    private static String product(String name, String code, String base) throws Exception {
        // Base and sale price are both set to base, so the purchase and the return use one price.
        // The name is encoded; the code and base are appended as given.
        return new JSONObject(new JSONObject(post("product/product_save/", "product_type=BARANG&product_category_name="
                + "&product_name=" + URLEncoder.encode(name, "UTF-8") + "&product_code=" + code
                + "&product_unit=pcs&product_weight=100&product_base_price=" + base + "&product_sale_price=" + base))
                .getString("product")).getString("product_uxid");
    }

}

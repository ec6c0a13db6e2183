/*
 * Checks the text of the receipt dialog that ReceiptForm.open shows, for a sale and for a
 * purchase. Setup stores a login detail before each test, and the receipt's first line comes from
 * it. Each test builds a Transaction and Cart lines from JSON and opens the form through
 * openReceipt. It then compares whole receipt lines against row(), which rebuilds the 32-column
 * padding. The sale test also clicks the positive button to check that the dialog closes and
 * onClose runs.
 */
package com.norritec.app.operator.kasirtoko.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.myutils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The receipt (struk) a finished sale or purchase shows: the store from the stored login, the number, each cart
 * line, the totals with discount, tax and shipping, and the cash with its change or shortfall, on 32 columns.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptFormTest {

    private Activity activity;
    /**
     * Set only by the OnStruk.onClose callback. JUnit makes a new instance for each test, so it
     * starts false each time.
     */
    private boolean closed;

    @Before
    public void loggedIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved under "login_detail" before any receipt opens, so the store name the receipt reads
        // is already there.
        new AppSettings(activity).saveString("login_detail", new LoginDetail("{\"login_store_name\":\"Toko Maju\","
                + "\"login_store_address\":\"Jl. Melati 5\",\"login_store_phone\":\"0812345\"}").getString());
    }

    /** A line of the 32-column receipt with the left text and the right text at its ends. */
    private static String row(String left, String right) {
        // When left and right together reach 32 characters or more, no space is added and the line
        // is longer than 32. For example, row("TOTAL", "54,000") is 5 letters, then 21 spaces,
        // then 6 characters.
        StringBuilder line = new StringBuilder(left);
        while (line.length() + right.length() < 32) line.append(' ');
        return line.append(right).toString();
    }

    private static Cart cart(String type, String name, String note, String unit, double amount, double basePrice,
                             double salePrice) {
        // The base and sale values are price times amount, so the JSON matches what a real cart
        // line carries. For example, 2.5 × 12000 gives 30000.0.
        return new Cart("{\"cart_type\":\"" + type + "\",\"cart_product_type\":\"BARANG\",\"cart_product_name\":\"" + name
                + "\",\"cart_note\":\"" + note + "\",\"cart_product_unit\":\"" + unit + "\",\"cart_amount\":" + amount
                + ",\"cart_product_base_price\":" + basePrice + ",\"cart_product_sale_price\":" + salePrice
                + ",\"cart_base_value\":" + basePrice * amount + ",\"cart_sale_value\":" + salePrice * amount + "}");
    }

    private List<String> openReceipt(Transaction transaction, Cart... carts) {
        new ReceiptForm(activity).open(transaction, new LinkedList<Cart>(Arrays.asList(carts)), new ReceiptForm.OnStruk() {
            @Override
            public void onClose() {
                closed = true;
            }
        });
        // Runs the work posted to the main looper so the dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Splitting on newlines keeps each line's padding, so lines must match row() exactly.
        return Arrays.asList(((TextView) dialog.findViewById(R.id.txtReceipt)).getText().toString().split("\n"));
    }

    @Test
    public void saleReceiptHasStoreLinesTotalsExtrasCashAndChangeAndClosesWithOnClose() {
        Transaction sale = new Transaction("{\"transaction_type\":\"SELL\",\"transaction_number\":\"PJ-0001\","
                + "\"transaction_customer_realname\":\"Budi\",\"transaction_timestamp\":1709573400,"
                + "\"transaction_value\":54000,\"transaction_discount_value\":10,\"transaction_discount_price\":5400,"
                + "\"transaction_tax_percent\":10,\"transaction_tax_value\":4860,\"transaction_shipping_cost\":10000,"
                + "\"transaction_total\":63460,\"transaction_cash_pay\":70000,\"transaction_cash_back\":6540,"
                + "\"transaction_status\":\"OK\"}");
        // Teh gives 2.5 × 12,000 = 30,000 and Kopi gives 2 × 12,000 = 24,000. Together that is
        // TOTAL 54,000 and ITEM 2.5 + 2 = 4.5.
        List<String> lines = openReceipt(sale,
                cart("SELL", "Teh", "panas", "pcs", 2.5, 8000, 12000),
                cart("SELL", "Kopi", "", "pcs", 2, 9000, 12000));

        assertEquals("Toko Maju", lines.get(0).trim());
        assertTrue(lines.contains(row("NOMOR", "PJ-0001")));
        assertTrue(lines.contains(row("Customer", "Budi")));
        List<String> expected = Arrays.asList(
                "Teh panas",
                row("2.5pcs X 12,000", "30,000"),
                "Kopi",
                row("2pcs X 12,000", "24,000"));
        int first = lines.indexOf("Teh panas");
        // Checks the order: the note follows the name on one line, and an empty note leaves the
        // bare name "Kopi".
        assertEquals(expected, lines.subList(first, first + 4));
        List<String> totals = Arrays.asList(
                row("ITEM", "4.5"),
                row("TOTAL", "54,000"),
                row("DISKON 10%", "5,400"),
                row("PAJAK", "4,860"),
                row("PENGIRIMAN", "10,000"));
        int item = lines.indexOf(row("ITEM", "4.5"));
        // The five total rows must be consecutive and in this order.
        assertEquals(totals, lines.subList(item, item + 5));
        assertTrue(lines.contains(row("JUMLAH TOTAL", "63,460")));
        assertTrue(lines.contains(row("TUNAI", "70,000")));
        assertTrue(lines.contains(row("KEMBALI", "6,540")));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The positive button both dismisses the dialog and calls onClose.
        dialog.findViewById(R.id.mymaterial_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(closed);
    }

    @Test
    public void purchaseReceiptShowsBasePricesOneTotalAndTheShortfall() {
        Transaction purchase = new Transaction("{\"transaction_type\":\"BUY\",\"transaction_number\":\"PB-0007\","
                + "\"transaction_supplier_realname\":\"CV Sumber\",\"transaction_timestamp\":1709573400,"
                + "\"transaction_value\":140000,\"transaction_total\":140000,\"transaction_cash_pay\":100000,"
                + "\"transaction_cash_back\":-40000,\"transaction_status\":\"OK\"}");
        // The cart sells at 16,000 but buys at 14,000. The purchase receipt must use the base
        // price: 10 × 14,000 = 140,000.
        List<String> lines = openReceipt(purchase, cart("BUY", "Gula", "", "kg", 10, 14000, 16000));

        assertTrue(lines.contains(row("Supplier", "CV Sumber")));
        assertTrue(lines.contains(row("10kg X 14,000", "140,000")));
        assertTrue(lines.contains(row("TOTAL", "140,000")));
        // A purchase shows only TOTAL, with no JUMLAH TOTAL line.
        assertFalse(lines.contains(row("JUMLAH TOTAL", "140,000")));
        assertTrue(lines.contains(row("TUNAI", "100,000")));
        // A negative cash back of -40,000 (100,000 paid against 140,000) is labelled KEKURANGAN
        // instead of KEMBALI.
        assertTrue(lines.contains(row("KEKURANGAN", "-40,000")));
    }
}

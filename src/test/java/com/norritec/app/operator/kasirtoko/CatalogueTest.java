/*
 * Drives the product screens of the pos activity under Robolectric: categories, goods and
 * services, stock, discounts and price levels, first the jobs and then the forms' refusals. Tests
 * seed data either through the screens or by posting form fields to the server (GULA is one such
 * product). They then act through the fragment held in R.id.content: its action-bar add item, its
 * fab popup, and the sheet a row tap opens. Checks read both the list rows, built fresh from the
 * adapter, and the server's ProductModule. Helpers such as sheet and confirmYes act on
 * latestDialog, so each expects the right dialog to be the one shown last.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cashier.Json;
import cashier.ProductModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends AppTestBase {

    // ---- categories ----------------------------------------------------------------------------

    @Test
    public void categoryIsAddedRenamedAndDeleted() {
        loginAs("admin", "admin123");
        nav(R.id.nav_product_category);
        // The default category "Umum" is present before anything is added.
        waitFor(() -> rows().contains("Umum"));

        Dialog form = menuAdd();
        type(form.findViewById(R.id.edtCategoryName), "minuman");
        click(form, R.id.mymaterial_positive);
        // The name typed in lower case is listed upper-cased.
        waitFor(() -> rows().contains("MINUMAN"));
        assertFalse(form.isShowing());

        // Rows are found by name rather than by a fixed position.
        sheet(rows().indexOf("MINUMAN"), "Ubah");
        form = latestDialog();
        type(form.findViewById(R.id.edtCategoryName), "minuman dingin");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> rows().contains("MINUMAN DINGIN"));
        assertFalse(rows().contains("MINUMAN"));

        sheet(rows().indexOf("MINUMAN DINGIN"), "Hapus");
        confirmYes();
        waitFor(() -> !rows().contains("MINUMAN DINGIN"));
        // The toast confirms the delete once the row is gone.
        assertEquals("Berhasil menghapus kategori produk", ShadowToast.getTextOfLatestToast());
    }

    // ---- goods and services --------------------------------------------------------------------

    @Test
    public void goodAndServiceAreAddedListedFoundEditedAndViewed() throws Exception {
        loginAs("admin", "admin123");
        // The category is seeded straight on the server so that the goods form's category chooser
        // has MINUMAN to pick.
        post("product/category_save/", "category_name=MINUMAN");
        nav(R.id.nav_product_data);

        // Saving a good is followed by an opening-stock form and then a price-level prompt, each
        // handled in turn below. The service form gets no category or base price typed, and only a
        // price-level prompt follows it.
        Dialog form = fabAdd("Tambah Barang");
        click(form, R.id.buttonCategory);
        pick(latestDialog().findViewById(R.id.listView), "MINUMAN");
        type(form.findViewById(R.id.edtProductName), "Kopi Susu");
        type(form.findViewById(R.id.edtProductCode), "kp01");
        type(form.findViewById(R.id.edtProductUnit), "gelas");
        type(form.findViewById(R.id.edtProductBasePrice), "12000");
        type(form.findViewById(R.id.edtProductSalePrice), "15000");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
        Dialog opening = latestDialog();                             // then its opening stock
        type(opening.findViewById(R.id.edtStock), "5");
        click(opening, R.id.mymaterial_positive);
        waitFor(() -> !opening.isShowing());
        click(latestDialog(), R.id.mymaterial_negative);             // and no price level

        Dialog jasa = fabAdd("Tambah Jasa");
        type(jasa.findViewById(R.id.edtProductName), "Antar");
        type(jasa.findViewById(R.id.edtProductCode), "ant");
        type(jasa.findViewById(R.id.edtProductUnit), "kali");
        type(jasa.findViewById(R.id.edtProductSalePrice), "5000");
        click(jasa, R.id.mymaterial_positive);
        waitFor(() -> !jasa.isShowing());
        click(latestDialog(), R.id.mymaterial_negative);             // no price level
        waitFor(() -> rows().size() == 2);
        assertEquals(List.of("Antar", "Kopi Susu"), rows());
        // Codes typed in lower case are stored upper-cased, so "kp01" is found as KP01; the base
        // price and the opening stock of 5 reach the server.
        assertEquals("MINUMAN", product("KP01").str("product_category_name"));
        assertEquals(12000, product("KP01").dbl("product_base_price"), 0);
        assertEquals(5, product("KP01").dbl("product_stock_amount"), 0);
        // The second form saves a product of type JASA.
        assertEquals("JASA", product("ANT").str("product_type"));

        // The lower-case query "kopi" still finds Kopi Susu and leaves it as the only row.
        type(pos.findViewById(R.id.edtSearch), "kopi");
        waitFor(() -> rows().equals(List.of("Kopi Susu")));

        sheet(0, "Ubah");
        // The test waits until a dialog with the sale price field is shown before taking it as the
        // edit form.
        waitFor(() -> latestDialog().findViewById(R.id.edtProductSalePrice) != null);
        Dialog edit = latestDialog();
        // The stored 15000 shows with a thousands comma. After saving 16500, the row shows price
        // and unit joined as "16,500/gelas".
        assertEquals("15,000", text(edit, R.id.edtProductSalePrice));
        type(edit.findViewById(R.id.edtProductSalePrice), "16500");
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> !edit.isShowing());
        assertEquals("16,500/gelas", cell(0, R.id.txtPrice));
        assertEquals(16500, product("KP01").dbl("product_sale_price"), 0);

        nav(R.id.nav_etalase);
        // The etalase grid is a RecyclerView, so a cell is made by creating a view holder of type
        // 0 and binding position 1, which holds Kopi Susu. Clicking it opens a dialog with the
        // name, the price, and "/" plus the unit.
        RecyclerView grid = fragment().getView().findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(cell, 1);
        cell.itemView.performClick();
        idle();
        Dialog view = latestDialog();
        assertEquals("Kopi Susu", text(view, R.id.txtProductName));
        assertEquals("16,500", text(view, R.id.txtProductPrice));
        assertEquals("/gelas", text(view, R.id.txtProductUnit));
    }

    // ---- stock ---------------------------------------------------------------------------------

    @Test
    public void stockAddedAndTakenShowsInTheListAndTheHistory() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_stock);
        waitFor(() -> rows().equals(List.of("Gula")));

        // Adding 10 and then taking 3 leaves 10 − 3 = 7, shown with the unit as "7 kg".
        stock("Tambah Stok", "10");
        waitFor(() -> cell(0, R.id.txtStock).equals("10 kg"));
        stock("Kurangi Stok", "3");
        waitFor(() -> cell(0, R.id.txtStock).equals("7 kg"));

        sheet(0, "Riwayat Stok");
        ListView history = latestDialog().findViewById(R.id.listView);
        waitFor(() -> history.getAdapter().getCount() == 2);
        // The history lists the newest move first, and a taken amount shows with a minus sign.
        assertEquals(List.of("KURANGI STOK", "-3 kg"), cells(history, 0, R.id.txtType, R.id.txtAmount));
        assertEquals(List.of("TAMBAH STOK", "10 kg"), cells(history, 1, R.id.txtType, R.id.txtAmount));
    }

    // ---- discounts -----------------------------------------------------------------------------

    @Test
    public void discountIsAddedEditedAndDeleted() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_discount);

        Dialog form = selectProduct("Gula");
        type(form.findViewById(R.id.edtDiscountAmount), "10");
        type(form.findViewById(R.id.edtDiscountValue), "5");
        // The discounted price is worked out on the form as values are typed. A value of 5 gives
        // "Diskon 5%", and 12,000 less 5% is 11,400; the ">= 10 kg" info comes from the amount of
        // 10.
        assertEquals("11,400", text(form, R.id.edtDiscountPrice));
        click(form, R.id.mymaterial_positive);
        waitFor(() -> rows().equals(List.of("Gula")));
        assertEquals(List.of("Diskon 5%", ">= 10 kg", "11,400"), cells(list(), 0, R.id.txtValue, R.id.txtInfo, R.id.txtPrice));

        sheet(0, "Ubah");
        Dialog edit = latestDialog();
        assertEquals("10", text(edit, R.id.edtDiscountAmount));
        // A value of 1000 is shown as "Diskon 1,000" rather than as a percentage, and 12,000 −
        // 1,000 = 11,000.
        type(edit.findViewById(R.id.edtDiscountValue), "1000");
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> cell(0, R.id.txtValue).equals("Diskon 1,000"));
        assertEquals("11,000", cell(0, R.id.txtPrice));

        sheet(0, "Hapus");
        confirmYes();
        waitFor(() -> rows().isEmpty());
        // Deleting the discount removes it on the server too, checked through the product's uxid.
        assertTrue(server.module(ProductModule.class).discounts(product("GL").str("product_uxid")).isEmpty());
    }

    // ---- price levels --------------------------------------------------------------------------

    @Test
    public void priceLevelsAreAddedEditedListedInTheSellPickerAndDeleted() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_price);
        // Each price level is added through selectProduct, whose form starts at the sale price of
        // 12,000.
        addPrice("Grosir", "11000");
        waitFor(() -> rows().size() == 1);
        addPrice("Partai", "10500");
        waitFor(() -> rows().size() == 2);
        // The newest level is row 0, so Partai at 10,500 is listed above Grosir at 11,000.
        assertEquals(List.of("Partai", "10,500/kg"), cells(list(), 0, R.id.txtInfo, R.id.txtPrice));
        assertEquals(List.of("Grosir", "11,000/kg"), cells(list(), 1, R.id.txtInfo, R.id.txtPrice));

        sheet(0, "Ubah");
        Dialog edit = latestDialog();
        assertEquals("10,500", text(edit, R.id.edtPriceValue));
        type(edit.findViewById(R.id.edtPriceName), "Partai Besar");
        type(edit.findViewById(R.id.edtPriceValue), "10000");
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> cell(0, R.id.txtInfo).equals("Partai Besar"));
        assertEquals("10,000/kg", cell(0, R.id.txtPrice));

        // In the sell screen, the cart button's popup leads to a product chooser. Picking Gula
        // opens the cart form with its price-level button.
        nav(R.id.nav_sell);
        waitFor(() -> fragment().getView() != null);
        fragment().getView().findViewById(R.id.buttonCart).performClick();
        popupPick("Pilih Produk");
        pick(waitForList(), "Gula");
        waitFor(() -> latestDialog().findViewById(R.id.buttonPriceLevel) != null);
        Dialog cart = latestDialog();
        click(cart, R.id.buttonPriceLevel);
        ListView levels = latestDialog().findViewById(R.id.listView);
        // The picker has three rows: both levels in the price list's order, then "Harga Standar"
        // at the sale price of 12,000. Picking Grosir puts 11,000 in the cart's sale price field.
        waitFor(() -> levels.getAdapter().getCount() == 3);
        assertEquals(List.of("Partai Besar", "10,000"), cells(levels, 0, R.id.txtName, R.id.txtPrice));
        assertEquals(List.of("Grosir", "11,000"), cells(levels, 1, R.id.txtName, R.id.txtPrice));
        assertEquals(List.of("Harga Standar", "12,000"), cells(levels, 2, R.id.txtName, R.id.txtPrice));
        pick(levels, "Grosir");
        assertEquals("11,000", text(cart, R.id.edtCartProductSalePrice));

        nav(R.id.nav_product_price);
        waitFor(() -> rows().size() == 2);
        // Row 1 is Grosir; after deleting it one level is left, both on screen and on the server.
        sheet(1, "Hapus");
        confirmYes();
        waitFor(() -> rows().size() == 1);
        assertEquals(1, server.module(ProductModule.class).prices(product("GL").str("product_uxid")).size());
    }

    // ---- the forms' refusals -------------------------------------------------------------------

    @Test
    public void categoryRefusalsKeepTheFormOrRow() {
        loginAs("admin", "admin123");
        nav(R.id.nav_product_category);
        waitFor(() -> rows().equals(List.of("Umum")));

        Dialog form = menuAdd();
        // A name of only spaces is not sent, and the form stays the latest dialog.
        type(form.findViewById(R.id.edtCategoryName), "   ");
        click(form, R.id.mymaterial_positive);
        assertNothingSent(form);

        // "umum" clashes with the existing "Umum" regardless of case, so the save is refused and
        // the form kept.
        type(form.findViewById(R.id.edtCategoryName), "umum");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> "Kategori Umum sudah ada".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
        click(form, R.id.mymaterial_negative);

        // Row 0 is "Umum". Its delete is confirmed yet still refused, and the row stays.
        sheet(0, "Hapus");
        confirmYes();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("tidak bisa dihapus"));
        assertEquals(List.of("Umum"), rows());
    }

    @Test
    public void productRefusalsKeepTheFormOpen() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_data);
        waitFor(() -> rows().size() == 1);

        Dialog form = fabAdd("Tambah Barang");
        type(form.findViewById(R.id.edtProductName), "Gula Merah");
        click(form, R.id.mymaterial_positive);
        assertNothingSent(form);                                    // no code

        // "gl" equals Gula's code GL once upper-cased, so the server refuses it and still holds
        // one product.
        type(form.findViewById(R.id.edtProductCode), "gl");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> "Kode GL sudah dipakai produk Gula".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
        assertEquals(1, server.module(ProductModule.class).all().size());

        type(form.findViewById(R.id.edtProductCode), "gm");        // the same form saves once the code is free
        click(form, R.id.mymaterial_positive);
        waitFor(() -> server.module(ProductModule.class).all().size() == 2);
    }

    @Test
    public void stockCannotBeTakenBeyondWhatIsThere() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_stock);
        waitFor(() -> rows().size() == 1);

        // GULA is seeded without any stock field, and the refusal below reports 0 kg left.
        sheet(0, "Kurangi Stok");
        Dialog form = latestDialog();
        type(form.findViewById(R.id.edtStock), "0");
        click(form, R.id.mymaterial_positive);
        assertNothingSent(form);

        // 0 is not sent at all. 2 is sent and refused with a toast naming the 0 kg left, and no
        // stock move is stored.
        type(form.findViewById(R.id.edtStock), "2");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> "Stok Gula tidak cukup, sisa 0 kg".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
        assertEquals("0 kg", cell(0, R.id.txtStock));
        assertTrue(server.module(ProductModule.class).stockMoves(product("GL").str("product_uxid")).isEmpty());
    }

    @Test
    public void discountAndPriceLevelOfZeroAreNotSent() throws Exception {
        loginAs("admin", "admin123");
        post("product/product_save/", GULA);
        nav(R.id.nav_product_discount);
        Dialog discount = selectProduct("Gula");
        // A discount value of 0 and a price level of 0 are each stopped on the form, so neither
        // server list gets an entry.
        type(discount.findViewById(R.id.edtDiscountValue), "0");
        click(discount, R.id.mymaterial_positive);
        assertNothingSent(discount);

        nav(R.id.nav_product_price);
        Dialog price = selectProduct("Gula");
        type(price.findViewById(R.id.edtPriceValue), "0");
        click(price, R.id.mymaterial_positive);
        assertNothingSent(price);
        String uxid = product("GL").str("product_uxid");
        assertTrue(server.module(ProductModule.class).discounts(uxid).isEmpty());
        assertTrue(server.module(ProductModule.class).prices(uxid).isEmpty());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static final String GULA = "product_type=BARANG&product_name=Gula&product_code=GL&product_unit=kg"
            + "&product_base_price=10000&product_sale_price=12000";

    /** Picks a stock action for the first row and saves this amount. */
    private void stock(String action, String amount) {
        sheet(0, action);
        Dialog form = latestDialog();
        type(form.findViewById(R.id.edtStock), amount);
        click(form, R.id.mymaterial_positive);
        // Waiting for the form to close lets the next step read the list without the form still
        // being the latest dialog.
        waitFor(() -> !form.isShowing());
    }

    private static List<String> cells(ListView list, int row, int... ids) {
        // Builds a fresh row view at this position and reads each id's text in the order given.
        View v = list.getAdapter().getView(row, null, list);
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(((TextView) v.findViewById(id)).getText().toString());
        return out;
    }

    /** Opens the fragment's add action, which first asks for a product, and picks this one. */
    private Dialog selectProduct(String name) {
        Dialog modal = menuAdd();
        ListView products = modal.findViewById(R.id.listView);
        waitFor(() -> products.getAdapter().getCount() > 0);
        pick(products, name);
        // After the pick, the latest dialog is the form for that product, not the chooser.
        return latestDialog();
    }

    private void addPrice(String name, String value) {
        Dialog form = selectProduct("Gula");
        // The price form opens at the product's sale price, formatted as 12,000.
        assertEquals("12,000", text(form, R.id.edtPriceValue));
        type(form.findViewById(R.id.edtPriceName), name);
        type(form.findViewById(R.id.edtPriceValue), value);
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    /** The list of the latest dialog, once it has rows. */
    private static ListView waitForList() {
        ListView list = latestDialog().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The form stays the screen's latest dialog: no request started (its loading would show). */
    private static void assertNothingSent(Dialog form) {
        for (int i = 0; i < 20; i++) idle();
        assertTrue(form.isShowing());
        assertEquals(form, latestDialog());
    }

    private Json.Obj product(String code) {
        // Products are looked up on the server by their upper-cased code.
        return server.module(ProductModule.class).productByCode(code);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the fragment's add button and picks the popup's item. */
    private Dialog fabAdd(String item) {
        fragment().getView().findViewById(R.id.fab_add).performClick();
        popupPick(item);
        // Only a showing dialog of the com.norritec.mymaterial.app.Dialog class is returned as the
        // form.
        waitFor(() -> latestDialog() instanceof com.norritec.mymaterial.app.Dialog && latestDialog().isShowing());
        return latestDialog();
    }

    /** Taps the row of a list whose texts hold this text. */
    private static void pick(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            // A row matches only when one of its texts equals the given string as a whole. The row
            // view is built fresh for the click, and no match throws an AssertionError.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private Fragment fragment() {
        // The fragment on screen is whatever R.id.content holds, so this follows each nav call.
        return pos.getFragmentManager().findFragmentById(R.id.content);
    }

    private ListView list() {
        return fragment().getView().findViewById(R.id.listView);
    }

    /** The name (txtName) of each row of the fragment's list. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // While the list has no adapter yet, this returns an empty list rather than throwing, so
        // waits that call rows() can keep polling.
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            out.add(cell(i, R.id.txtName));
        }
        return out;
    }

    /** The text of one view of a row of the fragment's list. */
    private String cell(int row, int id) {
        // Each call builds a new row view from the adapter, so it reads the current data.
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    /** Taps the fragment's add action in the action bar. */
    private Dialog menuAdd() {
        shadowOf(pos).clickMenuItem(R.id.menu_add);
        idle();
        return latestDialog();
    }

    /** Taps a row and picks an item of the sheet it opens. */
    private void sheet(int row, String item) {
        ListView list = list();
        // The row is clicked with a null view; the sheet's items are then matched by toString and
        // clicked the same way.
        list.performItemClick(null, row, row);
        idle();
        Dialog sheet = latestDialog();
        ListView items = findList(sheet.getWindow().getDecorView());
        int i = 0;
        while (!items.getAdapter().getItem(i).toString().equals(item)) i++;
        items.performItemClick(null, i, i);
        idle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static void confirmYes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}

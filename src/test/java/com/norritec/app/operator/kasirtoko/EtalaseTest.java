/*
 * Checks the etalase screen: a RecyclerView grid of products that a category picker and a search
 * field narrow down, where tapping a product adds it to the current sale. Products and categories
 * are created by posting to the server, and one test also seeds a paid sale that way before
 * navigating. The grid is measured and laid out by hand before its view holders are read. The cart
 * size is read by reflection from the fragment in R.id.content.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.fragment.FragmentTransactionSell;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EtalaseTest extends AppTestBase {

    @Test
    public void aCategoryNarrowsTheGridAndATapAddsTheProductToTheSale() throws Exception {
        postJson("product/category_save/", "category_name=Minuman");
        product("Kopi", "KOP", "Minuman", "10,000");
        product("Roti", "ROT", "", "5,000");
        loginAs("admin", "admin123");
        nav(R.id.nav_etalase);
        RecyclerView grid = pos.findViewById(R.id.recyclerView);
        // Both products are listed before any filter is applied.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Kopi", "Roti"), names(grid));

        pos.findViewById(R.id.buttonCategory).performClick();
        waitFor(() -> listCount(latestDialog()) == 2);
        Dialog categories = latestDialog();
        // performItemClick with a null view still calls the list's click listener, and position 0
        // is the first category as the dialog orders them.
        ListView list = categories.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);   // Minuman, Umum by name
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("Minuman", text(R.id.buttonCategory));
        assertEquals(List.of("Kopi"), names(grid));

        tapProduct(grid, 0);
        Dialog view = latestDialog();
        assertEquals("Kopi", ((TextView) view.findViewById(R.id.txtProductName)).getText().toString());
        click(view, R.id.mymaterial_positive);   // BELI
        // BELI opens a second dialog for the amount, so the wait polls until the latest dialog has
        // the amount field.
        waitFor(() -> latestDialog().findViewById(R.id.edtCartAmount) != null);
        Dialog edit = latestDialog();
        type(edit.findViewById(R.id.edtCartAmount), "3");
        click(edit, R.id.mymaterial_positive);
        TextView total = pos.findViewById(R.id.txtTransactionTotal);
        waitFor(() -> !edit.isShowing());
        // 3 × 10,000 gives the 30,000 shown as the sale total.
        assertEquals("30,000", total.getText().toString());
        assertEquals(1, cartCount());

        // the cart action opens the sell screen on the same sale
        Menu actions = ((Toolbar) pos.findViewById(R.id.toolbar)).getMenu();
        // The toolbar's cart item is passed to onMenuItemSelected as the options panel would pass
        // it.
        pos.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, actions.findItem(R.id.menu_cart));
        waitFor(() -> pos.getFragmentManager().findFragmentById(R.id.content) instanceof FragmentTransactionSell
                && text(R.id.txtTransactionTotal).equals("30,000") && lines().getAdapter().getCount() == 1);
        ListView lines = lines();
        // The sell screen's single line must carry the same amount, product and 30,000 sum.
        assertEquals(List.of("3", "Kopi", "1", "30,000"), texts(lines.getAdapter().getView(0, null, lines)));
    }

    @Test
    public void closingThePickerListsAllAgainAndAPaidSaleTakesNoTaps() throws Exception {
        postJson("product/category_save/", "category_name=Minuman");
        String kopi = product("Kopi", "KOP", "Minuman", "10,000");
        product("Roti", "ROT", "", "5,000");
        loginAs("admin", "admin123");
        // a sale paid on this device's sell screen and not yet closed
        postJson("sell/cart_add_product/", "product_uxid=" + kopi);
        postJson("sell/pay_tunai_save/", "cash_pay=10,000&cash_cashbox_uxid=CASHBOX-DEFAULT&cash_date_start=01-01-2024");
        nav(R.id.nav_etalase);
        RecyclerView grid = pos.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && text(R.id.txtTransactionTotal).equals("10,000"));

        pos.findViewById(R.id.buttonCategory).performClick();
        waitFor(() -> listCount(latestDialog()) == 2);
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        pos.findViewById(R.id.buttonCategory).performClick();
        waitFor(() -> listCount(latestDialog()) == 2);
        Dialog picker = latestDialog();
        // Closing the picker with TUTUP resets the category to all products, so the grid shows
        // both products again.
        click(picker, R.id.mymaterial_positive);   // TUTUP
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("SEMUA PRODUK", text(R.id.buttonCategory));

        tapProduct(grid, 0);
        // With the sale paid, tapping a product opens no dialog, so the latest dialog is still the
        // closed picker.
        assertSame(picker, latestDialog());
    }

    @Test
    public void aCategoryChosenWhileSearchingKeepsTheSearch() throws Exception {
        loginAs("admin", "admin123");
        postJson("product/category_save/", "category_name=Minuman");
        product("Kopi", "KOP", "Minuman", "10,000");
        product("Kola", "KOL", "", "8,000");
        product("Teh", "TEH", "Minuman", "5,000");
        nav(R.id.nav_etalase);
        RecyclerView grid = pos.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        type(pos.findViewById(R.id.edtSearch), "Ko");
        // Ko matches Kopi and Kola only.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        pos.findViewById(R.id.buttonCategory).performClick();
        waitFor(() -> listCount(latestDialog()) == 2);
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);   // Minuman
        // Choosing Minuman keeps the Ko search, so only Kopi meets both filters.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Kopi"), names(grid));
    }

    private String text(int viewId) {
        return ((TextView) pos.findViewById(viewId)).getText().toString();
    }

    private void tapProduct(RecyclerView grid, int position) {
        // View holders exist only for laid-out positions, so the grid is measured and given a 1080
        // by 1920 frame before findViewHolderForAdapterPosition is called.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private List<String> names(RecyclerView grid) {
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            out.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtName)).getText().toString());
        }
        return out;
    }

    private int cartCount() throws Exception {
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        // mCartList is read by reflection, so this name must stay in step with the field in the
        // fragment class.
        Field carts = f.getClass().getDeclaredField("mCartList");
        carts.setAccessible(true);
        return ((List<?>) carts.get(f)).size();
    }

    private static int listCount(Dialog d) {
        // -1 means no list dialog exists yet, so waitFor keeps polling while the picker is still
        // opening.
        if (d == null || d.findViewById(R.id.listView) == null) return -1;
        return ((ListView) d.findViewById(R.id.listView)).getAdapter().getCount();
    }

    private static String product(String name, String code, String category, String price) throws Exception {
        JSONObject r = postJson("product/product_save/", "product_type=BARANG&product_category_name=" + category
                + "&product_name=" + name + "&product_code=" + code + "&product_unit=pcs&product_weight=100"
                + "&product_base_price=1,000&product_sale_price=" + price);
        // The reply's product field is itself a JSON string, so it is parsed again to read
        // product_uxid.
        return new JSONObject(r.getString("product")).getString("product_uxid");
    }

    private ListView lines() {
        return pos.findViewById(R.id.listView);
    }

    private static JSONObject postJson(String path, String body) throws Exception {
        return new JSONObject(post(path, body));
    }

}

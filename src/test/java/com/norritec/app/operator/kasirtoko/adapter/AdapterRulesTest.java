/*
 * Checks list adapters against fixed data, each built in a plain activity and rendered through
 * getView or a laid-out RecyclerView. CustomerAdapter rows are looked up by uxid, replaced in
 * place and deleted, and every change notifies the registered DataSetObserver. The same product
 * line and three extra rows go through SellCartAdapter and BuyCartAdapter; the two differ only in
 * reading the sale value or the base value. ProductRecyclerViewAdapter is filled, laid out in a
 * two-column grid, and has one cell updated, after which a tap must hand over the updated product.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.app.operator.kasirtoko.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * What the list screens rest on beyond showing fields: rows matched by uxid (FragmentCustomer, FragmentEtalase),
 * the cart rows of a sale and a purchase with the discount/tax/shipping rows the transaction screens add, and the
 * tap on a product cell of the Etalase. Adapters are made as their fragments make them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        // A plain activity is enough to inflate the row layouts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parent for every getView call; it is never attached to a window.
        parent = new FrameLayout(activity);
    }

    private static Customer customer(String uxid, String name, String phone) {
        // The JSON is built by concatenation, so the values must not contain quotes.
        return new Customer("{\"customer_uxid\":\"" + uxid + "\",\"customer_realname\":\"" + name
                + "\",\"customer_phone\":\"" + phone + "\"}");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** FragmentCustomer's load: a customer already listed is updated, a new one added. */
    private static void load(CustomerAdapter adapter, Customer customer) {
        // Matching by uxid keeps a reloaded customer from being added twice.
        if (adapter.exists(customer.getUxid())) {
            adapter.update(customer);
        } else {
            adapter.add(customer);
        }
    }

    @Test
    public void customerRowsAreMatchedByUxidUpdatedInPlaceAndDeleted() {
        CustomerAdapter adapter = new CustomerAdapter(activity, R.layout.web_customer_adapter, new LinkedList<Customer>());
        // A one-element array lets the anonymous observer count changes.
        final int[] changes = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        load(adapter, customer("CUS1", "Ani", "0811"));
        load(adapter, customer("CUS2", "Budi", "0812"));
        load(adapter, customer("CUS3", "Citra", "0813"));

        // a page loaded again, or the edit form's answer, replaces the row where it stands
        int before = changes[0];
        load(adapter, customer("CUS2", "Budi Santoso", "0899"));
        assertEquals(3, adapter.getCount());
        // The updated customer stays at position 1, between CUS1 and CUS3.
        assertEquals("Budi Santoso", text(adapter.getView(1, null, parent), R.id.txtName));
        assertEquals("0899", text(adapter.getView(1, null, parent), R.id.txtPhone));
        assertTrue("the list is redrawn", changes[0] > before);

        before = changes[0];
        adapter.delete("CUS2");
        assertFalse(adapter.exists("CUS2"));
        assertTrue(adapter.exists("CUS3"));
        assertEquals(2, adapter.getCount());
        // After the delete, the next customer moves up to position 1.
        assertEquals("Citra", text(adapter.getView(1, null, parent), R.id.txtName));
        assertTrue("the list is redrawn", changes[0] > before);
    }

    /** A product line of the given cart type: 2.5 pcs, bought at 8,000 and sold at 12,000. */
    private static Cart productLine(String type) {
        // 2.5 × 8,000 = 20,000 base value, and 2.5 × 12,000 = 30,000 sale value.
        return new Cart("{\"cart_type\":\"" + type + "\",\"cart_uxid\":\"CART1\",\"cart_product_type\":\"BARANG\","
                + "\"cart_product_name\":\"Teh\",\"cart_product_unit\":\"pcs\",\"cart_note\":\"panas\","
                + "\"cart_discount_info\":\"(-5%)\",\"cart_product_base_price\":8000,\"cart_product_sale_price\":12000,"
                + "\"cart_amount\":2.5,\"cart_base_value\":20000,\"cart_sale_value\":30000}");
    }

    /** A DISCOUNT, TAX or SHIPPING row as the transaction screens' updateView builds it. */
    private static Cart extraRow(String productType, String name, double value, boolean sell) {
        Cart cart = new Cart();
        cart.setProductType(productType);
        cart.setProductName(name);
        // A sale row carries only a sale value and a purchase row only a base value, which is the
        // one each adapter shows.
        if (sell) {
            cart.setSaleValue(value);
        } else {
            cart.setBaseValue(value);
        }
        return cart;
    }

    private void assertCartRows(android.widget.ArrayAdapter<Cart> adapter, String lineValue) {
        View line = adapter.getView(0, null, parent);
        assertEquals("1", text(line, R.id.txtNumber));
        // A product row numbers from 1 and joins the name, note and discount info with spaces. An
        // extra row shows only its name and value, leaving the number and amount blank.
        assertEquals("Teh panas (-5%)", text(line, R.id.txtName));
        assertEquals("2.5", text(line, R.id.txtAmount));
        assertEquals(lineValue, text(line, R.id.txtTotal));

        // The discount is 10% of 30,000 = 3,000; the tax is 10% of the remaining 27,000 = 2,700.
        String[][] extras = {{"Diskon 10%", "3,000"}, {"Pajak 10%", "2,700"}, {"Biaya pengiriman", "10,000"}};
        for (int i = 0; i < extras.length; i++) {
            View row = adapter.getView(i + 1, null, parent);
            assertEquals("", text(row, R.id.txtNumber));
            assertEquals(extras[i][0], text(row, R.id.txtName));
            assertEquals("", text(row, R.id.txtAmount));
            assertEquals(extras[i][1], text(row, R.id.txtTotal));
        }
    }

    @Test
    public void saleRowsShowAmountAndSaleValueAndExtraRowsOnlyNameAndValue() {
        SellCartAdapter adapter = new SellCartAdapter(activity, R.layout.web_cart_adapter, new LinkedList<Cart>());
        adapter.add(productLine("SELL"));
        adapter.add(extraRow("DISCOUNT", "Diskon 10%", 3000, true));
        adapter.add(extraRow("TAX", "Pajak 10%", 2700, true));
        adapter.add(extraRow("SHIPPING", "Biaya pengiriman", 10000, true));
        // The sell adapter shows the sale value of 30,000.
        assertCartRows(adapter, "30,000");
    }

    @Test
    public void purchaseRowsShowAmountAndBaseValueAndExtraRowsOnlyNameAndValue() {
        BuyCartAdapter adapter = new BuyCartAdapter(activity, R.layout.web_cart_adapter, new LinkedList<Cart>());
        adapter.add(productLine("BUY"));
        adapter.add(extraRow("DISCOUNT", "Diskon 10%", 3000, false));
        adapter.add(extraRow("TAX", "Pajak 10%", 2700, false));
        adapter.add(extraRow("SHIPPING", "Biaya pengiriman", 10000, false));
        // The buy adapter shows the base value of 20,000 instead.
        assertCartRows(adapter, "20,000");
    }

    private static Product product(String uxid, String name, double price) {
        return new Product("{\"product_uxid\":\"" + uxid + "\",\"product_type\":\"BARANG\",\"product_name\":\"" + name
                + "\",\"product_image\":\"\",\"product_sale_price\":" + price + "}");
    }

    private static void layOut(RecyclerView grid) {
        // Runs pending main-looper work, then lays out at exactly 480 × 800, so the RecyclerView
        // binds its cells.
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    @Test
    public void aProductCellIsReplacedInPlaceAndItsTapHandsOverTheProductShown() {
        RecyclerView grid = new RecyclerView(activity);
        // Two columns, so the three products fill two rows of cells.
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        final ProductRecyclerViewAdapter adapter = new ProductRecyclerViewAdapter(activity, new ArrayList<Product>());
        grid.setAdapter(adapter);
        final Product[] tapped = new Product[1];
        adapter.setOnItemClickListener(new ProductRecyclerViewAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                tapped[0] = product;
            }
        });
        adapter.add(product("PRD1", "Teh", 5000));
        adapter.add(product("PRD2", "Kopi", 7000));
        adapter.add(product("PRD3", "Gula", 15000));
        activity.setContentView(grid);
        layOut(grid);

        // FragmentEtalase's load: a product already shown is updated, not added again
        Product reloaded = product("PRD2", "Kopi Susu", 9000);
        assertTrue(adapter.exists("PRD2"));
        // PRD2 is replaced where it stands, not appended, so the count stays at 3.
        adapter.update(reloaded);
        layOut(grid);
        assertEquals(3, adapter.getItemCount());

        // Position 1 must now show the updated PRD2.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Kopi Susu", text(cell, R.id.txtName));
        assertEquals("9,000", text(cell, R.id.txtPrice));
        cell.performClick();
        // The listener receives the very object passed to update, not a copy or the old product.
        assertSame(reloaded, tapped[0]);
    }
}

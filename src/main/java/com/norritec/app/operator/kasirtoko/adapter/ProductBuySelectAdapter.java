package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;

import com.norritec.app.operator.kasirtoko.model.Product;

import java.util.LinkedList;

/**
 * Rows of the product picker of a purchase, each with the base (purchase) price per unit.
 */
public class ProductBuySelectAdapter extends ProductSelectAdapter {

    public ProductBuySelectAdapter(Context context, int layout, LinkedList<Product> list) {
        super(context, layout, list);
    }

    /** A purchase is made at the base price. */
    @Override
    protected double price(Product product) {
        return product.getBasePrice();
    }
}

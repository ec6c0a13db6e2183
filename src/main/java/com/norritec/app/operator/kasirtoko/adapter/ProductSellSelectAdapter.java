package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;

import com.norritec.app.operator.kasirtoko.model.Product;

import java.util.LinkedList;

/**
 * Rows of the product picker of a sale, each with the sale price per unit.
 */
public class ProductSellSelectAdapter extends ProductSelectAdapter {

    public ProductSellSelectAdapter(Context context, int layout, LinkedList<Product> list) {
        super(context, layout, list);
    }

    /** A sale is made at the sale price. */
    @Override
    protected double price(Product product) {
        return product.getSalePrice();
    }
}

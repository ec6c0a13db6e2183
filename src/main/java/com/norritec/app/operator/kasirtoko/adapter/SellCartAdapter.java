/*
 * Shows cart lines in a ListView from a LinkedList shared with ArrayAdapter, read afresh in
 * getCount, getItem and getView. getView picks one of two row forms by the line's product type.
 * SHIPPING, DISCOUNT and TAX lines get only a name and a sale value. Every other line gets a
 * number, its name with note and discount info appended, its amount and its sale value.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

/**
 * Shows the lines of a sale (or sale return) at their sale value. Twin of BuyCartAdapter:
 * shipping, discount and tax lines show only a name and a total.
 */
public class SellCartAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public SellCartAdapter(Context context, int layoutListViewItem, LinkedList<Cart> cartList) {

        super(context, layoutListViewItem, cartList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.cartList = cartList;
    }

    @Override
    public int getCount() {
        return cartList.size();
    }

    @Override
    public Cart getItem(int position) {
        return cartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cart cart = cartList.get(position);
        String cartNote;
        String cartDiscount;

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // convertView is not reused, and the SuppressLint annotation silences the lint check for
        // that.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) listItem.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) listItem.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) listItem.findViewById(R.id.txtTotal);

        // Types are compared exactly, so any other spelling falls through to the product-line
        // form.
        if(cart.getProductType().equals("SHIPPING") || cart.getProductType().equals("DISCOUNT") || cart.getProductType().equals("TAX")){

            // Number and amount stay blank, but the line still holds a position, so later product
            // lines keep numbering by position, e.g. a product at position 3 reads "4" even when
            // the line above it is SHIPPING.
            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cart.getSaleValue()));

        }else{

            txtNumber.setText(String.valueOf(position+1));

            cartNote = "";
            // Note and discount info each get a leading space only when non-empty, e.g. name
            // "Gula", note "2kg" and discount "-5%" read "Gula 2kg -5%"; with neither present the
            // name stands alone.
            if(!TextUtils.isEmpty(cart.getNote())) cartNote = " " + cart.getNote();

            cartDiscount = "";
            if(!TextUtils.isEmpty(cart.getDiscountInfo())) cartDiscount = " " + cart.getDiscountInfo();

            txtName.setText(cart.getProductName() + cartNote + cartDiscount);
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(cart.getAmount(), 2));
            txtTotal.setText(StringFunc.toStrUSD(cart.getSaleValue()));

        }

        return listItem;

    }

}

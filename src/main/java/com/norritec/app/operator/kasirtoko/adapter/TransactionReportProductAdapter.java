/*
 * Backs a list view of cart lines for a transaction report, showing a row number, product name,
 * amount and sale value. The superclass and this adapter are handed one LinkedList, which is also
 * public, and lines are matched by the string from getUxid. delete, update and addList change that
 * list and then call notifyDataSetChanged, while addFirst only inserts. In getView, shipping,
 * other and tax lines are laid out differently from product lines, but all rows are numbered by
 * list position.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionReportProductAdapter extends ArrayAdapter<Cart> {

    /**
     * Used only to reach the layout inflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Public, so callers can edit lines directly, but such edits are not followed by a
     * notifyDataSetChanged from this class.
     */
    public LinkedList<Cart> cartList;

    public TransactionReportProductAdapter(Context context, int layoutResourceId, LinkedList<Cart> cartList) {
        super(context, layoutResourceId, cartList);

        this.mContext = context;
        this.layoutListViewItem = layoutResourceId;
        this.cartList = cartList;
    }

    /**
     * Removes every line with a matching uxid. The i-- after remove re-reads the slot that the
     * next element slid into, so back-to-back matches are not skipped. Each stored line needs a
     * non-null uxid, since equals is called on it.
     */
    public void delete(String cartUxid) {
        for (int i = 0; i < cartList.size(); i++) {
            Cart cart = cartList.get(i);
            String cartUxidD = cart.getUxid();
            if (cartUxidD.equals(cartUxid)) {
                cartList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first matching line and does not add one when none matches; the view is
     * refreshed either way.
     */
    public void update(Cart cart) {
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartU = cartList.get(i);
            String cartUxidD = cartU.getUxid();
            if (cartUxidD.equals(cart.getUxid())) {
                cartList.set(i, cart);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String cartUxid) {
        boolean exists = false;
        for (int i = 0; i < cartList.size(); i++) {
            Cart cart = cartList.get(i);
            String cartUxidX = cart.getUxid();
            if (cartUxidX.equals(cartUxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns the stored line itself, or a new empty Cart on a miss, so the result is not null;
     * exists tells a real match from a miss.
     */
    public Cart info(String cartUxid) {
        Cart cart = new Cart();
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartG = cartList.get(i);
            String cartUxidG = cartG.getUxid();
            if (cartUxidG.equals(cartUxid)) {
                cart = cartG;
                break;
            }
        }
        return cart;
    }

    /**
     * Appends, in order, lines whose uxid is not yet present, checking against the list as it
     * grows, so duplicates within addList are also kept once: list A plus A,B,B gives A,B. Any
     * non-empty addList triggers a refresh, even if nothing was appended.
     */
    public void addList(LinkedList<Cart> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Cart cartA = addList.get(i);
            String cartUxidA = cartA.getUxid();
            if (!exists(cartUxidA)) {
                cartList.add(cartA);
            }
        }
        if (addList.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for an empty list, as does getLastItem.
     */
    public Cart getFirstItem() {
        Cart cart = null;
        int cartCount = this.getCount();
        if (cartCount > 0) {
            cart = cartList.get(0);
        }
        return cart;
    }

    public Cart getLastItem() {
        Cart cart = null;
        int cartCount = this.getCount();
        if (cartCount > 0) {
            cart = cartList.get(cartCount - 1);
        }
        return cart;
    }

    /**
     * Inserts at position 0 without calling notifyDataSetChanged.
     */
    public void addFirst(Cart cart) {
        cartList.addFirst(cart);
    }

    public int getCount() {
        return cartList.size();
    }

    public Cart getItem(int position) {
        return cartList.get(position);
    }

    /**
     * The id is just the position, so it changes when lines are removed or inserted ahead.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Cart cart = cartList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call, so the blank fields set below for special lines
        // cannot leak into product rows.
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);

        // Shipping, other and tax lines carry no row number or amount
        if (cart.getProductType().equals("SHIPPING") || cart.getProductType().equals("OTHER") || cart.getProductType().equals("TAX")) {

            // getProductType must be non-null, since equals is called on it; the match is exact
            // and case-sensitive.
            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cart.getSaleValue()));

        } else {

            // Numbering uses the raw position, so special lines still take a number: with a TAX
            // line at position 1, the product at position 2 shows 3.
            txtNumber.setText(String.valueOf(position+1));
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(cart.getAmount(), 2));
            txtTotal.setText(StringFunc.toStrUSD(cart.getSaleValue()));
        }

        return convertView;
    }
}

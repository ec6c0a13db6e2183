/*
 * Backs a list view of cart lines held in a public LinkedList, matching entries by uxid for
 * lookup, update, delete and de-duplicated appends. delete and update notify the view, and addList
 * does so for a non-empty argument, while addFirst does not. getView splits rows in two. Lines
 * whose product type is SHIPPING, DISCOUNT or TAX show only a name and total. All other lines also
 * get a row number and an amount, with note and discount info appended to the name.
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

public class BuyCartAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Same instance the caller passed in; getCount, getItem and getView read it directly.
     */
    public LinkedList<Cart> cartList;

    public BuyCartAdapter(Context context, int layoutListViewItem, LinkedList<Cart> cartList) {

        super(context, layoutListViewItem, cartList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.cartList = cartList;
    }

    public void delete(String cartUxid){

        Cart cart;

        String cartUxidD;

        // i-- after a removal re-checks the index the next element slid into, so adjacent
        // duplicates are all removed.
        for (int i=0; i<cartList.size(); i++){

            cart = cartList.get(i);
            cartUxidD = cart.getUxid();

            if(cartUxidD.equals(cartUxid)) cartList.remove(i--);

        }

        notifyDataSetChanged();

    }

    public void update(Cart cartU) {

        Cart cart;

        String cartUxidD;

        // Stops at the first uxid match. A cart with an unknown uxid changes nothing, but the view
        // is still notified.
        for (int i=0; i<cartList.size(); i++){

            cart = cartList.get(i);
            cartUxidD = cart.getUxid();

            if(cartUxidD.equals(cartU.getUxid())) {

                cartList.set(i, cartU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    public boolean exists(String cartUxid){

        Cart cart;

        String cartUxidX;

        boolean exists = false;

        for (int i=0; i<cartList.size(); i++){

            cart = cartList.get(i);
            cartUxidX = cart.getUxid();

            if(cartUxidX.equals(cartUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Cart info(String cartUxid) {

        // Fallback when no uxid matches: the caller gets an empty Cart, never null.
        Cart cart = new Cart();
        Cart cartG;

        String cartUxidG;

        for (int i=0; i<cartList.size(); i++){

            cartG = cartList.get(i);
            cartUxidG = cartG.getUxid();

            if(cartUxidG.equals(cartUxid)) {

                cart = cartG;
                break;

            }

        }

        return cart;

    }

    public void addList(LinkedList<Cart> addList) {

        Cart cartA;

        String cartUxidA;

        // exists checks cartList, which already holds entries added earlier in this loop, so a
        // uxid appearing twice in addList is appended once.
        for (int i=0; i<addList.size(); i++){

            cartA = addList.get(i);
            cartUxidA = cartA.getUxid();

            if(!this.exists(cartUxidA)) {

                cartList.add(cartA);

            }

        }

        if (addList.size() > 0) notifyDataSetChanged();

    }

    /**
     * null for an empty cart instead of an exception.
     */
    public Cart getFirstItem(){

        Cart cart = null;

        int cartCount = getCount();

        if(cartCount > 0){

            cart = cartList.get(0);

        }

        return cart;

    }

    public Cart getLastItem(){

        Cart cart = null;

        int cartCount = getCount();

        if(cartCount > 0){

            cart = cartList.get(cartCount-1);

        }

        return cart;

    }

    /**
     * No notifyDataSetChanged here; the caller has to trigger it.
     */
    public void addFirst(Cart cart) {

        cartList.addFirst(cart);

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
        // Each call inflates a fresh row and ignores convertView, which is why the ViewHolder lint
        // check is suppressed.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) listItem.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) listItem.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) listItem.findViewById(R.id.txtTotal);

        // Type strings are compared exactly, so only these upper-case values take the summary
        // branch; a null product type throws NullPointerException.
        if(cart.getProductType().equals("SHIPPING") || cart.getProductType().equals("DISCOUNT") || cart.getProductType().equals("TAX")){

            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cart.getBaseValue()));

        }else{

            // Numbering uses the adapter position, so summary rows before a product still count. A
            // product at position 2 after two summary rows shows 3.
            txtNumber.setText(String.valueOf(position+1));

            // Note and discount info are each prefixed with a space only when non-empty. A product
            // Tea with note iced and no discount shows Tea iced.
            cartNote = "";
            if(!TextUtils.isEmpty(cart.getNote())) cartNote = " " + cart.getNote();

            cartDiscount = "";
            if(!TextUtils.isEmpty(cart.getDiscountInfo())) cartDiscount = " " + cart.getDiscountInfo();

            txtName.setText(cart.getProductName() + cartNote + cartDiscount);
            txtName.setSelected(true);
            // The amount is shown with at most two decimals.
            txtAmount.setText(StringFunc.toStr(cart.getAmount(), 2));
            // Both branches show the base value as the total, formatted by StringFunc.toStrUSD.
            txtTotal.setText(StringFunc.toStrUSD(cart.getBaseValue()));

        }

        return listItem;

    }

}

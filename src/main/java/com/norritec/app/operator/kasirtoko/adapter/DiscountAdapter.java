/*
 * Backs a list view of discounts with a LinkedList that the adapter holds and exposes as a public
 * field, and overrides getCount and getItem so the view reads that same list. Items are keyed by
 * their uxid string: delete, update, exists, info and addList scan the list from the front and
 * compare uxids. Every mutator except addFirst calls notifyDataSetChanged so the view redraws.
 * getView builds one row per position and shows the discount as a percentage or as a currency
 * amount, depending on its size.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Discount;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class DiscountAdapter extends ArrayAdapter<Discount> {
    /**
     * Used only in getView, to obtain the LayoutInflater.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * The same list object the caller passed in, so changes made here or by the caller show in the
     * view, but only after notifyDataSetChanged.
     */
    public LinkedList<Discount> discountList;

    public DiscountAdapter(Context context, int layout, LinkedList<Discount> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.discountList = list;
    }

    /**
     * Removes every item with a matching uxid, not just the first. Stepping i back after a removal
     * keeps the element that shifted into slot i from being skipped. Each stored item needs a
     * non-null uxid, since equals is called on it. Notifies even when nothing matched.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < discountList.size(); i++) {
            Discount obj = discountList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) discountList.remove(i--);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Replaces only the first item with the same uxid, in place, so its row position is kept. With
     * no match the list is unchanged, but the view is still notified.
     */
    public void update (Discount objX) {
        for (int i = 0; i < discountList.size(); i++) {
            Discount obj = discountList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                discountList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < discountList.size(); i++) {
            Discount obj = discountList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    /**
     * Returns the stored object itself on a match, or a new empty Discount when the uxid is
     * absent, so the result is never null; use exists to tell the two cases apart.
     */
    public Discount info (String uxidX) {
        Discount objX = new Discount();
        for (int i = 0; i < discountList.size(); i++) {
            Discount obj = discountList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                objX = obj; break;
            }
        }
        return objX;
    }

    /**
     * Skips uxids already present, including repeats inside addList, because earlier additions are
     * seen by exists. Notifies for any non-empty addList, even if nothing was added.
     */
    public void addList (LinkedList<Discount> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Discount obj = addList.get(i);
            String uxid = obj.getUxid();
            if (!exists(uxid)) discountList.add(obj);
        }
        if (addList.size() > 0) this.notifyDataSetChanged();
    }

    /**
     * Null on an empty list; getLastItem likewise, otherwise reading index count-1, e.g. index 2
     * for three items.
     */
    public Discount getFirstItem () {
        Discount obj = null;
        int c = this.getCount();
        if (c > 0) obj = discountList.get(0);
        return obj;
    }

    public Discount getLastItem () {
        Discount obj = null;
        int c = this.getCount();
        if (c > 0) obj = discountList.get(c-1);
        return obj;
    }

    /**
     * Does not notify, so the caller must call notifyDataSetChanged before the new head row
     * appears.
     */
    public void addFirst(Discount obj) {
        discountList.addFirst(obj);
    }

    @Override
    public int getCount() {
        return discountList.size();
    }

    @Override
    public Discount getItem(int i) {
        return discountList.get(i);
    }

    /**
     * The id is just the position, so it shifts whenever items are inserted or removed ahead of
     * it.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Discount obj = discountList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused; attachToRoot false
        // takes the parent's layout params without adding the view to it.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = listViewItem.findViewById(R.id.txtNumber);
        TextView txtName = listViewItem.findViewById(R.id.txtName);
        TextView txtValue = listViewItem.findViewById(R.id.txtValue);
        TextView txtInfo = listViewItem.findViewById(R.id.txtInfo);
        TextView txtPrice = listViewItem.findViewById(R.id.txtPrice);

        // Rows are numbered from 1, e.g. position 0 shows "1".
        txtNumber.setText(String.valueOf(position+1));
        txtName.setText(obj.getProductName());
        // Selection lets a marquee-ellipsized TextView scroll a long product name.
        txtName.setSelected(true);
        // Values under 100 are shown as a percentage and 100 or more as a currency amount: 15 gets
        // a trailing "%", while 100 takes the toStrUSD branch.
        if (obj.getValue() < 100) {
            txtValue.setText("Diskon " + StringFunc.toStr(obj.getValue()) + "%");
        } else {
            txtValue.setText("Diskon " + StringFunc.toStrUSD(obj.getValue()));
        }
        txtInfo.setText(">= " + StringFunc.toStr(obj.getAmount(), 2) + " " + obj.getProductUnit());
        txtPrice.setText(StringFunc.toStrUSD(obj.getProductPrice()));

        return listViewItem;
    }
}

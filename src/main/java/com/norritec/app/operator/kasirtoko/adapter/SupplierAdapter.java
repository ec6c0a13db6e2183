/*
 * Backs a list view with a caller-supplied LinkedList of Supplier, and the same list object is
 * handed to ArrayAdapter, so count and items are read straight from it. delete, update and exists
 * all scan that list linearly and match on equal uxid strings. The two methods that change the
 * list call notifyDataSetChanged themselves, so callers need not redraw. getView builds a fresh
 * row for each position, showing the name and phone.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Supplier;

import java.util.LinkedList;

/**
 * Lists suppliers by real name and phone, keyed by uxid. Twin of CustomerAdapter.
 */
public class SupplierAdapter extends ArrayAdapter<Supplier> {
    /**
     * Used only in getView, to get the layout inflater.
     */
    private Context mContext;
    /**
     * Row layout inflated for every item; it must contain views with ids txtName and txtPhone.
     */
    int layoutListViewItem;
    /**
     * Edits made here also change the list the caller passed in, and the reverse holds too,
     * because both hold the same object.
     */
    public LinkedList<Supplier> supplierList;

    public SupplierAdapter(Context context, int layoutListViewItem, LinkedList<Supplier> supplierList) {

        super(context, layoutListViewItem, supplierList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.supplierList = supplierList;
    }

    /**
     * Removes suppliers with the given uxid and redraws.
     */
    public void delete(String supplierUxid){

        Supplier supplier;

        String supplierUxidD;

        for (int i=0; i<supplierList.size(); i++){

            supplier = supplierList.get(i);
            supplierUxidD = supplier.getUxid();

            // The i-- steps back so the element that slides into slot i is checked next. For
            // example, deleting x from [A, B(x), C(x)]: B is removed at i=1, i drops to 0 and
            // rises to 1 again, then C is checked and removed. Every duplicate goes.
            if(supplierUxidD.equals(supplierUxid)) supplierList.remove(i--);

        }

        // Redraws once after the scan, even when nothing matched.
        notifyDataSetChanged();

    }

    /**
     * Replaces the first supplier with the same uxid, keeping its row.
     */
    public void update(Supplier supplierU) {

        Supplier supplier;

        String supplierUxidD;

        for (int i=0; i<supplierList.size(); i++){

            supplier = supplierList.get(i);
            supplierUxidD = supplier.getUxid();

            // Only the first match is replaced, and later duplicates stay. When there is no match
            // the list is unchanged, but it is still redrawn.
            if(supplierUxidD.equals(supplierU.getUxid())) {

                supplierList.set(i, supplierU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    /**
     * Returns true at the first supplier whose uxid equals the argument, and false for an empty
     * list.
     */
    public boolean exists(String supplierUxid){

        Supplier supplier;

        String supplierUxidX;

        boolean exists = false;

        for (int i=0; i<supplierList.size(); i++){

            supplier = supplierList.get(i);
            supplierUxidX = supplier.getUxid();

            if(supplierUxidX.equals(supplierUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    @Override
    public int getCount() {
        return supplierList.size();
    }

    @Override
    public Supplier getItem(int position) {
        return supplierList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when rows are deleted.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Supplier supplier = supplierList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // A new row is inflated on every call and convertView is ignored.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);
        TextView txtPhone = (TextView) listItem.findViewById(R.id.txtPhone);

        txtName.setText(supplier.getRealname());
        // The selected state is what lets a TextView with marquee ellipsizing scroll a long name.
        txtName.setSelected(true);
        txtPhone.setText(supplier.getPhone());

        return listItem;

    }

}

/*
 * Keeps the products of a list in the caller's LinkedList and finds rows by uxid with a linear
 * scan. delete and update change that list in place and then call notifyDataSetChanged so the list
 * redraws, while exists only reads it. getView inflates a new row for each position from the
 * layout given to the constructor and does not reuse convertView.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

/**
 * Adapter for the product list, matched by uxid. Each row shows name, code and sale price per
 * unit.
 */
public class ProductAdapter extends ArrayAdapter<Product> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Product> productList;

    /**
     * The caller's list is kept and also given to ArrayAdapter, so both read the same storage.
     */
    public ProductAdapter(Context context, int layout, LinkedList<Product> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.productList = list;
    }

    /**
     * Removes every entry whose uxid equals uxidX, not just the first. The i-- makes the loop
     * check again the index that the next entry shifts into, e.g. after removing index 2 the old
     * index 3 becomes 2 and is still checked.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < productList.size(); i++) {
            Product obj = productList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) productList.remove(i--);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Only the first entry with the same uxid is replaced, so the row keeps its position.
     */
    public void update (Product objX) {
        for (int i = 0; i < productList.size(); i++) {
            Product obj = productList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                productList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Stops at the first match and gives false for an empty list.
     */
    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < productList.size(); i++) {
            Product obj = productList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    @Override
    public int getCount() {
        return productList.size();
    }

    @Override
    public Product getItem(int i) {
        return productList.get(i);
    }

    /**
     * The id is the row's position, so a row's id changes when an earlier row is deleted.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Product obj = productList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, parent only supplies layout parameters and the ListView adds
        // the row itself.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = listViewItem.findViewById(R.id.txtName);
        TextView txtCode = listViewItem.findViewById(R.id.txtCode);
        TextView txtPrice = listViewItem.findViewById(R.id.txtPrice);

        txtName.setText(obj.getName());
        txtName.setSelected(true);
        txtCode.setText(obj.getCode());
        // Sale price per unit, for example "10,000/pcs".
        txtPrice.setText(StringFunc.toStrUSD(obj.getSalePrice()) + "/" + obj.getUnit());

        return listViewItem;
    }
}

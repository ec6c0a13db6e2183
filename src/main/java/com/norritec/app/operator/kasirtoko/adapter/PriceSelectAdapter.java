/*
 * Feeds a ListView picker with Price entries from a LinkedList shared with ArrayAdapter. getCount,
 * getItem and getView all read that list, so the caller changes it and calls notifyDataSetChanged
 * to redraw. Each row shows only the level's name and its value formatted by StringFunc.toStrUSD,
 * without product or unit.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Price;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

/**
 * Rows of the price-level picker: the level name and its price.
 */
public class PriceSelectAdapter extends ArrayAdapter<Price> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Index i in getItem and getView is a position in this list.
     */
    public LinkedList<Price> priceList;

    /**
     * The caller's list is kept and also given to ArrayAdapter, so both read the same storage.
     */
    public PriceSelectAdapter(Context context, int layout, LinkedList<Price> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.priceList = list;
    }

    @Override
    public int getCount() {
        return priceList.size();
    }

    @Override
    public Price getItem(int i) {
        return priceList.get(i);
    }

    /**
     * Ids are positions and change when rows move.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Price obj = priceList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = listViewItem.findViewById(R.id.txtName);
        TextView txtPrice = listViewItem.findViewById(R.id.txtPrice);

        txtName.setText(obj.getName());
        // The selected state lets a marquee ellipsize scroll a long level name.
        txtName.setSelected(true);
        txtPrice.setText(StringFunc.toStrUSD(obj.getValue()));

        return listViewItem;
    }
}

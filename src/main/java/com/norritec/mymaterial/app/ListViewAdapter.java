package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Single-choice rows of ListViewItems, each showing the item's title. */
public class ListViewAdapter extends ArrayAdapter<ListViewItem> {

    public ListViewAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }

    /** Position of the first item whose value equals the given one, or -1. */
    public int getPositionFromValue(String value) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getValue().equals(value)) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Supplies PrinterItem rows to a list view, showing each item's name and address in a row inflated
 * from the layout resource given to the constructor. The same LinkedList is handed to ArrayAdapter
 * and kept in printerItemList, so count, lookup and rendering read that list directly. Items reach
 * it either through the inherited add or through addFirst.
 */
package com.norritec.app.operator.kasirtoko.rongta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;

import java.util.LinkedList;

public class PrinterItemAdapter extends ArrayAdapter<PrinterItem> {

	private Context mContext;
	public LinkedList<PrinterItem> printerItemList;

	int layoutListViewItem;

	public PrinterItemAdapter(Context c, int resource, LinkedList<PrinterItem> objects) {
		super(c, resource, objects);
		mContext = c;
		layoutListViewItem = resource;
		printerItemList = objects;
	}

	/**
	 * Inserts at the front without notifying the view, so a caller must refresh the list itself.
	 * Positions of all existing items shift by one.
	 */
	public void addFirst(PrinterItem printerItem) {
		printerItemList.addFirst(printerItem);
	}

	@Override
	public int getCount() {
		return printerItemList.size();
	}

	@Override
	public PrinterItem getItem(int position) {
		return printerItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so after addFirst the same item reports a different id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PrinterItem printerItem = printerItemList.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View view = inflater.inflate(layoutListViewItem, parent, false);
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		TextView txtAddress = (TextView) view.findViewById(R.id.txtAddress);
		txtName.setText(printerItem.getName());
		txtName.setSelected(true);
		txtAddress.setText(printerItem.getAddress());
		return view;
	}

}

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
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

/**
 * Adapter for the stock history of one product. Each row is a Cart: its date, its type, its
 * note and the amount moved with the unit. Matched by uxid.
 */
public class StockHistoryAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    /**
     * The caller's list is kept and also given to ArrayAdapter, so both read the same storage.
     */
    public StockHistoryAdapter(Context context, int layout, LinkedList<Cart> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.cartList = list;
    }

    /**
     * Only the first entry with the same uxid is replaced, so the row keeps its position.
     */
    public void update (Cart objX) {
        for (int i = 0; i < cartList.size(); i++) {
            Cart obj = cartList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                cartList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < cartList.size(); i++) {
            Cart obj = cartList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    @Override
    public int getCount() {
        return cartList.size();
    }

    @Override
    public Cart getItem(int i) {
        return cartList.get(i);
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

        Cart obj = cartList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate = listViewItem.findViewById(R.id.txtDate);
        TextView txtType = listViewItem.findViewById(R.id.txtType);
        TextView txtNote = listViewItem.findViewById(R.id.txtNote);
        TextView txtAmount = listViewItem.findViewById(R.id.txtAmount);

        txtDate.setText(TimeFunc.getDate(obj.getTimestamp()));
        txtType.setText(obj.getType());
        txtNote.setText(obj.getNote());
        txtNote.setSelected(true);
        txtAmount.setText(StringFunc.toStr(obj.getAmount(), 2) + " " + obj.getProductUnit());

        return listViewItem;
    }
}

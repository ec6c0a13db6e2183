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
 * Adapter for the price levels ("Level Harga") of products, matched by uxid. Each row shows
 * the product, the level name and the level's price.
 */
public class PriceAdapter extends ArrayAdapter<Price> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Price> priceList;

    /**
     * The caller's list is kept and also given to ArrayAdapter, so both read the same storage.
     */
    public PriceAdapter(Context context, int layout, LinkedList<Price> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.priceList = list;
    }

    /**
     * Removes entries whose uxid matches. The view is refreshed even when nothing matched.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < priceList.size(); i++) {
            Price obj = priceList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) priceList.remove(i--);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Only the first entry with the same uxid is replaced, so the row keeps its position.
     */
    public void update (Price objX) {
        for (int i = 0; i < priceList.size(); i++) {
            Price obj = priceList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                priceList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < priceList.size(); i++) {
            Price obj = priceList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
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
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = listViewItem.findViewById(R.id.txtNumber);
        TextView txtName = listViewItem.findViewById(R.id.txtName);
        TextView txtInfo = listViewItem.findViewById(R.id.txtInfo);
        TextView txtPrice = listViewItem.findViewById(R.id.txtPrice);

        txtNumber.setText(String.valueOf(position+1));
        txtName.setText(obj.getProductName());
        // The selected state lets a marquee ellipsize scroll a long name.
        txtName.setSelected(true);
        txtInfo.setText(obj.getName());
        // The level's price per unit, for example "9,000/pcs".
        txtPrice.setText(StringFunc.toStrUSD(obj.getValue()) + "/" + obj.getProductUnit());

        return listViewItem;
    }
}

/*
 * Lists PiutangBayar payments in a ListView from a LinkedList that the caller keeps and this
 * adapter edits in place. update swaps in a changed entry by uxid and refreshes, and exists
 * reports whether a uxid is already listed. getView builds each row from the entry's timestamp and
 * nilai. A row whose date field holds the marker "JUMLAH" is drawn as a total row instead of a
 * numbered payment.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.PiutangBayar;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

/**
 * Adapter for PiutangBayar rows, matched by uxid. Twin of HutangBayarAdapter.
 */
public class PiutangBayarAdapter extends ArrayAdapter<PiutangBayar> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Same object that ArrayAdapter holds; getCount, getItem and getView read it directly, so
     * edits to it show only after notifyDataSetChanged.
     */
    public LinkedList<PiutangBayar> piutangBayarList;

    /**
     * The caller's list is shared with ArrayAdapter. Edits show after notifyDataSetChanged.
     */
    public PiutangBayarAdapter(Context context, int layout, LinkedList<PiutangBayar> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.piutangBayarList = list;
    }

    /**
     * Only the first entry with the same uxid is replaced.
     */
    public void update (PiutangBayar objX) {
        for (int i = 0; i < piutangBayarList.size(); i++) {
            PiutangBayar obj = piutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                piutangBayarList.set(i, objX);
                break;
            }
        }
        // Runs even when no entry had objX's uxid, so a miss still redraws the list.
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        // Linear scan that stops at the first matching uxid; an empty list gives false.
        boolean flag = false;
        for (int i = 0; i < piutangBayarList.size(); i++) {
            PiutangBayar obj = piutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    @Override
    public int getCount() {
        return piutangBayarList.size();
    }

    @Override
    public PiutangBayar getItem(int i) {
        return piutangBayarList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an entry's id changes when rows before it are added or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PiutangBayar obj = piutangBayarList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's default typeface; that is why only the total branch sets bold and the
        // payment branch need not reset it.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = listViewItem.findViewById(R.id.txtNo);
        TextView txtDate = listViewItem.findViewById(R.id.txtDate);
        TextView txtValue = listViewItem.findViewById(R.id.txtValue);

        // A row whose date is "JUMLAH" is the total row that PiutangBayarDataPage appends: no
        // number, the label TOTAL, bold text.
        if (obj.getDate().equals("JUMLAH")) {
            txtNo.setText("");
            txtDate.setText("TOTAL");
            txtDate.setSelected(true);
            txtDate.setTypeface(null, Typeface.BOLD);
            txtValue.setText(StringFunc.toStrUSD(obj.getNilai()));
            txtValue.setTypeface(null, Typeface.BOLD);
        } else {
            // Numbered by position, e.g. the third row reads "3.".
            txtNo.setText(String.valueOf(position+1) + ".");
            // Payment rows show a date built from the timestamp; the date field itself is only
            // checked against "JUMLAH".
            txtDate.setText(TimeFunc.getDate(obj.getTimestamp()));
            txtDate.setSelected(true);
            txtValue.setText(StringFunc.toStrUSD(obj.getNilai()));
        }

        return listViewItem;
    }
}

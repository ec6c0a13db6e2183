/*
 * Backs a list view of HutangBayar entries held in a public LinkedList, which getCount, getItem
 * and getView read directly. Entries are found by uxid through linear scans in delete, update,
 * exists, info and addList, and the mutating ones except addFirst notify the view. getView renders
 * ordinary entries as numbered dated amounts, and an entry whose date string is "JUMLAH" as a bold
 * total line, so a list can mix payments with its own total.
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
import com.norritec.app.operator.kasirtoko.model.HutangBayar;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class HutangBayarAdapter extends ArrayAdapter<HutangBayar> {
    /**
     * Needed only to reach the LayoutInflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Same instance as the constructor argument, so caller-side edits show after the next
     * notifyDataSetChanged.
     */
    public LinkedList<HutangBayar> hutangBayarList;

    public HutangBayarAdapter(Context context, int layout, LinkedList<HutangBayar> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.hutangBayarList = list;
    }

    /**
     * Deletes every entry whose uxid matches; decrementing i after remove keeps the following
     * entry, now at index i, from being skipped. The view is notified even when nothing was
     * removed.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < hutangBayarList.size(); i++) {
            HutangBayar obj = hutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                hutangBayarList.remove(i--);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Overwrites the first entry whose uxid equals objX's, preserving its position; later
     * duplicates are left alone. Notifies regardless of whether a match was found.
     */
    public void update (HutangBayar objX) {
        for (int i = 0; i < hutangBayarList.size(); i++) {
            HutangBayar obj = hutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                hutangBayarList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < hutangBayarList.size(); i++) {
            HutangBayar obj = hutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    /**
     * Returns the matching entry as stored, or a newly built empty HutangBayar when the uxid is
     * absent, never null.
     */
    public HutangBayar info (String uxidX) {
        HutangBayar objX = new HutangBayar();
        for (int i = 0; i < hutangBayarList.size(); i++) {
            HutangBayar obj = hutangBayarList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                objX = obj; break;
            }
        }
        return objX;
    }

    /**
     * Skips uxids already present, also repeats within addList. Notifies for any non-empty
     * addList.
     */
    public void addList (LinkedList<HutangBayar> addList) {
        for (int i = 0; i < addList.size(); i++) {
            HutangBayar obj = addList.get(i);
            String uxid = obj.getUxid();
            if (!exists(uxid)) hutangBayarList.add(obj);
        }
        if (addList.size() > 0) this.notifyDataSetChanged();
    }

    /**
     * Yields null for an empty list; getLastItem otherwise reads index count-1, e.g. 4 for five
     * entries.
     */
    public HutangBayar getFirstItem () {
        HutangBayar obj = null;
        int c = this.getCount();
        if (c > 0) obj = hutangBayarList.get(0);
        return obj;
    }

    public HutangBayar getLastItem () {
        HutangBayar obj = null;
        int c = this.getCount();
        if (c > 0) obj = hutangBayarList.get(c-1);
        return obj;
    }

    /**
     * Leaves the view stale until the caller calls notifyDataSetChanged.
     */
    public void addFirst(HutangBayar obj) {
        hutangBayarList.addFirst(obj);
    }

    @Override
    public int getCount() {
        return hutangBayarList.size();
    }

    @Override
    public HutangBayar getItem(int i) {
        return hutangBayarList.get(i);
    }

    /**
     * Ids equal positions, so they are not stable across list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HutangBayar obj = hutangBayarList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row; convertView is ignored, so bold styling from a total row
        // cannot leak into another row.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = listViewItem.findViewById(R.id.txtNo);
        TextView txtDate = listViewItem.findViewById(R.id.txtDate);
        TextView txtValue = listViewItem.findViewById(R.id.txtValue);

        // The literal date "JUMLAH" marks a total line: no number, the label "TOTAL", and bold
        // label and amount. getDate must not return null here, since equals is called on it.
        if (obj.getDate().equals("JUMLAH")) {
            txtNo.setText("");
            txtDate.setText("TOTAL");
            txtDate.setSelected(true);
            txtDate.setTypeface(null, Typeface.BOLD);
            txtValue.setText(StringFunc.toStrUSD(obj.getNilai()));
            txtValue.setTypeface(null, Typeface.BOLD);
        } else {
            // Numbering follows the list position, e.g. position 2 shows "3.", and the date is
            // formatted from the entry's timestamp.
            txtNo.setText(String.valueOf(position+1) + ".");
            txtDate.setText(TimeFunc.getDate(obj.getTimestamp()));
            txtDate.setSelected(true);
            txtValue.setText(StringFunc.toStrUSD(obj.getNilai()));
        }

        return listViewItem;
    }
}

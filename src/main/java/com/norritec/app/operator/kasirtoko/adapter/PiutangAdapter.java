/*
 * Backs a list view of Piutang records, kept in a public LinkedList that getCount and getItem read
 * in place of the base class's storage. Records are located by uxid with linear scans, and delete,
 * update and addList notify the view afterwards, while addFirst leaves that to the caller. getView
 * lays out start and expiry dates, value and balance, then picks a status text and colours from
 * the balance and the current timestamp.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Piutang;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class PiutangAdapter extends ArrayAdapter<Piutang> {
    /**
     * Only needed to get the LayoutInflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Same object the caller passed to the constructor; changes show after notifyDataSetChanged.
     */
    public LinkedList<Piutang> piutangList;

    public PiutangAdapter(Context context, int layout, LinkedList<Piutang> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.piutangList = list;
    }

    /**
     * Removes all records carrying this uxid; after each removal i steps back so the record that
     * moved into slot i is still tested. Always notifies.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < piutangList.size(); i++) {
            Piutang obj = piutangList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) piutangList.remove(i--);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Puts objX in place of the first record with its uxid and stops there, so later duplicates
     * stay. Notifies even without a match.
     */
    public void update (Piutang objX) {
        for (int i = 0; i < piutangList.size(); i++) {
            Piutang obj = piutangList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                piutangList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < piutangList.size(); i++) {
            Piutang obj = piutangList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    /**
     * Returns the stored record when found, otherwise a new empty Piutang; callers need exists to
     * know which they got.
     */
    public Piutang info (String uxidX) {
        Piutang objX = new Piutang();
        for (int i = 0; i < piutangList.size(); i++) {
            Piutang obj = piutangList.get(i);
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
    public void addList (LinkedList<Piutang> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Piutang obj = addList.get(i);
            String uxid = obj.getUxid();
            if (!exists(uxid)) piutangList.add(obj);
        }
        if (addList.size() > 0) this.notifyDataSetChanged();
    }

    /**
     * Null for an empty list. getLastItem does the same, else index count-1, e.g. 0 for a single
     * record.
     */
    public Piutang getFirstItem () {
        Piutang obj = null;
        int c = this.getCount();
        if (c > 0) obj = piutangList.get(0);
        return obj;
    }

    public Piutang getLastItem () {
        Piutang obj = null;
        int c = this.getCount();
        if (c > 0) obj = piutangList.get(c-1);
        return obj;
    }

    /**
     * Does not refresh the view; notifyDataSetChanged must follow.
     */
    public void addFirst(Piutang obj) {
        piutangList.addFirst(obj);
    }

    @Override
    public int getCount() {
        return piutangList.size();
    }

    @Override
    public Piutang getItem(int i) {
        return piutangList.get(i);
    }

    /**
     * Returns the position as the id, so ids move when the list changes ahead of an item.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Piutang obj = piutangList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row per call, convertView unused; that is why text colours need no reset for rows
        // that are paid.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate1 = listViewItem.findViewById(R.id.txtDate1);
        TextView txtDate2 = listViewItem.findViewById(R.id.txtDate2);
        TextView txtValue = listViewItem.findViewById(R.id.txtValue);
        TextView txtTotal = listViewItem.findViewById(R.id.txtTotal);
        TextView txtStatus = listViewItem.findViewById(R.id.txtStatus);

        txtDate1.setText(obj.getDateStart());
        txtDate2.setText(obj.getDateExpired());
        txtValue.setText(StringFunc.toStrUSD(obj.getNilai()));
        txtTotal.setText(StringFunc.toStrUSD(obj.getSaldo()));

        // One timestamp per row, compared with the record's expiry time below.
        int tsNow = TimeFunc.getTimestamp();
        // Starting status shows the value and the amount paid joined by " - "; a settled record
        // overwrites it below.
        txtStatus.setText(StringFunc.toStrUSD(obj.getNilai()) + " - " + StringFunc.toStrUSD(obj.getBayar()));

        // With a balance above 0 the status is red, and the expiry date turns red only once now is
        // strictly greater than timeExpired. Otherwise the status becomes "LUNAS" in blue, e.g. a
        // balance of exactly 0 lands here.
        if (obj.getSaldo()>0) {
            txtStatus.setTextColor(Color.RED);
            if (tsNow > obj.getTimeExpired()) txtDate2.setTextColor(Color.RED);
        } else {
            txtStatus.setText("LUNAS");
            txtStatus.setTextColor(Color.BLUE);
        }

        return listViewItem;
    }
}

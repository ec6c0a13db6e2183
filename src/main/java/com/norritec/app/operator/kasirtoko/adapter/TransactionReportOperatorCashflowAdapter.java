/*
 * Backs a list view of cashflow entries, each row showing an operator username, an in and out pair
 * and a value, all formatted by StringFunc.toStrUSD. The superclass and this adapter are handed
 * one LinkedList, which callers can also reach through the public field, and entries are matched
 * by the string from getUxid. delete, update and addList change that list and then call
 * notifyDataSetChanged, while addFirst only inserts. getCount, getItem and getView all read the
 * same list, so a redraw shows whatever it holds at that moment.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionReportOperatorCashflowAdapter extends ArrayAdapter<Cashflow> {

    /**
     * Used only to reach the layout inflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Public, so callers can edit entries directly, but such edits are not followed by a
     * notifyDataSetChanged from this class.
     */
    public LinkedList<Cashflow> cashflowList;

    public TransactionReportOperatorCashflowAdapter(Context context, int layoutResourceId, LinkedList<Cashflow> cashflowList) {
        super(context, layoutResourceId, cashflowList);

        this.mContext = context;
        this.layoutListViewItem = layoutResourceId;
        this.cashflowList = cashflowList;
    }

    /**
     * Removes every entry with a matching uxid, not just the first. The i-- after remove keeps the
     * index on the element that slid into the freed slot, so adjacent duplicates are both dropped.
     * Each stored entry needs a non-null uxid, since equals is called on it.
     */
    public void delete(String cashflowUxid) {
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow cashflow = cashflowList.get(i);
            String cashflowUxidD = cashflow.getUxid();
            if (cashflowUxidD.equals(cashflowUxid)) {
                cashflowList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first entry whose uxid matches. With no match the list is unchanged, but
     * the view is still refreshed.
     */
    public void update(Cashflow cashflow) {
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow cashflowU = cashflowList.get(i);
            String cashflowUxidD = cashflowU.getUxid();
            if (cashflowUxidD.equals(cashflow.getUxid())) {
                cashflowList.set(i, cashflow);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String cashflowUxid) {
        boolean exists = false;
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow cashflow = cashflowList.get(i);
            String cashflowUxidX = cashflow.getUxid();
            if (cashflowUxidX.equals(cashflowUxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns the stored entry itself, or a new empty Cashflow when none matches, so a miss does
     * not yield null; use exists to tell the two apart.
     */
    public Cashflow info(String cashflowUxid) {
        Cashflow cashflow = new Cashflow();
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow cashflowG = cashflowList.get(i);
            String cashflowUxidG = cashflowG.getUxid();
            if (cashflowUxidG.equals(cashflowUxid)) {
                cashflow = cashflowG;
                break;
            }
        }
        return cashflow;
    }

    /**
     * Appends, in order, the entries whose uxid is not yet present. Because exists scans the
     * growing list, repeats inside addList are dropped too: list A,B plus B,C,C gives A,B,C. A
     * refresh follows any non-empty addList, even if nothing was added.
     */
    public void addList(LinkedList<Cashflow> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Cashflow cashflowA = addList.get(i);
            String cashflowUxidA = cashflowA.getUxid();
            if (!exists(cashflowUxidA)) {
                cashflowList.add(cashflowA);
            }
        }
        if (addList.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for an empty list, as does getLastItem.
     */
    public Cashflow getFirstItem() {
        Cashflow cashflow = null;
        int cashflowCount = this.getCount();
        if (cashflowCount > 0) {
            cashflow = cashflowList.get(0);
        }
        return cashflow;
    }

    public Cashflow getLastItem() {
        Cashflow cashflow = null;
        int cashflowCount = this.getCount();
        if (cashflowCount > 0) {
            cashflow = cashflowList.get(cashflowCount - 1);
        }
        return cashflow;
    }

    /**
     * Inserts at position 0 without calling notifyDataSetChanged, so the list view shows it only
     * after a later notify or redraw.
     */
    public void addFirst(Cashflow cashflow) {
        cashflowList.addFirst(cashflow);
    }

    public int getCount() {
        return cashflowList.size();
    }

    public Cashflow getItem(int position) {
        return cashflowList.get(position);
    }

    /**
     * The id is just the position, so ids shift after delete or addFirst.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Cashflow cashflow = cashflowList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and the passed convertView is discarded, so no text
        // or style carries over from an earlier row.
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDetail = (TextView) convertView.findViewById(R.id.txtDetail);
        TextView txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
        TextView txtValue = (TextView) convertView.findViewById(R.id.txtValue);

        txtDetail.setText(cashflow.getOperatorUsername());
        // Selecting the TextView lets a long username scroll if the layout enables marquee
        // ellipsizing.
        txtDetail.setSelected(true);

        txtInfo.setText(StringFunc.toStrUSD(cashflow.getIn()) + " - " + StringFunc.toStrUSD(cashflow.getOut()));

        txtValue.setText(StringFunc.toStrUSD(cashflow.getValue()));

        return convertView;
    }
}

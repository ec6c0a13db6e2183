/*
 * Feeds a ListView of Transaction rows that each show a date and a total, with the list shared by
 * reference so helpers edit the caller's copy. Items are found by equal getUxid in a scan from the
 * head. delete, update and addList refresh the view themselves; addFirst needs the caller to
 * refresh. A row whose date is the literal "JUMLAH" is drawn in bold.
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
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionReportBuyAdapter extends ArrayAdapter<Transaction> {

    /**
     * This is the list given to ArrayAdapter. Direct edits must be followed by
     * notifyDataSetChanged.
     */
    public LinkedList<Transaction> transactionList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionReportBuyAdapter(Context context, int newlayoutListViewItem, LinkedList<Transaction> list) {
        super(context, newlayoutListViewItem, list);
        mContext = context;
        layoutListViewItem = newlayoutListViewItem;
        transactionList = list;
    }
    /**
     * Removes all items with an equal uxid and always refreshes.
     */
    public void delete(String transactionUxid) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidD = item.getUxid();
            if (transactionUxidD.equals(transactionUxid)) {
                // Decrementing i after a removal rechecks the element that moved into that slot.
                // For example, with [A,B,B] and B, both Bs go.
                transactionList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces the first item with a matching uxid in place. With no match the list is unchanged
     * and no row is appended.
     */
    public void update(Transaction transaction) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidD = item.getUxid();
            if (transactionUxidD.equals(transaction.getUxid())) {
                transactionList.set(i, transaction);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String transactionUxid) {
        boolean exists = false;
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidX = item.getUxid();
            if (transactionUxidX.equals(transactionUxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }
    /**
     * Returns the list's own instance on a match, or a new empty Transaction otherwise, never
     * null.
     */
    public Transaction info(String transactionUxid) {
        Transaction transaction = new Transaction();
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidG = item.getUxid();
            if (transactionUxidG.equals(transactionUxid)) {
                transaction = item;
                break;
            }
        }
        return transaction;
    }
    public void addList(LinkedList<Transaction> list) {
        for (int i = 0; i < list.size(); i++) {
            Transaction transaction = list.get(i);
            String transactionUxidA = transaction.getUxid();
            // The growing list is checked each time, so a uxid repeated within the argument is
            // added only once. For example, [R,S,R] into [S] gives [S,R].
            if (!exists(transactionUxidA)) {
                transactionList.add(transaction);
            }
        }
        // Refreshes for any non-empty argument, even when every item was already present.
        if(list.size() > 0) {
            notifyDataSetChanged();
        }
    }
    public Transaction getFirstItem() {

        Transaction returnTransaction = null;
        int count = getCount();
        if(count > 0) {
            returnTransaction = transactionList.get(0);
        }
        return returnTransaction;
    }
    public Transaction getLastItem() {
        Transaction returnTransaction = null;
        int count = getCount();
        if(count > 0) {
            returnTransaction = transactionList.get(count - 1);
        }
        return returnTransaction;
    }

    /**
     * Adds at index 0 without notifyDataSetChanged, so the caller must refresh before the row
     * shows.
     */
    public void addFirst(Transaction transaction) {
        transactionList.addFirst(transaction);
    }

    @Override
    public int getCount() {
        return transactionList.size();
    }

    @Override
    public Transaction getItem(int position) {
        return transactionList.get(position);
    }

    /**
     * The position serves as the id, so the ids shift when rows are inserted or removed above.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Transaction transaction = transactionList.get(position);

        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated per call, so bold styling from a "JUMLAH" row cannot carry over
        // to others.
        view = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        txtDate.setText(transaction.getDate());
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        // The match is exact and case-sensitive on getDate. A null typeface with BOLD applies the
        // bold style of the default font.
        if(transaction.getDate().equals("JUMLAH")) {
            txtDate.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null,Typeface.BOLD);
        }

        return view;
    }
}

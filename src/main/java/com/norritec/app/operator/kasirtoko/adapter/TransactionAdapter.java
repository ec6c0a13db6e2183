/*
 * Feeds a ListView with Transaction rows from a LinkedList held by reference, so every helper here
 * edits the caller's list in place. Items are matched by comparing getUxid with equals while
 * scanning from the head. delete, update and addList call notifyDataSetChanged themselves, but
 * addFirst does not. Each row shows a 1-based number, the transaction number and its total.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionAdapter extends ArrayAdapter<Transaction> {

    /**
     * This is the same instance passed to ArrayAdapter, so code that edits it directly must call
     * notifyDataSetChanged afterwards.
     */
    public LinkedList<Transaction> transactionList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionAdapter(Context context, int newlayoutListViewItem, LinkedList<Transaction> list) {
        super(context, newlayoutListViewItem, list);
        mContext = context;
        layoutListViewItem = newlayoutListViewItem;
        transactionList = list;
    }
    /**
     * Removes every item with an equal uxid, not just the first, and refreshes even when nothing
     * matched.
     */
    public void delete(String transactionUxid) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidD = item.getUxid();
            if (transactionUxidD.equals(transactionUxid)) {
                // Stepping i back rechecks the slot the next element slid into. For example,
                // deleting B from [A,B,B,C] removes index 1 twice and leaves [A,C].
                transactionList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces only the first item with an equal uxid, keeping its position. When nothing matches,
     * no item is added, yet the refresh still runs.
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
     * Never returns null: a miss yields a new Transaction, and a hit returns the very instance
     * held in the list.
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
            // exists also sees items appended earlier in this loop, so a uxid repeated in the
            // argument is kept once. For example, adding [X,Y,X] to [Y] gives [Y,X].
            if (!exists(transactionUxidA)) {
                transactionList.add(transaction);
            }
        }
        // Refreshes for any non-empty argument, even one made wholly of duplicates.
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
     * Inserts at the head without notifying, so the caller must call notifyDataSetChanged. Every
     * later row's number and id shift by one.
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
     * The id is the position, so it changes when earlier rows are inserted or removed.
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
        // A new row is inflated on every call and convertView is not reused. attachToRoot false
        // leaves the ListView to attach it.
        view = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtUxid = (TextView) view.findViewById(R.id.txtUxid);
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtValue = (TextView) view.findViewById(R.id.txtValue);

        txtNo.setText(String.valueOf(position + 1));
        // The txtUxid view shows the transaction number, not the uxid, and txtNumber is left
        // blank.
        txtUxid.setText(transaction.getNumber());
        txtUxid.setSelected(true);
        txtNumber.setText("");
        txtValue.setText(StringFunc.toStrUSD(transaction.getTotal()));

        return view;
    }
}

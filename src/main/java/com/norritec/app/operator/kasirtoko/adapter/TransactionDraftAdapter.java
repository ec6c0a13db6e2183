/*
 * Feeds a ListView with draft Transaction rows kept in a LinkedList shared by reference with the
 * caller, so edits here change that list directly. Lookups compare each item's getUxid with
 * equals, scanning from the first element. delete, update and addList refresh the view themselves,
 * while addFirst leaves notifyDataSetChanged to the caller. Each row shows its 1-based number, the
 * draft name and the total.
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

public class TransactionDraftAdapter extends ArrayAdapter<Transaction> {

    /**
     * getCount, getItem and getView read only this field. Edits made to it directly need a later
     * notifyDataSetChanged.
     */
    public LinkedList<Transaction> transactionList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionDraftAdapter(Context context, int newlayoutListViewItem, LinkedList<Transaction> list) {
        super(context, newlayoutListViewItem, list);
        mContext = context;
        layoutListViewItem = newlayoutListViewItem;
        transactionList = list;
    }
    /**
     * Deletes all items with an equal uxid, then refreshes whether or not any were found.
     */
    public void delete(String transactionUxid) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidD = item.getUxid();
            if (transactionUxidD.equals(transactionUxid)) {
                // The post-decrement makes the loop revisit index i after the shift. For example,
                // removing D from [D,D] takes index 0 twice and leaves an empty list.
                transactionList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Swaps in the argument at the first matching uxid only. An unknown uxid leaves the list as it
     * was, but still triggers a refresh.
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
     * A miss returns a freshly constructed Transaction rather than null, so a null check cannot
     * detect it. A hit returns the list's own instance.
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
            // Duplicates are filtered against the growing list. For example, adding [P,Q,P] to an
            // empty list keeps [P,Q].
            if (!exists(transactionUxidA)) {
                transactionList.add(transaction);
            }
        }
        // An empty argument skips the refresh; a non-empty one refreshes even if nothing was
        // added.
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
     * Does not notify, so the new head row stays hidden until notifyDataSetChanged runs. Every
     * shown row number then moves up by one.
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
     * Ids follow positions, not drafts, so an insert at the head renumbers them all.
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
        // Every call inflates a new row and ignores convertView. parent only supplies layout
        // params here.
        view = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtUxid = (TextView) view.findViewById(R.id.txtUxid);
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtValue = (TextView) view.findViewById(R.id.txtValue);

        txtNo.setText(String.valueOf(position + 1));
        // The view named txtUxid holds the draft name, and txtNumber is blanked.
        txtUxid.setText(transaction.getDraftName());
        txtUxid.setSelected(true);
        txtNumber.setText("");
        txtValue.setText(StringFunc.toStrUSD(transaction.getTotal()));

        return view;
    }
}

/*
 * Backs a list view of supplier report rows, showing a running number, the supplier's real name
 * and a total formatted by StringFunc.toStrUSD. The superclass and this adapter are handed one
 * LinkedList, which is also public, and transactions are matched by the string from getUxid.
 * delete, update and addList change that list and then call notifyDataSetChanged, while addFirst
 * only inserts. getView reads the row at the given position and numbers it from that position.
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

public class TransactionReportSupplierAdapter extends ArrayAdapter<Transaction> {

    /**
     * Used only to reach the layout inflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Public, so outside code can change the rows, but such changes are not followed by a
     * notifyDataSetChanged from this class.
     */
    public LinkedList<Transaction> transactionList;

    public TransactionReportSupplierAdapter(Context context, int layoutResourceId, LinkedList<Transaction> transactionList) {
        super(context, layoutResourceId, transactionList);

        this.mContext = context;
        this.layoutListViewItem = layoutResourceId;
        this.transactionList = transactionList;
    }

    /**
     * Removes all transactions carrying the given uxid. Stepping i back after each removal
     * re-checks the element that shifted into that index, so runs of matches are fully cleared.
     * Each stored transaction needs a non-null uxid for the equals call.
     */
    public void delete(String transactionUxid) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transaction = transactionList.get(i);
            String transactionUxidD = transaction.getUxid();
            if (transactionUxidD.equals(transactionUxid)) {
                transactionList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in the new object at the first matching uxid only. On a miss nothing changes, but a
     * refresh is still issued.
     */
    public void update(Transaction transaction) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionU = transactionList.get(i);
            String transactionUxidD = transactionU.getUxid();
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
            Transaction transaction = transactionList.get(i);
            String transactionUxidX = transaction.getUxid();
            if (transactionUxidX.equals(transactionUxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns the stored transaction, or a new empty Transaction on a miss, so the result is not
     * null; check exists first when a miss matters.
     */
    public Transaction info(String transactionUxid) {
        Transaction transaction = new Transaction();
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionG = transactionList.get(i);
            String transactionUxidG = transactionG.getUxid();
            if (transactionUxidG.equals(transactionUxid)) {
                transaction = transactionG;
                break;
            }
        }
        return transaction;
    }

    /**
     * Appends, in order, transactions whose uxid is not yet listed. Because exists sees items
     * added earlier in this loop, a uxid repeated in addList is added once: list empty plus P,Q,P
     * gives P,Q. Any non-empty addList triggers a refresh.
     */
    public void addList(LinkedList<Transaction> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Transaction transactionA = addList.get(i);
            String transactionUxidA = transactionA.getUxid();
            if (!exists(transactionUxidA)) {
                transactionList.add(transactionA);
            }
        }
        if (addList.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for an empty list, as does getLastItem.
     */
    public Transaction getFirstItem() {
        Transaction transaction = null;
        int transactionCount = this.getCount();
        if (transactionCount > 0) {
            transaction = transactionList.get(0);
        }
        return transaction;
    }

    public Transaction getLastItem() {
        Transaction transaction = null;
        int transactionCount = this.getCount();
        if (transactionCount > 0) {
            transaction = transactionList.get(transactionCount - 1);
        }
        return transaction;
    }

    /**
     * Inserts at position 0 without calling notifyDataSetChanged.
     */
    public void addFirst(Transaction transaction) {
        transactionList.addFirst(transaction);
    }

    public int getCount() {
        return transactionList.size();
    }

    public Transaction getItem(int position) {
        return transactionList.get(position);
    }

    /**
     * The id is just the position, so it changes when rows shift.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Transaction transaction = transactionList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call rather than reusing convertView.
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) convertView.findViewById(R.id.txtNo);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);

        // Numbers start at 1 from the position, so position 0 shows 1. They follow list order, so
        // a delete or addFirst renumbers the rows below it.
        txtNo.setText(String.valueOf(position+1));
        txtName.setText(transaction.getSupplierRealname());
        // Selecting the TextView lets a long name scroll if the layout enables marquee
        // ellipsizing.
        txtName.setSelected(true);
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        return convertView;
    }
}

/*
 * Backs a list view of tax report rows, each showing a date and a tax value formatted by
 * StringFunc.toStrUSD. The superclass and this adapter are handed one LinkedList, which is also
 * public, and transactions are matched by the string from getUxid. delete, update and addList
 * change that list and then call notifyDataSetChanged, while addFirst only inserts. getView bolds
 * the row whose date text is JUMLAH.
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

public class TransactionReportTaxAdapter extends ArrayAdapter<Transaction> {

    /**
     * Used only to reach the layout inflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Public, so callers can edit rows directly, but such edits are not followed by a
     * notifyDataSetChanged from this class.
     */
    public LinkedList<Transaction> transactionList;

    public TransactionReportTaxAdapter(Context context, int layoutResourceId, LinkedList<Transaction> transactionList) {
        super(context, layoutResourceId, transactionList);

        this.mContext = context;
        this.layoutListViewItem = layoutResourceId;
        this.transactionList = transactionList;
    }

    /**
     * Deletes every transaction with the given uxid. The i-- after remove makes the loop revisit
     * the index the next element moved into, so no adjacent match is skipped. Each stored
     * transaction must have a non-null uxid, since equals is called on it.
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
     * Replaces the first transaction with the same uxid and ignores later ones; if none matches,
     * nothing is added but the view is still refreshed.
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
     * Returns the stored object on a match, otherwise a new empty Transaction, so a missing uxid
     * does not give null; use exists to distinguish.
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
     * Appends, in order, items whose uxid is not yet present, checked against the list as it
     * grows, so duplicates inside addList collapse to their first copy: list T1 plus T1,T2,T2
     * gives T1,T2. A refresh follows any non-empty addList.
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
     * The id is just the position, not a stable key.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Transaction transaction = transactionList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call, so bold type set for the summary row cannot leak
        // into other rows.
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);

        txtDate.setText(transaction.getDate());
        // This column shows getTaxValue, not the transaction total.
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTaxValue()));

        // The summary row is shown in bold
        if (transaction.getDate().equals("JUMLAH")) {
            // getDate must be non-null for the equals call, and only the exact upper-case text
            // matches.
            txtDate.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null, Typeface.BOLD);
        }

        return convertView;
    }
}

/*
 * Backs a list view of sales report rows, showing a date, a profit and a total formatted by
 * StringFunc.toStrUSD. The superclass and this adapter are handed one LinkedList, which is also
 * public, and transactions are matched by the string from getUxid. delete, update and addList
 * change that list and then call notifyDataSetChanged, while addFirst only inserts. getView paints
 * profit in red for rows of type RSELL and bolds the row whose date text is JUMLAH.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class TransactionReportSellAdapter extends ArrayAdapter<Transaction> {

    /**
     * Used only to reach the layout inflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * Public, so callers can change the rows directly, but such changes are not followed by a
     * notifyDataSetChanged from this class.
     */
    public LinkedList<Transaction> transactionList;

    public TransactionReportSellAdapter(Context context, int layoutResourceId, LinkedList<Transaction> transactionList) {
        super(context, layoutResourceId, transactionList);

        this.mContext = context;
        this.layoutListViewItem = layoutResourceId;
        this.transactionList = transactionList;
    }

    /**
     * Drops every transaction with a matching uxid. Decrementing i after remove re-examines the
     * slot the next element moved into, so consecutive matches are all removed. Stored
     * transactions need a non-null uxid, since equals is called on it.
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
     * Replaces the first transaction whose uxid matches and stops there. Nothing is inserted on a
     * miss, yet the view is still refreshed.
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
     * Returns the stored transaction, or a new empty Transaction when none matches, so callers
     * cannot detect a miss by checking for null; use exists.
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
     * Appends, in order, transactions whose uxid is absent. The check runs against the list as it
     * grows, so the first of any repeats in addList wins: list X plus Y,X,Y gives X,Y. A refresh
     * follows any non-empty addList, even when every item was already present.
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
     * The id is just the position, so it shifts when rows are removed or inserted ahead.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Transaction transaction = transactionList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call, so red text or bold type set for one row does not
        // carry over to another.
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        TextView txtProfit = (TextView) convertView.findViewById(R.id.txtProfit);
        TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);

        txtDate.setText(transaction.getDate());
        // Both branches below set the same formatted profit, so rows differ only by colour.
        txtProfit.setText("");
        // getType must be non-null; the match is exact and case-sensitive.
        if (transaction.getType().equals("RSELL")) {
            txtProfit.setText(StringFunc.toStrUSD(transaction.getProfit()));
            // Only RSELL rows get a colour here; other rows keep the layout's default text colour.
            txtProfit.setTextColor(Color.RED);
        } else {
            txtProfit.setText(StringFunc.toStrUSD(transaction.getProfit()));
        }
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        // The summary row is shown in bold
        if (transaction.getDate().equals("JUMLAH")) {
            // getDate must be non-null, since equals is called on it, and only the exact
            // upper-case text matches.
            txtDate.setTypeface(null, Typeface.BOLD);
            txtProfit.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null, Typeface.BOLD);
        }

        return convertView;
    }
}

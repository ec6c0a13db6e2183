/*
 * Feeds a ListView with Transaction rows summarised per customer, using a LinkedList shared by
 * reference so helper methods edit the caller's list. Items are located by equal getUxid in a scan
 * from the head. delete, update and addList call notifyDataSetChanged; addFirst relies on the
 * caller to do so. Each row shows a 1-based number, the customer's real name, a profit amount and
 * a total.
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

public class TransactionReportCustomerAdapter extends ArrayAdapter<Transaction> {

    /**
     * This is the same list handed to ArrayAdapter. Direct edits need notifyDataSetChanged to
     * appear.
     */
    public LinkedList<Transaction> transactionList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionReportCustomerAdapter(Context context, int newlayoutListViewItem, LinkedList<Transaction> list) {
        super(context, newlayoutListViewItem, list);
        mContext = context;
        layoutListViewItem = newlayoutListViewItem;
        transactionList = list;
    }
    /**
     * Deletes all items with a matching uxid and refreshes unconditionally.
     */
    public void delete(String transactionUxid) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction item = transactionList.get(i);
            String transactionUxidD = item.getUxid();
            if (transactionUxidD.equals(transactionUxid)) {
                // After a removal, i is decremented so the shifted element at that index is
                // checked. For example, [K,K,L] minus K leaves [L].
                transactionList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces the first item whose uxid matches, keeping its position. A non-matching argument is
     * not appended.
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
     * Never null: an unknown uxid yields a new Transaction, and a known one yields the list's own
     * instance.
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
            // Because exists checks the list as it grows, a uxid repeated in the argument is kept
            // once. For example, [U,V,U] into an empty list gives [U,V].
            if (!exists(transactionUxidA)) {
                transactionList.add(transaction);
            }
        }
        // A non-empty argument always refreshes, even if nothing new was added.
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
     * Inserts without notifying, so the caller must refresh. All row numbers below shift by one.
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
     * The id equals the position, so it changes as rows are inserted or removed above.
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
        // A new row is inflated each time, and convertView is not reused.
        view = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtProfit = (TextView) view.findViewById(R.id.txtProfit);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        // The number is 1-based, so position 0 shows 1.
        txtNo.setText(String.valueOf(position + 1));
        txtName.setText(transaction.getCustomerRealname());
        txtName.setSelected(true);
        // Profit and total are read directly from the Transaction and formatted through
        // StringFunc.toStrUSD; nothing is summed here.
        txtProfit.setText(StringFunc.toStrUSD(transaction.getProfit()));
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        return view;
    }
}

/*
 * Feeds a ListView with Cashflow rows from a LinkedList shared by reference, so helper methods
 * change the caller's list. Rows are matched by comparing getUxid with equals from the head
 * onward. delete, update and addList refresh the view, while addFirst leaves that to the caller.
 * Each row shows the cashbox name, the in and out amounts, and a value. A row whose name is the
 * literal "JUMLAH" is styled bold and black.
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
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionReportCashflowAdapter  extends ArrayAdapter<Cashflow> {

    /**
     * getCount, getItem and getView read this field. Changing it directly requires
     * notifyDataSetChanged afterwards.
     */
    public LinkedList<Cashflow> cashflowList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionReportCashflowAdapter(Context context, int newlayoutListViewItem, LinkedList<Cashflow> list) {
        super(context, newlayoutListViewItem, list);
        mContext = context;
        layoutListViewItem = newlayoutListViewItem;
        cashflowList = list;
    }
    /**
     * Removes every Cashflow with an equal uxid, refreshing even if none matched.
     */
    public void delete(String cashflowUxid) {
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow item = cashflowList.get(i);
            String cashflowUxidD = item.getUxid();
            if (cashflowUxidD.equals(cashflowUxid)) {
                // Stepping i back re-examines the index the next element shifted into. For
                // example, [C,C,E] minus C leaves [E].
                cashflowList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Only the first item with an equal uxid is replaced, at the same position. A missing uxid
     * adds nothing, but the refresh still runs.
     */
    public void update(Cashflow cashflow) {
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow item = cashflowList.get(i);
            String cashflowUxidD = item.getUxid();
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
            Cashflow item = cashflowList.get(i);
            String cashflowUxidX = item.getUxid();
            if (cashflowUxidX.equals(cashflowUxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }
    /**
     * On a miss a new Cashflow is returned instead of null. On a hit, the list's own object is
     * returned.
     */
    public Cashflow info(String cashflowUxid) {
        Cashflow cashflow = new Cashflow();
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow item = cashflowList.get(i);
            String cashflowUxidG = item.getUxid();
            if (cashflowUxidG.equals(cashflowUxid)) {
                cashflow = item;
                break;
            }
        }
        return cashflow;
    }
    public void addList(LinkedList<Cashflow> list) {
        for (int i = 0; i < list.size(); i++) {
            Cashflow cashflow = list.get(i);
            String cashflowUxidA = cashflow.getUxid();
            // exists sees entries appended earlier in this loop, so [M,N,M] added to [N] yields
            // [N,M].
            if (!exists(cashflowUxidA)) {
                cashflowList.add(cashflow);
            }
        }
        // Any non-empty argument triggers a refresh, even if every item was skipped.
        if(list.size() > 0) {
            notifyDataSetChanged();
        }
    }
    public Cashflow getFirstItem() {

        Cashflow returnCashflow = null;
        int count = getCount();
        if(count > 0) {
            returnCashflow = cashflowList.get(0);
        }
        return returnCashflow;
    }
    public Cashflow getLastItem() {
        Cashflow returnCashflow = null;
        int count = getCount();
        if(count > 0) {
            returnCashflow = cashflowList.get(count - 1);
        }
        return returnCashflow;
    }

    /**
     * Inserts at the head without notifying, so the caller must call notifyDataSetChanged. The ids
     * of all later rows rise by one.
     */
    public void addFirst(Cashflow cashflow) {
        cashflowList.addFirst(cashflow);
    }

    @Override
    public int getCount() {
        return cashflowList.size();
    }

    @Override
    public Cashflow getItem(int position) {
        return cashflowList.get(position);
    }

    /**
     * The id is just the position, so it is not stable across inserts or removals.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Cashflow cashflow = cashflowList.get(position);

        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row and ignores convertView, so the black and bold styling
        // cannot leak into other rows.
        view = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDetail = (TextView) view.findViewById(R.id.txtDetail);
        TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        TextView txtValue = (TextView) view.findViewById(R.id.txtValue);

        txtDetail.setText(cashflow.getCashboxName());
        txtDetail.setSelected(true);
        // In and out are formatted separately and joined with " - ". The value on the next line
        // comes straight from getValue and is not computed from them here.
        txtInfo.setText(StringFunc.toStrUSD(cashflow.getIn()) + " - "+StringFunc.toStrUSD(cashflow.getOut()));
        txtValue.setText(StringFunc.toStrUSD(cashflow.getValue()));

        // Exact, case-sensitive match on the cashbox name. Both the name and the value turn bold
        // and black.
        if(cashflow.getCashboxName().equals("JUMLAH")) {
            txtDetail.setTypeface(null, Typeface.BOLD);
            txtValue.setTypeface(null, Typeface.BOLD);
            txtDetail.setTextColor(Color.BLACK);
            txtValue.setTextColor(Color.BLACK);
        }

        return view;
    }
}

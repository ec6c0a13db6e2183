/*
 * Backs a list view of cash movements from a public LinkedList. It provides uxid-keyed delete,
 * update, lookup and duplicate-skipping append, plus first and last item accessors that return
 * null on an empty list. delete and update notify the view on every call, addList only for a
 * non-empty argument, and addFirst not at all. Each row shows its 1-based position, the date
 * joined to the operator username, the detail, and the value, drawn in red whenever the flow is
 * anything other than IN.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class CashflowAdapter extends ArrayAdapter<Cashflow> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Shared with the caller; count, item lookup and row rendering all read this list.
     */
    public LinkedList<Cashflow> cashflowList;

    public CashflowAdapter(Context context, int layoutListViewItem, LinkedList<Cashflow> cashflowList) {

        super(context, layoutListViewItem, cashflowList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.cashflowList = cashflowList;
    }

    public void delete(String cashflowUxid){

        Cashflow cashflow;

        String cashflowUxidD;

        // Removes all matching entries. i-- keeps the scan from skipping the entry that shifts
        // into the removed slot, so [X, Y, Y] with uxid Y ends as [X].
        for (int i=0; i<cashflowList.size(); i++){

            cashflow = cashflowList.get(i);
            cashflowUxidD = cashflow.getUxid();

            if(cashflowUxidD.equals(cashflowUxid)) cashflowList.remove(i--);

        }

        notifyDataSetChanged();

    }

    public void update(Cashflow cashflowU) {

        Cashflow cashflow;

        String cashflowUxidD;

        // Only the first matching entry is replaced; the view is notified whether or not one was
        // found.
        for (int i=0; i<cashflowList.size(); i++){

            cashflow = cashflowList.get(i);
            cashflowUxidD = cashflow.getUxid();

            if(cashflowUxidD.equals(cashflowU.getUxid())) {

                cashflowList.set(i, cashflowU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    public boolean exists(String cashflowUxid){

        Cashflow cashflow;

        String cashflowUxidX;

        boolean exists = false;

        for (int i=0; i<cashflowList.size(); i++){

            cashflow = cashflowList.get(i);
            cashflowUxidX = cashflow.getUxid();

            if(cashflowUxidX.equals(cashflowUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Cashflow info(String cashflowUxid) {

        // Default result when nothing matches: a new Cashflow, not null.
        Cashflow cashflow = new Cashflow();
        Cashflow cashflowG;

        String cashflowUxidG;

        for (int i=0; i<cashflowList.size(); i++){

            cashflowG = cashflowList.get(i);
            cashflowUxidG = cashflowG.getUxid();

            if(cashflowUxidG.equals(cashflowUxid)) {

                cashflow = cashflowG;
                break;

            }

        }

        return cashflow;

    }

    public void addList(LinkedList<Cashflow> addList) {

        Cashflow cashflowA;

        String cashflowUxidA;

        for (int i=0; i<addList.size(); i++){

            cashflowA = addList.get(i);
            cashflowUxidA = cashflowA.getUxid();

            // exists sees entries appended earlier in this loop, so duplicate uxids within addList
            // keep only the first.
            if(!this.exists(cashflowUxidA)) {

                cashflowList.add(cashflowA);

            }

        }

        // Notifies whenever addList is non-empty, even if all its entries were already present.
        if (addList.size() > 0) notifyDataSetChanged();

    }

    public Cashflow getFirstItem(){

        Cashflow cashflow = null;

        int cashflowCount = getCount();

        if(cashflowCount > 0){

            cashflow = cashflowList.get(0);

        }

        return cashflow;

    }

    /**
     * Uses getCount-1 as the last index; returns null when there are no entries.
     */
    public Cashflow getLastItem(){

        Cashflow cashflow = null;

        int cashflowCount = getCount();

        if(cashflowCount > 0){

            cashflow = cashflowList.get(cashflowCount-1);

        }

        return cashflow;

    }

    public void addFirst(Cashflow cashflow) {

        // The caller must call notifyDataSetChanged afterwards.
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

    @Override
    public long getItemId(int position) {
        // Ids are positions and move when rows are inserted or removed above.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cashflow cashflow = cashflowList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // Rows are inflated fresh each time, so the red text set below cannot leak into another
        // row through view reuse.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) listItem.findViewById(R.id.txtNo);
        TextView txtDate = (TextView) listItem.findViewById(R.id.txtDate);
        TextView txtDetail = (TextView) listItem.findViewById(R.id.txtDetail);
        TextView txtValue = (TextView) listItem.findViewById(R.id.txtValue);

        txtNo.setText(String.valueOf(position+1));
        // Date and operator username are joined with a single space.
        txtDate.setText(cashflow.getDate() + " " + cashflow.getOperatorUsername());
        txtDetail.setText(cashflow.getDetail());
        txtDetail.setSelected(true);

        // Exact, case-sensitive match: only IN keeps the layout's default color, and every other
        // flow string turns red. A null flow throws NullPointerException. The value text itself is
        // the same in both branches.
        if(cashflow.getFlow().equals("IN")) {

            txtValue.setText(StringFunc.toStrUSD(cashflow.getValue()));

        }else{

            txtValue.setText(StringFunc.toStrUSD(cashflow.getValue()));
            txtValue.setTextColor(Color.RED);

        }

        return listItem;

    }

}

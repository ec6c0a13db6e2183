/*
 * Backs a list view of cashboxes, showing each one's name, from a public LinkedList that getCount,
 * getItem and getView read directly. Entries are keyed by uxid: delete removes every match, update
 * replaces the first, info returns the first match or an empty Cashbox, and addList appends only
 * unseen uxids. delete and update notify the view, and addList does so when given a non-empty
 * list, while addFirst leaves notification to the caller.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashbox;

import java.util.LinkedList;

public class CashboxAdapter extends ArrayAdapter<Cashbox> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Reference to the caller's list; edits made through it appear after a notifyDataSetChanged.
     */
    public LinkedList<Cashbox> cashboxList;

    public CashboxAdapter(Context context, int layoutListViewItem, LinkedList<Cashbox> cashboxList) {

        super(context, layoutListViewItem, cashboxList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.cashboxList = cashboxList;
    }

    public void delete(String cashboxUxid){

        Cashbox cashbox;

        String cashboxUxidD;

        for (int i=0; i<cashboxList.size(); i++){

            cashbox = cashboxList.get(i);
            cashboxUxidD = cashbox.getUxid();

            // Decrementing i after remove re-visits the slot the following entry shifted into, so
            // consecutive matches are all removed.
            if(cashboxUxidD.equals(cashboxUxid)) cashboxList.remove(i--);

        }

        // Runs even when no entry matched.
        notifyDataSetChanged();

    }

    public void update(Cashbox cashboxU) {

        Cashbox cashbox;

        String cashboxUxidD;

        for (int i=0; i<cashboxList.size(); i++){

            cashbox = cashboxList.get(i);
            cashboxUxidD = cashbox.getUxid();

            // Only the first matching entry is replaced, and the loop ends there.
            if(cashboxUxidD.equals(cashboxU.getUxid())) {

                cashboxList.set(i, cashboxU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    public boolean exists(String cashboxUxid){

        Cashbox cashbox;

        String cashboxUxidX;

        boolean exists = false;

        for (int i=0; i<cashboxList.size(); i++){

            cashbox = cashboxList.get(i);
            cashboxUxidX = cashbox.getUxid();

            if(cashboxUxidX.equals(cashboxUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Cashbox info(String cashboxUxid) {

        // Returned unchanged when no uxid matches, so callers get an empty Cashbox instead of
        // null.
        Cashbox cashbox = new Cashbox();
        Cashbox cashboxG;

        String cashboxUxidG;

        for (int i=0; i<cashboxList.size(); i++){

            cashboxG = cashboxList.get(i);
            cashboxUxidG = cashboxG.getUxid();

            if(cashboxUxidG.equals(cashboxUxid)) {

                cashbox = cashboxG;
                break;

            }

        }

        return cashbox;

    }

    public void addList(LinkedList<Cashbox> addList) {

        Cashbox cashboxA;

        String cashboxUxidA;

        for (int i=0; i<addList.size(); i++){

            cashboxA = addList.get(i);
            cashboxUxidA = cashboxA.getUxid();

            // Compares against cashboxList, which includes items appended earlier in this loop, so
            // repeats inside addList are dropped.
            if(!this.exists(cashboxUxidA)) {

                cashboxList.add(cashboxA);

            }

        }

        if (addList.size() > 0) notifyDataSetChanged();

    }

    public void addFirst(Cashbox cashbox) {

        // Inserts at index 0 without notifying; the view shows it after the caller's next
        // notifyDataSetChanged.
        cashboxList.addFirst(cashbox);

    }

    @Override
    public int getCount() {
        return cashboxList.size();
    }

    @Override
    public Cashbox getItem(int position) {
        return cashboxList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids are not stable across inserts and deletes.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cashbox cashbox = cashboxList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // Inflated anew for every row; convertView is unused.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);

        txtName.setText(cashbox.getName());
        // Selection lets a marquee-ellipsized name scroll when the row layout sets marquee.
        txtName.setSelected(true);

        return listItem;

    }

}

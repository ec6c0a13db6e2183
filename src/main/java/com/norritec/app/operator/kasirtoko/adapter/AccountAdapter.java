/*
 * Backs a list view of accounts from a public LinkedList, showing each row's email and store name.
 * Lookups, updates, deletes and de-duplicated appends match entries by uxid with linear scans.
 * delete and update call notifyDataSetChanged on every call, and addList calls it when given a
 * non-empty list, while addFirst leaves that to the caller. getCount, getItem and getView all read
 * the same list, so any outside change to it needs a following notifyDataSetChanged to show.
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
import com.norritec.app.operator.kasirtoko.model.Account;

import java.util.LinkedList;

public class AccountAdapter extends ArrayAdapter<Account> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * The caller's list itself, not a copy: the constructor stores the reference it was given.
     */
    public LinkedList<Account> accountList;

    public AccountAdapter(Context context, int layoutListViewItem, LinkedList<Account> accountList) {

        super(context, layoutListViewItem, accountList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.accountList = accountList;
    }

    public void delete(String accountUxid){

        Account account;

        String accountUxidD;

        // Removes every entry with the given uxid. After a removal, i-- makes the loop re-check
        // the same index, which now holds the next element. For [A, B, B] and uxid B, the B at 1
        // is removed and i goes back to 0 then 1, so the second B is removed too. An entry whose
        // uxid is null throws NullPointerException here.
        for (int i=0; i<accountList.size(); i++){

            account = accountList.get(i);
            accountUxidD = account.getUxid();

            if(accountUxidD.equals(accountUxid)) accountList.remove(i--);

        }

        // Notifies even when nothing matched.
        notifyDataSetChanged();

    }

    public void update(Account accountU) {

        Account account;

        String accountUxidD;

        // Replaces only the first entry with the same uxid; with no match the list stays as it
        // was.
        for (int i=0; i<accountList.size(); i++){

            account = accountList.get(i);
            accountUxidD = account.getUxid();

            if(accountUxidD.equals(accountU.getUxid())) {

                accountList.set(i, accountU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    public boolean exists(String accountUxid){

        Account account;

        String accountUxidX;

        boolean exists = false;

        for (int i=0; i<accountList.size(); i++){

            account = accountList.get(i);
            accountUxidX = account.getUxid();

            if(accountUxidX.equals(accountUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Account info(String accountUxid) {

        // Returned unchanged when no uxid matches, so callers get an empty Account rather than
        // null. A match returns the list's own instance, so edits to it change the displayed
        // entry.
        Account account = new Account();
        Account accountG;

        String accountUxidG;

        for (int i=0; i<accountList.size(); i++){

            accountG = accountList.get(i);
            accountUxidG = accountG.getUxid();

            if(accountUxidG.equals(accountUxid)) {

                account = accountG;
                break;

            }

        }

        return account;

    }

    public void addList(LinkedList<Account> addList) {

        Account accountA;

        String accountUxidA;

        // exists scans accountList, which grows as this loop appends, so a uxid repeated within
        // addList is kept only once.
        for (int i=0; i<addList.size(); i++){

            accountA = addList.get(i);
            accountUxidA = accountA.getUxid();

            if(!this.exists(accountUxidA)) {

                accountList.add(accountA);

            }

        }

        // Redraws whenever addList is non-empty, even if every entry was skipped.
        if (addList.size() > 0) notifyDataSetChanged();

    }

    /**
     * Returns null rather than throwing when the list is empty.
     */
    public Account getFirstItem(){

        Account account = null;

        int accountCount = getCount();

        if(accountCount > 0){

            account = accountList.get(0);

        }

        return account;

    }

    public Account getLastItem(){

        Account account = null;

        int accountCount = getCount();

        if(accountCount > 0){

            account = accountList.get(accountCount-1);

        }

        return account;

    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the new first row to appear.
     */
    public void addFirst(Account account) {

        accountList.addFirst(account);

    }

    @Override
    public int getCount() {
        return accountList.size();
    }

    @Override
    public Account getItem(int position) {
        return accountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when entries are inserted or removed before
        // it.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Account account = accountList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // A new row is inflated on every call and convertView is ignored, which is what the
        // suppressed lint check flags. Passing parent with false gives the row the parent's layout
        // params without attaching it.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtEmail = (TextView) listItem.findViewById(R.id.txtEmail);
        TextView txtStoreName = (TextView) listItem.findViewById(R.id.txtStoreName);

        txtEmail.setText(account.getEmail());
        txtStoreName.setText(account.getStoreName());
        // Selecting the TextView lets a marquee ellipsize, if the row layout sets one, scroll a
        // long store name.
        txtStoreName.setSelected(true);

        return listItem;

    }

}

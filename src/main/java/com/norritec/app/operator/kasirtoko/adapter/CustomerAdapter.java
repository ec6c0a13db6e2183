/*
 * Backs a list view of customers, each row showing the real name and phone, from a public
 * LinkedList read directly by getCount, getItem and getView. Customers are matched by uxid: delete
 * removes all matches, update replaces the first, exists and info scan for the first, and addList
 * appends only unseen uxids. delete and update notify the view on every call, and addList does so
 * when its argument is non-empty, while addFirst leaves that to the caller.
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
import com.norritec.app.operator.kasirtoko.model.Customer;

import java.util.LinkedList;

public class CustomerAdapter extends ArrayAdapter<Customer> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * The caller's list object; outside changes appear after notifyDataSetChanged.
     */
    public LinkedList<Customer> customerList;

    public CustomerAdapter(Context context, int layoutListViewItem, LinkedList<Customer> customerList) {

        super(context, layoutListViewItem, customerList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.customerList = customerList;
    }

    public void delete(String customerUxid){

        Customer customer;

        String customerUxidD;

        for (int i=0; i<customerList.size(); i++){

            customer = customerList.get(i);
            customerUxidD = customer.getUxid();

            if(customerUxidD.equals(customerUxid)) {
                // i-- makes the next iteration re-check this index, which now holds the entry
                // after the removed one.
                customerList.remove(i--);
            }

        }

        // Called even when no entry matched.
        notifyDataSetChanged();

    }

    public void update(Customer customerU) {

        Customer customer;

        String customerUxidD;

        for (int i=0; i<customerList.size(); i++){

            customer = customerList.get(i);
            customerUxidD = customer.getUxid();

            // Stops at the first match, so later entries with the same uxid keep their old
            // objects.
            if(customerUxidD.equals(customerU.getUxid())) {

                customerList.set(i, customerU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    /**
     * Linear scan stopping at the first match; an entry with a null uxid throws
     * NullPointerException.
     */
    public boolean exists(String customerUxid){

        Customer customer;

        String customerUxidX;

        boolean exists = false;

        for (int i=0; i<customerList.size(); i++){

            customer = customerList.get(i);
            customerUxidX = customer.getUxid();

            if(customerUxidX.equals(customerUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Customer info(String customerUxid) {

        // Fallback: an empty Customer when the uxid is absent, so callers never get null.
        Customer customer = new Customer();
        Customer customerG;

        String customerUxidG;

        for (int i=0; i<customerList.size(); i++){

            customerG = customerList.get(i);
            customerUxidG = customerG.getUxid();

            if(customerUxidG.equals(customerUxid)) {

                customer = customerG;
                break;

            }

        }

        return customer;

    }

    public void addList(LinkedList<Customer> addList) {

        Customer customerA;

        String customerUxidA;

        for (int i=0; i<addList.size(); i++){

            customerA = addList.get(i);
            customerUxidA = customerA.getUxid();

            // exists also sees customers appended earlier in this loop, so a uxid repeated in
            // addList is added once.
            if(!this.exists(customerUxidA)) {

                customerList.add(customerA);

            }

        }

        // Fires for any non-empty addList, even when every customer was already listed.
        if (addList.size() > 0) notifyDataSetChanged();

    }

    public void addFirst(Customer customer) {

        // Does not notify; call notifyDataSetChanged afterwards.
        customerList.addFirst(customer);

    }

    @Override
    public int getCount() {
        return customerList.size();
    }

    @Override
    public Customer getItem(int position) {
        return customerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and shift as rows are added or removed.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Customer customer = customerList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // A fresh row per call; convertView is not reused, which is what the suppressed lint check
        // flags.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);
        TextView txtPhone = (TextView) listItem.findViewById(R.id.txtPhone);

        txtName.setText(customer.getRealname());
        txtName.setSelected(true);
        // The phone text view is not selected, so only the name can marquee-scroll, if the layout
        // enables it.
        txtPhone.setText(customer.getPhone());

        return listItem;

    }

}

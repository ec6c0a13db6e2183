/*
 * Backs a list view of operators held in a public LinkedList that getCount and getItem read
 * directly. delete, update, exists, info and addList match operators by uxid with linear scans,
 * and all of them except exists, info and addFirst notify the view. Each row shows the operator's
 * real name and username.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Operator;

import java.util.LinkedList;

public class OperatorAdapter extends ArrayAdapter<Operator> {
    /**
     * Used only to obtain the LayoutInflater in getView.
     */
    private Context mContext;
    int layoutListViewItem;
    /**
     * The caller's own list instance; external changes appear after notifyDataSetChanged.
     */
    public LinkedList<Operator> operatorList;

    public OperatorAdapter(Context context, int layout, LinkedList<Operator> list) {
        super(context, layout, list);

        this.mContext = context;
        this.layoutListViewItem = layout;
        this.operatorList = list;
    }

    /**
     * Removes each operator with a matching uxid; i-- re-examines the slot that the next operator
     * shifted into. Notifies even if none matched.
     */
    public void delete (String uxidX) {
        for (int i = 0; i < operatorList.size(); i++) {
            Operator obj = operatorList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) operatorList.remove(i--);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the first operator with the same uxid at its position. Notifies even when no uxid
     * matched and nothing changed.
     */
    public void update (Operator objX) {
        for (int i = 0; i < operatorList.size(); i++) {
            Operator obj = operatorList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                operatorList.set(i, objX);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists (String uxidX) {
        boolean flag = false;
        for (int i = 0; i < operatorList.size(); i++) {
            Operator obj = operatorList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    /**
     * Returns the stored operator on a match, else a new empty Operator, so the result is never
     * null.
     */
    public Operator info (String uxidX) {
        Operator objX = new Operator();
        for (int i = 0; i < operatorList.size(); i++) {
            Operator obj = operatorList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                objX = obj; break;
            }
        }
        return objX;
    }

    /**
     * Skips uxids already present, also repeats within addList. Notifies for any non-empty
     * addList, even if nothing was added.
     */
    public void addList (LinkedList<Operator> addList) {
        for (int i = 0; i < addList.size(); i++) {
            Operator obj = addList.get(i);
            String uxid = obj.getUxid();
            if (!exists(uxid)) operatorList.add(obj);
        }
        if (addList.size() > 0) this.notifyDataSetChanged();
    }

    /**
     * No notification here; the caller must call notifyDataSetChanged for the new first row to
     * show.
     */
    public void addFirst(Operator obj) {
        operatorList.addFirst(obj);
    }

    @Override
    public int getCount() {
        return operatorList.size();
    }

    @Override
    public Operator getItem(int i) {
        return operatorList.get(i);
    }

    /**
     * Position is used as the id, so an id changes when operators ahead of it are added or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Operator obj = operatorList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated for every call and convertView is not reused.
        View listViewItem = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = listViewItem.findViewById(R.id.txtName);
        TextView txtUsername = listViewItem.findViewById(R.id.txtUsername);

        txtName.setText(obj.getRealname());
        // Selecting the name view lets a marquee-ellipsized TextView scroll a long real name.
        txtName.setSelected(true);
        txtUsername.setText(obj.getUsername());

        return listViewItem;
    }
}

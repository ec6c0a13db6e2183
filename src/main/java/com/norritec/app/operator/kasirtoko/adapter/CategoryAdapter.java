/*
 * Backs a list view of categories, showing each one's name, from a public LinkedList that the
 * adapter's count, item and view methods all read. Categories are identified by uxid: delete drops
 * every match, update swaps in the new object at the first match, info returns the first match or
 * a fresh Category, and addList appends only uxids not yet present. delete and update notify the
 * view each time, addList when its argument is non-empty, and addFirst never.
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
import com.norritec.app.operator.kasirtoko.model.Category;

import java.util.LinkedList;

public class CategoryAdapter extends ArrayAdapter<Category> {
    private Context mContext;
    int layoutListViewItem;
    /**
     * Holds the list passed to the constructor, shared with the caller.
     */
    public LinkedList<Category> categoryList;

    public CategoryAdapter(Context context, int layoutListViewItem, LinkedList<Category> categoryList) {

        super(context, layoutListViewItem, categoryList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.categoryList = categoryList;
    }

    public void delete(String categoryUxid){

        Category category;

        String categoryUxidD;

        for (int i=0; i<categoryList.size(); i++){

            category = categoryList.get(i);
            categoryUxidD = category.getUxid();

            // i-- compensates for the index shift after remove, so consecutive matches are all
            // removed.
            if(categoryUxidD.equals(categoryUxid)) categoryList.remove(i--);

        }

        // Notifies even if no category matched.
        notifyDataSetChanged();

    }

    public void update(Category categoryU) {

        Category category;

        String categoryUxidD;

        for (int i=0; i<categoryList.size(); i++){

            category = categoryList.get(i);
            categoryUxidD = category.getUxid();

            // A null uxid on the argument matches nothing, since equals returns false for null; an
            // entry with a null uxid throws NullPointerException.
            if(categoryUxidD.equals(categoryU.getUxid())) {

                categoryList.set(i, categoryU);
                break;

            }

        }

        notifyDataSetChanged();

    }

    public boolean exists(String categoryUxid){

        Category category;

        String categoryUxidX;

        boolean exists = false;

        for (int i=0; i<categoryList.size(); i++){

            category = categoryList.get(i);
            categoryUxidX = category.getUxid();

            if(categoryUxidX.equals(categoryUxid)) {

                exists = true;
                break;

            }

        }

        return exists;

    }

    public Category info(String categoryUxid) {

        // Returned when no uxid matches, so the result is never null.
        Category category = new Category();
        Category categoryG;

        String categoryUxidG;

        for (int i=0; i<categoryList.size(); i++){

            categoryG = categoryList.get(i);
            categoryUxidG = categoryG.getUxid();

            if(categoryUxidG.equals(categoryUxid)) {

                category = categoryG;
                break;

            }

        }

        return category;

    }

    public void addList(LinkedList<Category> addList) {

        Category categoryA;

        String categoryUxidA;

        for (int i=0; i<addList.size(); i++){

            categoryA = addList.get(i);
            categoryUxidA = categoryA.getUxid();

            // Because exists scans categoryList after earlier appends, a uxid repeated in addList
            // is added only once. Each check is a full linear scan.
            if(!this.exists(categoryUxidA)) {

                categoryList.add(categoryA);

            }

        }

        if (addList.size() > 0) notifyDataSetChanged();

    }

    public void addFirst(Category category) {

        // No notifyDataSetChanged call; the caller must trigger the redraw.
        categoryList.addFirst(category);

    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Category getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as id, so it shifts when rows are inserted or removed above.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Category category = categoryList.get(position);

        LayoutInflater mInflater = (LayoutInflater)
                mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View listItem;
        // convertView is ignored and a new row is inflated for each call.
        listItem = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) listItem.findViewById(R.id.txtName);

        txtName.setText(category.getName());
        // Selecting the name lets a marquee ellipsize in the row layout scroll.
        txtName.setSelected(true);

        return listItem;

    }

}

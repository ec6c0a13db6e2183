/*
 * Shows a list dialog pinned to the bottom edge, built from a menu resource. The Builder collects
 * an activity, a title, the resource id and a click listener, then inflates the resource into a
 * throwaway Menu and passes it to the constructor. The constructor keeps only the items that are
 * visible at build time, lays out a title above a ListView of their titles, and stretches the
 * window to full width.
 */
package com.norritec.mybottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog at the bottom of the screen with a title and the visible items of a menu resource.
 * Tapping an item closes the dialog and calls the listener with the item's id as which.
 */
public class BottomSheet extends Dialog {

    BottomSheet(Activity activity, CharSequence title, Menu menu, final DialogInterface.OnClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // items and titles are filled in step, so a list position indexes both; because hidden
        // items are skipped, the click handler maps through items instead of using the menu index.
        final List<MenuItem> items = new ArrayList<MenuItem>();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
                titles.add(menu.getItem(i).getTitle());
            }
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView txtTitle = new TextView(activity);
        txtTitle.setText(title);
        // 16 dp in pixels: at density 2.0 this is 32 px, with half of it (16 px) below the title.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        txtTitle.setPadding(padding, padding, padding, padding / 2);
        layout.addView(txtTitle);

        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // The listener must be set before show(), since it is called here without a null
                // check.
                listener.onClick(BottomSheet.this, items.get(position).getItemId());
            }
        });
        layout.addView(listView);

        setContentView(layout);
        getWindow().setGravity(Gravity.BOTTOM);
        // MATCH_PARENT width spans the bottom edge; WRAP_CONTENT lets the height follow the number
        // of items.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        Activity mActivity;
        CharSequence mTitle;
        /**
         * show() inflates this id, so sheet() must be called before it.
         */
        int mSheet;
        DialogInterface.OnClickListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder sheet(int menuRes) {
            mSheet = menuRes;
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each call builds and shows a new sheet; the returned dialog lets the caller dismiss it.
         */
        public BottomSheet show() {
            // A PopupMenu supplies an empty Menu to inflate the resource into.
            Menu menu = new PopupMenu(mActivity, new View(mActivity)).getMenu();
            mActivity.getMenuInflater().inflate(mSheet, menu);
            BottomSheet bottomSheet = new BottomSheet(mActivity, mTitle, menu, mListener);
            bottomSheet.show();
            return bottomSheet;
        }
    }
}

package com.norritec.mypopup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items shown as a popup menu at a view. A tap calls the listener with the item's
 * position in the list and the item's actionId.
 */
public class MyPopup {

    Context mContext;
    List<MyPopupItem> myPopupItems = new ArrayList<MyPopupItem>();
    OnActionItemClickListener mOnActionItemClickListener;

    public MyPopup(Context context) {
        mContext = context;
    }

    public void addMyPopupItem(MyPopupItem myPopupItem) {
        myPopupItems.add(myPopupItem);
    }

    public void clear() {
        myPopupItems.clear();
    }

    public MyPopupItem getMyPopupItem(int pos) {
        return myPopupItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener onActionItemClickListener) {
        mOnActionItemClickListener = onActionItemClickListener;
    }

    public void show(View anchor) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        // The menu item id is the item's position in the list.
        for (int i = 0; i < myPopupItems.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, i, myPopupItems.get(i).title);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int pos = item.getItemId();
                mOnActionItemClickListener.onItemClick(MyPopup.this, pos, myPopupItems.get(pos).actionId);
                return true;
            }
        });
        popupMenu.show();
    }

    public interface OnActionItemClickListener {
        void onItemClick(MyPopup source, int pos, int actionId);
    }
}

package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.norritec.mymaterial.listener.ListViewListener;

public class ListView extends android.widget.ListView {

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls onUpScrolling while the list moves up, and onDownScrolling once when a downward move
     * shows the last row. It calls it again after the row count changes (a page was added) or
     * after the list has moved up.
     */
    public void setListViewScrollListener(final ListViewListener listener) {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirst = 0;
            int lastTop = 0;
            int lastTotal = -1;
            boolean armed = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                int top = first == null ? 0 : first.getTop();
                boolean down = firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && top < lastTop);
                boolean up = firstVisibleItem < lastFirst || (firstVisibleItem == lastFirst && top > lastTop);
                lastFirst = firstVisibleItem;
                lastTop = top;
                if (totalItemCount != lastTotal) {
                    lastTotal = totalItemCount;
                    armed = true;
                }
                if (up) {
                    armed = true;
                    listener.onUpScrolling();
                } else if (down && armed && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    armed = false;
                    listener.onDownScrolling();
                }
            }
        });
    }
}

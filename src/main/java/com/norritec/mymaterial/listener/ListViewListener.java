package com.norritec.mymaterial.listener;

/** Scroll events of mymaterial's ListView: onDownScrolling when the end of the list is reached. */
public interface ListViewListener {
    void onUpScrolling();

    void onDownScrolling();
}

/*
 * An immutable pair of the value returned on selection and the title shown. The Builder gathers
 * both with chained setters and hands them to the private constructor. ListViewAdapter shows the
 * title and finds a row by its value.
 */
package com.norritec.mymaterial.app;

import android.content.Context;

/** One row of a Select list: the value handed back on selection and the title shown. */
public class ListViewItem {

    private String mValue;
    private String mTitle;

    private ListViewItem(String value, String title) {
        mValue = value;
        mTitle = title;
    }

    public String getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Any field left unset stays null in the built item. A null value makes
     * ListViewAdapter.getPositionFromValue throw when it calls equals on it.
     */
    public static class Builder {
        private String mValue;
        private String mTitle;

        public Builder(Context context) {
        }

        public Builder value(String value) {
            mValue = value;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public ListViewItem build() {
            return new ListViewItem(mValue, mTitle);
        }
    }
}

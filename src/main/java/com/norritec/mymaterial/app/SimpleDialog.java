package com.norritec.mymaterial.app;

import android.content.Context;

/** The plain Dialog of title, content and actions; its Builder is what the forms extend. */
public class SimpleDialog extends Dialog {

    public SimpleDialog(Context context, int styleId) {
        super(context, styleId);
    }

    public static class Builder extends Dialog.Builder {

        public Builder(int styleId) {
            super(styleId);
        }

        @Override
        protected Dialog onBuild(Context context, int styleId) {
            return new SimpleDialog(context, styleId);
        }
    }
}

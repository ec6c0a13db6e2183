/*
 * Wraps AlertDialog.Builder to ask a question with fixed button labels and report the answer
 * through an OnConfirm callback.
 */
package com.norritec.mymaterial.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A yes/no question: YA runs onYes, TIDAK runs onNo; either button closes it. */
public class Confirm {

    public interface OnConfirm {
        void onYes();

        void onNo();
    }

    Context mContext;

    public Confirm(Context context) {
        mContext = context;
    }

    /**
     * Builds and shows a new untitled dialog on each call; onConfirm must be non-null. Back or a
     * tap outside closes it without calling either method, since no cancel listener is set.
     */
    public void open(String message, final OnConfirm onConfirm) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("YA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.onYes();
                    }
                })
                .setNegativeButton("TIDAK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.onNo();
                    }
                })
                .show();
    }
}

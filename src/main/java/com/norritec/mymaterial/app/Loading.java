package com.norritec.mymaterial.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A modal spinner shown while a request runs. show(OnLoading) runs onDismiss when the user
 * cancels it (back key); hide() closes it without a callback.
 */
public class Loading {

    public interface OnLoading {
        void onDismiss();
    }

    Context mContext;
    ProgressDialog mDialog;
    OnLoading mOnLoading;

    public Loading(Context context) {
        mContext = context;
    }

    public void show() {
        show(null);
    }

    public void show(OnLoading onLoading) {
        mOnLoading = onLoading;
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Mohon tunggu...");
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mOnLoading != null) {
                        mOnLoading.onDismiss();
                    }
                }
            });
        }
        mDialog.show();
    }

    public void hide() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}

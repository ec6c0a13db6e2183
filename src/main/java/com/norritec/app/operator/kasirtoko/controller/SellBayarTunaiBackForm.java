/*
 * Shows the change owed on a paid transaction in a dialog whose three buttons hand off to
 * `OnFinish`: PRINT calls `onPrint`, STRUK calls `onShare` and EMAIL calls `onEmail`. The button
 * listeners only invoke the callbacks, and any dismissal of the dialog calls `onClose`. The
 * transaction passed to `open` supplies the displayed cash-back amount.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.StringFunc;

public class SellBayarTunaiBackForm {

    Transaction mTransaction = new Transaction();
    Context mContext;

    public SellBayarTunaiBackForm(Context context) {
        mContext = context;
    }

    public void open(final Transaction transaction, final OnFinish onFinish) {
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                // A stray tap outside the dialog cannot dismiss it and fire `onClose`.
                dialog.setCanceledOnTouchOutside(false);
                TextView txtLabelInfo = (TextView) dialog.findViewById(R.id.txtLabelInfo);
                txtLabelInfo.setText("Uang Kembali");
                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                // Formats the transaction's cash-back value as a USD-style string for display.
                txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack()));

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onPrint();
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onShare();
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFinish.onEmail();
                    }
                });
                // Fires on every dismissal, however the dialog closes, so `onClose` is the single
                // end-of-flow signal.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.onClose();
                    }
                });
            }
        };


        builder.neutralAction("PRINT").positiveAction("STRUK").negativeAction("EMAIL")
                .contentView(R.layout.web_sell_bayar_tunai_back_form);
        builder.build(mContext).show();
    }

    /**
     * The caller implements printing, sharing and emailing; this class only routes button presses
     * to these methods.
     */
    public interface OnFinish {

        void onPrint();

        void onShare();

        void onEmail();

        void onClose();
    }
}

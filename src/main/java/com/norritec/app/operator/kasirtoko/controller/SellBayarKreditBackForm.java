/*
 * Shows a dialog stating how much of a credit payment is still owed, taken from the transaction's
 * cash back, and reports which of its three buttons was pressed. The caller supplies an OnFinish,
 * and each button forwards to one of its methods. Any dismissal of the dialog calls onClose.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.StringFunc;

public class SellBayarKreditBackForm {

    Context mContext;
    /**
     * Overwritten by open before the dialog content is filled in.
     */
    Transaction mTransaction = new Transaction();

    public SellBayarKreditBackForm(Context context) {
        mContext = context;
    }

    public void open(Transaction transaction, final OnFinish onFinish) {

        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Taps outside the dialog do not close it, so a stray touch does not trigger
                // onClose.
                dialog.setCanceledOnTouchOutside(false);

                TextView txtLabelInfo = (TextView) dialog.findViewById(R.id.txtLabelInfo);
                txtLabelInfo.setText("Kekurangan Pembayaran");

                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                // Cash back is negated before formatting. Example: a cash back of -15000.0 is
                // shown as 15000.0, formatted by StringFunc.toStrUSD.
                txtValueInfo.setText( StringFunc.toStrUSD(mTransaction.getCashBack() * -1.0));

                // Button mapping: neutral PRINT calls onPrint, positive STRUK calls onShare and
                // negative EMAIL calls onEmail. None of these handlers dismisses the dialog
                // itself.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        onFinish.onPrint();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        onFinish.onShare();
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        onFinish.onEmail();
                    }
                });

                // Fires whenever the dialog is dismissed, so onClose is the caller's signal that
                // the dialog has gone.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        onFinish.onClose();
                    }
                });
            }
        };

        builder.neutralAction("PRINT").positiveAction("STRUK").negativeAction("EMAIL").contentView(R.layout.web_sell_bayar_kredit_back_form);
        builder.build(mContext).show();
    }

    /**
     * Callbacks for the three actions, plus onClose for dismissal.
     */
    public interface OnFinish {
        public void onEmail();
        public void onShare();
        public void onPrint();
        public void onClose();
    }
}

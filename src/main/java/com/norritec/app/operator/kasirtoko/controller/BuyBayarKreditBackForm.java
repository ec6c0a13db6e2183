/*
 * Shows the amount still owed on a purchase paid partly on credit, taken from the transaction's
 * cash back, and offers print, receipt and email actions. The dialog does none of these itself:
 * each button calls one OnFinish method, and any dismissal calls onClose, so the caller decides
 * what happens.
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

public class BuyBayarKreditBackForm {
    Context mContext;
    /**
     * Replaced by the transaction given to each open call.
     */
    Transaction mTransaction = new Transaction();
    public BuyBayarKreditBackForm(Context context) {
        this.mContext = context;
    }

    public void open(final Transaction transaction, final OnFinish onFinish) {
        mTransaction = transaction;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Outside taps cannot close the dialog, so a stray tap cannot fire onClose.
                dialog.setCanceledOnTouchOutside(false);
                TextView txtLabelInfo = (TextView) dialog.findViewById(R.id.txtLabelInfo);
                txtLabelInfo.setText("Kekurangan Pembayaran");
                TextView txtValueInfo = (TextView) dialog.findViewById(R.id.txtValueInfo);
                // A shortfall is stored as negative change, so it is negated for display. For
                // example, a cash back of -2500 is shown through toStrUSD as 2,500.
                txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack() * -1));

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
                // Runs on every dismissal, whatever causes it, so the caller gets onClose exactly
                // once per dismissal.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onFinish.onClose();
                    }
                });
            }
        };
        // PRINT in the neutral slot calls onPrint, STRUK in the positive slot calls onShare, and
        // EMAIL in the negative slot calls onEmail.
        builder.neutralAction("PRINT");
        builder.positiveAction("STRUK");
        builder.negativeAction("EMAIL");
        builder.contentView(R.layout.web_buy_bayar_kredit_back_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Supplied by the caller: the three button methods map to the print, receipt and email
     * buttons, and onClose follows any dismissal.
     */
    public interface OnFinish {
        public void onShare();
        public void onPrint();
        public void onEmail();
        public void onClose();
    }
}

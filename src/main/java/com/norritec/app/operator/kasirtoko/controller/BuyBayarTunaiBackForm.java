/*
 * Shows the change owed after a cash purchase and passes each of the dialog's three buttons, and
 * its dismissal, to an OnFinish callback. open reads the cash-back value from the given
 * transaction, and the caller decides what printing, sharing, emailing and closing do.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.StringFunc;

public class BuyBayarTunaiBackForm {
    Context mContext;
    Transaction mTransaction = new Transaction();

    public BuyBayarTunaiBackForm(Context _context) {
        mContext = _context;
    }

    public void open(final Transaction _transaction, final OnFinish _onFinish) {
        // Keeps the caller's object; only getCashBack is read from it.
        mTransaction = _transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog _dialog) {
                _dialog.layoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
                // Touching outside does not close the dialog, so it ends only through the dialog's
                // own dismissal paths, each of which reaches onClose.
                _dialog.setCanceledOnTouchOutside(false);

                TextView txtLabelInfo = (TextView) _dialog.findViewById(R.id.txtLabelInfo);
                txtLabelInfo.setText("Uang Kembali");

                TextView txtValueInfo = (TextView) _dialog.findViewById(R.id.txtValueInfo);
                // Formats the transaction's change amount with StringFunc.toStrUSD.
                txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack()));

                _dialog.neutralActionClickListener(new View.OnClickListener() { //print
                    @Override
                    public void onClick(View _view) {
                        _onFinish.onPrint();
                    }
                });

                // The positive button is labelled "STRUK" and goes to onShare, not to a print or
                // close action.
                _dialog.positiveActionClickListener(new View.OnClickListener() { //share
                    @Override
                    public void onClick(View _view) {
                        _onFinish.onShare();
                    }
                });

                // The negative button goes to onEmail, not to a cancel action.
                _dialog.negativeActionClickListener(new View.OnClickListener() { //email
                    @Override
                    public void onClick(View _view) {
                        _onFinish.onEmail();
                    }
                });

                // Runs on every dismissal, whatever the cause, so onClose is the single place for
                // follow-up work after the dialog closes.
                _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        _onFinish.onClose();
                    }
                });
            }
        };
        builder.neutralAction("PRINT");
        builder.positiveAction("STRUK");
        builder.negativeAction("EMAIL");
        builder.contentView(R.layout.web_buy_bayar_tunai_back_form);
        builder.build(mContext).show();

    }

    /**
     * The caller supplies all four actions; every method must be implemented, because each one is
     * invoked from this dialog.
     */
    public interface OnFinish {
        void onPrint();
        void onShare();
        void onEmail();
        void onClose();
    }
}

/*
 * Turns a finished transaction and its cart lines into receipt text through
 * MainActivity.receiptText, using the stored login detail and a width of printDigit. The text is
 * shown in a dialog with a close button and a share button. Share writes the transaction and carts
 * into AppSettings and then broadcasts a SHARE/TRANSACTION AppMessage. Any dismissal reports back
 * through OnStruk.onClose.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.MainActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Shows the receipt (struk) of a finished transaction as monospaced text, in the 32 columns of
 * MainActivity.receiptText that MainActivity.transactionShare shares.
 */
public class ReceiptForm {

    Context mContext;
    AppSettings appSettings;
    /**
     * Stays a blank LoginDetail when no login has been stored.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Column width passed to receiptText.
     */
    int printDigit = 32;

    public ReceiptForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        // "false" is the marker for no saved login; any other value is parsed as a LoginDetail.
        // This runs once, so a login saved after construction is not picked up.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
    }

    public void open(final Transaction transaction, final LinkedList<Cart> cartList, final OnStruk onStruk) {
        // The text is fixed before the dialog opens. SHARE, by contrast, serializes transaction
        // and cartList at click time, so it sees any later changes to them.
        final String text = MainActivity.receiptText(loginDetail, transaction, cartList, printDigit);

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The dialog sizes itself to the receipt text.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView txtReceipt = (TextView) dialog.findViewById(R.id.txtReceipt);
                txtReceipt.setText(text);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing also fires the dismiss listener below, so onClose still runs.
                        dialog.dismiss();
                    }
                });
                // SHARE hands the receipt to MainActivity.transactionShare, which reads the same
                // stored keys as the exports.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both keys are written before the message is sent, so the receiver finds
                        // the current data. Each press overwrites them, and the dialog stays open.
                        appSettings.saveString("transaction", transaction.getString());
                        JSONArray cartArray = new JSONArray();
                        for (int i = 0; i < cartList.size(); i++) {
                            // Each cart becomes one array element through toJSON, in list order.
                            cartArray.put(cartList.get(i).toJSON());
                        }
                        appSettings.saveString("carts", cartArray.toString());
                        AppMessage appMessage = new AppMessage();
                        appMessage.setType("SHARE");
                        appMessage.setName("TRANSACTION");
                        new AppMessageSender(mContext).send(appMessage);
                    }
                });
                // onClose runs on every dismissal, whatever caused it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onStruk.onClose();
                    }
                });
            }
        };
        // The positive action is TUTUP and closes the dialog; the negative action is SHARE. The
        // content layout must contain txtReceipt.
        builder.positiveAction("TUTUP").negativeAction("SHARE").contentView(R.layout.web_receipt_form);
        builder.build(mContext).show();
    }

    /**
     * Callback through which the caller learns that the receipt dialog has closed.
     */
    public interface OnStruk {
        void onClose();
    }
}

/*
 * Shows a dialog for setting a sale's tax percentage, and saves it by posting it to the server's
 * sell/tax_update/ endpoint. open() prefills the percent from the given transaction, and the save
 * button sends one request at a time, guarded by onProcess. On success it writes the parsed
 * percent into that transaction, then rebuilds the transaction and cart list from the JSON reply
 * and hands both to OnTax before closing the dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the same request and busy-flag flow as the shipping form, with a single field and no
 * clear button.
 */
public class SellTaxForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * True while a save request is in flight. It is cleared on success, on failure, when the
     * loading indicator is dismissed, on BATAL and at the start of each open().
     */
    boolean onProcess = false;

    Transaction mTransaction = new Transaction();
    /**
     * The same list object is reused for the life of the instance: it is cleared and refilled on
     * each successful save and passed to the callback.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    public SellTaxForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }
    /**
     * Returns as soon as the dialog is shown; onTax runs later, and only when the reply parses
     * with both keys present.
     */
    public void open(final Transaction transaction, final OnTax onTax){
        onProcess = false;
        // Holds the caller's object itself. The tax set on save is written to it only after
        // the server accepts it.
        mTransaction = transaction;
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionTaxPercent = (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);
                String taxValue = "10";
                // A stored percent of zero or less falls back to the default; for example 0 shows
                // "10", while 11 shows toStr(11).
                if(mTransaction.getTaxPercent() > 0){
                    taxValue = StringFunc.toStr(mTransaction.getTaxPercent());
                }
                edtTransactionTaxPercent.setText(taxValue);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            // The parsed value is stored on success only, but the request sends the
                            // raw trimmed text.
                            final double editedTaxPercent = StringFunc.toDbl(edtTransactionTaxPercent.getText().toString().trim());

                            // A tap during an in-flight request ends here without sending
                            // anything.
                            if(!onProcess) {
                                onProcess = true;

                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                params.put("tax_percent", edtTransactionTaxPercent.getText().toString().trim());

                                // The path is appended directly to the stored URL, so that setting
                                // must end with a slash.
                                myClient.post(serverUrl + "sell/tax_update/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // Dismissing the indicator clears the busy flag while the
                                        // request may still be running.
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess = false;
                                            }
                                        });
                                    }
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        onProcess = false;
                                        loading.hide();
                                        // Written to the caller's transaction before the reply is
                                        // parsed, so it is kept even when parsing fails below.
                                        mTransaction.setTaxPercent(editedTaxPercent);
                                        String responseStr = new String(response);
                                        JSONObject responseJson;
                                        try {
                                            responseJson = new JSONObject(responseStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan pajak", Toast.LENGTH_SHORT).show();
                                            // A reply that is not a JSON object closes the dialog
                                            // without calling onTax.
                                            dialog.dismiss();
                                            return;
                                        }
                                        try{
                                            // A missing "transaction" or "carts" key skips the
                                            // callback, and the dialog stays open.
                                            String transactionInfoStr = responseJson.getString("transaction");
                                            // From here mTransaction refers to the server's copy,
                                            // not the caller's object.
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = responseJson.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);
                                            // Cleared first, so an unreadable cart entry leaves
                                            // only the carts read before it.
                                            mCartList.clear();
                                            if(cartArray.length() > 0){
                                                for(int i = 0; i < cartArray.length(); i++){
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }
                                            }
                                            onTax.onResponse(mTransaction, mCartList);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan pajak", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });

                            }

                        }

                    }
                });
                // Closes without a request; the transaction's tax is untouched unless an earlier
                // request later succeeds.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Unlike the shipping form, focus with select-all is applied regardless of the
                // transaction's status.
                edtTransactionTaxPercent.setSelectAllOnFocus(true);
                edtTransactionTaxPercent.requestFocus();

            }
        };
        // contentView names the layout that must hold edtTransactionTaxPercent.
        builder.title("Pajak")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_tax_form);
        builder.build(mContext).show();
    }

    /**
     * Called once per successful save with the newly parsed transaction and the form's shared cart
     * list.
     */
    public interface OnTax{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}

/*
 * Lets the user edit a transaction's tax percentage in a dialog and posts the entered value to the
 * configured server's "buy/tax_update/" endpoint. open() stores the given transaction, builds the
 * dialog and prefills the field. The save button starts at most one request at a time, guarded by
 * the onProcess flag. On a 200 reply, the body's "transaction" and "carts" are parsed into
 * mTransaction and mCartList and handed to the OnTax callback before the dialog closes. Both
 * fields live on the instance, so repeated calls to open() reuse the same cart list.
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

public class BuyTaxForm {
    Context mContext;
    AppSettings appSettings;
    /**
     * Set when a save request is launched and cleared on success, failure, loading dismissal or
     * cancel; while it is set, further taps on save do nothing.
     */
    boolean onProcess;

    Loading loading;

    public BuyTaxForm(Context context) {
        mContext= context;
        loading= new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    Transaction mTransaction = new Transaction();
    /**
     * Cleared and refilled on each successful reply, so every onTax call receives this same list
     * object.
     */
    LinkedList<Cart> mCartList= new LinkedList<>();

    /**
     * Receives the server's updated transaction and its carts after a successful save.
     */
    public interface OnTax {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Resets the request guard so a new dialog always accepts its first save, and keeps the
     * caller's transaction so the new percent can be written onto it.
     */
    public void open(Transaction transaction, final OnTax onTax) {
        onProcess= false;
        mTransaction= transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionTaxPercent= (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);
                // Fallback shown when the transaction's percent is zero or negative; a transaction
                // at 0 shows "10", one at 11.5 shows StringFunc.toStr(11.5).
                String strTaxPercent= "10";

                if (mTransaction.getTaxPercent() > 0) {
                    strTaxPercent= StringFunc.toStr(mTransaction.getTaxPercent());
                }

                edtTransactionTaxPercent.setText(strTaxPercent);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl= appSettings.getString("serverUrl", "");
                        // With no server URL stored, the tap does nothing and the dialog stays
                        // open.
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // The parsed value is set on the caller's transaction only on success,
                            // but the request sends the raw trimmed text. On success the held
                            // transaction is then replaced by the server's.
                            final double editedTaxPercent= StringFunc.toDbl(edtTransactionTaxPercent.getText().toString().trim());

                            if (!onProcess) {
                                onProcess= true;
                                // Start Ajax
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                new PersistentCookieStore(mContext);

                                RequestParams rp = new RequestParams();
                                rp.put("tax_percent", edtTransactionTaxPercent.getText().toString().trim());

                                // The path is appended directly to serverUrl, so a stored value
                                // ending in "/" yields ".../buy/tax_update/".
                                myClient.post(serverUrl + "buy/tax_update/", rp, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // called before request is started
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess= false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        onProcess= false;
                                        loading.hide();
                                        // Runs before the body is parsed, so the caller's
                                        // transaction keeps the new percent even when the reply
                                        // turns out malformed.
                                        mTransaction.setTaxPercent(editedTaxPercent);

                                        // called when response HTTP status is "200 OK"
                                        String responseResult = new String(response);

                                        JSONObject jsonResponse;

                                        // A body that is not a JSON object shows a toast and
                                        // closes the dialog without calling onTax.
                                        try {
                                            jsonResponse = new JSONObject(responseResult);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan pajak", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            return;
                                        }

                                        try {
                                            String transactionStr = jsonResponse.getString("transaction");

                                            // From here the instance holds the server's
                                            // transaction instead of the caller's object.
                                            mTransaction = new Transaction(transactionStr);

                                            String cartArrayString = jsonResponse.getString("carts");
                                            JSONArray cartJSONArray = new JSONArray(cartArrayString);
                                            // Cleared before parsing, so an empty "carts" array
                                            // yields an empty list. If a cart fails to parse
                                            // partway through, the list keeps the carts parsed up
                                            // to that point.
                                            mCartList.clear();
                                            if (cartJSONArray.length()>0) {
                                                for (int i = 0; i < cartJSONArray.length(); i++) {
                                                    String cartObjectString = cartJSONArray.getString(i);
                                                    Cart cart = new Cart(cartObjectString);

                                                    mCartList.add(cart);
                                                }
                                            }

                                            // Reached only if both "transaction" and every cart
                                            // parse. Otherwise onTax is skipped and the dialog
                                            // stays open so the user can retry.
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
                                        // Only the guard and the loader are reset; no message is
                                        // shown and the dialog stays open for another try.
                                        onProcess= false;

                                        loading.hide();
                                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                    }
                                });
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared so the next open() or save is not blocked.
                        onProcess= false;
                        dialog.dismiss();
                    }
                });

                // Selecting the whole prefilled value lets typing replace it at once.
                edtTransactionTaxPercent.setSelectAllOnFocus(true);
                edtTransactionTaxPercent.requestFocus();
            }
        };

        // The layout must contain edtTransactionTaxPercent, which onBuildDone looks up.
        builder.title("Pajak").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_tax_form);
        builder.build(mContext).show();
    }
}

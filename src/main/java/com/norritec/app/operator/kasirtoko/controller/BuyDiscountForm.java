/*
 * Shows a small dialog where the user edits the discount of the current purchase and saves it to
 * the server. open() prefills the field from the given Transaction, and the save button posts the
 * text to buy/discount_update/. A successful reply replaces mTransaction and refills mCartList,
 * which are passed to the caller's OnDiscount before the dialog closes. onProcess blocks a second
 * save while one is running. It is cleared when the request ends, when the loading view is
 * dismissed, or when the dialog is cancelled.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class BuyDiscountForm {

    /**
     * Set by open() and replaced again by each successful save with the server's version.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Refilled in place on each save, so the caller receives the same list object every time. A
     * later save changes the contents of a list the caller still holds.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();
    Context mContext;
    /**
     * Set when a save request starts; while it is true, further taps on SIMPAN send nothing.
     */
    boolean onProcess = false;
    AppSettings appSettings;
    Loading loading;

    public BuyDiscountForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public interface OnDiscount {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Resets onProcess, so a save left unfinished by an earlier opening does not block this one.
     */
    public void open(Transaction transaction, final OnDiscount onDiscount) {
        onProcess = false;
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);
                // A transaction with no discount yet (value 0 or less) opens with 5 in the field;
                // a positive stored value is shown instead, converted with StringFunc.toStr.
                String discountValue = "5";
                if (mTransaction.getDiscountValue() > 0) {
                    discountValue = StringFunc.toStr(mTransaction.getDiscountValue());
                }
                edtTransactionDiscountValue.setText(discountValue);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // The local transaction takes the typed value only when the request
                            // succeeds, not if onProcess skips the request or it fails. The server
                            // receives the raw trimmed text, not the parsed number.
                            final double editedDiscountValue = StringFunc.toDbl(edtTransactionDiscountValue.getText().toString().trim());
                            if (!onProcess) {
                                onProcess = true;
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                params.put("discount_value", edtTransactionDiscountValue.getText().toString().trim());
                                myClient.post(serverUrl + "buy/discount_update/", params, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onStart() {
                                        // called before request is started
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                // If the loading view reports a dismissal, the form
                                                // is freed for another save even while the request
                                                // may still be running.
                                                onProcess = false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                        onProcess = false;
                                        loading.hide();
                                        // Set before parsing. It lasts only when the reply cannot
                                        // be parsed into a new Transaction, because a readable
                                        // reply replaces mTransaction below.
                                        mTransaction.setDiscountValue(editedDiscountValue);

                                        String responseStr = new String(responseBody);
                                        JSONObject responseJson = null;

                                        try {
                                            responseJson = new JSONObject(responseStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // An unreadable reply still closes the dialog, with a
                                            // failure message and no callback.
                                            Toast.makeText(mContext, "Gagal menyimpan diskon", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            return;
                                        }

                                        try {
                                            String transactionInfoStr = responseJson.getString("transaction");
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = responseJson.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);
                                            // Cleared only after the transaction key was read, so
                                            // a reply missing that key leaves the previous cart
                                            // list untouched.
                                            mCartList.clear();
                                            if (cartArray.length() > 0) {
                                                for (int i = 0; i < cartArray.length(); i++) {
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }
                                            }

                                            // The callback receives the server's transaction and
                                            // its refreshed cart lines.
                                            onDiscount.onResponse(mTransaction, mCartList);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan diskon", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Not reached after a JSONException above, so the dialog
                                        // stays open when the callback was skipped.
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                        // A failed request frees the form for another try and
                                        // keeps the dialog open with the typed value.
                                        onProcess = false;
                                        loading.hide();
                                    }

                                });
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling closes the dialog without waiting; a request already sent is
                        // not cancelled here.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets the first keystroke replace the prefilled value.
                edtTransactionDiscountValue.setSelectAllOnFocus(true);
                edtTransactionDiscountValue.requestFocus();
            }
        };
        builder.title("Diskon")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_discount_transaction_form);

        builder.build(mContext).show();
    }

}

/*
 * Shows a small dialog for editing a sale's discount, posts the entered value to the server and
 * passes the server's updated transaction and cart list back through OnDiscount. open() remembers
 * the transaction and prefills the field. The save button sends one request at a time, guarded by
 * onProcess, which the request callbacks, the loading overlay's dismissal and the cancel button
 * all reset. The dialog closes after a full success or an unparseable reply, but stays open when
 * the reply lacks the expected fields.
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

public class SellDiscountForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * Until a reply is parsed this is the caller's own object, so the setDiscountValue call in
     * onSuccess changes the caller's transaction.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The same list instance is cleared, refilled and handed to the callback on each successful
     * save, so a caller that keeps it also sees the carts of later saves.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();

    public SellDiscountForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public interface OnDiscount {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    /**
     * Blocks a second post while one is in flight; reset on open, on cancel, on any reply and when
     * the loading overlay is dismissed.
     */
    boolean onProcess = false;

    public void open(Transaction transaction, final OnDiscount onDiscount) {
        onProcess = false;
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);

                // Prefill: 5 when the transaction has no positive discount, else its current
                // value. Example: a discount of 0 shows 5, and a discount of 10 shows 10 as
                // StringFunc formats it.
                String discountValue = "5";
                if (mTransaction.getDiscountValue() > 0) {
                    discountValue = StringFunc.toStr(mTransaction.getDiscountValue());
                }
                edtTransactionDiscountValue.setText(discountValue);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        // With no server URL the save button does nothing and the dialog stays
                        // open.
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // The local transaction is updated only when the post succeeds, not if
                            // it is skipped or fails.
                            final double editedDiscountValue = StringFunc.toDbl(edtTransactionDiscountValue.getText().toString().trim());

                            if (!onProcess) {
                                onProcess = true;
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                // The raw trimmed text is posted, not the parsed double read above.
                                params.put("discount_value", edtTransactionDiscountValue.getText().toString().trim());

                                myClient.post(serverUrl + "sell/discount_update/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // Dismissing the overlay clears the guard, so the user can
                                        // save again even before this request returns.
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess = false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        onProcess = false;
                                        loading.hide();
                                        // Set before parsing, so the caller's transaction keeps
                                        // the edited value even when the body cannot be read; a
                                        // parsed server transaction then replaces mTransaction.
                                        mTransaction.setDiscountValue(editedDiscountValue);

                                        String responseStr = new String(bytes);
                                        JSONObject responseJson = null;
                                        try {
                                            responseJson = new JSONObject(responseStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan diskon", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            return;
                                        }

                                        String transactionInfoStr;
                                        try {
                                            // If "transaction" parses but "carts" does not,
                                            // mTransaction is already the new object, yet the
                                            // callback is not called and the dialog stays open.
                                            transactionInfoStr = responseJson.getString("transaction");
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = responseJson.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);

                                            // Cleared only after the transaction field has parsed;
                                            // a failure inside the loop leaves the list partly
                                            // filled.
                                            mCartList.clear();
                                            if (cartArray.length() > 0) {
                                                for (int n = 0; n < cartArray.length(); n++) {
                                                    String cartStr = cartArray.getString(n);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }
                                            }

                                            onDiscount.onResponse(mTransaction, mCartList);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan diskon", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        // The dialog stays open with its text, so the user can try
                                        // again.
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
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets typing replace the prefilled value.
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

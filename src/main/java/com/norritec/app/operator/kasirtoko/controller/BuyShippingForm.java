/*
 * Shows a dialog for entering the shipping cost of a purchase, saves it to the server and hands
 * back the refreshed transaction and cart lines. edit prefills the cost field from the
 * transaction, falling back to a fixed default, and shows the transaction weight read-only. The
 * save button posts the field text to buy/shipping_update/ under the stored serverUrl. The reply
 * handler parses the transaction and carts, runs the OnShipping callback and closes the dialog.
 * Meanwhile the shared onProcess flag ignores repeat taps during a save.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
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

public class BuyShippingForm {

    /**
     * Receives the transaction parsed from the reply and its cart lines. It is not called when the
     * reply is not JSON or lacks either key.
     */
    public interface OnShipping {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    Transaction mTransaction = new Transaction();
    /**
     * One list instance, cleared and refilled on each successful save and passed to the callback
     * each time.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();

    /**
     * Set when a save request starts. It is cleared on success, on failure, when the loading
     * overlay is dismissed, or on cancel.
     */
    boolean onProcess = false;

    public BuyShippingForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void edit(Transaction transaction, final OnShipping onShipping){
        // Reset so that a flag left from an earlier dialog of the same form does not block this
        // one.
        onProcess = false;
        // Holds the caller's object, so setShippingCost on success changes the caller's
        // transaction.
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionShippingCost = (EditText) dialog.findViewById(R.id.edtTransactionShippingCost);
                // Used when the transaction's cost is zero or negative, so the field never opens
                // at zero. For example, a cost of 0.0 shows this default, while 15000.0 shows that
                // amount.
                String strSrvCostUSD = "10000";
                if (mTransaction.getShippingCost() > 0.0){
                    strSrvCostUSD = StringFunc.toStr(mTransaction.getShippingCost());
                }

                // The watcher is attached before setText, so the prefilled value passes through it
                // too.
                edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
                edtTransactionShippingCost.setText(StringFunc.toStrUSD(strSrvCostUSD));

                TextView txtTransactionWeight = (TextView) dialog.findViewById(R.id.txtTransactionWeight);
                // The weight is for display only: the view is disabled and the value is not sent
                // with the save.
                txtTransactionWeight.setText(StringFunc.toStr(mTransaction.getWeight(), 2) + " gr");
                txtTransactionWeight.setEnabled(false);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        // Without a configured server the tap does nothing and the dialog stays
                        // open.
                        if (TextUtils.isEmpty(serverUrl)){
                            return;
                        }

                        // The parsed cost goes into the caller's transaction only on success, so it
                        // stays unchanged if the request fails. The server receives the field text
                        // as typed, not this parsed number.
                        final double editedShippingCost = StringFunc.strUSDToDbl(edtTransactionShippingCost.getText().toString().trim());

                        // UPDATE DATA
                        if (!onProcess){
                            onProcess = true;

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            params.put("shipping_cost", edtTransactionShippingCost.getText().toString().trim());

                            myClient.post(serverUrl + "buy/shipping_update/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // Dismissing the overlay clears the flag, so save can be
                                    // tapped again before the reply arrives.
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
                                    // Set before parsing, so the caller's transaction takes the
                                    // new cost even when the reply is not JSON.
                                    mTransaction.setShippingCost(editedShippingCost);
                                    String result = new String(response);
                                    JSONObject respJson = null;
                                    try {
                                        respJson = new JSONObject(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Gagal menyimpan pengiriman", Toast.LENGTH_SHORT).show();
                                        // Unlike a malformed "transaction" or "carts", a body that
                                        // is not JSON closes the dialog, and the callback is
                                        // not run.
                                        dialog.dismiss();
                                        return;
                                    }

                                    // If "transaction" or "carts" is missing or malformed, the
                                    // callback is skipped and the dialog stays open.
                                    try {
                                        String mTransactionResult = respJson.getString("transaction");
                                        // Replaces the caller's object for the callback; the cost
                                        // set above stays on the old object.
                                        mTransaction = new Transaction(mTransactionResult);

                                        String mCartListResult = respJson.getString("carts");
                                        JSONArray jsonArray = new JSONArray(mCartListResult);

                                        // Cleared before refilling so earlier lines do not remain;
                                        // an empty array yields an empty list.
                                        mCartList.clear();
                                        if (jsonArray.length() > 0){
                                            for (int i=0; i<jsonArray.length(); i++){
                                                String cartResult = jsonArray.getString(i);
                                                Cart cart = new Cart(cartResult);
                                                mCartList.add(cart);
                                            }
                                        }
                                        onShipping.onResponse(mTransaction, mCartList);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Gagal menyimpan pengiriman", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    onProcess = false;
                                    // A failed request shows no message and keeps the dialog open
                                    // with the entered cost.
                                    loading.hide();
                                }
                            });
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

                // With select-all on focus and focus requested, typing replaces the prefilled cost
                // instead of adding to it.
                edtTransactionShippingCost.setSelectAllOnFocus(true);
                edtTransactionShippingCost.requestFocus();
            }
        };

        builder.title("Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_buy_shipping_form);

        builder.build(mContext).show();
    }

}

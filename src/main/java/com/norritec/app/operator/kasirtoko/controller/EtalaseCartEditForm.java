/*
 * Opens a dialog for editing one cart line's amount and note and posts them, together with the
 * displayed name and sale price, to sell/cart_update/. The caller's Cart is changed only in
 * onSuccess, where the edited values are copied into it. The same handler then rebuilds the
 * transaction and the full cart list from the response and hands them to OnEdit.onResponse. An
 * onProcess flag set on tap, and cleared on response, failure, invalid input, overlay dismissal or
 * cancel, stops a second save while one is pending.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.norritec.myutils.StringFunc.strUSDToDbl;
import static com.norritec.myutils.StringFunc.toDbl;
import static com.norritec.myutils.StringFunc.toStr;
import static com.norritec.myutils.StringFunc.toStrUSD;

public class EtalaseCartEditForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Replaced by the caller's Cart on every open. The loop in onSuccess declares a local of the
     * same name, so this field still points at the edited cart.
     */
    Cart mCart = new Cart();
    /**
     * Replaced with a new Transaction built from each successful response.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The same list object is cleared and refilled on every successful save. A caller that keeps
     * the list it received will see it change on the next save.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    public interface OnEdit{
        /**
         * Receives the rebuilt transaction and the complete cart list, not only the edited line.
         */
        public abstract void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }
    public EtalaseCartEditForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final Cart cart, final OnEdit onEdit){
        // Loaded again on each open. When the stored value is "false", the previous LoginDetail is
        // kept: either the empty one from construction or the one from an earlier open.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
        onProcess = false;
        // Kept by reference, so the setters write into the caller's Cart once the server accepts
        // the save.
        mCart = cart;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());
                // The name field is disabled, so editedName is always the name shown at open.
                edtCartProductName.setEnabled(false);

                final EditText edtCartAmount = (EditText)dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(toStr(mCart.getAmount()));

                final TextView txtCartProductUnit = (TextView)dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductSalePrice = (EditText)dialog.findViewById(R.id.edtCartProductSalePrice);
                // The watcher is attached before setText, so the initial price text also passes
                // through NumberUSDTextWatcher.
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                edtCartProductSalePrice.setText(toStrUSD(mCart.getProductSalePrice()));

                final EditText edtCartNote = (EditText)dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                // The price field is disabled after it has been filled, so the price sent is the
                // one displayed at open.
                edtCartProductSalePrice.setEnabled(false);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (TextUtils.isEmpty(serverUrl)) return;

                        // Fields are read into locals and copied into the cart only on success, so
                        // the caller's Cart is left unchanged when the save is refused or fails.
                        final String editedName = edtCartProductName.getText().toString().trim();
                        final double editedAmount = toDbl(edtCartAmount.getText().toString().trim());
                        final double editedSalePrice =
                                strUSDToDbl(edtCartProductSalePrice.getText().toString().trim());
                        final String editedNote = edtCartNote.getText().toString().trim();

                        // The flag is taken before validation. The invalid branch below releases
                        // it, so rejected input does not lock the form.
                        if (!onProcess){
                            onProcess = true;
                        }
                        else{
                            return;
                        }

                        // Both values must be above 0. An amount of 0, or a parsed price of 0,
                        // skips the request silently.
                        Boolean isValid = editedAmount > 0 && editedSalePrice > 0;

                        if (isValid){
                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                            RequestParams params = new RequestParams();
                            params.put("cart_uxid", mCart.getUxid());
                            params.put("cart_product_name", editedName);
                            // Price and amount are sent as field text rather than as the parsed
                            // editedSalePrice and editedAmount.
                            params.put("cart_product_sale_price", edtCartProductSalePrice.getText().toString().trim());
                            params.put("cart_amount", edtCartAmount.getText().toString().trim());
                            params.put("cart_note", editedNote);

                            myClient.post(serverUrl + "sell/cart_update/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // Unlike DiscountForm, dismissing the overlay clears onProcess
                                    // here, which allows another tap while this request is still
                                    // pending.
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    // Runs for any HTTP success, before the body is checked. The
                                    // cart is therefore updated even when the body turns out not
                                    // to be JSON or lacks the expected keys.
                                    onProcess = false;
                                    loading.hide();
                                    mCart.setProductName(editedName);
                                    mCart.setAmount(editedAmount);
                                    mCart.setProductSalePrice(editedSalePrice);
                                    mCart.setNote(editedNote);
                                    String jResponseText = new String(bytes);
                                    JSONObject mJSON;
                                    try {
                                        mJSON = new JSONObject(jResponseText);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // With a non-JSON body the dialog is closed and onEdit is
                                        // never called, although the cart has already been
                                        // updated.
                                        dialog.dismiss();
                                        return;
                                    }

                                    // A missing or malformed transaction or carts entry skips
                                    // onEdit, and the dialog stays open.
                                    try{
                                        String transactionStr = mJSON.getString("transaction");
                                        mTransaction = new Transaction(transactionStr);

                                        String cartsStr = mJSON.getString("carts");
                                        JSONArray cartsJSON = new JSONArray(cartsStr);
                                        mCartList.clear();
                                        // An empty "carts" array leaves the list empty, and
                                        // onResponse is still called with it.
                                        if (cartsJSON.length() > 0){
                                            for (int x=0; x < cartsJSON.length(); x++) {
                                                String cartStr = cartsJSON.getString(x);
                                                Cart mCart = new Cart(cartStr);
                                                mCartList.add(mCart);
                                            }
                                        }
                                        // The callback runs before dismissal, with the rebuilt
                                        // transaction and list.
                                        onEdit.onResponse(mTransaction,mCartList);
                                    }
                                    catch (JSONException e){
                                        e.printStackTrace();
                                        return;
                                    }
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                    // On failure the cart stays unchanged and the dialog stays
                                    // open for a retry, with no message shown.
                                    onProcess = false;
                                    loading.hide();
                                }
                            });
                        }
                        else{
                            onProcess = false;
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel frees the flag and closes the dialog. A request already sent
                        // still completes, and its success still updates the cart and calls
                        // onEdit.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Focus starts on the amount field with its text selected, so typing replaces the
                // current amount.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };

        builder.title("Edit Belanja")
                .positiveAction("SIMPAN")
                .negativeAction("TUTUP")
                .contentView(R.layout.etalase_cart_edit_form);
        builder.build(mContext).show();

    }
}

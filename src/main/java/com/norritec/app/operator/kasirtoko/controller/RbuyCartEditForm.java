/*
 * Shows an edit dialog for one cart line, where the user changes the amount, base price and note
 * and posts them to the server. When the server answers with a success status, the caller's Cart
 * object is updated in place. If the reply also carries the transaction and cart list, they go to
 * OnEdit and the dialog closes. onProcess blocks repeated saves while a request is pending, and
 * each exit from the save path resets it.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class RbuyCartEditForm {

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * Holds the caller's Cart itself. The save handler writes the edits to that object only after
     * the server accepts them.
     */
    Cart mCart = new Cart();
    /**
     * Replaced by the server's transaction on each successful save before it is passed to OnEdit.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The same list object is cleared and refilled on each save and then handed to OnEdit, so the
     * caller gets the instance that the next save will clear.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    /**
     * Set when a save starts and cleared by success, failure, loader dismissal, failed validation
     * or cancel.
     */
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    public interface OnEdit {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public RbuyCartEditForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Resets onProcess and keeps a reference to the given cart before building the dialog. The
     * cart must be non-null, because its getters run while the dialog is built.
     */
    public void open(final Cart cart, final OnEdit onEdit) {

        String loginDetailString = appSettings.getString("login_detail", "false");
        if(!loginDetailString.equals("false")){
            loginDetail = new LoginDetail(loginDetailString);
        }

        onProcess = false;
        mCart = cart;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());
                // The name field is disabled, so editedName is always the loaded name, trimmed.
                edtCartProductName.setEnabled(false);

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                // The amount is shown as plain text via toStr, while the price below uses the USD
                // format.
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductBasePrice = (EditText) dialog.findViewById(R.id.edtCartProductBasePrice);
                // The watcher is attached before the text is set, so it also sees the initial
                // price.
                edtCartProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductBasePrice));
                edtCartProductBasePrice.setText(StringFunc.toStrUSD(mCart.getProductBasePrice()));

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)){

                            // These values are read once per tap and captured by the response
                            // handler, so later typing in the fields does not change what is
                            // stored on the cart.
                            final String editedName = edtCartProductName.getText().toString().trim();
                            final double editedAmount = StringFunc.toDbl(edtCartAmount.getText().toString().trim());
                            final double editedBasePrice = StringFunc.strUSDToDbl(edtCartProductBasePrice.getText().toString().trim());
                            final String editedNote = edtCartNote.getText().toString().trim();

                            if(!onProcess){
                                // The flag is set before validation; the else branch below clears
                                // it again when nothing is sent.
                                onProcess = true;

                                // A zero or negative amount or price sends nothing and shows no
                                // message; for example, an amount of "0" parses to 0 and takes the
                                // else branch.
                                if(editedAmount > 0 && editedBasePrice > 0)
                                {
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();

                                    params.put("cart_uxid", mCart.getUxid());
                                    params.put("cart_product_name", editedName);
                                    // The raw field text is sent for price and amount, not the
                                    // parsed doubles, so the price goes out in its formatted form.
                                    params.put("cart_product_base_price", edtCartProductBasePrice.getText().toString().trim());
                                    params.put("cart_amount", edtCartAmount.getText().toString().trim());
                                    params.put("cart_note", editedNote);

                                    myClient.post(serverUrl +"rbuy/cart_update/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {

                                            // Dismissing the loader clears the flag and allows
                                            // saving again.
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
                                            // The cart is updated as soon as a success status
                                            // arrives, before the body is parsed, so the edits
                                            // stay on the cart even when the body is not valid
                                            // JSON.
                                            mCart.setProductName(editedName);
                                            mCart.setAmount(editedAmount);
                                            mCart.setProductBasePrice(editedBasePrice);
                                            mCart.setNote(editedNote);

                                            String serverResponse = new String(response);
                                            JSONObject jsonObj;

                                            try {
                                                jsonObj = new JSONObject(serverResponse);

                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                                // A body that is not a JSON object closes the dialog
                                                // without calling OnEdit.
                                                dialog.dismiss();
                                                return;
                                            }

                                            try {
                                                String transactionStr = jsonObj.getString("transaction");
                                                mTransaction = new Transaction(transactionStr);

                                                JSONArray array = new JSONArray(jsonObj.getString("carts"));
                                                // The list is cleared only after the transaction
                                                // parsed, so a bad transaction leaves the previous
                                                // carts in place.
                                                mCartList.clear();

                                                if (array.length() > 0) {
                                                    for (int i = 0; i < array.length(); i++) {
                                                        String eleString = array.getString(i);
                                                        Cart cart = new Cart(eleString);
                                                        mCartList.add(cart);
                                                    }
                                                }

                                                // Skipped if "transaction" or "carts" is missing.
                                                // The dialog then stays open so saving can be retried.
                                                onEdit.onResponse(mTransaction, mCartList);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // Closes once OnEdit was called.
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed request shows no message and leaves both
                                            // the cart and the dialog unchanged.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                                else {
                                    // nothing sent, allow saving again after correcting the input
                                    onProcess = false;
                                }
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling changes nothing on the cart, because edits are written to it
                        // only in the success handler.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // The amount field gets focus with its text selected, so typing replaces the
                // current amount.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };

        // The layout must contain the product name, amount, unit, base price and note views that
        // onBuildDone looks up and uses without null checks.
        builder.title("Edit Retur")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_buy_cart_edit_form);

        builder.build(mContext).show();
    }
}

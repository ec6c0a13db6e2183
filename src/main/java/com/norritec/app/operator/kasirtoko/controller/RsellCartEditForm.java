/*
 * Shows a dialog for editing one cart line's amount, sale price and note, and sends the edit to
 * the server path "rsell/cart_update/". open reads the stored login rights, fills the fields from
 * the given Cart and lets a price be picked through PriceSelectModal. On save it requires amount
 * and price above zero and posts the values. On success it copies the edits into the caller's
 * Cart, parses the returned transaction and cart list and passes them to OnEdit. The onProcess
 * flag is shared by the click handler and the request callbacks and stops a second post while one
 * is pending.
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
import com.norritec.app.operator.kasirtoko.model.Price;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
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

public class RsellCartEditForm {

    Cart mCart = new Cart();
    Transaction mTransaction = new Transaction();
    /**
     * Reused across saves: cleared and refilled from each reply before it is passed to onEdit.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    public RsellCartEditForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final Cart cart, final OnEdit onEdit) {
        String loginStr = appSettings.getString("login_detail", "false");
        // "false" marks no stored login; then the default or previous loginDetail decides the
        // price-edit right.
        if (!loginStr.equals("false")) loginDetail = new LoginDetail(loginStr);

        // Cleared so a flag left from an earlier dialog on this instance cannot block saving.
        onProcess = false;

        // mCart is the caller's Cart object. The save handler writes the edits to it only after
        // the server accepts them.
        mCart = cart;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                // The name field is disabled but still read on save, so the original name is sent
                // back as cart_product_name.
                edtCartProductName.setText(mCart.getProductName());
                edtCartProductName.setEnabled(false);

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductSalePrice = (EditText) dialog.findViewById(R.id.edtCartProductSalePrice);
                // The watcher is attached before setText, so it also sees the initial formatted
                // price.
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                ImageButton buttonPriceLevel = (ImageButton) dialog.findViewById(R.id.buttonPriceLevel);
                buttonPriceLevel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker uses the product id of the cart passed in; a chosen price
                        // only fills the field, and nothing is saved until the positive action.
                        new PriceSelectModal(mContext).open(cart.getProductUxid(), new PriceSelectModal.OnSelect() {
                            @Override
                            public void onClick(Price price) {
                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(price.getValue()));
                            }
                        });
                    }
                });

                // A rights value of "0" locks both the price field and the price picker, so the
                // cart's current price is sent unchanged.
                if (loginDetail.getRightsSellPriceEdit().equals("0")) {
                    edtCartProductSalePrice.setEnabled(false);
                    buttonPriceLevel.setEnabled(false);
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {

                            final String editedName = edtCartProductName.getText().toString().trim();
                            // The amount is parsed as a plain number, and the price with
                            // strUSDToDbl because its field holds formatted text.
                            final double editedAmount = StringFunc.toDbl(edtCartAmount.getText().toString().trim());
                            final double editedSalePrice = StringFunc.strUSDToDbl(edtCartProductSalePrice.getText().toString().trim());
                            final String editedNote = edtCartNote.getText().toString().trim();

                            if (!onProcess) {

                                onProcess = true;

                                // Example: amount 2 with a price field that parses to 0 sends
                                // nothing and leaves the dialog open.
                                if (editedAmount > 0 && editedSalePrice > 0) {

                                    AsyncHttpClient myClient = new AsyncHttpClient();

                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    params.put("cart_uxid", mCart.getUxid());
                                    params.put("cart_product_name", editedName);
                                    // The posted price and amount are the trimmed field texts, not
                                    // the parsed doubles used for validation and for updating the
                                    // Cart.
                                    params.put("cart_product_sale_price", edtCartProductSalePrice.getText().toString().trim());
                                    params.put("cart_amount", edtCartAmount.getText().toString().trim());
                                    params.put("cart_note", editedNote);

                                    myClient.post(serverUrl + "rsell/cart_update/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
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
                                            // The edits are applied as soon as the server reports
                                            // success, before the body is checked, so the Cart
                                            // reflects them even when the reply is not JSON.
                                            mCart.setProductName(editedName);
                                            mCart.setAmount(editedAmount);
                                            mCart.setProductSalePrice(editedSalePrice);
                                            mCart.setNote(editedNote);
                                            String responseStr = new String(response);
                                            JSONObject responseJson = null;
                                            try {
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A non-JSON reply still closes the dialog, but
                                                // onEdit is not called.
                                                dialog.dismiss();
                                                return;
                                            }

                                            try {
                                                String transactionInfoStr = responseJson.getString("transaction");
                                                // A new Transaction object is built from the reply;
                                                // the caller receives it through onEdit.
                                                mTransaction = new Transaction(transactionInfoStr);

                                                String cartArrayStr = responseJson.getString("carts");
                                                JSONArray cartArray = new JSONArray(cartArrayStr);
                                                mCartList.clear();
                                                if (cartArray.length() > 0) {
                                                    for (int i=0; i<cartArray.length(); i++)
                                                    {
                                                        String cartStr = cartArray.getString(i);
                                                        Cart cart = new Cart(cartStr);
                                                        mCartList.add(cart);
                                                    }
                                                }

                                                onEdit.onResponse(mTransaction, mCartList);


                                            } catch (JSONException e) {
                                                // When a key is missing, the dialog stays open while
                                                // the Cart already holds the edits.
                                                e.printStackTrace();
                                                return;
                                            }

                                            // The dialog closes only after onEdit was called, i.e.
                                            // when both "transaction" and "carts" parsed.
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // On failure the Cart is left untouched and the dialog
                                            // stays open for another try.
                                            onProcess = false;
                                            loading.hide();
                                        }

                                    });
                                } else {
                                    // nothing was sent, so allow another attempt after correcting the input
                                    onProcess = false;
                                }

                            }

                        }


                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the flag on cancel keeps a pending state from carrying over to
                        // the next open.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // Focus starts on the amount with its text selected, so typing replaces the old
                // amount.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };
        builder.title("Edit Retur");
        builder.positiveAction("SIMPAN");
        builder.negativeAction("BATAL");
        builder.contentView(R.layout.web_sell_cart_edit_form);

        builder.build(mContext).show();
    }

    /**
     * Called after a successful update with the server's transaction and its full cart list.
     */
    public interface OnEdit {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

}

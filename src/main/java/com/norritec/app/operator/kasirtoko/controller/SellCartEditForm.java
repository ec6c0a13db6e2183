/*
 * Shows a dialog for editing one cart line's quantity, sale price and note. The fields are filled
 * from the Cart passed to open. The price can be typed or picked through PriceSelectModal unless
 * the login rights turn both off. Saving posts the field texts to "sell/cart_update/". On a
 * successful response the edits are written back into the caller's Cart, and the returned
 * "transaction" and "carts" go to the OnEdit callback before the dialog closes. onProcess stops a
 * second save from being sent while one is pending.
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

public class SellCartEditForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * open points this at the caller's object without copying it, so the setters in onSuccess
     * change the caller's cart directly.
     */
    Cart mCart = new Cart();
    Transaction mTransaction = new Transaction();
    /**
     * Cleared and refilled on each successful save. The same list object reaches the callback
     * every time.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    /**
     * Set when a valid save is sent and cleared on response, on failure, on invalid input, on
     * cancel or when the loading indicator is dismissed.
     */
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Receives the server's updated transaction and full cart list after an edit is saved.
     */
    public interface OnEdit{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public SellCartEditForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * mCart holds the caller's own Cart object, and the save click writes the field values into
     * it only after the server accepts them.
     */
    public void open(final Cart cart, final OnEdit onEdit){
        // A missing setting reads as "false", and then loginDetail keeps its default or the
        // previous call's value.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")) loginDetail = new LoginDetail(strLoginDetail);

        onProcess = false;
        mCart = cart;
        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                // The field is disabled, so the name sent on save is the cart's existing name.
                edtCartProductName.setText(mCart.getProductName());
                edtCartProductName.setEnabled(false);

                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                // The amount is shown through StringFunc.toStr and parsed back with
                // StringFunc.toDbl on save.
                edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

                final TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());

                final EditText edtCartProductSalePrice = (EditText) dialog.findViewById(R.id.edtCartProductSalePrice);
                // The watcher is attached before setText, so the initial price is also formatted
                // by it.
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                edtCartProductSalePrice.setText(StringFunc.toStrUSD(mCart.getProductSalePrice()));

                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                ImageButton buttonPriceLevel = (ImageButton) dialog.findViewById(R.id.buttonPriceLevel);
                buttonPriceLevel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a price only replaces the text in the price field. Nothing is
                        // sent until the save button is pressed.
                        new PriceSelectModal(mContext).open(cart.getProductUxid(), new PriceSelectModal.OnSelect() {
                            @Override
                            public void onClick(Price price) {
                                edtCartProductSalePrice.setText(StringFunc.toStrUSD(price.getValue()));
                            }
                        });
                    }
                });
                // A price-edit right of "0" locks both the price field and the price-level button,
                // so the cart keeps its current price.
                if(loginDetail.getRightsSellPriceEdit().equals("0")) {
                    edtCartProductSalePrice.setEnabled(false);
                    buttonPriceLevel.setEnabled(false);
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            final String editedName = edtCartProductName.getText().toString().trim();
                            // A blank or unparseable amount yields whatever StringFunc.toDbl
                            // returns, and the check below rejects anything that is not above
                            // zero.
                            final double editedAmount = StringFunc.toDbl(edtCartAmount.getText().toString().trim());
                            final double editedSalePrice = StringFunc.strUSDToDbl(edtCartProductSalePrice.getText().toString().trim());
                            final String editedNote = edtCartNote.getText().toString().trim();

                            // The flag is set before validation and cleared again in the else
                            // branch, so only a request that is actually sent holds the lock.
                            if(!onProcess){
                                onProcess = true;
                                // For example, an amount of 0 or a price of 0 sends nothing and
                                // shows no message, and the dialog stays open.
                                if(editedAmount>0 && editedSalePrice>0){
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                    RequestParams params = new RequestParams();
                                    params.put("cart_uxid", mCart.getUxid());
                                    params.put("cart_product_name", editedName);
                                    // Price and amount are sent as the field texts, not as the
                                    // parsed doubles that are checked above.
                                    params.put("cart_product_sale_price", edtCartProductSalePrice.getText().toString().trim());
                                    params.put("cart_amount", edtCartAmount.getText().toString().trim());
                                    params.put("cart_note", editedNote);

                                    myClient.post(serverUrl + "sell/cart_update/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            // called before request is started
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loading indicator early clears the
                                                    // flag, so the user can save again.
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // called when response HTTP status is "200 OK"
                                            onProcess = false;
                                            loading.hide();
                                            // The edits are written into the caller's cart before
                                            // the body is parsed, so any success status updates
                                            // the cart even when the body is not valid JSON.
                                            mCart.setProductName(editedName);
                                            mCart.setAmount(editedAmount);
                                            mCart.setProductSalePrice(editedSalePrice);
                                            mCart.setNote(editedNote);

                                            String strResponse = new String(response);
                                            JSONObject jResponse;
                                            try {
                                                jResponse = new JSONObject(strResponse);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // An unparseable body still closes the dialog, but
                                                // the callback is not called.
                                                dialog.dismiss();
                                                return;
                                            }

                                            // The callback runs only when both keys parse; otherwise
                                            // the dialog stays open.
                                            try {
                                                String jTransaction = jResponse.getString("transaction");
                                                mTransaction = new Transaction(jTransaction);

                                                //SAVE CART
                                                String jCarts = jResponse.getString("carts");
                                                JSONArray jaCarts = new JSONArray(jCarts);
                                                // The list is cleared even when the array is empty,
                                                // so the callback can receive an empty list.
                                                mCartList.clear();
                                                if(jaCarts.length()>0){
                                                    for(int i=0;i<jaCarts.length();i++){
                                                        String jCart = jaCarts.getString(i);
                                                        Cart cart = new Cart(jCart);
                                                        mCartList.add(cart);
                                                    }
                                                }
                                                // The callback runs before dismiss, which happens
                                                // after the catch block is skipped.
                                                onEdit.onResponse(mTransaction, mCartList);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // called when the request fails
                                            onProcess = false;
                                            // The caller's cart is left untouched and the dialog
                                            // stays open for another try.
                                            loading.hide();
                                        }
                                    });
                                } else {
                                    // invalid input: allow saving again after correction
                                    onProcess = false;
                                }
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The caller's cart is unchanged on cancel, because edits are written into
                        // it only in onSuccess.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

                // focus the amount field with its text selected
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };
        // The layout given here must contain every view id that onBuildDone looks up.
        builder.title("Edit Belanja")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_sell_cart_edit_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}

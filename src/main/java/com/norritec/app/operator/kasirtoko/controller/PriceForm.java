/*
 * Shows one dialog for adding a named price level to a product and another for changing an
 * existing level, posting to product_price_save or product_price_update. Both show the product's
 * details read-only, take a name and a value, and send them with a price_token kept in settings.
 * The token is reused after failed or non-OK attempts and replaced by a newly generated id only
 * when the server answers status OK. The onProcess field, shared by both methods, blocks a second
 * post while one is pending. Success calls the caller's onFinish and then closes the dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Price;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceForm {
    Context mContext;
    AppSettings appSettings;

    // Loading
    Loading loading;
    /**
     * Set when a save is posted and cleared only in onSuccess or onFailure; here, dismissing the
     * loading overlay does not clear it. Each add or edit call resets it to false before building
     * its dialog.
     */
    boolean onProcess = false;

    public PriceForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }
    /**
     * Called only after the server answers status OK, before the dialog is dismissed.
     */
    public interface OnPrice {
        void onFinish();
    }
    /**
     * Opens the add dialog for product. The product's name, code, unit, base price and sale price
     * are shown read-only, and the new level's value is prefilled with the sale price.
     */
    public void add(final Product product, final OnPrice onPrice) {
        // OnProcess
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Only the add dialog is made non-cancelable, so it can be closed only through its
                // two buttons.
                dialog.setCancelable(false);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                edtProductName.setEnabled(false);

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(product.getCode());
                edtProductCode.setEnabled(false);

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);

                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                // Both prices are formatted with toStrUSD and shown only for comparison; neither
                // is sent.
                edtProductBasePrice.setText(StringFunc.toStrUSD(product.getBasePrice()));
                edtProductBasePrice.setEnabled(false);

                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtPriceName = (EditText) dialog.findViewById(R.id.edtPriceName);
                // The name is prefilled with "Grosir ". Because select-all-on-focus is set at the
                // end, typing replaces the whole prefix rather than appending to it.
                edtPriceName.setText("Grosir ");

                final EditText edtPriceValue = (EditText) dialog.findViewById(R.id.edtPriceValue);
                // The sale price is set before the watcher is attached, so this first text is not
                // passed through the watcher.
                edtPriceValue.setText(StringFunc.toStrUSD(product.getSalePrice()));
                edtPriceValue.addTextChangedListener(new NumberUSDTextWatcher(edtPriceValue));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // Get Value
                            String priceName = edtPriceName.getText().toString().trim();
                            // Only the value is checked. The name is sent even when it is empty,
                            // and a value not above zero silently does nothing.
                            double priceValue = StringFunc.strUSDToDbl(edtPriceValue.getText().toString().trim());
                            if (priceValue>0) {
                                // Process Once
                                if (!onProcess) {
                                    // Set OnProcess
                                    onProcess = true;
                                    // A price_token left by an earlier unconfirmed attempt is
                                    // reused; otherwise a new PRC id is generated and stored
                                    // before posting. add and edit use the same key, so both draw
                                    // on one stored token.
                                    String priceToken = appSettings.getString("price_token", TimeFunc.generateId("PRC"));
                                    appSettings.saveString("price_token", priceToken);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    String urlApiSave = serverUrl + "product/product_price_save/";
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("price_product_uxid", product.getUxid());
                                    requestParams.put("price_name", priceName);
                                    // The formatted field text is sent, not the parsed priceValue.
                                    requestParams.put("price_value", edtPriceValue.getText().toString().trim());
                                    requestParams.put("price_token", priceToken);
                                    myClient.post(urlApiSave, requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // The overlay's dismiss callback does nothing here;
                                            // onProcess waits for the reply.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            });
                                        }
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject responseData;
                                            try {
                                                // An unparsable reply is reported with the same
                                                // message as a failed request, and the token stays
                                                // for a retry.
                                                responseData = new JSONObject(responseStr);
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                                Toast.makeText(mContext, "Harga gagal disimpan", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            try {
                                                String message = responseData.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = responseData.getString("status");
                                                // Only status OK rotates the token, reports to the
                                                // caller and closes the dialog; any other status
                                                // leaves all three as they were, after the server
                                                // message has been shown.
                                                if (status.equals("OK")) {
                                                    appSettings.saveString("price_token", TimeFunc.generateId("PRC"));
                                                    onPrice.onFinish();
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
                                            // On a network or HTTP failure, saving is re-enabled
                                            // and the dialog and token stay, so the next press
                                            // resends the same token.
                                            onProcess = false;
                                            loading.hide();
                                            Toast.makeText(mContext, "Harga gagal disimpan", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                // Cancel closes without posting; any stored token remains for the next save.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The cursor starts in the name field, with its text selected.
                edtPriceName.setSelectAllOnFocus(true);
                edtPriceName.requestFocus();

            }
        };
        builder
                .title("Tambah Level Harga")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_price_form);
        // Builds and shows the add dialog; onBuildDone above has run by the time it appears.
        builder.build(mContext).show();
    }
    /**
     * Opens the edit dialog for an existing price level. The product details come from the Price
     * itself, not from a Product, and its current name and value are prefilled; unlike add, this
     * dialog stays cancelable.
     */
    public void edit(final Price price, final OnPrice onPrice) {
        // OnProcess
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(price.getProductName());
                edtProductName.setEnabled(false);

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(price.getProductCode());
                edtProductCode.setEnabled(false);

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(price.getProductUnit());
                edtProductUnit.setEnabled(false);

                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                edtProductBasePrice.setText(StringFunc.toStrUSD(price.getProductBasePrice()));
                edtProductBasePrice.setEnabled(false);

                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(StringFunc.toStrUSD(price.getProductSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtPriceName = (EditText) dialog.findViewById(R.id.edtPriceName);
                edtPriceName.setText(price.getName());

                final EditText edtPriceValue = (EditText) dialog.findViewById(R.id.edtPriceValue);
                // As in add, the current value is set before the watcher is attached.
                edtPriceValue.setText(StringFunc.toStrUSD(price.getValue()));
                edtPriceValue.addTextChangedListener(new NumberUSDTextWatcher(edtPriceValue));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // Get Value
                            String priceName = edtPriceName.getText().toString().trim();
                            double priceValue = StringFunc.strUSDToDbl(edtPriceValue.getText().toString().trim());
                            if (priceValue>0) {
                                // Process Once
                                if (!onProcess) {
                                    // Set OnProcess
                                    onProcess = true;
                                    // The same shared price_token key as in add: a pending token
                                    // is reused, otherwise a fresh PRC id is stored before
                                    // posting.
                                    String priceToken = appSettings.getString("price_token", TimeFunc.generateId("PRC"));
                                    appSettings.saveString("price_token", priceToken);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    // The update is keyed by the price level's uxid, whereas add
                                    // sends the product's uxid.
                                    String urlApiUpdate = serverUrl + "product/product_price_update/";
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("price_uxid", price.getUxid());
                                    requestParams.put("price_name", priceName);
                                    requestParams.put("price_value", edtPriceValue.getText().toString().trim());
                                    requestParams.put("price_token", priceToken);
                                    myClient.post(urlApiUpdate, requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            });
                                        }
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject responseData;
                                            try {
                                                responseData = new JSONObject(responseStr);
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                                // An unparsable reply counts as a failed save: the
                                                // token is kept and the dialog stays open.
                                                Toast.makeText(mContext, "Harga gagal disimpan", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            try {
                                                String message = responseData.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                // Only status OK replaces the token with a new id,
                                                // notifies the caller and closes the dialog.
                                                String status = responseData.getString("status");
                                                if (status.equals("OK")) {
                                                    appSettings.saveString("price_token", TimeFunc.generateId("PRC"));
                                                    onPrice.onFinish();
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
                                            // Same handling as a failed add: saving is re-enabled,
                                            // the message is shown, and the token and dialog are
                                            // kept.
                                            onProcess = false;
                                            loading.hide();
                                            Toast.makeText(mContext, "Harga gagal disimpan", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The name field gets focus first, with its text selected so typing replaces the
                // current name.
                edtPriceName.setSelectAllOnFocus(true);
                edtPriceName.requestFocus();

            }
        };
        builder
                .title("Edit Level Harga")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_price_form);
        // Builds and shows the edit dialog, with the same layout as the add dialog.
        builder.build(mContext).show();
    }
}

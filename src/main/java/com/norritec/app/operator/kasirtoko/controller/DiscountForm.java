/*
 * Opens a dialog for adding a discount to a product or editing an existing discount. While the
 * user types a discount value, the dialog shows the resulting price. On save it posts the form to
 * the server URL stored in AppSettings. Both dialogs use the same layout and are guarded by the
 * shared onProcess flag, which is set when a save is tapped and cleared when the response or
 * failure arrives. OnDiscount.onFinish runs, and the dialog closes, only when the server answers
 * with status "OK". The add path also keeps a "discount_token" in AppSettings across attempts and
 * replaces it only after a successful save.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Discount;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import static com.norritec.myutils.StringFunc.diBagi;
import static com.norritec.myutils.StringFunc.diKali;
import static com.norritec.myutils.StringFunc.diKurangi;
import static com.norritec.myutils.StringFunc.toDbl;
import static com.norritec.myutils.StringFunc.toStr;
import static com.norritec.myutils.StringFunc.toStrUSD;
import static com.norritec.myutils.TimeFunc.generateId;

public class DiscountForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Shared by every dialog opened from this instance; add and edit each reset it when opening,
     * and each save handler clears it when its request answers.
     */
    boolean onProcess = false;
    /**
     * Builds the Loading overlay and AppSettings from the same context, since both dialogs need
     * them for the server URL, the token and the progress display.
     */
    public DiscountForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Called once per save the server reports as "OK", before that dialog is dismissed; a refused
     * or failed save never calls it.
     */
    public interface OnDiscount{
        public abstract void onFinish();
    }

    /**
     * Shows the discount form for a product that has no discount yet and posts it to
     * product_discount_save.
     */
    public void add(final Product product, final OnDiscount onDiscount){
        // Cleared so that a flag left set by an earlier dialog, whose request has not answered
        // yet, does not make the first tap in this dialog return early.
        onProcess = false;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                // The product name, code, unit and sale price are filled in from the Product and
                // disabled, so only the discount amount and value can be edited.
                final EditText edtProductName = (EditText)dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(product.getName());
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText)dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(product.getCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText)dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(product.getUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductSalePrice = (EditText)dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(toStrUSD(product.getSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtDiscountAmount = (EditText)dialog.findViewById(R.id.edtDiscountAmount);
                // The defaults are amount "1" and value "0", and the price field starts at the
                // full sale price. That matches what the watcher computes for a value of 0.
                edtDiscountAmount.setText("1");
                final EditText edtDiscountValue = (EditText)dialog.findViewById(R.id.edtDiscountValue);
                edtDiscountValue.setText("0");
                final EditText edtDiscountPrice = (EditText)dialog.findViewById(R.id.edtDiscountPrice);
                edtDiscountPrice.setText(toStrUSD(product.getSalePrice()));
                edtDiscountPrice.setEnabled(false);

                // Only onTextChanged does work. It recomputes the price field from the sale price
                // on every edit of the value field, so the shown price always follows the current
                // text.
                edtDiscountValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is trimmed before parsing, so surrounding spaces do not change
                        // the result.
                        double discount = toDbl(s.toString().trim());

                        // below 100 the value is a percentage, otherwise a nominal amount
                        if (discount < 100){
                            // A value of 0, or a negative value such as -5, is below 100 but not
                            // above 0. It falls to the else branch and shows the unchanged sale
                            // price. A value of 99.5 takes the percentage path. A value of exactly
                            // 100 is not below 100, so it takes the nominal branch.
                            if (discount > 0) {
                                // The percentage value goes through diBagi with 100.00, then
                                // diKali with the sale price. The result is passed to diKurangi
                                // together with the sale price.
                                double dec = diBagi(discount, 100.00);
                                double discount_value = diKali(dec, product.getSalePrice());
                                discount_value = diKurangi(product.getSalePrice(),discount_value);

                                edtDiscountPrice.setText(toStrUSD(discount_value));
                            }
                            else{
                                edtDiscountPrice.setText(toStrUSD(product.getSalePrice()));
                            }
                        }
                        else{
                            // The nominal value goes to diKurangi together with the sale price,
                            // with no percentage step. For example, 150 reaches here directly.
                            double discount_value = diKurangi(product.getSalePrice(),discount);
                            edtDiscountPrice.setText(toStrUSD(discount_value));
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // A tap proceeds in this order: it needs a server URL, then a positive value, then
                // a free onProcess flag, and only then are the token and the request prepared.
                // Each check that fails returns silently with no message.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        // With no stored server URL the tap does nothing: no request is sent and
                        // onProcess is not touched.
                        if (TextUtils.isEmpty(serverUrl)) return;
                        double discount_value = toDbl(edtDiscountValue.getText().toString().trim());
                        // Written as a negated comparison, so a NaN result stops here just as 0 or
                        // a negative value does.
                        if (!(discount_value > 0)) return;

                        // Set before the request starts. In add(), it is cleared when the response
                        // or failure arrives, so taps return here only while a save is in flight.
                        if (!onProcess){
                            onProcess = true;
                        }
                        else{
                            return;
                        }

                        // The stored token is reused until a save succeeds, so an add repeated
                        // after a failed or unanswered save sends the same token. When none is
                        // stored, the generated default is saved at once, so a retry reuses it.
                        String discount_token = appSettings.getString("discount_token", generateId("DSC"));
                        appSettings.saveString("discount_token", discount_token);

                        // A new client is created on every accepted tap; nothing is reused between
                        // saves.
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        RequestParams params = new RequestParams();
                        params.put("discount_product_uxid", product.getUxid());
                        // Amount and value are sent as the trimmed field text, not as the parsed
                        // numbers. The amount is not checked on this side at all.
                        params.put("discount_amount", edtDiscountAmount.getText().toString().trim());
                        params.put("discount_value", edtDiscountValue.getText().toString().trim());
                        params.put("discount_token", discount_token);

                        // The path is appended to serverUrl with no separator added, so the stored
                        // URL has to end with "/" for the path to form correctly.
                        myClient.post(serverUrl + "product/product_discount_save/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                // The loading overlay's onDismiss does nothing here. Dismissing
                                // the overlay therefore leaves onProcess set until the response or
                                // failure arrives.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {

                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                // The overlay is hidden and the flag cleared before the body is
                                // parsed, so every outcome below leaves the form ready for another
                                // tap.
                                loading.hide();
                                onProcess = false;
                                // The String(byte[]) constructor decodes with the platform's
                                // default charset.
                                String st = new String(bytes);
                                JSONObject mySON;
                                try {
                                    mySON = new JSONObject(st);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A body that is not JSON ends handling here. The dialog stays
                                    // open, no message is shown, and the stored token is kept.
                                    return;
                                }
                                String message;
                                try {
                                    // The server's message is shown whenever it is present,
                                    // including for responses whose status is not "OK".
                                    message = mySON.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {

                                }
                                try{
                                    String responseStatus = mySON.getString("status");
                                    // Only an exact, case-sensitive "OK" counts as success. Any
                                    // other status, or a missing status, keeps the dialog open so
                                    // the user can correct the form and tap again.
                                    if (responseStatus.equals("OK")){
                                        // A new token is stored only here, so the next add sends a
                                        // fresh token while every retry of this save reuses the
                                        // old one.
                                        appSettings.saveString("discount_token",generateId("DSC"));

                                        // The callback runs before dismissal, so the caller can
                                        // refresh its data while this dialog is still showing.
                                        onDiscount.onFinish();
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // A transport or HTTP failure only hides the overlay and clears
                                // the flag. There is no message, the dialog stays open, and the
                                // token is kept for the retry.
                                loading.hide();
                                onProcess = false;
                            }
                        });
                    }
                });

                // Cancel only dismisses the dialog. onProcess is left as it is until the next add
                // or edit resets it, or until an outstanding request answers.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The amount field gets focus and selects all of its text, so typing replaces the
                // default "1" instead of appending to it.
                edtDiscountAmount.setSelectAllOnFocus(true);
                edtDiscountAmount.requestFocus();
            }
        };

        builder.title("Tambah Paket Diskon")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_discount_form);
        builder.build(mContext).show();
    }

    /**
     * Shows the same form, filled from an existing Discount, and posts the changes to
     * product_discount_update. This path uses no token and does not rotate one.
     */
    public void edit(final Discount discount, final OnDiscount onDiscount){
        onProcess = false;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtProductName = (EditText)dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(discount.getProductName());
                edtProductName.setEnabled(false);
                final EditText edtProductCode = (EditText)dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setText(discount.getProductCode());
                edtProductCode.setEnabled(false);
                final EditText edtProductUnit = (EditText)dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(discount.getProductUnit());
                edtProductUnit.setEnabled(false);
                final EditText edtProductSalePrice = (EditText)dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.setText(toStrUSD(discount.getProductSalePrice()));
                edtProductSalePrice.setEnabled(false);

                final EditText edtDiscountAmount = (EditText)dialog.findViewById(R.id.edtDiscountAmount);
                edtDiscountAmount.setText(toStr(discount.getAmount()));
                final EditText edtDiscountValue = (EditText)dialog.findViewById(R.id.edtDiscountValue);
                // The value field is cleared before the watcher is attached. The stored value is
                // then set afterwards, once the watcher exists.
                edtDiscountValue.setText("");
                final EditText edtDiscountPrice = (EditText)dialog.findViewById(R.id.edtDiscountPrice);
                // No price is written here; the setText of the stored value below fills this field
                // through the watcher.
                edtDiscountPrice.setEnabled(false);

                edtDiscountValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        double discount_user = toDbl(s.toString().trim());

                        // below 100 the value is a percentage, otherwise a nominal amount
                        if (discount_user < 100){
                            if (discount_user > 0) {
                                double dec = diBagi(discount_user, 100.00);
                                double discount_value = diKali(dec, discount.getProductSalePrice());
                                discount_value = diKurangi(discount.getProductSalePrice(),discount_value);

                                edtDiscountPrice.setText(toStrUSD(discount_value));
                            }
                            else{
                                edtDiscountPrice.setText(toStrUSD(discount.getProductSalePrice()));
                            }
                        }
                        else{
                            double discount_value = diKurangi(discount.getProductSalePrice(),discount_user);
                            edtDiscountPrice.setText(toStrUSD(discount_value));
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Setting the stored value after the watcher is attached makes onTextChanged run
                // and fill the price field. If this line moved above the watcher, the price field
                // would stay empty until the user typed.
                edtDiscountValue.setText(toStr(discount.getValue()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (TextUtils.isEmpty(serverUrl)) return;
                        double discount_value = toDbl(edtDiscountValue.getText().toString().trim());
                        // As in add, a NaN, zero or negative value returns silently, before the
                        // busy flag is touched.
                        if (!(discount_value > 0)) return;

                        if (!onProcess){
                            onProcess = true;
                        }
                        else{
                            return;
                        }

                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        RequestParams params = new RequestParams();
                        // The existing discount is identified by its uxid. Amount and value are
                        // again sent as trimmed field text.
                        params.put("discount_uxid", discount.getUxid());
                        params.put("discount_amount", edtDiscountAmount.getText().toString().trim());
                        params.put("discount_value", edtDiscountValue.getText().toString().trim());

                        myClient.post(serverUrl + "product/product_discount_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                // The overlay's onDismiss leaves onProcess set here too, until the
                                // request answers.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {

                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                loading.hide();
                                // The overlay is hidden and the flag cleared first, so a later tap
                                // can retry whatever the parse outcome.
                                onProcess = false;
                                String st = new String(bytes);
                                JSONObject mySON;
                                try {
                                    mySON = new JSONObject(st);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // An unparseable body leaves the dialog open without any
                                    // message.
                                    return;
                                }
                                String message;
                                try {
                                    message = mySON.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {

                                }
                                try{
                                    String responseStatus = mySON.getString("status");
                                    // On an exact "OK" the callback runs and the dialog closes.
                                    // Any other status leaves the dialog open with the server's
                                    // message shown, if one was sent.
                                    if (responseStatus.equals("OK")){

                                        onDiscount.onFinish();
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // Failure leaves the dialog open and shows no message.
                                loading.hide();
                                onProcess = false;
                            }
                        });
                    }
                });

                // Cancel dismisses without clearing onProcess; the next open resets it.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus starts on the amount field with its text selected, so typing replaces the
                // stored amount.
                edtDiscountAmount.setSelectAllOnFocus(true);
                edtDiscountAmount.requestFocus();
            }
        };

        builder.title("Edit Paket Diskon")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_discount_form);
        builder.build(mContext).show();
    }
}

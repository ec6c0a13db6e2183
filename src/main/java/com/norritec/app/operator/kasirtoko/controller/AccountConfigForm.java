/*
 * Edits the store profile (owner, name, company, phone, address, markup, receipt footnote) in a
 * dialog, prefilled from the LoginDetail saved in AppSettings under "login_detail", and posts the
 * edited values to the server's account/account_update/ endpoint. The reply's login_detail
 * replaces the stored one, its message is shown as a toast, and the dialog closes only when the
 * status is OK. The onProcess flag is shared by the save button and the request callbacks so a
 * second post cannot start while one is running. The image-product switch is different: each
 * change is saved locally at once, apart from the save action.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfigForm {
    /**
     * Starts as a default instance so the getters in onBuildDone have an object even when nothing
     * is stored.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;
    Context mContext;
    /**
     * True from the moment a save request is sent until it succeeds, fails, or its loading
     * indicator is dismissed.
     */
    boolean onProcess = false;
    /**
     * One indicator per form instance, reused by every open and every save.
     */
    Loading loading;
    public AccountConfigForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }

    public void open() {
        // Cleared on each open so a flag left from an earlier dialog cannot block saving.
        onProcess = false;
        // "false" is the default for a missing key. An empty string, which the save path stores
        // when the server reports no detail, is not equal to "false", so it still reaches the
        // LoginDetail constructor. When the value is "false", the field keeps what it held, which
        // is the default instance on first open.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            this.loginDetail = new LoginDetail(loginDetailStr);
        }
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                String configStoreOwner = loginDetail.getStoreOwner();
                final EditText edtStoreOwner = (EditText)dialog.findViewById(R.id.edtStoreOwner);
                edtStoreOwner.setText(configStoreOwner);
                String configStoreName = loginDetail.getStoreName();
                final EditText edtStoreName = (EditText)dialog.findViewById(R.id.edtStoreName);
                // The filter is set before setText, so the stored name is shown in capitals too,
                // not only newly typed letters.
                edtStoreName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                edtStoreName.setText(configStoreName);
                String configStoreCompany = loginDetail.getStoreCompany();
                final EditText edtStoreCompany = (EditText)dialog.findViewById(R.id.edtStoreCompany);
                edtStoreCompany.setText(configStoreCompany);
                String configStorePhone = loginDetail.getStorePhone();
                final EditText edtStorePhone = (EditText)dialog.findViewById(R.id.edtStorePhone);
                edtStorePhone.setText(configStorePhone);
                String configStoreAddress = loginDetail.getStoreAddress();
                final EditText edtStoreAddress = (EditText)dialog.findViewById(R.id.edtStoreAddress);
                edtStoreAddress.setText(configStoreAddress);
                double configStoreMarkup = loginDetail.getStoreMarkup();
                final EditText edtStoreMarkup = (EditText)dialog.findViewById(R.id.edtStoreMarkup);
                // The markup is shown through StringFunc.toStr and sent back as trimmed text; it
                // is not parsed or checked here.
                edtStoreMarkup.setText(StringFunc.toStr(configStoreMarkup));
                String configStrukFootnote = loginDetail.getStoreFootnote();
                final EditText edtStrukFootnote = (EditText)dialog.findViewById(R.id.edtStrukFootnote);
                edtStrukFootnote.setText(configStrukFootnote);
                Switch swImageProduct = (Switch) dialog.findViewById(R.id.swImageProduct);
                boolean imageProduct = appSettings.getBoolean("image_product", false);
                swImageProduct.setChecked(imageProduct);
                // The switch writes straight to settings on every toggle, so the change stays even
                // if the dialog is cancelled with BATAL.
                swImageProduct.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        appSettings.saveBoolean("image_product", checked);
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no server URL configured, the click does nothing and the dialog
                        // stays open.
                        String serverUrl  = appSettings.getString("serverUrl", "");
                        if(TextUtils.isEmpty(serverUrl)) {
                            return;
                        }
                        // The flag is checked and set before the request is built, so repeated
                        // taps send only one post.
                        if(onProcess) {
                            return;
                        }
                        onProcess = true;
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        RequestParams params = new RequestParams();
                        params.put("account_realname", edtStoreOwner.getText().toString().trim());
                        params.put("account_store_name", edtStoreName.getText().toString().trim());
                        params.put("account_store_company", edtStoreCompany.getText().toString().trim());
                        params.put("account_store_phone", edtStorePhone.getText().toString().trim());
                        params.put("account_store_address", edtStoreAddress.getText().toString().trim());
                        // Always sent as an empty string.
                        params.put("account_struk_info", "");
                        params.put("account_struk_footnote", edtStrukFootnote.getText().toString().trim());
                        params.put("account_store_markup", edtStoreMarkup.getText().toString().trim());
                        String apiUrl = serverUrl + "account/account_update/";
                        myClient.post(apiUrl, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // If the indicator is dismissed, the flag is cleared so the user
                                // can save again, even though the first request may still complete
                                // later.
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
                                // The bytes are decoded with the platform default charset.
                                String responseStr = new String(response);
                                JSONObject responseJson = null;
                                try {
                                    responseJson = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                try {
                                    // A missing key throws into the empty catch, which leaves the
                                    // stored detail unchanged. "false" stores an empty string; any
                                    // other value is parsed and re-serialized through getString
                                    // before it is saved.
                                    String login_detail = responseJson.getString("login_detail");
                                    if(!login_detail.equals("false")) {
                                        LoginDetail loginDetail = new LoginDetail(login_detail);
                                        appSettings.saveString("login_detail", loginDetail.getString());
                                    }else {
                                        appSettings.saveString("login_detail", "");
                                    }
                                }catch (JSONException e) {

                                }
                                try {
                                    // The server's message is shown whatever the status, provided
                                    // the key is present.
                                    String message = responseJson.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }catch (JSONException e) {

                                }
                                try {
                                    String status = responseJson.getString("status");
                                    // Only "OK" closes the form; any other status keeps it open
                                    // with the entered values so they can be corrected.
                                    if(status.equals("OK")) {
                                        dialog.dismiss();
                                    }
                                }catch (JSONException e) {

                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On a connection failure the flag is cleared and the dialog stays
                                // open, so the user can try again.
                                onProcess = false;
                                loading.hide();
                                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes without sending anything; only the image switch has already been
                        // saved.
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Pengaturan Toko");
        builder.positiveAction("SIMPAN");
        builder.negativeAction("BATAL");
        builder.contentView(R.layout.web_account_config_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}

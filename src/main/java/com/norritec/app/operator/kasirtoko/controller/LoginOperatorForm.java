/*
 * Shows an operator login dialog prefilled with the username and password last saved in
 * AppSettings, and posts them to serverUrl + "account/operator_login/". When the response carries
 * a login_detail other than "false", it is stored under "login_detail", handed to
 * OnLogin.onSuccess and the dialog closes. A "false" detail stores "false". The stored value is
 * what HutangForm reads for its date-edit right. Cancelling the dialog calls OnLogin.onCancel.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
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
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOperatorForm {

    /**
     * Blocks a second request while one is in flight. It is cleared on success, on failure, or
     * when the loading indicator is dismissed.
     */
    boolean onProcess = false;

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    public LoginOperatorForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        loading = new Loading(mContext);
    }

    public void open(final OnLogin onLogin) {
        // Reset because a dialog closed earlier may have left it set.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog){
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);

                String username = appSettings.getString("operator_username", "");
                edtUsername.setText(username);
                String password = appSettings.getString("operator_password", "");
                edtPassword.setText(password);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a server URL the press is ignored and nothing is saved.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (TextUtils.isEmpty(serverUrl)) {
                            return;
                        }
                        String edtUsernameText = edtUsername.getText().toString().trim();
                        String edtPasswordText = edtPassword.getText().toString().trim();
                        // The credentials are saved on every press with a server URL, before the
                        // in-flight check. A press ignored because a request is pending still
                        // overwrites them.
                        appSettings.saveString("operator_username", edtUsernameText);
                        appSettings.saveString("operator_password", edtPasswordText);
                        if (onProcess) {
                            return;
                        }
                        onProcess = true;
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("username", edtUsernameText);
                        params.put("password", edtPasswordText);
                        params.put("remember", Boolean.valueOf(true));
                        myClient.post(serverUrl + "account/operator_login/", params,
                            new AsyncHttpResponseHandler() {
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
                                    // A body that is not JSON shows a toast and leaves the dialog
                                    // open.
                                    String responseStr = new String(response);
                                    JSONObject responseJson = null;
                                    try {
                                        responseJson = new JSONObject(responseStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    try {
                                        // The server's message is shown whenever present, on both
                                        // accepted and rejected logins.
                                        String message = responseJson.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }
                                    try {
                                        // A missing login_detail key leaves the stored value
                                        // unchanged and the dialog open.
                                        String login_detail = responseJson.getString("login_detail");
                                        if (!login_detail.equals("false")) {
                                            LoginDetail loginDetail = new LoginDetail(login_detail);
                                            // The stored form is whatever LoginDetail.getString
                                            // produces from the parsed detail.
                                            appSettings.saveString("login_detail", loginDetail.getString());
                                            onLogin.onSuccess(loginDetail);
                                            dialog.dismiss();
                                        }
                                        else {
                                            // A rejected login overwrites any earlier detail, so
                                            // HutangForm falls back to its default LoginDetail.
                                            appSettings.saveString("login_detail", "false");
                                        }
                                    } catch (JSONException e) { }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    onProcess = false;
                                    loading.hide();
                                    // On failure the dialog stays open for another try.
                                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                });
                // onCancel fires on the cancel path; the success path closes the dialog with
                // dismiss instead.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onLogin.onCancel();
                    }
                });
            }
        };
        // Only a positive action is set, so leaving the dialog goes through cancellation.
        builder.title("Login Operator/Karyawan")
                .positiveAction("OK")
                .contentView(R.layout.web_login_operator_form);
        builder.build(mContext).show();
    }

    /**
     * onSuccess receives the detail already saved in AppSettings, and onCancel comes from the
     * dialog's cancel listener.
     */
    public interface OnLogin {
        abstract void onSuccess(LoginDetail loginDetail);
        abstract void onCancel();
    }
}

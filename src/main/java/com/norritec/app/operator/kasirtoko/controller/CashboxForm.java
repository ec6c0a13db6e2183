/*
 * Shows a modal form for creating or renaming a cashbox and posts the entered name to the server
 * stored under the "serverUrl" setting. Both add and edit build a SimpleDialog whose onBuildDone
 * hook wires the name field and the two buttons. The save button checks the input and sends an
 * asynchronous POST. On the reply it shows the server's message and, when the status is OK,
 * notifies the caller and closes the dialog. The onProcess flag and the Loading overlay are shared
 * by both flows, so a second tap on save is ignored while a request is in flight.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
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

/**
 * Each instance can open any number of add or edit dialogs, but they all share the fields below.
 */
public class CashboxForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set just before a save request is sent and cleared in onSuccess or onFailure. A save click
     * is ignored while it is true.
     */
    boolean onProcess = false;
    /**
     * Callback through which the opener learns that the server accepted a save, for example so it
     * can reload its list.
     */
    public interface OnCashbox {
        void onFinish();
    }

    /**
     * The context is used for the dialog, the overlay, the settings lookup, the cookie store and
     * toasts. It must therefore be able to show UI.
     */
    public CashboxForm(Context mContext) {
        this.mContext = mContext;
        this.loading = new Loading(mContext);
        this.appSettings = new AppSettings(mContext);
    }

    /**
     * Opens an empty form and, on a successful save, calls onCashbox.onFinish() before closing the
     * dialog. A rejected or failed save leaves the dialog open so the user can retry.
     */
    public void add(final OnCashbox onCashbox) {
        // Resets the flag on each open so a request still pending from an earlier dialog cannot
        // block this one.
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                // The AllCaps filter upper-cases text while it is typed. The value is upper-cased
                // again before sending, so text that bypasses the filter is covered too.
                edtCashboxName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                edtCashboxName.setText("");
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The server address is read on every click, not once in the constructor,
                        // so a changed setting takes effect without reopening the form.
                        String serverUrl = appSettings.getString("serverUrl","");
                        // With no server configured, the click does nothing and the dialog stays
                        // open with no message.
                        if(TextUtils.isEmpty(serverUrl)) {
                        } else {
                            // Trimming also removes the case where only spaces are entered. For
                            // example, "  kas utama " is sent as "KAS UTAMA", while "   " becomes
                            // empty and is rejected by the next check.
                            final String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();
                            if(TextUtils.isEmpty(cashboxName)) {

                            } else {
                                // The guard is checked and set on the UI thread before the request
                                // starts, so a double tap sends only one POST.
                                if(!onProcess) {
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    params.put("cashbox_name", cashboxName);
                                    // The endpoint is appended directly to serverUrl, so the
                                    // setting is expected to end with a slash.
                                    myClient.post(serverUrl+"cashflow/cashbox_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // The overlay is shown in onStart and hidden in both
                                            // onSuccess and onFailure, so every finished request
                                            // removes it.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            });
                                        }
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // The flag is cleared and the overlay hidden before
                                            // parsing, so a malformed body cannot leave the form
                                            // locked.
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject object = null;
                                            // If the body is not a JSON object, the reply is only
                                            // logged and the dialog stays open without a toast.
                                            try {
                                                object = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            // The message and status fields are read
                                            // independently. A reply that lacks "message" can
                                            // still close the dialog if its status is OK.
                                            try {
                                                String message = object.getString("message");
                                                Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = object.getString("status");
                                                // Any status other than "OK", or a missing status,
                                                // keeps the dialog open. onFinish runs before
                                                // dismiss, so the caller is notified while the
                                                // dialog still exists.
                                                if(status.equals("OK")) {
                                                    onCashbox.onFinish();
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A transport or HTTP error only unlocks the form and
                                            // hides the overlay. The user gets no message, and the
                                            // dialog stays open for another try.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                // Cancel just closes the dialog without a request or a callback.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // Both add and edit inflate the same layout, and onBuildDone expects that layout to
        // contain edtCashboxName.
        builder.title("Tambah Cashbox")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cashbox_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
    /**
     * Works like add, but the name field is prefilled and the request identifies the record by its
     * uxid. The server is asked to update that record instead of creating one.
     */
    public void edit(final Cashbox cashbox, final OnCashbox onCashbox) {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                edtCashboxName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                // The current name is shown for editing. Only what the user leaves in this field
                // after trimming is sent.
                edtCashboxName.setText(cashbox.getName());
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl","");
                        if(TextUtils.isEmpty(serverUrl)) {
                        } else {
                            final String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();
                            if(TextUtils.isEmpty(cashboxName)) {

                            } else {
                                if(!onProcess) {
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // The uxid is captured from the cashbox passed to edit, so
                                    // later changes to that object before the click are still
                                    // sent.
                                    params.put("cashbox_uxid", cashbox.getUxid());
                                    params.put("cashbox_name", cashboxName);
                                    // Uses a different endpoint from add. The response handling
                                    // that follows is the same, including onFinish before dismiss
                                    // on an OK status.
                                    myClient.post(serverUrl+"cashflow/cashbox_update/", params, new AsyncHttpResponseHandler() {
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
                                            JSONObject object = null;
                                            try {
                                                object = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            try {
                                                String message = object.getString("message");
                                                Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = object.getString("status");
                                                if(status.equals("OK")) {
                                                    onCashbox.onFinish();
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            onProcess = false;
                                            loading.hide();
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
            }
        };
        // The dialog is built and shown at once. The save and cancel wiring happens inside
        // onBuildDone during build.
        builder.title("Edit Cashbox")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cashbox_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}

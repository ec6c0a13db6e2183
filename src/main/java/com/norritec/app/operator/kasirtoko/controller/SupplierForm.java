/*
 * Shows material dialogs that create or edit a supplier, posts the form to a server address read
 * from the stored "serverUrl" setting, and hands the supplier returned by the server to a
 * callback. add and edit follow the same path. onBuildDone fills the text fields from mSupplier.
 * The positive button copies the trimmed text back into mSupplier, requires a real name and a
 * code, and sends an asynchronous POST. The onProcess flag and the single Loading overlay are
 * shared by both dialogs and keep a second submission from starting while a request is pending.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Supplier;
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

public class SupplierForm {

    /**
     * One overlay, created with the Context, is reused for every request; its onDismiss callback
     * is also how the in-flight guard gets released if the user closes it early.
     */
    Loading loading;
    Context mContext;
    /**
     * True from the moment a POST is started until it succeeds, fails, the overlay is dismissed,
     * or add/edit/cancel resets it; while true, further taps on the save button are ignored.
     */
    boolean onProcess = false;
    /**
     * Read on every save tap rather than cached, so a changed server URL takes effect on the next
     * submission without recreating this object.
     */
    AppSettings appSettings;

    public SupplierForm(Context xContext) {
        mContext = xContext;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Shared by add and edit: add replaces it with a blank Supplier, edit points it at the
     * caller's object, and the save listeners write the form values into whichever one is current.
     */
    Supplier mSupplier = new Supplier();

    /**
     * Clears the guard and starts from a new Supplier, so the dialog opens with whatever values a
     * fresh Supplier reports and the save call sends no uxid.
     */
    public void add(final OnSupplier onSupplier) {
        onProcess = false;
        mSupplier = new Supplier();
        // Field lookups and listeners are set up in onBuildDone, the builder hook, so the views
        // found belong to this dialog's inflated web_supplier_form layout.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sizes the dialog to its content rather than filling the screen.
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtSupplierRealname = (EditText) dialog.findViewById(R.id.edtSupplierRealname); edtSupplierRealname.setText(mSupplier.getRealname());
                // Code and company get an all-caps input filter before setText, so both typed and
                // prefilled text is shown and later sent in upper case.
                final EditText edtSupplierCode = (EditText) dialog.findViewById(R.id.edtSupplierCode); edtSupplierCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()}); edtSupplierCode.setText(mSupplier.getCode());
                final EditText edtSupplierEmail = (EditText) dialog.findViewById(R.id.edtSupplierEmail); edtSupplierEmail.setText(mSupplier.getEmail());
                final EditText edtSupplierCompany = (EditText) dialog.findViewById(R.id.edtSupplierCompany); edtSupplierCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()}); edtSupplierCompany.setText(mSupplier.getCompany());
                final EditText edtSupplierPhone = (EditText) dialog.findViewById(R.id.edtSupplierPhone); edtSupplierPhone.setText(mSupplier.getPhone());
                final EditText edtSupplierAddress1 = (EditText) dialog.findViewById(R.id.edtSupplierAddress1); edtSupplierAddress1.setText(mSupplier.getAddress1());
                final EditText edtSupplierAddress2 = (EditText) dialog.findViewById(R.id.edtSupplierAddress2); edtSupplierAddress2.setText(mSupplier.getAddress2());
                final EditText edtSupplierAddress3 = (EditText) dialog.findViewById(R.id.edtSupplierAddress3); edtSupplierAddress3.setText(mSupplier.getAddress3());
                final EditText edtSupplierAddress4 = (EditText) dialog.findViewById(R.id.edtSupplierAddress4); edtSupplierAddress4.setText(mSupplier.getAddress4());
                final EditText edtSupplierAddress5 = (EditText) dialog.findViewById(R.id.edtSupplierAddress5); edtSupplierAddress5.setText(mSupplier.getAddress5());

                // The save button does not close the dialog by itself; closing happens only in the
                // response handler when the server reports status "OK".
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no server URL stored, the tap does nothing at all, with no message
                        // and no change to mSupplier.
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // Values are copied into mSupplier before validation, so it holds the
                            // edited text even when the request is not sent because a required
                            // field is blank.
                            mSupplier.setRealname(edtSupplierRealname.getText().toString().trim());
                            mSupplier.setCode(edtSupplierCode.getText().toString().trim());
                            mSupplier.setEmail(edtSupplierEmail.getText().toString().trim());
                            mSupplier.setCompany(edtSupplierCompany.getText().toString().trim());
                            mSupplier.setPhone(edtSupplierPhone.getText().toString().trim());
                            mSupplier.setAddress1(edtSupplierAddress1.getText().toString().trim());
                            mSupplier.setAddress2(edtSupplierAddress2.getText().toString().trim());
                            mSupplier.setAddress3(edtSupplierAddress3.getText().toString().trim());
                            mSupplier.setAddress4(edtSupplierAddress4.getText().toString().trim());
                            mSupplier.setAddress5(edtSupplierAddress5.getText().toString().trim());
                            // Only real name and code are required; blank email, company, phone or
                            // address fields are still sent, as empty strings.
                            if (!TextUtils.isEmpty(mSupplier.getRealname()) && !TextUtils.isEmpty(mSupplier.getCode())) {
                                // Guards against double submission: a second tap while a request
                                // is pending passes validation but is dropped here.
                                if (!onProcess) {
                                    onProcess = true;
                                    // A new client is built for each submission, so no connection
                                    // state carries over between saves.
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // Form field names the save endpoint receives; they mirror the
                                    // Supplier getters one to one.
                                    params.put("supplier_realname", mSupplier.getRealname());
                                    params.put("supplier_code", mSupplier.getCode());
                                    params.put("supplier_email", mSupplier.getEmail());
                                    params.put("supplier_company", mSupplier.getCompany());
                                    params.put("supplier_phone", mSupplier.getPhone());
                                    params.put("supplier_address1", mSupplier.getAddress1());
                                    params.put("supplier_address2", mSupplier.getAddress2());
                                    params.put("supplier_address3", mSupplier.getAddress3());
                                    params.put("supplier_address4", mSupplier.getAddress4());
                                    params.put("supplier_address5", mSupplier.getAddress5());
                                    // The path is appended directly to the stored URL, so that URL
                                    // has to end with a slash, e.g. "X/" gives
                                    // "X/supplier/supplier_save/".
                                    myClient.post(serverUrl + "supplier/supplier_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // If the user dismisses the overlay, onProcess is
                                            // cleared even though the request may still be
                                            // running, so a second save can be sent before the
                                            // first one answers.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // The guard and overlay are released before parsing,
                                            // so even an unreadable body leaves the form usable
                                            // for another try.
                                            onProcess = false;
                                            loading.hide();
                                            // Decodes the body with the platform default charset.
                                            String responseStr = new String(response);
                                            JSONObject responseJson;
                                            try {
                                                // A body that is not a JSON object is only logged;
                                                // no toast appears and the dialog stays open.
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            String supplierInfoStr = "";
                                            // The three keys are read in separate try blocks, so
                                            // any one may be missing without stopping the others:
                                            // no "supplier" means no callback, but the message and
                                            // status are still handled.
                                            try {
                                                // getString returns the text form of the nested
                                                // value, which the Supplier string constructor then
                                                // parses; the callback fires before the status
                                                // check, so it runs even when status is not "OK".
                                                supplierInfoStr = responseJson.getString("supplier");
                                                Supplier xSupplier = new Supplier(supplierInfoStr);
                                                onSupplier.onFinish(xSupplier);
                                            } catch (JSONException e) {
                                            }
                                            String message = "";
                                            try {
                                                // Whatever message the server sends is shown as a
                                                // long toast, for success and error replies alike.
                                                message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            String status = "";
                                            try {
                                                status = responseJson.getString("status");
                                                // Only the exact string "OK" closes the dialog; any
                                                // other status leaves it open with the entered
                                                // values so the user can correct them and save
                                                // again.
                                                if (status.equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // Network or HTTP errors only release the guard and
                                            // hide the overlay; no message is shown and the dialog
                                            // stays open.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                // Cancel clears the guard and closes the dialog; a request already sent still
                // runs, and its handler may still call onFinish and show a toast.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProcess = false;
                        dialog.dismiss();
                    }
                });
            }
        };
        // Both dialogs use the same layout and button captions; only the title differs.
        builder.title("Tambah Supplier").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_supplier_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * mSupplier becomes the caller's own object, so the setters in the save listener change that
     * object directly, even if the update request later fails or is never sent.
     */
    public void edit(Supplier supplier, final OnSupplier onSupplier) {
        onProcess = false;
        mSupplier = supplier;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Fields open showing the existing supplier's values, so saving unchanged sends
                // the current record back.
                final EditText edtSupplierRealname = (EditText) dialog.findViewById(R.id.edtSupplierRealname); edtSupplierRealname.setText(mSupplier.getRealname());
                final EditText edtSupplierCode = (EditText) dialog.findViewById(R.id.edtSupplierCode); edtSupplierCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()}); edtSupplierCode.setText(mSupplier.getCode());
                final EditText edtSupplierEmail = (EditText) dialog.findViewById(R.id.edtSupplierEmail); edtSupplierEmail.setText(mSupplier.getEmail());
                final EditText edtSupplierCompany = (EditText) dialog.findViewById(R.id.edtSupplierCompany); edtSupplierCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()}); edtSupplierCompany.setText(mSupplier.getCompany());
                final EditText edtSupplierPhone = (EditText) dialog.findViewById(R.id.edtSupplierPhone); edtSupplierPhone.setText(mSupplier.getPhone());
                final EditText edtSupplierAddress1 = (EditText) dialog.findViewById(R.id.edtSupplierAddress1); edtSupplierAddress1.setText(mSupplier.getAddress1());
                final EditText edtSupplierAddress2 = (EditText) dialog.findViewById(R.id.edtSupplierAddress2); edtSupplierAddress2.setText(mSupplier.getAddress2());
                final EditText edtSupplierAddress3 = (EditText) dialog.findViewById(R.id.edtSupplierAddress3); edtSupplierAddress3.setText(mSupplier.getAddress3());
                final EditText edtSupplierAddress4 = (EditText) dialog.findViewById(R.id.edtSupplierAddress4); edtSupplierAddress4.setText(mSupplier.getAddress4());
                final EditText edtSupplierAddress5 = (EditText) dialog.findViewById(R.id.edtSupplierAddress5); edtSupplierAddress5.setText(mSupplier.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same empty-URL rule as in add: nothing happens without a stored server
                        // URL.
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            mSupplier.setRealname(edtSupplierRealname.getText().toString().trim());
                            mSupplier.setCode(edtSupplierCode.getText().toString().trim());
                            mSupplier.setEmail(edtSupplierEmail.getText().toString().trim());
                            mSupplier.setCompany(edtSupplierCompany.getText().toString().trim());
                            mSupplier.setPhone(edtSupplierPhone.getText().toString().trim());
                            mSupplier.setAddress1(edtSupplierAddress1.getText().toString().trim());
                            mSupplier.setAddress2(edtSupplierAddress2.getText().toString().trim());
                            mSupplier.setAddress3(edtSupplierAddress3.getText().toString().trim());
                            mSupplier.setAddress4(edtSupplierAddress4.getText().toString().trim());
                            mSupplier.setAddress5(edtSupplierAddress5.getText().toString().trim());
                            // Same required fields as add; a blank name or code silently blocks
                            // the update.
                            if (!TextUtils.isEmpty(mSupplier.getRealname()) && !TextUtils.isEmpty(mSupplier.getCode())) {
                                if (!onProcess) {
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // The uxid identifies which record to update; apart from this
                                    // key the parameters match the save request.
                                    params.put("supplier_uxid", mSupplier.getUxid());
                                    params.put("supplier_realname", mSupplier.getRealname());
                                    params.put("supplier_code", mSupplier.getCode());
                                    params.put("supplier_email", mSupplier.getEmail());
                                    params.put("supplier_company", mSupplier.getCompany());
                                    params.put("supplier_phone", mSupplier.getPhone());
                                    params.put("supplier_address1", mSupplier.getAddress1());
                                    params.put("supplier_address2", mSupplier.getAddress2());
                                    params.put("supplier_address3", mSupplier.getAddress3());
                                    params.put("supplier_address4", mSupplier.getAddress4());
                                    params.put("supplier_address5", mSupplier.getAddress5());
                                    // Same URL rule as add, here giving
                                    // "X/supplier/supplier_update/" for a stored "X/".
                                    myClient.post(serverUrl + "supplier/supplier_update/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // As in add, dismissing the overlay releases the guard
                                            // while the update may still be in flight.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // Handled exactly like the save response: release
                                            // guard, parse, callback, toast, close on "OK".
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject responseJson;
                                            try {
                                                // An unparseable reply is logged and the dialog
                                                // remains open.
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            String supplierInfoStr = "";
                                            try {
                                                supplierInfoStr = responseJson.getString("supplier");
                                                // The callback receives a new Supplier parsed from
                                                // the reply, not the object passed to edit, so the
                                                // caller sees the server's version of the record.
                                                Supplier xSupplier = new Supplier(supplierInfoStr);
                                                onSupplier.onFinish(xSupplier);
                                            } catch (JSONException e) {
                                            }
                                            String message = "";
                                            try {
                                                message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            String status = "";
                                            try {
                                                status = responseJson.getString("status");
                                                // Any status other than "OK" keeps the edit dialog
                                                // open for another attempt.
                                                if (status.equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // Failures leave the dialog open and show nothing to
                                            // the user.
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
                        // Unlike cancel in add, this does not reset onProcess; the flag is cleared
                        // by the pending request's handler, by the overlay's dismissal, or by the
                        // next add or edit call.
                        dialog.dismiss();
                    }
                });
            }
        };
        // Built and shown immediately; the listeners attached in onBuildDone hold this dialog for
        // dismissal.
        builder.title("Edit Supplier").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_supplier_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Receives the supplier the server returned after a successful reply that contains a parseable
     * "supplier" field, whether that reply reported "OK" or not.
     */
    public interface OnSupplier {
        void onFinish(Supplier supplier);
    }

}

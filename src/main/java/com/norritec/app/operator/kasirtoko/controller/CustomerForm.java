/*
 * Shows a form dialog for creating or editing a customer and posts its fields to a server whose
 * base URL comes from the "serverUrl" app setting. add() and edit() build the same layout, prefill
 * it from mCustomer, and on the positive button copy the trimmed field values back into mCustomer
 * before sending them. edit() also sends the customer's uxid and posts to the update endpoint
 * instead of the save endpoint. The shared onProcess flag stops a second request from starting
 * while one is still pending. When the server's JSON reply holds a "customer" string, it is turned
 * into a new Customer and passed to the caller's OnCustomer callback.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Customer;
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
 * One instance shares mCustomer and onProcess across its dialogs, so opening add() or edit() again
 * while an earlier dialog from the same instance is still open changes the customer that the
 * earlier dialog's save button writes into.
 */
public class CustomerForm {
    Context mContext;
    /**
     * A single loading indicator is used by every request from this instance. It is shown in
     * onStart and hidden on success or failure.
     */
    Loading loading;
    /**
     * Read on every save click rather than once, so a changed "serverUrl" value applies to the
     * next click without rebuilding the form.
     */
    AppSettings appSettings;
    /**
     * add() resets this to a blank Customer and prefills its fields from it. edit() replaces it
     * with the customer being edited.
     */
    Customer mCustomer = new Customer();
    /**
     * Set to true just before a request is posted. It is cleared on success, on failure, when the
     * loading indicator reports dismissal, and by the cancel button in add(). While true, further
     * save clicks are ignored, so a double tap sends one request.
     */
    boolean onProcess = false;

    /**
     * The context is kept and used for the loading indicator, the settings store, the dialog and
     * the toast messages.
     */
    public CustomerForm(Context context) {
        this.mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Resets the guard and the customer, then builds and shows the dialog and returns at once. The
     * callback fires later, and only when a response carries a "customer" entry. Cancelling or a
     * failed request never calls it.
     */
    public void add(final OnCustomer onCustomer) {
        onProcess = false;
        this.mCustomer = new Customer();
        Dialog.Builder builder = null;
        // An anonymous subclass overrides onBuildDone, where the content view's fields can be
        // looked up by id and the button listeners attached.
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtCustomerRealname = (EditText) dialog.findViewById(R.id.edtCustomerRealname);
                edtCustomerRealname.setText(mCustomer.getRealname());
                final EditText edtCustomerCode = (EditText) dialog.findViewById(R.id.edtCustomerCode);
                // The uppercase filter is set before setText, and TextView applies its filters to
                // text set in code as well as typed text. The prefilled code therefore also shows
                // in capitals, and that capitalised form is what gets saved.
                edtCustomerCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtCustomerCode.setText(mCustomer.getCode());
                final EditText edtCustomerEmail = (EditText) dialog.findViewById(R.id.edtCustomerEmail);
                edtCustomerEmail.setText(mCustomer.getEmail());
                final EditText edtCustomerCompany = (EditText) dialog.findViewById(R.id.edtCustomerCompany);
                edtCustomerCompany.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtCustomerCompany.setText(mCustomer.getCompany());
                final EditText edtCustomerPhone = (EditText) dialog.findViewById(R.id.edtCustomerPhone);
                edtCustomerPhone.setText(mCustomer.getPhone());
                final EditText edtCustomerAddress1 = (EditText) dialog.findViewById(R.id.edtCustomerAddress1);
                edtCustomerAddress1.setText(mCustomer.getAddress1());
                final EditText edtCustomerAddress2 = (EditText) dialog.findViewById(R.id.edtCustomerAddress2);
                edtCustomerAddress2.setText(mCustomer.getAddress2());
                final EditText edtCustomerAddress3 = (EditText) dialog.findViewById(R.id.edtCustomerAddress3);
                edtCustomerAddress3.setText(mCustomer.getAddress3());
                final EditText edtCustomerAddress4 = (EditText) dialog.findViewById(R.id.edtCustomerAddress4);
                edtCustomerAddress4.setText(mCustomer.getAddress4());
                final EditText edtCustomerAddress5 = (EditText) dialog.findViewById(R.id.edtCustomerAddress5);
                edtCustomerAddress5.setText(mCustomer.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no server URL is stored, the click does nothing: no message, no
                        // request, and the dialog stays open.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // Values are copied into mCustomer before validation, so mCustomer
                            // holds the form contents even when validation fails or no request is
                            // sent. Trimming turns "  abc  " into "abc".
                            mCustomer.setRealname(edtCustomerRealname.getText().toString().trim());
                            mCustomer.setCode(edtCustomerCode.getText().toString().trim());
                            mCustomer.setEmail(edtCustomerEmail.getText().toString().trim());
                            mCustomer.setCompany(edtCustomerCompany.getText().toString().trim());
                            mCustomer.setPhone(edtCustomerPhone.getText().toString().trim());
                            mCustomer.setAddress1(edtCustomerAddress1.getText().toString().trim());
                            mCustomer.setAddress2(edtCustomerAddress2.getText().toString().trim());
                            mCustomer.setAddress3(edtCustomerAddress3.getText().toString().trim());
                            mCustomer.setAddress4(edtCustomerAddress4.getText().toString().trim());
                            mCustomer.setAddress5(edtCustomerAddress5.getText().toString().trim());
                            // Name and code are required. A field holding only spaces trims to ""
                            // and counts as empty. Email, company, phone and the address lines may
                            // be empty.
                            if (!TextUtils.isEmpty(mCustomer.getRealname()) && !TextUtils.isEmpty(mCustomer.getCode())) {
                                // A click while a request is pending falls through silently.
                                // Fields were already copied above, but nothing new is sent.
                                if (!onProcess) {
                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    new PersistentCookieStore(mContext);

                                    // These keys are the form field names the server receives. All
                                    // ten are sent on every save, empty strings included.
                                    RequestParams params = new RequestParams();
                                    params.put("customer_realname", mCustomer.getRealname());
                                    params.put("customer_code", mCustomer.getCode());
                                    params.put("customer_email", mCustomer.getEmail());
                                    params.put("customer_company", mCustomer.getCompany());
                                    params.put("customer_phone", mCustomer.getPhone());
                                    params.put("customer_address1", mCustomer.getAddress1());
                                    params.put("customer_address2", mCustomer.getAddress2());
                                    params.put("customer_address3", mCustomer.getAddress3());
                                    params.put("customer_address4", mCustomer.getAddress4());
                                    params.put("customer_address5", mCustomer.getAddress5());

                                    // The path is appended directly to serverUrl, so the stored
                                    // base must end with "/". For example, a base ending in
                                    // "/api/" yields ".../api/customer/customer_save/".
                                    myClient.post(serverUrl + "customer/customer_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // The dismiss callback clears the guard, so once the
                                            // indicator reports dismissal a new save can be posted
                                            // even if the first request has not finished.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // The guard is cleared and the indicator hidden before
                                            // the body is parsed, so even an unreadable reply
                                            // leaves the form ready for another try.
                                            onProcess = false;
                                            loading.hide();

                                            // Decodes with the platform default charset.
                                            String responseStr = new String(response);
                                            JSONObject responseJson = null;
                                            // A body that is not a JSON object is logged and ends
                                            // the handler. No toast, no callback, and the dialog
                                            // stays open.
                                            try {
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // The three try blocks run independently, so a missing
                                            // key only skips its own step. The callback runs
                                            // whenever "customer" can be read, whatever the
                                            // status. For example, status "ERROR" with a customer
                                            // still calls onFinish but leaves the dialog open.
                                            try {
                                                String customerInfoStr = responseJson.getString("customer");
                                                Customer xCustomer = new Customer(customerInfoStr);
                                                onCustomer.onFinish(xCustomer);
                                            } catch (JSONException e) {}

                                            try {
                                                // The server's "message" text, when present, is
                                                // shown as a long toast whether or not the save
                                                // succeeded.
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {}

                                            try {
                                                // The dialog closes only when "status" equals
                                                // exactly "OK". Any other value, or no status, keeps
                                                // the form open with the entered values for
                                                // correction.
                                                if (responseJson.getString("status").equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed request clears the guard and hides the
                                            // indicator without any message. The dialog stays open
                                            // so the user can retry.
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
                        // Cancelling clears the guard so that a later add() or edit() on this
                        // instance starts unblocked.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });

            };

        };

        // The same layout is used by edit(), so both dialogs rely on the same field ids.
        builder.title("Tambah Customer")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_customer_form);
        // The dialog is built against mContext and shown. All later work happens in the click and
        // HTTP callbacks.
        builder.build(mContext).show();
    }

    /**
     * mCustomer is set to the caller's own object, not a copy. Each save click writes the form
     * values into that object before the server answers, including when the server rejects them or
     * the request fails.
     */
    public void edit(Customer customer, final OnCustomer onCustomer) {
        onProcess = false;
        this.mCustomer = customer;

        Dialog.Builder builder = null;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtCustomerRealname = (EditText) dialog.findViewById(R.id.edtCustomerRealname);
                // The fields are prefilled from the customer being edited rather than a blank one.
                edtCustomerRealname.setText(mCustomer.getRealname());
                final EditText edtCustomerCode = (EditText) dialog.findViewById(R.id.edtCustomerCode);
                // Because the filter comes first, an existing lowercase code is shown and later
                // saved in capitals.
                edtCustomerCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtCustomerCode.setText(mCustomer.getCode());
                final EditText edtCustomerEmail = (EditText) dialog.findViewById(R.id.edtCustomerEmail);
                edtCustomerEmail.setText(mCustomer.getEmail());
                final EditText edtCustomerCompany = (EditText) dialog.findViewById(R.id.edtCustomerCompany);
                edtCustomerCompany.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                edtCustomerCompany.setText(mCustomer.getCompany());
                final EditText edtCustomerPhone = (EditText) dialog.findViewById(R.id.edtCustomerPhone);
                edtCustomerPhone.setText(mCustomer.getPhone());
                final EditText edtCustomerAddress1 = (EditText) dialog.findViewById(R.id.edtCustomerAddress1);
                edtCustomerAddress1.setText(mCustomer.getAddress1());
                final EditText edtCustomerAddress2 = (EditText) dialog.findViewById(R.id.edtCustomerAddress2);
                edtCustomerAddress2.setText(mCustomer.getAddress2());
                final EditText edtCustomerAddress3 = (EditText) dialog.findViewById(R.id.edtCustomerAddress3);
                edtCustomerAddress3.setText(mCustomer.getAddress3());
                final EditText edtCustomerAddress4 = (EditText) dialog.findViewById(R.id.edtCustomerAddress4);
                edtCustomerAddress4.setText(mCustomer.getAddress4());
                final EditText edtCustomerAddress5 = (EditText) dialog.findViewById(R.id.edtCustomerAddress5);
                edtCustomerAddress5.setText(mCustomer.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation, the guard and field copying work exactly as in add().
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            mCustomer.setRealname(edtCustomerRealname.getText().toString().trim());
                            mCustomer.setCode(edtCustomerCode.getText().toString().trim());
                            mCustomer.setEmail(edtCustomerEmail.getText().toString().trim());
                            mCustomer.setCompany(edtCustomerCompany.getText().toString().trim());
                            mCustomer.setPhone(edtCustomerPhone.getText().toString().trim());
                            mCustomer.setAddress1(edtCustomerAddress1.getText().toString().trim());
                            mCustomer.setAddress2(edtCustomerAddress2.getText().toString().trim());
                            mCustomer.setAddress3(edtCustomerAddress3.getText().toString().trim());
                            mCustomer.setAddress4(edtCustomerAddress4.getText().toString().trim());
                            mCustomer.setAddress5(edtCustomerAddress5.getText().toString().trim());
                            if (!TextUtils.isEmpty(mCustomer.getRealname()) && !TextUtils.isEmpty(mCustomer.getCode())) {
                                if (!onProcess) {
                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    new PersistentCookieStore(mContext);

                                    RequestParams params = new RequestParams();
                                    // The uxid identifies the record to update. It comes from the
                                    // customer object, not a form field, so this dialog cannot
                                    // change it.
                                    params.put("customer_uxid", mCustomer.getUxid());
                                    params.put("customer_realname", mCustomer.getRealname());
                                    params.put("customer_code", mCustomer.getCode());
                                    params.put("customer_email", mCustomer.getEmail());
                                    params.put("customer_company", mCustomer.getCompany());
                                    params.put("customer_phone", mCustomer.getPhone());
                                    params.put("customer_address1", mCustomer.getAddress1());
                                    params.put("customer_address2", mCustomer.getAddress2());
                                    params.put("customer_address3", mCustomer.getAddress3());
                                    params.put("customer_address4", mCustomer.getAddress4());
                                    params.put("customer_address5", mCustomer.getAddress5());

                                    // Posts to the update endpoint. The base URL must again end
                                    // with "/".
                                    myClient.post(serverUrl + "customer/customer_update/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // Same loading and guard handling as the save request.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // Response handling matches add(): parse, pass any
                                            // "customer" to the callback, show any "message", and
                                            // close only on status "OK".
                                            onProcess = false;
                                            loading.hide();

                                            String responseStr = new String(response);
                                            JSONObject responseJson = null;
                                            try {
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                String customerInfoStr = responseJson.getString("customer");
                                                Customer xCustomer = new Customer(customerInfoStr);
                                                onCustomer.onFinish(xCustomer);
                                            } catch (JSONException e) {}

                                            try {
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {}

                                            try {
                                                if (responseJson.getString("status").equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // On failure the guard is cleared and the indicator
                                            // hidden. The caller's customer keeps the values
                                            // written on the click.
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
                        // Closes the dialog only. The caller's customer keeps whatever values
                        // earlier save clicks wrote into it.
                        dialog.dismiss();
                    }
                });

            };

        };

        // Built on the same layout as add(), with its own title.
        builder.title("Edit Customer")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_customer_form);
        builder.build(mContext).show();
    }

    /**
     * Receives the Customer built from the server's "customer" value after a save or update, not
     * the object that was edited in the form.
     */
    public interface OnCustomer {
        void onFinish(Customer customer);
    }
}

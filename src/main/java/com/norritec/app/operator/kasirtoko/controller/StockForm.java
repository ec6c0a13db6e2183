/*
 * Shows modal dialogs that post a stock-in or stock-out quantity for one product to the server and
 * pass the updated product back to the caller. plus and minus build the same form layout. It is
 * prefilled with the product's name and unit and with a stock date held in stockTimestamp, which
 * the calendar picker can change unless the stored login rights forbid date edits. The positive
 * button checks for a server URL and a positive quantity, then posts with a token kept in
 * AppSettings, one key per direction. The success handler hides the loading indicator, reports the
 * returned product through OnStock, shows the server message and closes the dialog only on an "OK"
 * status. Date, product, login rights and the busy flag are instance fields, so one StockForm
 * holds the state of whichever dialog it opened last.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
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

public class StockForm {

    Context mContext;

    /**
     * Product shown and submitted by the open dialog; replaced by the argument of each plus or
     * minus call and read for the name, unit and product_uxid fields.
     */
    Product mProduct;

    /**
     * Loading indicator shown when a request starts and hidden by both the success and the failure
     * handler.
     */
    Loading loading;
    AppSettings appSettings;

    /**
     * Day, month index and year handed to the date picker; set to today here and overwritten from
     * stockTimestamp each time the calendar button is pressed.
     */
    int mDay, mMonth, mYear;
    /**
     * Chosen stock date as a TimeFunc timestamp. It starts at construction time, and plus and
     * minus do not reset it, so a date picked in one dialog carries into the next dialog opened by
     * the same instance.
     */
    int stockTimestamp;

    /**
     * Guards against double submission. It is cleared when a dialog opens and when a request
     * finishes, and set when a request goes out, so only one request runs at a time.
     */
    boolean onProcess;

    /**
     * Rights of the logged-in user, parsed from the "login_detail" setting at the start of plus or
     * minus; when that setting is absent the previous instance is kept, starting with the default
     * one made in the constructor.
     */
    LoginDetail loginDetail;

    /**
     * Only prepares helpers and defaults; no dialog appears until plus or minus is called.
     */
    public StockForm(Context context)
    {
        this.mProduct = new Product();

        this.mDay = TimeFunc.getDayInt();
        this.mMonth = TimeFunc.getMonthIdx();
        this.mYear = TimeFunc.getYearInt();

        this.stockTimestamp = TimeFunc.getTimestamp();

        this.onProcess = false;

        this.loginDetail = new LoginDetail();

        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Opens the stock-in dialog and returns at once; the network request happens only when the
     * positive button is pressed, and onStock.onFinish receives the product parsed from the server
     * reply.
     */
    public void plus(final Product product, final OnStock onStock)
    {
        //LOGIN DETAIL
        String loginDetailStr = appSettings.getString("login_detail", "false");
        // "false" is the default returned for a missing setting, so only a stored value replaces
        // loginDetail.
        if(!loginDetailStr.equals("false"))
        {
            this.loginDetail = new LoginDetail(loginDetailStr);
        }

        // Resetting the flag makes the new dialog usable even while a request from an earlier
        // dialog of the same instance is still pending.
        this.onProcess = false;
        this.mProduct = product;

        // Views are looked up and listeners attached inside onBuildDone, which the builder calls
        // with the built dialog; dialog is final so the inner listeners can dismiss it.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Not cancelable, so the two action buttons are the way out: cancel always, the
                // positive one only after an "OK" reply.
                dialog.setCancelable(false);

                final EditText edtCartDate = (EditText) dialog.findViewById(R.id.edtCartDate);
                // Display only; the text changes solely through the picker callback below.
                edtCartDate.setText(TimeFunc.getDate(stockTimestamp));
                edtCartDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the currently chosen stock date, not on today's
                        // date. This is why the day, month and year are re-derived from
                        // stockTimestamp here.
                        mDay = TimeFunc.getDayInt(stockTimestamp);
                        mMonth = TimeFunc.getMonthIdx(stockTimestamp);
                        mYear = TimeFunc.getYearInt(stockTimestamp);

                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            // Left empty because the date is taken from onTimestamp instead.
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Writing the field makes the picked date both the shown text and
                                // the stock_date sent on the next submit.
                                stockTimestamp = timestamp;
                                edtCartDate.setText(TimeFunc.getDate(stockTimestamp));
                            }
                        });
                    }
                });
                // A date-edit right of "0" hides the calendar, so the user must submit with the
                // current stockTimestamp; any other value keeps the button visible.
                if(loginDetail.getRightsDateEdit().equals("0"))
                {
                    buttonCalendar.setVisibility(View.GONE);
                }

                // Name and unit come from mProduct and are read-only; the quantity below is the
                // only field the user types into.
                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(mProduct.getName());
                edtProductName.setEnabled(false);

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());
                edtProductUnit.setEnabled(false);

                final EditText edtStock = (EditText) dialog.findViewById(R.id.edtStock);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Read on every press, so a URL saved in settings takes effect without
                        // reopening the dialog; an empty URL makes the press do nothing.
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if(!TextUtils.isEmpty(serverUrl))
                        {
                            // The trimmed quantity must convert to more than zero; a value the
                            // parser turns into 0 or less sends nothing and shows no message.
                            if(StringFunc.toDbl(edtStock.getText().toString().trim()) > 0)
                            {
                                if(!onProcess)
                                {
                                    // Set before posting so repeated taps while this request is in
                                    // flight are dropped.
                                    onProcess = true;

                                    // Idempotency token for this stock-in. A stored token is
                                    // reused on every attempt until the server answers OK. If none
                                    // is stored yet, a fresh "STKIN" id is generated and saved,
                                    // so a retry reuses it.
                                    String stock_token = appSettings.getString("stock_plus_token", TimeFunc.generateId("STKIN"));
                                    appSettings.saveString("stock_plus_token", stock_token);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    params.put("product_uxid", mProduct.getUxid());
                                    params.put("stock_date", TimeFunc.getDate(stockTimestamp));
                                    // The typed text is sent, not the converted number.
                                    params.put("stock_value", edtStock.getText().toString().trim());
                                    params.put("stock_token", stock_token);
                                    // The path is appended directly, so the stored serverUrl must
                                    // end with a slash for the endpoint to resolve.
                                    myClient.post(serverUrl + "product/product_stock_plus_save/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            // The dismiss callback is empty; the indicator is
                                            // closed by the success and failure handlers.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                            loading.hide();
                                            // Cleared before parsing, so the user can press again
                                            // even when the reply turns out not to be JSON.
                                            onProcess = false;

                                            String my_response = new String(response);
                                            JSONObject object;
                                            try {
                                                // A body that is not JSON ends the handler here: no
                                                // callback, no message, the dialog stays open and
                                                // the stored token is kept.
                                                object = new JSONObject(my_response);
                                            } catch(JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // Each key is read in its own try block, so a missing
                                            // key skips only its step; e.g. a reply with "message"
                                            // and "status" but no "product" still shows the toast
                                            // and can close the dialog.
                                            try{
                                                String product_json = object.getString("product");
                                                Product product = new Product(product_json);

                                                onStock.onFinish(product);
                                            }
                                            catch(JSONException e){}

                                            try {
                                                String message = object.getString("message");

                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            }
                                            catch(JSONException e){}

                                            try
                                            {
                                                // Only status "OK" stores a fresh token and closes
                                                // the dialog; any other status keeps the same token,
                                                // so the next attempt posts it again.
                                                if(object.getString("status").equals("OK"))
                                                {
                                                    appSettings.saveString("stock_plus_token",  TimeFunc.generateId("STKIN"));
                                                    dialog.dismiss();
                                                }
                                            }
                                            catch(JSONException e){}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                                            loading.hide();
                                            onProcess = false;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // Cancel leaves the stored token as it is, so a token from an unanswered attempt
                // is reused by the next stock-in.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Puts the cursor in the quantity field, the only input the user has to fill.
                edtStock.requestFocus();
            }
        };

        // Title, button labels and layout are set on the builder before build, which applies them
        // and then runs onBuildDone.
        builder.title("Tambah Stok Produk")
               .positiveAction("TAMBAH STOK")
               .negativeAction("BATAL")
               .contentView(R.layout.web_stock_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Stock-out twin of plus with the same layout and checks, but its own "stock_minus_token" key,
     * "STKOUT" ids and the product_stock_minus_save endpoint, so pending tokens of the two
     * directions never mix.
     */
    public void minus(final Product product, final OnStock onStock)
    {
        //LOGIN DETAIL
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false"))
        {
            this.loginDetail = new LoginDetail(loginDetailStr);
        }

        // Reset for the same reason as in plus: a request pending from an earlier dialog must not
        // block this one.
        this.onProcess = false;
        this.mProduct = product;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                dialog.setCancelable(false);

                final EditText edtCartDate = (EditText) dialog.findViewById(R.id.edtCartDate);
                edtCartDate.setText(TimeFunc.getDate(stockTimestamp));
                edtCartDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay = TimeFunc.getDayInt(stockTimestamp);
                        mMonth = TimeFunc.getMonthIdx(stockTimestamp);
                        mYear = TimeFunc.getYearInt(stockTimestamp);

                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                stockTimestamp = timestamp;
                                edtCartDate.setText(TimeFunc.getDate(stockTimestamp));
                            }
                        });
                    }
                });
                // A date-edit right of "0" hides the calendar here too, so the stock-out is dated
                // by the current stockTimestamp.
                if(loginDetail.getRightsDateEdit().equals("0"))
                {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(mProduct.getName());
                edtProductName.setEnabled(false);

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());
                edtProductUnit.setEnabled(false);

                final EditText edtStock = (EditText) dialog.findViewById(R.id.edtStock);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String serverUrl = appSettings.getString("serverUrl","");
                        if(!TextUtils.isEmpty(serverUrl))
                        {
                            // Same positive-quantity rule as stock-in; the sign of the change
                            // comes from the endpoint, not from the typed value.
                            if(StringFunc.toDbl(edtStock.getText().toString().trim()) > 0)
                            {
                                if(!onProcess)
                                {
                                    onProcess = true;

                                    // Reused until an OK response. Before one is stored, a fresh
                                    // "STKOUT" id is generated and saved, so a retry reuses it.
                                    String stock_token = appSettings.getString("stock_minus_token", TimeFunc.generateId("STKOUT"));
                                    appSettings.saveString("stock_minus_token", stock_token);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    params.put("product_uxid", mProduct.getUxid());
                                    params.put("stock_date", TimeFunc.getDate(stockTimestamp));
                                    params.put("stock_value", edtStock.getText().toString().trim());
                                    params.put("stock_token", stock_token);
                                    // Sends the same fields as stock-in; only the path selects a
                                    // decrease.
                                    myClient.post(serverUrl + "product/product_stock_minus_save/", params, new AsyncHttpResponseHandler() {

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

                                            loading.hide();
                                            onProcess = false;

                                            String my_response = new String(response);
                                            JSONObject object;
                                            try {
                                                object = new JSONObject(my_response);
                                            } catch(JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try{
                                                String product_json = object.getString("product");
                                                Product product = new Product(product_json);

                                                onStock.onFinish(product);
                                            }
                                            catch(JSONException e){}

                                            try {
                                                String message = object.getString("message");

                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            }
                                            catch(JSONException e){}

                                            try
                                            {
                                                // A fresh stock-out token is stored only on "OK";
                                                // any other reply keeps the current one for the
                                                // retry.
                                                if(object.getString("status").equals("OK"))
                                                {
                                                    appSettings.saveString("stock_minus_token",  TimeFunc.generateId("STKOUT"));
                                                    dialog.dismiss();
                                                }
                                            }
                                            catch(JSONException e){}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                                            loading.hide();
                                            onProcess = false;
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

                edtStock.requestFocus();
            }
        };

        builder.title("Kurangi Stok Produk")
                .positiveAction("KURANGI STOK")
                .negativeAction("BATAL")
                .contentView(R.layout.web_stock_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Called from the success handler only when the reply holds a parsable "product", before the
     * message toast and the status check.
     */
    public interface OnStock
    {
        void onFinish(Product product);
    }
}

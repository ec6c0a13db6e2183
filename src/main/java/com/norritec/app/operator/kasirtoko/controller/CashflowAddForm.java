/*
 * Shows a dialog for recording a cash addition to one cashbox and posts it to the server. open()
 * fetches the cashbox list from the serverUrl saved in settings and calls show() only when that
 * list is non-empty. show() builds the dialog from that list and the saved login rights.
 * mCashboxUxid, mCashboxName and mTimestamp hold the chosen cashbox and date across repeated opens
 * of the same instance. Saving posts the date, cashbox, detail, value and a stored token;
 * onProcess blocks a second post while one is pending, and only an "OK" status closes the dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashflowAddForm {
    /**
     * Taken when the object is built, not when the dialog opens, so an instance kept alive past
     * midnight still defaults to its construction date until the calendar changes it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Starting values only: the calendar button recomputes all three from mTimestamp before each
     * picker opens, so the picker never reads these initial values.
     */
    int    mDay    = TimeFunc.getDayInt();
    int    mMonth  = TimeFunc.getMonthIdx();
    int    mYear   = TimeFunc.getYearInt();
    /**
     * Empty means no cashbox is chosen yet, and show() then takes a listed cashbox as the default;
     * once set, the choice survives later opens of this instance.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Refilled by open() only when the server returns at least one cashbox; an empty reply leaves
     * the previous contents in place.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();


    /**
     * Set when a save is posted and cleared by the reply, by a failure or by dismissal of the
     * loading overlay; while set, further presses of the positive action do nothing.
     */
    boolean onProcess = false;

    /**
     * Replaced in show() when settings hold a login_detail; otherwise this default instance
     * decides whether the calendar is shown.
     */
    LoginDetail loginDetail = new LoginDetail();

    public interface OnCashflow{
        public void onFinish();
    }

    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Only builds the helpers; no request is made and no dialog appears until open() is called.
     */
    public CashflowAddForm(Context context){
        mContext = context;

        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }


    /**
     * Does nothing when no serverUrl is saved. The path is appended with no separator, so the
     * stored base must already end with one.
     */
    public void open(){
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl) ){
            AsyncHttpClient client = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.get(serverUrl+"cashflow/cashbox_list/", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    loading.hide();

                    // The body is decoded with the platform default charset; a body that is not a
                    // JSON object is logged and no form appears.
                    String r_str = new String(response);
                    JSONObject jObject = null;
                    try {
                        jObject = new JSONObject(r_str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String cashboxStr = "";
                    JSONArray jArray;
                    try {
                        // The array arrives as a string under "cashboxs"; a missing key or
                        // malformed array throws into the empty catch below, so again no form
                        // opens.
                        cashboxStr = jObject.getString("cashboxs");
                        jArray = new JSONArray(cashboxStr);

                        // With zero entries the list is not cleared and show() is not called. With
                        // three entries, three Cashbox objects are built in reply order and one
                        // dialog opens.
                        if (jArray.length() > 0 ){
                            mCashboxList.clear();
                            String cashboxItemStr = "";
                            for (int i=0;i<jArray.length();i++) {
                                cashboxItemStr = jArray.getString(i);
                                Cashbox cashbox = new Cashbox(cashboxItemStr);
                                mCashboxList.add(cashbox);
                            }

                            show();
                        }

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed fetch removes the overlay and shows a message; no form appears.
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    private void show(){

        // The "false" default marks a missing entry; any other stored string is parsed into a new
        // LoginDetail each time the form is shown.
        String login_detail = appSettings.getString("login_detail", "false");
        if (!login_detail.equals("false")){
            loginDetail = new LoginDetail(login_detail);
        }


        // A new dialog starts unlocked even if a request from an earlier dialog left the flag set.
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // One adapter per dialog, in the same order as mCashboxList; each item carries the
                // uxid as its value and the name as its title.
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                for (int i=0;i<mCashboxList.size();i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // A cashbox becomes the default only while nothing is chosen. With list [A, B]
                    // on a first open, A is taken and B leaves it; if the user picked B earlier, a
                    // reopen keeps B.
                    if (TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(
                            new ListViewItem.Builder(mContext)
                                    .value(cashbox.getUxid())
                                    .title(cashbox.getName())
                                    .build()
                    );
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);

                // With no name known, the button keeps the text from the layout.
                if (!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }

                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current uxid is passed so the selector can mark the chosen item; a
                        // pick updates the button text and both fields that the save reads.
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());

                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });



                final EditText edtCashflowDate = (EditText)dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar, which keeps the shown
                // text and mTimestamp in step.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton)dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDay   = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear  = TimeFunc.getYearInt(mTimestamp);

                        // Only onTimestamp changes form state; the day, month and year callback
                        // leaves the form untouched.
                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });

                // A right of "0" hides the calendar, so the date stays at the value of mTimestamp.
                if (loginDetail.getRightsDateEdit().equals("0")){
                    buttonCalendar.setVisibility(View.GONE);
                }


                final EditText edtCashflowDetail = (EditText)dialog.findViewById(R.id.edtCashflowDetail);
                // Prefilled text that the user can extend; it is sent trimmed, so the trailing
                // space is dropped if nothing is added.
                edtCashflowDetail.setText("Penambahan saldo ");

                final EditText edtCashflowValue = (EditText)dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is attached before the field is cleared, so it also sees the empty
                // text; the value is later sent as the trimmed field text, with no parsing here.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl","");
                        // An empty serverUrl makes the button inert, and the flag drops presses
                        // while a save is pending, so one press sends at most one request.
                        if (!TextUtils.isEmpty(serverUrl) && !onProcess){
                            onProcess = true;
                            // The stored token is reused, so a save retried after a failure or a
                            // non-OK reply carries the same token. When none is stored, a new id
                            // is made and stored, so a retry reuses it.
                            String cashflow_token = appSettings.getString("cashflow_add_token", TimeFunc.generateId("CFL_add"));
                            appSettings.saveString("cashflow_add_token", cashflow_token);

                            AsyncHttpClient client = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            // The date is formatted from mTimestamp, the same way the disabled
                            // field shows it, rather than read back from the field.
                            params.put("cashflow_date",TimeFunc.getDate(mTimestamp));
                            // Holds the default set in onBuildDone unless the user picked another
                            // cashbox.
                            params.put("cashflow_cashbox_uxid",mCashboxUxid);
                            params.put("cashflow_detail",edtCashflowDetail.getText().toString().trim());
                            params.put("cashflow_value",edtCashflowValue.getText().toString().trim());
                            params.put("cashflow_token",cashflow_token);

                            client.post(serverUrl+"cashflow/cashflow_add_save/",params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            // If the overlay is dismissed before the reply
                                            // arrives, the lock is released and the user can press
                                            // the positive action again.
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // Lock and overlay are cleared before parsing, so each return
                                    // path below leaves the dialog usable.
                                    onProcess = false;
                                    loading.hide();

                                    // A body that is not JSON ends the handler here with no
                                    // message, the dialog still open and the token unchanged.
                                    String r_str = new String(response);
                                    JSONObject jObject = null;
                                    try {
                                        jObject = new JSONObject(r_str);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        // The server's message is shown whatever the status, so a
                                        // rejected save still shows the server's text.
                                        String message = jObject.getString("message");
                                        Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }



                                    try {
                                        String status = jObject.getString("status");

                                        // Any status other than "OK", or none at all, keeps the
                                        // dialog open with its entries and leaves the stored
                                        // token, so a retry resends it.
                                        if (status.equals("OK")){
                                            // a fresh token for the next submission
                                            appSettings.saveString("cashflow_add_token", TimeFunc.generateId("CFL_add"));


                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {

                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // No message is shown here; the dialog stays open and the
                                    // positive action can be pressed again, sending the same
                                    // stored token.
                                    onProcess = false;
                                    loading.hide();
                                }

                            });
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling sends nothing and leaves any stored token for the next save.
                        dialog.dismiss();
                    }
                });

                // Focus starts on the amount, and any text already there is selected when it gains
                // focus.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // The views looked up in onBuildDone come from this content layout; build() creates the
        // dialog and show() puts it on screen.
        builder.title("Penambahan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cashflow_add_form);

        builder.build(mContext).show();
    }
}

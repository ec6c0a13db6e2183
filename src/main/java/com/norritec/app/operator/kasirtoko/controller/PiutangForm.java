/*
 * Asks the server for the cashbox list, then shows a dialog in which a piutang entry for one
 * customer is filled in and posted to the server's piutang_save endpoint. open runs the fetch and
 * calls the private show only after at least one cashbox has been parsed, so the form never opens
 * with an empty cashbox picker. show reads the stored login detail, builds the dialog and wires
 * the cashbox picker, the date picker and the save button. The chosen cashbox, the entry date and
 * the onProcess flag live in fields, so the dialog's listeners share them and they persist between
 * openings of the same instance.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.Customer;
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
import com.norritec.myutils.StringFunc;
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

public class PiutangForm {
    Context mContext;
    AppSettings appSettings;

    /**
     * Entry date as a timestamp, taken when this object is created and replaced only by the date
     * picker; its formatted text is what is shown and what is sent as piutang_date_start. The day,
     * month and year fields below only seed the picker and are recomputed from this timestamp each
     * time the calendar button is pressed.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Selected cashbox, empty until show picks the first listed one. It is kept across later
     * openings, so a cashbox chosen earlier stays selected for as long as the value is non-empty.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Filled by open from the server reply and cleared only when a non-empty list arrives, so an
     * empty reply leaves the earlier contents untouched.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();

    /**
     * The constructor's default instance is replaced in show by one built from the login_detail
     * setting whenever that setting is present.
     */
    LoginDetail loginDetail;

    // Loading
    Loading loading;
    /**
     * Blocks a second post while a save is pending. It is set just before posting and cleared on
     * success, on failure, or when the loading overlay is dismissed; show also resets it on each
     * opening.
     */
    boolean onProcess = false;
    public PiutangForm(Context context) {
        mContext = context;
        loginDetail = new LoginDetail();
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }
    /**
     * Called only after the server answers status OK, with the same customer object that was
     * passed to open.
     */
    public interface OnPiutang {
        void onFinish(Customer customer);
    }
    /**
     * Fetches the cashbox list first and opens the form only after that fetch succeeds. Nothing is
     * shown when the server URL is unset, the reply is not JSON, or the list is empty; a failed
     * request shows only a message.
     */
    public void open(final Customer customer, final OnPiutang onPiutang) {
        // With an empty or missing serverUrl no request is made and no dialog appears.
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Load the cashbox list before showing the form
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            String urlCashboxList = serverUrl+"cashflow/cashbox_list/";
            myClient.get(urlCashboxList, new AsyncHttpResponseHandler() {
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
                    // The overlay is hidden before parsing, so it does not stay up when the reply
                    // is rejected below.
                    loading.hide();
                    String responseStr = new String(response);
                    JSONObject responseData;
                    try {
                        responseData = new JSONObject(responseStr);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    try {
                        // The cashboxs value is read as a string and parsed again as an array. A
                        // missing key or text that is not an array throws, and the empty catch
                        // below leaves the form unopened.
                        String strCashboxs = responseData.getString("cashboxs");
                        JSONArray jArray = new JSONArray(strCashboxs);
                        if (jArray.length() > 0) {
                            mCashboxList.clear();
                            for (int i=0; i < jArray.length(); i++) {
                                // Each element is handed to Cashbox as raw text, and that model
                                // builds itself from it.
                                String strCashbox = jArray.getString(i);
                                Cashbox cashboxItem = new Cashbox(strCashbox);
                                mCashboxList.add(cashboxItem);
                            }
                            // The only place the form is opened, reached once per successful,
                            // non-empty fetch.
                            show(customer, onPiutang);
                        }
                    } catch (JSONException e) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                    // The status code is appended to the message, so a reply with status 500 shows
                    // the text followed by (500).
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }

    }
    private void show(final Customer customer, final OnPiutang onPiutang) {
        // The setting is stored as text, and the literal "false" stands for its absence; in that
        // case the LoginDetail from the constructor is kept.
        String sLoginDetail = appSettings.getString("login_detail","false");
        if (!sLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(sLoginDetail);
        }

        // OnProcess
        onProcess = false;

        // onBuildDone runs once the dialog's layout exists, so every view lookup and listener is
        // set there; the title, buttons and content layout are set on the builder afterwards,
        // before build and show.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // The adapter is rebuilt from mCashboxList on every opening. The first cashbox
                // becomes the default only when no cashbox uxid is stored yet.
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashboxItem = mCashboxList.get(i);
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashboxItem.getUxid();
                        mCashboxName = cashboxItem.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashboxItem.getUxid())
                            .title(cashboxItem.getName())
                            .build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // When no cashbox name is set, the button keeps its text from the layout.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select select = new Select(mContext);
                        // Select receives the current uxid and the shared adapter. On a choice,
                        // the button text and both cashbox fields are updated together, and that
                        // uxid is what the save request sends.
                        select.open(mCashboxUxid,listViewAdapter,new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtPiutangDate = (EditText) dialog.findViewById(R.id.edtPiutangDate);
                edtPiutangDate.setText(TimeFunc.getDate(mTimestamp));
                // The date field is display-only and changes only through the calendar button.
                edtPiutangDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts from the stored timestamp rather than today, so
                        // reopening it shows the date chosen last.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }
                            // Only the timestamp callback is used. It replaces the date that will
                            // be posted and refreshes the field; the day/month/year callback above
                            // is ignored.
                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                edtPiutangDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });
                // When the login's date-edit right is "0", the picker button is hidden and the
                // entry keeps the date taken when this object was created.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtPiutangCustomerRealname = (EditText) dialog.findViewById(R.id.edtPiutangCustomerRealname);
                // The customer name is shown for reference only; the customer is identified in the
                // request by its uxid.
                edtPiutangCustomerRealname.setText(customer.getRealname());
                edtPiutangCustomerRealname.setEnabled(false);
                edtPiutangCustomerRealname.setFocusable(false);

                final EditText edtPiutangDetail = (EditText) dialog.findViewById(R.id.edtPiutangDetail);
                // The detail is prefilled with "Piutang " plus the customer name and stays
                // editable.
                edtPiutangDetail.setText("Piutang "+customer.getRealname());

                final EditText edtPiutangTempo = (EditText) dialog.findViewById(R.id.edtPiutangTempo);
                // The tempo defaults to 30 and is sent as trimmed text, with no numeric check.
                edtPiutangTempo.setText("30");

                final EditText edtPiutangNilai = (EditText) dialog.findViewById(R.id.edtPiutangNilai);
                // The watcher formats what is typed. The amount check below parses that text with
                // strUSDToDbl, but the request sends the formatted text itself as piutang_nilai.
                edtPiutangNilai.addTextChangedListener(new NumberUSDTextWatcher(edtPiutangNilai));
                edtPiutangNilai.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // Get Value
                            double piutangNilai = StringFunc.strUSDToDbl(edtPiutangNilai.getText().toString().trim());
                            // An amount that is not above zero does nothing: no request, no
                            // message, and the dialog stays open.
                            if (piutangNilai>0) {
                                // Process Once
                                if (!onProcess) {
                                    // Set OnProcess
                                    onProcess = true;
                                    AppSettings appSettings = new AppSettings(mContext);
                                    // A token stays in settings until the server answers OK. A
                                    // retry after a failure then reuses it, so the server can spot
                                    // a repeat. When nothing is stored under the key yet, a new
                                    // id is generated and stored before the first attempt.
                                    String piutang_token = appSettings.getString("piutang_token", TimeFunc.generateId("PIU"));
                                    appSettings.saveString("piutang_token", piutang_token);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    String urlApiSave = serverUrl + "piutang/piutang_save/";
                                    RequestParams requestParams = new RequestParams();
                                    // The same formatted date string that is shown in the date
                                    // field.
                                    requestParams.put("piutang_date_start", TimeFunc.getDate(mTimestamp));
                                    requestParams.put("piutang_tempo_day", edtPiutangTempo.getText().toString().trim());
                                    requestParams.put("piutang_nilai", edtPiutangNilai.getText().toString().trim());
                                    requestParams.put("piutang_detail", edtPiutangDetail.getText().toString().trim());
                                    requestParams.put("piutang_cashbox_uxid", mCashboxUxid);
                                    requestParams.put("piutang_customer_uxid", customer.getUxid());
                                    requestParams.put("piutang_token", piutang_token);
                                    myClient.post(urlApiSave, requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // Dismissing the overlay also clears onProcess, so the
                                            // save button works again without waiting for this
                                            // reply.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // The flag is cleared first, so every path below,
                                            // including an unparsable reply, leaves saving
                                            // possible again.
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject responseData;
                                            try {
                                                responseData = new JSONObject(responseStr);
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                                return;
                                            }
                                            try {
                                                // Any server message is shown, whatever the status.
                                                String message = responseData.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = responseData.getString("status");
                                                // Only status OK rotates the token, reports to the
                                                // caller and closes the dialog. With a stored token
                                                // T and a reply other than OK, T stays stored and
                                                // the next press sends T again; after an OK reply a
                                                // new PIU id replaces it for the next entry.
                                                if (status.equals("OK")) {
                                                    appSettings.saveString("piutang_token", TimeFunc.generateId("PIU"));
                                                    onPiutang.onFinish(customer);
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
                                            // A network or HTTP failure only re-enables saving;
                                            // the dialog and the token stay. Unlike the list
                                            // fetch, no message is shown.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                // Cancel closes the dialog without posting and leaves any stored token in place.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The cursor starts in the amount field, with its text selected on focus so typing
                // replaces it.
                edtPiutangNilai.setSelectAllOnFocus(true);
                edtPiutangNilai.requestFocus();

            }
        };
        builder
                .title("Tambah Piutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_piutang_form);
        // Builds and shows the dialog; onBuildDone above has run by the time it appears.
        builder.build(mContext).show();
    }
}

/*
 * Records a cash-out entry on a server in two stages. open() fetches the cashbox list over HTTP
 * and, only when the reply holds a non-empty "cashboxs" array, fills mCashboxList and calls
 * show(). show() builds a dialog where the user picks a cashbox, may pick a date, and enters a
 * detail and an amount, and its save button posts these to the cashout_save endpoint. The fields
 * hold state that the dialog's listeners share, and a token kept in AppSettings is resent on every
 * attempt until the server answers "OK".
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

public class CashOutForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * mTimestamp is the entry date posted on save; it starts at construction time and changes only
     * through the calendar picker. mDay, mMonth and mYear are refreshed from it just before the
     * picker opens.
     */
    int mTimestamp, mDay, mMonth, mYear;
    /**
     * Empty until show() preselects the first cashbox or the user picks one; the uxid is what gets
     * posted, while the name only labels the button.
     */
    String mCashboxUxid, mCashboxName;
    /**
     * Filled by open() from the server reply and read once by show() to build the picker entries.
     */
    LinkedList<Cashbox> mCashboxList;
    /**
     * Guards the save button: set before a post and cleared by success, failure, or dismissal of
     * the loading overlay.
     */
    boolean onProcess;
    /**
     * Replaced in show() when a stored login is present; otherwise the empty instance from the
     * constructor decides the date rights.
     */
    LoginDetail loginDetail;

    /**
     * Only sets up state; nothing is fetched or shown until open() is called.
     */
    public CashOutForm(Context context) {
        mTimestamp = TimeFunc.getTimestamp();
        mDay = TimeFunc.getDayInt();
        mMonth = TimeFunc.getMonthIdx();
        mYear = TimeFunc.getYearInt();
        mCashboxUxid = "";
        mCashboxName = "";
        mCashboxList = new LinkedList<Cashbox>();
        onProcess = false;
        loginDetail = new LoginDetail();
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Does nothing when no server URL is stored. The request is asynchronous, so the dialog
     * appears later from the success callback, not before open() returns.
     */
    public void open() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            // The path is appended directly to the stored URL, so that URL has to end with a slash
            // for the two to join correctly.
            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    // The overlay covers the whole request; its dismiss callback does nothing
                    // here.
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Hidden before parsing, so the overlay is gone whatever the parse outcome.
                    loading.hide();
                    String str = new String(bytes);
                    try {
                        JSONObject obj = new JSONObject(str);
                        try {
                            String cashboxsStr = obj.getString("cashboxs");
                            JSONArray cashboxsArray = new JSONArray(cashboxsStr);
                            // An empty array, a missing "cashboxs" key or an unparsable array all
                            // end here without a dialog or a message.
                            if (cashboxsArray.length() > 0) {
                                // Cleared only when new entries exist, so a repeated open()
                                // replaces the list rather than appending to it.
                                mCashboxList.clear();
                                String oneCashbox;
                                Cashbox mCashbox;
                                for (int i1 = 0; i1 < cashboxsArray.length(); i1++) {
                                    oneCashbox = cashboxsArray.getString(i1);
                                    // Each element is read as text and handed to the Cashbox
                                    // constructor to parse.
                                    mCashbox = new Cashbox(oneCashbox);
                                    mCashboxList.add(mCashbox);
                                }
                                // Called only after the loop, since show() reads the whole list
                                // while building the dialog.
                                show();
                            }
                        } catch (JSONException e) {
                        }
                    } catch (JSONException e) {
                        // A reply that is not a JSON object is only logged; the user sees nothing.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    loading.hide();
                    // The toast reports the HTTP status code of the failed request.
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public interface OnCashflow {
        void onFinish();
    }

    /**
     * Builds and shows the entry form from mCashboxList; reached only from open()'s success path,
     * so the list is non-empty here.
     */
    private void show() {
        // The "false" default marks that no login is stored.
        String login_detail = appSettings.getString("login_detail", "false");
        if(!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        // Reset so every new dialog starts with the save button usable.
        onProcess = false;
        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                Cashbox tmpCashbox;
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0;i<mCashboxList.size();i++) {
                    tmpCashbox = mCashboxList.get(i);
                    // Preselects the first cashbox only while nothing is chosen, so a choice made
                    // in an earlier dialog from this object survives reopening. Example: with list
                    // [A, B] and an empty uxid, A becomes the default; after the user picks B, the
                    // next show() keeps B.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = tmpCashbox.getUxid();
                        mCashboxName = tmpCashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(tmpCashbox.getUxid())
                            .title(tmpCashbox.getName())
                            .build());
                }
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picking an entry updates the button label and the stored uxid and name,
                        // which the save handler reads only when it is clicked.
                        new Select(mContext)
                            .open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                                @Override
                                public void onSelect(ListViewItem listViewItem) {
                                    buttonCashbox.setText(listViewItem.getTitle());
                                    mCashboxUxid = listViewItem.getValue().toString();
                                    mCashboxName = listViewItem.getTitle().toString();
                                }
                            });
                    }
                });
                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar picker, keeping the field
                // and mTimestamp in step.
                edtCashflowDate.setEnabled(false);
                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Seeded from mTimestamp, not from the constructor values, so the picker
                        // reopens on the last chosen date.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        new MyDatePicker(mContext)
                                .open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                                    @Override
                                    public void onDate(int day, int month, int year) {

                                    }

                                    @Override
                                    public void onTimestamp(int timestamp) {
                                        // Storing the timestamp here is what changes the posted
                                        // date; the text field only mirrors it.
                                        mTimestamp = timestamp;
                                        edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                                    }
                                });
                    }
                });
                // A value of "0" hides the calendar, so the entry keeps the date taken when this
                // object was created.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }
                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                // Prefilled text the user can extend; it is trimmed before sending.
                edtCashflowDetail.setText("Pengeluaran ");
                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is attached before the field is cleared, and the field's text is
                // later posted as it stands after trimming, not as a parsed number.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        // A missing server URL or a pending post makes the click do nothing,
                        // without any message.
                        if (!TextUtils.isEmpty(serverUrl) && !onProcess) {
                            onProcess = true;
                            // The stored token is replaced only after an "OK" reply, so every
                            // attempt until then resends the same token. Before any token is
                            // stored, one is generated and saved before the first attempt.
                            String cashflow_token = appSettings.getString("cashflow_minus_token", TimeFunc.generateId("CFL_minus"));
                            appSettings.saveString("cashflow_minus_token", cashflow_token);

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            // The date goes out as the same TimeFunc.getDate text shown in the
                            // date field.
                            params.put("cashflow_date", TimeFunc.getDate(mTimestamp));
                            params.put("cashflow_cashbox_uxid", mCashboxUxid);
                            params.put("cashflow_detail", edtCashflowDetail.getText().toString().trim());
                            params.put("cashflow_value", edtCashflowValue.getText().toString().trim());
                            params.put("cashflow_token", cashflow_token);

                            // The dialog stays open while the post runs, and its outcome is
                            // decided in the callbacks below.
                            myClient.post(serverUrl + "cashflow/cashout_save/", params, new AsyncHttpResponseHandler(){
                                @Override
                                public void onStart() {
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            // If the overlay is dismissed before the reply, the
                                            // user may press save again, and the same token is
                                            // resent because it has not been replaced yet.
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    // Cleared before parsing, so even a malformed reply lets the
                                    // user retry.
                                    onProcess = false;
                                    loading.hide();
                                    String str = new String(bytes);
                                    JSONObject json;
                                    try {
                                        json = new JSONObject(str);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // On a non-JSON reply the dialog stays open and the token
                                        // is kept, with no message shown.
                                        return;
                                    }

                                    try {
                                        // The server's message is shown for any status, so a
                                        // rejected save is explained by the server's own text.
                                        String message = json.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        String status = json.getString("status");
                                        // Only an exact "OK" rotates the token and closes the
                                        // dialog. Any other status leaves both unchanged, so the
                                        // next press resends the same token.
                                        if(status.equals("OK")) {
                                            appSettings.saveString("cashflow_minus_token", TimeFunc.generateId("CFL_minus"));
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                    // A transport failure shows nothing and keeps the token, so
                                    // the next press retries with it.
                                    onProcess = false;
                                    loading.hide();
                                }
                            });
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; the token, cashbox and date stay in this
                        // object for a later show().
                        dialog.dismiss();
                    }
                });

                // Selecting everything on focus lets the user type over the amount at once.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };
        builder.title("Pengeluaran Umum")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cash_out_form);
        final Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}

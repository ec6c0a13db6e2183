/*
 * Shows a dialog for recording a cash reduction from one cashbox and posts it to the server.
 * open() loads the cashbox list from the saved serverUrl and, only when at least one cashbox comes
 * back, calls show(). show() builds the form from that list and the stored login rights. The
 * chosen cashbox and date live in mCashboxUxid, mCashboxName and mTimestamp, so they carry over
 * when the same instance is opened again. A save posts date, cashbox, detail, value and a token
 * kept in settings; onProcess refuses a second post while one is pending, and the dialog closes
 * only on an "OK" status.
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

public class CashflowReduceForm {
    /**
     * Captured when the instance is constructed, so the default date is the construction day, not
     * the day the dialog is opened.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Placeholders for the picker: each calendar press overwrites all three from mTimestamp before
     * the picker is opened.
     */
    int    mDay    = TimeFunc.getDayInt();
    int    mMonth  = TimeFunc.getMonthIdx();
    int    mYear   = TimeFunc.getYearInt();
    /**
     * While empty, show() takes a listed cashbox as the default; after that the selection persists
     * across opens of this instance.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Cleared and refilled by open() only for a non-empty reply; an empty one keeps whatever was
     * loaded before.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();


    /**
     * True from the moment a save is posted until its reply, its failure or the overlay's
     * dismissal; while true, the save button is ignored.
     */
    boolean onProcess = false;

    /**
     * Swapped for a parsed instance in show() when settings hold a login_detail; otherwise this
     * default decides the calendar rights.
     */
    LoginDetail loginDetail = new LoginDetail();

    public interface OnCashflow{
        public void onFinish();
    }

    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Prepares the overlay and settings helpers only; nothing is fetched until open().
     */
    public CashflowReduceForm(Context context){
        mContext = context;

        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }


    /**
     * Without a saved serverUrl nothing happens. The base is concatenated directly with the path,
     * so it must carry its own trailing separator.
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

                    // Bytes become a string in the platform default charset; if it is not a JSON
                    // object, the error is logged and the form never opens.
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
                        // The list is a string under "cashboxs" that is parsed again as an array;
                        // a missing key or bad array lands in the empty catch and no form opens.
                        cashboxStr = jObject.getString("cashboxs");
                        jArray = new JSONArray(cashboxStr);

                        // Zero entries leave mCashboxList as it was and skip show(). Two entries,
                        // for example, become two Cashbox objects in reply order before the dialog
                        // is built.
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
                    // On failure the overlay is removed and a message shown; no form is built.
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    private void show(){

        // "false" stands for no stored entry; any other stored value is parsed into a fresh
        // LoginDetail on every show().
        String login_detail = appSettings.getString("login_detail", "false");
        if (!login_detail.equals("false")){
            loginDetail = new LoginDetail(login_detail);
        }


        // Clears a lock that an earlier dialog's request may have left, so the new dialog accepts
        // a save.
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // A fresh adapter per dialog, in mCashboxList order, with each item's value set to
                // the uxid and its title to the name.
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                for (int i=0;i<mCashboxList.size();i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // Only the empty-selection case picks a default. Opening with [A, B] and
                    // nothing chosen selects A; after the user chose B, the next open keeps B.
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

                // When no name is known, the button keeps whatever text the layout gives it.
                if (!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }

                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selector receives the current uxid so it can mark the chosen item; a
                        // pick rewrites the button text and both fields that the save sends.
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
                // The field is read-only here, so the calendar is the only way to change the date
                // and mTimestamp stays the single source of it.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton)dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDay   = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear  = TimeFunc.getYearInt(mTimestamp);

                        // Form state changes only in onTimestamp; the day, month and year callback
                        // has no effect on the form.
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

                // With the date-edit right at "0" the calendar is removed, fixing the date at the
                // value of mTimestamp.
                if (loginDetail.getRightsDateEdit().equals("0")){
                    buttonCalendar.setVisibility(View.GONE);
                }


                final EditText edtCashflowDetail = (EditText)dialog.findViewById(R.id.edtCashflowDetail);
                // Prefilled description the user may extend; trimming on send drops its trailing
                // space when left as is.
                edtCashflowDetail.setText("Pengurangan saldo ");

                final EditText edtCashflowValue = (EditText)dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is added first, so clearing the field also passes through it; on
                // save the trimmed text goes out as typed, with no parsing here.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl","");
                        // No serverUrl means the button does nothing, and a pending save makes
                        // further presses no-ops, so each press sends at most one request.
                        if (!TextUtils.isEmpty(serverUrl) && !onProcess){
                            onProcess = true;
                            // This key is separate from the add form's token. The stored token is
                            // resent on retries until an "OK" reply. With nothing stored, a new
                            // id is made and saved before sending.
                            String cashflow_token = appSettings.getString("cashflow_reduce_token", TimeFunc.generateId("CFL_reduce"));
                            appSettings.saveString("cashflow_reduce_token", cashflow_token);

                            AsyncHttpClient client = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            // Formatted from mTimestamp exactly as the date field displays it,
                            // instead of being read back from the disabled field.
                            params.put("cashflow_date",TimeFunc.getDate(mTimestamp));
                            // Holds the default chosen in onBuildDone unless the user picked
                            // another cashbox.
                            params.put("cashflow_cashbox_uxid",mCashboxUxid);
                            params.put("cashflow_detail",edtCashflowDetail.getText().toString().trim());
                            params.put("cashflow_value",edtCashflowValue.getText().toString().trim());
                            params.put("cashflow_token",cashflow_token);

                            client.post(serverUrl+"cashflow/cashflow_reduce_save/",params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            // Dismissing the overlay before the reply releases the
                                            // lock, allowing another press even though the first
                                            // request may still complete.
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // Unlocking and hiding the overlay first means every early
                                    // return below leaves the form ready for another attempt.
                                    onProcess = false;
                                    loading.hide();

                                    // A non-JSON reply returns silently, keeping the dialog open
                                    // and the stored token as it was.
                                    String r_str = new String(response);
                                    JSONObject jObject = null;
                                    try {
                                        jObject = new JSONObject(r_str);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        // The server's message is shown for every parsed reply,
                                        // successful or not.
                                        String message = jObject.getString("message");
                                        Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }



                                    try {
                                        String status = jObject.getString("status");

                                        // A status other than "OK", or none, leaves the dialog,
                                        // its entries and the stored token untouched, so a second
                                        // press resends that same token.
                                        if (status.equals("OK")){
                                            // a fresh token for the next submission
                                            appSettings.saveString("cashflow_reduce_token", TimeFunc.generateId("CFL_reduce"));


                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {

                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // Failure shows no message; the form stays open and a retry
                                    // goes out with the same stored token.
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
                        // Cancelling posts nothing, and the stored token stays for the next save.
                        dialog.dismiss();
                    }
                });

                // The amount field takes focus first, with its contents selected so typing
                // replaces them.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // onBuildDone finds its views in this content layout; build() creates the dialog and
        // show() displays it.
        builder.title("Pengurangan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cashflow_reduce_form);

        builder.build(mContext).show();
    }
}

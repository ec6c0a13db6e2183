/*
 * Shows a dialog for moving a balance from one cash box to another. open fetches the cash box list
 * from the configured server and calls show only when at least one box comes back; show builds the
 * dialog from mCashboxList and the stored login detail. The chosen boxes, date and in-flight flag
 * live in fields of this object, so they carry over between dialog openings from the same
 * instance. Saving posts the form with a reusable token kept in AppSettings and closes the dialog
 * only when the server answers with status OK.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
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

public class CashflowTransferForm {

    Context mContext;

    Loading loading;
    AppSettings appSettings;

    /**
     * Captured once when the object is built, so the default date is construction time, not the
     * moment show runs. mDay, mMonth and mYear are recomputed from mTimestamp before the picker
     * opens.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Source (1) and destination (2) selections. An empty uxid means no selection yet, which lets
     * show pick defaults. They are never reset after that, so a later show keeps the previous
     * choice.
     */
    String mCashbox1Uxid = "";
    String mCashbox1Name = "";
    String mCashbox2Uxid = "";
    String mCashbox2Name = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Guards the save action. It is true from sending until success, failure or dismissal of the
     * loading view, so repeated taps do not post a second transfer while one is pending.
     */
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    public CashflowTransferForm(Context context){

        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

    }

    /**
     * Needs a non-empty serverUrl in AppSettings and otherwise returns with no feedback. The
     * dialog appears only after the list request succeeds, so a caller just calls open and the
     * rest happens in callbacks.
     */
    public void open(){

        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {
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
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {

                        String cashboxArrayStr = object.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(cashboxArrayStr);

                        // An empty array leaves mCashboxList untouched and shows no dialog. A
                        // missing "cashboxs" key also ends in the ignored JSONException with no
                        // dialog. A bad element does the same, but mCashboxList keeps the entries
                        // added before it.
                        if (cashboxArray.length() > 0) {

                            // Cleared only when new entries arrived, so each open replaces the
                            // list rather than appending to it.
                            mCashboxList.clear();
                            for (int i = 0; i < cashboxArray.length(); i++) {

                                String cashboxStr = cashboxArray.getString(i);
                                Cashbox cashbox = new Cashbox(cashboxStr);
                                mCashboxList.add(cashbox);

                            }

                            show();

                        }

                    } catch (JSONException ignored) {
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void show(){

        // The default "false" means nothing is stored. In that case the LoginDetail created with
        // the field is kept.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // Reset here so that a flag left set in an earlier dialog cannot block saving in this one.
        onProcess = false;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0; i < mCashboxList.size(); i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // Picks defaults only when nothing is chosen yet. With boxes [A, B, C], at A
                    // both slots become A, and because they are equal slot 2 is set to A again. At
                    // B slot 2 becomes B, and from then on the slots differ, giving a transfer
                    // from A to B. With a single box, both slots stay on it. Every box is also
                    // added to the one adapter that both pickers share.
                    if(TextUtils.isEmpty(mCashbox1Uxid)){
                        mCashbox1Uxid = cashbox.getUxid();
                        mCashbox1Name = cashbox.getName();
                        mCashbox2Uxid = cashbox.getUxid();
                        mCashbox2Name = cashbox.getName();
                    }
                    if(mCashbox1Uxid.equals(mCashbox2Uxid)){
                        mCashbox2Uxid = cashbox.getUxid();
                        mCashbox2Name = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build());

                }

                final Button buttonCashbox1 = (Button) dialog.findViewById(R.id.buttonCashbox1);
                if(!TextUtils.isEmpty(mCashbox1Name)) {
                    buttonCashbox1.setText(mCashbox1Name);
                }
                buttonCashbox1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens with the current source uxid preselected. The choice is stored
                        // only in the fields, which the save request reads when it is built.
                        new Select(mContext).open(mCashbox1Uxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox1.setText(listViewItem.getTitle());
                                mCashbox1Uxid = listViewItem.getValue().toString();
                                mCashbox1Name = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });


                final Button buttonCashbox2 = (Button) dialog.findViewById(R.id.buttonCashbox2);
                if(!TextUtils.isEmpty(mCashbox2Name)) {
                    buttonCashbox2.setText(mCashbox2Name);
                }
                buttonCashbox2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same shared adapter as the source picker. The destination fields are
                        // read at save time.
                        new Select(mContext).open(mCashbox2Uxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox2.setText(listViewItem.getTitle());
                                mCashbox2Uxid = listViewItem.getValue().toString();
                                mCashbox2Name = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });


                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so that the date changes only through the picker, which keeps
                // mTimestamp and the shown text in step.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Re-derived from mTimestamp so the picker opens on the currently chosen
                        // date rather than on the construction-time values.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp is acted on. The posted date is formatted from
                                // mTimestamp when the request is built.
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });

                    }
                });
                // When the login detail reports "0" for date editing, the calendar button is
                // hidden, and the transfer carries mTimestamp as set at construction.
                if(loginDetail.getRightsDateEdit().equals("0")){
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                // Prefilled text that the user can extend. It is trimmed before sending.
                edtCashflowDetail.setText("Pemindahan saldo ");


                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is attached before the text is cleared, so formatting applies to
                // everything typed afterwards. The value is posted as the trimmed displayed text.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String serverUrl = appSettings.getString("serverUrl", "");
                        // Does nothing when no server is configured or a save is already pending.
                        if(!TextUtils.isEmpty(serverUrl) && !onProcess) {

                            onProcess = true;

                            // The stored token is replaced only after an "OK" status. Retries
                            // after a failure or a non-OK reply therefore resend the same stored
                            // token. When nothing is stored yet, a new id is generated and stored
                            // at once, so a retry reuses it.
                            String cashflow_token = appSettings.getString("cashflow_transfer_token", TimeFunc.generateId("CFL_transfer"));
                            appSettings.saveString("cashflow_transfer_token", cashflow_token);

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            // The date goes as the formatted text of mTimestamp; both boxes go by
                            // uxid.
                            params.put("cashflow_date", TimeFunc.getDate(mTimestamp));
                            params.put("cashflow_cashbox1_uxid", mCashbox1Uxid);
                            params.put("cashflow_cashbox2_uxid", mCashbox2Uxid);
                            params.put("cashflow_detail", edtCashflowDetail.getText().toString().trim());
                            params.put("cashflow_value", edtCashflowValue.getText().toString().trim());
                            params.put("cashflow_token", cashflow_token);
                            myClient.post(serverUrl + "cashflow/cashflow_transfer_save/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            // Dismissing the loading view also clears the flag, so
                                            // the user can try again before the request ends.
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    onProcess = false;
                                    loading.hide();
                                    String responseStr = new String(response);
                                    JSONObject object;
                                    try {
                                        object = new JSONObject(responseStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // The server message is shown whether or not the status is OK.
                                    try {
                                        String message = object.getString("message");
                                        Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {
                                    }
                                    try {
                                        String status = object.getString("status");
                                        if(status.equals("OK")){
                                            // A fresh token is stored before closing, so the next
                                            // transfer does not reuse this one. On any other
                                            // status the dialog stays open with its inputs, ready
                                            // for another try.
                                            appSettings.saveString("cashflow_transfer_token", TimeFunc.generateId("CFL_transfer"));
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException ignored) {
                                    }


                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // Apart from hiding the loading view, nothing is shown and the
                                    // dialog stays open.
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
                        dialog.dismiss();
                    }
                });



                // Focus
                edtCashflowValue.setSelectAllOnFocus(true);
                // With select-all on focus, typing replaces the whole amount.
                edtCashflowValue.requestFocus();


            }
        };

        builder.title("Pemindahan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_cashflow_transfer_form);
        builder.build(mContext).show();

    }

    public interface OnCashflow {
        void onFinish();
    }

}

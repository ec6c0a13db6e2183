/*
 * Records a cash-in entry against a chosen cashbox. open() first fetches the cashbox list from
 * "cashflow/cashbox_list/" and calls show() only when the reply holds at least one cashbox. show()
 * builds a form with the first cashbox preselected, a date taken from mTimestamp, a prefilled
 * detail and a value field. Saving posts these, together with a stored token, to
 * "cashflow/cashin_save/"; the dialog closes only when the server answers status "OK", which also
 * replaces the token. Cashbox choice and timestamp are instance fields, so reopening the form on
 * the same instance keeps the last chosen cashbox and date.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class CashInForm {
    /**
     * Set once when the instance is created and changed only by the date picker; both the
     * displayed and the posted date come from it.
     */
    int mTimestamp= TimeFunc.getTimestamp();
    int mDay= TimeFunc.getDayInt();
    int mMonth= TimeFunc.getMonthIdx();
    int mYear= TimeFunc.getYearInt();
    /**
     * An empty value means no cashbox is chosen yet; show() then takes the first cashbox from the
     * list.
     */
    String mCashboxUxid= "";
    String mCashboxName= "";
    LinkedList<Cashbox> mCashboxList= new LinkedList<>();
    boolean onProcess;
    /**
     * Replaced in show() when a login detail is stored; otherwise this default instance decides
     * whether the calendar button is shown.
     */
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;
    AppSettings appSettings;
    Loading loading;

    public CashInForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public interface OnCashflow {
        public void onFinish();
    }

    public void open() {
        // Load the cashbox list, then show the form dialog
        String serverUrl = appSettings.getString("serverUrl", "");
        // With no server URL stored, nothing is requested and no dialog appears.
        if (!TextUtils.isEmpty(serverUrl)) {
            // Start Ajax
            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    loading.show(new Loading.OnLoading() {
                        // No guard flag is tied to this request, so dismissing the loader does
                        // nothing here.
                        @Override
                        public void onDismiss() {
                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    loading.hide();

                    // called when response HTTP status is "200 OK"
                    String responseResult = new String(response);

                    JSONObject jsonResponse;

                    // A body that is not JSON ends silently, and the form is not shown.
                    try {
                        jsonResponse = new JSONObject(responseResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String cashboxArrayString = jsonResponse.getString("cashboxs");
                        JSONArray cashboxJSONArray = new JSONArray(cashboxArrayString);
                        // An empty array, or a missing "cashboxs" key caught below, shows no form.
                        // In that case the previously loaded list is kept, because the clear
                        // happens only inside this branch.
                        if (cashboxJSONArray.length() > 0) {
                            mCashboxList.clear();
                            for (int i = 0; i < cashboxJSONArray.length(); i++) {
                                String objectString = cashboxJSONArray.getString(i);
                                Cashbox cashbox = new Cashbox(objectString);

                                mCashboxList.add(cashbox);
                            }

                            // Tampilkan Detail
                            show();
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();

                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void show() {
        // Load Login Detail
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }

        // Reset on every show so a new form accepts a save even if an earlier form left the flag
        // set.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Only the first cashbox fills an empty selection. For a list [A, B] with nothing
                // chosen, A's uxid and name are taken, and the button shows A's name.
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName= cashbox.getName();
                    }

                    listViewAdapter.add(new ListViewItem.Builder(mContext).value(cashbox.getUxid()).title(cashbox.getName()).build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current uxid is passed along with the adapter, and picking an item
                        // updates the button text and both selection fields together.
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName= listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // The field is read-only, so the date changes only through the calendar picker.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts from the stored timestamp, not from today, so it
                        // reopens at the last chosen date.
                        mDay= TimeFunc.getDayInt(mTimestamp);
                        mMonth= TimeFunc.getMonthIdx(mTimestamp);
                        mYear= TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker datePicker= new MyDatePicker(mContext);
                        // Only onTimestamp updates state; the day, month and year given to onDate
                        // are ignored.
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp= timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });

                // A rights value of "0" hides the calendar, leaving the date at the instance's
                // creation day or the last picked date.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }


                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Pemasukan ");

                final EditText edtCashflowValue= (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is added before the field is cleared, so the clear also passes
                // through it.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl= appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl) && !onProcess) {
                            onProcess= true;

                            // The stored token is reused for every submit until the server answers
                            // OK. If none is stored yet, a fresh id is generated and saved before
                            // it is sent.
                            String cashflow_token= appSettings.getString("cashflow_plus_token", TimeFunc.generateId("CFL_plus"));
                            appSettings.saveString("cashflow_plus_token", cashflow_token);

                            // Start Ajax
                            AsyncHttpClient myClient = new AsyncHttpClient();
                            new PersistentCookieStore(mContext);

                            RequestParams rp = new RequestParams();

                            // The same TimeFunc.getDate string that is displayed is sent to the
                            // server.
                            rp.put("cashflow_date", TimeFunc.getDate(mTimestamp));
                            rp.put("cashflow_cashbox_uxid", mCashboxUxid);
                            rp.put("cashflow_detail", edtCashflowDetail.getText().toString().trim());
                            // The value is sent exactly as the field shows it, after any
                            // formatting the watcher applied.
                            rp.put("cashflow_value", edtCashflowValue.getText().toString().trim());
                            rp.put("cashflow_token", cashflow_token);

                            myClient.post(serverUrl + "cashflow/cashin_save/", rp, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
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

                                    // called when response HTTP status is "200 OK"
                                    String responseResult = new String(response);

                                    JSONObject jsonResponse;

                                    try {
                                        jsonResponse = new JSONObject(responseResult);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        // The server's message is toasted whether the save
                                        // succeeded or not; a missing key is skipped.
                                        String message = jsonResponse.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        String status = jsonResponse.getString("status");
                                        if (status.equals("OK")) {
                                            // A new token is stored only after an OK reply. A
                                            // retry after a failure or a non-OK answer therefore
                                            // resends the same token as the first try.
                                            appSettings.saveString("cashflow_plus_token", TimeFunc.generateId("CFL_plus"));

                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // The token is kept and the dialog stays open, so the next
                                    // save repeats the same token.
                                    onProcess = false;

                                    loading.hide();
                                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                }
                            });
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes without sending, and the stored token stays for the next save.
                        dialog.dismiss();
                    }
                });

                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // The layout must contain every view id that onBuildDone looks up: buttonCashbox,
        // edtCashflowDate, buttonCalendar, edtCashflowDetail and edtCashflowValue.
        builder.title("Pemasukan Lain-lain").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_cash_in_form);
        builder.build(mContext).show();
    }
}

/*
 * Records a payment against a debt in two steps. open fetches the cashbox list, and only when it
 * is non-empty does show build the form with a cashbox picker, date, remaining balance and amount.
 * Saving posts to "hutang/bayar_save/" with a token kept in AppSettings, which is reused across
 * attempts until a save returns the updated debt. At that point the token is rotated,
 * OnBayar.onFinish receives the new debt, and the dialog closes. The onProcess flag blocks a
 * second submit while a request is in flight.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.Hutang;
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

public class HutangBayarForm {

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * Defaults to the current time. The day, month and year fields are recomputed from mTimestamp
     * before the date picker opens.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    /**
     * A month index, as returned by getMonthIdx and passed unchanged to MyDatePicker.
     */
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    public interface OnBayar {
        void onFinish(Hutang hutang);
    }

    /**
     * Set just before the save request is sent. It is cleared on success, on failure, or when the
     * loading indicator is dismissed.
     */
    boolean onProcess;

    LoginDetail loginDetail = new LoginDetail();

    /**
     * The selection survives across opens of the same instance. An empty uxid makes show pick the
     * first cashbox in the list.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Refilled only when the server returns at least one cashbox; otherwise the previous contents
     * stay.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    public HutangBayarForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * The form only opens when the server returns at least one cashbox. An empty list or bad JSON
     * shows nothing beyond hiding the loading indicator; a failed request also shows a message.
     */
    public void open(final Hutang hutang, final OnBayar onBayar) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);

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
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    loading.hide();

                    String strResponse = new String(bytes);
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = new JSONObject(strResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONArray jsonArray;
                    try {
                        String cashboxArrayStr = jsonResponse.getString("cashboxs");
                        jsonArray = new JSONArray(cashboxArrayStr);

                        if (jsonArray.length() > 0) {
                            mCashboxList.clear();

                            for (int idx=0; idx<jsonArray.length(); idx++) {
                                cashboxArrayStr = jsonArray.getString(idx);

                                Cashbox cashbox = new Cashbox(cashboxArrayStr);

                                mCashboxList.add(cashbox);
                            }

                            // Called only after the list is filled, because building the dialog
                            // reads mCashboxList.
                            show(hutang, onBayar);
                        }

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    loading.hide();
                    // The HTTP status code is shown in the message.
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Re-reads login details for the date-edit right and resets onProcess, so a flag left from an
     * earlier dialog cannot block saving.
     */
    private void show(final Hutang hutang, final OnBayar onBayar) {
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int idx=0; idx<mCashboxList.size(); idx++) {
                    Cashbox cashbox = mCashboxList.get(idx);

                    // The first cashbox becomes the default only when nothing has been chosen yet,
                    // so an earlier choice is kept.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }

                    ListViewItem item = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(item);
                }

                final Button buttonCashbox = (Button)dialog.findViewById(R.id.buttonCashbox);
                // The button keeps its layout text when no cashbox name is set.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current uxid is passed along with the list. The choice updates both
                        // the button text and the fields that are sent on save.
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

                final EditText edtBayarDate = (EditText)dialog.findViewById(R.id.edtBayarDate);
                // The date field itself is disabled. The calendar button is the only way to change
                // the date.
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                edtBayarDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton)dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the last chosen date rather than the date when this
                        // object was created.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        // Only onTimestamp updates the form; onDate is ignored.
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;

                                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });

                // The calendar is hidden only when the right is exactly "0", which fixes the
                // payment date to mTimestamp.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtHutangSaldo = (EditText)dialog.findViewById(R.id.edtHutangSaldo);
                // Read-only display of the remaining balance, which is also the upper limit
                // checked on save.
                edtHutangSaldo.setText(StringFunc.toStrUSD(hutang.getSaldo()));
                edtHutangSaldo.setEnabled(false);
                edtHutangSaldo.setFocusable(false);

                final EditText edtBayarNilai = (EditText)dialog.findViewById(R.id.edtBayarNilai);
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // Pre-filled with the full remaining balance. The watcher is attached first, so it
                // also sees this value.
                edtBayarNilai.setText(StringFunc.toStrUSD(hutang.getSaldo()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // The parsed amount is used only for the limit check. For example,
                            // with a balance of 500, an entry of 600 is refused with a toast and
                            // 500 is accepted, since an equal amount passes.
                            double bayarNilai = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());

                            if (hutang.getSaldo() >= bayarNilai) {
                                // A tap while a save is in flight is ignored without any message.
                                if (!onProcess) {
                                    onProcess = true;

                                    // This local AppSettings shadows the field of the same name
                                    // for the rest of the handler.
                                    final AppSettings appSettings = new AppSettings(mContext);
                                    // The stored token is reused for every attempt until a save
                                    // succeeds and rotates it. When none is stored, the fallback
                                    // is saved, so later attempts reuse it.
                                    String bayar_token = appSettings.getString("hutang_bayar_token", TimeFunc.generateId("HTGB"));
                                    appSettings.saveString("hutang_bayar_token", bayar_token);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                                    RequestParams myParams = new RequestParams();

                                    myParams.put("bayar_date", TimeFunc.getDate(mTimestamp));
                                    myParams.put("bayar_hutang_uxid", hutang.getUxid());
                                    // The trimmed text is sent as typed, not the parsed double.
                                    myParams.put("bayar_nilai", edtBayarNilai.getText().toString().trim());
                                    myParams.put("bayar_cashbox_uxid", mCashboxUxid);
                                    myParams.put("bayar_token", bayar_token);

                                    myClient.post(serverUrl + "hutang/bayar_save/", myParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // Dismissing the loading indicator clears onProcess so
                                            // the user can tap again, even though the first
                                            // request may still complete.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                            onProcess = false;
                                            loading.hide();

                                            String strResponse = new String(bytes);
                                            JSONObject jsonResponse;
                                            try {
                                                jsonResponse = new JSONObject(strResponse);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // Everything in this block depends on "hutang". If it
                                            // is missing, the token is not rotated, onFinish is
                                            // not called and the dialog stays open, so a retry
                                            // sends the same token.
                                            try {
                                                String hutangStr = jsonResponse.getString("hutang");

                                                Hutang hutang = new Hutang(hutangStr);

                                                // a new token for the next payment once this one is saved
                                                appSettings.saveString("hutang_bayar_token", TimeFunc.generateId("HTGB"));

                                                onBayar.onFinish(hutang);

                                                // Dismissed after the callback, so the caller
                                                // already holds the updated debt when the dialog
                                                // closes.
                                                dialog.dismiss();
                                            } catch (JSONException e) {

                                            }

                                            // The server's "message" is shown whether or not the
                                            // save succeeded.
                                            try {
                                                String message = jsonResponse.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            // On failure the token is kept, so the next attempt
                                            // sends the same one.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi sisa hutang", Toast.LENGTH_LONG).show();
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

                // Focusing the amount with select-all lets typing replace the pre-filled balance.
                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();
            }
        };

        builder.title("Bayar Hutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_hutang_bayar_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}

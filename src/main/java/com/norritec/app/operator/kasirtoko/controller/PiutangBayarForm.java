/*
 * Records a payment against a receivable through a dialog form. open first fetches the cash box
 * list from the server and only then calls show, which builds the form with a cash box picker, a
 * payment date, the read-only remaining balance and an amount prefilled with that balance. Saving
 * checks the amount against the balance and blocks repeat submissions while a request is in
 * flight. It posts the payment with a stored token that is renewed only after a successful save.
 * The updated receivable returned by the server is passed to OnBayar.onFinish before the dialog
 * closes.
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
import com.norritec.app.operator.kasirtoko.model.Piutang;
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

/**
 * Selection state (the date fields, the chosen cash box and the cash box list) lives in fields and
 * is not reset by open, so reusing one instance keeps the earlier date and cash box choice.
 */
public class PiutangBayarForm {
    /**
     * Receives the receivable record returned by the server after a payment is saved.
     */
    public interface OnBayar {
        public void onFinish(Piutang piutang);
    }

    Context mContext;
    AppSettings appSettings;
    Loading loading;

    /**
     * Captured when the instance is created; the form starts with that date until the calendar
     * picker replaces it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Empty means no cash box has been chosen yet, in which case show takes the first one from the
     * list.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();

    public PiutangBayarForm(Context context) {
        mContext = context;

        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Fetches the cash box list with a GET and opens the form only when the list is non-empty.
     * Without a stored server URL nothing happens. An empty list, a reply that is not JSON or a
     * missing "cashboxs" key leaves the form unopened with no message; only a network failure
     * shows a toast, with the HTTP status code.
     */
    public void open(final Piutang piutang, final OnBayar onBayar) {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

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

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseStr);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String cashboxs_str = jsonObject.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(cashboxs_str);
                        if (cashboxArray.length() > 0) {
                            // The previous list is cleared only here, so an empty reply leaves any
                            // earlier list untouched, though the form is not shown in that case.
                            mCashboxList.clear();
                            for (int i = 0; i < cashboxArray.length(); i++) {
                                String json_str = cashboxArray.getString(i);
                                Cashbox cashbox = new Cashbox(json_str);
                                mCashboxList.add(cashbox);
                            }
                            show(piutang,onBayar);
                        }
                    } catch (final JSONException e) {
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

    /**
     * Guards against submitting the same payment twice; it is set before posting and cleared on
     * success, on failure and when the loading indicator is dismissed.
     */
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Builds and shows the form. It must run after mCashboxList has been filled, since the picker
     * entries and the default cash box come from that list.
     */
    private void show(final Piutang piutang, final OnBayar onBayar) {
        String login_detail = appSettings.getString("login_detail","false");
        if (!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        // Reset on each show so that a guard left set by an earlier dialog does not block this
        // one.
        onProcess = false;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sized to its content, unlike the full-screen payment list.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0;i < mCashboxList.size();i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // Only the first cash box fills an empty selection; a choice kept from earlier
                    // use of this instance is left as is.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value(cashbox.getUxid())
                        .title(cashbox.getName())
                        .build()
                    );
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Select select = new Select(mContext);
                        // The current id is passed to the picker; a selection updates the button
                        // text and both the id and name fields, and the save request sends that
                        // id.
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtBayarDate = (EditText) dialog.findViewById(R.id.edtBayarDate);
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                // The date field is never typed into; it changes only through the calendar button.
                edtBayarDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);

                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker starts from the currently chosen timestamp rather than from
                        // today, and only onTimestamp applies the result; onDate is ignored.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);

                        myDatePicker.open(mDay,mMonth,mYear, new MyDatePicker.OnDateListener() {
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
                // Users whose date edit right is "0" cannot change the date, so the payment is
                // recorded on the timestamp captured when the instance was created.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                // Shows the balance that the amount is checked against; it is disabled and
                // unfocusable so it cannot be edited.
                EditText edtPiutangSaldo = (EditText) dialog.findViewById(R.id.edtPiutangSaldo);
                edtPiutangSaldo.setText(StringFunc.toStrUSD(piutang.getSaldo()));
                edtPiutangSaldo.setEnabled(false);
                edtPiutangSaldo.setFocusable(false);


                final EditText edtBayarNilai = (EditText) dialog.findViewById(R.id.edtBayarNilai);
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // Prefilled with the whole remaining balance, so the default is to pay it off. The
                // watcher is attached first, so the prefilled text also passes through it.
                edtBayarNilai.setText(StringFunc.toStrUSD(piutang.getSaldo()));
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            double piutangSaldo = piutang.getSaldo();
                            double bayarNilai = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());

                            // An amount equal to the balance passes: with a balance of 100000, an
                            // amount of 100000 is accepted and 120000 is rejected with a toast.
                            // Nothing else is validated here.
                            if (piutangSaldo >= bayarNilai) {
                                // While a request is pending, further taps on save are ignored.
                                if (!onProcess) {
                                    onProcess = true;

                                    final AppSettings appSettings = new AppSettings(mContext);
                                    // The stored token is reused until a successful save replaces
                                    // it, so a resubmission after a failure carries the same
                                    // token. When nothing is stored yet, the generated default is
                                    // saved at once, so a retry reuses it.
                                    String bayar_token = appSettings.getString("piutang_bayar_token", TimeFunc.generateId("PIUB"));
                                    appSettings.saveString("piutang_bayar_token", bayar_token);

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                    RequestParams params = new RequestParams();

                                    params.put("bayar_date", TimeFunc.getDate(mTimestamp));
                                    params.put("bayar_piutang_uxid", piutang.getUxid());
                                    // The amount is sent as the text from the field, while the
                                    // balance check above used the parsed number.
                                    params.put("bayar_nilai", edtBayarNilai.getText().toString().trim());
                                    params.put("bayar_cashbox_uxid", mCashboxUxid);
                                    params.put("bayar_token", bayar_token);

                                    myClient.post(serverUrl + "piutang/bayar_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // Cleared before parsing, so the form can be submitted
                                            // again even if the reply is unusable.
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);

                                            JSONObject jsonObject;
                                            try {
                                                jsonObject = new JSONObject(responseStr);
                                            } catch (final JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                // The token is renewed, the caller notified and the
                                                // dialog closed only when the reply contains
                                                // "piutang"; otherwise the form stays open and the
                                                // old token is kept for the next attempt.
                                                String piutang_str = jsonObject.getString("piutang");
                                                Piutang piutang = new Piutang(piutang_str);

                                                // A fresh token is stored so that the next payment
                                                // is sent as new rather than as a repeat of this
                                                // one.
                                                appSettings.saveString("piutang_bayar_token", TimeFunc.generateId("PIUB"));

                                                onBayar.onFinish(piutang);
                                                // Destroy Dialog
                                                dialog.dismiss();

                                            } catch (final JSONException e) {
                                            }

                                            // The server's message is shown whether or not the
                                            // save succeeded, and is skipped if the reply has
                                            // none.
                                            try {
                                                String message = jsonObject.getString("message");
                                                Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
                                            } catch (final JSONException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed request leaves the dialog open with the
                                            // entered values, ready for another attempt.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(mContext,"Nilai pembayaran tidak boleh melebihi sisa piutang",Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                });

                // Cancels without posting anything.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the amount with its text selected lets the first keystroke replace the
                // prefilled balance.
                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();
            }
        };

        builder.title("Bayar Piutang")
            .positiveAction("SIMPAN")
            .negativeAction("BATAL")
            .contentView(R.layout.web_piutang_bayar_form);
        Dialog dialog = builder.build(mContext);

        dialog.show();
    }
}

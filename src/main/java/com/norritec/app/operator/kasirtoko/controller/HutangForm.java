/*
 * Loads the cashbox list from the server and, once at least one cashbox arrives, opens a dialog
 * for recording a hutang against the given supplier: cashbox, start date, tempo days, amount and
 * detail. Pressing the positive action posts these fields with a token kept in AppSettings. On
 * status "OK" the token is replaced, the caller's OnHutang is told and the dialog closes. The
 * chosen date and cashbox live in instance fields, so opening the same HutangForm again starts
 * from the last choices. Callers use open; show runs only from open's successful response.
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
import com.norritec.app.operator.kasirtoko.model.Supplier;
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

public class HutangForm {

    /**
     * The date starts as the moment this form was created. mTimestamp is the value that gets
     * posted. mDay, mMonth and mYear only seed the date picker and are refreshed from mTimestamp
     * each time the calendar button is pressed.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * The empty string means no cashbox is chosen yet, and show then picks the first cashbox in
     * the list. These fields are never reset, so a choice survives the list being reloaded by a
     * later open.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Blocks a second save while one is in flight. It is set just before posting and cleared on
     * success, on failure, or when the loading indicator is dismissed.
     */
    boolean onProcess = false;

    Context mContext;
    Loading loading;
    /**
     * Replaced in show only when a stored login detail exists; otherwise this default instance
     * supplies the date-edit right.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;

    public HutangForm(Context context) {
        this.mContext = context;
        this.loading = new Loading(this.mContext);
        this.appSettings = new AppSettings(this.mContext);
    }

    /**
     * Does nothing when serverUrl is unset. The dialog is reached only through a successful fetch
     * with a non-empty list. A body that is not JSON, a missing "cashboxs" key or an empty array
     * opens nothing and shows no message. An HTTP failure shows a toast with the status code.
     */
    public void open(final Supplier supplier, final OnHutang onHutang) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(this.mContext);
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
                    // The indicator is hidden first so it is gone on every return path below.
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
                        // The "cashboxs" value is read as a string and parsed again as an array,
                        // and each element string is passed to the Cashbox constructor.
                        String cashboxArrayStr = responseJson.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(cashboxArrayStr);
                        // An empty array leaves the previous mCashboxList untouched and skips
                        // show, so no dialog appears.
                        if (cashboxArray.length()>0) {
                            mCashboxList.clear();
                            for (int i=0; i<cashboxArray.length(); i++) {
                                String cashboxStr = cashboxArray.getString(i);
                                Cashbox cashbox = new Cashbox(cashboxStr);
                                mCashboxList.add(cashbox);
                            }
                            show(supplier, onHutang);
                        }
                    }
                    catch (JSONException e) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void show(final Supplier supplier, final OnHutang onHutang) {
        // The "false" sentinel marks that no login is stored; it is the same value
        // LoginOperatorForm writes after a rejected login.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // Reset here because an earlier dialog may have closed while its request was still
        // pending.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog){
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // The adapter mirrors mCashboxList in order. For example, with list [A, B] and
                // nothing chosen, A becomes the selection and its name labels the button. With B
                // chosen earlier, B stays selected.
                for (int i=0; i<mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName()).build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Select select = new Select(mContext);
                        // Select opens with the current uxid preselected. Its callback updates the
                        // button label and both fields, and mCashboxUxid is what the save posts.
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

                final EditText edtHutangDate = (EditText) dialog.findViewById(R.id.edtHutangDate);
                edtHutangDate.setText(TimeFunc.getDate(mTimestamp));
                // Read-only, so the date changes only through the picker below.
                edtHutangDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        // Only onTimestamp is acted on: it becomes the posted date and refreshes
                        // the text field.
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                edtHutangDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });
                // With date-edit right "0" the calendar is hidden, so the date stays at the form's
                // creation time.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                EditText edtHutangSupplierRealname = (EditText) dialog.findViewById(R.id.edtHutangSupplierRealname);
                edtHutangSupplierRealname.setText(supplier.getRealname());
                edtHutangSupplierRealname.setEnabled(false);
                edtHutangSupplierRealname.setFocusable(false);

                final EditText edtHutangDetail = (EditText) dialog.findViewById(R.id.edtHutangDetail);
                // Prefilled detail is "Hutang " plus the supplier's real name, and the tempo below
                // defaults to 30 days. Both stay editable.
                edtHutangDetail.setText("Hutang " + supplier.getRealname());

                final EditText edtHutangTempo = (EditText) dialog.findViewById(R.id.edtHutangTempo);
                edtHutangTempo.setText("30");

                final EditText edtHutangNilai = (EditText) dialog.findViewById(R.id.edtHutangNilai);
                // The watcher formats typed digits as a currency string; at save time
                // StringFunc.strUSDToDbl turns the text back into a number.
                edtHutangNilai.addTextChangedListener(new NumberUSDTextWatcher(edtHutangNilai));
                edtHutangNilai.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (TextUtils.isEmpty(serverUrl)) {
                            return;
                        }
                        // The checks run in this order: server URL, then amount, then the
                        // in-flight flag. Each failed check returns without a message. Because the
                        // test is !(nilai > 0), zero, negative and NaN amounts are all rejected.
                        double nilai = StringFunc.strUSDToDbl(edtHutangNilai.getText().toString().trim());
                        if (!(nilai > 0)) {
                            return;
                        }
                        if (onProcess) {
                            return;
                        }
                        onProcess = true;
                        AppSettings appSettings = new AppSettings(mContext);
                        // The token is kept until the server accepts the save, then replaced
                        String hutang_token = appSettings.getString("hutang_token", TimeFunc.generateId("HTG"));
                        // Written back before the request, so an attempt that fails or returns a
                        // non-OK status leaves this token stored, and the next press sends the
                        // same one.
                        appSettings.saveString("hutang_token", hutang_token);
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        new PersistentCookieStore(mContext);
                        RequestParams params = new RequestParams();
                        params.put("hutang_date_start", TimeFunc.getDate(mTimestamp));
                        params.put("hutang_tempo_day", edtHutangTempo.getText().toString().trim());
                        // The amount is posted as the formatted text, not the parsed double
                        // checked above.
                        params.put("hutang_nilai", edtHutangNilai.getText().toString().trim());
                        params.put("hutang_detail", edtHutangDetail.getText().toString().trim());
                        params.put("hutang_cashbox_uxid", mCashboxUxid);
                        params.put("hutang_supplier_uxid", supplier.getUxid());
                        params.put("hutang_token", hutang_token);
                        myClient.post(serverUrl + "hutang/hutang_save/", params,
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                // A dismissed indicator frees the button even while
                                                // the request is still pending.
                                                onProcess = false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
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
                                            // The server's message is shown whenever present,
                                            // whatever the status.
                                            String message = responseJson.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            String status = responseJson.getString("status");
                                            // On any status other than "OK" the dialog stays open
                                            // with its inputs, and the same token is kept for the
                                            // next press.
                                            if (status.equals("OK")) {
                                                // A fresh token is stored first, so the next hutang
                                                // sends a different one. Then the caller is told and
                                                // the dialog closes.
                                                appSettings.saveString("hutang_token", TimeFunc.generateId("HTG"));
                                                onHutang.onFinish(supplier);
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        // No message here. The token is unchanged and the dialog
                                        // stays open for another press.
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The cursor lands in the amount field with its text selected, ready for typing.
                edtHutangNilai.setSelectAllOnFocus(true);
                edtHutangNilai.requestFocus();
            }
        };
        builder.title("Tambah Hutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_hutang_form);
        builder.build(mContext).show();
    }

    /**
     * Called only after the server answers with status "OK".
     */
    public interface OnHutang {
        abstract void onFinish(Supplier supplier);
    }
}

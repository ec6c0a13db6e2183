/*
 * Loads the cashbox list from the server, then shows a credit-payment dialog and posts the chosen
 * cashbox, down payment, start date and tempo days back to the server. `open` runs the GET and
 * calls the private `show` only after a non-empty cashbox array arrives. `show` builds the dialog,
 * whose save button sends the POST and hands the server's updated transaction and cart list to
 * `OnPay`. The cashbox selection fields and `onProcess` live on the instance, so they carry over
 * between dialogs opened from the same object.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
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

public class SellBayarKreditForm {

    /**
     * Start at today, but the calendar button overwrites them from the transaction timestamp
     * before the picker opens, so these first values only matter if the picker is never used.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * An empty uxid means no cashbox is chosen yet; `show` then takes the first listed cashbox as
     * the default. Because the field is not reset, a later open on the same instance keeps the
     * last selection.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    Transaction mTransaction = new Transaction();
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * Set when a save POST is built and cleared on success, failure or loader dismissal, so
     * repeated taps on SIMPAN while a request is pending send nothing.
     */
    boolean onProcess = false;
    /**
     * Replaced in `show` from the stored "login_detail" setting unless that setting reads "false";
     * its date-edit right decides whether the calendar button appears.
     */
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * Loader and settings are bound to this context, and both server calls reuse them.
     */
    public SellBayarKreditForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Does nothing when no server URL is stored. The dialog opens only if the server returns a
     * non-empty cashbox array. Unparsable JSON or an empty array just hides the loader and shows
     * nothing; a failed request also shows a message.
     */
    public void open(final Transaction transaction, final OnPay onPay) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            // Constructed but not attached to `myClient`.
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
                    // Decodes the body with the platform default charset before JSON parsing.
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    }catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // The "cashboxs" value is read as a string and parsed again as an array;
                        // each element string builds one `Cashbox`.
                        String cashboxArrayStr = object.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(cashboxArrayStr);
                        if(cashboxArray.length()>0){
                            // The old list is cleared only when the new array has entries, so an
                            // empty reply leaves the earlier list untouched and opens no dialog.
                            mCashboxList.clear();
                            for(int i=0;i<cashboxArray.length();i++) {
                                String cashboxStr = cashboxArray.getString(i);
                                Cashbox cashbox = new Cashbox(cashboxStr);
                                mCashboxList.add(cashbox);
                            }
                            show(transaction, onPay);
                        }
                    } catch (JSONException e) {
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
     * Reads login rights, clears the in-flight flag left by an earlier dialog and keeps the passed
     * transaction, which later date picks and the server reply modify or replace.
     */
    private void show(final Transaction transaction, final OnPay onPay) {
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
        onProcess = false;
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Example: list [A, B] with no uxid held selects A and labels the button with A's
                // name; if B was picked earlier, the uxid stays B and the button shows B.
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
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
                    public void onClick(View v) {
                        // The current uxid is passed as the preselected value. A pick updates the
                        // button label and both selection fields used by the POST.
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

                final EditText edtTransactionTempo = (EditText) dialog.findViewById(R.id.edtTransactionTempo);
                // Default tempo of 30 days, sent unchanged as "cash_tempo_day" unless the user
                // edits it.
                edtTransactionTempo.setText("30");

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                // The date field is read-only and changes only through the calendar picker's
                // `onTimestamp`.
                edtTransactionDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });
                // A date-edit right of "0" hides the calendar, so the start date stays the
                // transaction's own timestamp.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
                // The watcher formats typed digits as a USD-style amount; `strUSDToDbl` parses
                // that text back for the total comparison.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText("0");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a stored server URL the save button does nothing and the dialog
                        // stays open.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));
                            // The down payment must be strictly below the total. With a total of
                            // 100000, a payment of 100000 is refused with a toast, while the
                            // default 0 passes.
                            if(mTransaction.getCashPay()<mTransaction.getTotal()) {
                                if(!onProcess) {
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // The formatted text is posted as typed, not the parsed double
                                    // stored on the transaction.
                                    params.put("cash_pay", edtTransactionCashPay.getText().toString().trim());
                                    params.put("cash_cashbox_uxid", mCashboxUxid);
                                    params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));
                                    params.put("cash_tempo_day", edtTransactionTempo.getText().toString().trim());
                                    myClient.post(serverUrl + "sell/pay_kredit_save/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loader clears the flag so the user
                                                    // can submit again.
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            onProcess = false;
                                            loading.hide();
                                            String responseStr = new String(response);
                                            JSONObject responseJson;
                                            try {
                                                responseJson = new JSONObject(responseStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // Unparsable JSON leaves the dialog open and skips
                                                // `onPay`.
                                                return;
                                            }

                                            // Notification Popup if exist
                                            try {
                                                // An optional "message" is toasted when present; a
                                                // missing key is ignored.
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                // Both "transaction" and "carts" are required. If
                                                // either is missing or invalid, the catch swallows
                                                // it, `onPay` is not called and the dialog stays
                                                // open.
                                                String transactionInfoStr = responseJson.getString("transaction");
                                                mTransaction = new Transaction(transactionInfoStr);
                                                String cartArrayStr = responseJson.getString("carts");
                                                JSONArray cartArray = new JSONArray(cartArrayStr);
                                                // Cleared first so the list holds only this
                                                // response; an empty array passes an empty list to
                                                // `onPay`.
                                                mCartList.clear();
                                                if (cartArray.length()>0) {
                                                    for (int i=0; i < cartArray.length();i++) {
                                                        String cartStr = cartArray.getString(i);
                                                        Cart cart = new Cart(cartStr);
                                                        mCartList.add(cart);
                                                    }
                                                }

                                                // The callback runs before the dismissal, while the
                                                // dialog still exists.
                                                onPay.onResponse(mTransaction, mCartList);
                                                dialog.dismiss();
                                            } catch (JSONException e) {
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed save shows no message and keeps the dialog
                                            // open for another attempt.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(mContext,
                                        "Nilai uang muka harus lebih kecil dari total transaksi", Toast.LENGTH_LONG).show();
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
                // Selecting all on focus lets typing replace the initial "0" instead of appending
                // to it.
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };


        // The content layout must contain every view id looked up in `onBuildDone`.
        builder.title("Bayar Kredit")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_sell_bayar_kredit_form);
        builder.build(mContext).show();
    }

    /**
     * Receives the server's rebuilt transaction and cart list after a successful save.
     */
    public interface OnPay {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }
}

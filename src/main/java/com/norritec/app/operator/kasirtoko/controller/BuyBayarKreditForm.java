/*
 * Shows the credit-payment dialog for a purchase and saves the down payment to the server. open
 * fetches the cashbox list and, only after it parses with at least one entry, calls show to build
 * the dialog with a cashbox picker, a tempo field, the transaction date, a read-only total and a
 * down-payment field. On save the down payment must be strictly below the total; the form then
 * posts to buy/pay_kredit_save/, with onProcess blocking duplicate posts. A successful reply is
 * parsed into a new Transaction and cart list, which are handed to OnPay before the dialog closes.
 * The cashbox choice is kept in fields, so it carries over between opens of the same instance.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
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

public class BuyBayarKreditForm {
    Context mContext;
    AppSettings appSettings;
    Loading loading;
    /**
     * Set to today here, but the calendar button overwrites all three from the transaction
     * timestamp before each picker opens.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth =  TimeFunc.getMonthIdx();
    int mYear =  TimeFunc.getYearInt();
    /**
     * Stays empty until show picks the first cashbox; after that it keeps the user's last choice
     * for this instance.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    Transaction mTransaction = new Transaction();
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * True while a save request is in flight, so further taps on save send nothing. It is cleared
     * on success, on failure, when the loading view is dismissed and on each show.
     */
    boolean onProcess = false;
    /**
     * Default used when no "login_detail" setting is stored; show replaces it from the stored
     * string.
     */
    LoginDetail loginDetail = new LoginDetail();

    public BuyBayarKreditForm(Context _context) {
        mContext = _context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Does nothing, and never calls _onPay, when no server URL is stored. The dialog appears
     * only if the cashbox list parses and has at least one entry.
     */
    public void open(final Transaction _transaction,final OnPay _onPay) {
        String strURL = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(strURL)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            myClient.get(strURL+"cashflow/cashbox_list/", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }

                @Override
                public void onSuccess(int _code, Header[] _header, byte[] _data) {
                    loading.hide();

                    // Decodes the body with the platform default charset. Malformed JSON only
                    // prints a stack trace, so no dialog and no message appear.
                    String s = new String(_data);
                    JSONObject responseObject;
                    try {
                        responseObject = new JSONObject(s);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    //get cashbox data
                    try {
                        // Each array element is read as a JSON string and parsed by Cashbox. An
                        // empty array leaves the old list untouched and shows nothing. A
                        // JSONException part-way through leaves the list partly filled and also
                        // shows nothing.
                        String strCashboxArray = responseObject.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(strCashboxArray);
                        if (cashboxArray.length() > 0) {
                            mCashboxList.clear();
                            for (int i = 0;i < cashboxArray.length();i++) {
                                String stringData = cashboxArray.getString(i);
                                Cashbox data = new Cashbox(stringData);
                                mCashboxList.add(data);
                            }
                            show(_transaction, _onPay);
                        }
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int _code, Header[] _header, byte[] _data, Throwable _throwable) {
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + _code + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds and shows the dialog from mCashboxList, which open must have filled first.
     */
    private void show(final Transaction _transaction,final OnPay _onPay) {
        // "false" is the sentinel for no stored login detail, in which case the default
        // LoginDetail is kept.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if (!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        // Resets the guard, so a flag left over from an earlier dialog cannot block saving in this
        // one.
        onProcess = false;
        // Keeps a reference to the caller's object, not a copy. The calendar and the save handler
        // therefore change the caller's transaction directly.
        mTransaction = _transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog _dialog) {
                _dialog.layoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    final Cashbox data = mCashboxList.get(i);

                    // Only the first entry becomes the default, and only when nothing was chosen
                    // before. A later open keeps the earlier choice, even if that cashbox is
                    // missing from the new list.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = data.getUxid();
                        mCashboxName = data.getName();
                    }
                    // The item value carries the uxid, which is what Select receives as the
                    // current value and what the save request sends. The title carries the display
                    // name.
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(data.getUxid()).title(data.getName()).build());
                }

                final Button buttonCashbox = (Button) _dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem _data) {
                                buttonCashbox.setText(_data.getTitle());
                                mCashboxUxid = _data.getValue().toString();
                                mCashboxName = _data.getTitle().toString();

                            }
                        });
                    }
                });

                final EditText edtTransactionTempo = (EditText) _dialog.findViewById(R.id.edtTransactionTempo);
                // Defaults to 30 days. Whatever text is in the field is sent as cash_tempo_day.
                edtTransactionTempo.setText("30");

                final EditText edtTransactionDate = (EditText) _dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                // The date cannot be typed; it only changes through the calendar button, which
                // writes the new timestamp into the transaction.
                edtTransactionDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) _dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {
                        // Seeds the picker from the transaction's current timestamp, so a date
                        // picked earlier is shown again next time.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int _day, int _month, int _year) {
                            }

                            @Override
                            public void onTimestamp(int _timestamp) {
                                // The field is refreshed from the transaction rather than from the
                                // picker values, so the two always show the same date.
                                mTransaction.setTimestamp(_timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });
                //Jika tidak ada akses ubah tanggal, sembunyikan button calendar
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }


                final EditText edtTransactionTotal = (EditText) _dialog.findViewById(R.id.edtTransactionTotal);
                // Shown formatted, and disabled and not focusable, so the total is display only.
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) _dialog.findViewById(R.id.edtTransactionCashPay);
                // The watcher is attached before the initial "0" is set, so that starting text
                // also goes through the watcher.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText("0");

                _dialog.positiveActionClickListener(new View.OnClickListener() { //simpan
                    @Override
                    public void onClick(View _view) {
                        String strURL = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(strURL)) {
                            // Parses the formatted text back to a number for the comparison. For
                            // example, with a total of 500000, a down payment of 100000 proceeds,
                            // while 500000 or more shows the toast. A payment equal to the total
                            // is rejected.
                            mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));

                            if (mTransaction.getCashPay() < mTransaction.getTotal()) {

                                // While a request is pending, a second tap does nothing and gives
                                // no feedback.
                                if (!onProcess) {
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // Sends the field text as shown, not the parsed double used in
                                    // the check above.
                                    params.put("cash_pay", edtTransactionCashPay.getText().toString().trim());
                                    params.put("cash_cashbox_uxid", mCashboxUxid);
                                    // Uses the transaction timestamp, which may have been changed
                                    // with the calendar, in TimeFunc.getDate format.
                                    params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));
                                    params.put("cash_tempo_day", edtTransactionTempo.getText().toString().trim());
                                    myClient.post(strURL + "buy/pay_kredit_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loading view clears the guard, so
                                                    // the user can tap save again even though the first
                                                    // request may still complete.
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int _code, Header[] _header, byte[] _data) {
                                            onProcess = false;
                                            loading.hide();
                                            String s = new String(_data);
                                            JSONObject responseObject;
                                            try {
                                                responseObject = new JSONObject(s);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            //show message
                                            try {
                                                // The message is optional; when it is missing, the
                                                // code moves on without a toast.
                                                String _messages = responseObject.getString("message");
                                                Toast.makeText(mContext, _messages, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                String strTransactionInfo = responseObject.getString("transaction");
                                                // Replaces the field with the server's transaction,
                                                // so the caller's original object is no longer
                                                // touched after this point.
                                                mTransaction = new Transaction(strTransactionInfo);

                                                String strCartArray = responseObject.getString("carts");
                                                JSONArray cartArray = new JSONArray(strCartArray);
                                                // The same list instance is cleared and refilled on
                                                // each success, so a list passed to OnPay earlier
                                                // changes on the next successful save.
                                                mCartList.clear();
                                                if (cartArray.length() > 0) {
                                                    for (int i = 0; i < cartArray.length(); i++) {
                                                        String strCart = cartArray.getString(i);
                                                        Cart cart = new Cart(strCart);
                                                        mCartList.add(cart);
                                                    }
                                                }
                                                // The callback runs before dismissal. If
                                                // "transaction" or "carts" is missing or malformed,
                                                // neither runs and the dialog stays open.
                                                _onPay.onResponse(mTransaction, mCartList);
                                                _dialog.dismiss();
                                            } catch (JSONException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(int _code, Header[] _header, byte[] _data, Throwable _throwable) {
                                            // No message is shown on failure; the dialog stays
                                            // open so the user can try saving again.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            }
                            else {
                                Toast.makeText(mContext, "Nilai uang muka harus lebih kecil dari total transaksi", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                _dialog.negativeActionClickListener(new View.OnClickListener() { //batal
                    @Override
                    public void onClick(View _view) {
                        _dialog.dismiss();
                    }
                });
                // Selecting all on focus lets the first keystroke replace the default "0".
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };
        builder.title("Bayar Kredit");
        builder.positiveAction("SIMPAN").negativeAction("BATAL");
        // This layout must provide every view id looked up in onBuildDone.
        builder.contentView(R.layout.web_buy_bayar_kredit_form);
        builder.build(mContext).show();
    }

    /**
     * Receives the server's updated transaction and its carts after a successful save.
     */
    public interface OnPay {
        void onResponse(Transaction _transaction, LinkedList<Cart> _cart);
    }
}

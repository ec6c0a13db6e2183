/*
 * Loads the list of cash boxes from the server stored under "serverUrl", then shows a dialog for
 * saving a cash payment of a transaction's full total into a chosen cash box on a chosen date.
 * open sends the GET; its success handler fills mCashboxList and calls show, which builds the
 * dialog from that list. The save button posts the total, the cash box id and the date, and on a
 * parsed reply hands the returned transaction and cart list to the OnPay callback and closes the
 * dialog. The onProcess flag is shared by the click handler and the request callbacks and stops a
 * second save from being sent while one is pending.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class RsellBayarTunaiForm {

    /**
     * mDay, mMonth and mYear only seed the date picker; they start at today and are reloaded from
     * the transaction timestamp each time the calendar button is pressed.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();
    /**
     * mCashboxUxid and mCashboxName hold the selected cash box; show fills them with the first
     * list entry only while they are empty, so a selection made earlier on the same instance
     * survives later opens.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Filled by open's success handler and read by show when the picker adapter is built.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    Transaction mTransaction = new Transaction();
    LinkedList<Cart> mCartList = new LinkedList<>();
    boolean onProcess = false;
    /**
     * Default used when no login is stored; its rights decide whether the calendar button is
     * shown.
     */
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    public RsellBayarTunaiForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Nothing is shown when no server URL is stored. The dialog opens only after a reply with a
     * non-empty "cashboxs" array. Non-JSON replies, a missing key or an empty array hide the
     * loader and show nothing; a failed request also shows a message.
     */
    public void open(final Transaction transaction, final OnPay onPay) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            AsyncHttpClient myClient = new AsyncHttpClient();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            // The path is appended with no separator, so the stored URL is expected to end with
            // its own slash.
            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // The dismiss callback is empty here because no request flag needs resetting
                    // while only the list is loading.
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
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // getString returns the array's JSON text, which is then parsed again as a
                        // JSONArray.
                        String cashboxArrayStr = object.getString("cashboxs");
                        JSONArray cashboxArray = new JSONArray(cashboxArrayStr);
                        if (cashboxArray.length() > 0) {
                            // The old list is cleared only when the reply has entries, so an empty
                            // reply leaves any earlier list untouched.
                            mCashboxList.clear();
                            for (int i=0; i<cashboxArray.length(); i++)
                            {
                                String cashboxStr = cashboxArray.getString(i);
                                Cashbox cashbox = new Cashbox(cashboxStr);
                                mCashboxList.add(cashbox);
                            }

                            // show is reached only from here, so the dialog always has at least
                            // one cash box to offer.
                            show(transaction, onPay);
                        }
                    } catch (JSONException e) {}

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }

            });

        }
    }

    private void show(final Transaction transaction, final OnPay onPay) {
        // "false" is the sentinel for no stored login; in that case the previous or default
        // loginDetail stays in effect.
        String loginStr = appSettings.getString("login_detail", "false");
        if (!loginStr.equals("false")) loginDetail = new LoginDetail(loginStr);

        // Reset so a flag left set by an earlier dialog on this instance cannot block saving in
        // the new one.
        onProcess = false;

        // mTransaction is the caller's own object, so the date picker's setTimestamp and the
        // save's setCashPay change it directly, even if the dialog is later cancelled.
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCashboxList.size(); i++)
                {
                    Cashbox cashbox = mCashboxList.get(i);

                    // With list [A, B] and nothing selected yet, A becomes the selection and its
                    // name goes on the button; B never overrides it.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }

                    ListViewItem listViewItem = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(listViewItem);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current id is passed along with the adapter; onSelect updates the
                        // button text and both selection fields together so they stay consistent.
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

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                // The date field is read-only; the only way to change it is through the calendar
                // button.
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts from the transaction's date rather than today.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp acts: it stores the new timestamp in the
                                // transaction and redraws the field, and that timestamp is what
                                // the save posts as cash_date_start.
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });

                // A rights value of "0" hides the calendar, so the transaction's own date is saved
                // unchanged.
                if (loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                // The total is shown formatted by toStrUSD and cannot be edited; this formatted
                // text is what gets posted as cash_pay.
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {

                            // The payment is always set to the full total; there is no field for
                            // entering a different cash amount.
                            mTransaction.setCashPay(mTransaction.getTotal());

                            if (mTransaction.getCashPay() >= mTransaction.getTotal()) {

                                // Repeated taps do nothing while a save is in flight; the flag is
                                // cleared on success, on failure or when the loader is dismissed.
                                if (!onProcess) {

                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();

                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    params.put("cash_pay", edtTransactionTotal.getText().toString().trim());
                                    params.put("cash_cashbox_uxid", mCashboxUxid);
                                    params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));

                                    myClient.post(serverUrl + "rsell/pay_tunai_save/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loader re-enables saving even
                                                    // though the request may still be pending.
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

                                            // The server's message is shown whenever present,
                                            // independently of whether the transaction part
                                            // parses.
                                            try {
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {}

                                            try {
                                                // Both "transaction" and "carts" must parse;
                                                // otherwise onPay is not called and the dialog stays
                                                // open.
                                                String transactionInfoStr = responseJson.getString("transaction");
                                                mTransaction = new Transaction(transactionInfoStr);

                                                String cartArrayStr = responseJson.getString("carts");
                                                JSONArray cartArray = new JSONArray(cartArrayStr);
                                                // The same list instance is cleared and refilled on
                                                // each save, so a list already handed to the caller
                                                // changes on the next save from this instance.
                                                mCartList.clear();
                                                if (cartArray.length() > 0) {
                                                    for (int i=0; i<cartArray.length(); i++)
                                                    {
                                                        String cartStr = cartArray.getString(i);
                                                        Cart cart = new Cart(cartStr);
                                                        mCartList.add(cart);
                                                    }
                                                }

                                                onPay.onResponse(mTransaction, mCartList);

                                                dialog.dismiss();

                                            } catch (JSONException e) {}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed save shows no message and leaves the dialog
                                            // open for another try.
                                            onProcess = false;
                                            loading.hide();
                                        }

                                    });

                                }

                            } else {
                                Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
                            }

                        }



                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling sends nothing; onProcess is reset the next time show runs.
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Simpan Retur");
        builder.positiveAction("SIMPAN");
        builder.negativeAction("BATAL");
        // The layout must provide buttonCashbox, edtTransactionDate, buttonCalendar and
        // edtTransactionTotal, which onBuildDone looks up.
        builder.contentView(R.layout.web_rsell_bayar_tunai_form);

        builder.build(mContext).show();
    }

    /**
     * Called once per successful save with the server's transaction and its cart lines.
     */
    public interface OnPay {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

}

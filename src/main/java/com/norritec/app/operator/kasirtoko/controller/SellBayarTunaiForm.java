/*
 * Shows a cash-payment dialog for a transaction, but only after the server returns a cash box
 * list. open sends a GET to "cashflow/cashbox_list/" and fills mCashboxList from the response, and
 * only then does show build the dialog. In the dialog the user picks a cash box, may change the
 * date if login rights allow, and enters the cash amount. Saving posts to "sell/pay_tunai_save/",
 * and a response holding "transaction" and "carts" is parsed and handed to the OnPay callback. The
 * cash box choice and onProcess live in fields, so they carry over between calls on the same
 * instance.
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

public class SellBayarTunaiForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Start at today's date and are overwritten with the transaction's day, month index and year
     * each time the calendar button is pressed.
     */
    int mDay = TimeFunc.getDayInt(), mMonth = TimeFunc.getMonthIdx(), mYear = TimeFunc.getYearInt();
    /**
     * Empty until show takes the first cash box as the default. They keep their values across
     * calls on the same instance, so a later dialog preselects the previous choice instead of the
     * first entry again.
     */
    String mCashboxUxid = "", mCashboxName = "";
    /**
     * Rebuilt by open from each non-empty server response and read by show to fill the selection
     * list.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();
    /**
     * Holds the caller's transaction object itself, assigned in show. The date picker and the cash
     * check write into that object, and a successful save replaces the field with the server's
     * transaction.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Cleared and refilled on every successful save, and the same list object is passed to the
     * callback each time. A caller that keeps the reference will see its contents change after a
     * later save on this instance.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    /**
     * Set when a save is sent. It is cleared on success, on failure, or when the loading indicator
     * is dismissed, and a save tap while it is set does nothing.
     */
    boolean onProcess = false;
    /**
     * Stays at this default or the previous call's value unless the "login_detail" setting holds
     * something other than "false". Its date-edit right decides whether the calendar button is
     * shown.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Receives the transaction and cart list that the server returns after a successful cash
     * payment.
     */
    public interface OnPay{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    /**
     * The loading indicator and settings are created once here and reused by every request and
     * dialog of this instance.
     */
    public SellBayarTunaiForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Does nothing when the serverUrl setting is empty. The dialog appears only when the server
     * returns a non-empty "cashboxs" array. On unparseable JSON or an empty list, only the loading
     * indicator is hidden; on failure a message is also shown.
     */
    public void open(final Transaction transaction, final OnPay onPay){
        // The endpoint path is appended directly to this value, so the stored URL must already end
        // with a separator.
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            // onStart shows the loading indicator before the request, and exactly one of onSuccess
            // or onFailure hides it again.
            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {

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
                    // Hidden before parsing, so the early return on a malformed body does not
                    // leave the indicator showing.
                    loading.hide();
                    // called when response HTTP status is "200 OK"
                    String strResponse = new String(response);
                    JSONObject jResponse;
                    try {
                        jResponse = new JSONObject(strResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // The value is read as a string and reparsed as an array. A missing key or
                        // a non-array value throws into the empty catch, so no dialog appears.
                        String jCashboxs = jResponse.getString("cashboxs");
                        JSONArray jaCashboxs = new JSONArray(jCashboxs);
                        if(jaCashboxs.length()>0){
                            // The old list is cleared only when the new one has entries, so an
                            // empty response leaves the earlier cash boxes in memory.
                            mCashboxList.clear();
                            for(int i=0; i<jaCashboxs.length(); i++){
                                String jCashbox = jaCashboxs.getString(i);
                                // Each array element is handed to the Cashbox constructor as its
                                // JSON text.
                                Cashbox cashbox = new Cashbox(jCashbox);
                                mCashboxList.add(cashbox);
                            }
                            // show must run after the list is filled, because it builds the
                            // selection list from mCashboxList.
                            show(transaction, onPay);
                        }

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    loading.hide();
                    Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    private void show(final Transaction transaction, final OnPay onPay){
        // A missing setting reads as "false", and in that case the login detail is not replaced.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")) loginDetail = new LoginDetail(strLoginDetail);

        // Cleared for each new dialog, so a flag left set by an earlier dialog cannot block
        // saving.
        onProcess = false;
        mTransaction = transaction;

        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Each cash box is added with its uxid as the item value and its name as the
                // title. Only the first one becomes the default, and only when nothing was chosen
                // before.
                for (int i=0;i< mCashboxList.size();i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    if(TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid()).title(cashbox.getName())
                            .build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With an empty name the button keeps the text from the layout.
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Select receives the current uxid so that entry can be shown as selected.
                        // onSelect updates both the button text and the fields that the save
                        // request reads.
                        new Select(mContext)
                                .open(mCashboxUxid, listViewAdapter,
                                        new Select.OnDialogSelect() {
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
                // The field is disabled, so the date changes only through the calendar button,
                // which writes the new timestamp into mTransaction.
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);
                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the transaction's current date, not at today's date.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        new MyDatePicker(mContext)
                                .open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                                    @Override
                                    public void onDate(int day, int month, int year) {
                                    }

                                    @Override
                                    public void onTimestamp(int timestamp) {
                                        // Only the timestamp callback is used. The value is stored
                                        // on the caller's transaction and later sent, formatted by
                                        // TimeFunc.getDate, as cash_date_start.
                                        mTransaction.setTimestamp(timestamp);
                                        edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                                    }
                                });
                    }
                });
                // When the date-edit right is "0" the calendar is hidden, and the payment keeps
                // the transaction's own date.
                if(loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
                // A recorded cash payment above zero takes priority over the total. For example,
                // with a total of 50000 and cashPay 0 the field shows 50000; with cashPay 60000 it
                // shows 60000.
                double cash = mTransaction.getTotal();
                if(mTransaction.getCashPay()>0) cash = mTransaction.getCashPay();
                // The watcher is attached before setText, so the prefilled value also passes
                // through it.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText(StringFunc.toStrUSD(cash));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // The parsed amount is stored on the transaction before the check, so
                            // an amount that is then rejected still stays on the caller's object.
                            mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));
                            // With a total of 50000, an entry of 45000 gets the message below and
                            // 50000 or more goes on to the request.
                            if(mTransaction.getCashPay() >= mTransaction.getTotal()){
                                if(!onProcess){
                                    onProcess = true;
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                    RequestParams params = new RequestParams();
                                    // The server receives the field text as formatted on screen,
                                    // not the parsed double.
                                    params.put("cash_pay", edtTransactionCashPay.getText().toString().trim());
                                    params.put("cash_cashbox_uxid", mCashboxUxid);
                                    // The date is sent in the same TimeFunc.getDate format that
                                    // the date field shows.
                                    params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));

                                    myClient.post(serverUrl + "sell/pay_tunai_save/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            // called before request is started
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loading indicator before the
                                                    // response arrives clears the flag, so saving can be
                                                    // tried again.
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // called when response HTTP status is "200 OK"
                                            onProcess = false;
                                            // The flag and indicator are reset before parsing, so
                                            // even an unusable body leaves the dialog ready for
                                            // another attempt.
                                            loading.hide();

                                            String strResponse = new String(response);
                                            JSONObject jResponse;
                                            try {
                                                jResponse = new JSONObject(strResponse);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                // The message is optional and is shown whenever it
                                                // is present, whether or not the rest of the body
                                                // parses.
                                                String jMessage = jResponse.getString("message");
                                                Toast.makeText(mContext, jMessage, Toast.LENGTH_LONG).show();
                                            }catch (JSONException e){
                                                // skip
                                            }

                                            try {
                                                // Both "transaction" and "carts" must parse. If
                                                // either is missing or malformed, the callback is
                                                // skipped and the dialog stays open.
                                                String jTransaction = jResponse.getString("transaction");
                                                mTransaction = new Transaction(jTransaction);

                                                //SAVE CART
                                                String jCarts = jResponse.getString("carts");
                                                JSONArray jaCarts = new JSONArray(jCarts);
                                                // The list is cleared even when the array is empty,
                                                // so the callback then receives an empty list.
                                                mCartList.clear();
                                                if(jaCarts.length()>0){
                                                    for(int i=0;i<jaCarts.length();i++){
                                                        String jCart = jaCarts.getString(i);
                                                        Cart cart = new Cart(jCart);
                                                        mCartList.add(cart);
                                                    }
                                                }
                                                // The caller receives the new data before the dialog
                                                // is dismissed.
                                                onPay.onResponse(mTransaction, mCartList);
                                                dialog.dismiss();
                                            } catch (JSONException e) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // called when the request fails
                                            onProcess = false;
                                            // Nothing else changes, so the dialog stays open with
                                            // the entered values and the save can be retried.
                                            loading.hide();
                                        }
                                    });
                                }
                            } else {
                                // No request is sent in this case, and onProcess is not touched.
                                Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No request is sent on cancel. A date already picked and any parsed cash
                        // amount remain on the caller's transaction, because mTransaction is that
                        // same object.
                        dialog.dismiss();
                    }
                });

                // focus the cash field with its text selected
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };
        // The layout given here must contain every view id that onBuildDone looks up.
        builder.title("Bayar Tunai")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_sell_bayar_tunai_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}

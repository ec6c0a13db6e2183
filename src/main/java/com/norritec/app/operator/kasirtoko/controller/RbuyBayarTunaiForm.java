/*
 * Fetches the cashbox list from the server, then shows a dialog for saving a cash payment against
 * the given transaction. open() must run first: it fills mCashboxList and, only when that list is
 * non-empty, calls show(), which builds the dialog from it. In the dialog the user picks a cashbox
 * and, if the login rights allow, changes the transaction date; the save button posts the total,
 * cashbox and date. A successful save hands the server's transaction and cart list to OnPay and
 * closes the dialog. The selected cashbox fields outlive each dialog, so reopening on the same
 * instance keeps the last choice.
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

public class RbuyBayarTunaiForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * These start at today's date but are overwritten from the transaction's timestamp each time
     * the calendar button is tapped, so the picker opens on the transaction's date.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * An empty uxid means no cashbox has been chosen yet; show() then takes the first cashbox in
     * the list.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    /**
     * Filled by open() from the server reply. It is cleared only when a non-empty array arrives,
     * so an empty reply leaves the earlier contents and opens no dialog.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();
    /**
     * Set to the caller's transaction in show(), then replaced by the server's copy after a
     * successful save.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The same list object is cleared and refilled on each successful save and then passed to
     * OnPay, so the caller receives the instance that the next save will clear.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    /**
     * Blocks a second save while one is pending. It is set when the request is sent and cleared on
     * success, on failure, or when the loader is dismissed.
     */
    boolean onProcess = false;
    /**
     * This default object is kept when no "login_detail" setting is stored; show() reads the
     * date-edit right from it.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Called only after the server accepts the payment and both "transaction" and "carts" parse.
     */
    public interface OnPay {
        public void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * The Loading and AppSettings helpers are created once here and reused by every request this
     * instance makes.
     */
    public RbuyBayarTunaiForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Does nothing if no server URL is stored. The dialog opens only when the list request
     * succeeds and returns at least one cashbox. Parse errors just hide the loader; request
     * failures also show a message.
     */
    public void open(final Transaction transaction, final OnPay onPay) {

        // The stored URL is joined directly to the path, so it is expected to end with a slash; an
        // empty URL makes open() do nothing.
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            // The reply must be a JSON object whose "cashboxs" field holds an array; each
            // element's JSON text is handed to the Cashbox constructor.
            myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    // The dismiss callback is empty because no save is pending during the list
                    // request.
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    loading.hide();
                    // The body is decoded with the platform default charset.
                    String serverResponse = new String(response);

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(serverResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }


                    JSONArray array;
                    try {
                        // getString returns the array as text, which is parsed again here. A
                        // missing "cashboxs" key throws and is swallowed below, so no dialog
                        // appears and no message is shown.
                        array = new JSONArray(jsonObj.getString("cashboxs"));
                        // A zero-length array skips both the refill and show().
                        if (array.length() > 0) {
                            mCashboxList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                String eleString = array.getString(i);

                                Cashbox cashbox = new Cashbox(eleString);
                                mCashboxList.add(cashbox);
                            }

                            // show() runs from the response callback, so the dialog appears only
                            // once the list is ready.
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

    private void show(final Transaction transaction, final OnPay onPay){

        // The "false" default marks a missing setting; any other stored value is parsed as a
        // LoginDetail.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if(!loginDetailString.equals("false")){
            loginDetail = new LoginDetail(loginDetailString);
        }

        // Reset here so that a flag left set by an earlier dialog on this instance cannot block
        // saving.
        onProcess = false;
        // This is the caller's object itself, so a date chosen in the picker changes the caller's
        // transaction even if the dialog is then cancelled.
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Each cashbox becomes an item whose value is its uxid and whose title is its
                // name. The first cashbox fills the selection only when nothing was selected
                // before.
                for(int i = 0; i < mCashboxList.size(); i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // default to the first cashbox when none is selected yet
                    if(TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext).value(cashbox.getUxid()).title(cashbox.getName()).build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current uxid and the shared adapter are passed in; the picked item's
                        // title goes on the button and its value and title become the new
                        // selection.
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem object) {
                                buttonCashbox.setText(object.getTitle());
                                mCashboxUxid = object.getValue().toString();
                                mCashboxName = object.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                // The field is disabled, so the date can only change through the calendar button.
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picker starts from the transaction's own date; mMonth holds a month
                        // index as returned by getMonthIdx.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());

                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {}

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp callback is used; the date is stored on the
                                // transaction and then shown again in the disabled field.
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });
                // A right value of "0" hides the calendar, which leaves the date fixed at the
                // transaction's timestamp.
                if(loginDetail.getRightsDateEdit().equals("0")){
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                // The total is display-only, and this formatted text is what is later posted as
                // cash_pay.
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The URL is read again on every tap; when it is empty the tap does
                        // nothing.
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)){

                            // The cash paid is set equal to the transaction total, so the payment
                            // is always the exact amount.
                            mTransaction.setCashPay(mTransaction.getTotal());
                            if(mTransaction.getCashPay() >= mTransaction.getTotal())
                            {

                                // Taps made while a request is pending are ignored.
                                if(!onProcess){
                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();

                                    // cash_pay is the formatted text shown in the total field, not
                                    // the numeric total.
                                    params.put("cash_pay", edtTransactionTotal.getText().toString().trim());
                                    params.put("cash_cashbox_uxid", mCashboxUxid);
                                    // The date is sent in the same TimeFunc.getDate format that
                                    // the date field displays.
                                    params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));

                                    myClient.post(serverUrl + "rbuy/pay_tunai_save/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {

                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Dismissing the loader allows saving again even
                                                    // though the request may still complete.
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                            // The flag is cleared before parsing, so a reply that
                                            // cannot be parsed still allows another try.
                                            onProcess = false;
                                            loading.hide();

                                            String serverResponse = new String(response);
                                            JSONObject jsonObj;

                                            try {
                                                jsonObj = new JSONObject(serverResponse);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                // The toast appears only when "message" is present;
                                                // a missing message does not stop the rest of the
                                                // handling.
                                                String message = jsonObj.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {}

                                            try {
                                                String transactionStr = jsonObj.getString("transaction");
                                                // A missing or invalid "transaction" or "carts"
                                                // throws and is swallowed below, which skips OnPay
                                                // and the dismiss and leaves the dialog open.
                                                mTransaction = new Transaction(transactionStr);

                                                JSONArray array = new JSONArray(jsonObj.getString("carts"));
                                                // The list is cleared only after the transaction
                                                // parsed, so a bad transaction leaves the previous
                                                // carts in place.
                                                mCartList.clear();

                                                if (array.length() > 0) {
                                                    for (int i = 0; i < array.length(); i++) {
                                                        String eleString = array.getString(i);
                                                        Cart cart = new Cart(eleString);
                                                        mCartList.add(cart);
                                                    }
                                                }

                                                // OnPay runs before the dialog closes, while
                                                // mTransaction and mCartList hold the server's
                                                // reply.
                                                onPay.onResponse(mTransaction, mCartList);
                                                dialog.dismiss();

                                            } catch (JSONException e) {}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed request shows no message and leaves the
                                            // dialog open so the user can save again.
                                            onProcess = false;
                                            loading.hide();
                                        }
                                    });
                                }
                            }
                            else {
                                Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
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
            }
        };

        // The layout must contain buttonCashbox, edtTransactionDate, buttonCalendar and
        // edtTransactionTotal, because onBuildDone looks them up and uses them without null
        // checks.
        builder.title("Simpan Retur")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_rbuy_bayar_tunai_form);

        builder.build(mContext).show();
    }
}

/*
 * Shows a full-screen dialog listing one customer's completed sell transactions from a server,
 * with a search box and paging as the list is scrolled down. open() builds the dialog, wires the
 * search box, the scroll listener and a per-row popup, then runs the first load. dataLoad and
 * dataSearch empty the list and raise requestSeq so that replies to earlier replacing requests are
 * dropped. dataOlder and dataSearchOlder append the next page, using the number of rows already
 * shown as the offset. The fields onSearch and searchText, set by the search box, decide which of
 * these loaders a scroll calls. A row's popup either hands the transaction to the caller's
 * OnSelect or, with the delete right, deletes it on the server after a confirmation.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.TransactionAdapter;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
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
 * Holds the state of one open dialog; progressView and transactionAdapter are only set once open()
 * has built the dialog, so every data method depends on open() having run first.
 */
public class SellDataOkByCustomerPage {

    Context mContext;
    /**
     * True while the search box holds non-blank text; onDownScrolling reads it to pick between
     * dataOlder and dataSearchOlder.
     */
    boolean onSearch = false;
    /**
     * Trimmed search box text, written in onTextChanged so that afterTextChanged and later scroll
     * paging read the same value.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Shown in onStart and hidden in onSuccess or onFailure of every request this class sends.
     */
    ProgressView progressView;
    /**
     * Holds the rows for the current mode; responses merge into it by uxid and delete removes from
     * it by uxid.
     */
    TransactionAdapter transactionAdapter;

    /**
     * Replaced by open()'s argument; its uxid is sent as customer_uxid with every list and search
     * request.
     */
    Customer mCustomer = new Customer();
    /**
     * Stays a default instance unless a stored login detail is found in open(); its delete right
     * decides whether the popup offers deletion.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Source of the serverUrl and login_detail settings, read afresh on each request or open.
     */
    AppSettings appSettings;

    public SellDataOkByCustomerPage(Context mContext) {
        this.mContext = mContext;
        this.appSettings = new AppSettings(this.mContext);
    }

    /**
     * Stores the customer, refreshes the login detail and shows the dialog; onSelect receives the
     * transaction the user chooses to open.
     */
    public void open(Customer customer, final OnSelect onSelect) {

        mCustomer = customer;
        // The literal "false" is the default for a missing setting, so only a stored value other
        // than "false" replaces loginDetail; otherwise the previous instance is kept.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // onBuildDone runs once the dialog is built from the content layout, so all view lookups
        // and listener wiring happen inside it.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Trims the text, so "  ab " searches for "ab" and a box holding only
                        // spaces counts as empty and returns to the unfiltered list.
                        searchText = s.toString().trim();

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Runs on every edit, so each keystroke starts a new replacing request;
                        // requestSeq makes only the latest one's reply fill the list.
                        if (TextUtils.isEmpty(searchText)) {
                            onSearch = false;
                            dataLoad();
                        } else {
                            onSearch = true;
                            dataSearch(searchText);
                        }

                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {

                        // Pages in the same mode as the current list, so search results are never
                        // extended with rows from the unfiltered list.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }

                    }
                });

                // Starts with an empty list; rows arrive only through the response handlers below.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup is reused for all rows; the row click clears and refills it before
                // each show.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {

                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();

                        // actionId carries the list position of the tapped transaction
                        final Transaction transaction = transactionAdapter.getItem(actionId);
                        // Opening hands the transaction to the caller and closes this dialog.
                        if (value.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }
                        // Deletion waits for a confirmation, and this dialog stays open so the
                        // removed row disappears from the list.
                        if (value.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });


                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        final Transaction transaction = transactionAdapter.getItem(position);
                        // Rows without a uxid get no popup, since both actions need the uxid.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {

                            myPopupOption.clear();

                            // The popup item carries the row position; it comes back as actionId
                            // in onItemClick above.
                            MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // The delete item is added only when the right equals the string "1";
                            // any other value, such as "0", leaves only the open item.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem optionDelete = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);
                            }
                            myPopupOption.show(view);
                        }

                    }
                });

                // First load, made after the adapter and progress view exist, since dataLoad uses
                // both.
                dataLoad();

            }
        };

        // The title shows the customer's real name; the content layout must contain the
        // progressView, edtSearch and listView ids looked up above.
        builder.title("Data Transaksi " + mCustomer.getRealname())
                .contentView(R.layout.web_transaction_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

    /**
     * Replaces the list with the first page of the customer's unfiltered transactions.
     */
    private void dataLoad() {

        String serverUrl = appSettings.getString("serverUrl", "");
        // With no serverUrl setting, nothing is sent and the list is not cleared.
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionAdapter.clear();
            // Taken after clear(), so last_count is always 0 here and the server is asked for the
            // first page.
            int lastCount = transactionAdapter.getCount();
            // Captures this request's number; if the user types again, a newer dataLoad or
            // dataSearch raises requestSeq, e.g. requests 1 then 2, and a late reply to request 1
            // returns early.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_customer_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A stale reply returns before touching the progress view or list; the newer
                    // request's handlers hide the progress view instead.
                    if (seq != requestSeq) return;

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(responseBody);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable body leaves the list as it was cleared.
                        return;
                    }

                    try {
                        // The "transactions" value is read as text and parsed again as an array; a
                        // missing key throws JSONException, which is swallowed, leaving the list
                        // as is.
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                // Merging by uxid updates rows already present and appends new
                                // ones, so overlapping pages do not create duplicate rows.
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                } else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request only hides the progress view; the list keeps whatever it
                    // held.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of the unfiltered list without clearing it; this reply is not checked
     * against requestSeq.
     */
    private void dataOlder() {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            // The current row count is the offset, e.g. with 20 rows shown last_count is 20 and
            // the server returns rows after those.
            int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_customer_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(responseBody);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                } else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Replaces the list with the first page of matches for search, posting to the search endpoint
     * with the same offset and sequence handling as dataLoad.
     */
    private void dataSearch(String search) {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionAdapter.clear();
            int lastCount = transactionAdapter.getCount();
            // Shares requestSeq with dataLoad, so switching between searching and clearing the box
            // also drops replies to earlier requests.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", lastCount);
            // The search term is the trimmed text from the search box.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_customer_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (seq != requestSeq) return;

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(responseBody);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        // Same merge as dataLoad: rows matched by uxid are updated, others
                        // appended.
                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                } else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of search matches, using the current row count as the offset, without
     * clearing or checking requestSeq.
     */
    private void dataSearchOlder(String search) {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            // The offset counts only rows of the current search, since each new search starts from
            // a cleared list.
            int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_customer_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(responseBody);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                } else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Asks for confirmation, then posts the transaction's uxid to the delete endpoint; the row is
     * removed locally only when the server reports success.
     */
    private void transactionDelete(final Transaction transaction) {

        final Confirm confirm = new Confirm(mContext);
        // The confirmation text includes the uxid so the user can see which transaction is
        // affected.
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                String serverUrl = appSettings.getString("serverUrl", "");
                if (!TextUtils.isEmpty(serverUrl)) {

                    AsyncHttpClient myClient = new AsyncHttpClient();
                    new PersistentCookieStore(mContext);

                    RequestParams params = new RequestParams();
                    params.put("transaction_uxid", transaction.getUxid());

                    myClient.post(serverUrl + "transaction/transaction_delete/", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            progressView.setVisibility(View.GONE);
                            String responseStr = new String(responseBody);
                            JSONObject responseJson;
                            try {
                                responseJson = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                // The server's message is toasted whatever the status; if it is
                                // missing, the toast is skipped but the status is still checked.
                                String responseMsg = responseJson.getString("message");
                                Toast.makeText(mContext, responseMsg, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {

                            }

                            try {
                                String responseStatus = responseJson.getString("status");
                                // The comparison is exact and case-sensitive, so only "OK" removes
                                // the row; any other status leaves it in the list.
                                if (responseStatus.equals("OK")) {
                                    transactionAdapter.delete(transaction.getUxid());
                                }
                            } catch (JSONException e) {

                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // On failure the row stays and no message is shown.
                            progressView.setVisibility(View.GONE);
                        }
                    });
                }

            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Callback used by open(); it receives the chosen transaction before this dialog is dismissed.
     */
    public interface OnSelect
    {
        void onClick(Transaction transaction);
    }
}

/*
 * Shows a full-screen dialog listing one customer's transactions from the server, with search,
 * paging on scroll, and per-row open and delete actions. open() builds the dialog and wires its
 * views, then triggers the first load, so every fetch method depends on the views and adapter that
 * open() creates. Four fetch methods post to a list or search endpoint and merge the returned rows
 * into a shared adapter by uxid. Two of them replace the list and two append to it, and the shared
 * requestSeq counter ties them together so that late responses from a replaced list are dropped.
 * Opening a row hands it to the caller's OnSelect and closes the dialog, while deleting asks for
 * confirmation and removes the row locally when the server answers OK.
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

public class RsellDataOkByCustomerPage {
    Context mContext;
    AppSettings appSettings;

    /**
     * Created inside onBuildDone, so it is null until open() has built the dialog, and every
     * request callback depends on it being set.
     */
    ProgressView progressView;
    /**
     * Holds the rows for both plain and search results. Its current count is sent as last_count,
     * which makes it the paging cursor.
     */
    TransactionAdapter transactionAdapter;

    /**
     * Selects which endpoint onDownScrolling pages through. It is set by the search box: true
     * while the trimmed text is non-empty.
     */
    boolean onSearch = false;
    /**
     * Trimmed search text shared between the text watcher and the scroll listener, so that paging
     * continues the same query.
     */
    String searchText = "";

    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Replaced by the customer passed to open(). Its uxid filters every list and search request.
     */
    Customer mCustomer = new Customer();
    /**
     * Keeps its default state when no login detail has been stored. Its delete right decides
     * whether the delete option is offered.
     */
    LoginDetail loginDetail = new LoginDetail();

    public RsellDataOkByCustomerPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Must be called before any fetch, because it creates the views and adapter those methods use.
     * onSelect receives the transaction the user chooses to open.
     */
    public void open(Customer customer, OnSelect onSelect) {
        mCustomer = customer;

        // The string "false" serves as the default when nothing is stored, and the parse below is
        // skipped in that case.
        String login_detail_str = appSettings.getString("login_detail", "false");
        if (!login_detail_str.equals("false")) {
            loginDetail = new LoginDetail(login_detail_str);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Only records the text here. The request is chosen in afterTextChanged,
                        // once the edit is complete.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit starts a new replacing request. Clearing the box returns to
                        // the unfiltered list, and any other text starts a fresh search from the
                        // first row.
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
                        // Scrolling down fetches the next page of whichever list is showing,
                        // continuing from the current row count.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });


                // Starts empty. dataLoad at the end of onBuildDone fills it.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup is reused for every row. It is cleared and refilled on each tap.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                        // The popup item's id was set to the tapped row position, so actionId is
                        // the index of the adapter row this action applies to.
                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        Transaction transaction = transactionAdapter.getItem(actionId);

                        if (value.equals("transaction_view")) {
                            // Hands the chosen transaction to the caller, then closes the list
                            // dialog.
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }

                        if (value.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Transaction transaction = transactionAdapter.getItem(i);
                        // Rows without a uxid open no menu, because both actions need that id.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {

                            myPopupOption.clear();

                            MyPopupItem optionOpen = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // The delete option appears only when the stored login detail grants
                            // the delete right as the string "1".
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem optionDelete = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);
                            }

                            myPopupOption.show(view);
                        }
                    }
                });

                // Runs last, after progressView and transactionAdapter are assigned, because the
                // request callbacks use both.
                dataLoad();
            }
        };

        // The dialog title includes the customer's real name, and the layout supplies the
        // progressView, edtSearch and listView looked up above.
        builder.title("Data Transaksi " + mCustomer.getRealname()).contentView(R.layout.web_transaction_page);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Replaces the list with the first page of the customer's transactions. Nothing happens when
     * no server URL is stored.
     */
    private void dataLoad() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            transactionAdapter.clear();
            // Incrementing the counter marks every response still in flight from an earlier list
            // as stale. seq remembers this request's own number.
            final int seq = ++requestSeq;

            // Read after clear(), so it reflects the emptied list rather than the rows shown
            // before.
            final int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", Integer.valueOf(lastCount));

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_customer_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A newer replacing request has started since this one, so these rows belong
                    // to a list that is no longer shown.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);

                    // Decoded with the platform default charset.
                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // The array is read as a string and parsed again. An empty array leaves
                        // the list unchanged.
                        String transactions_str = responseJson.getString("transactions");
                        JSONArray jsonTransaction = new JSONArray(transactions_str);

                        if (jsonTransaction.length() > 0) {
                            for (int idx = 0; idx < jsonTransaction.length(); idx++) {
                                String transaction_str = jsonTransaction.getString(idx);
                                Transaction transaction = new Transaction(transaction_str);
                                // Matching on uxid keeps a transaction that appears on two pages
                                // as a single row, refreshing the copy that is already there.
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Hides the spinner on any failure, whether or not this request is still
                    // current.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of the unfiltered list. The server is asked for rows after the current
     * count, so with 20 rows shown it sends last_count=20.
     */
    private void dataOlder() {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            final int lastCount = transactionAdapter.getCount();
            // Takes the current number without raising it. If the list is replaced while this
            // request is out, its page is discarded instead of being appended to the new list.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", Integer.valueOf(lastCount));

            // Uses the same endpoint as dataLoad. Only the last_count value differs.
            myClient.post(serverUrl + "transaction/transaction_rsell_ok_customer_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Drops the page if dataLoad or dataSearch has replaced the list in the
                    // meantime.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactions_str = responseJson.getString("transactions");
                        JSONArray jsonTransaction = new JSONArray(transactions_str);

                        if (jsonTransaction.length() > 0) {
                            for (int idx = 0; idx < jsonTransaction.length(); idx++) {
                                String transaction_str = jsonTransaction.getString(idx);
                                Transaction transaction = new Transaction(transaction_str);
                                // Overlapping pages are absorbed here. A row already present is
                                // updated in place rather than added again.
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Replaces the list with the first page of results matching search for this customer, using
     * the search endpoint.
     */
    private void dataSearch(String search) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            transactionAdapter.clear();
            // Raised like in dataLoad, so that results for earlier keystrokes cannot mix into the
            // new result set.
            final int seq = ++requestSeq;

            final int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", Integer.valueOf(lastCount));
            // The only parameter that differs from dataLoad, apart from the endpoint path.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_customer_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // While the user types, only the response to the latest keystroke's request
                    // passes this check.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactions_str = responseJson.getString("transactions");
                        JSONArray jsonTransaction = new JSONArray(transactions_str);

                        // An empty result leaves the cleared list empty.
                        if (jsonTransaction.length() > 0) {
                            for (int idx = 0; idx < jsonTransaction.length(); idx++) {
                                String transaction_str = jsonTransaction.getString(idx);
                                Transaction transaction = new Transaction(transaction_str);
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of search results for the same text. The current row count is sent as
     * the offset.
     */
    private void dataSearchOlder(String search) {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            final int lastCount = transactionAdapter.getCount();
            // Not incremented, so this page is ignored if the search text changes before the
            // response arrives.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("customer_uxid", mCustomer.getUxid());
            params.put("last_count", Integer.valueOf(lastCount));
            // Must be the same text as the search that filled the list, or the offset would apply
            // to a different result set.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_customer_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The list was replaced by a newer load or search, so this page is discarded.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactions_str = responseJson.getString("transactions");
                        JSONArray jsonTransaction = new JSONArray(transactions_str);

                        if (jsonTransaction.length() > 0) {
                            for (int idx = 0; idx < jsonTransaction.length(); idx++) {
                                String transaction_str = jsonTransaction.getString(idx);
                                Transaction transaction = new Transaction(transaction_str);
                                // Same merge by uxid as the other fetch methods, so repeated rows
                                // across pages appear once.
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Deletes a transaction on the server after the user confirms, then removes its row locally
     * when the server reports success.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        // Nothing is sent unless the user answers yes. The prompt names the transaction by its
        // uxid.
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                String serverUrl = appSettings.getString("serverUrl", "");
                // With no server URL stored, a confirmed delete silently does nothing.
                if (!TextUtils.isEmpty(serverUrl)) {
                    AsyncHttpClient myClient = new AsyncHttpClient();
                    PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                    RequestParams params = new RequestParams();
                    params.put("transaction_uxid", transaction.getUxid());
                    // Identifies the transaction by its uxid alone. Unlike the list requests, it
                    // is not tied to requestSeq.
                    myClient.post(serverUrl + "transaction/transaction_delete/", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            progressView.setVisibility(View.GONE);

                            String responseStr = new String(response);

                            JSONObject responseJson = null;
                            try {
                                responseJson = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                // Shows the server's message whatever the outcome, so failures
                                // reach the user as well as successes. A missing message shows
                                // nothing.
                                String message = responseJson.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {

                            }

                            try {
                                // Only the exact status "OK" removes the row. The list is not
                                // reloaded, and other rows and the paging offset stay as they are.
                                String status = responseJson.getString("status");
                                if (status.equals("OK")) {
                                    transactionAdapter.delete(transaction.getUxid());
                                }
                            } catch (JSONException e) {

                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // A failed request leaves the row in place and shows no message.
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
     * Callback that receives the transaction the user chose to open. It is called just before the
     * list dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }
}

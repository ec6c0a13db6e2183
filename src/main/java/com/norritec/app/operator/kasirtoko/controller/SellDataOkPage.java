/*
 * Shows a full-screen dialog that lists finished sales transactions from the server, with a search
 * box, scroll-down paging and a per-row popup to open or delete a transaction. open() builds the
 * dialog, wires every listener and then calls dataLoad() for the first page. All four fetch
 * methods share one adapter and the requestSeq counter. dataLoad() and dataSearch() clear the list
 * and raise the counter, while dataOlder() and dataSearchOlder() append under the current counter.
 * onSearch and searchText decide which pair a scroll uses.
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

public class SellDataOkPage {
    Context mContext;
    AppSettings appSettings;
    /**
     * Stays a default LoginDetail unless open() finds a stored login_detail setting; its delete
     * right decides whether the delete option is offered on a row.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Assigned in onBuildDone before the first dataLoad() call, and used by every request
     * callback, so the fetch methods depend on open() having built the dialog.
     */
    ProgressView progressView;
    TransactionAdapter transactionAdapter;

    /**
     * onSearch picks which paging method a downward scroll calls; searchText is the trimmed box
     * text, used as the term for the first search page and for later pages.
     */
    boolean onSearch = false;
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    public SellDataOkPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Receives the transaction picked with the view option; the dialog is dismissed right after
     * the call.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }

    /**
     * Reads the login detail first so the delete right is known before any row is tapped, then
     * builds and shows the dialog.
     */
    public void open(final OnSelect onSelect) {
        // "false" is the default for a missing setting, so it also marks that no login detail is
        // stored.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The list dialog fills the screen both ways.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only records the trimmed text; the fetch is started from
                        // afterTextChanged. Text of spaces only trims to empty and counts as no
                        // search.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit starts a new request, which clears the list and raises
                        // requestSeq. Example: typing "ab" sends a search for "a", then one for
                        // "ab"; if the "a" reply arrives last, its seq no longer matches and it is
                        // dropped.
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
                        // Paging follows the mode set by the last edit and reuses the current
                        // searchText, so the next search page matches the shown term.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });
                // Starts empty; every fetch callback adds to or updates this same adapter.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup serves all rows; it is cleared and refilled on each tap.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        // The item's action id is read as the list position; the items are built
                        // below with the tapped position as their first argument.
                        Transaction transaction = transactionAdapter.getItem(actionId);

                        if (value.equals("transaction_view")) {
                            // The caller gets the transaction before the dialog closes.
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
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Transaction transaction = transactionAdapter.getItem(position);
                        // Rows with an empty uxid get no popup at all.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {
                            myPopupOption.clear();
                            final MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);
                            // Delete is offered only when the stored rights value is exactly "1";
                            // with no stored login the default LoginDetail decides.
                            if(loginDetail.getRightsDelete().equals("1"))
                            {
                            final MyPopupItem optionDelete = new MyPopupItem(position,"transaction_delete", "Hapus Transaksi");
                            myPopupOption.addMyPopupItem(optionDelete);
                            }
                            myPopupOption.show(view);
                        }


                    }
                });

                // Runs after the adapter and progress view exist, which every fetch callback
                // needs.
                dataLoad();
            }
        };

        builder.title("Data Transaksi")
                .contentView(R.layout.web_transaction_page);

        builder.build(mContext).show();
    }

    /**
     * Replaces the list with the first page of finished sales. With no server URL stored, nothing
     * happens, not even the clear.
     */
    private void dataLoad() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            // Cleared before the request, so the old rows are gone at once even if the request
            // then fails.
            transactionAdapter.clear();
            // Read after the clear, so it reflects the emptied list rather than the rows shown
            // before.
            int lastCount = transactionAdapter.getCount();
            // A new number marks this as the current list; pages and loads still in flight become
            // stale.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // The spinner is hidden even for a stale reply, before the sequence check.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }
                    String responseString = new String(bytes);
                    JSONObject object = null;
                    // On an unparseable body the list stays as the clear left it.
                    try {
                        object = new JSONObject(responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String transactionArrayStr;
                    // "transactions" is read as text and parsed again as an array. A JSON error
                    // partway through stops the loop, and rows already added stay.
                    try {
                        transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int n = 0; n < transactionArray.length(); n++) {
                                String transactionStr = transactionArray.getString(n);
                                Transaction transaction = new Transaction(transactionStr);

                                // Merging by uxid keeps overlapping pages of the same list
                                // from adding a row twice. A repeated uxid replaces the row
                                // instead.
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
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A failed request leaves the list as it was, which here is already cleared.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Appends the next page of the unfiltered list, with the current row count as the offset.
     * Example: with 20 rows shown it posts last_count=20.
     */
    private void dataOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            int lastCount = transactionAdapter.getCount();
            // Takes the current number without raising it, so this page cancels nothing but is
            // dropped if a load or search starts before it returns.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "transaction/transaction_sell_ok_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }
                    String responseString = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String transactionArrayStr;
                    try {
                        transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int n = 0; n < transactionArray.length(); n++) {
                                String transactionStr = transactionArray.getString(n);
                                Transaction transaction = new Transaction(transactionStr);

                                // A row already present is updated in place rather than added
                                // again.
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
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Works like dataLoad() but posts to the search endpoint, and the term is sent with every
     * page.
     */
    private void dataSearch(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            transactionAdapter.clear();
            // As in dataLoad(), the offset is read from the list just cleared.
            int lastCount = transactionAdapter.getCount();
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_sell_ok_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }
                    String responseString = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String transactionArrayStr;
                    try {
                        transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int n = 0; n < transactionArray.length(); n++) {
                                String transactionStr = transactionArray.getString(n);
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
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Next page of the current search; like dataOlder(), it keeps requestSeq, so a new keystroke
     * makes its reply stale.
     */
    private void dataSearchOlder(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            int lastCount = transactionAdapter.getCount();
            // Not raised here, so a scroll during a search does not hide the reply of the newest
            // search request.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);
            myClient.post(serverUrl + "transaction/transaction_sell_ok_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }
                    String responseString = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String transactionArrayStr;
                    try {
                        transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int n = 0; n < transactionArray.length(); n++) {
                                String transactionStr = transactionArray.getString(n);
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
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Asks for confirmation, then posts the uxid for deletion. It is not tied to requestSeq, so
     * the reply acts on whatever list is shown when it arrives.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                final String serverUrl = appSettings.getString("serverUrl", "");
                // With no server URL, confirming does nothing.
                if (!TextUtils.isEmpty(serverUrl)) {
                    AsyncHttpClient myClient = new AsyncHttpClient();
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                    RequestParams params = new RequestParams();
                    params.put("transaction_uxid", transaction.getUxid());
                    myClient.post(serverUrl + "transaction/transaction_delete/", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            progressView.setVisibility(View.GONE);
                            String responseStr = new String(bytes);

                            JSONObject responseJson = null;
                            try {
                                responseJson = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            try {
                                // The server's message is shown whatever the status; message and
                                // status are read separately, so a missing message does not block
                                // the removal.
                                String message = responseJson.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                            }

                            try {
                                String status = responseJson.getString("status");
                                // Any other status, or none, leaves the row in place.
                                if (status.equals("OK")) {
                                    transactionAdapter.delete(transaction.getUxid());
                                }
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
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
}

/*
 * Shows one supplier's transactions in a full-screen dialog, loaded from the server URL stored in
 * AppSettings, with live search, more rows on downward scroll, and a per-row popup to open or
 * delete a transaction. open stores the supplier and the login rights, builds the dialog, wires
 * the search box, the scroll listener and the row clicks, then calls dataLoad. dataLoad and
 * dataSearch empty the list and raise requestSeq. dataOlder and dataSearchOlder append rows, send
 * the row count as last_count, and reuse the current requestSeq, so any reply started before the
 * latest reset is dropped. All four loaders merge replies by uxid, and a chosen transaction goes
 * back through OnSelect.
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
import com.norritec.app.operator.kasirtoko.model.Supplier;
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
 * open must run before any data method, because the loaders use the adapter and progress view that
 * the dialog's build callback creates.
 */
public class RbuyDataOkBySupplierPage {
    Context mContext;
    AppSettings appSettings;
    /**
     * Holds the rows on screen; created in onBuildDone and shared by every loader, the click
     * handlers and the delete handler, which look rows up by position or by uxid.
     */
    TransactionAdapter transactionAdapter;
    /**
     * Shown by each request's onStart and hidden on failure or on a current success; a stale
     * success returns before hiding it.
     */
    ProgressView progressView;

    /**
     * True while the search box holds non-blank text; the scroll listener reads it to choose
     * between the list and search endpoints when fetching more rows.
     */
    boolean onSearch = false;
    /**
     * Trimmed text of the search box, set in onTextChanged and read in afterTextChanged and on
     * scroll, so paging keeps using the query the list was filled with.
     */
    String searchText = "";

    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Replaced by open; its uxid goes with every list and search request, and its real name titles
     * the dialog.
     */
    Supplier mSupplier = new Supplier();
    /**
     * Left as a default instance when no login detail is stored, so the delete-rights check has an
     * object to read even then.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Only keeps the context and opens its settings; nothing loads until open is called.
     */
    public RbuyDataOkBySupplierPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Reads login_detail on each call, where the text false means nothing is stored and the
     * previous or default LoginDetail stays. The dialog's views exist only inside onBuildDone, so
     * all wiring and the first load happen there.
     */
    public void open(Supplier supplier, final OnSelect onSelect) {
        mSupplier = supplier;

        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // onTextChanged keeps the trimmed text and afterTextChanged acts on it, so each
                // edit restarts the list: blank text, even text of only spaces, reloads the full
                // list, and anything else runs a search from the first page.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        searchText = s.toString().trim();
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(searchText)) {
                            onSearch = false;
                            dataLoad();
                        }
                        else {
                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Only downward scrolling fetches more rows; it continues whichever mode the
                // search box set and passes the same query, so a searched list is paged with its
                // own results.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        if (!onSearch) {
                            dataOlder();
                        }
                        else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                // The adapter starts empty and must exist before dataLoad runs at the end of this
                // callback, because every loader clears or counts it.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup serves every row; each row click clears and refills it.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                        // actionId is taken as the row position given to each MyPopupItem when it
                        // was built, so it picks the transaction that was tapped.
                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        Transaction transaction = transactionAdapter.getItem(actionId);

                        // Opening hands the row to the caller and closes the dialog; deleting
                        // keeps the dialog open and asks for confirmation first.
                        if (value.equals("transaction_view")) {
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

                        // Rows with an empty uxid get no popup, since both actions work through
                        // that uxid.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {
                            myPopupOption.clear();
                            MyPopupItem optionOpen = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // The delete option appears only when the stored delete-rights field
                            // equals 1; otherwise the popup offers only opening.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem optionDelete = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);
                            }

                            myPopupOption.show(view);
                        }
                    }
                });

                // Placed last so the adapter and progress view that dataLoad uses are already set.
                dataLoad();
            }
        };

        // The title is fixed when open runs; contentView supplies the layout whose views
        // onBuildDone looks up.
        builder.title("Data Transaksi " + mSupplier.getRealname()).contentView(R.layout.web_transaction_page);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Replaces the list with the first page of the supplier's transactions. When serverUrl is
     * empty nothing happens and the old rows stay.
     */
    private void dataLoad() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Clearing first and then raising requestSeq makes any list, search or paging reply
            // still in flight be ignored when it arrives.
            transactionAdapter.clear();
            final int seq = ++requestSeq;
            // Read after the clear, so it reflects the emptied list rather than the rows just
            // dropped.
            final int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("supplier_uxid", mSupplier.getUxid());
            params.put("last_count", lastCount);

            // Paging uses this same endpoint; last_count tells the server how many rows the list
            // already holds.
            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_supplier_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A reply to a request older than the latest reset returns here, leaving both
                    // the list and the progress view to the newer request.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    // A body that is not a JSON object is dropped after printing the stack trace;
                    // the list stays as the clear left it.
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // transactions is read as text and parsed again, so this works whether the
                        // field holds an array or a string containing one; each element's JSON
                        // text then builds a Transaction.
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);

                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Merging by uxid keeps overlapping pages from duplicating rows: a
                                // uxid already listed updates its row, and a new one is appended
                                // in server order. A JSONException part way through stops the loop
                                // but keeps the rows already merged.
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                }
                                else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Failure only hides the progress view; the rows stay as they are and nothing
                    // is retried.
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Appends the next page of the unfiltered list. Example: with 20 rows shown, last_count is 20
     * and the reply's rows are merged after them.
     */
    private void dataOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            final int lastCount = transactionAdapter.getCount();
            // Takes the current sequence without raising it, so a scroll reply is kept unless a
            // load or search resets the list meanwhile; several scroll replies under one sequence
            // all merge.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("supplier_uxid", mSupplier.getUxid());
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_supplier_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Same stale check as in dataLoad, so a page meant for a list that has since
                    // been replaced is not mixed into the new one.
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);

                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                }
                                else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    }
                    catch (JSONException e) {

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
     * Same flow as dataLoad but against the search endpoint with the query sent as search; every
     * edit leaving non-blank text lands here and restarts from an empty list.
     */
    private void dataSearch(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionAdapter.clear();
            // Raising the sequence here drops replies to earlier keystrokes, so only the latest
            // query fills the list even when replies arrive out of order.
            final int seq = ++requestSeq;
            final int lastCount = transactionAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("supplier_uxid", mSupplier.getUxid());
            params.put("last_count", lastCount);
            // The query arrives already trimmed by the search box watcher.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_supplier_search/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);

                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                }
                                else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    }
                    catch (JSONException e) {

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
     * Pages the current search: last_count is the number of rows shown, search is the query the
     * list was filled with, and the sequence is not raised.
     */
    private void dataSearchOlder(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            final int lastCount = transactionAdapter.getCount();
            // If the query is edited while this is pending, dataSearch raises requestSeq and this
            // reply is then dropped.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("supplier_uxid", mSupplier.getUxid());
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_supplier_search/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);

                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Search pages merge by uxid just like the unfiltered list, so a
                                // row returned twice updates in place.
                                if (transactionAdapter.exists(transaction.getUxid())) {
                                    transactionAdapter.update(transaction);
                                }
                                else {
                                    transactionAdapter.add(transaction);
                                }
                            }
                        }
                    }
                    catch (JSONException e) {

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
     * Asks for confirmation, then posts the uxid to the delete endpoint; the row leaves the list
     * only after the server reports success.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " + transaction.getUxid()+ "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                final String serverUrl = appSettings.getString("serverUrl", "");
                // With no serverUrl, answering yes does nothing.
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
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // No sequence check here: a delete reply hides the progress view and
                            // is applied by uxid rather than by position, even if the list was
                            // reloaded meanwhile.
                            progressView.setVisibility(View.GONE);
                            String responseStr = new String(response);
                            JSONObject responseJson = null;

                            try {
                                responseJson = new JSONObject(responseStr);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                // The server's message is shown whatever the status; a missing
                                // message skips the toast but still lets the status check run.
                                String message = responseJson.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                            catch (JSONException e) {

                            }

                            try {
                                String status = responseJson.getString("status");
                                // Only the exact status OK removes the row; any other status, or
                                // none, leaves the list unchanged.
                                if (status.equals("OK")) {
                                    transactionAdapter.delete(transaction.getUxid());
                                }
                            }
                            catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // On a failed request the row stays and no message is shown.
                            progressView.setVisibility(View.GONE);

                        }
                    });
                }
            }

            // Declining leaves the list and the server untouched.
            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Implemented by the caller of open; receives the row chosen with the open option, just before
     * the dialog is dismissed.
     */
    public interface OnSelect {
        public void onClick(Transaction transaction);
    }
}

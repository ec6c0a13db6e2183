/*
 * Presents a full-screen dialog that lists transactions fetched from the configured server, with
 * live search, paging on scroll, and a per-row menu to open or delete a transaction. open reads
 * the stored login details, builds the dialog and its adapter, and then starts the first load. The
 * four fetch methods all POST to the server and merge the returned rows into the shared adapter by
 * uxid. The two reload methods raise requestSeq and the two paging methods reuse it, so only
 * replies that belong to the current list are applied. open must run before any fetch, because the
 * adapter and progress view are assigned only inside the dialog build callback.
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

public class RsellDataOkPage {

    /**
     * Assigned only inside open's build callback. Every fetch and delete method uses it, so none
     * of them may run before open has built the dialog.
     */
    TransactionAdapter transactionAdapter;
    /**
     * Set in the same callback as the adapter. Each request shows it in onStart and hides it on
     * success or failure.
     */
    ProgressView progressView;

    Context mContext;
    AppSettings appSettings;

    /**
     * True while the search box holds a non-blank query. It decides whether scrolling down pages
     * through search results or through the plain list.
     */
    boolean onSearch = false;
    /**
     * Trimmed text of the search box, refreshed on every edit. dataSearchOlder reuses it for later
     * pages.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * The default instance stays in use when no login details are stored, so the delete-rights
     * check in the row menu still has an object to query.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Only keeps the context and opens the settings; nothing is loaded until open is called.
     */
    public RsellDataOkPage(Context context) {

        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnSelect onSelect) {

        // "false" is the fallback when the key is missing and marks that no login details are
        // saved. Any other stored string is parsed into a LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false"))
            loginDetail = new LoginDetail(loginDetailStr);

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Trimming means a query of only spaces counts as empty and returns the
                        // dialog to the unfiltered list.
                        searchText =s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Runs after every edit, so each keystroke sends a new request. When a
                        // server URL is set, both branches clear the adapter and raise requestSeq,
                        // so a reply to an earlier query is discarded. Example: typing "ab"
                        // searches "a" with seq 5 and then "ab" with seq 6; if the "a" reply
                        // arrives last it sees 5 != 6 and is dropped.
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

                        // Each downward scroll requests the next page of the list currently shown,
                        // as chosen by onSearch. Rows that come back twice are merged by uxid
                        // instead of being duplicated.
                        if (onSearch) {
                            dataSearchOlder(searchText);
                        } else {
                            dataOlder();
                        }
                    }
                });

                // Starts empty. Rows enter it only through the fetch handlers and leave it through
                // clear or delete.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup is created per dialog and reused. The row click handler clears and
                // refills it before each show.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {

                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        // actionId is used as the adapter position. The row click handler builds
                        // each popup item with the clicked row's position i as its first argument.
                        final Transaction transaction = transactionAdapter.getItem(actionId);

                        // Opening hands the row to the caller and then closes the list dialog.
                        if (value.equals("transaction_view")) {

                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }

                        // Deleting keeps the dialog open. The row is removed only after the server
                        // confirms, inside transactionDelete.
                        if (value.equals("transaction_delete")) {

                            transactionDelete(transaction);
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        final Transaction transaction = transactionAdapter.getItem(i);
                        // Taps on rows with an empty uxid are ignored. The delete request and its
                        // confirmation text both use the uxid.
                        if ( !TextUtils.isEmpty(transaction.getUxid())) {

                            myPopupOption.clear();

                            MyPopupItem optionOpen = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // The delete entry is offered only when the stored rights value is
                            // exactly "1". When no login details are stored, this rests on the
                            // default LoginDetail.
                            if (loginDetail.getRightsDelete().equals("1")) {

                                MyPopupItem optionDelete = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);
                            }

                            myPopupOption.show(view);
                        }
                    }
                });

                // The first fetch runs after the adapter and listeners are wired, because dataLoad
                // writes into transactionAdapter and toggles progressView.
                dataLoad();
            }
        };

        builder.title("Data Transaksi").contentView(R.layout.web_transaction_page);
        builder.build(mContext).show();
    }

    /**
     * Replaces the list with the first page of unfiltered rows: it clears the adapter, starts a
     * new request generation and posts to the list endpoint. When no server URL is configured it
     * does nothing and the current rows stay.
     */
    private void dataLoad() {

        final String serverUrl = appSettings.getString("serverUrl", "");
        if ( !TextUtils.isEmpty(serverUrl)) {

            transactionAdapter.clear();

            // Counted after clear, so the server receives the size of the emptied list rather than
            // the old row count.
            final int lastCount = transactionAdapter.getCount();
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // Sent as the paging position. The two paging methods send the current row count in
            // the same field.
            params.put("last_count", Integer.valueOf(lastCount));

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Hidden before the staleness check, so a dropped reply still clears the
                    // indicator its request raised.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    // Decoded with the platform default charset.
                    String responseStr = new String(response);

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                    } catch (JSONException eJson) {
                        eJson.printStackTrace();
                        // A body that is not a JSON object is logged and ignored, and the list
                        // stays as it was.
                        return;
                    }

                    try {
                        // The transactions value is read as text and parsed again as an array. A
                        // missing key or a malformed array lands in the empty catch below and adds
                        // nothing.
                        String transactionArrayStr = jsonObj.getString("transactions");
                        JSONArray jsonArray = new JSONArray(transactionArrayStr);
                        if (jsonArray.length()>0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                // If reading element i throws, rows merged from earlier elements
                                // stay and the remaining elements are skipped.
                                String objStr = jsonArray.getString(i);

                                Transaction transaction = new Transaction(objStr);
                                if ( transactionAdapter.exists(transaction.getUxid()) ) {

                                    transactionAdapter.update(transaction);
                                } else {

                                    transactionAdapter.add(transaction);
                                }
                            }

                        }
                    } catch (JSONException e){

                    }
                }

                // A failed request only hides the indicator. The list keeps what it held, which
                // after the clear above is empty.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    progressView.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Appends the next page of the unfiltered list to the rows already shown, without clearing. It
     * is used when the user scrolls down outside search mode.
     */
    private void dataOlder() {

        final String serverUrl = appSettings.getString("serverUrl", "");
        if ( !TextUtils.isEmpty(serverUrl)) {

            final int lastCount = transactionAdapter.getCount();
            // Reuses the current generation instead of raising it. The page is still applied next
            // to earlier pages, but it is dropped if a reload or new search starts first. Example:
            // the list loads at seq 3 and a scroll sends a page request with seq 3; the user then
            // types, so dataSearch raises the seq to 4, and the page reply sees 3 != 4 and is
            // discarded.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // Sends the current row count, for example 20 when 20 rows are listed, so each page
            // request reports how far the list already reaches.
            params.put("last_count", Integer.valueOf(lastCount));

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                    } catch (JSONException eJson) {
                        eJson.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = jsonObj.getString("transactions");
                        JSONArray jsonArray = new JSONArray(transactionArrayStr);
                        if (jsonArray.length()>0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                String objStr = jsonArray.getString(i);

                                Transaction transaction = new Transaction(objStr);
                                // Merge by uxid: a known uxid replaces its existing row and an
                                // unknown one is appended. Example: with 20 rows shown, a page of
                                // 20 in which one uxid is already listed updates that row and
                                // appends 19, giving 39 rows.
                                if ( transactionAdapter.exists(transaction.getUxid()) ) {

                                    transactionAdapter.update(transaction);
                                } else {

                                    transactionAdapter.add(transaction);
                                }
                            }

                        }
                    } catch (JSONException e){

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
     * Replaces the list with the first page of matches for search. It follows the same steps as
     * dataLoad, but against the search endpoint.
     */
    private void dataSearch(String search) {

        final String serverUrl = appSettings.getString("serverUrl", "");
        if ( !TextUtils.isEmpty(serverUrl)) {

            transactionAdapter.clear();

            final int lastCount = transactionAdapter.getCount();
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            // The query is sent alongside last_count. dataSearchOlder sends the same pair, with
            // the current row count, for later pages.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    // A reply to a query that has since been edited or cleared is dropped here.
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                    } catch (JSONException eJson) {
                        eJson.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = jsonObj.getString("transactions");
                        JSONArray jsonArray = new JSONArray(transactionArrayStr);
                        if (jsonArray.length()>0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                String objStr = jsonArray.getString(i);

                                Transaction transaction = new Transaction(objStr);
                                if ( transactionAdapter.exists(transaction.getUxid()) ) {

                                    transactionAdapter.update(transaction);
                                } else {

                                    transactionAdapter.add(transaction);
                                }
                            }

                        }
                    } catch (JSONException e){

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
     * Appends the next page of matches for search, where search is the current searchText. Like
     * dataOlder, it leaves requestSeq unchanged, so any later edit to the query invalidates the
     * reply.
     */
    private void dataSearchOlder(String search) {

        final String serverUrl = appSettings.getString("serverUrl", "");
        if ( !TextUtils.isEmpty(serverUrl)) {

            final int lastCount = transactionAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rsell_ok_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                    } catch (JSONException eJson) {
                        eJson.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = jsonObj.getString("transactions");
                        JSONArray jsonArray = new JSONArray(transactionArrayStr);
                        if (jsonArray.length()>0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                String objStr = jsonArray.getString(i);

                                Transaction transaction = new Transaction(objStr);
                                if ( transactionAdapter.exists(transaction.getUxid()) ) {

                                    transactionAdapter.update(transaction);
                                } else {

                                    transactionAdapter.add(transaction);
                                }
                            }

                        }
                    } catch (JSONException e){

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
     * Asks for confirmation, then posts the transaction's uxid to the delete endpoint. The row is
     * removed locally only when the server answers with status "OK". No requestSeq check applies
     * to this reply.
     */
    private void transactionDelete(final Transaction transaction) {

        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            public void onYes() {

                final String serverUrl = appSettings.getString("serverUrl", "");
                if ( !TextUtils.isEmpty(serverUrl)) {

                    // Captured before the request, so the success handler removes the same row
                    // that was confirmed.
                    final String uxid = transaction.getUxid();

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

                            progressView.setVisibility(View.GONE);

                            String responseStr = new String(response);

                            JSONObject jsonObj;
                            try {
                                jsonObj = new JSONObject(responseStr);
                            } catch (JSONException eJson) {
                                eJson.printStackTrace();
                                return;
                            }

                            try {
                                // Any server message is shown whether or not the delete succeeded.
                                // A missing message key is skipped silently and does not prevent
                                // the status check below.
                                String message = jsonObj.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e){}

                            try {
                                String status = jsonObj.getString("status");
                                // Only the exact status "OK" removes the row. The list is not
                                // reloaded, so the other rows keep their positions.
                                if (status.equals("OK")) {

                                    transactionAdapter.delete(uxid);
                                }
                            } catch (JSONException e) {}
                        }

                        // On failure the row stays and no message is shown.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                            progressView.setVisibility(View.GONE);
                        }
                    });

                }
            }

            // Declining closes the confirmation without touching the list.
            public void onNo() {
            }
        });

    }

    /**
     * Receives the transaction chosen through the popup's open action. It is called before the
     * list dialog is dismissed.
     */
    public interface OnSelect {

        public void onClick(Transaction transaction);
    }
}

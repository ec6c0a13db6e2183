/*
 * Shows a full-screen dialog listing buy-draft transactions fetched from a server, with a search
 * box, paging on scroll and a popup for opening a row. open() builds the dialog and wires its
 * listeners, then dataLoad() fills the list. Typing switches between plain listing and search.
 * Scrolling down asks for the next page in whichever mode is active. Every request posts
 * last_count, upserts the returned rows into the shared adapter by uxid, and is checked against
 * requestSeq so that a response for a list that has since been replaced is discarded.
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
import com.norritec.app.operator.kasirtoko.adapter.TransactionDraftAdapter;
import com.norritec.app.operator.kasirtoko.model.Transaction;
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
 * Holds the dialog state shared by the four request methods: the adapter, the progress view, the
 * search mode and the request counter. The views and adapter exist only after open() has built the
 * dialog.
 */
public class BuyDataDraftPage {

    Context mContext;
    /**
     * Read on every request for the "serverUrl" base address. If it is blank, each data method
     * does nothing.
     */
    AppSettings appSettings;
    /**
     * Assigned in onBuildDone and null before that. The request callbacks touch it, so no data
     * method may run before open() has built the dialog.
     */
    ProgressView progressView;
    /**
     * Created in onBuildDone and shared by all four data methods. The clear, getCount and upsert
     * calls all act on this one instance.
     */
    TransactionDraftAdapter transactionDraftAdapter;
    /**
     * Chooses which paging call onDownScrolling makes. It is true while a non-blank query is
     * active.
     */
    boolean onSearch = false;
    /**
     * The last trimmed query. dataSearchOlder reuses it so later pages match the query that filled
     * the list.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    public BuyDataDraftPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Builds the dialog and, once it is built, wires the search box, scroll paging, adapter, row
     * popup and first load in that order. onSelect is called with the chosen transaction just
     * before the dialog closes.
     */
    public void open(final OnSelect onSelect) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);

                // Each edit fires a new request that clears the list. With quick typing, several
                // requests can be in flight, and requestSeq keeps only the newest one's rows.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The trimmed value is stored here so afterTextChanged can read it. Input
                        // of only spaces trims to empty and counts as no search.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty query returns to the unfiltered list. For example, deleting the
                        // last letter of "ab" calls dataLoad, while typing "a" calls
                        // dataSearch("a").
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
                        // Paging follows the current mode, so in search mode a scroll appends more
                        // matches rather than unfiltered rows.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                // Starts with an empty list. Rows arrive only through the request callbacks.
                transactionDraftAdapter = new TransactionDraftAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionDraftAdapter);

                // One popup instance is reused for every row click and is refilled each time.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {

                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        // the popup item id holds the position of the clicked list row
                        Transaction transaction = transactionDraftAdapter.getItem(actionId);

                        // Only the "transaction_view" option has an action. Any other value is
                        // ignored and the dialog stays open.
                        if (value.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            // The callback runs before dismiss, so the caller gets the transaction
                            // while the dialog is still showing.
                            dialog.dismiss();
                        }

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        Transaction transaction = transactionDraftAdapter.getItem(i);

                        // Rows with an empty uxid get no popup, so they cannot be opened.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {
                            // Clearing first keeps one option in the popup instead of piling up
                            // entries from earlier clicks.
                            myPopupOption.clear();
                            MyPopupItem optionOpen = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);
                            myPopupOption.show(view);
                        }
                    }
                });

                // The first load runs only after the adapter and progress view are assigned,
                // because its callbacks use both.
                dataLoad();
            }
        };
        // The layout must contain progressView, edtSearch and listView, since onBuildDone looks
        // them up by these ids and uses them without null checks.
        builder.title("Data Antrian").contentView(R.layout.web_transaction_page);
        builder.build(mContext).show();

    }

    /**
     * Replaces the list with the first page of unfiltered drafts and starts a new request
     * generation, so any paging still in flight for the old list is dropped when it returns.
     */
    private void dataLoad() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        // A blank server address skips the request and leaves the list as it was.
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionDraftAdapter.clear();
            // The count is read after clear(), so it reflects the emptied list rather than the
            // rows shown before.
            int lastCount = transactionDraftAdapter.getCount();
            // The pre-increment makes this request the newest. Any response carrying an older
            // number is ignored.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);

            // The path is appended directly, so the stored base must end with a slash. For
            // example, "x/" joins to "x/transaction/transaction_buy_draft_list/".
            myClient.post(serverUrl + "transaction/transaction_buy_draft_list/",
                    params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            // The progress view shows when the request starts and hides in both
                            // onSuccess and onFailure.
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                            progressView.setVisibility(View.GONE);
                            // The progress view is hidden before this check, so a stale response
                            // still clears the spinner. For example, dataLoad takes seq 1, then
                            // typing "a" raises requestSeq to 2, so the late reply for seq 1 is
                            // dropped.
                            if (seq != requestSeq) {
                                return;
                            }

                            // The bytes are decoded with the platform default charset.
                            String responseStr = new String(response);

                            JSONObject object;
                            try {
                                object = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not a JSON object ends handling with no message,
                                // and the list stays empty after the earlier clear.
                                return;
                            }

                            try {
                                // The array is read as text and then parsed again. A missing key
                                // or a bad entry throws and shows a message below; entries
                                // added before the bad one stay in the list.
                                String transactionArrayStr = object.getString("transactions");
                                JSONArray transactionArray = new JSONArray(transactionArrayStr);
                                if (transactionArray.length() > 0) {
                                    for (int i = 0; i < transactionArray.length(); i++) {
                                        String transactionStr = transactionArray.getString(i);
                                        Transaction transaction = new Transaction(transactionStr);
                                        // Rows are upserted by uxid, so a transaction returned
                                        // again on a later page replaces its row instead of
                                        // appearing twice.
                                        if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                            transactionDraftAdapter.update(transaction);
                                        } else {
                                            transactionDraftAdapter.add(transaction);
                                        }
                                    }
                                }
                            } catch (JSONException en) {
                                en.printStackTrace();
                                Toast.makeText(mContext, "Data antrian gagal dimuat", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // On failure only the spinner is hidden, and the list keeps whatever
                            // it already holds.
                            progressView.setVisibility(View.GONE);
                        }

                    });
        }

    }

    /**
     * Appends the next page of unfiltered drafts after the rows already listed.
     */
    private void dataOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = transactionDraftAdapter.getCount();
            // The counter is captured without being raised, so paging never invalidates another
            // request. If the list is replaced before this reply arrives, the reply is dropped.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // The current row count goes as last_count. For example, with 20 rows listed the
            // request sends last_count=20.
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_buy_draft_list/",
                    params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                            progressView.setVisibility(View.GONE);
                            if (seq != requestSeq) {
                                return;
                            }

                            String responseStr = new String(response);

                            JSONObject object;
                            try {
                                object = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // A parse error here ends the loop with no message. Rows added before
                            // the bad entry stay in the list.
                            try {
                                String transactionArrayStr = object.getString("transactions");
                                JSONArray transactionArray = new JSONArray(transactionArrayStr);
                                if (transactionArray.length() > 0) {
                                    for (int i = 0; i < transactionArray.length(); i++) {
                                        String transactionStr = transactionArray.getString(i);
                                        Transaction transaction = new Transaction(transactionStr);
                                        if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                            transactionDraftAdapter.update(transaction);
                                        } else {
                                            transactionDraftAdapter.add(transaction);
                                        }
                                    }
                                }
                            } catch (JSONException en) {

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
     * Replaces the list with the first page of matches for the query and, like dataLoad, starts a
     * new request generation.
     */
    private void dataSearch(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionDraftAdapter.clear();
            int lastCount = transactionDraftAdapter.getCount();
            // Each keystroke raises the counter. After typing "ab", only the reply for "ab" is
            // applied and the reply for "a" is dropped.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The same query string is sent with every page, so later pages stay filtered by it.
            params.put("search", search);

            // This uses the search path instead of the list path but joins it to the base address
            // the same way.
            myClient.post(serverUrl + "transaction/transaction_buy_draft_search/",
                    params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                            progressView.setVisibility(View.GONE);
                            if (seq != requestSeq) {
                                return;
                            }

                            String responseStr = new String(response);

                            JSONObject object;
                            try {
                                object = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // A missing "transactions" key or a bad entry ends the loop with no
                            // message. Rows upserted before it remain.
                            try {
                                String transactionArrayStr = object.getString("transactions");
                                JSONArray transactionArray = new JSONArray(transactionArrayStr);
                                if (transactionArray.length() > 0) {
                                    for (int i = 0; i < transactionArray.length(); i++) {
                                        String transactionStr = transactionArray.getString(i);
                                        Transaction transaction = new Transaction(transactionStr);
                                        if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                            transactionDraftAdapter.update(transaction);
                                        } else {
                                            transactionDraftAdapter.add(transaction);
                                        }
                                    }
                                }
                            } catch (JSONException en) {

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
     * Appends the next page of matches for the current query after the rows already listed.
     */
    private void dataSearchOlder(final String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = transactionDraftAdapter.getCount();
            // The counter is captured without being raised. If the user edits the query before
            // this reply arrives, the new search raises requestSeq and this reply is discarded.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_buy_draft_search/",
                    params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                            progressView.setVisibility(View.GONE);
                            // This check keeps results for an old query from being appended to the
                            // list for a new one.
                            if (seq != requestSeq) {
                                return;
                            }

                            String responseStr = new String(response);

                            JSONObject object;
                            try {
                                object = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // The same quiet handling applies here: on a parse error, earlier rows
                            // from this page stay and no message is shown.
                            try {
                                String transactionArrayStr = object.getString("transactions");
                                JSONArray transactionArray = new JSONArray(transactionArrayStr);
                                if (transactionArray.length() > 0) {
                                    for (int i = 0; i < transactionArray.length(); i++) {
                                        String transactionStr = transactionArray.getString(i);
                                        Transaction transaction = new Transaction(transactionStr);
                                        if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                            transactionDraftAdapter.update(transaction);
                                        } else {
                                            transactionDraftAdapter.add(transaction);
                                        }
                                    }
                                }
                            } catch (JSONException en) {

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
     * Callback that open() invokes with the transaction chosen through the row popup.
     */
    public interface OnSelect {
        public void onClick(Transaction transaction);
    }

}

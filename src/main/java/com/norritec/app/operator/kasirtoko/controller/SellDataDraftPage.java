/*
 * Shows a full-screen dialog that lists draft sell transactions fetched from the server, with a
 * search box, paging on downward scroll and a popup for opening a row. open() builds the dialog
 * and sets up the views, then calls dataLoad. Typing calls dataLoad or dataSearch, which empty the
 * list and load it again. Scrolling down calls dataOlder or dataSearchOlder, which add the next
 * rows. All four share the adapter, the progress view, the search state and requestSeq, so open()
 * must run before any of them.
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
 * Each instance holds one dialog's state: progressView and transactionDraftAdapter stay null until
 * open() builds the dialog, so the data methods can only be called after that.
 */
public class SellDataDraftPage {

    /**
     * One spinner shared by all four request kinds; each request shows it on start and hides it on
     * success or failure, so with overlapping requests it reflects whichever callback ran last.
     */
    ProgressView progressView;
    /**
     * Backing list of the visible rows; every response merges into it by uxid instead of replacing
     * it.
     */
    TransactionDraftAdapter transactionDraftAdapter;
    /**
     * Chooses which endpoint downward scrolling pages through; afterTextChanged sets it from
     * whether searchText is empty.
     */
    boolean onSearch = false;
    /**
     * Trimmed contents of the search box, kept so scroll paging can resend the same term.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    Context mContext;
    AppSettings appSettings;

    /**
     * Callback that receives the transaction the user chose to open; the dialog is dismissed right
     * after it returns.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }

    public SellDataDraftPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Builds and shows the dialog; all view lookups and listeners are set in onBuildDone because
     * the content view only exists once the dialog is built.
     */
    public void open(final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // Each edit starts a new request; onTextChanged stores the trimmed text before
                // afterTextChanged reads it, so the branch below always sees the latest term.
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
                        // Clearing the box, or leaving only spaces since the text is trimmed,
                        // returns to the unfiltered list instead of searching for an empty term.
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
                        // Pages through whichever list is showing: with "ab" typed, scrolling down
                        // asks the search endpoint for more matches of "ab" rather than for more
                        // unfiltered rows.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                // Starts empty; rows only appear once a response is merged in.
                transactionDraftAdapter = new TransactionDraftAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionDraftAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                // action_id is used as the adapter position, matching the position given to the
                // popup item built in the row click handler below.
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int action_id) {
                        MyPopupItem item = source.getMyPopupItem(pos);
                        String value = item.getValue();

                        Transaction transaction = transactionDraftAdapter.getItem(action_id);
                        // Only the "transaction_view" value is acted on; any other popup value is
                        // ignored and the dialog stays open.
                        if (value.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Transaction transaction = transactionDraftAdapter.getItem(position);
                        // Rows without a uxid get no popup, so they cannot be opened.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {

                            // The one popup is reused for every row, so its old items are cleared
                            // before the item for this row is added.
                            myPopupOption.clear();
                            MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            myPopupOption.show(view);
                        }
                    }
                });

                // Fills the list with the first unfiltered rows as soon as the dialog is built.
                dataLoad();
            }
        };

        builder.title("Data Antrian")
                .contentView(R.layout.web_transaction_page);
        builder.build(mContext).show();
    }

    /**
     * Replaces the list with fresh unfiltered rows; with no server URL saved it does nothing, not
     * even clearing the list.
     */
    private void dataLoad() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            transactionDraftAdapter.clear();
            // Raising the counter marks any reset request still in flight from dataLoad or
            // dataSearch as stale, so only the newest reset fills the list.
            final int seq = ++requestSeq;

            // Read after the clear above, so it reflects the emptied list rather than the rows
            // shown before.
            int lastCount = transactionDraftAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams requestParams = new RequestParams();
            requestParams.put("last_count", Integer.valueOf(lastCount));

            myClient.post(serverUrl + "transaction/transaction_sell_draft_list/", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Checked after parsing, so a stale response still hides the spinner and is
                    // parsed, but its rows are thrown away.
                    if (seq != requestSeq) {
                        return;
                    }

                    try {
                        // The "transactions" value is read as a string and parsed again as an
                        // array; each element is read as a string and handed to the Transaction
                        // constructor.
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i=0; i<transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Merging by uxid keeps a transaction that comes back twice as one
                                // row: a repeat replaces the existing row and a new one is
                                // appended.
                                if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                    transactionDraftAdapter.update(transaction);
                                } else {
                                    transactionDraftAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the list part cannot be read, a short message is shown; rows merged
                        // before the error stay in the list.
                        Toast.makeText(mContext, "Data antrian gagal dimuat", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request only hides the spinner; the list keeps whatever it had and
                    // no message is shown.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Asks the list endpoint for more rows after the ones already shown and appends them; it
     * neither clears the list nor raises requestSeq, so it does not stop a pending dataLoad or
     * dataSearch from applying.
     */
    private void dataOlder() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Sends how many rows are already listed: with 20 rows showing, last_count is 20.
            int lastCount = transactionDraftAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams requestParams = new RequestParams();
            requestParams.put("last_count", Integer.valueOf(lastCount));

            myClient.post(serverUrl + "transaction/transaction_sell_draft_list/", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Unlike dataLoad, a list that cannot be read is skipped silently, and the
                    // response is merged whatever requestSeq is now.
                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i=0; i<transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Rows this page shares with ones already listed update them in
                                // place instead of appearing twice.
                                if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                    transactionDraftAdapter.update(transaction);
                                } else {
                                    transactionDraftAdapter.add(transaction);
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
     * Like dataLoad, but against the search endpoint with the term sent as "search"; a list that
     * can't be read is skipped without a message.
     */
    private void dataSearch(String search) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // The list is cleared at once, so results from the previous term vanish before the new
            // ones arrive.
            transactionDraftAdapter.clear();
            final int seq = ++requestSeq;

            int lastCount = transactionDraftAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams requestParams = new RequestParams();
            requestParams.put("last_count", Integer.valueOf(lastCount));
            // The term is sent already trimmed, since searchText is trimmed in onTextChanged.
            requestParams.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_sell_draft_search/", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    // Checked before parsing, unlike dataLoad: a response to an older term such as
                    // "a", arriving after "ab" was typed, is dropped without being read.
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

                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i=0; i<transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                    transactionDraftAdapter.update(transaction);
                                } else {
                                    transactionDraftAdapter.add(transaction);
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
     * Search version of dataOlder: appends further matches for the same term without clearing the
     * list and without raising requestSeq.
     */
    private void dataSearchOlder(String search) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // The current row count, which includes any search rows already merged, is sent so the
            // server knows how many matches are already listed.
            int lastCount = transactionDraftAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams requestParams = new RequestParams();
            requestParams.put("last_count", Integer.valueOf(lastCount));
            requestParams.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_sell_draft_search/", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i=0; i<transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Matches already listed are updated in place by uxid, so
                                // overlapping pages do not duplicate rows.
                                if (transactionDraftAdapter.exists(transaction.getUxid())) {
                                    transactionDraftAdapter.update(transaction);
                                } else {
                                    transactionDraftAdapter.add(transaction);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                // A failed page only hides the spinner, so scrolling down again simply retries
                // with the same row count.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

}

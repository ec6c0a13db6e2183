/*
 * Shows a full-screen dialog listing transactions fetched from the server, with a search box and
 * page-by-page loading as the list is scrolled down. open() builds the dialog, and its onBuildDone
 * sets progressView and transactionAdapter, which every load and delete method then uses. Those
 * methods therefore only work after open() has built the dialog. dataLoad and dataSearch empty the
 * list and raise requestSeq, while dataOlder and dataSearchOlder append under the current
 * requestSeq, so a reply from before a reset is dropped. Tapping a row opens a popup that either
 * hands the Transaction to the caller's OnSelect and closes, or asks to delete it on the server.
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

public class BuyDataOkPage {

    Context mContext;
    AppSettings appSettings;
    TransactionAdapter transactionAdapter;

    /**
     * True while the search box holds text; it decides whether scrolling to the bottom pages the
     * search results or the plain list.
     */
    boolean onSearch = false;
    /**
     * Trimmed search box text, updated on each edit and sent again with every further search page.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    ProgressView progressView;

    /**
     * Stays an empty LoginDetail until open() finds a stored one; its delete right decides whether
     * rows offer deletion.
     */
    LoginDetail loginDetail = new LoginDetail();

    public BuyDataOkPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Receives the row the user chose to open; the list dialog is dismissed right after this
     * returns.
     */
    public interface OnSelect {
        public void onClick(Transaction transaction);
    }

    public void open(final OnSelect onSelect) {

        // The string "false" marks a missing stored login, in which case the default LoginDetail
        // from the field stays in place.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Android calls onTextChanged before afterTextChanged, so searchText is
                        // already current when the handler below decides what to fetch.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit replaces the list. A box that is empty, or holds only spaces
                        // after trim, returns to the unfiltered list; any other text starts a new
                        // search from the first page. Typing "abc" sends three searches, and only
                        // the reply to the last is kept because each one raises requestSeq.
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
                        //When scrolling up
                    }

                    // Each downward scroll asks for the next page after the rows already shown, in
                    // the mode chosen by onSearch.
                    @Override
                    public void onDownScrolling() {
                        //When scrolling down
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                // Starts empty; rows arrive only through the response handlers of the load and
                // search methods.
                transactionAdapter = new TransactionAdapter(
                        mContext,
                        R.layout.web_transaction_adapter,
                        new LinkedList<Transaction>()
                );
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                // actionId is used as the row position in the adapter, matching the position each
                // popup item is built with in the row click handler.
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        final Transaction transaction = transactionAdapter.getItem(actionId);
                        // Hands the chosen row to the caller, then closes the list dialog.
                        if (value.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }
                        // Deletion asks for confirmation first and leaves the list dialog open.
                        if (value.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Transaction transaction = transactionAdapter.getItem(position);
                        // Rows with an empty uxid open no popup at all.
                        if (!TextUtils.isEmpty(transaction.getUxid())) {
                            // One popup is reused for every tap, so the previous row's items are
                            // removed before this row's are added.
                            myPopupOption.clear();

                            MyPopupItem optionOpen = new MyPopupItem(
                                    position,
                                    "transaction_view",
                                    "Buka Transaksi"
                            );
                            myPopupOption.addMyPopupItem(optionOpen);

                            // The delete option appears only when the stored login's delete right
                            // is exactly the string "1".
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem optionDelete = new MyPopupItem(
                                        position,
                                        "transaction_delete",
                                        "Hapus Transaksi"
                                );
                                myPopupOption.addMyPopupItem(optionDelete);
                            }

                            myPopupOption.show(view);
                        }
                    }
                });

                // Loads the first page as soon as the dialog's views exist.
                dataLoad();
            }

        };
        builder.title("Data Transaksi")
                .contentView(R.layout.web_transaction_page);

        builder.build(mContext).show();
    }

    /**
     * Reloads the unfiltered list from the start: it empties the adapter, takes a new request
     * number and posts last_count so the server returns the first page.
     */
    private void dataLoad() {

        final String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            transactionAdapter.clear();
            // Read after clear(), so the count the emptied adapter reports is what goes out as
            // last_count.
            final int last_count = transactionAdapter.getCount();
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            // serverUrl is joined directly to the path, so the stored value needs a trailing slash
            // for the address to form correctly.
            myClient.post(serverUrl + "transaction/transaction_buy_ok_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // The spinner is hidden before the seq check, so even a reply that is then
                    // discarded clears it.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    // Decoded with the platform default charset. A body that is not a JSON object
                    // only logs a stack trace and leaves the list as it was.
                    String responseStr = new String(responseBody);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A missing transactions key or a bad entry ends the loop silently, and rows
                    // added before the failure stay in the list.
                    try {
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);
                        if (transactionArray.length() > 0) {
                            for (int i = 0; i < transactionArray.length(); i++) {
                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                // A uxid already in the list is updated in place. This way
                                // overlapping pages from repeated scroll events
                                // do not show the same transaction twice.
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

                    // A failed request only hides the spinner; the list keeps what it had and no
                    // message is shown.
                    progressView.setVisibility(View.GONE);

                }

            });
        }

    }

    /**
     * Appends the next page of the unfiltered list. last_count is the number of rows already
     * shown, so 20 rows send last_count=20.
     */
    private void dataOlder() {

        final String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final int last_count = transactionAdapter.getCount();
            // Keeps the current number without raising it, so page requests do not cancel each
            // other, but a load or search started before the reply does. Example: seq is 3 when a
            // page after 20 rows is requested. The user then types, dataSearch sets requestSeq to
            // 4, and the late page with seq 3 is ignored instead of mixing into the search
            // results.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            myClient.post(serverUrl + "transaction/transaction_buy_ok_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(responseBody);
                    JSONObject object = null;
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
     * Starts a search from the first page. It works like dataLoad but posts the search text to the
     * search endpoint.
     */
    private void dataSearch(final String search) {

        final String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            transactionAdapter.clear();
            final int last_count = transactionAdapter.getCount();
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            // No filtering happens on the device; the rows shown are exactly what the search
            // endpoint returns.
            params.put("search", search);
            myClient.post(serverUrl + "transaction/transaction_buy_ok_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(responseBody);
                    JSONObject object = null;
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
     * Fetches the next page of the current search. It keeps requestSeq as dataOlder does, so the
     * search started by a new keystroke discards it.
     */
    private void dataSearchOlder(final String search) {

        final String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            // The list here holds only search results, because dataSearch emptied it before the
            // first search page.
            final int last_count = transactionAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            params.put("search", search);
            myClient.post(serverUrl + "transaction/transaction_buy_ok_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(responseBody);
                    JSONObject object = null;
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
     * Asks the user to confirm, then posts the row's uxid to the delete endpoint. The row is
     * removed locally only when the server answers with status OK.
     */
    private void transactionDelete(final Transaction transaction) {
        new Confirm(mContext).open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                final String serverUrl = appSettings.getString("serverUrl", "");

                if (!TextUtils.isEmpty(serverUrl)) {
                    // Not checked against requestSeq: the reply is applied to whatever list is
                    // showing when it arrives, deleting by uxid.
                    AsyncHttpClient myClient = new AsyncHttpClient();
                    PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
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
                            JSONObject responseJson = null;

                            try {
                                responseJson = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                // The server's message is shown whether or not the delete
                                // succeeded; a missing message key just skips the toast.
                                String message = responseJson.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                            }

                            try {
                                // Any status other than OK, or no status key at all, keeps the row
                                // in the list.
                                if (responseJson.getString("status").equals("OK")) {
                                    transactionAdapter.delete(transaction.getUxid());
                                }
                            } catch (JSONException e) {
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            // A failed delete only hides the spinner; the row stays and no message
                            // is shown.
                            progressView.setVisibility(View.GONE);
                        }

                    });
                }
            }

            // Declining sends nothing to the server.
            @Override
            public void onNo() {

            }
        });
    }

}

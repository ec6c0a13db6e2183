/*
 * Shows a full-screen dialog listing transactions fetched from the stored serverUrl. The dialog
 * offers live search, scroll-down paging and a per-row popup to open or delete a transaction. open
 * builds the dialog, wires the search box, list and popup, then calls dataLoad. Typing switches
 * between dataLoad and dataSearch, and scrolling down calls dataOlder or dataSearchOlder depending
 * on onSearch. All four fetch methods merge the returned JSON rows into the shared
 * transactionAdapter by uxid, and requestSeq lets a fresh load or search discard responses to
 * requests sent before it.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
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

/**
 * The adapter and progress view are assigned only when the dialog is built in open, so every fetch
 * and delete method assumes open has already run.
 */
public class RbuyDataOkPage {
    TransactionAdapter transactionAdapter;
    Context mContext;
    ProgressView progressView;
    AppSettings appSettings;
    /**
     * True while the search box holds non-blank text; it decides whether scroll-down paging goes
     * to the search endpoint or the plain list endpoint.
     */
    boolean onSearch =false;
    /**
     * Trimmed search text, updated on each keystroke and reused by dataSearchOlder so paging keeps
     * the same query the list was loaded with.
     */
    String searchText="";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Default used when no login detail is stored; its delete rights decide whether the row popup
     * offers deletion.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Only stores the context and opens AppSettings; no dialog or network work happens until open
     * is called.
     */
    public RbuyDataOkPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * onSelect receives the transaction the user chooses to open, and the dialog is dismissed
     * right after that call.
     */
    public void open(final OnSelect onSelect){

        // The string "false" marks that no login is stored; any other value is parsed into a
        // LoginDetail that replaces the default.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")){
            loginDetail= new LoginDetail(loginDetailStr);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                // Looked up here rather than in the constructor because the view exists only once
                // the dialog is built; every request callback below toggles it.
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText)dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Only records the text; the request is chosen in afterTextChanged.
                        // Trimming means a box holding only spaces counts as empty.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each edit starts a fresh request, so fast typing sends one per
                        // keystroke, and requestSeq lets only the last of them fill the list.
                        // Clearing the box returns to the unfiltered list.
                        if(TextUtils.isEmpty(searchText)){
                            onSearch = false;
                            dataLoad();
                        }else{
                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                final ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // The paging endpoint must match how the list was filled, so onSearch
                        // picks between plain and search paging.
                        if (!onSearch){
                            dataOlder();
                        }
                        else{
                            dataSearchOlder(searchText);
                        }
                    }
                });
                // Starts empty; the fetch methods fill it and match rows by uxid.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.web_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);

                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        // The item's value string, not its visible label, picks the action.
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();
                        // actionId holds the list position the popup was opened for
                        Transaction transaction = transactionAdapter.getItem(actionId);
                        // Hands the row to the caller and closes the dialog; the value can match
                        // at most one of the two checks.
                        if (value.equals("transaction_view")){
                            onSelect.onClick(transaction);
                            dialog.dismiss();

                        }
                        // Nothing is sent yet: transactionDelete first asks the user to confirm.
                        if (value.equals("transaction_delete")){
                            transactionDelete(transaction);
                        }

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        Transaction transaction = transactionAdapter.getItem(position);
                        // Rows without a uxid get no popup, since both actions depend on that id.
                        if (!TextUtils.isEmpty(transaction.getUxid())){

                            // One popup instance serves all rows, so its items are cleared and
                            // rebuilt for the tapped position each time.
                            myPopupOption.clear();

                            // The position given here comes back as actionId in the popup listener
                            // above, which uses it to fetch the row again.
                            MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // Delete is offered only when the rights value equals "1"; the open
                            // option is added for every row with a uxid.
                            if (loginDetail.getRightsDelete().equals("1")){
                                MyPopupItem optionDelete = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);

                            }

                            myPopupOption.show(view);
                        }
                    }

                });



                // Initial fetch, placed last so that the adapter and progress view it uses are
                // already assigned.
                dataLoad();

            }
        };

        builder.title("Data Transaksi")
                .contentView(R.layout.web_transaction_page);

        // Building the dialog runs onBuildDone, which does all the wiring above.
        builder.build(mContext).show();
    }

    /**
     * Replaces the list with a fresh unfiltered result. When no serverUrl is stored, nothing is
     * sent and the list is not cleared.
     */
    private void dataLoad(){
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)){

            transactionAdapter.clear();
            // Read after clearing, so last_count is the emptied adapter's count, unlike dataOlder,
            // which sends the count of rows already shown.
            final int lastCount = transactionAdapter.getCount();
            // Incrementing marks every earlier request as stale. Example: dataLoad sets requestSeq
            // to 1, then the user types and dataSearch raises it to 2; when the load response
            // arrives its seq 1 no longer matches and it is dropped.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);

            // The stored URL is used as a plain prefix, so it needs a trailing slash for the path
            // to join.
            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq){
                        return;
                    }
                    // Decoded with the platform default charset.
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        // An unparsable body is logged and ignored, and the list keeps whatever it
                        // held.
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A missing transactions key or a malformed element ends the loop quietly;
                    // rows added before the failure stay in the list.
                    try {
                        // getString also returns an array value as its JSON text, which is then
                        // parsed again, so the field may be an array or a string holding one.
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionJsonArray = new JSONArray(transactionArrayStr);
                        if (transactionJsonArray.length() > 0){
                            String transactionStr;
                            for (int i=0; i<transactionJsonArray.length(); i++){
                                transactionStr = transactionJsonArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                // Merging by uxid keeps rows unique: a returned transaction
                                // already listed is updated in place, and any other is added to
                                // the adapter.
                                if (transactionAdapter.exists(transaction.getUxid())){
                                    transactionAdapter.update(transaction);
                                }else{
                                    transactionAdapter.add(transaction);
                                }
                            }

                        }

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On an HTTP or network failure only the progress view is hidden; the list and
                    // requestSeq are unchanged.
                    progressView.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Fetches the next page of the unfiltered list and adds it without clearing what is shown.
     */
    private void dataOlder(){
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)){

            // The current row count is the paging position. Example: with 20 rows shown,
            // last_count is 20; returned rows whose uxid is already listed update in place, and
            // the others are added.
            int lastCount = transactionAdapter.getCount();
            // Captures requestSeq without raising it, so this page is kept unless a new load or
            // search began after it was sent; two pages sent under the same value are both
            // accepted.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    // The page is dropped if the list was reset in the meantime, so rows for an
                    // old query never land in the new list.
                    if (seq != requestSeq){
                        return;
                    }
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionJsonArray = new JSONArray(transactionArrayStr);
                        if (transactionJsonArray.length() > 0){
                            String transactionStr;
                            for (int i=0; i<transactionJsonArray.length(); i++){
                                transactionStr = transactionJsonArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())){
                                    transactionAdapter.update(transaction);
                                }else{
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
     * Works like dataLoad but posts the search text to the search endpoint; it is called on every
     * non-blank edit and raises requestSeq the same way.
     */
    private void dataSearch(String search){
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)){

            transactionAdapter.clear();
            final int lastCount = transactionAdapter.getCount();
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The text is already trimmed by the watcher before it reaches this parameter.
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq){
                        return;
                    }
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionJsonArray = new JSONArray(transactionArrayStr);
                        if (transactionJsonArray.length() > 0){
                            String transactionStr;
                            for (int i=0; i<transactionJsonArray.length(); i++){
                                transactionStr = transactionJsonArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())){
                                    transactionAdapter.update(transaction);
                                }else{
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
     * Paging counterpart of dataSearch; onDownScrolling passes the current searchText so the page
     * uses the same query the list was loaded with.
     */
    private void dataSearchOlder(String search){
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)){

            int lastCount = transactionAdapter.getCount();
            // A later search edit raises requestSeq, so this page is discarded if it arrives after
            // that edit.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl + "transaction/transaction_rbuy_ok_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq){
                        return;
                    }
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionArrayStr = responseJson.getString("transactions");
                        JSONArray transactionJsonArray = new JSONArray(transactionArrayStr);
                        if (transactionJsonArray.length() > 0){
                            String transactionStr;
                            for (int i=0; i<transactionJsonArray.length(); i++){
                                transactionStr = transactionJsonArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);
                                if (transactionAdapter.exists(transaction.getUxid())){
                                    transactionAdapter.update(transaction);
                                }else{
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
     * Asks for confirmation, naming the uxid, then posts the uxid to the delete endpoint; choosing
     * no sends nothing.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        String msg = "Yakin hapus transaksi "+ transaction.getUxid() +"?";
        confirm.open(msg, new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                String serverUrl = appSettings.getString("serverUrl","");
                if (!TextUtils.isEmpty(serverUrl)){

                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                        RequestParams params = new RequestParams();
                        // The uxid is the only field sent to identify the transaction.
                        params.put("transaction_uxid",transaction.getUxid());

                        myClient.post(serverUrl + "transaction/transaction_delete/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // Delete responses are not checked against requestSeq; the row is
                                // removed by uxid, so it does not depend on list positions.
                                progressView.setVisibility(View.GONE);
                                String responseStr = new String(response);
                                JSONObject responseJson;
                                try {
                                    responseJson = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                try {
                                    // The server message is shown whenever present, whether or not
                                    // the delete succeeded.
                                    String message = responseJson.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {}

                                try {
                                    String status = responseJson.getString("status");
                                    // The row is removed locally only when status equals "OK"; any
                                    // other or missing status leaves the list untouched.
                                    if (status.equals("OK")){
                                        transactionAdapter.delete(transaction.getUxid());
                                    }
                                } catch (JSONException e) {}



                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failed request hides the progress view and leaves the row in
                                // place.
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
     * Callback for open, invoked with the row picked through the open-transaction option.
     */
    public interface OnSelect{
        public void onClick(Transaction transaction);
    }
}

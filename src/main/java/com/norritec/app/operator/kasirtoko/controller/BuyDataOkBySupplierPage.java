/*
 * Shows a full-screen dialog listing one supplier's completed buy transactions, fetched page by
 * page from the server URL kept in settings. open builds the dialog, and its build callback wires
 * a search box, an end-of-list scroll listener, the list adapter and a per-row action popup, then
 * starts the first load. dataLoad and dataSearch clear the adapter and fetch from offset zero.
 * dataOlder and dataSearchOlder append the next page, using the current row count as the offset;
 * onSearch and searchText decide which pair runs. All four share requestSeq so that only replies
 * belonging to the latest list are applied, and deletion removes a row only after the server
 * answers status OK.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
 * Holds no views of its own: the progress view and adapter come from the dialog built in open, so
 * the data methods can only run after onBuildDone has assigned them.
 */
public class BuyDataOkBySupplierPage {

    /**
     * Callback given to open; it receives the transaction picked with the view action, just before
     * the dialog is dismissed.
     */
    public interface OnSelect {
        abstract void onClick(Transaction transaction);
    }

    /**
     * Assigned in onBuildDone; each request shows it on start and hides it on success or failure.
     */
    ProgressView progressView;
    Context mContext;

    AppSettings appSettings;
    /**
     * Created in onBuildDone with an empty list; it is the only store of loaded rows, and its row
     * count doubles as the paging offset sent to the server.
     */
    TransactionAdapter transactionAdapter;

    /**
     * True while the search box holds non-blank text; it decides whether scrolling down pages
     * through the list endpoint or the search endpoint.
     */
    boolean onSearch = false;
    /**
     * Trimmed content of the search box, written in onTextChanged and read in afterTextChanged and
     * when paging.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Replaced by the supplier passed to open; its uxid filters every list and search request.
     */
    Supplier mSupplier = new Supplier();
    /**
     * Stays a default LoginDetail when no login_detail is stored; its delete right decides whether
     * the delete action is offered.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Only keeps the context and opens settings; nothing loads until open is called.
     */
    public BuyDataOkBySupplierPage(Context context){

        mContext = context;
        appSettings = new AppSettings(mContext);

    }

    /**
     * Builds and shows the dialog; the adapter, progress view and listeners exist only once the
     * builder's onBuildDone has run, and that callback ends by loading the first page.
     */
    public void open(final Supplier supplier, final OnSelect onSelect){

        mSupplier = supplier;

        // The stored string "false" marks that no login is saved; any other value is parsed into a
        // LoginDetail.
        final String loginDetailStr = this.appSettings.getString("login_detail", "false");
        if(loginDetailStr.equals("false") == false){
            loginDetail = new LoginDetail(loginDetailStr);
        }

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);


                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // Each edit restarts the list: the text is captured in onTextChanged, and the
                // choice between a full reload and a search is made in afterTextChanged.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimming makes whitespace-only input count as empty, so typing three
                        // spaces reloads the full list instead of searching for spaces.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Every keystroke sends a new request; requestSeq ensures that only the
                        // reply for the latest text fills the list.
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
                // Only scrolling down triggers paging; scrolling up does nothing.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Paging follows the current mode, so a search result is extended with
                        // more search hits, not with unfiltered rows.
                        if (onSearch == false) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });
                // Starts empty; the dataLoad call at the end of onBuildDone fills it.
                transactionAdapter = new TransactionAdapter(
                        mContext,
                        R.layout.web_transaction_adapter,
                        new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);


                // One popup serves every row; it is cleared and refilled before each show.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int pos, int actionId) {

                        MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();

                        // actionId is used as the adapter row index; the items are created in the
                        // row click handler with the clicked row's position as their first
                        // argument.
                        Transaction transaction = transactionAdapter.getItem(actionId);

                        // Viewing hands the transaction to the caller and closes the dialog;
                        // deleting keeps the dialog open and asks for confirmation first.
                        if(value.equals("transaction_view")){
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }

                        if(value.equals("transaction_delete")){
                            transactionDelete(transaction);
                        }

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        Transaction transaction = transactionAdapter.getItem(position);

                        // Rows without a uxid get no popup, since both actions identify the
                        // transaction by it.
                        if(TextUtils.isEmpty(transaction.getUxid()) == false){

                            myPopupOption.clear();

                            MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            // Delete is offered only when the stored rights value is exactly "1";
                            // with no saved login, the default LoginDetail decides.
                            if(loginDetail.getRightsDelete().equals("1")){
                                MyPopupItem optionDelete = new MyPopupItem(position,"transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(optionDelete);
                            }

                            myPopupOption.show(view);

                        }


                    }
                });

                // Initial load, run after the adapter exists; like every reload it raises
                // requestSeq.
                dataLoad();


            }
        };

        // The title carries the supplier's real name; the content layout supplies the views looked
        // up in onBuildDone.
        builder.title("Data Transaksi " + mSupplier.getRealname())
                .contentView(R.layout.web_transaction_page);

        builder.build(mContext).show();

    }


    /**
     * Replaces the list with the first page of the supplier's transactions. When no serverUrl is
     * stored it does nothing, not even clear the list.
     */
    private void dataLoad() {

        String serverUrl = appSettings.getString("serverUrl","");

        if(TextUtils.isEmpty(serverUrl) == false) {

            // Clearing first makes lastCount zero, so the server is asked for rows from the start.
            transactionAdapter.clear();

            int lastCount = transactionAdapter.getCount();
            // Incrementing marks every reply still in flight as stale, including replies to
            // older-page requests.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid",mSupplier.getUxid());
            params.put("last_count",lastCount);

            // The path is appended with no separator, so the stored serverUrl must end with one.
            myClient.post(serverUrl + "transaction/transaction_buy_ok_supplier_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // The progress view is hidden before the staleness check, so every reply hides
                    // it, current or stale.
                    progressView.setVisibility(View.GONE);
                    // A reload or search started after this one makes this reply stale.
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A malformed entry ends the loop silently; entries added before it stay in
                    // the list.
                    try {

                        // The transactions value is read as text and parsed again into an array;
                        // each element is likewise read as text and passed to the Transaction
                        // constructor.
                        String transactionArrayStr = object.getString("transactions");
                        JSONArray transactionArray = new JSONArray(transactionArrayStr);

                        // An empty array leaves the cleared list empty.
                        if(transactionArray.length() > 0){
                            for(int i = 0; i < transactionArray.length(); i++){

                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // Rows are matched by uxid, so an entry already shown is updated
                                // in place instead of being added twice.
                                if(transactionAdapter.exists(transaction.getUxid())){
                                    transactionAdapter.update(transaction);
                                }else{
                                    transactionAdapter.add(transaction);
                                }

                            }
                        }

                    } catch (JSONException e) {
                    }

                }

                // A network or HTTP failure only hides the progress view; the list keeps what it
                // had and no message is shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    progressView.setVisibility(View.GONE);

                }
            });

        }

    }

    /**
     * Appends the next page of the unfiltered list. Unlike dataLoad, it neither clears the adapter
     * nor raises requestSeq, so it joins the sequence of the list already shown.
     */
    private void dataOlder() {

        String serverUrl = appSettings.getString("serverUrl","");

        if(TextUtils.isEmpty(serverUrl) == false) {

            // The current row count is the offset: with 20 rows shown, last_count is 20 and the
            // server is asked for what follows them.
            int lastCount = transactionAdapter.getCount();
            // Capturing the sequence without incrementing it lets several page requests run
            // together, while any later reload or search still invalidates them.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid",mSupplier.getUxid());
            params.put("last_count",lastCount);

            myClient.post(serverUrl + "transaction/transaction_buy_ok_supplier_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    // A reply that arrives after the list was replaced is dropped, so unfiltered
                    // rows do not mix into a new list or search result.
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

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

                        if(transactionArray.length() > 0){
                            for(int i = 0; i < transactionArray.length(); i++){

                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                // If consecutive pages overlap, matched uxids are updated rather
                                // than duplicated.
                                if(transactionAdapter.exists(transaction.getUxid())){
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    progressView.setVisibility(View.GONE);

                }
            });

        }

    }

    /**
     * Replaces the list with the first page of search hits, posting the text as search along with
     * supplier_uxid and last_count 0.
     */
    private void dataSearch(String search) {

        String serverUrl = appSettings.getString("serverUrl","");

        if(TextUtils.isEmpty(serverUrl) == false) {

            transactionAdapter.clear();

            int lastCount = transactionAdapter.getCount();
            // Example: typing "ab" quickly sends seq 1 for "a" and seq 2 for "ab"; if the reply
            // for "a" arrives last, 1 differs from 2 and that reply is dropped.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid",mSupplier.getUxid());
            params.put("last_count",lastCount);
            params.put("search",search);

            // Search has its own endpoint; the reply is parsed the same way as in dataLoad.
            myClient.post(serverUrl + "transaction/transaction_buy_ok_supplier_search/", params, new AsyncHttpResponseHandler() {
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

                        if(transactionArray.length() > 0){
                            for(int i = 0; i < transactionArray.length(); i++){

                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                if(transactionAdapter.exists(transaction.getUxid())){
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    progressView.setVisibility(View.GONE);

                }
            });

        }

    }

    /**
     * Appends the next page of search hits for the given text, using the row count as the offset
     * and the current requestSeq.
     */
    private void dataSearchOlder(String search) {

        String serverUrl = appSettings.getString("serverUrl","");

        if(TextUtils.isEmpty(serverUrl) == false) {

            // Example: after a search returned 15 rows, scrolling down sends last_count 15 with
            // the same search text.
            int lastCount = transactionAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid",mSupplier.getUxid());
            params.put("last_count",lastCount);
            params.put("search",search);

            myClient.post(serverUrl + "transaction/transaction_buy_ok_supplier_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    // Editing the search box after this request was sent makes its reply stale.
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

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

                        if(transactionArray.length() > 0){
                            for(int i = 0; i < transactionArray.length(); i++){

                                String transactionStr = transactionArray.getString(i);
                                Transaction transaction = new Transaction(transactionStr);

                                if(transactionAdapter.exists(transaction.getUxid())){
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
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    progressView.setVisibility(View.GONE);

                }
            });

        }

    }


    /**
     * Asks for confirmation, then posts the transaction's uxid to the delete endpoint; the row
     * leaves the list only after the server confirms.
     */
    private void transactionDelete(final Transaction transaction){

        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                final String serverUrl = appSettings.getString("serverUrl","");

                // With no serverUrl stored, confirming sends nothing.
                if(TextUtils.isEmpty(serverUrl) == false){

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

                            // Delete replies have no sequence check; they remove by the uxid
                            // captured when the action was chosen, even if the list was reloaded
                            // in the meantime.
                            progressView.setVisibility(View.GONE);

                            String responseStr = new String(response);

                            JSONObject responseJson = null;
                            try {
                                responseJson = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // message and status are read in separate try blocks, so a reply
                            // without a message can still remove the row, and a reply without a
                            // status still shows its message.
                            try {

                                String message = responseJson.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                            } catch (JSONException e) {
                            }

                            try {

                                String status = responseJson.getString("status");
                                // Any status other than "OK" leaves the row in place; the toast
                                // above is the only feedback.
                                if(status.equals("OK")){
                                    transactionAdapter.delete(transaction.getUxid());
                                }

                            } catch (JSONException e) {
                            }

                        }

                        // A failed request only hides the progress view; the row stays and no
                        // message is shown.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                            progressView.setVisibility(View.GONE);

                        }
                    });

                }

            }

            // Declining closes the confirmation without sending a request.
            @Override
            public void onNo() {

            }
        });

    }

}

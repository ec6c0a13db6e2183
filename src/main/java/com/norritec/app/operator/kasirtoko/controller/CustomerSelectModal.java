/*
 * Shows a full-screen dialog listing customers fetched from the server, lets the user filter them
 * by typed text and page further by scrolling, and hands the tapped customer to an OnSelect
 * callback. open builds the dialog, creates the adapter and starts the first fresh load. Each text
 * change then starts either a fresh full load or a fresh search, and each downward scroll asks for
 * the next page of whichever list is active. All four request methods post to the server URL
 * stored in AppSettings and merge the returned rows into the shared adapter. The counters
 * requestSeq and shownSeq let each reply tell whether it still belongs to the list being shown, so
 * late replies are dropped.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.CustomerAdapter;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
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

public class CustomerSelectModal {

    /**
     * Trimmed text of the search box, updated on every change; the scroll handler passes it to
     * dataSearchOlder so that later pages use the same term as the search that filled the list.
     */
    String searchText;

    ProgressView progressView;
    CustomerAdapter customerAdapter;

    Context mContext;
    /**
     * True while the box holds non-blank text; it decides whether a downward scroll pages the full
     * list or the search results.
     */
    boolean onSearch = false;
    /**
     * Number of the newest fresh load or search, and of the one whose rows are shown. Replies to
     * requests made for an earlier list are ignored.
     */
    int requestSeq = 0;
    /**
     * Set when a fresh load or search reply is accepted. A page request only counts as current
     * when this equals requestSeq, meaning the newest fresh list has arrived.
     */
    int shownSeq = 0;
    AppSettings appSettings;

    public CustomerSelectModal(Context context)
    {
        searchText = "";
        mContext = context;
        appSettings = new AppSettings(mContext);
    }
    /**
     * All views and the adapter are wired inside onBuildDone, and the request methods that use
     * progressView and customerAdapter are only called from there. onSelect receives the tapped
     * customer through onClick, or onCancel when the dialog is cancelled.
     */
    public void open(final OnSelect onSelect)
    {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                TextView title = (TextView)dialog.findViewById(R.id.txtTitle);
                title.setText("Customer");

                progressView = (ProgressView)dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText)dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Trimmed here so that blank or space-only input counts as empty in
                        // afterTextChanged, which reads the field after this method has stored it.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Every edit starts a new fresh request. Typing "ab" sends a search for
                        // "a" and then one for "ab"; if requestSeq goes from 1 to 2 and then to 3,
                        // the "a" reply carries seq 2 and is dropped if it arrives after the "ab"
                        // request was made. Emptying the box returns to the unfiltered list.
                        if (TextUtils.isEmpty(searchText)) {

                            onSearch = false;
                            dataLoad();
                        } else {

                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                        if (!onSearch) {

                        }
                    }

                    @Override
                    public void onDownScrolling() {

                        // load the next page of the current list or search
                        if (!onSearch) {

                            dataOlder();
                        } else {

                            dataSearchOlder(searchText);
                        }
                    }
                });
                // Starts empty, and must exist before the first dataLoad below, since every reply
                // handler clears or fills it.
                customerAdapter = new CustomerAdapter(mContext,R.layout.web_customer_select_adapter,new LinkedList<Customer>());
                listView.setAdapter(customerAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        Customer customer = customerAdapter.getItem(i);
                        onSelect.onClick(customer);
                        dialog.dismiss();
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        onSelect.onCancel();
                    }
                });
                // First fresh load, run once the views exist so the list fills as the dialog
                // appears.
                dataLoad();
            }
        };
        builder.contentView(R.layout.web_customer_select_modal);
        builder.build(mContext).show();
    }

    /**
     * Fresh unfiltered load. It takes a new sequence number, asks for rows from the start with
     * last_count 0 and, on an accepted reply, replaces the adapter contents. Nothing happens, not
     * even the progress indicator, when no server URL is stored.
     */
    private void dataLoad(){

        // The stored base URL is concatenated with the path and no separator is added.
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Because the number is taken when the request is made, a reply to any request made
            // before this one carries a different number and is ignored.
            final int seq = ++requestSeq;
            int lastCount = 0;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl + "customer/customer_list/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Checked before clearing, so a late reply can neither wipe nor fill the list
                    // of a newer request. shownSeq is set as soon as the reply is accepted, which
                    // lets page requests proceed even if the body then fails to parse.
                    if (seq != requestSeq) return;
                    shownSeq = seq;
                    // Clearing happens before parsing, so a malformed reply, or one without a
                    // customers key, leaves the list empty rather than showing the old rows.
                    customerAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        // getString returns the array's JSON text, which is parsed again. Each
                        // element's text is then handed to the Customer constructor. A missing key
                        // or a bad element ends the loop quietly, keeping any rows already added.
                        String listArrayStr = object.getString("customers");
                        JSONArray customerArray = new JSONArray(listArrayStr);
                        if(customerArray.length() > 0){
                            for(int i = 0; i < customerArray.length(); i++){
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);

                                // A row whose uxid the adapter reports as existing is updated in
                                // place instead of being appended again, so overlapping pages do
                                // not duplicate customers.
                                if(customerAdapter.exists(customer.getUxid())){
                                    customerAdapter.update(customer);
                                }else{
                                    customerAdapter.add(customer);
                                }
                            }
                        }

                    }catch(JSONException ex){
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    // Failure only hides the indicator; the list keeps what it showed before and
                    // the sequence counters stay unchanged.
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }
    /**
     * Next page of the full list. It takes no new sequence number, so it shares the current
     * generation, and it sends the current row count as last_count. Replies are merged into the
     * list and never clear it.
     */
    private void dataOlder(){

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // If the newest fresh request has not been answered yet, the page is tied to -1, which
            // requestSeq, starting at 0 and only increasing, can never equal, so its reply is
            // dropped instead of mixing into a list about to be replaced. Example: requestSeq 3
            // with shownSeq 2 gives -1; requestSeq 3 with shownSeq 3 gives 3.
            final int seq = (shownSeq == requestSeq) ? requestSeq : -1;
            // With 20 rows shown, last_count is 20.
            int lastCount = customerAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl + "customer/customer_list/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // A fresh load or search started after this page was requested raises
                    // requestSeq, so this page's rows are dropped and the progress indicator is
                    // left to that newer request.
                    if (seq != requestSeq) return;

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("customers");
                        JSONArray customerArray = new JSONArray(listArrayStr);
                        if(customerArray.length() > 0){
                            for(int i = 0; i < customerArray.length(); i++){
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);

                                if(customerAdapter.exists(customer.getUxid())){
                                    customerAdapter.update(customer);
                                }else{
                                    customerAdapter.add(customer);
                                }
                            }
                        }

                    }catch(JSONException ex){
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
     * Fresh search for the given term. It uses the same sequence handling and replacement as
     * dataLoad, but posts the term together with last_count 0 to the search path.
     */
    private void dataSearch(String search){

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            final int seq = ++requestSeq;
            int lastCount = 0;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", Integer.valueOf(lastCount));
            myParams.put("search", search);
            myClient.post(serverUrl + "customer/customer_search/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Search and full-list replies compete on the one counter, so whichever fresh
                    // request was made last is the one shown.
                    if (seq != requestSeq) return;
                    shownSeq = seq;
                    customerAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("customers");
                        JSONArray customerArray = new JSONArray(listArrayStr);
                        if(customerArray.length() > 0){
                            for(int i = 0; i < customerArray.length(); i++){
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);

                                if(customerAdapter.exists(customer.getUxid())){
                                    customerAdapter.update(customer);
                                }else{
                                    customerAdapter.add(customer);
                                }
                            }
                        }

                    }catch(JSONException ex){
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
     * Next page of the current search. It uses the term passed by the scroll handler and merges
     * replies the way dataOlder does.
     */
    private void dataSearchOlder(String search){

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Same -1 rule as dataOlder, so a page requested while a newer search is still pending
            // is discarded.
            final int seq = (shownSeq == requestSeq) ? requestSeq : -1;
            int lastCount = customerAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", Integer.valueOf(lastCount));
            myParams.put("search", search);
            myClient.post(serverUrl + "customer/customer_search/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Checked before the indicator is hidden, so a dropped page leaves it to the
                    // request that superseded it.
                    if (seq != requestSeq) return;
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("customers");
                        JSONArray customerArray = new JSONArray(listArrayStr);
                        if(customerArray.length() > 0){
                            for(int i = 0; i < customerArray.length(); i++){
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);

                                if(customerAdapter.exists(customer.getUxid())){
                                    customerAdapter.update(customer);
                                }else{
                                    customerAdapter.add(customer);
                                }
                            }
                        }

                    }catch(JSONException ex){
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
     * Callback contract for open: onClick gets the customer from the tapped row, and onCancel is
     * called from the dialog's cancel listener.
     */
    public interface OnSelect {
        void onClick(Customer customer);
        void onCancel();
    }
}

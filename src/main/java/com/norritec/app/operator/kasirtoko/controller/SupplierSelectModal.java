/*
 * Shows a full-screen dialog that lists suppliers from the server whose base URL is stored under
 * "serverUrl", and lets the user pick one or cancel. Typing in the search box switches between the
 * plain list endpoint and the search endpoint, and scrolling down asks for the next page, with the
 * current row count as the offset. The four loaders share the adapter, the progress view and the
 * request counter. A first-page reply is applied only while its sequence number is still the
 * newest, and a page reply only while no first-page request has started since it was sent. open
 * must run first, because the views and the adapter are assigned inside the dialog's build
 * callback and stay null until then.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.SupplierAdapter;
import com.norritec.app.operator.kasirtoko.model.Supplier;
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

public class SupplierSelectModal {
    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    SupplierAdapter supplierAdapter;

    /**
     * True while the trimmed search text is non-empty; it decides whether scrolling down pages
     * through the full list or the search results.
     */
    boolean onSearch = false;
    /**
     * Written in onTextChanged, which the platform calls before afterTextChanged, so
     * afterTextChanged always reads the text as it is after the edit.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Callback for the caller: onClick receives the tapped supplier just before the dialog closes,
     * and onCancel is reported when the dialog is cancelled.
     */
    public interface OnSelect{
        void onClick(Supplier supplier);
        void onCancel();
    }

    public SupplierSelectModal(Context context){
        this.mContext = context;
        // Only the settings wrapper is kept; "serverUrl" is read again on every request, so a
        // changed URL applies to the next load.
        this.appSettings = new AppSettings(this.mContext);
    }


    /**
     * Builds and shows the dialog. Every view lookup, listener and the first load happen in
     * onBuildDone, so progressView and supplierAdapter are assigned there and not before.
     */
    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Both dimensions are set to MATCH_PARENT, so the picker fills the screen instead
                // of using the usual dialog size.
                dialog.layoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Supplier");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimming makes whitespace-only input count as empty. For example, "  "
                        // falls back to dataLoad, while "ab " searches for "ab".
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every keystroke fires a fresh request with last_count 0. Only the reply
                        // to the newest one clears the list when it arrives; replies to earlier
                        // requests are ignored.
                        if(TextUtils.isEmpty(searchText)){
                            onSearch = false;
                            dataLoad();
                        }
                        else{
                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                        if(!onSearch){
                        }
                    }

                    @Override
                    public void onDownScrolling() {
                        // Paging follows whichever list is on screen; search pages reuse the
                        // current searchText as the query.
                        if(!onSearch){
                            dataOlder();
                        }
                        else{
                            dataSearchOlder(searchText);
                        }
                    }
                });
                // The adapter starts empty, and every loader and the click handler use this one
                // instance.
                supplierAdapter = new SupplierAdapter(mContext, R.layout.web_supplier_select_adapter, new LinkedList<Supplier>());
                listView.setAdapter(supplierAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The row's Supplier is handed to the caller first, and the dialog is
                        // dismissed afterwards.
                        Supplier supplier = supplierAdapter.getItem(i);
                        onSelect.onClick(supplier);
                        dialog.dismiss();
                    }
                });

                // A cancel, as opposed to the dismiss that follows a selection, is what reports
                // onCancel to the caller.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onSelect.onCancel();
                    }
                });

                // The initial fill runs with no search and goes through the same sequence check as
                // later reloads.
                dataLoad();
            }
        };
        // The content layout is set before build, so the ids looked up in onBuildDone exist in the
        // dialog.
        builder.contentView(R.layout.web_supplier_select_modal);
        builder.build(mContext).show();
    }

    /**
     * Loads the first page of the full list and replaces whatever is shown. With an empty
     * "serverUrl" nothing is sent and the list and spinner are left untouched.
     */
    private void dataLoad(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = 0;
            // The pre-increment marks this as the newest list-replacing request. For example,
            // requestSeq 3 gives seq 4, and if a search then raises it to 5, this reply is dropped
            // on arrival.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // An offset of 0 asks the server for rows from the start of the list.
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl+"supplier/supplier_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // A stale reply returns before touching anything, leaving the spinner for the
                    // newer request's reply to hide.
                    if(seq != requestSeq){
                        return;
                    }
                    // The list is cleared before parsing, so a reply that is not valid JSON leaves
                    // the list empty rather than keeping the old rows.
                    supplierAdapter.clear();

                    progressView.setVisibility(View.GONE);
                    // The bytes are decoded with the platform default charset.
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // The "suppliers" value is read as a string and parsed again as an array.
                        // A JSONException anywhere in here ends the loop silently, keeping the
                        // rows already added.
                        String listArrayStr = object.getString("suppliers");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Supplier supplier = new Supplier(listStr);
                                // Rows are upserted by uxid, so a supplier that appears again
                                // replaces its row instead of being listed twice.
                                if(supplierAdapter.exists(supplier.getUxid())){
                                    supplierAdapter.update(supplier);
                                }
                                else{
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // On failure only the spinner is hidden; the current rows stay as they were.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of the full list. The offset is the number of rows already shown; for
     * example, 20 rows sends last_count 20.
     */
    private void dataOlder(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = supplierAdapter.getCount();
            // The counter is read here but not raised, so a reload or a search started while this
            // page is in flight makes its reply stale. Pages that overlap one another still share
            // one number.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl+"supplier/supplier_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // Unlike the first-page reply, this one hides the spinner even when it is
                    // about to be discarded.
                    progressView.setVisibility(View.GONE);
                    if(seq != requestSeq){
                        return;
                    }
                    // There is no clear here; the page's rows are merged into the existing list by
                    // uxid.
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String listArrayStr = object.getString("suppliers");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Supplier supplier = new Supplier(listStr);
                                if(supplierAdapter.exists(supplier.getUxid())){
                                    supplierAdapter.update(supplier);
                                }
                                else{
                                    supplierAdapter.add(supplier);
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
     * Same flow as dataLoad, but it posts to the search endpoint with the query in "search" and
     * replaces the list with the first page of matches.
     */
    private void dataSearch(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = 0;
            // Every keystroke takes a new number, so only the reply for the latest text clears and
            // refills the list.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            params.put("search", search);
            myClient.post(serverUrl+"supplier/supplier_search/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    if(seq != requestSeq){
                        return;
                    }
                    // The clear happens only for the newest search, so rows from an older query
                    // never mix with the new results.
                    supplierAdapter.clear();

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String listArrayStr = object.getString("suppliers");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Supplier supplier = new Supplier(listStr);
                                if(supplierAdapter.exists(supplier.getUxid())){
                                    supplierAdapter.update(supplier);
                                }
                                else{
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Failure leaves the previous results on screen; only the spinner goes away.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of search results, using the current row count as the offset and the
     * query passed in from searchText.
     */
    private void dataSearchOlder(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = supplierAdapter.getCount();
            // Captured without incrementing, as in dataOlder, so a new keystroke or reload turns
            // this page reply stale.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            params.put("search", search);
            myClient.post(serverUrl+"supplier/supplier_search/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    // Stale pages are dropped after the spinner is hidden, so results for a
                    // superseded query are never appended.
                    if(seq != requestSeq){
                        return;
                    }
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String listArrayStr = object.getString("suppliers");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Supplier supplier = new Supplier(listStr);
                                // Upserting by uxid keeps overlapping pages from producing
                                // duplicate rows.
                                if(supplierAdapter.exists(supplier.getUxid())){
                                    supplierAdapter.update(supplier);
                                }
                                else{
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A failed page fetch leaves the list and the offset unchanged, so the next
                    // downward scroll asks for the same page again.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }
}

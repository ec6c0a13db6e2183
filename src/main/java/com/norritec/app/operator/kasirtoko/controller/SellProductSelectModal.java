/*
 * Opens a full-screen dialog that lists the products of one category, fetched from the server page
 * by page, with a search box and paging on scroll. Every text change restarts the list: an empty
 * query calls dataLoad and any other query calls dataSearch. Each of the two clears the adapter
 * and posts to the list or search endpoint. Scrolling down calls dataOlder or dataSearchOlder,
 * which append the next page and use the adapter's current row count as the offset. onSearch and
 * mSearchText choose which of the two paging methods runs, and requestSeq lets only replies that
 * belong to the latest list change it. Tapping a row passes its Product to OnSelect and closes the
 * dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.ProductSellSelectAdapter;
import com.norritec.app.operator.kasirtoko.model.Product;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellProductSelectModal {
    Context mContext;
    /**
     * A new adapter is created in each open call. All four loaders read and write it, so they can
     * only run after onBuildDone has set it.
     */
    ProductSellSelectAdapter productSellSelectAdapter;
    /**
     * Decides where scroll paging goes: true sends it to the search endpoint, false to the plain
     * list.
     */
    boolean onSearch = false;
    /**
     * Holds the trimmed text from the latest change, so scroll paging keeps asking for the query
     * that is currently typed.
     */
    String mSearchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Empty until open(category, onSelect) sets it. The one-argument open reuses whatever category
     * was set last. The value goes with every request and is shown in the title.
     */
    String mCategoryName = "";
    /**
     * Set in onBuildDone. Every request shows it on start and hides it on reply, so requests
     * depend on the dialog having been built.
     */
    ProgressView progressView;
    AppSettings appSettings;
    public SellProductSelectModal(Context context){
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Sets the category before delegating, so the title and every request of this dialog use it.
     */
    public void open(String category ,final OnSelect onSelect){
        mCategoryName = category;
        open(onSelect);
    }

    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Produk " + mCategoryName);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is trimmed here, so typing only spaces counts as an empty query
                        // and reloads the full list.
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every edit, so each keystroke starts a new request and raises
                        // requestSeq. Only the reply for the last keystroke is applied to the
                        // list.
                        if(TextUtils.isEmpty(mSearchText)){
                            onSearch = false;
                            dataLoad();
                        }else{
                            onSearch = true;
                            dataSearch(mSearchText);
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
                        // Paging follows the current mode. When a page returns rows that are
                        // already shown, the uxid check in the loaders updates them in place
                        // instead of adding copies.
                        if(!onSearch){
                            dataOlder();
                        }else{
                            dataSearchOlder(mSearchText);
                        }
                    }
                });
                // Starts each opening with an empty adapter, so products from an earlier opening
                // are not carried over.
                productSellSelectAdapter = new ProductSellSelectAdapter(mContext, R.layout.web_product_select_adapter, new LinkedList<Product>());
                listView.setAdapter(productSellSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Product product = productSellSelectAdapter.getItem(position);
                        // The callback runs with the Product at the tapped position, and the
                        // dialog closes only after it returns.
                        onSelect.onClick(product);
                        dialog.dismiss();
                    }
                });
                // The first load runs only after the views exist, because dataLoad uses both the
                // adapter and progressView.
                dataLoad();
            }
        };

        builder.contentView(R.layout.web_product_select_modal);

        builder.build(mContext).show();
    }

    /**
     * Restarts the plain category list from the first page.
     */
    private void dataLoad(){
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl)) {
            productSellSelectAdapter.clear();
            // The count is read after clearing, so the request asks for the page at offset 0. For
            // example, even if 40 rows were shown before a reload, last_count is 0 once the
            // adapter is emptied.
            int lastCount = productSellSelectAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("category_name", mCategoryName);
            // Raising the sequence marks this as the newest list, and any older reply that arrives
            // later fails the check in onSuccess. For example, typing "a" then "ab" quickly gives
            // seq 5 and seq 6, and the reply for seq 5 is dropped.
            final int seq = ++requestSeq;
            myClient.post(serverUrl + "product/product_sell_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                    // A stale reply returns before hiding the spinner; the newer request hides it
                    // when its own reply arrives.
                    if(seq != requestSeq) return;
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        // A body that is not a JSON object leaves the list as it was, though the
                        // spinner is already hidden.
                        object = new JSONObject(responseStr);
                    }catch (JSONException e){
                        e.printStackTrace();
                        return;
                    }

                    try{
                        // A missing or malformed products key, or a bad entry, ends the loop. Rows
                        // parsed before the bad entry stay in the list.
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        if(productArray.length() > 0){
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                // Rows are matched by uxid: a product already listed is updated in
                                // place and a new one is appended, so overlapping pages do not add
                                // duplicate rows.
                                if(productSellSelectAdapter.exists(product.getUxid())){
                                    productSellSelectAdapter.update(product);
                                }else{
                                    productSellSelectAdapter.add(product);
                                }
                            }
                        }
                    }catch (JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request only hides the spinner and leaves the list unchanged.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Fetches the next page of the plain list and appends it, using the current row count as the
     * offset. For example, with 20 rows shown, it sends last_count=20.
     */
    private void dataOlder(){
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = productSellSelectAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("category_name", mCategoryName);
            // Copies the current sequence without raising it, so a page request does not cancel
            // out the list it extends. Its reply is dropped if a reload or a new search has
            // restarted the list since the request was sent.
            final int seq = requestSeq;
            myClient.post(serverUrl + "product/product_sell_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                    if(seq != requestSeq) return;
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    }catch (JSONException e){
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if(productArray.length() > 0){
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if(productSellSelectAdapter.exists(product.getUxid())){
                                    productSellSelectAdapter.update(product);
                                }else{
                                    productSellSelectAdapter.add(product);
                                }
                            }
                        }
                    }catch (JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Restarts the list with the first page of results for the given text within the current
     * category.
     */
    private void dataSearch(String search){
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl)) {
            // As in dataLoad, clearing first makes this a first-page request with last_count taken
            // from the emptied list.
            productSellSelectAdapter.clear();
            int lastCount = productSellSelectAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("category_name", mCategoryName);
            // Carries the trimmed query. category_name still limits the results, and it is empty
            // when no category was given.
            params.put("search", search);
            // Raises the sequence just as dataLoad does, so switching between search and the plain
            // list also drops late replies from the other mode.
            final int seq = ++requestSeq;
            myClient.post(serverUrl + "product/product_sell_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                    if(seq != requestSeq) return;
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    }catch (JSONException e){
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        if(productArray.length() > 0){
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if(productSellSelectAdapter.exists(product.getUxid())){
                                    productSellSelectAdapter.update(product);
                                }else{
                                    productSellSelectAdapter.add(product);
                                }
                            }
                        }
                    }catch (JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the next page of search results for the same query, using the number of rows already
     * shown as the offset.
     */
    private void dataSearchOlder(String search){
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = productSellSelectAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("category_name", mCategoryName);
            params.put("search", search);
            // Follows the same rule as dataOlder: every text change raises requestSeq, so a page
            // that belongs to an earlier query is ignored.
            final int seq = requestSeq;
            myClient.post(serverUrl + "product/product_sell_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                    if(seq != requestSeq) return;
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    }catch (JSONException e){
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if(productArray.length() > 0){
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if(productSellSelectAdapter.exists(product.getUxid())){
                                    productSellSelectAdapter.update(product);
                                }else{
                                    productSellSelectAdapter.add(product);
                                }
                            }
                        }
                    }catch (JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Implemented by the caller to receive the tapped product. It is called once per tap, right
     * before the dialog closes.
     */
    public interface OnSelect{
        void onClick(Product product);
    }
}

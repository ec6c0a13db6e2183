/*
 * Shows a full-screen product picker for a purchase, filled page by page from the server and
 * filtered by a search box, and reports the tapped product to the caller. open builds the dialog
 * and first loads the unfiltered list for mCategoryName. Typing switches between a fresh load and
 * a fresh search, and scrolling down fetches the next page from whichever of the two is active.
 * Four request methods share one adapter, the onSearch and mSearchText state, and the requestSeq
 * counter. dataLoad and dataSearch empty the adapter and raise the counter, while dataOlder and
 * dataSearchOlder append under its current value; replies are merged by product uxid.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.ProductBuySelectAdapter;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyProductSelectModal {

    /**
     * Called with the tapped adapter item just before the picker closes.
     */
    public interface OnSelect {
        void onClick(Product product);
    }

    Context mContext;
    AppSettings appSettings;

    /**
     * Both views are assigned in onBuildDone. The data methods use them, so those methods must
     * only run after open has built the dialog.
     */
    ProductBuySelectAdapter productBuySelectAdapter;
    ProgressView progressView;

    /**
     * True while the search box holds non-blank text. It decides whether scrolling pages through
     * search results or through the plain list.
     */
    boolean onSearch = false;
    /**
     * Trimmed search text, reused when requesting later search pages.
     */
    String mSearchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Keeps its value between opens, so a later open(OnSelect) still filters by the category from
     * the last open(String, OnSelect).
     */
    String mCategoryName = "";

    public BuyProductSelectModal(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(String productCategory, final OnSelect onSelect){
        mCategoryName = productCategory;
        open(onSelect);
    }

    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The picker fills the screen.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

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
                        // Only stores the trimmed text. afterTextChanged, which runs after it for
                        // the same edit, decides what to fetch.
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Blank or whitespace-only text reloads the full list instead of
                        // searching. Each edit starts a new request, and requestSeq discards
                        // replies to the earlier ones.
                        if (TextUtils.isEmpty(mSearchText)){
                            onSearch = false;
                            dataLoad();
                        } else {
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
                        // The next page comes from the same endpoint as the list on screen, so
                        // search results and the plain list are not mixed.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(mSearchText);
                        }
                    }
                });

                // The adapter starts empty and must exist before the dataLoad call below. A new
                // one is created on each open.
                productBuySelectAdapter = new ProductBuySelectAdapter(mContext, R.layout.web_product_select_adapter, new LinkedList<Product>());
                listView.setAdapter(productBuySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter, which holds the merged server results.
                        Product item = productBuySelectAdapter.getItem(position);
                        onSelect.onClick(item);
                        dialog.dismiss();
                    }
                });

                // The initial load runs last, after the adapter and progress view are assigned.
                dataLoad();
            }

        };

        builder.contentView(R.layout.web_product_select_modal);

        builder.build(mContext).show();
    }

    /**
     * Replaces the list with the first page of products for mCategoryName from
     * product/product_buy_list/. With no serverUrl it returns before clearing, so the old rows
     * stay.
     */
    private void dataLoad(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if (TextUtils.isEmpty(serverUrl)){
            return;
        }

        productBuySelectAdapter.clear();
        // Read after clear, so it counts only what the adapter keeps, not the old list. It is sent
        // as last_count, the same field that dataOlder fills with the current item count.
        int lastCount = productBuySelectAdapter.getCount();
        // Raising the counter makes replies to every earlier request stale. For example, with
        // requestSeq at 2 this call captures 3, and a page reply that captured 2 then returns
        // early because 2 != 3.
        final int seq = ++requestSeq;

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        params.put("last_count", Integer.valueOf(lastCount));
        params.put("category_name", mCategoryName);

        myClient.post(serverUrl + "product/product_buy_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Progress is hidden before the staleness check, so a stale reply hides it even
                // while the newer request is still running.
                progressView.setVisibility(View.GONE);
                if (seq != requestSeq){
                    return;
                }
                String result = new String(response);
                JSONObject respJson = null;
                try {
                    respJson = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // A missing or malformed "products" key skips the merge and leaves the list as
                    // it was. A bad item partway through stops the loop but keeps the items added
                    // before it.
                    String productListResult = respJson.getString("products");
                    JSONArray jsonArray = new JSONArray(productListResult);
                    if (jsonArray.length() > 0){
                        for (int i=0; i<jsonArray.length(); i++){
                            String itemResult = jsonArray.getString(i);
                            Product product = new Product(itemResult);
                            // Merging by uxid updates a product that is already shown instead of
                            // adding it twice, so overlapping pages do not duplicate rows.
                            if (productBuySelectAdapter.exists(product.getUxid())){
                                productBuySelectAdapter.update(product);
                            } else {
                                productBuySelectAdapter.add(product);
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

    /**
     * Appends the next page of the plain list. Unlike dataLoad, it neither clears the adapter nor
     * raises requestSeq.
     */
    private void dataOlder(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if (TextUtils.isEmpty(serverUrl)){
            return;
        }

        // The current item count is sent as last_count; for example, with 20 rows shown the server
        // receives 20.
        int lastCount = productBuySelectAdapter.getCount();
        // Captured without raising, so page requests do not cancel one another, but a load or
        // search started before the reply makes it stale. For example, after a search requestSeq
        // is 3 and scrolling captures 3. Typing then raises it to 4 and clears the list, so the
        // page reply sees 3 != 4 and is dropped, keeping old-search rows out of the new results.
        final int seq = requestSeq;

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        params.put("last_count", Integer.valueOf(lastCount));
        params.put("category_name", mCategoryName);

        myClient.post(serverUrl + "product/product_buy_list/", params, new AsyncHttpResponseHandler() {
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
                String result = new String(response);
                JSONObject respJson = null;
                try {
                    respJson = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String productListResult = respJson.getString("products");
                    JSONArray jsonArray = new JSONArray(productListResult);
                    if (jsonArray.length() > 0){
                        for (int i=0; i<jsonArray.length(); i++){
                            String itemResult = jsonArray.getString(i);
                            Product product = new Product(itemResult);
                            if (productBuySelectAdapter.exists(product.getUxid())){
                                productBuySelectAdapter.update(product);
                            } else {
                                productBuySelectAdapter.add(product);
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

    /**
     * Replaces the list with the first page of search matches from product/product_buy_search/,
     * sending the category and the search text along with last_count.
     */
    private void dataSearch(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if (TextUtils.isEmpty(serverUrl)){
            return;
        }

        productBuySelectAdapter.clear();
        int lastCount = productBuySelectAdapter.getCount();
        final int seq = ++requestSeq;

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        params.put("last_count", Integer.valueOf(lastCount));
        params.put("category_name", mCategoryName);
        params.put("search", search);

        // Replies to earlier keystrokes can arrive after later ones; a reply to a request older
        // than the newest load or search is ignored.
        myClient.post(serverUrl + "product/product_buy_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Here the check comes before hiding progress, so a stale reply leaves the
                // indicator as the newer request set it.
                if (seq != requestSeq){
                    return;
                }
                progressView.setVisibility(View.GONE);
                String result = new String(response);
                JSONObject respJson = null;
                try {
                    respJson = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String productListResult = respJson.getString("products");
                    JSONArray jsonArray = new JSONArray(productListResult);
                    if (jsonArray.length() > 0){
                        for (int i=0; i<jsonArray.length(); i++){
                            String itemResult = jsonArray.getString(i);
                            Product product = new Product(itemResult);
                            if (productBuySelectAdapter.exists(product.getUxid())){
                                productBuySelectAdapter.update(product);
                            } else {
                                productBuySelectAdapter.add(product);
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

    /**
     * Appends the next page of search matches for the given text. It pairs with dataSearch the way
     * dataOlder pairs with dataLoad, capturing requestSeq without raising it.
     */
    private void dataSearchOlder(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if (TextUtils.isEmpty(serverUrl)){
            return;
        }

        int lastCount = productBuySelectAdapter.getCount();
        final int seq = requestSeq;

        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        params.put("last_count", Integer.valueOf(lastCount));
        params.put("category_name", mCategoryName);
        // The text is taken from the argument; the scroll listener passes mSearchText.
        params.put("search", search);

        myClient.post(serverUrl + "product/product_buy_search/", params, new AsyncHttpResponseHandler() {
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
                String result = new String(response);
                JSONObject respJson = null;
                try {
                    respJson = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String productListResult = respJson.getString("products");
                    JSONArray jsonArray = new JSONArray(productListResult);
                    if (jsonArray.length() > 0){
                        for (int i=0; i<jsonArray.length(); i++){
                            String itemResult = jsonArray.getString(i);
                            Product product = new Product(itemResult);
                            if (productBuySelectAdapter.exists(product.getUxid())){
                                productBuySelectAdapter.update(product);
                            } else {
                                productBuySelectAdapter.add(product);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request only hides progress. The list and counter stay as they were, so
                // scrolling again asks for the same page, because last_count is unchanged.
                progressView.setVisibility(View.GONE);
            }
        });
    }

}

/*
 * Opens a full-screen dialog listing product categories fetched from the server and hands the
 * tapped one to the caller. open builds the dialog, wires the adapter and list listeners, then
 * calls dataLoad for the first batch. Scrolling down calls dataOlder, which asks for more and
 * sends the adapter's current item count as "last_count". Both loaders merge each returned
 * category into the adapter by uxid, updating an existing entry or appending a new one. The
 * adapter and progressView fields are set inside open, so both loaders rely on open having run
 * first.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.CategoryAdapter;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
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

public class CategorySelectModal {

    /**
     * Receives the tapped category; the dialog is dismissed right after the call.
     */
    public interface OnSelect {
        public void onClick(Category category);
    }

    /**
     * Set each time open builds a dialog and shared with the two loaders and their response
     * callbacks.
     */
    CategoryAdapter categoryAdapter;
    ProgressView progressView;
    Context mContext;
    AppSettings appSettings;

    public CategorySelectModal(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnSelect onSelect) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Kategori Produk");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Scrolling downward asks for the next batch, offset by how many items are
                        // already shown.
                        dataOlder();
                    }
                });
                // The list starts empty and is filled only by the loaders.
                categoryAdapter = new CategoryAdapter(mContext, R.layout.web_category_select_adapter, new LinkedList<Category>());
                listView.setAdapter(categoryAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position maps directly to the adapter item because the list has no
                        // headers added here.
                        Category category = categoryAdapter.getItem(position);
                        onSelect.onClick(category);
                        dialog.dismiss();
                    }
                });
                // Called last because dataLoad reads categoryAdapter and progressView, which are
                // only assigned above.
                dataLoad();
            }
        };
        builder.contentView(R.layout.web_category_modal);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Loads the list from the start, replacing whatever it showed.
     */
    private void dataLoad() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            categoryAdapter.clear();
            // The count is read after clearing, so for an emptied list it is 0 and the server is
            // asked for the first batch.
            int lastCount = categoryAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // The spinner is hidden before parsing so that it does not stay visible after
                    // an early return.
                    progressView.setVisibility(View.GONE);
                    String resStr = new String(bytes);
                    JSONObject resJson;
                    try {
                        resJson = new JSONObject(resStr);
                    } catch (JSONException e) {
                        // A body that is not JSON is logged and ignored, and the list is left as
                        // it is.
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // Reading the value as a string and reparsing it accepts both a real JSON
                        // array and a string containing one.
                        String listArrayStr = resJson.getString("categorys");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        // An empty array changes nothing.
                        if (listArray.length() > 0) {
                            for (int index = 0; index < listArray.length(); index++) {
                                String categoryStr = listArray.getString(index);
                                Category category = new Category(categoryStr);

                                // Merging by uxid keeps duplicates out: a category the list
                                // already holds is updated in place, so the count and the next
                                // last_count do not grow.
                                if (categoryAdapter.exists(category.getUxid())) {
                                    categoryAdapter.update(category);
                                } else {
                                    categoryAdapter.add(category);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // On failure only the spinner is hidden; the list keeps its current items.
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Same request as dataLoad without clearing, so the offset is the number of items shown; with
     * 20 items it sends last_count 20.
     */
    private void dataOlder() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = categoryAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    String resStr = new String(bytes);
                    JSONObject resJson;
                    try {
                        resJson = new JSONObject(resStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = resJson.getString("categorys");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if (listArray.length() > 0) {
                            for (int index = 0; index < listArray.length(); index++) {
                                String categoryStr = listArray.getString(index);
                                Category category = new Category(categoryStr);

                                if (categoryAdapter.exists(category.getUxid())) {
                                    categoryAdapter.update(category);
                                } else {
                                    categoryAdapter.add(category);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A failed page leaves the list unchanged, so the next downward scroll retries
                    // with the same offset.
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

}

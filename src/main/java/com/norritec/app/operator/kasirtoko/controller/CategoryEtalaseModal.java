/*
 * Shows a full-screen dialog listing product categories fetched page by page from the server, and
 * reports the user's choice through OnSelect. open builds the dialog, keeps its progress view and
 * adapter in fields, and starts dataLoad; scrolling down calls dataOlder for the next page. Both
 * loaders post last_count and merge results into categoryAdapter by uxid.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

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

public class CategoryEtalaseModal {

    Context mContext;

    /**
     * Assigned in open's build callback. The loaders use both, so they depend on open having built
     * the dialog.
     */
    ProgressView progressView;
    CategoryAdapter categoryAdapter;

    AppSettings appSettings;

    public CategoryEtalaseModal(Context context){

        this.mContext = context;
        this.appSettings = new AppSettings(mContext);

    }

    /**
     * Tapping a row calls onClick with that category, and the TUTUP button calls onClose. Each of
     * them also dismisses the dialog.
     */
    public void open(final OnSelect onSelect){

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Kategori");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }

                    @Override
                    public void onDownScrolling() {
                        // Each down-scroll event sends a request with the adapter's current count
                        // as the offset. Rows already present by uxid are updated, not duplicated.
                        dataOlder();
                    }
                });

                categoryAdapter = new CategoryAdapter(mContext,R.layout.web_category_select_adapter,new LinkedList<Category>());
                listView.setAdapter(categoryAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the adapter directly, so this is the tapped row's
                        // category.
                        Category category = categoryAdapter.getItem(position);
                        onSelect.onClick(category);
                        dialog.dismiss();
                    }
                });


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                // Runs after the adapter and progress view are assigned, since the request
                // callbacks use both.
                dataLoad();

            }
        };
        builder.positiveAction("TUTUP")
                .contentView(R.layout.web_category_modal);
        builder.build(mContext).show();

    }

    /**
     * Starts the list from the beginning. Clearing before reading the count makes last_count the
     * emptied adapter's count, so earlier rows do not shift the offset.
     */
    private void dataLoad(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {

            categoryAdapter.clear();
            int lastCount = categoryAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {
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

                        String listArrayStr = object.getString("categorys");
                        JSONArray categoryArray = new JSONArray(listArrayStr);

                        // An empty array or a missing "categorys" key leaves the list unchanged. A
                        // bad element stops the loop but keeps the rows added before it.
                        if (categoryArray.length() > 0) {

                            for (int i = 0; i < categoryArray.length(); i++) {

                                String categoryStr = categoryArray.getString(i);
                                Category category = new Category(categoryStr);

                                // Upsert by uxid. For example, with rows A and B loaded, a reply
                                // of B and C updates B and appends C, giving A, B, C.
                                if(categoryAdapter.exists(category.getUxid())){
                                    categoryAdapter.update(category);
                                }
                                else{
                                    categoryAdapter.add(category);
                                }

                            }

                        }

                    } catch (JSONException ignored) {
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Only the spinner is hidden; no message is shown and the list keeps its rows.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the same request and merges the same way as dataLoad, but without clearing. last_count
     * is therefore the number of rows already shown, for example 20 after a first page of 20, and
     * the results are appended.
     */
    private void dataOlder(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {

            int lastCount = categoryAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {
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

                        String listArrayStr = object.getString("categorys");
                        JSONArray categoryArray = new JSONArray(listArrayStr);

                        if (categoryArray.length() > 0) {

                            for (int i = 0; i < categoryArray.length(); i++) {

                                String categoryStr = categoryArray.getString(i);
                                Category category = new Category(categoryStr);

                                if(categoryAdapter.exists(category.getUxid())){
                                    categoryAdapter.update(category);
                                }
                                else{
                                    categoryAdapter.add(category);
                                }

                            }

                        }

                    } catch (JSONException ignored) {
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    public interface OnSelect {
        void onClick(Category category);
        void onClose();
    }

}

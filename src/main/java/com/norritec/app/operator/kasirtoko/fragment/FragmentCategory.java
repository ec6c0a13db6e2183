/*
 * Shows a product-category list for a point-of-sale activity, loaded page by page from a server,
 * and lets the user add, edit or delete categories. onCreate must run before onCreateView, because
 * onCreateView reads the stored login detail through appSettings. categoryLoad replaces the list
 * with the first page, and categoryOlder appends the next page when the list is scrolled down.
 * Both merge rows into categoryAdapter by uxid. Add and edit go through CategoryForm and reload
 * from the first page when finished. Delete posts to the server and removes the row locally only
 * when the reply status is "OK".
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.CategoryAdapter;
import com.norritec.app.operator.kasirtoko.controller.CategoryForm;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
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

public class FragmentCategory extends Fragment {

    /**
     * Shown while any request made by this fragment is in flight, and hidden in every success and
     * failure callback.
     */
    ProgressView progressView;
    /**
     * Single list of categories shared by the load, paging, item-click and delete paths; its count
     * drives the paging offset.
     */
    CategoryAdapter categoryAdapter;

    Context mContext;
    AppSettings appSettings;
    /**
     * Holds the default-constructed detail unless a stored "login_detail" string is found, so the
     * rights checks in option always have an object to query.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext        = getActivity();
        appSettings     = new AppSettings(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on the options menu, so the add item from menu_fragment_category is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_category, menu);
    }

    /**
     * Returns true for every item, including ids other than menu_add, which are then consumed
     * without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:

                // The callback reloads the list from the first page, so a newly added category
                // shows up without a manual refresh.
                new CategoryForm(mContext).add(new CategoryForm.OnCategory() {
                    @Override
                    public void onFinish() {
                        categoryLoad();
                    }
                });

                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext      = getActivity();

        // "false" is the sentinel for no saved login; any other stored string is parsed into a
        // LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")){
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Kategori Produk");

        View rootView = inflater.inflate(R.layout.web_fragment_category, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        progressView    = (ProgressView) rootView.findViewById(R.id.progressView);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Only downward scrolling triggers a request; each such event asks the server for rows
        // after the ones already held.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                categoryOlder();
            }
        });

        // Starts empty; rows arrive only after the asynchronous categoryLoad below completes.
        categoryAdapter    = new CategoryAdapter(mContext, R.layout.web_category_adapter, new LinkedList<Category>());
        listView.setAdapter(categoryAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes straight into the adapter, so it relies on the list
                // having no header rows.
                Category category = categoryAdapter.getItem(i);
                option(category);
            }
        });

        categoryLoad();

        return rootView;
    }


    /**
     * Fetches the first page by sending last_count 0, then clears the adapter and refills it from
     * the reply.
     */
    private void categoryLoad(){

        final String serverUrl   = appSettings.getString("serverUrl", "");
        // With no configured server URL, no request is made, the spinner is never shown, and the
        // list stays as it is.
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }

        int lastCount           = 0;

        final AsyncHttpClient myClient = new AsyncHttpClient();
        new PersistentCookieStore(mContext);

        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The list is cleared before the body is parsed. If the reply is not valid JSON or
                // has no "categorys" field, the list is left empty.
                categoryAdapter.clear();

                progressView.setVisibility(View.GONE);

                String responseStr  = new String(response);

                JSONObject object;
                try {
                    object = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }


                try {
                    // The "categorys" value is read as a string and parsed again, so it works
                    // whether the server sends the array inline or as an encoded string.
                    String listArrayStr = object.getString("categorys");
                    JSONArray categoryArray = new JSONArray(listArrayStr);

                    if (categoryArray.length() > 0) {
                        for (int i = 0; i < categoryArray.length(); i++) {
                            String categoryStr = categoryArray.getString(i);
                            Category category = new Category(categoryStr);

                            // Merging by uxid keeps the list free of duplicates when a row comes
                            // back again; a known uxid is updated in place rather than added a
                            // second time.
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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Requests the next page using the current row count as the offset; for example, with 20 rows
     * shown it sends last_count 20 and appends what comes back.
     */
    private void categoryOlder(){

        final String serverUrl   = appSettings.getString("serverUrl", "");
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }

        // The offset is read when the request is sent. Two quick scrolls can therefore send the
        // same offset twice, and the uxid check then stops duplicate rows.
        int lastCount           = categoryAdapter.getCount();

        final AsyncHttpClient myClient = new AsyncHttpClient();
        new PersistentCookieStore(mContext);

        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        myClient.post(serverUrl + "product/category_list/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Unlike categoryLoad, the adapter is not cleared here, so earlier pages stay in
                // the list.
                progressView.setVisibility(View.GONE);

                String responseStr  = new String(response);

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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed page fetch only hides the spinner and shows no message, unlike a failed
                // first load.
                progressView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Opens a bottom sheet titled with the category name. The chosen menu id is checked against
     * the user's rights before editing or deleting.
     */
    private void option(final Category category){

        final Activity activity = this.getActivity();
        new BottomSheet.Builder(activity).title(category.getName()).sheet(R.menu.sheet_category).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which carries the sheet's menu item id, so it is compared with R.id values
                // rather than with a list position.
                switch (which){

                    case R.id.edit:
                        // Only the exact string "1" grants the right; any other value, such as "0"
                        // or an empty string, leads to the refusal toast.
                        if (loginDetail.getRightsEdit().equals("1")) {
                            new CategoryForm(mContext).edit(category, new CategoryForm.OnCategory() {
                                @Override
                                public void onFinish() {
                                    // After an edit the whole list is reloaded from the first
                                    // page, so pages loaded earlier through scrolling are dropped.
                                    categoryLoad();
                                }
                            });
                        }else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.delete:

                        if (loginDetail.getRightsDelete().equals("1")) {
                            // The request is sent only after the user confirms; onNo does nothing.
                            new Confirm(mContext).open("Yakin ingin hapus kategori produk " + category.getName() + "?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {

                                    final String serverUrl = appSettings.getString("serverUrl", "");
                                    if (TextUtils.isEmpty(serverUrl)) {
                                        return;
                                    }

                                    final AsyncHttpClient myClient = new AsyncHttpClient();
                                    new PersistentCookieStore(mContext);

                                    RequestParams params = new RequestParams();
                                    // The server finds the category by its uxid, the same key the
                                    // adapter uses for its rows.
                                    params.put("category_uxid", category.getUxid());
                                    myClient.post(serverUrl + "product/category_delete/", params, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onStart() {
                                            progressView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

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
                                                // Any server "message" is shown whatever the status.
                                                // A missing field is skipped, and the status check
                                                // below still runs.
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                String status = responseJson.getString("status");
                                                // The row is removed locally rather than by
                                                // reloading, so the user keeps the pages already
                                                // loaded and the scroll offset stays consistent.
                                                if (status.equals("OK")) {

                                                    categoryAdapter.delete(category.getUxid());

                                                    Toast.makeText(mContext, "Berhasil menghapus kategori produk", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (JSONException e) {
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // A failed delete only hides the spinner, and the row
                                            // stays in the list.
                                            progressView.setVisibility(View.GONE);
                                        }
                                    });

                                }

                                @Override
                                public void onNo() {
                                }
                            });
                        }else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            }
        }).show();

    }

}

/*
 * Shows a searchable, pageable list of product price levels fetched from the server whose base
 * address is stored under the serverUrl setting, and lets the user add, edit or delete entries.
 * The search box, barcode scanner, scroll listener and form callbacks all lead into four request
 * methods. productLoad and productSearch replace the list starting from offset zero, while
 * productOlder and productSearchOlder append the next page, using the adapter's row count as
 * last_count. The shared searchText field decides which pair is used, and requestSeq ties each
 * reply to the request that was current when it was sent. Each reply's prices array is merged into
 * priceAdapter by uxid, and deletion passes through a bottom-sheet menu, a rights check on the
 * stored login detail and a confirmation before its request is posted.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.norritec.app.operator.kasirtoko.adapter.PriceAdapter;
import com.norritec.app.operator.kasirtoko.controller.PriceForm;
import com.norritec.app.operator.kasirtoko.controller.SellProductSelectModal;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Price;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPrice extends Fragment {

    /**
     * Created in onCreateView. Every request method reads serverUrl from it, so none of them may
     * run before the view has been created.
     */
    AppSettings appSettings;
    /**
     * Made visible in each request's onStart and hidden again on a reply or a failure.
     */
    ProgressView progressView;
    /**
     * Set to the hosting activity in onCreate and again in onCreateView. It is used for toasts,
     * dialogs, forms and the adapter.
     */
    Context mContext;
    /**
     * Holds the rows on screen. Its row count also serves as the paging offset that the older-page
     * requests send as last_count.
     */
    PriceAdapter priceAdapter;
    /**
     * Trimmed text of the search box. When it is empty, reloads and paging use the unfiltered list
     * endpoint; any other value selects the search endpoint.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Stays as this default instance unless onCreateView finds a stored login_detail. The delete
     * option checks its delete right.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is taken here as early as possible, and onCreateView sets it again.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the fragment for the options menu, so that onCreateOptionsMenu and
        // onOptionsItemSelected get called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the fragment's entries to the menu, including menu_add, which starts the add flow.
        inflater.inflate(R.menu.menu_fragment_price, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only menu_add has an action. Any other id, including ids from the activity's own items,
        // also falls through and returns true.
        switch (item.getItemId()) {
            case R.id.menu_add:
                addPrice();
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // The string "false" marks that no login is stored. Only some other value is parsed into a
        // LoginDetail; otherwise the default instance is kept.
        final String loginDetailStr = appSettings.getString("login_detail", "false");
        if( !loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity)getActivity()).setActionBarTitle("Level Harga");

        final View rootView = inflater.inflate(R.layout.web_fragment_price, container, false);
        // Makes the root view fill the container in both directions, whatever parameters the
        // layout sets on its own root.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // view
        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        // text search
        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed before it is stored, so a box holding only spaces counts as
                // empty. For example, "  " leads to productLoad rather than a search.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, so each keystroke starts its own request. Only
                // the reply to the newest one is shown.
                if ( !TextUtils.isEmpty(searchText) ) {
                    productSearch(searchText);
                } else {
                    // Clearing the box reloads the full list from offset zero. This also outdates
                    // any search still in flight.
                    productLoad();
                }
            }
        });

        // barcode
        ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new scanner is built for each tap, and it reports the scanned code through
                // onComplete.
                final BarcodeScanner mScanner = new BarcodeScanner(mContext);
                mScanner.open("fragment_price", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String barcode) {
                        searchText = barcode;
                        // setText fires the TextWatcher above. The watcher stores the trimmed code
                        // and starts a search of its own, or a load if the code trims to empty.
                        edtSearch.setText(barcode);
                        // This call starts one more search, with a newer sequence number than the
                        // watcher's, so only this reply fills the list.
                        productSearch(searchText);
                    }
                });
            }
        });

        // list view
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }
            @Override
            public void onDownScrolling() {
                // Scrolling down asks for the next page of the list now showing. The choice rests
                // on the current searchText, not on which request filled the list.
                if ( TextUtils.isEmpty(searchText) ) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }
            }
        });
        // Starts with an empty LinkedList, which the request handlers then fill.
        priceAdapter = new PriceAdapter(mContext, R.layout.web_price_adapter, new LinkedList<Price>());
        listView.setAdapter(priceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Price price = priceAdapter.getItem(i);
                // The Price of the tapped row opens the edit/delete sheet.
                option(price);
            }
        });

        // First fill of the list. searchText is still empty here, so this fetches the first page
        // of the full list.
        productLoad();

        return rootView;
    }

    private void productLoad() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if( !TextUtils.isEmpty(serverUrl) ) {
            // A load always restarts from the first row.
            int lastCount = 0;
            // The increment outdates the reply of every earlier load, search or page request. For
            // example, a load gets seq 1 and a keystroke search then gets 2; when the load's reply
            // arrives, 1 != 2, so it is dropped.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The base URL is joined to the path as it is, so the stored serverUrl must end with a
            // slash for the address to be well formed.
            myClient.post(serverUrl + "product/product_price_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A dropped reply returns before it hides the spinner. The spinner then stays
                    // visible until the newest request answers or fails.
                    if ( seq != requestSeq ) {
                        return;
                    }
                    // The list is cleared before parsing, so a reply whose body is not valid JSON
                    // leaves the list empty.
                    priceAdapter.clear();
                    progressView.setVisibility(View.GONE);

                    // Decoded with the platform's default charset.
                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // When prices is a JSON array, getString returns its text form, which the
                        // next line parses back into an array.
                        String listArrayStr = object.getString("prices");

                        JSONArray priceArray = new JSONArray(listArrayStr);
                        String priceStr;
                        if (priceArray.length() > 0) {
                            for (int i = 0; i < priceArray.length(); i++){
                                priceStr = priceArray.getString(i);
                                Price price = new Price(priceStr);
                                // A row whose uxid the adapter already reports as existing goes to
                                // update, and any other goes to add. A JSONException partway
                                // through stops the loop but keeps the rows added so far.
                                if ( priceAdapter.exists(price.getUxid()) ) {
                                    priceAdapter.update(price);
                                } else {
                                    priceAdapter.add(price);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Only the first-page load shows a toast on failure. The list keeps its old
                    // rows, because nothing was cleared.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void productOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if( !TextUtils.isEmpty(serverUrl) ) {
            // The offset equals the rows already shown. For example, with 20 rows on screen the
            // request sends last_count 20 for the next page.
            int lastCount = priceAdapter.getCount();
            // The counter is read but not raised, so a page request never outdates others. It is
            // itself dropped, though, if a load or search starts before it answers.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "product/product_price_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The spinner is hidden before the sequence check, unlike in the replacing
                    // requests, so even a dropped page reply clears it.
                    progressView.setVisibility(View.GONE);
                    if ( seq != requestSeq ) {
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
                        String listArrayStr = object.getString("prices");

                        JSONArray priceArray = new JSONArray(listArrayStr);
                        String priceStr;
                        if (priceArray.length() > 0) {
                            for (int i = 0; i < priceArray.length(); i++){
                                priceStr = priceArray.getString(i);
                                Price price = new Price(priceStr);
                                // Nothing is cleared here. New rows are appended and rows with a
                                // known uxid are updated in place, so pages that overlap do not
                                // duplicate rows.
                                if ( priceAdapter.exists(price.getUxid()) ) {
                                    priceAdapter.update(price);
                                } else {
                                    priceAdapter.add(price);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure keeps the rows already loaded, and the next downward scroll asks
                    // again from the same offset.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void productSearch(String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if( !TextUtils.isEmpty(serverUrl) ) {
            // A search always starts from the first matching row.
            int lastCount = 0;
            // As in productLoad, this outdates every reply still pending, including earlier
            // searches started by previous keystrokes.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The trimmed search text, or the scanned barcode, is sent in the search field.
            params.put("search", search);
            myClient.post(serverUrl + "product/product_price_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A stale search reply leaves both the list and the spinner as they are.
                    if ( seq != requestSeq ) {
                        return;
                    }
                    // Cleared before parsing, so a malformed reply leaves the list empty and a
                    // search with no matches shows nothing.
                    priceAdapter.clear();
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("prices");

                        JSONArray priceArray = new JSONArray(listArrayStr);
                        String priceStr;
                        if (priceArray.length() > 0) {
                            for (int i = 0; i < priceArray.length(); i++){
                                priceStr = priceArray.getString(i);
                                Price price = new Price(priceStr);
                                if ( priceAdapter.exists(price.getUxid()) ) {
                                    priceAdapter.update(price);
                                } else {
                                    priceAdapter.add(price);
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

    private void productSearchOlder(String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if( !TextUtils.isEmpty(serverUrl) ) {
            // The offset is the count of search results already shown.
            int lastCount = priceAdapter.getCount();
            // Read without raising it, as in productOlder, so a new load or search makes this
            // reply be dropped.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);
            myClient.post(serverUrl + "product/product_price_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Hidden before the sequence check, so even a dropped reply clears the
                    // spinner.
                    progressView.setVisibility(View.GONE);
                    if ( seq != requestSeq ) {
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
                        String listArrayStr = object.getString("prices");

                        JSONArray priceArray = new JSONArray(listArrayStr);
                        String priceStr;
                        if (priceArray.length() > 0) {
                            for (int i = 0; i < priceArray.length(); i++){
                                priceStr = priceArray.getString(i);
                                Price price = new Price(priceStr);
                                // Results are merged by uxid, as in productOlder, so they are
                                // appended below the current search results.
                                if ( priceAdapter.exists(price.getUxid()) ) {
                                    priceAdapter.update(price);
                                } else {
                                    priceAdapter.add(price);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure keeps the search results already loaded.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void addPrice() {
        // Adding first asks the user to pick a product, then opens the price form for that
        // product.
        SellProductSelectModal productSelectModal = new SellProductSelectModal(mContext);
        productSelectModal.open(new SellProductSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {

                PriceForm priceForm = new PriceForm(mContext);
                priceForm.add(product, new PriceForm.OnPrice() {
                    @Override
                    public void onFinish() {
                        // Once the form finishes, the current view is refreshed from offset zero:
                        // the full list if the box is empty, otherwise the same search.
                        if ( TextUtils.isEmpty(searchText) ) {
                            productLoad();
                        } else {
                            productSearch(searchText);
                        }
                    }
                });

            }
        });
    }

    private void option(final Price price) {
        // The bottom sheet is built on the current host activity.
        final Activity activity = getActivity();
        new BottomSheet.Builder(activity).title(price.getProductName()).sheet(R.menu.sheet_product_price).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which carries the id of the chosen item from sheet_product_price, so it is
                // compared with R.id values, not with positions.
                switch (which) {
                    case R.id.edit:
                        PriceForm priceForm = new PriceForm(mContext);
                        priceForm.edit(price, new PriceForm.OnPrice() {
                            @Override
                            public void onFinish() {
                                // After an edit, the list is refreshed the same way as after an
                                // add, using the search text at the time the form finishes.
                                if ( TextUtils.isEmpty(searchText) ) {
                                    productLoad();
                                } else {
                                    productSearch(searchText);
                                }
                            }
                        });

                        break;
                    case R.id.delete:
                        // The delete step goes on only when the stored delete right is exactly the
                        // string "1". Otherwise a toast is shown and no request is made.
                        if(loginDetail.getRightsDelete().equals("1")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus diskon produk " + price.getProductName() + " ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    final String serverUrl = appSettings.getString("serverUrl", "");
                                    // If no server address is set, confirming does nothing.
                                    if( !TextUtils.isEmpty(serverUrl) ) {
                                        AsyncHttpClient myClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                        RequestParams params = new RequestParams();
                                        // Only the price's uxid is sent to identify the row to
                                        // delete.
                                        params.put("price_uxid", price.getUxid());

                                        myClient.post(serverUrl + "product/product_price_delete/", params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onStart() {
                                                progressView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                // The spinner is hidden first, so it clears even if
                                                // the body does not parse.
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
                                                    // The message and the status are read in separate
                                                    // try blocks, so a missing message does not stop the
                                                    // row from being removed.
                                                    String message = responseJson.getString("message");
                                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                } catch (JSONException e) {}

                                                try {
                                                    String status = responseJson.getString("status");
                                                    // Only an exact status of "OK" removes the row, and
                                                    // only in the local adapter by uxid. The list is not
                                                    // reloaded and requestSeq does not change, so other
                                                    // requests still in flight still apply.
                                                    if (status.equals("OK")) {
                                                        priceAdapter.delete(price.getUxid());
                                                    }
                                                } catch (JSONException e) {}
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                // On failure the row stays, and the only visible
                                                // change is the hidden spinner.
                                                progressView.setVisibility(View.GONE);
                                            }


                                        });
                                    }

                                }

                                @Override
                                public void onNo() {}
                            });
                        } else {
                            // Without the delete right, only this toast is shown, and the
                            // confirmation dialog is not opened.
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            }
        }).show();
    }
}

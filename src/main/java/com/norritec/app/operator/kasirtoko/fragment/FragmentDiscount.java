/*
 * Shows the discount list in pages fetched from the server, narrowed by typed text or a scanned
 * barcode, and offers add, edit and delete actions. onCreateView wires the views and starts the
 * first load. Text changes route to productSearch or productLoad, and scrolling down routes to
 * productOlder or productSearchOlder, which send the current row count as last_count to get the
 * next page. All four fetches share searchText, requestSeq and discountAdapter: load and search
 * start a fresh list and raise requestSeq, while the two paging calls reuse the current number, so
 * pages meant for a replaced list are dropped.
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
import com.norritec.app.operator.kasirtoko.adapter.DiscountAdapter;
import com.norritec.app.operator.kasirtoko.controller.DiscountForm;
import com.norritec.app.operator.kasirtoko.controller.SellProductSelectModal;
import com.norritec.app.operator.kasirtoko.model.Discount;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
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

/**
 * Must be hosted by PosActivity, because onCreateView casts the host activity to it to set the
 * title; any other host throws ClassCastException there.
 */
public class FragmentDiscount extends Fragment {

    /**
     * Host activity, taken in onCreate and again in onCreateView; every toast, dialog, scanner and
     * cookie store below is built from it.
     */
    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    /**
     * Trimmed current query. Empty means the unfiltered list is shown, and every refresh and
     * paging step branches on this value.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Holds the rows on screen; its item count also serves as the paging offset sent as
     * last_count.
     */
    DiscountAdapter discountAdapter;
    /**
     * This default instance stays in use when no login is stored; its delete right gates the
     * delete action in option.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_discount, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_add:
                addDiscount();
                break;
        }

        // Returns true for every item, so the selection counts as handled even for ids not matched
        // above.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // The string "false" marks that no login is stored; only a stored value replaces the
        // default LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Paket Diskon");

        View rootView = inflater.inflate(R.layout.web_fragment_discount, container, false);
        // Forces the root to fill its parent in both directions, whatever params the inflater gave
        // it.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Stored here because afterTextChanged reads it to pick the request; trimming
                // makes a query of only spaces count as empty, which reloads the full list.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs on every edit, so typing sends one request per keystroke; requestSeq lets
                // only the newest reply fill the list.
                if (!TextUtils.isEmpty(searchText)) {

                    productSearch(searchText);
                } else {

                    productLoad();
                }
            }
        });

        ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new BarcodeScanner(mContext).open(
                        "fragment_discount",
                        new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {

                                // The explicit search below takes a new sequence number, so it
                                // supersedes any request started before it.
                                searchText = barcode;
                                edtSearch.setText(barcode);
                                productSearch(searchText);
                            }
                        }
                );
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {

                // Paging follows the current mode: with no query it pages the full list, otherwise
                // the results for the same query.
                if (TextUtils.isEmpty(searchText)) {

                    productOlder();
                } else {

                    productSearchOlder(searchText);
                }
            }
        });

        discountAdapter = new DiscountAdapter(
            mContext,
            R.layout.web_discount_adapter,
            new LinkedList<Discount>()
        );
        listView.setAdapter(discountAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked position indexes the adapter directly, so the row and the Discount
                // passed to option always match.
                Discount discount = discountAdapter.getItem(position);

                option(discount);
            }
        });

        // First fill with the unfiltered list when the view is built.
        productLoad();

        return rootView;
    }

    /**
     * Fetches the first page of all discounts with last_count 0 and replaces the list with it.
     * Does nothing when no server URL is stored. Raising requestSeq marks this as the newest list,
     * so a paging request or an earlier load still in flight is ignored when it answers.
     */
    private void productLoad() {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            int lastCount = 0;
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", lastCount);
            myClient.post(serverUrl + "product/product_discount_list/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // A reply to an older request returns here, before the list or the progress
                    // view is touched.
                    if (seq != requestSeq) {
                        return;
                    }

                    // Cleared before parsing, so a body that is not valid JSON leaves the list
                    // empty.
                    discountAdapter.clear();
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
                        // The discounts field is read as text and parsed again as an array; a
                        // missing field or a bad element jumps to the ignored catch, keeping the
                        // rows added before it.
                        String listArrayStr = object.getString("discounts");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if (listArray.length() > 0) {

                            for (int i =0; i<listArray.length(); i++) {

                                String discountStr = listArray.getString(i);
                                Discount discount = new Discount(discountStr);

                                // Rows are keyed by uxid: a discount already shown is updated in
                                // place instead of being added twice.
                                if (discountAdapter.exists(discount.getUxid())) {

                                    discountAdapter.update(discount);
                                } else {

                                    discountAdapter.add(discount);
                                }

                            }
                        }
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    progressView.setVisibility(View.GONE);

                    // Only the first load reports a failed connection to the user; the other
                    // fetches just hide the progress view.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fetches the next page of the full list, sending the number of rows already shown as
     * last_count; with 20 rows shown it sends 20. It captures requestSeq without raising it, so if
     * a load or search starts meanwhile, this page is discarded instead of being appended to the
     * new list.
     */
    private void productOlder() {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            final int lastCount = discountAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", lastCount);
            myClient.post(serverUrl + "product/product_discount_list/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Hidden before the staleness check, so a dropped page still clears the
                    // spinner, unlike the first-page handlers.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("discounts");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if (listArray.length() > 0) {

                            for (int i =0; i<listArray.length(); i++) {

                                String discountStr = listArray.getString(i);
                                Discount discount = new Discount(discountStr);

                                // No clear here: rows are appended, and a uxid already present is
                                // updated, so overlapping pages do not create duplicate rows.
                                if (discountAdapter.exists(discount.getUxid())) {

                                    discountAdapter.update(discount);
                                } else {

                                    discountAdapter.add(discount);
                                }

                            }
                        }
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same flow as productLoad but against the search endpoint with the query sent as search; it
     * raises requestSeq and replaces the list with the first page of matches.
     */
    private void productSearch(String search) {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            int lastCount = 0;
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", lastCount);
            myParams.put("search", search);
            myClient.post(serverUrl + "product/product_discount_search/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    if (seq != requestSeq) {
                        return;
                    }

                    // As in productLoad, the list is emptied before parsing, so a non-JSON reply
                    // leaves no rows.
                    discountAdapter.clear();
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
                        String listArrayStr = object.getString("discounts");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if (listArray.length() > 0) {

                            for (int i =0; i<listArray.length(); i++) {

                                String discountStr = listArray.getString(i);
                                Discount discount = new Discount(discountStr);

                                if (discountAdapter.exists(discount.getUxid())) {

                                    discountAdapter.update(discount);
                                } else {

                                    discountAdapter.add(discount);
                                }

                            }
                        }
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Next page of search results for the given query, offset by the current row count. Like
     * productOlder it keeps requestSeq unchanged, so if the query changes and a new search starts,
     * this page is dropped rather than mixed into the new results.
     */
    private void productSearchOlder(String search) {

        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            final int lastCount = discountAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("last_count", lastCount);
            myParams.put("search", search);
            myClient.post(serverUrl + "product/product_discount_search/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    progressView.setVisibility(View.GONE);
                    // A superseded page returns here after the spinner is hidden, leaving the list
                    // as the newer request set it.
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("discounts");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if (listArray.length() > 0) {

                            for (int i =0; i<listArray.length(); i++) {

                                String discountStr = listArray.getString(i);
                                Discount discount = new Discount(discountStr);

                                if (discountAdapter.exists(discount.getUxid())) {

                                    discountAdapter.update(discount);
                                } else {

                                    discountAdapter.add(discount);
                                }

                            }
                        }
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens the product picker, then the discount form for the chosen product. When the form
     * finishes, the list is rebuilt in the current mode from its first page, so rows loaded by
     * paging are dropped.
     */
    private void addDiscount() {

        new SellProductSelectModal(mContext).open(new SellProductSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {

                new DiscountForm(mContext).add(product, new DiscountForm.OnDiscount() {
                    @Override
                    public void onFinish() {

                        if (TextUtils.isEmpty(searchText)) {

                            productLoad();
                        } else {

                            productSearch(searchText);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a bottom sheet titled with the product name, with entries from sheet_product_discount;
     * the clicked entry's menu id arrives as which and selects edit or delete.
     */
    private void option(final Discount discount) {

        Activity activity = getActivity();

        new BottomSheet.Builder(activity)
            .title(discount.getProductName())
            .sheet(R.menu.sheet_product_discount)
            .listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case R.id.edit:

                            // Edits use the same refresh as adding: the first page of the current
                            // mode replaces the list.
                            new DiscountForm(mContext).edit(discount, new DiscountForm.OnDiscount() {
                                @Override
                                public void onFinish() {

                                    if (TextUtils.isEmpty(searchText)) {

                                        productLoad();
                                    } else {

                                        productSearch(searchText);
                                    }
                                }
                            });

                            break;
                        case R.id.delete:

                            // Only a delete right of exactly "1" allows deleting; any other value
                            // shows a refusal toast and sends nothing.
                            if (loginDetail.getRightsDelete().equals("1")) {

                                new Confirm(mContext).open(
                                "Yakin ingin hapus diskon produk " + discount.getProductName() + " ?",
                                new Confirm.OnConfirm() {
                                    @Override
                                    public void onYes() {

                                        String serverUrl = appSettings.getString("serverUrl", "");
                                        if (!TextUtils.isEmpty(serverUrl)) {

                                            AsyncHttpClient myClient = new AsyncHttpClient();
                                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                            RequestParams myParams = new RequestParams();
                                            // The server identifies the discount by uxid alone.
                                            myParams.put("discount_uxid", discount.getUxid());
                                            // This request does not touch requestSeq, so it runs
                                            // alongside any list fetch.
                                            myClient.post(serverUrl + "product/product_discount_delete/", myParams, new AsyncHttpResponseHandler() {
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
                                                        // The server's message is shown whatever the status;
                                                        // a missing message is skipped without affecting the
                                                        // status check below.
                                                        String message = responseJson.getString("message");
                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    } catch (JSONException ignored) {}

                                                    try {
                                                        String status = responseJson.getString("status");
                                                        // Only an OK status removes the row, locally by
                                                        // uxid, without reloading the list or changing
                                                        // requestSeq.
                                                        if (status.equals("OK")) {

                                                            discountAdapter.delete(discount.getUxid());
                                                        }
                                                    } catch (JSONException ignored) {}
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                                    // A failed delete leaves the row in place and tells
                                                    // the user nothing beyond hiding the progress view.
                                                    progressView.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                }
                            );
                            } else {

                                Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            break;
                    }

                }
            })
            .show();
    }
}

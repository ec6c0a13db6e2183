/*
 * Shows the store's stock as a scrolling product list, filled by POST requests to the server URL
 * saved in AppSettings, with text or barcode search and an action sheet for each product. Typing,
 * scanning and building the view each start a first-page request with last_count 0, and its reply
 * replaces the list. Scrolling down asks for the next page, offset by the current row count, and
 * merges that page in. The shared requestSeq counter ties each reply to the list it was asked for,
 * so a reply for a list that has since been replaced is dropped. Tapping a goods row opens a sheet
 * to add or remove stock, which updates that row, or to browse its history, which can swap in one
 * of four transaction fragments.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import com.norritec.app.operator.kasirtoko.adapter.StockAdapter;
import com.norritec.app.operator.kasirtoko.controller.StockForm;
import com.norritec.app.operator.kasirtoko.controller.StockHistoryPage;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mybottomsheet.BottomSheet;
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

public class FragmentStock extends Fragment {

    /**
     * Set from the host activity in both onCreate and onCreateView; used for the cookie store,
     * toasts, the scanner, the stock form and the history page.
     */
    Context mContext;
    ProgressView progressView;
    StockAdapter stockAdapter;
    AppSettings appSettings;
    /**
     * Current trimmed query; empty means the unfiltered list is shown. The down-scroll listener
     * reads it to choose between list paging and search paging.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned here so the field is already set before onCreateView runs, which assigns it
        // again.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on options-menu callbacks for this fragment; the two overrides below add no items
        // and take no action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every selected item as handled without acting on it.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // Each request method reads "serverUrl" from this object, so it must exist before
        // productLoad runs at the end of this method. The cast on the next line means this
        // fragment only works inside PosActivity; any other host throws ClassCastException.
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity()).setActionBarTitle("Data Stok");
        View rootView = inflater.inflate(R.layout.web_fragment_stock, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        // Declared final so the barcode callback can write the scanned code into the field.
        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs before afterTextChanged, so the query in searchText is current by the time
                // a request is chosen. Because the text is trimmed, input made only of spaces
                // counts as empty and brings back the unfiltered list.
                searchText = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so each keystroke starts a fresh first-page request, and
                // only the latest one replaces the list when it returns.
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
            public void onClick(View view) {
                // The scanned text is used untrimmed as the query, in both the field and the
                // request.
                new BarcodeScanner(mContext).open("fragment_stock", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String text) {
                        searchText = text;
                        // setText fires this field's TextWatcher, which already starts a search,
                        // so the call below starts a second one. For example, with requestSeq at
                        // 5, the watcher's search takes 6 and this one takes 7, and only the reply
                        // for 7 is applied.
                        edtSearch.setText(text);
                        productSearch(searchText);
                    }
                });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                // Picks the paging request that matches how the list was filled: list pages while
                // no query is set, search pages otherwise.
                if (TextUtils.isEmpty(searchText)) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }
            }
        });

        // Starts empty; rows come only from the request callbacks below.
        stockAdapter = new StockAdapter(mContext, R.layout.web_stock_adapter, new LinkedList<Product>());
        listView.setAdapter(stockAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Product product = stockAdapter.getItem(i);
                // Only products of type "BARANG" open the action sheet; a tap on any other type
                // does nothing.
                if (product.getType().equals("BARANG")) {
                    option(product);
                }
            }
        });

        // First unfiltered page, requested as soon as the view is built.
        productLoad();

        return rootView;
    }

    /**
     * Fetches the first page of the unfiltered list and replaces the adapter's rows with it. If no
     * server URL is saved, nothing is sent and the progress view stays hidden.
     */
    private void productLoad() {
        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            // Raising the counter invalidates every request already in flight, whether a load, a
            // search or a page.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl+"product/product_stock_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A newer load or search has raised requestSeq since this call was made, so
                    // the reply belongs to a list that has been replaced. It is ignored, and the
                    // progress view is left to the newer request.
                    if (seq != requestSeq) {
                        return;
                    }
                    // The list is emptied before the body is parsed, so a reply that is not valid
                    // JSON, or has no "products", leaves no rows.
                    stockAdapter.clear();
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                        return;
                    }

                    try {
                        // The "products" value is read as a string and parsed again into an array,
                        // and each element's string is handed to the Product constructor.
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        if (productArray.length() > 0) {
                            for (int i=0; i<productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                // Merges by uxid: a product the adapter already reports is passed
                                // to update instead of add, so a uxid repeated in one reply does
                                // not create a second row.
                                if (stockAdapter.exists(product.getUxid())) {
                                    stockAdapter.update(product);
                                } else {
                                    stockAdapter.add(product);
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    // Of the four request methods, only this failure path shows a long toast. No
                    // failure path checks the sequence number, so any failed request hides the
                    // progress view.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fetches the next page of the unfiltered list and appends it to the rows already shown. It
     * reuses requestSeq instead of raising it, so several pages can be in flight at once, and all
     * of them are dropped once a load or search starts.
     */
    private void productOlder() {
        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            // Paging offset: ask for the items after those already shown
            int lastCount = stockAdapter.getCount();
            // For example, with 20 rows shown and requestSeq at 3, this sends last_count 20. If
            // the user then types, the search raises requestSeq to 4 and this reply is ignored.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.post(serverUrl+"product/product_stock_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    // Nothing is cleared: new products are added after the existing rows, and
                    // uxids already present are updated where they are.
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        if (productArray.length() > 0) {
                            for (int i=0; i<productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (stockAdapter.exists(product.getUxid())) {
                                    stockAdapter.update(product);
                                } else {
                                    stockAdapter.add(product);
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    // On failure it only hides the progress view; the rows stay as they are and no
                    // message is shown.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the query with last_count 0 to the search endpoint and replaces the list with the
     * first page of matches. Like productLoad, it raises requestSeq, so replies to all earlier
     * requests are dropped.
     */
    private void productSearch(String search) {
        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            // The query is the watcher's trimmed text, or the raw text from a scan.
            params.put("search", search);
            myClient.post(serverUrl+"product/product_stock_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    // Cleared only once a product list has been read, so the previous rows stay
                    // visible while the request is pending and after it fails.
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        stockAdapter.clear();
                        // An empty "products" array still leaves the list cleared, so the screen
                        // shows no matches.
                        if (productArray.length() > 0) {
                            for (int i=0; i<productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (stockAdapter.exists(product.getUxid())) {
                                    stockAdapter.update(product);
                                } else {
                                    stockAdapter.add(product);
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches the next page of the current search and appends it to the rows already shown. It
     * shares requestSeq without raising it, so a page for an old query is dropped once the text
     * changes.
     */
    private void productSearchOlder(String search) {
        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            // For example, with 15 matches shown, the request carries last_count 15 and the same
            // search text.
            int lastCount = stockAdapter.getCount();
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            params.put("search", search);
            myClient.post(serverUrl+"product/product_stock_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);
                        if (productArray.length() > 0) {
                            for (int i=0; i<productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (stockAdapter.exists(product.getUxid())) {
                                    stockAdapter.update(product);
                                } else {
                                    stockAdapter.add(product);
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens a bottom sheet titled with the product name and built from R.menu.sheet_product_stock;
     * the listener switches on the id of the chosen item.
     */
    private void option(final Product product) {
        Activity activity = getActivity();
        new BottomSheet.Builder(activity)
                .title(product.getName())
                .sheet(R.menu.sheet_product_stock)
                .listener(new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        final StockForm form;
                        switch (which) {
                            case R.id.plus:
                                // The type is checked again here, although item clicks already
                                // open this sheet only for goods.
                                if (product.getType().equals("BARANG")) {
                                    // A new StockForm is made for each choice. Its onFinish hands
                                    // back the changed product, which is passed to
                                    // stockAdapter.update so that row shows the new stock.
                                    form = new StockForm(mContext);
                                    form.plus(product, new StockForm.OnStock() {
                                        @Override
                                        public void onFinish(Product product) {
                                            stockAdapter.update(product);
                                        }
                                    });
                                }
                                break;

                            case R.id.minus:
                                if (product.getType().equals("BARANG")) {
                                    form = new StockForm(mContext);
                                    form.minus(product, new StockForm.OnStock() {
                                        @Override
                                        public void onFinish(Product product) {
                                            stockAdapter.update(product);
                                        }
                                    });
                                }
                                break;

                            case R.id.history:
                                // Offered for any product that reaches the sheet. Choosing an
                                // entry swaps the content container for the fragment matching that
                                // entry's transaction type, opened on its uxid.
                                StockHistoryPage stockHistoryPage = new StockHistoryPage(mContext);
                                stockHistoryPage.open(product, new StockHistoryPage.OnHistory() {
                                    @Override
                                    public void onClick(String transactionType, String transactionUxid) {
                                        // The transaction is begun before the type is checked. A
                                        // type other than the four below commits nothing, so the
                                        // screen does not change.
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        if (transactionType.equals("SELL")) {
                                            ft.replace(R.id.content, new FragmentTransactionSell().open(transactionUxid)).commit();
                                        }
                                        if (transactionType.equals("RSELL")) {
                                            ft.replace(R.id.content, new FragmentTransactionRsell().open(transactionUxid)).commit();
                                        }
                                        if (transactionType.equals("BUY")) {
                                            ft.replace(R.id.content, new FragmentTransactionBuy().open(transactionUxid)).commit();
                                        }
                                        if (transactionType.equals("RBUY")) {
                                            ft.replace(R.id.content, new FragmentTransactionRbuy().open(transactionUxid)).commit();
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }).show();
    }
}

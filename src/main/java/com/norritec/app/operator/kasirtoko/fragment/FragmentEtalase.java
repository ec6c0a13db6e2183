/*
 * Shows the shop's product grid for the cashier and lets the operator add products to the open
 * sale. Product pages come from the server by POST. productLoad and productSearch fetch the first
 * page and replace the list. productOlder and productSearchOlder append the next page as the grid
 * scrolls, offset by the adapter's count. The search text, the chosen category and the requestSeq
 * counter are the shared state that decide which call runs and which response is kept.
 * openTransaction and cartAddProduct fetch the current transaction with its cart lines and pass
 * them to updateView, which refreshes the total label, the cart badge and the transaction cached
 * in AppSettings.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.ProductRecyclerViewAdapter;
import com.norritec.app.operator.kasirtoko.controller.CategoryEtalaseModal;
import com.norritec.app.operator.kasirtoko.controller.EtalaseCartEditForm;
import com.norritec.app.operator.kasirtoko.controller.ProductViewForm;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.app.operator.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEtalase extends Fragment {

    /**
     * Activity context, set in onCreate and set again in onCreateView; used for HTTP cookie
     * stores, dialogs, toasts and pixel conversion.
     */
    Context mContext;

    /**
     * Spinner shown in every request's onStart and hidden again in its success or failure handler.
     */
    ProgressView progressView;
    TextView txtTransactionTotal;
    RecyclerView recyclerView;
    ProductRecyclerViewAdapter productRecyclerViewAdapter;
    /**
     * Current sale; starts empty, then is replaced by the cached copy in onCreateView and by
     * server responses through updateView.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Cart lines of the current sale; its size is the number drawn on the action-bar cart badge.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * Trimmed text of the search box; empty means the plain product list is paged, otherwise the
     * search endpoint is used.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Category filter sent as category_name; empty sends no filter, which the category button
     * shows as all products.
     */
    String mCategoryName = "";
    AppSettings appSettings;
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Cart line matching the product just added, handed to EtalaseCartEditForm; it keeps its old
     * value when no line matches.
     */
    Cart mCartEdit = new Cart();
    /**
     * Grid column count; 3 until the posted width measurement in onCreateView raises it.
     */
    int columnCount = 3;
    /**
     * Set once the width measurement installs its own wide grid and scroll listener; the first
     * listener then stops paging so each scroll sends one request.
     */
    boolean onWideSize = false;

    /**
     * Cart action item, kept so updateView can redraw its badge; null until the options menu has
     * been created.
     */
    MenuItem menuItemCart;

    public FragmentEtalase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and settings are set here, before onCreateView, which reads the cached login and
        // transaction from appSettings.
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and menuItemCart stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Renders the badge layout off screen into a bitmap so it can serve as a menu icon; a count of
     * 0 hides the number panel, any other count is written as text.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_badge, null);
        view.setBackgroundResource(backgroundImageId);

        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.count);
            textView.setText("" + count);
        }

        // The view is never attached to a window, so it has to be measured with UNSPECIFIED specs
        // and laid out at its natural size before the drawing cache has any content.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The bitmap is copied before the cache is turned off, because disabling the cache
        // releases the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_etalase, menu);

        menuItemCart = menu.findItem(R.id.menu_cart);
        // Drawn from mCartList as it is now, which is empty until openTransaction answers;
        // updateView redraws it afterwards.
        menuItemCart.setIcon(buildCounterDrawable(mCartList.size(), R.drawable.ic_cart_white));
    }

    // Handle menuitem click on actionbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart item has an action: it swaps this fragment for FragmentTransactionSell in
        // the content container. Every item, handled or not, returns true.
        switch (item.getItemId()) {
            case R.id.menu_cart:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, new FragmentTransactionSell()).commit();
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        // "false" marks a missing stored login; any other value is parsed into a LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // Restores the transaction cached by updateView; when nothing is stored, the default is
        // the serialised current mTransaction, so it is rebuilt from its own string.
        String transaction_sell_temp = appSettings.getString("transaction_sell_temp", mTransaction.getString());
        mTransaction = new Transaction(transaction_sell_temp);

        ((PosActivity) getActivity()).setActionBarTitle("Etalase");


        View rootView = inflater.inflate(R.layout.web_fragment_etalase, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTransactionTotal = (TextView) rootView.findViewById(R.id.txtTransactionTotal);
        // The total shown comes from the cached transaction until openTransaction brings the
        // server's version.
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored on every change so afterTextChanged, the category callbacks and the
                // scroll listeners all read the same trimmed value.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends a request. Non-empty text restarts the search from its first
                // page, and clearing the box goes back to the first page of the full list. Both
                // raise requestSeq, so when typing quickly only the last response fills the grid.
                if (!TextUtils.isEmpty(searchText)) {
                    productSearch(searchText);
                } else {
                    productLoad();
                }

            }
        });

        final Button buttonCategory = (Button) rootView.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CategoryEtalaseModal(mContext).open(new CategoryEtalaseModal.OnSelect() {
                    @Override
                    public void onClick(Category category) {
                        // A new category restarts from the first page, in the list or search mode
                        // that paging continues.
                        mCategoryName = category.getName();
                        buttonCategory.setText(mCategoryName);
                        if (TextUtils.isEmpty(searchText)) {
                            productLoad();
                        } else {
                            productSearch(searchText);
                        }
                    }

                    @Override
                    public void onClose() {
                        // Closing the picker clears the filter and resets the button label, then
                        // reloads the first page the same way a pick does.
                        mCategoryName = "";
                        buttonCategory.setText("SEMUA PRODUK");
                        if (TextUtils.isEmpty(searchText)) {
                            productLoad();
                        } else {
                            productSearch(searchText);
                        }
                    }
                });
            }
        });

        final ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BarcodeScanner(mContext).open("fragment_etalase", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String result) {
                        // The scanned code becomes the search text and is put into the box. The
                        // explicit search after it raises requestSeq again, so if setText also
                        // makes the watcher start a search, that response is dropped.
                        searchText = result;
                        edtSearch.setText(searchText);
                        productSearch(searchText);
                    }
                });
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Posted so it runs after layout, when the grid has a measured width; by then the default
        // grid set up below is already installed.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Wider screens get more columns, one per 118dp
                int rcvWidth = recyclerView.getMeasuredWidth();
                // A width of 0 means the grid has not been measured yet, and the default layout is
                // kept.
                if (rcvWidth > 0) {
                    float rcv_width_dp = convertPixelsToDp(rcvWidth, mContext);
                    float col_count_f = 3;

                    // Up to 400dp the grid keeps 3 columns. Above that, width/118 is floored:
                    // 600dp gives 5.08 and so 5 columns, while 450dp gives 3.81 and stays at 3.
                    // Because 400/118 is already above 3, this branch never gives fewer than 3.
                    if (rcv_width_dp > 400) {
                        col_count_f = rcv_width_dp / 118;
                    }

                    double col_count_d = Math.floor(col_count_f);
                    columnCount = StringFunc.toInt(col_count_d);

                    // Only more than 3 columns replaces the layout manager. The new listener pages
                    // without a check, while the first listener sees onWideSize and does nothing,
                    // so one request is sent per scroll.
                    if (columnCount > 3) {
                        onWideSize = true;

                        final GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {

                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                if (TextUtils.isEmpty(searchText)) {
                                    productOlder();
                                } else {
                                    productSearchOlder(searchText);
                                }
                            }
                        });
                    }

                }
            }
        });


        // Uses columnCount as it is before the posted measurement runs: 3 on first creation, or
        // the value measured for an earlier view of this same fragment.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Pages only while no wide grid is installed; otherwise the wide grid's own
                // listener does the paging.
                if (!onWideSize) {
                    if (TextUtils.isEmpty(searchText)) {
                        productOlder();
                    } else {
                        productSearchOlder(searchText);
                    }
                }
            }
        });

        // Starts empty; the productLoad call below fills it once the server answers.
        productRecyclerViewAdapter = new ProductRecyclerViewAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productRecyclerViewAdapter);
        productRecyclerViewAdapter.setOnItemClickListener(new ProductRecyclerViewAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                // Products open only while the transaction status is not "OK"; after that, taps do
                // nothing and no product can be added from here.
                if (!mTransaction.getStatus().equals("OK")) {
                    new ProductViewForm(mContext).open(product, new ProductViewForm.OnView() {
                        @Override
                        public void onBuy(Product product) {
                            cartAddProduct(product);
                        }

                        @Override
                        public void onClose() {
                        }
                    });
                }
            }
        });

        // The first page of the full list is requested now, and the transaction half a second
        // later by the handler below; the two requests do not wait on each other.
        productLoad();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openTransaction();
            }
        }, 500);

        return rootView;
    }


    /**
     * Fetches the first page (last_count 0) of the product list, filtered by category when one is
     * set, and replaces the grid contents. It takes a new requestSeq, so older first-page replies
     * and pages requested before it are ignored when they arrive.
     */
    private void productLoad() {
        final int last_count = 0;
        final int seq = ++requestSeq;
        String serverUrl = appSettings.getString("serverUrl", "");

        // With no server URL there is no request and no spinner, and the grid stays as it was.
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            if (!TextUtils.isEmpty(mCategoryName)) {
                params.put("category_name", mCategoryName);
            }

            myClient.post(serverUrl + "product/product_sell_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A newer load or search has been issued since this one, so this response is
                    // dropped and the grid is left to the newer request.
                    if (seq != requestSeq) {
                        return;
                    }
                    // The grid is cleared only when an accepted response arrives, so the old list
                    // stays visible during loading. A body that is not JSON still leaves the grid
                    // empty, because the clear happens first.
                    productRecyclerViewAdapter.clear();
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
                        // A missing products key or a bad entry ends parsing silently; products
                        // added before it stay in the grid.
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if (productArray.length() > 0) {
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                // Entries are keyed by uxid, so a product already in the grid is
                                // replaced in place rather than listed twice.
                                if (productRecyclerViewAdapter.exists(product.getUxid())) {
                                    productRecyclerViewAdapter.update(product);
                                } else {
                                    productRecyclerViewAdapter.add(product);
                                }

                            }

                        }

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Only the first-page load and the transaction load show a toast on failure;
                    // the paging calls only hide the spinner.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Appends the next page, using the adapter's count as the offset: with 30 products shown it
     * sends last_count 30. It keeps the current requestSeq without raising it, so a page that
     * arrives after the list has been replaced is discarded rather than mixed into the new list.
     */
    private void productOlder() {
        final int last_count = productRecyclerViewAdapter.getCount();
        final int seq = requestSeq;
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            if (!TextUtils.isEmpty(mCategoryName)) {
                params.put("category_name", mCategoryName);
            }
            myClient.post(serverUrl + "product/product_sell_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The spinner is hidden before the sequence check, so even a discarded page
                    // turns it off.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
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
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if (productArray.length() > 0) {
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (productRecyclerViewAdapter.exists(product.getUxid())) {
                                    productRecyclerViewAdapter.update(product);
                                } else {
                                    productRecyclerViewAdapter.add(product);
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

    /**
     * Search counterpart of productLoad: the same first-page replacement and new requestSeq,
     * posting the search text and any category to product_sell_search.
     */
    private void productSearch(String search) {
        final int last_count = 0;
        final int seq = ++requestSeq;
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            if (!TextUtils.isEmpty(mCategoryName)) {
                params.put("category_name", mCategoryName);
            }
            // Sent as given; the watcher passes trimmed box text, and the scanner passes the raw
            // scan result.
            params.put("search", search);
            myClient.post(serverUrl + "product/product_sell_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    // Cleared the same way as in productLoad; unlike it, a failed search shows no
                    // toast.
                    productRecyclerViewAdapter.clear();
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
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if (productArray.length() > 0) {
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (productRecyclerViewAdapter.exists(product.getUxid())) {
                                    productRecyclerViewAdapter.update(product);
                                } else {
                                    productRecyclerViewAdapter.add(product);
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

    /**
     * Next page of the current search, offset by the adapter's count. Like productOlder, it keeps
     * the current requestSeq, so it is dropped if a new search or load has replaced the list in
     * the meantime.
     */
    private void productSearchOlder(String search) {
        final int last_count = productRecyclerViewAdapter.getCount();
        final int seq = requestSeq;
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            if (!TextUtils.isEmpty(mCategoryName)) {
                params.put("category_name", mCategoryName);
            }
            params.put("search", search);
            myClient.post(serverUrl + "product/product_sell_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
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
                        String listArrayStr = object.getString("products");
                        JSONArray productArray = new JSONArray(listArrayStr);

                        if (productArray.length() > 0) {
                            for (int i = 0; i < productArray.length(); i++) {
                                String productStr = productArray.getString(i);
                                Product product = new Product(productStr);
                                if (productRecyclerViewAdapter.exists(product.getUxid())) {
                                    productRecyclerViewAdapter.update(product);
                                } else {
                                    productRecyclerViewAdapter.add(product);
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

    /**
     * Loads the server's open transaction with its cart lines, sending no form parameters. It
     * rebuilds mCartList from the reply and hands both to updateView.
     */
    public void openTransaction() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "sell/transaction_load/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // mTransaction is replaced even if parsing the carts fails afterwards; in
                        // that case updateView is skipped, and the total and badge keep their old
                        // values.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        // Cleared before refilling, so an empty carts array leads to an empty list
                        // and a badge with no number.
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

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

    }

    /**
     * Asks the server to add one product by its uxid. The reply carries the updated transaction
     * and all cart lines, and the line for this product is opened in the edit form.
     */
    public void cartAddProduct(final Product product) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("product_uxid", product.getUxid());

            myClient.post(serverUrl + "sell/cart_add_product_from_etalase/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                                // Picks the line for the product just added; if several match, the
                                // last one wins, and if none match, mCartEdit keeps what it held
                                // before.
                                if (cart.getProductUxid().equals(product.getUxid())) {
                                    mCartEdit = cart;
                                }
                            }

                            // The form opens only when the reply has at least one cart line; its
                            // onResponse sends the form's transaction and list through updateView.
                            new EtalaseCartEditForm(mContext).open(mCartEdit, new EtalaseCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });

                        }

                        // Runs at once, before the edit form closes, so the total and badge show
                        // the addition straight away.
                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {
                        // Any missing key or bad cart entry shows this toast; the cart list may be
                        // left partly refilled.
                        Toast.makeText(mContext, "Gagal menambah produk", Toast.LENGTH_LONG).show();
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
     * Makes the given transaction and cart list the current state and refreshes the views that
     * show them. HTTP and form callbacks can arrive after the fragment has left its activity, so
     * nothing is done unless it is still added.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        if (isAdded()) {
            mTransaction = transaction;
            // The caller's list object itself becomes the current list.
            mCartList = cartList;

            if (mTransaction.getDiscountValue() > 0) {
                Cart cart = new Cart();
                cart.setProductType("DISCOUNT");
                if (mTransaction.getDiscountValue() < 100) {
                    cart.setProductName("Diskon " + StringFunc.toStr(mTransaction.getDiscountValue()) + "%");
                } else {
                    cart.setProductName("Diskon");
                }
                cart.setSaleValue(mTransaction.getDiscountPrice());
            }

            if (mTransaction.getTaxPercent() > 0) {
                Cart cart = new Cart();
                cart.setProductType("TAX");
                cart.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
                cart.setSaleValue(mTransaction.getTaxValue());
            }

            if (mTransaction.getShippingCost() > 0) {
                Cart cart = new Cart();
                cart.setProductType("SHIPPING");
                cart.setProductName("Biaya pengiriman");
                cart.setSaleValue(mTransaction.getShippingCost());
            }

            // The total label always follows the transaction just applied.
            txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

            // Cached so that the next onCreateView can show this total before the server answers.
            appSettings.saveString("transaction_sell_temp", mTransaction.getString());

            // Null until the options menu exists; onCreateOptionsMenu then draws the badge from
            // mCartList itself.
            if (menuItemCart != null) {
                menuItemCart.setIcon(buildCounterDrawable(mCartList.size(), R.drawable.ic_cart_white));
            }

        }

    }

    /**
     * Converts pixels to dp by dividing by densityDpi/160; for example, 1080 px at 480 dpi gives
     * 1080 / 3 = 360 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

}

/*
 * Shows a full-screen dialog listing the stock movements of one product, fetched in pages from the
 * server's product_stock_history endpoint. open builds the list and adapter and runs dataLoad for
 * the first page. After that, dataOlder is called whenever the list reports downward scrolling,
 * with the current row count as last_count. Both loaders merge the returned carts into the shared
 * adapter by uxid, updating existing rows and appending new ones, and both toggle the shared
 * progressView. Tapping a row that has a transaction uxid shows a popup, and choosing its entry
 * passes the row's type and transaction uxid to OnHistory and closes the dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.StockHistoryAdapter;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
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

public class StockHistoryPage {

    Context mContext;

    /**
     * Assigned in open's onBuildDone; dataLoad and dataOlder both read it, so they can only run
     * after open has built the dialog.
     */
    StockHistoryAdapter stockHistoryAdapter;

    AppSettings appSettings;

    /**
     * Progress indicator shared by both loaders, shown on request start and hidden on success or
     * failure.
     */
    ProgressView progressView;

    public StockHistoryPage(Context context)
    {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * The product's uxid is captured for the first load and for every scroll-driven load;
     * onHistory receives the transaction a user chooses.
     */
    public void open(final Product product, final OnHistory onHistory)
    {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Fills the screen, unlike the wrap-content stock form.
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Riwayat Stok " + product.getName());

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Each downward-scroll report starts another request with no in-flight check; rows
                // that come back more than once are merged by uxid rather than listed twice.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }

                    @Override
                    public void onDownScrolling() {
                        dataOlder(product.getUxid());
                    }
                });

                // Starts empty; the first rows arrive from dataLoad below.
                stockHistoryAdapter = new StockHistoryAdapter(mContext, R.layout.web_stock_history_adapter, new LinkedList<Cart>());
                listView.setAdapter(stockHistoryAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);

                // The popup item was created with the adapter row index as its first argument, and
                // that index is read back here as actionId to find the row.
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup myPopup, int position, int actionId) {

                        MyPopupItem item = myPopup.getMyPopupItem(position);
                        String value = item.getValue();
                        Cart cart = stockHistoryAdapter.getItem(actionId);
                        if(value.equals("transaction_view"))
                        {
                            onHistory.onClick(cart.getType(), cart.getTransactionUxid());
                            dialog.dismiss();
                        }
                    }

                });

                // Rows without a transaction uxid get no popup; clearing first leaves exactly one
                // option, for the tapped row.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        final Cart cart = stockHistoryAdapter.getItem(index);
                        if(!TextUtils.isEmpty(cart.getTransactionUxid()))
                        {
                            myPopupOption.clear();

                            MyPopupItem optionOpen = new MyPopupItem(index, "transaction_view", "Lihat Transaksi");
                            myPopupOption.addMyPopupItem(optionOpen);

                            myPopupOption.show(view);
                        }
                    }
                });

                // First page is requested as soon as the views exist, so the list fills without
                // user action.
                dataLoad(product.getUxid());
            }
        };

        // Only a content view is set; the title lives in the layout's txtTitle, and there are no
        // action buttons.
        builder.contentView(R.layout.web_stock_history_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Loads the first page: last_count is always 0 here, and the adapter is cleared on success, so
     * this replaces rather than extends the list.
     */
    private void dataLoad(final String productUxid)
    {
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl))
        {
            int lastCount = 0;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("product_uxid", productUxid);
            params.put("last_count",lastCount);
            myClient.post(serverUrl + "product/product_stock_history/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart()
                {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    // Cleared before parsing, so a reply that is not JSON or lacks "carts" leaves
                    // an empty list, not stale rows.
                    stockHistoryAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String my_response = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(my_response);
                    } catch(JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try
                    {
                        // "carts" is read as text and parsed again as an array; a bad element
                        // stops the loop, keeping the rows added before it.
                        String cartArray_json = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArray_json);
                        if(cartArray.length() > 0)
                        {
                            for(int i=0; i<cartArray.length();i++)
                            {
                                String cart_json = cartArray.getString(i);
                                Cart cart = new Cart(cart_json);
                                // Merge by uxid: a row already present is updated in place,
                                // otherwise the cart is appended in reply order.
                                if(stockHistoryAdapter.exists(cart.getUxid()))
                                {
                                    stockHistoryAdapter.update(cart);
                                }
                                else
                                {
                                    stockHistoryAdapter.add(cart);
                                }
                            }
                        }
                    }
                    catch(JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable)
                {
                    // Failure only hides the indicator; the list keeps whatever it held.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Loads the next page: last_count is the number of rows already held, e.g. 20 loaded rows
     * sends 20. Nothing is cleared, so results merge onto the existing list.
     */
    private void dataOlder(final String productUxid)
    {
        final String serverUrl = appSettings.getString("serverUrl","");
        if(!TextUtils.isEmpty(serverUrl))
        {
            int lastCount = stockHistoryAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("product_uxid", productUxid);
            params.put("last_count",lastCount);
            myClient.post(serverUrl + "product/product_stock_history/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart()
                {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    // No clear here, unlike dataLoad, because older rows extend the current list.
                    progressView.setVisibility(View.GONE);

                    String my_response = new String(response);
                    JSONObject object;
                    try {
                        object = new JSONObject(my_response);
                    } catch(JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try
                    {
                        String cartArray_json = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArray_json);
                        if(cartArray.length() > 0)
                        {
                            for(int i=0; i<cartArray.length();i++)
                            {
                                String cart_json = cartArray.getString(i);
                                Cart cart = new Cart(cart_json);
                                // Same uxid merge as the first page, so overlapping pages update
                                // rows instead of repeating them.
                                if(stockHistoryAdapter.exists(cart.getUxid()))
                                {
                                    stockHistoryAdapter.update(cart);
                                }
                                else
                                {
                                    stockHistoryAdapter.add(cart);
                                }
                            }
                        }
                    }
                    catch(JSONException e){}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable)
                {
                    // Rows are kept on failure; the next downward scroll sends the same last_count
                    // again.
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

    public interface OnHistory
    {
        /**
         * Receives the chosen row's cart type and transaction uxid; the history dialog is
         * dismissed right after this call returns.
         */
        void onClick(String type, String transaction_uxid);
    }
}

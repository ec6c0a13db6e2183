/*
 * Shows a dialog that lists a product's price levels, fetched from the server with a POST, and
 * passes the chosen level back to the caller. open() builds the dialog, wires the adapter and
 * click handler, then starts the request. The HTTP callbacks fill the adapter stored in a field
 * during that build. Each successful load ends with an extra "Harga Standar" row, and the dialog
 * closes as soon as a row is picked.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.PriceSelectAdapter;
import com.norritec.app.operator.kasirtoko.model.Price;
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

public class PriceSelectModal {

    Context mContext;
    AppSettings appSettings;
    /**
     * Replaced on every open() call; the response handler reads this field rather than a local, so
     * it fills whichever list was built last.
     */
    PriceSelectAdapter priceSelectAdapter;
    ProgressView progressView;

    public PriceSelectModal(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * productUxid is sent as the product_uxid parameter; onSelect receives the Price of the tapped
     * row.
     */
    public void open(final String productUxid, final OnSelect onSelect) {
        final com.norritec.mymaterial.app.Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final com.norritec.mymaterial.app.Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
                final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("LEVEL HARGA");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {

                    }
                });

                priceSelectAdapter = new PriceSelectAdapter(
                        mContext,
                        R.layout.web_price_select_adapter,
                        new LinkedList<Price>()
                );
                listView.setAdapter(priceSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter directly, so the last position is the
                        // synthetic standard-price row.
                        Price price = priceSelectAdapter.getItem(position);
                        onSelect.onClick(price);
                        dialog.dismiss();
                    }
                });
                priceSelectAdapter.clear();

                final String serverUrl = appSettings.getString("serverUrl", "");
                // With no stored server URL no request is made, and the dialog stays open with an
                // empty list.
                if(!TextUtils.isEmpty(serverUrl)) {

                    AsyncHttpClient myClient = new AsyncHttpClient();
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                    RequestParams params = new RequestParams();
                    params.put("product_uxid", productUxid);
                    // The stored URL is joined to the path with no separator, so it must end with
                    // a slash.
                    myClient.post(
                        serverUrl + "product/product_price_level/",
                        params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // Cleared again on arrival so rows from any earlier response are
                                // not kept.
                                priceSelectAdapter.clear();
                                progressView.setVisibility(View.GONE);

                                // Decoded with the platform default charset.
                                String responseStr = new String(response);
                                JSONObject object = null;

                                // An unparseable body ends handling here, leaving an empty list
                                // with the spinner already hidden.
                                try {
                                    object = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                try {
                                    // Reading the field as a string and reparsing it accepts both
                                    // a real array and an array encoded as text.
                                    String listArrayStr = object.getString("prices");
                                    JSONArray priceArray = new JSONArray(listArrayStr);

                                    // An empty array adds nothing, not even the standard-price
                                    // row.
                                    if(priceArray.length() > 0) {

                                        // Overwritten on each pass, so it ends as the last
                                        // element's sale price; for elements with sale prices
                                        // 10000, 10000 and 12000, the standard row gets 12000.
                                        double price_standar = 0.0;

                                        for(int i=0; i<priceArray.length(); i++) {

                                            String priceStr = priceArray.getString(i);

                                            Price price = new Price(priceStr);
                                            priceSelectAdapter.add(price);
                                            price_standar = price.getProductSalePrice();
                                        }

                                        // Appended after the loop so the standard price is always
                                        // the final row.
                                        Price priceStd = new Price();
                                        priceStd.setName("Harga Standar");
                                        priceStd.setValue(price_standar);
                                        priceSelectAdapter.add(priceStd);
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                                // Hides the spinner so a failed request does not leave it showing
                                // indefinitely.
                                progressView.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                            }

                        }
                    );
                }

            }
        };

        // This layout must contain the txtTitle, progressView and listView ids that onBuildDone
        // looks up.
        builder.contentView(R.layout.web_price_modal);
        builder.build(mContext).show();
    }

    /**
     * Called once per pick, just before the dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Price price);
    }

}

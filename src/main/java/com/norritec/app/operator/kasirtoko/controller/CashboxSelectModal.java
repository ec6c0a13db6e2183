/*
 * Shows a full-screen dialog that lists cashboxes fetched from the server and reports the one the
 * user taps. open builds the dialog, keeps its progress indicator and a fresh adapter in fields,
 * then calls dataLoad for the first page. Scrolling down calls dataOlder, which fetches further
 * rows using the adapter's current count as the offset. Both loaders merge each returned cashbox
 * into the adapter by uxid. A tap hands the item to the OnSelect callback and closes the dialog.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.CashboxAdapter;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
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

public class CashboxSelectModal {
    Context mContext;
    AppSettings appSettings;
    /**
     * Assigned in onBuildDone. dataLoad and dataOlder use it, so they only work after open has
     * built a dialog.
     */
    ProgressView progressView;
    /**
     * Replaced with an empty adapter on each open. Rows from an earlier dialog do not carry over.
     */
    CashboxAdapter cashboxAdapter;


    /**
     * Receives the tapped cashbox. It is called before the dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Cashbox cashbox);
    }

    public CashboxSelectModal(Context mContext) {
        this.mContext = mContext;
        this.appSettings = new AppSettings(mContext);
    }
    /**
     * Each call creates a new dialog and rebinds the shared fields to that dialog's views.
     */
    public void open(final OnSelect onSelect) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView)dialog.findViewById(R.id.txtTitle)).setText("CASHBOX");
                progressView = (ProgressView)dialog.findViewById(R.id.progressView);
                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                // Only downward scrolling loads more rows. Each such event starts a fetch of the
                // next page.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }
                    @Override
                    public void onDownScrolling() {
                        dataOlder();
                    }
                });
                cashboxAdapter = new CashboxAdapter(mContext, R.layout.web_cashbox_select_adapter, new LinkedList<Cashbox>());
                listView.setAdapter(cashboxAdapter);
                // The position is used directly as an adapter index, which fits because the list
                // has no header views.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Cashbox cashbox = cashboxAdapter.getItem(position);
                        onSelect.onClick(cashbox);
                        dialog.dismiss();
                    }
                });
                // Called after the fields above are assigned, since the loaders and their
                // callbacks read progressView and cashboxAdapter.
                dataLoad();
            }
        };
        builder.contentView(R.layout.web_cashbox_modal);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Fetches the list from the start. It does nothing when no server address is set.
     */
    private void dataLoad() {
        String serverUrl = appSettings.getString("serverUrl","");
        if(TextUtils.isEmpty(serverUrl)) {
        } else {
            cashboxAdapter.clear();
            // The adapter was just cleared, so this count is always 0 and the server is asked for
            // the first page.
            int last_count = cashboxAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            myClient.get(serverUrl+"cashflow/cashbox_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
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
                        // The "cashboxs" value is read as a string and parsed again as a JSON
                        // array. Each element string is then passed to the Cashbox constructor.
                        String listArrayStr = object.getString("cashboxs");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for(int i=0;i<listArray.length();i++) {
                                String objStr = listArray.getString(i);

                                Cashbox cashbox = new Cashbox(objStr);
                                // Rows are matched by uxid, so a cashbox returned twice, for
                                // example by overlapping pages, replaces the existing row instead
                                // of adding a duplicate.
                                if(cashboxAdapter.exists(cashbox.getUxid())) {
                                    cashboxAdapter.update(cashbox);
                                } else {
                                    cashboxAdapter.add(cashbox);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // If parsing fails partway through the array, the cashboxes already merged
                        // stay in the list.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure the spinner is hidden and the list keeps whatever it already
                    // shows.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Loads the next page without clearing. The offset is the number of rows already shown, so
     * after 20 rows the request sends last_count=20.
     */
    private void dataOlder() {
        String serverUrl = appSettings.getString("serverUrl","");
        if(TextUtils.isEmpty(serverUrl)) {
        } else {
            // Rows updated in place by the uxid merge do not raise the count. Only new rows move
            // the next offset forward.
            int last_count = cashboxAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", last_count);
            myClient.get(serverUrl+"cashflow/cashbox_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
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
                        String listArrayStr = object.getString("cashboxs");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        // An empty array adds nothing, so the count stays the same and later
                        // scrolls send the same offset again.
                        if(listArray.length() > 0) {
                            for(int i=0;i<listArray.length();i++) {
                                String objStr = listArray.getString(i);

                                Cashbox cashbox = new Cashbox(objStr);
                                if(cashboxAdapter.exists(cashbox.getUxid())) {
                                    cashboxAdapter.update(cashbox);
                                } else {
                                    cashboxAdapter.add(cashbox);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

}

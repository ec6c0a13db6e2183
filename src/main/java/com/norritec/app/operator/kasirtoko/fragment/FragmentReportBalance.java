/*
 * Fragment holding a single cashflow list that starts empty and is filled from the server. After
 * the view is created, load shows a Loading overlay for 500 ms and then POSTs to serverUrl plus
 * report/report_balance/ with no parameters. A successful response clears the list and refills it
 * through FragmentReportPeriod.addCashflows, which appends the totals row. Invalid JSON and
 * connection failures are reported with a toast. Nothing is requested when no serverUrl is stored.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportCashflowAdapter;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balance report screen: the balance of every cashbox (all money in, all money out and what is
 * left), with a "JUMLAH" row holding the totals.
 */
public class FragmentReportBalance extends Fragment {

    Context mContext;
    AppSettings appSettings;

    ProgressView progressView;
    ListView listViewCashflow;
    TransactionReportCashflowAdapter transactionReportCashflowAdapter;

    Loading loading;

    public FragmentReportBalance() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again in onCreateView, which is the value the loading code uses.
        mContext = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity();
        // Created anew for each view, and used by load and reportLoad.
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity()).setActionBarTitle("Laporan Saldo");

        View rootView = inflater.inflate(R.layout.web_fragment_report_balance, container, false);
        // The root view fills its container.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        listViewCashflow = (ListView) rootView.findViewById(R.id.listViewCashflow);
        // Starts empty and holds rows only after a successful response.
        transactionReportCashflowAdapter = new TransactionReportCashflowAdapter(mContext, R.layout.web_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflow.setAdapter(transactionReportCashflowAdapter);

        // The first and only load; the screen has no control that reloads it.
        load();

        return rootView;
    }

    private void load() {
        // new Handler() binds to the calling thread's looper; here that is the thread running
        // onCreateView. The request starts only after the 500 ms pause.
        loading.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loading.hide();
                reportLoad();
            }
        }, 500);
    }

    private void reportLoad() {
        String url = appSettings.getString("serverUrl", "");
        // With an empty serverUrl, no request is made and no message is shown.
        if (!TextUtils.isEmpty(url)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            // Sent empty, because the balance report takes no filter.
            RequestParams myParams = new RequestParams();
            myClient.post(url + "report/report_balance/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // Visible only while the request runs; both outcomes hide it again.
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The list is cleared before parsing, so a malformed response leaves it empty
                    // rather than showing old rows.
                    transactionReportCashflowAdapter.clear();

                    progressView.setVisibility(View.GONE);
                    // Decoded with the platform default charset.
                    String responseStr = new String(response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Data laporan tidak valid", Toast.LENGTH_LONG).show();
                    }

                    if (json != null) {
                        // A missing, malformed or empty "report_cashflows" array adds no rows at
                        // all, not even the totals row.
                        FragmentReportPeriod.addCashflows(json, transactionReportCashflowAdapter);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable error) {
                    // On failure the list keeps whatever rows it already had.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}

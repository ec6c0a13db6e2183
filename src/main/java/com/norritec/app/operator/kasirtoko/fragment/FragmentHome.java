/*
 * Shows a store home screen with a column chart of the server's chart entries and a list of
 * operator cash-flow records, both filled from one POST to the stored server URL. onCreateView
 * reads the saved login detail to set the action bar title, binds an empty list adapter and draws
 * a twelve-column placeholder chart through loadFirst. It then calls chartLoad, which waits 500 ms
 * on the shared handler before getData sends the request. On success the adapter is refilled and,
 * when the response carries chart entries, loadChart replaces the placeholder. onDestroy drops any
 * pending delayed call and cancels the request stored in requestHandle.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportOperatorCashflowAdapter;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {

    // [Data Records]

    private ColumnChartView chart;
    /**
     * Chart model shown by chart. loadFirst builds the placeholder and loadChart replaces it with
     * a new instance rather than changing the previous one in place.
     */
    private ColumnChartData data;
    /**
     * hasAxes, hasAxesNames and hasLabelForSelected are never reassigned in this class, so the
     * axis branches in loadFirst and loadChart always take the same path.
     */
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLabelForSelected = false;

    Context mContext;
    ProgressView progressView;
    ListView listViewCashflowOperator;
    TransactionReportOperatorCashflowAdapter transactionReportOperatorCashflowAdapter;

    /**
     * Starts as a default instance so getStoreName can be called in onCreateView even when no
     * login detail has been saved.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;

    /**
     * Main-thread handler that delays getData; its queue is cleared in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Holds the latest request so onDestroy can cancel it; it stays null until getData sends one.
     */
    private RequestHandle requestHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing every pending callback stops the delayed getData from starting after the
        // fragment is gone. The in-flight request is then cancelled, with interruption allowed.
        handler.removeCallbacksAndMessages(null);
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        appSettings = new AppSettings(mContext);

        // The string "false" marks that no login is saved; in that case the default LoginDetail
        // from the field initializer is kept.
        String loginDetailStr = appSettings.getString("login_detail", "false");

        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // The cast requires the host activity to be a PosActivity; any other host throws
        // ClassCastException here. A store name equal to the placeholder "NAMA TOKO" is replaced
        // by the generic title.
        if (loginDetail.getStoreName().equals("NAMA TOKO")) {
            ((PosActivity) getActivity())
                    .setActionBarTitle("KASIR TOKO");
        } else {
            ((PosActivity) getActivity())
                    .setActionBarTitle(loginDetail.getStoreName());
        }

        View rootView = inflater.inflate(R.layout.web_fragment_home, container, false);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = rootView.findViewById(R.id.progressView);
        chart = rootView.findViewById(R.id.chart);

        listViewCashflowOperator = rootView.findViewById(R.id.listViewCashflowOperator);
        // The adapter starts with an empty list and is cleared and refilled by each successful
        // response.
        transactionReportOperatorCashflowAdapter = new TransactionReportOperatorCashflowAdapter(mContext,
                R.layout.web_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflowOperator.setAdapter(transactionReportOperatorCashflowAdapter);

        // loadFirst runs before chartLoad so the chart already shows the placeholder while the
        // delayed request is pending.
        loadFirst();
        chartLoad();

        return rootView;
    }

    // [Charts]

    private void chartLoad() {
        // Shown at once, before the 500 ms delay, and hidden again by each branch of getData and
        // its response handler.
        progressView.setVisibility(View.VISIBLE);

        //delay 500 msec
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }, 500);
    }

    private void loadFirst() {
        int numSubcolumns = 1;
        int numColumns = 12;
        // One empty column per month, each with a single subcolumn.
        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values;
        for (int i = 0; i < numColumns; ++i) {

            values = new ArrayList<>();
            for (int j = 0; j < numSubcolumns; ++j) {
                values.add(new SubcolumnValue(0, ChartUtils.COLOR_GREEN));
            }

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(hasLabelForSelected);
            columns.add(column);
        }
        data = new ColumnChartData(columns);

        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);

            if (hasAxesNames) {
                List<AxisValue> bulanList = new ArrayList<>();
                for (int i = 0; i < numColumns; ++i) {
                    // Labels are zero-padded to two digits: index 0 gives "1", which becomes "01",
                    // while index 11 gives "12", which is left as is.
                    String lblBln = String.valueOf(i + 1);
                    if (lblBln.length() < 2) {
                        lblBln = "0" + lblBln;
                    }

                    AxisValue axisValue = new AxisValue(i);
                    axisValue.setLabel(lblBln);
                    bulanList.add(axisValue);
                }

                axisX.setValues(bulanList);
            }

            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }

        chart.setColumnChartData(data);
    }

    private void getData() {
        String serverUrl = appSettings.getString("serverUrl", "");

        // With no stored server URL no request is made, and the progress indicator shown by
        // chartLoad is hidden.
        if (!TextUtils.isEmpty(serverUrl)) {
            // A new client is created for each call, and params carries no fields.
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            // The endpoint path is appended directly, so serverUrl is expected to end with a
            // slash.
            requestHandle = myClient.post(serverUrl + "report/report_welcome/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    // The list is cleared before parsing, so a body that is not valid JSON leaves
                    // the list empty and the chart unchanged.
                    transactionReportOperatorCashflowAdapter.clear();

                    // Decoded with the platform default charset.
                    String responseStr = new String(response);

                    JSONObject responseJson;

                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        return;
                    }

                    // Cash flows and chart entries are parsed in separate try blocks. A missing or
                    // malformed "report_operator_cashflows" value skips only the list, and the
                    // chart is still processed.
                    try {
                        // getString on an array value yields its JSON text, which is parsed back
                        // into a JSONArray. Each element is likewise handed to Cashflow as a
                        // string.
                        String listArrayStr = responseJson.getString("report_operator_cashflows");

                        JSONArray cashflowArray = new JSONArray(listArrayStr);

                        if (cashflowArray.length() > 0) {
                            for (int i = 0; i < cashflowArray.length(); i++) {
                                String cashflowStr = cashflowArray.getString(i);

                                Cashflow cashflow = new Cashflow(cashflowStr);

                                transactionReportOperatorCashflowAdapter.add(cashflow);
                            }
                        }

                    } catch (JSONException ex) {
                    }

                    try {
                        String chartArrayStr = responseJson.getString("report_sell_chart_objs");

                        JSONArray chartArrayObj = new JSONArray(chartArrayStr);

                        // An empty or absent chart array keeps whatever chart is currently shown,
                        // normally the loadFirst placeholder.
                        if (chartArrayObj.length() > 0) {
                            loadChart(chartArrayObj);
                        }

                    } catch (JSONException ex) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Any HTTP error or connection failure ends here, and the list and chart keep
                    // their previous contents.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    private void loadChart(JSONArray chartArrayObj) {
        if (chartArrayObj.length() > 0) {
            int numSubcolumns = 1;
            int numColumns = chartArrayObj.length();
            // One column per chart entry, each with a single subcolumn.
            List<Column> columns = new ArrayList<>();

            for (int i = 0; i < numColumns; ++i) {
                List<SubcolumnValue> values;
                try {
                    // An element that cannot be read as a JSON object is logged and skipped; one
                    // lacking "day" or a numeric "value" is skipped silently. Either way no column
                    // is added for it.
                    String chartStrObj = chartArrayObj.getString(i);
                    JSONObject chartJson = new JSONObject(chartStrObj);

                    try {
                        String day = chartJson.getString("day");
                        double value = chartJson.getDouble("value");

                        values = new ArrayList<>();
                        for (int j = 0; j < numSubcolumns; ++j) {

                            // Values are scaled down by 10000 before plotting, so a value of
                            // 250000 becomes a bar of height 25.0.
                            SubcolumnValue subcolumnValue = new SubcolumnValue(
                                    (float) value / (float) 10000, Color.parseColor("#417c80")
                            );

                            subcolumnValue.setLabel(day);
                            values.add(subcolumnValue);
                        }

                        Column column = new Column(values);
                        column.setHasLabels(false);
                        column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                        columns.add(column);
                    } catch (JSONException ignore) {
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // If every entry was skipped, the previous chart data stays on screen.
            if (columns.size() > 0) {
                data = new ColumnChartData(columns);

                if (hasAxes) {
                    Axis axisX = new Axis();
                    Axis axisY = new Axis().setHasLines(true);

                    if (hasAxesNames) {
                        List<AxisValue> hariList = new ArrayList<>();
                        // This loop repeats the parsing checks of the column loop so that labels
                        // and columns skip the same entries. For entries A, then B with no value,
                        // then C, columns A and C sit at positions 0 and 1 and receive labels A
                        // and C at 0 and 1.
                        for (int i = 0; i < numColumns; ++i) {
                            try {
                                String chartStrObj = chartArrayObj.getString(i);
                                JSONObject chartJson = new JSONObject(chartStrObj);

                                try {
                                    String day = chartJson.getString("day");
                                    chartJson.getDouble("value");

                                    // The axis position is the entry's index in the column list
                                    // built above, so entries without a value are skipped here too.
                                    AxisValue axisValue = new AxisValue(hariList.size());
                                    axisValue.setLabel(day);
                                    hariList.add(axisValue);
                                } catch (JSONException ignore) {
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        axisX.setValues(hariList);
                    }

                    data.setAxisXBottom(axisX);
                    data.setAxisYLeft(axisY);
                } else {
                    data.setAxisXBottom(null);
                    data.setAxisYLeft(null);
                }

                chart.setColumnChartData(data);
            }
        }
    }
}

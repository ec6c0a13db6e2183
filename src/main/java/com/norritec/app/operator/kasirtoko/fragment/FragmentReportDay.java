package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportBuyAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportCashflowAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportProductAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportSellAdapter;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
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
 * Daily report screen. A date picker drives a single POST request, and each list is filled from
 * one key of the JSON response. The transaction lists hold the day's transactions, one row each,
 * labelled by transaction number.
 */
public class FragmentReportDay extends Fragment {

    Context mContext;
    AppSettings appSettings;

    ProgressView progressView;
    ListView
            listViewCashflow,
            listViewCartProduct,
            listViewSell,
            listViewRsell,
            listViewBuy,
            listViewRbuy;
    TransactionReportCashflowAdapter transactionReportCashflowAdapter;
    TransactionReportProductAdapter transactionReportProductAdapter;
    TransactionReportSellAdapter transactionReportSellAdapter;
    TransactionReportSellAdapter transactionReportRsellAdapter;
    TransactionReportBuyAdapter transactionReportBuyAdapter;
    TransactionReportBuyAdapter transactionReportRbuyAdapter;

    int mTimestamp = TimeFunc.getTimestamp();

    Loading loading;
    TextView txtProfit, txtOmset, txtCashIn, txtCashOut, txtProfitNeto;

    public FragmentReportDay() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity();
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        ((PosActivity) getActivity()).setActionBarTitle("Laporan Harian");

        View rootView = inflater.inflate(R.layout.web_fragment_report_day, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtProfit = (TextView) rootView.findViewById(R.id.txtProfit);
        txtOmset = (TextView) rootView.findViewById(R.id.txtOmset);
        txtCashIn = (TextView) rootView.findViewById(R.id.txtCashIn);
        txtCashOut = (TextView) rootView.findViewById(R.id.txtCashOut);
        txtProfitNeto = (TextView) rootView.findViewById(R.id.txtProfitNeto);

        final Button buttonTanggal = (Button) rootView.findViewById(R.id.buttonTanggal);
        buttonTanggal.setText(TimeFunc.getDate(mTimestamp));
        buttonTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDatePicker datePicker = new MyDatePicker(mContext);
                datePicker.open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp), TimeFunc.getYearInt(mTimestamp), new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int day, int month, int year) {
                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        mTimestamp = timestamp;
                        buttonTanggal.setText(TimeFunc.getDate(mTimestamp));
                        load(TimeFunc.getDate(mTimestamp));
                    }
                });
            }
        });

        listViewCashflow = (ListView) rootView.findViewById(R.id.listViewCashflow);
        transactionReportCashflowAdapter = new TransactionReportCashflowAdapter(mContext, R.layout.web_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflow.setAdapter(transactionReportCashflowAdapter);

        listViewCartProduct = (ListView) rootView.findViewById(R.id.listViewCartProduct);
        transactionReportProductAdapter = new TransactionReportProductAdapter(mContext, R.layout.web_transaction_report_product_adapter, new LinkedList<Cart>());
        listViewCartProduct.setAdapter(transactionReportProductAdapter);

        listViewSell = (ListView) rootView.findViewById(R.id.listViewSell);
        transactionReportSellAdapter = new TransactionReportSellAdapter(mContext, R.layout.web_transaction_report_sell_adapter, new LinkedList<Transaction>());
        listViewSell.setAdapter(transactionReportSellAdapter);

        listViewRsell = (ListView) rootView.findViewById(R.id.listViewRsell);
        transactionReportRsellAdapter = new TransactionReportSellAdapter(mContext, R.layout.web_transaction_report_sell_adapter, new LinkedList<Transaction>());
        listViewRsell.setAdapter(transactionReportRsellAdapter);

        listViewBuy = (ListView) rootView.findViewById(R.id.listViewBuy);
        transactionReportBuyAdapter = new TransactionReportBuyAdapter(mContext, R.layout.web_transaction_report_buy_adapter, new LinkedList<Transaction>());
        listViewBuy.setAdapter(transactionReportBuyAdapter);

        listViewRbuy = (ListView) rootView.findViewById(R.id.listViewRbuy);
        transactionReportRbuyAdapter = new TransactionReportBuyAdapter(mContext, R.layout.web_transaction_report_buy_adapter, new LinkedList<Transaction>());
        listViewRbuy.setAdapter(transactionReportRbuyAdapter);

        load(TimeFunc.getDate(mTimestamp));

        return rootView;
    }

    private void load(final String date) {
        loading.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loading.hide();
                reportLoad(date);
            }
        }, 500);
    }

    /**
     * Posts the chosen date to the server and rebuilds every report list and summary figure from
     * the JSON response.
     */
    private void reportLoad(String date) {
        String url = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(url)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            myParams.put("date", date);
            myClient.post(url + "report/report_day/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    transactionReportCashflowAdapter.clear();
                    transactionReportSellAdapter.clear();
                    transactionReportRsellAdapter.clear();
                    transactionReportBuyAdapter.clear();
                    transactionReportRbuyAdapter.clear();
                    transactionReportProductAdapter.clear();

                    txtProfit.setText("0");
                    txtOmset.setText("0");
                    txtCashIn.setText("0");
                    txtCashOut.setText("0");
                    txtProfitNeto.setText("0");

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        try {
                            String listOjb = json.getString("report_cashflows");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double
                                        methodTotalAll = 0,
                                        methodCashValueTotal = 0,
                                        methodOutTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Cashflow cashflow = new Cashflow(obj);
                                    methodTotalAll += cashflow.getIn();
                                    methodOutTotal += cashflow.getOut();
                                    methodCashValueTotal += cashflow.getValue();

                                    transactionReportCashflowAdapter.add(cashflow);
                                }
                                Cashflow cashflow = new Cashflow();
                                cashflow.setCashboxName("JUMLAH");
                                cashflow.setIn(methodTotalAll);
                                cashflow.setOut(methodOutTotal);
                                cashflow.setValue(methodCashValueTotal);
                                transactionReportCashflowAdapter.add(cashflow);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            String listOjb = json.getString("report_sell_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double
                                        sellProfitTotal = 0,
                                        sellTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    sellProfitTotal += transaction.getProfit();
                                    sellTotal += transaction.getTotal();
                                    // The row shows the date field, so it carries the number.
                                    transaction.setDate(transaction.getNumber());
                                    transactionReportSellAdapter.add(transaction);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setDate("JUMLAH");
                                transaction.setType("SELL");
                                transaction.setProfit(sellProfitTotal);
                                transaction.setTotal(sellTotal);
                                transactionReportSellAdapter.add(transaction);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            String listOjb = json.getString("report_rsell_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double
                                        rsellProfitTotal = 0,
                                        rsellTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    rsellProfitTotal += transaction.getProfit();
                                    rsellTotal += transaction.getTotal();
                                    transaction.setDate(transaction.getNumber());
                                    transactionReportRsellAdapter.add(transaction);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setDate("JUMLAH");
                                transaction.setType("RSELL");
                                transaction.setProfit(rsellProfitTotal);
                                transaction.setTotal(rsellTotal);
                                transactionReportRsellAdapter.add(transaction);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            String listOjb = json.getString("report_buy_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double buyTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    buyTotal += transaction.getTotal();
                                    transaction.setDate(transaction.getNumber());
                                    transactionReportBuyAdapter.add(transaction);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setDate("JUMLAH");
                                transaction.setType("BUY");
                                transaction.setTotal(buyTotal);
                                transactionReportBuyAdapter.add(transaction);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            String listOjb = json.getString("report_rbuy_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double rbuyTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    rbuyTotal += transaction.getTotal();
                                    transaction.setDate(transaction.getNumber());
                                    transactionReportRbuyAdapter.add(transaction);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setDate("JUMLAH");
                                transaction.setType("RBUY");
                                transaction.setTotal(rbuyTotal);
                                transactionReportRbuyAdapter.add(transaction);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            String listOjb = json.getString("report_product_ratings");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String obj = jsonArray.getString(i);
                                Cart cart = new Cart(obj);
                                transactionReportProductAdapter.add(cart);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            txtProfit.setText(StringFunc.toStrUSD(json.getDouble("transaction_profit")));
                        } catch (JSONException e) {
                        }

                        try {
                            txtOmset.setText(StringFunc.toStrUSD(json.getDouble("transaction_total")));
                        } catch (JSONException e) {
                        }

                        try {
                            txtCashIn.setText(StringFunc.toStrUSD(json.getDouble("report_cashflow_cashin")));
                        } catch (JSONException e) {
                        }

                        try {
                            txtCashOut.setText(StringFunc.toStrUSD(json.getDouble("report_cashflow_cashout")));
                        } catch (JSONException e) {
                        }

                        try {
                            txtProfitNeto.setText(StringFunc.toStrUSD(json.getDouble("report_profit_neto")));
                        } catch (JSONException e) {
                        }
                    }

                    setListViewHeightBasedOnChildren(listViewCashflow);
                    setListViewHeightBasedOnChildren(listViewSell);
                    setListViewHeightBasedOnChildren(listViewRsell);
                    setListViewHeightBasedOnChildren(listViewBuy);
                    setListViewHeightBasedOnChildren(listViewRbuy);
                    setListViewHeightBasedOnChildren(listViewCartProduct);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable error) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // Sizes the list to the total height of its rows so it shows every row without scrolling.
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            if (view instanceof ViewGroup)
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}

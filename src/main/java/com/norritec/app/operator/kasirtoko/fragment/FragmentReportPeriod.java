/*
 * Base for report screens that pick a period and fill six lists and five summary figures from one
 * JSON response. onCreateView inflates the subclass layout, binds the figures, lets the subclass
 * bindPicker, creates every list with an empty adapter, then calls the subclass load. Each
 * subclass load builds its parameters and calls load(path, params, rowDate), which waits 500 ms
 * behind a Loading overlay and then runs reportLoad. On success, reportLoad resets all lists and
 * figures, refills them from the response and resizes the lists. The adapters must exist before
 * any load runs, which the order in onCreateView ensures.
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
import android.widget.ArrayAdapter;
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
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import static com.norritec.app.operator.kasirtoko.fragment.FragmentReportYear.setListViewHeightBasedOnChildren;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The daily and monthly report screens: a picker (in the subclass) drives a single POST request,
 * and each list is filled from one key of the JSON response.
 */
public abstract class FragmentReportPeriod extends Fragment {

    /** What a transaction row of one request shows in its date field. */
    interface RowDate {
        /**
         * Called on each parsed transaction before it is added, and its result replaces the
         * transaction's date.
         */
        String of(Transaction transaction);
    }

    Context mContext;
    AppSettings appSettings;

    ProgressView progressView;
    /**
     * One list per report section, each paired with the adapter of the same suffix below.
     */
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
    /**
     * Return sales reuse the sell adapter class and row layout, and return purchases reuse the buy
     * ones.
     */
    TransactionReportSellAdapter transactionReportRsellAdapter;
    TransactionReportBuyAdapter transactionReportBuyAdapter;
    TransactionReportBuyAdapter transactionReportRbuyAdapter;

    Loading loading;
    /**
     * Summary figures, reset to "0" on every successful response before being filled.
     */
    TextView txtProfit, txtOmset, txtCashIn, txtCashOut, txtProfitNeto;

    // Action bar title and screen layout of the subclass.
    final String title;
    final int layout;

    /**
     * Subclasses pass their action bar title and layout. The layout must contain every id looked
     * up in onCreateView.
     */
    FragmentReportPeriod(String title, int layout) {
        this.title = title;
        this.layout = layout;
    }

    /** Sets up the period buttons of the screen. */
    abstract void bindPicker(View rootView);

    /** Loads the report of the picked period. */
    abstract void load();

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

        ((PosActivity) getActivity()).setActionBarTitle(title);

        View rootView = inflater.inflate(layout, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtProfit = (TextView) rootView.findViewById(R.id.txtProfit);
        txtOmset = (TextView) rootView.findViewById(R.id.txtOmset);
        txtCashIn = (TextView) rootView.findViewById(R.id.txtCashIn);
        txtCashOut = (TextView) rootView.findViewById(R.id.txtCashOut);
        txtProfitNeto = (TextView) rootView.findViewById(R.id.txtProfitNeto);

        // Runs before the adapters below exist. This works because both pickers call load only
        // from later clicks.
        bindPicker(rootView);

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

        // First load, for the period the subclass starts with.
        load();

        return rootView;
    }

    void load(final String path, final RequestParams params, final RowDate rowDate) {
        // Each call queues its own delayed request, so two quick picks send two requests. Each
        // response clears and refills the lists, so whichever response arrives last is what shows.
        loading.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loading.hide();
                // path, params and rowDate are captured per call, so a queued request keeps its
                // own period.
                reportLoad(path, params, rowDate);
            }
        }, 500);
    }

    /**
     * Posts the picked period to the server and rebuilds every report list and summary figure from
     * the JSON response.
     */
    private void reportLoad(String path, RequestParams myParams, final RowDate rowDate) {
        String url = appSettings.getString("serverUrl", "");
        // With no serverUrl stored, nothing is requested and the lists keep their current rows.
        if (!TextUtils.isEmpty(url)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            myClient.post(url + path, myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Everything is cleared and zeroed first, so a response that is malformed or
                    // lacks some keys never leaves figures from an earlier period on screen.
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
                        // Each section is parsed on its own, so a missing or bad key only leaves
                        // that section empty while the others still fill.
                        addCashflows(json, transactionReportCashflowAdapter);

                        // Sales and sales returns total their profit as well; purchases and
                        // purchase returns total only the amount.
                        addTransactions(json, "report_sell_values", "SELL", true, transactionReportSellAdapter, rowDate);
                        addTransactions(json, "report_rsell_values", "RSELL", true, transactionReportRsellAdapter, rowDate);
                        addTransactions(json, "report_buy_values", "BUY", false, transactionReportBuyAdapter, rowDate);
                        addTransactions(json, "report_rbuy_values", "RBUY", false, transactionReportRbuyAdapter, rowDate);

                        try {
                            // The value is read as text and parsed again as an array. A parse
                            // error stops the loop, but rows added before it stay. This list gets
                            // no totals row.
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
                            // Each figure has its own try, so a missing or non-numeric value keeps
                            // its "0" without stopping the rest. Values are formatted with
                            // StringFunc.toStrUSD.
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

                    // Runs after every successful response, including one whose JSON failed to
                    // parse, so the list sizes follow the rows just cleared or added.
                    setListViewHeightBasedOnChildren(listViewCashflow);
                    setListViewHeightBasedOnChildren(listViewSell);
                    setListViewHeightBasedOnChildren(listViewRsell);
                    setListViewHeightBasedOnChildren(listViewBuy);
                    setListViewHeightBasedOnChildren(listViewRbuy);
                    setListViewHeightBasedOnChildren(listViewCartProduct);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable error) {
                    // On failure, the lists and figures from the previous load stay as they were.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fills a cashflow list from "report_cashflows", then a "JUMLAH" row with the totals; the
     * balance report uses it too.
     */
    static void addCashflows(JSONObject json, ArrayAdapter<Cashflow> adapter) {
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

                    // Rows are added as they parse, so an error partway through keeps the earlier
                    // rows but drops the totals row.
                    adapter.add(cashflow);
                }
                Cashflow cashflow = new Cashflow();
                cashflow.setCashboxName("JUMLAH");
                cashflow.setIn(methodTotalAll);
                cashflow.setOut(methodOutTotal);
                cashflow.setValue(methodCashValueTotal);
                adapter.add(cashflow);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Fills one transaction list from the array under key, each row showing rowDate in its date
     * field, then a "JUMLAH" row of the given type with the total (and, where profit, the profit).
     */
    private void addTransactions(JSONObject json, String key, String type, boolean profit, ArrayAdapter<Transaction> adapter, RowDate rowDate) {
        try {
            String listOjb = json.getString(key);
            JSONArray jsonArray = new JSONArray(listOjb);
            if (jsonArray.length() > 0) {

                double
                        profitTotal = 0,
                        total = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    String obj = jsonArray.getString(i);
                    Transaction transaction = new Transaction(obj);
                    if (profit)
                        profitTotal += transaction.getProfit();
                    total += transaction.getTotal();
                    // The row shows the date field, so it carries the row's label.
                    transaction.setDate(rowDate.of(transaction));
                    adapter.add(transaction);
                }

                Transaction transaction = new Transaction();
                // The totals row is marked through the date field, the same field that holds the
                // label on the other rows.
                transaction.setDate("JUMLAH");
                transaction.setType(type);
                if (profit)
                    transaction.setProfit(profitTotal);
                transaction.setTotal(total);
                adapter.add(transaction);
            }
        } catch (JSONException e) {
        }
    }

}

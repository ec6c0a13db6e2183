/*
 * Shows a yearly sales report screen whose rows and totals come from a server. onCreateView reads
 * stored settings, gives each of ten lists an empty adapter, and calls load with the year held in
 * mTahun. Picking a year from the button also calls load. load waits briefly, then reportLoad
 * posts the year to the server. The success handler clears every adapter, fills each list from its
 * own JSON section with a "JUMLAH" total row where one applies, sets the summary text views, and
 * sizes every list to its full content height so the lists show all rows without scrolling their
 * own content.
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
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportBuyAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportCashflowAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportCustomerAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportOperatorCashflowAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportProductAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportSellAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportSupplierAdapter;
import com.norritec.app.operator.kasirtoko.adapter.TransactionReportTaxAdapter;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.Select;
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
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment owns its own views and adapters. Its only network state is the year in mTahun, which
 * is read again on each load.
 */
public class FragmentReportYear extends Fragment {

    Context mContext;
    AppSettings appSettings;
    /**
     * Starts as an empty LoginDetail from the constructor and is replaced only when onCreateView
     * finds stored login details.
     */
    LoginDetail loginDetail;

    /**
     * Made visible when the HTTP request starts and hidden again on success or failure.
     */
    ProgressView progressView;
    ListView
            listViewCashflow,
            listViewCashflowOperator,
            listViewCartProduct,
            listViewSell,
            listViewRsell,
            listViewBuy,
            listViewRbuy,
            listViewCustomer,
            listViewSupplier,
            listViewTax;
    /**
     * Each adapter is bound to exactly one list in onCreateView. The success handler clears and
     * refills them, so every adapter must exist before the first response comes back.
     */
    TransactionReportCashflowAdapter transactionReportCashflowAdapter;
    TransactionReportOperatorCashflowAdapter transactionReportOperatorCashflowAdapter;
    TransactionReportProductAdapter transactionReportProductAdapter;
    TransactionReportSellAdapter transactionReportSellAdapter;
    /**
     * Return-sale rows reuse the sell adapter class and row layout.
     */
    TransactionReportSellAdapter transactionReportRsellAdapter;
    TransactionReportBuyAdapter transactionReportBuyAdapter;
    /**
     * Return-purchase rows reuse the buy adapter class and row layout.
     */
    TransactionReportBuyAdapter transactionReportRbuyAdapter;
    TransactionReportTaxAdapter transactionReportTaxAdapter;
    TransactionReportCustomerAdapter transactionReportCustomerAdapter;
    TransactionReportSupplierAdapter transactionReportSupplierAdapter;

    /**
     * Set to the current year from TimeFunc.getYear when the fragment is built. After that it
     * changes only through the year picker, and it is the value sent as the request's year
     * parameter.
     */
    String mTahun = TimeFunc.getYear();

    Loading loading;
    /**
     * txtProfit and txtOmset are reset to "0" on each successful response. The other three keep
     * their last text unless the response has their key.
     */
    TextView txtProfit, txtOmset, txtCashIn, txtCashOut, txtProfitNeto;

    /**
     * Gives loginDetail a non-null value before any stored details are read.
     */
    public FragmentReportYear() {
        loginDetail = new LoginDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and set again in onCreateView, so mContext refers to the current activity
        // before any views or adapters are built.
        mContext = this.getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks the host activity to include this fragment in options-menu callbacks.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Loading dialog, settings and every adapter below take this context, so it must be
        // set before any of them is created.
        mContext = this.getActivity();
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        // The string "false" is both the default for a missing key and the marker for no saved
        // login. Only a different stored string is parsed into a LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Laporan Tahunan");

        // Inflated with attachToRoot false, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.web_fragment_report_year, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtProfit = (TextView) rootView.findViewById(R.id.txtProfit);
        txtOmset = (TextView) rootView.findViewById(R.id.txtOmset);
        txtCashIn = (TextView) rootView.findViewById(R.id.txtCashIn);
        txtCashOut = (TextView) rootView.findViewById(R.id.txtCashOut);
        txtProfitNeto = (TextView) rootView.findViewById(R.id.txtProfitNeto);

        // Declared final so the click listener and the select callback can update its text after a
        // new year is chosen.
        final Button buttonTahun = (Button) rootView.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // The picker entries use each year string as both the value and the title, so the
                // chosen value can be stored directly in mTahun.
                List<String> listTahun = TimeFunc.tahunList(10);
                for (int i = 0; i < listTahun.size(); i++) {
                    String tahun = listTahun.get(i);
                    listViewAdapter.add(new ListViewItem.Builder(mContext).value(tahun).title(tahun).build());
                }

                // mTahun is passed as the current value. The callback runs only when the user
                // picks an item.
                new Select(mContext).open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        // The new year is stored before load is called, so the request and any
                        // later picker both use the chosen year.
                        mTahun = listViewItem.getValue().toString();
                        buttonTahun.setText(listViewItem.getTitle());
                        load(mTahun);
                    }
                });
            }
        });

        // Each list follows the same steps: find it in the layout, create its adapter over an
        // empty LinkedList, and attach the adapter. The lists are empty until reportLoad's success
        // handler fills them.
        listViewCashflow = (ListView) rootView.findViewById(R.id.listViewCashflow);
        transactionReportCashflowAdapter = new TransactionReportCashflowAdapter(mContext, R.layout.web_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflow.setAdapter(transactionReportCashflowAdapter);

        listViewCashflowOperator = (ListView) rootView.findViewById(R.id.listViewCashflowOperator);
        transactionReportOperatorCashflowAdapter = new TransactionReportOperatorCashflowAdapter(mContext, R.layout.web_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflowOperator.setAdapter(transactionReportOperatorCashflowAdapter);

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

        listViewTax = (ListView) rootView.findViewById(R.id.listViewTax);
        transactionReportTaxAdapter = new TransactionReportTaxAdapter(mContext, R.layout.web_transaction_report_tax_adapter, new LinkedList<Transaction>());
        listViewTax.setAdapter(transactionReportTaxAdapter);

        listViewCustomer = (ListView) rootView.findViewById(R.id.listViewCustomer);
        transactionReportCustomerAdapter = new TransactionReportCustomerAdapter(mContext, R.layout.web_transaction_report_customer_adapter, new LinkedList<Transaction>());
        listViewCustomer.setAdapter(transactionReportCustomerAdapter);

        listViewSupplier = (ListView) rootView.findViewById(R.id.listViewSupplier);
        transactionReportSupplierAdapter = new TransactionReportSupplierAdapter(mContext, R.layout.web_transaction_report_supplier_adapter, new LinkedList<Transaction>());
        listViewSupplier.setAdapter(transactionReportSupplierAdapter);

        // Loads the year in mTahun each time the view is created, so a recreated view shows the
        // last chosen year and not only the current one.
        load(mTahun);

        return rootView;
    }

    /**
     * Shows the Loading dialog, then uses a Handler on the calling thread (the UI thread here) to
     * hide it after 500 ms and start the request. From that point the request's own progressView
     * shows progress.
     */
    private void load(final String year) {
        loading.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loading.hide();
                reportLoad(year);
            }
        }, 500);
    }

    private void reportLoad(String year) {
        // With no stored serverUrl the method returns without a request or any message, and the
        // lists keep their current contents.
        String url = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(url)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();
            // The year is sent as the POST form field "year", for example "2023" when that year is
            // chosen.
            myParams.put("year", year);
            // The path is appended directly, so the stored serverUrl must end with "/" for the two
            // parts to join into one path. Callbacks from this handler are used to update views,
            // so they must run on the UI thread.
            myClient.post(url + "report/report_year/", myParams, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // Shown before the response arrives and hidden in both onSuccess and
                    // onFailure.
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Clearing every adapter first means a new year replaces the rows instead of
                    // adding to the previous year's rows. If the response cannot be parsed, the
                    // lists stay empty.
                    transactionReportCashflowAdapter.clear();
                    transactionReportOperatorCashflowAdapter.clear();
                    transactionReportSellAdapter.clear();
                    transactionReportRsellAdapter.clear();
                    transactionReportBuyAdapter.clear();
                    transactionReportRbuyAdapter.clear();
                    transactionReportTaxAdapter.clear();
                    transactionReportCustomerAdapter.clear();
                    transactionReportSupplierAdapter.clear();
                    transactionReportProductAdapter.clear();

                    txtProfit.setText("0");
                    txtOmset.setText("0");

                    progressView.setVisibility(View.GONE);
                    // Decoded with the platform default charset.
                    String responseStr = new String(response);

                    JSONObject json = null;
                    // If parsing fails, json stays null. The user sees a toast, every section is
                    // skipped, and the lists are still resized, now empty.
                    try {
                        json = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Data laporan tidak valid", Toast.LENGTH_LONG).show();
                    }

                    if (json != null) {
                        try {
                            // Each section has its own try block. A missing or malformed key skips
                            // only that section, and the sections after it are still read. The
                            // value is read as text and then parsed again as an array.
                            String listOjb = json.getString("report_cashflows");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            // The "JUMLAH" total row is added only when at least one cashflow
                            // exists, so an empty array leaves the list empty.
                            if (jsonArray.length() > 0) {

                                // Sums over all rows. For example, rows of (in 100, out 40, value
                                // 60) and (in 50, out 0, value 50) give a total row of in 150, out
                                // 40, value 110.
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
                            // Operator cashflows are listed as received, with no total row.
                            String listOjb = json.getString("report_operator_cashflows");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Cashflow cashflow = new Cashflow(obj);
                                    transactionReportOperatorCashflowAdapter.add(cashflow);
                                }
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            // Month rows for sales. Profit and total are summed, and each row's
                            // date is replaced by the label TimeFunc.numberToBulan gives for its
                            // month number.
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
                                    transaction.setDate(TimeFunc.numberToBulan(transaction.getMonth()));
                                    transactionReportSellAdapter.add(transaction);
                                }

                                // The total row has no month. "JUMLAH" takes the date's place as
                                // its label, and the type is "SELL".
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
                            // Handled the same way as sales, with type "RSELL" on the total row.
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
                                    transaction.setDate(TimeFunc.numberToBulan(transaction.getMonth()));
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
                            // Purchases sum only the total field, so the total row has no profit
                            // value.
                            String listOjb = json.getString("report_buy_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double buyTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    buyTotal += transaction.getTotal();
                                    transaction.setDate(TimeFunc.numberToBulan(transaction.getMonth()));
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
                            // Handled the same way as purchases, summing the total field.
                            String listOjb = json.getString("report_rbuy_values");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double rbuyTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    rbuyTotal += transaction.getTotal();
                                    transaction.setDate(TimeFunc.numberToBulan(transaction.getMonth()));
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
                            // Sums getTaxValue over the month rows. The total row carries only
                            // that sum.
                            String listOjb = json.getString("report_taxs");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {

                                double ppnTotal = 0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    ppnTotal += transaction.getTaxValue();
                                    transaction.setDate(TimeFunc.numberToBulan(transaction.getMonth()));
                                    transactionReportTaxAdapter.add(transaction);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setDate("JUMLAH");
                                transaction.setType("RBUY");
                                transaction.setTaxValue(ppnTotal);
                                transactionReportTaxAdapter.add(transaction);
                            }
                        } catch (JSONException e) {
                        }

                        try {
                            // Customer, supplier and product sections add rows as received, with
                            // no total and no month relabeling. Product rows are parsed as Cart
                            // objects.
                            String listOjb = json.getString("report_customer_ratings");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    transactionReportCustomerAdapter.add(transaction);
                                }
                            }
                        } catch (JSONException e) {

                        }

                        try {
                            String listOjb = json.getString("report_supplier_ratings");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Transaction transaction = new Transaction(obj);
                                    transactionReportSupplierAdapter.add(transaction);
                                }
                            }
                        } catch (JSONException e) {

                        }

                        try {
                            String listOjb = json.getString("report_product_ratings");
                            JSONArray jsonArray = new JSONArray(listOjb);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String obj = jsonArray.getString(i);
                                    Cart cart = new Cart(obj);
                                    transactionReportProductAdapter.add(cart);
                                }
                            }
                        } catch (JSONException e) {

                        }

                        try {
                            // getDouble throws if the key is missing or not numeric. The catch
                            // then leaves the text that was there before. For profit and omset
                            // that is the "0" set above.
                            double transaction_profit = json.getDouble("transaction_profit");
                            txtProfit.setText(StringFunc.toStrUSD(transaction_profit));
                        } catch (JSONException e) {

                        }

                        try {
                            double transaction_total = json.getDouble("transaction_total");
                            txtOmset.setText(StringFunc.toStrUSD(transaction_total));
                        } catch (JSONException e) {

                        }

                        try {
                            // Cash in, cash out and net profit are not reset above, so a missing
                            // key leaves the previous year's figure on screen.
                            double report_cashflow_cashin = json.getDouble("report_cashflow_cashin");
                            txtCashIn.setText(StringFunc.toStrUSD(report_cashflow_cashin));
                        } catch (JSONException e) {

                        }

                        try {
                            double report_cashflow_cashout = json.getDouble("report_cashflow_cashout");
                            txtCashOut.setText(StringFunc.toStrUSD(report_cashflow_cashout));
                        } catch (JSONException e) {

                        }

                        try {
                            double report_profit_neto = json.getDouble("report_profit_neto");
                            txtProfitNeto.setText(StringFunc.toStrUSD(report_profit_neto));
                        } catch (JSONException e) {

                        }
                    }

                    // Runs even when the JSON could not be parsed, so lists cleared above shrink
                    // back to their padding height.
                    setListViewHeightBasedOnChildren(listViewCashflow);
                    setListViewHeightBasedOnChildren(listViewCashflowOperator);
                    setListViewHeightBasedOnChildren(listViewSell);
                    setListViewHeightBasedOnChildren(listViewRsell);
                    setListViewHeightBasedOnChildren(listViewBuy);
                    setListViewHeightBasedOnChildren(listViewRbuy);
                    setListViewHeightBasedOnChildren(listViewTax);
                    setListViewHeightBasedOnChildren(listViewCustomer);
                    setListViewHeightBasedOnChildren(listViewSupplier);
                    setListViewHeightBasedOnChildren(listViewCartProduct);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable error) {
                    // Adapters and text views are left unchanged, so the previous report stays
                    // visible with a toast.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // Sizes the list to the total height of its rows so it shows every row without scrolling.
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Without an adapter there are no rows to measure, so the height is left as it is.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Starts from the list's vertical padding, so an empty adapter gives a height of top plus
        // bottom padding.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row view for each position, used
            // only for measuring.
            View view = listAdapter.getView(i, null, listView);
            if (view instanceof ViewGroup)
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // An UNSPECIFIED spec lets each row report the height its content wants rather than a
            // height limited by the list.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        // Relies on the list already having layout params, as it does after being inflated into
        // the fragment's layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, and none when there are no rows. For
        // example, three 40 px rows, 8 px padding top and bottom, and a 1 px divider give 16 + 120
        // + 2 = 138 px.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}

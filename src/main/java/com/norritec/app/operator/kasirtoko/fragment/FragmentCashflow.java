/*
 * Shows a server-loaded list of cash-flow entries with in, out and balance totals, optionally
 * filtered by a cashbox picked from a modal. onCreateView builds the views and starts an
 * unfiltered full load. Picking a cashbox starts a filtered full load, and scrolling down appends
 * an older page using the same filter as the current list. Full loads raise requestSeq and
 * older-page loads capture it, so any response from before the latest full load is dropped.
 * Tapping a row opens a popup whose choice goes to cashflowOption, which either opens the linked
 * transaction screen or deletes the entry after two confirmations and a rights check, then reloads
 * the list.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.CashflowAdapter;
import com.norritec.app.operator.kasirtoko.controller.CashboxSelectModal;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.Cashflow;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCashflow extends Fragment {
    Context mContext;
    AppSettings appSettings;
    /**
     * Holds a default object from the constructor until onCreateView replaces it with the stored
     * login; its delete right decides whether cashflowOption may send a delete.
     */
    LoginDetail loginDetail;
    CashflowAdapter cashflowAdapter;
    /**
     * One indicator shared by every request in this fragment, so overlapping requests each show
     * and hide the same view.
     */
    ProgressView progressView;

    TextView txtCashflowIn;
    TextView txtCashflowOut;
    TextView txtCashflowBalance;
    /**
     * An empty string means no cashbox filter. Scrolling and the reload after a delete use this
     * value to choose between the filtered and unfiltered load methods.
     */
    String mCashboxUxid;
    String mCashboxName;
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Starting with empty strings rather than null lets TextUtils.isEmpty treat the fragment as
     * unfiltered until a cashbox is chosen, and loginDetail is non-null even when no login is
     * stored.
     */
    public FragmentCashflow() {
        mCashboxUxid = "";
        mCashboxName = "";
        loginDetail = new LoginDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // "false" is the default returned when nothing is stored, so it works as a not-stored
        // marker; only a stored value replaces the default LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // The cast requires the host activity to be a PosActivity; any other host throws
        // ClassCastException here.
        PosActivity posActivity = ((PosActivity) getActivity());
        posActivity.setActionBarTitle("Arus Uang");

        final View rootView = inflater.inflate(R.layout.web_fragment_cashflow, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtCashflowIn = (TextView) rootView.findViewById(R.id.txtCashflowIn);
        txtCashflowOut = (TextView) rootView.findViewById(R.id.txtCashflowOut);
        txtCashflowBalance = (TextView) rootView.findViewById(R.id.txtCashflowBalance);

        final Button buttonCashbox = (Button) rootView.findViewById(R.id.buttonCashbox);
        buttonCashbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CashboxSelectModal cashboxSelectModal = new CashboxSelectModal(mContext);
                cashboxSelectModal.open(new CashboxSelectModal.OnSelect() {
                    @Override
                    public void onClick(Cashbox cashbox) {
                        buttonCashbox.setText(cashbox.getName());
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                        cashflowLoad(mCashboxUxid);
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
                // The page request must use the same filter as the current list, or rows from
                // another set would be appended. For example, after cashbox "A" is chosen,
                // mCashboxUxid is non-empty and the filtered overload sends cashbox_uxid with the
                // page request.
                if(TextUtils.isEmpty(mCashboxUxid)) {
                    cashflowLoadOlder();
                }else{
                    cashflowLoadOlder(mCashboxUxid);
                }
            }
        });

        // The adapter starts empty and is filled only by the load callbacks below.
        cashflowAdapter = new CashflowAdapter(mContext, R.layout.web_cashflow_adapter, new LinkedList<Cashflow>());
        listView.setAdapter(cashflowAdapter);

        // Option #1
        final MyPopup myPopupOption1 = new MyPopup(mContext);
        // actionId is used as the adapter position. The row click listener below builds each
        // MyPopupItem with the tapped row's position, and that position is what this listener
        // reads back.
        myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                final Cashflow cashflow = cashflowAdapter.getItem(actionId);

                cashflowOption(cashflow, value);
            }
        });

        // Option #2
        final MyPopup myPopupOption2 = new MyPopup(mContext);
        myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                final Cashflow cashflow = cashflowAdapter.getItem(actionId);

                cashflowOption(cashflow, value);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cashflow cashflow = cashflowAdapter.getItem(position);
                // Option #1
                if(cashflow.getType().equals("SELL") || cashflow.getType().equals("RSELL") || cashflow.getType().equals("BUY") || cashflow.getType().equals("RBUY")) {
                    myPopupOption1.clear();

                    MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Lihat Transaksi");
                    myPopupOption1.addMyPopupItem(optionOpen);
                    MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus");
                    myPopupOption1.addMyPopupItem(optionDelete);
                    myPopupOption1.show(view);
                }
                // Option #2
                else {
                    myPopupOption2.clear();

                    MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus");
                    myPopupOption2.addMyPopupItem(optionDelete);
                    myPopupOption2.show(view);
                }
            }
        });

        // The first load is always unfiltered because no cashbox has been picked yet.
        cashflowLoad();
        return rootView;
    }

    /**
     * Full reload of the unfiltered list. It sends last_count 0 and no cashbox_uxid, and on
     * success it replaces the list and the three totals. Nothing is sent when serverUrl is empty.
     * It claims a new sequence number before posting, so an earlier full load, and any older-page
     * request made before this one, is ignored if it answers later.
     */
    private void cashflowLoad() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "cashflow/cashflow_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Checked before clearing, so a superseded response cannot wipe the list.
                    // Example: request 1 is sent, then request 2 (requestSeq 2). Request 2 answers
                    // and fills the list. Request 1 then arrives, 1 != 2, and it returns without
                    // touching the list.
                    if(seq != requestSeq) {
                        return;
                    }
                    // The list is cleared before parsing, so a body that is not valid JSON leaves
                    // an empty list while the totals keep their previous text.
                    cashflowAdapter.clear();
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try { responseJson = new JSONObject(responseStr);} catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Cashflows
                    try {
                        // If "cashflows" is missing or not an array, the whole list block is
                        // skipped. If a later entry fails to parse, the entries before it stay
                        // added.
                        String listArrayStr = responseJson.getString("cashflows");
                        JSONArray cashflowArray = new JSONArray(listArrayStr);
                        if(cashflowArray.length() > 0) {
                            for (int i = 0; i < cashflowArray.length(); i++) {
                                String cashflowStr = cashflowArray.getString(i);
                                Cashflow cashflow = new Cashflow(cashflowStr);

                                // When a uxid already exists in the adapter, the row is updated in
                                // place instead of added, so an entry repeated in a response is
                                // listed once.
                                if (cashflowAdapter.exists(cashflow.getUxid())) {
                                    cashflowAdapter.update(cashflow);
                                }else{
                                    cashflowAdapter.add(cashflow);
                                }
                            }
                        }
                    }catch (JSONException e) {}

                    // Cashflow in
                    try {
                        // Each total is parsed in its own try. getDouble throws JSONException when
                        // the key is missing or not numeric, which leaves that label's previous
                        // text while the other totals still update.
                        double cashflow_in = responseJson.getDouble("cashflow_in");
                        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow_in));
                    }catch (JSONException e) {}

                    // Cashflow out
                    try {
                        double cashflow_out = responseJson.getDouble("cashflow_out");
                        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow_out));
                    }catch (JSONException e) {}

                    // Cashflow balance
                    try {
                        double cashflow_balance = responseJson.getDouble("cashflow_balance");
                        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow_balance));
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Only the unfiltered full load shows a connection-failed toast. The other
                    // loads only hide the progress view on failure.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Appends the next unfiltered page. last_count is the number of rows already held; for
     * example, 20 rows shown sends last_count 20. The current requestSeq is captured without
     * raising it, so several page loads can share one number and all be accepted, while a full
     * load started meanwhile voids them.
     */
    private void cashflowLoadOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = cashflowAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "cashflow/cashflow_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Here the progress view is hidden before the staleness check, so even a
                    // dropped page response hides it. Example: a page captures seq 3, the user
                    // then picks a cashbox (requestSeq becomes 4), and the page's answer is
                    // discarded.
                    progressView.setVisibility(View.GONE);
                    if(seq != requestSeq) {
                        return;
                    }
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try { responseJson = new JSONObject(responseStr);} catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Cashflows
                    try {
                        // No clear here: new uxids are appended after the rows already shown, and
                        // known ones are updated in place. The totals below are replaced by the
                        // server's values.
                        String listArrayStr = responseJson.getString("cashflows");
                        JSONArray cashflowArray = new JSONArray(listArrayStr);
                        if(cashflowArray.length() > 0) {
                            for (int i = 0; i < cashflowArray.length(); i++) {
                                String cashflowStr = cashflowArray.getString(i);

                                Cashflow cashflow = new Cashflow(cashflowStr);
                                if (cashflowAdapter.exists(cashflow.getUxid())) {
                                    cashflowAdapter.update(cashflow);
                                }else{
                                    cashflowAdapter.add(cashflow);
                                }
                            }
                        }
                    }catch (JSONException e) {}

                    // Cashflow in
                    try {
                        double cashflow_in = responseJson.getDouble("cashflow_in");
                        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow_in));
                    }catch (JSONException e) {}

                    // Cashflow out
                    try {
                        double cashflow_out = responseJson.getDouble("cashflow_out");
                        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow_out));
                    }catch (JSONException e) {}

                    // Cashflow balance
                    try {
                        double cashflow_balance = responseJson.getDouble("cashflow_balance");
                        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow_balance));
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same flow as the unfiltered full load, but it also sends cashbox_uxid. It is called when a
     * cashbox is picked and after a delete while a filter is set.
     */
    private void cashflowLoad(String cashboxUxid) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("cashbox_uxid", cashboxUxid);
            myClient.post(serverUrl + "cashflow/cashflow_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if(seq != requestSeq) {
                        return;
                    }
                    // As in the unfiltered full load, the clear comes after the staleness check
                    // and before parsing.
                    cashflowAdapter.clear();
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try { responseJson = new JSONObject(responseStr);} catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Cashflows
                    try {
                        String listArrayStr = responseJson.getString("cashflows");
                        JSONArray cashflowArray = new JSONArray(listArrayStr);
                        if(cashflowArray.length() > 0) {
                            for (int i = 0; i < cashflowArray.length(); i++) {
                                String cashflowStr = cashflowArray.getString(i);
                                Cashflow cashflow = new Cashflow(cashflowStr);

                                if (cashflowAdapter.exists(cashflow.getUxid())) {
                                    cashflowAdapter.update(cashflow);
                                }else{
                                    cashflowAdapter.add(cashflow);
                                }
                            }
                        }
                    }catch (JSONException e) {}

                    // Cashflow in
                    try {
                        double cashflow_in = responseJson.getDouble("cashflow_in");
                        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow_in));
                    }catch (JSONException e) {}

                    // Cashflow out
                    try {
                        double cashflow_out = responseJson.getDouble("cashflow_out");
                        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow_out));
                    }catch (JSONException e) {}

                    // Cashflow balance
                    try {
                        double cashflow_balance = responseJson.getDouble("cashflow_balance");
                        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow_balance));
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Filtered counterpart of the older-page load. It sends the current row count as last_count
     * together with cashbox_uxid, and it shares the captured-sequence rule, so a cashbox change
     * made while a page is in flight drops that page.
     */
    private void cashflowLoadOlder(final String cashboxUxid) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            int lastCount = cashflowAdapter.getCount();
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("cashbox_uxid", cashboxUxid);
            myClient.post(serverUrl + "cashflow/cashflow_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);
                    if(seq != requestSeq) {
                        return;
                    }
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try { responseJson = new JSONObject(responseStr);} catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Cashflows
                    try {
                        String listArrayStr = responseJson.getString("cashflows");
                        JSONArray cashflowArray = new JSONArray(listArrayStr);
                        if(cashflowArray.length() > 0) {
                            for (int i = 0; i < cashflowArray.length(); i++) {
                                String cashflowStr = cashflowArray.getString(i);
                                Cashflow cashflow = new Cashflow(cashflowStr);

                                if (cashflowAdapter.exists(cashflow.getUxid())) {
                                    cashflowAdapter.update(cashflow);
                                }else{
                                    cashflowAdapter.add(cashflow);
                                }
                            }
                        }
                    }catch (JSONException e) {}

                    // Cashflow in
                    try {
                        double cashflow_in = responseJson.getDouble("cashflow_in");
                        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow_in));
                    }catch (JSONException e) {}

                    // Cashflow out
                    try {
                        double cashflow_out = responseJson.getDouble("cashflow_out");
                        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow_out));
                    }catch (JSONException e) {}

                    // Cashflow balance
                    try {
                        double cashflow_balance = responseJson.getDouble("cashflow_balance");
                        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow_balance));
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * action is the value set on the popup items, "transaction_view" or "delete"; any other value
     * does nothing. For transaction_view, the entry's type chooses the screen.
     */
    private void cashflowOption(final Cashflow cashflow, final String action) {
        if(action.equals("transaction_view")) {
            FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // Each type maps to its own transaction fragment, opened with the entry's reference
            // uxid, and replaces the view in R.id.content. The types are distinct strings, so at
            // most one branch commits.
            if(cashflow.getType().equals("SELL")) { ft.replace(R.id.content, new FragmentTransactionSell().open(cashflow.getReferenceUxid())).commit(); }
            if(cashflow.getType().equals("RSELL")) { ft.replace(R.id.content, new FragmentTransactionRsell().open(cashflow.getReferenceUxid())).commit(); }
            if(cashflow.getType().equals("BUY")) { ft.replace(R.id.content, new FragmentTransactionBuy().open(cashflow.getReferenceUxid())).commit(); }
            if(cashflow.getType().equals("RBUY")) { ft.replace(R.id.content, new FragmentTransactionRbuy().open(cashflow.getReferenceUxid())).commit(); }
        }

        // Delete
        if (action.equals("delete")) {
            Confirm confirm = new Confirm(mContext);
            // The first confirmation comes before the rights check. Only getRightsDelete equal to
            // "1" leads on to a second confirmation that names the entry through getDetail; any
            // other value shows a no-permission toast and sends nothing.
            confirm.open("Yakin ingin hapus arus uang?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    if (loginDetail.getRightsDelete().equals("1")) {
                        Confirm confirm = new Confirm(mContext);
                        confirm.open("Yakin ingin hapus arus uang " + cashflow.getDetail() + "?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                final String serverUrl = appSettings.getString("serverUrl", "");
                                if (!TextUtils.isEmpty(serverUrl)) {
                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();
                                    // The delete request carries only the entry's uxid, not the
                                    // cashbox filter.
                                    params.put("cashflow_uxid", cashflow.getUxid());
                                    myClient.post(serverUrl + "cashflow/cashflow_delete/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            progressView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            progressView.setVisibility(View.GONE);
                                            String responseStr = new String(response);

                                            JSONObject responseJson;
                                            try { responseJson = new JSONObject(responseStr);} catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // Message
                                            try {
                                                // The server's message, when present, is toasted
                                                // before the status is read.
                                                String message = responseJson.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            }catch (JSONException e) {}

                                            // Result status
                                            try {
                                                String status = responseJson.getString("status");
                                                // The row is removed locally only when status is
                                                // "OK"; the server message is shown first whatever
                                                // the status, and the list with its in, out and
                                                // balance totals is reloaded after a delete.
                                                if (status.equals("OK")) {
                                                    cashflowAdapter.delete(cashflow.getUxid());
                                                    Toast.makeText(mContext, "Berhasil menghapus arus uang", Toast.LENGTH_LONG).show();
                                                    if (TextUtils.isEmpty(mCashboxUxid)) cashflowLoad(); else cashflowLoad(mCashboxUxid);
                                                }
                                            }catch (JSONException e) {}
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // On failure only the progress view is hidden; the row
                                            // stays in the list and no message is shown.
                                            progressView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNo() {

                            }
                        });
                    } else {
                        Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNo() {

                }
            });
        }
    }
}

/*
 * Shows a list of receivable records fetched from the server, optionally narrowed to one selected
 * customer, with a total balance and per-row actions. onCreateView builds the views and starts
 * piutangLoad, which replaces the whole list. Scrolling down calls piutangLoadOlder, which adds
 * the next batch to the same adapter. Both methods share requestSeq, so a batch requested before a
 * full reload is dropped when it arrives. Tapping a row opens a popup whose items depend on the
 * row's reference, its balance and the user's delete right, and piutangOption carries out the
 * chosen item. All requests go to the URL stored under "serverUrl", and nothing is requested while
 * that setting is empty.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.PiutangAdapter;
import com.norritec.app.operator.kasirtoko.controller.CustomerSelectModal;
import com.norritec.app.operator.kasirtoko.controller.PiutangBayarDataPage;
import com.norritec.app.operator.kasirtoko.controller.PiutangBayarForm;
import com.norritec.app.operator.kasirtoko.controller.PiutangForm;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Piutang;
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

public class FragmentPiutang extends Fragment {

    /**
     * Set from getActivity() in both onCreate and onCreateView, and used for the modals, toasts
     * and cookie stores created below.
     */
    Context mContext;
    /**
     * Created in onCreate, which runs before onCreateView, so the server URL and login details can
     * already be read when the view is built.
     */
    AppSettings appSettings;

    Button buttonCustomer;
    TextView txtTotalJumlah;
    ProgressView progressView;
    /**
     * Holds the rows shown. Its uxid lookup (exists/update) lets a row the server sends again
     * replace the existing entry instead of adding a second copy.
     */
    PiutangAdapter piutangAdapter;

    /**
     * Uxid of the selected customer. While empty, no customer_uxid parameter is sent, so list
     * requests carry no customer filter.
     */
    String mCustomerUxid                    = "";
    /**
     * Text shown on buttonCustomer. A cancelled customer selection resets it to "PILIH CUSTOMER".
     */
    String mCustomerRealname                = "";

    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq                          = 0;

    /**
     * Default instance, used when no "login_detail" setting is stored; otherwise onCreateView
     * replaces it. Its delete right decides whether the row popups offer "delete".
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the menu from onCreateOptionsMenu is not shown, and piutangAdd cannot
        // be reached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_piutang, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including ids other than menu_add, so each selection is
        // treated as handled here.
        switch (item.getItemId()) {
            case R.id.menu_add:
                piutangAdd();
                break;
        }
        return true;
    }

    /**
     * Runs in two steps: pick a customer, then fill in PiutangForm for that customer. When the
     * form finishes, the customer it returns becomes the selected filter and the list reloads, so
     * the new record shows among that customer's rows. Cancelling the picker does nothing here,
     * unlike the cancel path of buttonCustomer.
     */
    private void piutangAdd() {
        new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
            @Override
            public void onClick(Customer customer) {
                new PiutangForm(mContext).open(customer, new PiutangForm.OnPiutang() {
                    @Override
                    public void onFinish(Customer customer) {
                        mCustomerUxid = customer.getUxid();
                        mCustomerRealname = customer.getRealname();
                        buttonCustomer.setText(mCustomerRealname);
                        piutangLoad();
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        // The string "false" is the default and means nothing is stored; any other value is parsed
        // into a LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Data Piutang");

        View rootView = inflater.inflate(R.layout.web_fragment_piutang, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTotalJumlah = (TextView) rootView.findViewById(R.id.txtTotalJumlah);
        buttonCustomer = (Button) rootView.findViewById(R.id.buttonCustomer);
        buttonCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a customer sets the filter, and cancelling clears it. Either way the
                // list is reloaded from the first batch.
                new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                    @Override
                    public void onClick(Customer customer) {
                        buttonCustomer.setText(customer.getRealname());
                        mCustomerUxid               = customer.getUxid();
                        mCustomerRealname           = customer.getRealname();
                        piutangLoad();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel clears the filter instead of keeping the previous customer, so
                        // the following reload sends no customer_uxid.
                        mCustomerUxid               = "";
                        mCustomerRealname           = "PILIH CUSTOMER";
                        buttonCustomer.setText(mCustomerRealname);
                        piutangLoad();
                    }
                });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Only downward scrolling triggers paging; upward scrolling does nothing.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                piutangLoadOlder();
            }
        });

        // Starts empty; rows arrive through piutangLoad and piutangLoadOlder.
        piutangAdapter = new PiutangAdapter(mContext, R.layout.web_piutang_adapter, new LinkedList<Piutang>());
        listView.setAdapter(piutangAdapter);

        // There are four popups, one for each combination of "has reference" and "balance above
        // zero". The row click handler clears and refills one of them on every tap, so its items
        // always match the row tapped. All four pass the chosen value to piutangOption in the same
        // way.
        final MyPopup myPopupOption1 = new MyPopup(mContext);
        myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value    = myPopupItem.getValue();
                // The popup items are built with the tapped row's position as their first
                // argument, and this handler reads actionId as an adapter position to find that
                // row again.
                Piutang piutang = piutangAdapter.getItem(actionId);
                piutangOption(piutang, value);
            }
        });

        final MyPopup myPopupOption2 = new MyPopup(mContext);
        myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value    = myPopupItem.getValue();
                Piutang piutang = piutangAdapter.getItem(actionId);
                piutangOption(piutang, value);
            }
        });

        final MyPopup myPopupOption3 = new MyPopup(mContext);
        myPopupOption3.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value    = myPopupItem.getValue();
                Piutang piutang = piutangAdapter.getItem(actionId);
                piutangOption(piutang, value);
            }
        });

        final MyPopup myPopupOption4 = new MyPopup(mContext);
        myPopupOption4.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value    = myPopupItem.getValue();
                Piutang piutang = piutangAdapter.getItem(actionId);
                piutangOption(piutang, value);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The items offered are chosen from the row. For example, a row with a reference
                // and saldo 150000 gets bayar, bayar_data and transaction_view. A row with no
                // reference and saldo 0 gets only bayar_data. In both cases delete is added when
                // the right allows it. A negative saldo counts like zero, so that row gets no
                // "bayar".
                Piutang piutang = piutangAdapter.getItem(position);

                // Only rows with a non-empty reference uxid offer "transaction_view", because that
                // action opens the referenced transaction.
                if(!TextUtils.isEmpty(piutang.getReferenceUxid())) {
                    if (piutang.getSaldo() > 0) {
                        myPopupOption1.clear();
                        MyPopupItem optionBayar = new MyPopupItem(position, "bayar", "Bayar Piutang");
                        myPopupOption1.addMyPopupItem(optionBayar);
                        MyPopupItem optionBayarData = new MyPopupItem(position, "bayar_data", "Data Pembayaran");
                        myPopupOption1.addMyPopupItem(optionBayarData);
                        MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Lihat Transaksi");
                        myPopupOption1.addMyPopupItem(optionOpen);
                        // Delete is offered only when getRightsDelete() is exactly "1"; any other
                        // value hides it.
                        if (loginDetail.getRightsDelete().equals("1")) {
                            MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus Piutang");
                            myPopupOption1.addMyPopupItem(optionDelete);
                        }
                        myPopupOption1.show(view);
                    } else {
                        myPopupOption2.clear();
                        MyPopupItem optionBayarData = new MyPopupItem(position, "bayar_data", "Data Pembayaran");
                        myPopupOption2.addMyPopupItem(optionBayarData);
                        MyPopupItem optionOpen = new MyPopupItem(position, "transaction_view", "Lihat Transaksi");
                        myPopupOption2.addMyPopupItem(optionOpen);
                        if (loginDetail.getRightsDelete().equals("1")) {
                            MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus Piutang");
                            myPopupOption2.addMyPopupItem(optionDelete);
                        }
                        myPopupOption2.show(view);
                    }
                }else{
                    if (piutang.getSaldo() > 0) {
                        myPopupOption3.clear();
                        MyPopupItem optionBayar = new MyPopupItem(position, "bayar", "Bayar Piutang");
                        myPopupOption3.addMyPopupItem(optionBayar);
                        MyPopupItem optionBayarData = new MyPopupItem(position, "bayar_data", "Data Pembayaran");
                        myPopupOption3.addMyPopupItem(optionBayarData);
                        if (loginDetail.getRightsDelete().equals("1")) {
                            MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus Piutang");
                            myPopupOption3.addMyPopupItem(optionDelete);
                        }
                        myPopupOption3.show(view);
                    } else {
                        myPopupOption4.clear();
                        MyPopupItem optionBayarData = new MyPopupItem(position, "bayar_data", "Data Pembayaran");
                        myPopupOption4.addMyPopupItem(optionBayarData);
                        if (loginDetail.getRightsDelete().equals("1")) {
                            MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus Piutang");
                            myPopupOption4.addMyPopupItem(optionDelete);
                        }
                        myPopupOption4.show(view);
                    }
                }
            }
        });

        // The first load sends no customer filter unless mCustomerUxid was already set on this
        // instance.
        piutangLoad();

        return rootView;
    }

    /**
     * Full reload: asks for the list from last_count 0 with the current customer filter, and
     * replaces the adapter contents only when the request succeeds.
     */
    private void piutangLoad(){
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            // Fixed at 0 for a full reload, unlike piutangLoadOlder, which sends the number of
            // rows already shown.
            int lastCount = 0;
            // Incrementing the counter here makes any earlier request still in flight stale. For
            // example, a paging request captured seq 3; this reload raises requestSeq to 4, so
            // that request's response sees 3 != 4 and returns without touching the list.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            if(!TextUtils.isEmpty(mCustomerUxid)) {
                params.put("customer_uxid", mCustomerUxid);
            }
            myClient.post(serverUrl + "piutang/piutang_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A stale response returns before hiding the progress view; the newer
                    // request's own callbacks hide it.
                    if (seq != requestSeq) {
                        return;
                    }

                    // The list is cleared before parsing. A response that is not valid JSON
                    // therefore leaves the list empty, while the total keeps its previous text.
                    piutangAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // The "piutangs" value is read as a string and then parsed as an array. A
                        // missing key or a bad element jumps to the empty catch, which keeps the
                        // rows added before it.
                        String listArrayStr = responseJson.getString("piutangs");
                        JSONArray piutangArray = new JSONArray(listArrayStr);
                        if (piutangArray.length() > 0) {
                            for (int i = 0; i < piutangArray.length(); i++) {
                                String piutangStr = piutangArray.getString(i);
                                Piutang piutang = new Piutang(piutangStr);

                                // If a uxid appears twice in one response, the second copy updates
                                // the first row instead of adding another.
                                if (piutangAdapter.exists(piutang.getUxid())) {
                                    piutangAdapter.update(piutang);
                                } else {
                                    piutangAdapter.add(piutang);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                    try {
                        // If "total_saldo" is missing or not a number, txtTotalJumlah keeps its
                        // previous text.
                        double totalSaldo = responseJson.getDouble("total_saldo");
                        txtTotalJumlah.setText(StringFunc.toStrUSD(totalSaldo));
                    }catch (JSONException e) {}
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
     * Adds the next batch to the rows already shown, with the same customer filter. It does not
     * raise requestSeq, so it never makes another request stale.
     */
    private void piutangLoadOlder(){

        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {

            // The current value is captured without incrementing, so any full reload started
            // before this response arrives makes the response stale.
            final int seq = requestSeq;
            // The number of rows already in the adapter is sent as last_count; for example, 20
            // rows shown sends 20.
            int lastCount = piutangAdapter.getCount();
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            if(!TextUtils.isEmpty(mCustomerUxid)) {
                params.put("customer_uxid", mCustomerUxid);
            }
            myClient.post(serverUrl + "piutang/piutang_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Here the progress view is hidden before the staleness check, so even a
                    // dropped response hides it.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    // Parsed the same way as in piutangLoad, but without clearing the adapter, so
                    // the rows are added after the existing ones.
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = responseJson.getString("piutangs");
                        JSONArray piutangArray = new JSONArray(listArrayStr);
                        if (piutangArray.length() > 0) {
                            for (int i = 0; i < piutangArray.length(); i++) {
                                String piutangStr = piutangArray.getString(i);
                                Piutang piutang = new Piutang(piutangStr);

                                // Rows already present are updated in place, so a batch that
                                // overlaps the shown rows does not create duplicates.
                                if (piutangAdapter.exists(piutang.getUxid())) {
                                    piutangAdapter.update(piutang);
                                } else {
                                    piutangAdapter.add(piutang);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                    try {
                        double totalSaldo = responseJson.getDouble("total_saldo");
                        txtTotalJumlah.setText(StringFunc.toStrUSD(totalSaldo));
                    }catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed paging request only hides the progress view. No toast is shown and
                    // the rows already loaded stay.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Carries out one popup value. Each value is checked in its own if, and values other than the
     * four handled here do nothing.
     */
    private void piutangOption(final Piutang piutang, String action) {
        if (action.equals("bayar")) {
            // After the payment form finishes, the payment data page opens for the updated record,
            // and closing that page reloads the list.
            new PiutangBayarForm(mContext).open(piutang, new PiutangBayarForm.OnBayar() {
                @Override
                public void onFinish(Piutang piutangUpdate) {
                    new PiutangBayarDataPage(mContext).open(piutangUpdate, new PiutangBayarDataPage.OnView() {
                        @Override
                        public void onClose() {
                            piutangLoad();
                        }
                    });
                }
            });
        }
        if (action.equals("bayar_data")) {
            // Shows the payments for the row; closing the page reloads the list so changed
            // balances show.
            new PiutangBayarDataPage(mContext).open(piutang, new PiutangBayarDataPage.OnView() {
                @Override
                public void onClose() {
                    piutangLoad();
                }
            });
        }
        if (action.equals("transaction_view")) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Only rows of type "SELL" open a view. The fragment in R.id.content is replaced with
            // FragmentTransactionSell for the row's reference uxid. Other types show nothing.
            if(piutang.getType().equals("SELL")) {
                ft.replace(R.id.content, new FragmentTransactionSell().open(piutang.getReferenceUxid())).commit();
            }
        }
        if (action.equals("delete")) {
            // The delete request is sent only after the user confirms; onNo does nothing.
            new Confirm(mContext).open("Yakin ingin hapus piutang ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    final String serverUrl = appSettings.getString("serverUrl", "");
                    if (!TextUtils.isEmpty(serverUrl)) {
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        RequestParams params = new RequestParams();
                        // The record to delete is identified to the server only by its uxid.
                        params.put("piutang_uxid", piutang.getUxid());
                        myClient.post(serverUrl + "piutang/piutang_delete/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                progressView.setVisibility(View.GONE);

                                String responseStr = new String(response);
                                JSONObject responseJson;
                                try {
                                    responseJson = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                try {
                                    // The server's message is shown whatever the status, so both
                                    // success and refusal are reported to the user.
                                    String message = responseJson.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }catch (JSONException e) {}

                                try {
                                    // The list reloads only when the status is exactly "OK"; any
                                    // other status leaves the rows as they were.
                                    String status = responseJson.getString("status");
                                    if (status.equals("OK")) {
                                        piutangLoad();
                                    }
                                }catch (JSONException e) {}

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failed delete request only hides the progress view. No message
                                // is shown and the list is not reloaded.
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onNo() {

                }
            });
        }
    }

}

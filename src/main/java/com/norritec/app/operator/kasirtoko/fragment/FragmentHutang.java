/*
 * Shows a list of Hutang entries fetched from the server set under "serverUrl", optionally
 * filtered by a chosen supplier, and lets the user add entries and run the "bayar", "bayar_data",
 * "transaction_view" and "delete" actions on a row. onCreateView builds the list, the supplier
 * button and four row popups, then calls hutangLoad. hutangLoad rebuilds the list from offset
 * zero, while hutangLoadOlder, called when the list scrolls down, adds the page that starts at the
 * current row count. Both post to the same endpoint with last_count and an optional supplier_uxid,
 * and they share requestSeq so that a page answering an outdated request is dropped. mSupplierUxid
 * and mSupplierRealname hold the current filter for every one of these requests, and the add,
 * "bayar", "bayar_data" and successful delete flows all end by calling hutangLoad.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.norritec.app.operator.kasirtoko.adapter.HutangAdapter;
import com.norritec.app.operator.kasirtoko.controller.HutangBayarDataPage;
import com.norritec.app.operator.kasirtoko.controller.HutangBayarForm;
import com.norritec.app.operator.kasirtoko.controller.HutangForm;
import com.norritec.app.operator.kasirtoko.controller.SupplierSelectModal;
import com.norritec.app.operator.kasirtoko.model.Hutang;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Supplier;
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

/**
 * Fragment whose list, running total and supplier filter are kept in its fields; onCreate must run
 * before onCreateView, because onCreateView reads appSettings.
 */
public class FragmentHutang extends Fragment {
    Context mContext;
    /**
     * Created in onCreate; it supplies "serverUrl" and "login_detail" to every request and
     * permission check below.
     */
    AppSettings appSettings;
    /**
     * Stays as a default LoginDetail unless onCreateView finds a stored "login_detail" value; its
     * getRightsDelete() value decides whether any popup offers "delete".
     */
    LoginDetail loginDetail = new LoginDetail();
    TextView txtTotalJumlah;
    Button buttonSupplier;
    /**
     * An empty value means no filter: the list requests then leave supplier_uxid out entirely.
     */
    String mSupplierUxid = "";
    /**
     * Only the supplier picker's cancel path sets this to the button placeholder text; it is
     * otherwise the selected supplier's real name.
     */
    String mSupplierRealname="";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Shown by each request's onStart and hidden by its success or failure handler.
     */
    ProgressView progressView;

    /**
     * Backing adapter for the list; hutangLoadOlder uses its row count as the paging offset, so
     * clearing it resets paging.
     */
    HutangAdapter hutangAdapter;

    /**
     * Keeps the activity as mContext and creates appSettings, which onCreateView depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = getActivity();
        appSettings = new AppSettings(mContext);

    }

    /**
     * Turning the options menu on here is what makes onCreateOptionsMenu and onOptionsItemSelected
     * run for this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_hutang, menu);
    }

    /**
     * Only menu_add has an action, yet true is returned for every item, so no other handler
     * receives a menu selection made while this fragment is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add: {
                hutangAdd();

                break;
            }
        }
        return true;
    }

    /**
     * Two-step add flow: first pick a supplier, then fill HutangForm for it. Cancelling the picker
     * does nothing, and the list is only touched after the form reports onFinish.
     */
    private void hutangAdd(){
        SupplierSelectModal ssm = new SupplierSelectModal(mContext);
        ssm.open(new SupplierSelectModal.OnSelect() {
            @Override
            public void onClick(Supplier supplier) {
                HutangForm hf = new HutangForm(mContext);
                hf.open(supplier, new HutangForm.OnHutang() {
                    @Override
                    public void onFinish(Supplier supplier) {
                        // On finish the filter switches to the supplier returned by the form, so
                        // the reload shows that supplier's entries with the new one among them.
                        mSupplierUxid = supplier.getUxid();
                        mSupplierRealname = supplier.getRealname();

                        buttonSupplier.setText(mSupplierRealname);
                        hutangLoad();
                    }
                });
            }
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Builds the list screen, wires the supplier filter, paging and row popups, then starts the
     * first load; every view referenced later by the network callbacks is assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mContext = getActivity();

        // The stored login detail is only parsed when the key exists; "false" is the default
        // returned for a missing key.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")){
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Data Hutang");

        View rootView = inflater.inflate(R.layout.web_fragment_hutang, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTotalJumlah = (TextView) rootView.findViewById(R.id.txtTotalJumlah);

        // The supplier button is both the filter display and the way to change it; each outcome of
        // the picker triggers a full reload.
        buttonSupplier = (Button) rootView.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupplierSelectModal ssm = new SupplierSelectModal(mContext);
                ssm.open(new SupplierSelectModal.OnSelect() {
                    @Override
                    public void onClick(Supplier supplier) {
                        buttonSupplier.setText(supplier.getRealname());
                        mSupplierUxid = supplier.getUxid();
                        mSupplierRealname = supplier.getRealname();

                        hutangLoad();
                    }

                    // Cancelling clears the filter instead of keeping the previous one, so the
                    // reload asks for entries of every supplier.
                    @Override
                    public void onCancel() {
                        mSupplierUxid = "";
                        mSupplierRealname="PILIH SUPPLIER";

                        buttonSupplier.setText(mSupplierRealname);

                        hutangLoad();
                    }
                });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Only downward scrolling has an action: it requests the next page, and upward scrolling
        // is ignored.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                hutangLoadOlder();
            }
        });

        // The list starts empty and is filled only by the load callbacks.
        LinkedList<Hutang> items = new LinkedList<Hutang>();
        hutangAdapter = new HutangAdapter(mContext, R.layout.web_hutang_adapter, items);

        listView.setAdapter(hutangAdapter);

        // One popup per combination of linked reference and positive saldo; each is cleared and
        // refilled on every tap, so the items always match the tapped row. All four listeners turn
        // the chosen item's value into an action for hutangOption.
        final MyPopup myPopupOption1 = new MyPopup(mContext);
        myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);

                String value = myPopupItem.getValue();

                // The row is looked up by actionId; the click handler passes the row position i
                // into every MyPopupItem it creates.
                Hutang hutang = hutangAdapter.getItem(actionId);
                hutangOption(hutang, value);
            }
        });

        final MyPopup myPopupOption2 = new MyPopup(mContext);
        myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);

                String value = myPopupItem.getValue();

                Hutang hutang = hutangAdapter.getItem(actionId);
                hutangOption(hutang, value);
            }
        });

        final MyPopup myPopupOption3 = new MyPopup(mContext);
        myPopupOption3.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);

                String value = myPopupItem.getValue();

                Hutang hutang = hutangAdapter.getItem(actionId);
                hutangOption(hutang, value);
            }
        });

        final MyPopup myPopupOption4 = new MyPopup(mContext);
        myPopupOption4.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);

                String value = myPopupItem.getValue();

                Hutang hutang = hutangAdapter.getItem(actionId);
                hutangOption(hutang, value);
            }
        });

        // Picks the popup from two tests on the tapped row. For example, a row with an empty
        // reference uxid and saldo 0 gets only "bayar_data", plus "delete" when getRightsDelete()
        // is "1".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Hutang hutang = hutangAdapter.getItem(i);

                // A non-empty reference uxid is what adds the "transaction_view" option; rows
                // without one never show it.
                if(!TextUtils.isEmpty(hutang.getReferenceUxid())) {
                    // "bayar" is offered only while saldo is above zero; at zero or below, only
                    // payment data and delete remain.
                    if(hutang.getSaldo() > 0){
                        myPopupOption1.clear();

                        MyPopupItem optionBayar = new MyPopupItem(i,"bayar", "Bayar Hutang");
                        myPopupOption1.addMyPopupItem(optionBayar);

                        MyPopupItem optionBayarData = new MyPopupItem(i,"bayar_data", "Data Pembayaran");
                        myPopupOption1.addMyPopupItem(optionBayarData);

                        MyPopupItem optionOpen = new MyPopupItem(i,"transaction_view", "Lihat Transaksi");
                        myPopupOption1.addMyPopupItem(optionOpen);

                        // Delete appears only when the rights value is exactly the string "1"; any
                        // other value, including an empty one, hides it.
                        if(loginDetail.getRightsDelete().equals("1")) {
                            final MyPopupItem optionDelete = new MyPopupItem(i,"delete","Hapus Hutang");
                            myPopupOption1.addMyPopupItem(optionDelete);
                        }

                        myPopupOption1.show(view);
                    } else {
                        myPopupOption2.clear();

                        MyPopupItem optionBayarData = new MyPopupItem(i,"bayar_data", "Data Pembayaran");
                        myPopupOption2.addMyPopupItem(optionBayarData);

                        MyPopupItem optionOpen = new MyPopupItem(i,"transaction_view", "Lihat Transaksi");
                        myPopupOption2.addMyPopupItem(optionOpen);

                        if(loginDetail.getRightsDelete().equals("1")) {
                            final MyPopupItem optionDelete = new MyPopupItem(i,"delete","Hapus Hutang");
                            myPopupOption2.addMyPopupItem(optionDelete);
                        }

                        myPopupOption2.show(view);
                    }
                } else {
                    if(hutang.getSaldo() > 0){
                        myPopupOption3.clear();

                        MyPopupItem optionBayar = new MyPopupItem(i,"bayar", "Bayar Hutang");
                        myPopupOption3.addMyPopupItem(optionBayar);

                        MyPopupItem optionBayarData = new MyPopupItem(i,"bayar_data", "Data Pembayaran");
                        myPopupOption3.addMyPopupItem(optionBayarData);

                        if(loginDetail.getRightsDelete().equals("1")) {
                            final MyPopupItem optionDelete = new MyPopupItem(i,"delete","Hapus Hutang");
                            myPopupOption3.addMyPopupItem(optionDelete);
                        }

                        myPopupOption3.show(view);
                    } else {
                        myPopupOption4.clear();

                        MyPopupItem optionBayarData = new MyPopupItem(i,"bayar_data", "Data Pembayaran");
                        myPopupOption4.addMyPopupItem(optionBayarData);

                        if(loginDetail.getRightsDelete().equals("1")) {
                            final MyPopupItem optionDelete = new MyPopupItem(i,"delete","Hapus Hutang");
                            myPopupOption4.addMyPopupItem(optionDelete);
                        }

                        myPopupOption4.show(view);
                    }
                }
            }
        });

        // The first load runs with whatever filter the fields still hold, which is empty on a
        // fresh fragment.
        hutangLoad();

        return rootView;
    }

    /**
     * Replaces the list with the first page for the current filter and updates the total. Nothing
     * is sent when "serverUrl" is empty, so the list and total then stay as they were.
     */
    private void hutangLoad(){
        // ambil setting server url
        String serverUrl = appSettings.getString("serverUrl", "");

        if(!TextUtils.isEmpty((serverUrl))) {
            // Always offset zero, because this call rebuilds the list from the start rather than
            // adding to it.
            int lastCount = 0;
            // Raising the counter marks any response still pending from an earlier hutangLoad or
            // hutangLoadOlder as outdated. For example, if this call gets seq 3 and the user
            // changes supplier before it answers, the next call makes requestSeq 4 and the answer
            // for 3 is dropped.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            // The server receives last_count and, when a filter is set, supplier_uxid; the URL is
            // the stored server address with "hutang/hutang_list/" added directly, so it must end
            // with a separator.
            params.put("last_count", lastCount);

            if(!TextUtils.isEmpty(mSupplierUxid)){
                params.put("supplier_uxid", mSupplierUxid);
            }


            myClient.post(serverUrl + "hutang/hutang_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // An outdated response returns before the adapter is cleared, so a late answer
                    // can never wipe rows that a newer request already filled in.
                    if (seq != requestSeq) {
                        return;
                    }

                    /// remove listAdapter
                    hutangAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    // If the body is not a JSON object, the handler stops after the list has
                    // already been cleared, leaving it empty and the total unchanged.
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // A missing or malformed "hutangs" field ends the row loop but does not
                        // stop the total update below; rows added before the failure stay.
                        String listArrayStr = responseJson.getString("hutangs");
                        JSONArray hutangArray = new JSONArray(listArrayStr);

                        if (hutangArray.length() > 0) {
                            String hutangStr;

                            for (int i = 0; i < hutangArray.length(); i++) {
                                hutangStr = hutangArray.getString(i);

                                Hutang hutang = new Hutang(hutangStr);

                                // Rows whose uxid is already in the adapter are updated in place
                                // rather than added again, so a uxid repeated within one response
                                // appears once.
                                if (hutangAdapter.exists(hutang.getUxid())) {
                                    hutangAdapter.update(hutang);
                                } else {
                                    hutangAdapter.add(hutang);
                                }
                            }
                        }
                    } catch (JSONException e){
                    }

                    try {
                        // The total is read separately from the rows, so a response without
                        // "total_saldo" still fills the list and simply leaves the old total text
                        // shown.
                        double totalSaldo = responseJson.getDouble("total_saldo");

                        txtTotalJumlah.setText(StringFunc.toStrUSD(totalSaldo));
                    } catch (JSONException e){
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Only the full reload reports a failed connection to the user; paging
                    // failures below are silent.
                    progressView.setVisibility(View.GONE);

                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Adds the next page under the current filter, using the number of rows already shown as the
     * offset.
     */
    private void hutangLoadOlder(){
        // ambil setting server url
        String serverUrl = appSettings.getString("serverUrl", "");

        if(!TextUtils.isEmpty((serverUrl))) {
            // For example, with 20 rows shown the request sends last_count 20, and the returned
            // rows are added after them.
            int lastCount = hutangAdapter.getCount();
            // Takes the current counter without raising it, so a paging request never cancels a
            // reload that is in flight, while any later hutangLoad makes this page outdated.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            params.put("last_count", lastCount);

            if(!TextUtils.isEmpty(mSupplierUxid)){
                params.put("supplier_uxid", mSupplierUxid);
            }

            myClient.post(serverUrl + "hutang/hutang_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The spinner is hidden before the outdated check here, unlike in hutangLoad,
                    // so even a dropped page clears it.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String listArrayStr = responseJson.getString("hutangs");
                        JSONArray hutangArray = new JSONArray(listArrayStr);

                        if (hutangArray.length() > 0) {
                            String hutangStr;

                            for (int i = 0; i < hutangArray.length(); i++) {
                                hutangStr = hutangArray.getString(i);

                                Hutang hutang = new Hutang(hutangStr);

                                // The same uxid test merges an overlap between pages: a row
                                // already present is updated instead of showing twice.
                                if (hutangAdapter.exists(hutang.getUxid())) {
                                    hutangAdapter.update(hutang);
                                } else {
                                    hutangAdapter.add(hutang);
                                }
                            }
                        }
                    } catch (JSONException e){
                    }

                    try {
                        double totalSaldo = responseJson.getDouble("total_saldo");

                        txtTotalJumlah.setText(StringFunc.toStrUSD(totalSaldo));
                    } catch (JSONException e){
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed page leaves the list as it is, and scrolling down again repeats the
                    // request with the same offset.
                    progressView.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Runs one popup action for a row. The action strings must match the values given to
     * MyPopupItem in onCreateView; an unknown value does nothing.
     */
    private void hutangOption(final Hutang hutang, String action){
        if(action.equals("bayar")) {
            HutangBayarForm hbf = new HutangBayarForm(mContext);
            hbf.open(hutang, new HutangBayarForm.OnBayar() {
                @Override
                public void onFinish(Hutang hutangUpdate) {
                    // After a successful payment the payment data page for the updated entry
                    // opens, and closing that page is what reloads the list.
                    HutangBayarDataPage hbdp = new HutangBayarDataPage(mContext);
                    hbdp.open(hutangUpdate, new HutangBayarDataPage.OnView() {
                        @Override
                        public void onClose() {
                            hutangLoad();
                        }
                    });
                }
            });
        }

        // The list is reloaded on close even when nothing changed, so the row's saldo and the
        // total always reflect the server afterwards.
        if(action.equals("bayar_data")) {
            HutangBayarDataPage hbdp = new HutangBayarDataPage(mContext);
            hbdp.open(hutang, new HutangBayarDataPage.OnView() {
                @Override
                public void onClose() {
                    hutangLoad();
                }
            });
        }

        // Replaces the content area with the linked transaction, but only for entries whose type
        // is "BUY"; for any other type the transaction is begun and never committed, so nothing
        // happens.
        if(action.equals("transaction_view")){
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (hutang.getType().equals("BUY")) {
                ft.replace(R.id.content, new FragmentTransactionBuy().open(hutang.getReferenceUxid())).commit();
            }
        }

        // Deletion asks for confirmation first; choosing no sends nothing.
        if(action.equals("delete")){
            Confirm confirm = new Confirm(mContext);
            confirm.open("Yakin ingin hapus hutang ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    // ambil setting server url
                    String serverUrl = appSettings.getString("serverUrl", "");

                    // With no "serverUrl" set, confirming does nothing and shows no message.
                    if(!TextUtils.isEmpty((serverUrl))) {
                        AsyncHttpClient myClient = new AsyncHttpClient();

                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        RequestParams params = new RequestParams();

                        // The entry is named only by its uxid; the list is not changed locally and
                        // is rebuilt from the server instead.
                        params.put("hutang_uxid", hutang.getUxid());

                        myClient.post(serverUrl + "hutang/hutang_delete/", params, new AsyncHttpResponseHandler() {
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
                                    // Any "message" from the server is shown whatever the status,
                                    // so a refused delete can still explain why.
                                    String message = responseJson.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e){
                                }

                                try {
                                    String status = responseJson.getString("status");

                                    // Only a status of exactly "OK" reloads the list; any other
                                    // status leaves the row on screen.
                                    if(status.equals("OK")){
                                        hutangLoad();
                                    }
                                } catch (JSONException e){
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failed delete request only hides the spinner, with no message
                                // to the user.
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

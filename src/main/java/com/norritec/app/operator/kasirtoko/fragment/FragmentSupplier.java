/*
 * Shows a searchable, paged list of suppliers fetched from the server and lets the user add, edit,
 * delete or contact each supplier. Typing in the search box or scrolling down triggers one of four
 * loaders, and the `searchText` field decides which one. `dataLoad` and `dataSearch` start a fresh
 * list from offset zero. `dataOlder` and `dataSearchOlder` ask for the next page, starting at the
 * adapter's current count. The `requestSeq` counter is shared by all four, so only responses
 * belonging to the newest fresh list reach the adapter. Tapping a row opens a bottom sheet whose
 * edit and delete actions are gated by the rights in `loginDetail`.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.SupplierAdapter;
import com.norritec.app.operator.kasirtoko.controller.SupplierForm;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Supplier;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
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

public class FragmentSupplier extends Fragment{

    /**
     * Set in both `onCreate` and `onCreateView`, and used for toasts, forms, dialogs and cookie
     * stores.
     */
    Context mContext;
    /**
     * Created in `onCreateView`; every loader reads the server base URL from it, so no loader can
     * run before the view has been created.
     */
    AppSettings appSettings;
    /**
     * Made visible when any request starts and hidden by its response handlers.
     */
    ProgressView progressView;

    /**
     * Trimmed contents of the search box. Empty means the full list is shown, so scrolling fetches
     * plain pages instead of search pages.
     */
    String searchText = "";

    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;

    /**
     * Starts as an empty `LoginDetail` and is replaced in `onCreateView` only when a stored login
     * detail exists. The edit and delete rights checks read it.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Backs the list view. The loaders use its `exists`, `update` and `add` methods to merge rows
     * by uxid, and its count as the paging offset.
     */
    SupplierAdapter supplierAdapter;

    /**
     * Captures the host activity early so the context is available before `onCreateView` runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds this fragment's menu items to the host's options menu, including the add action handled
     * below.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_supplier, menu);
    }

    /**
     * Returns true for every item, so any menu selection reaching this fragment is reported as
     * consumed, even ids that the switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                // After a supplier is added, the list is reloaded from offset zero. That reload
                // raises `requestSeq`, so any page request still in flight is discarded.
                new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
                    @Override
                    public void onFinish(Supplier supplier) {
                        dataLoad();
                    }
                });
                break;
        }
        return true;
    }

    /**
     * Reads settings and login rights, wires the search box, the paging scroll listener and row
     * taps to the adapter, then starts the first load. The host activity must be a `PosActivity`
     * for the title call below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        appSettings = new AppSettings(mContext);
        // The string "false" acts as the "nothing stored" marker here, so the default
        // `LoginDetail` is kept when the key is absent.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")){
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Data Supplier");

        // Not attached to the container here, because the framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.web_fragment_supplier, container, false);

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // Every edit fires a request, so typing "ab" sends a search for "a" and then one for "ab".
        // The sequence check in the loaders keeps the slower, older response from overwriting the
        // newer list.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Trimming happens here, so text that is only spaces counts as empty and leads to
                // a full reload rather than a search.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s){
                // Runs after `onTextChanged` has updated `searchText`, so the branch always sees
                // the current trimmed text.
                if(!TextUtils.isEmpty(searchText)){
                    dataSearch(searchText);
                } else {
                    dataLoad();
                }
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Reaching further down the list loads the next page. The page comes from the search
        // endpoint or the plain list endpoint, depending on whether a search is active.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                if(TextUtils.isEmpty(searchText)){
                    dataOlder();
                } else {
                    dataSearchOlder(searchText);
                }
            }
        });

        // Starts empty. The first `dataLoad` below fills it.
        supplierAdapter = new SupplierAdapter(mContext, R.layout.web_supplier_adapter, new LinkedList<Supplier>());
        listView.setAdapter(supplierAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is used directly as an adapter index, so the list view must have no
                // header rows for it to line up.
                final Supplier supplier = supplierAdapter.getItem(i);
                supplierOption(supplier);
            }
        });

        dataLoad();

        // Makes the fragment fill its container in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    /**
     * Replaces the list with the first page of all suppliers. Nothing happens, not even the
     * progress indicator, when no server URL is stored.
     */
    private void dataLoad(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = 0;
            // Claims a new sequence number. Every response from earlier fresh loads and every page
            // request issued before this point will now fail its seq check and be ignored.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // An offset of zero asks the server for the first page.
            params.put("last_count", lastCount);

            myClient.post(serverUrl+"supplier/supplier_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // A stale response returns before hiding the progress indicator. The newer
                    // request's own handler hides it instead.
                    if(seq != requestSeq){
                        return;
                    }
                    // The list is cleared before the body is parsed, so a response that is not
                    // valid JSON leaves the list empty.
                    supplierAdapter.clear();
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(bytes);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // If any element fails to parse, the loop stops there, and suppliers already
                    // merged in stay in the list.
                    try{
                        // The "suppliers" value is read as a string and parsed again into an
                        // array. Each element is likewise turned back into a string for the
                        // `Supplier` constructor.
                        String listArrayStr = object.getString("suppliers");
                        JSONArray supplierArray = new JSONArray(listArrayStr);
                        if(supplierArray.length()>0){
                            for(int x=0; x<supplierArray.length();x++){
                                String supplierStr = supplierArray.getString(x);
                                Supplier supplier = new Supplier(supplierStr);
                                // Merging by uxid means a supplier that also appeared on an
                                // earlier page is updated in place instead of being listed twice.
                                if(supplierAdapter.exists(supplier.getUxid())) {
                                    supplierAdapter.update(supplier);
                                } else {
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e){

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Only this loader tells the user about a connection failure. The paging and
                    // search loaders just hide the progress indicator.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    /**
     * Appends the next page of the unfiltered list. It keeps the current rows and merges the new
     * ones in.
     */
    private void dataOlder(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            // The current row count is the offset. With 20 rows shown, the request sends
            // last_count=20.
            int lastCount = supplierAdapter.getCount();
            // Reuses the current sequence number without raising it. The page is therefore dropped
            // only if a fresh load or search starts before it returns, and it never cancels one.
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);

            myClient.post(serverUrl+"supplier/supplier_list/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Hidden before the seq check, so a discarded page still clears the indicator.
                    progressView.setVisibility(View.GONE);
                    if(seq != requestSeq){
                        return;
                    }

                    String responseStr = new String(bytes);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("suppliers");
                        JSONArray supplierArray = new JSONArray(listArrayStr);
                        if(supplierArray.length()>0){
                            for(int x=0; x<supplierArray.length();x++){
                                String supplierStr = supplierArray.getString(x);
                                Supplier supplier = new Supplier(supplierStr);
                                if(supplierAdapter.exists(supplier.getUxid())) {
                                    supplierAdapter.update(supplier);
                                } else {
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e){

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }

            });
        }
    }


    /**
     * Replaces the list with the first page of suppliers matching the search text. Its sequence
     * handling is the same as `dataLoad`.
     */
    private void dataSearch(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = 0;
            // Raising the counter here also discards any unfiltered page still in flight from
            // before the user typed.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // Sent along with the offset, so the server filters and pages in one request.
            params.put("search", search);

            myClient.post(serverUrl+"supplier/supplier_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    if(seq != requestSeq){
                        return;
                    }
                    supplierAdapter.clear();
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(bytes);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("suppliers");
                        JSONArray supplierArray = new JSONArray(listArrayStr);
                        if(supplierArray.length()>0){
                            for(int x=0; x<supplierArray.length();x++){
                                String supplierStr = supplierArray.getString(x);
                                Supplier supplier = new Supplier(supplierStr);
                                if(supplierAdapter.exists(supplier.getUxid())) {
                                    supplierAdapter.update(supplier);
                                } else {
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e){

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * Appends the next page of search results, using the current row count as the offset and the
     * current sequence number.
     */
    private void dataSearchOlder(String search){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            // Right after a search replaces the list with, say, 15 rows, this sends last_count=15
            // with the same search text.
            int lastCount = supplierAdapter.getCount();
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            params.put("search", search);

            myClient.post(serverUrl+"supplier/supplier_search/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);
                    if(seq != requestSeq){
                        return;
                    }

                    String responseStr = new String(bytes);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        String listArrayStr = object.getString("suppliers");
                        JSONArray supplierArray = new JSONArray(listArrayStr);
                        if(supplierArray.length()>0){
                            for(int x=0; x<supplierArray.length();x++){
                                String supplierStr = supplierArray.getString(x);
                                Supplier supplier = new Supplier(supplierStr);
                                if(supplierAdapter.exists(supplier.getUxid())) {
                                    supplierAdapter.update(supplier);
                                } else {
                                    supplierAdapter.add(supplier);
                                }
                            }
                        }
                    } catch (JSONException e){

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * Asks the server to delete one supplier by uxid and removes that row locally only once the
     * server confirms. It does not touch `requestSeq`, so pending loads are unaffected.
     */
    private void dataDelete(final Supplier supplier){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid", supplier.getUxid());

            myClient.post(serverUrl+"supplier/supplier_delete/", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(bytes);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try{
                        // The server's message is shown whether the delete succeeded or not. A
                        // missing message is skipped silently.
                        String message = responseJson.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e){

                    }

                    try{
                        String status = responseJson.getString("status");
                        // Only an exact "OK" status removes the row. Any other status, or a
                        // missing status, leaves the list unchanged.
                        if(status.equals("OK")){
                            supplierAdapter.delete(supplier.getUxid());
                        }
                    } catch (JSONException e){

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * Opens a bottom sheet titled with the supplier's name. Each sheet entry either hands off to
     * another app or runs a rights-checked edit or delete.
     */
    private void supplierOption(final Supplier supplier){

        new BottomSheet.Builder(getActivity()).title(supplier.getRealname()).sheet(R.menu.sheet_supplier).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // `which` carries the id of the chosen sheet menu item, which is why it is
                // compared with resource ids.
                switch (which) {
                    case R.id.call:
                        // `ACTION_DIAL` only fills in the number in the dialer; the user still has
                        // to place the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:"+supplier.getPhone()));
                        startActivity(callIntent);
                        break;
                    case R.id.sms:
                        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", supplier.getPhone());
                        startActivity(smsIntent);
                        break;
                    case R.id.email:
                        // The email action is offered only when `isValidEmail` accepts the stored
                        // address. Otherwise a long toast names the supplier instead.
                        if(isValidEmail(supplier.getEmail())){
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.setType("plain/text");
                            email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supplier.getEmail()});
                            startActivity(Intent.createChooser(email, "Send mail..."));
                        } else {
                            Toast.makeText(mContext, supplier.getRealname()+" tidak memiliki alamat email yang valid", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.edit:
                        // Editing is allowed only when the rights value is exactly "1".
                        if(loginDetail.getRightsEdit().equals("1")){
                            new SupplierForm(mContext).edit(supplier, new SupplierForm.OnSupplier() {
                                @Override
                                public void onFinish(Supplier supplier) {
                                    // The edited supplier replaces its row in place through the
                                    // adapter, with no reload from the server.
                                    supplierAdapter.update(supplier);
                                }
                            });
                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.delete:
                        // Deleting needs the delete right to be exactly "1", and then a yes in the
                        // confirmation dialog. Answering no does nothing.
                        if(loginDetail.getRightsDelete().equals("1")){
                            new Confirm(mContext).open("Yakin ingin hapus supplier "+supplier.getRealname()+"?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    dataDelete(supplier);
                                }

                                @Override
                                public void onNo() {
                                }

                            });
                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }).show();
    }

    /**
     * Returns false for null or empty input. Otherwise it returns true only when the whole
     * sequence matches Android's built-in email address pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}

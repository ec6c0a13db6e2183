/*
 * Shows the server's customer list in a paged, searchable list and lets the user call, text, mail,
 * edit or delete a customer from a bottom sheet. onCreateView reads the server URL and login
 * rights from AppSettings, wires the search box and the scroll listener, and starts the first
 * load. Each later request posts to a path under that URL and merges the returned customers into
 * the one shared adapter. Full loads and searches replace the list and raise requestSeq, while the
 * scroll-triggered page requests append and only reuse the current value, so a page meant for an
 * older list is dropped. Whether the search box is empty decides which endpoint serves both the
 * first page and every later page.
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
import com.norritec.app.operator.kasirtoko.adapter.CustomerAdapter;
import com.norritec.app.operator.kasirtoko.controller.CustomerForm;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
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

/**
 * The data methods read appSettings, progressView and customerAdapter, which are only assigned in
 * onCreateView, so they depend on the view having been built first.
 */
public class FragmentCustomer extends Fragment {
    CustomerAdapter customerAdapter;
    AppSettings appSettings;
    Context mContext;
    ProgressView progressView;
    /**
     * Holds the trimmed search box text; while it is empty the plain list endpoint is used for the
     * first page and for later pages.
     */
    String searchText = "";
    // Raised each time the list is replaced; responses of earlier requests are then ignored.
    int requestSeq = 0;
    /**
     * Keeps this default instance unless onCreateView finds a stored login_detail; its rights
     * strings gate the edit and delete actions.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the add item
        // would not appear in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_customer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; the add item opens the customer form and, once the
        // form finishes, reloads the first page instead of inserting the new customer locally.
        switch (item.getItemId()) {
            case R.id.menu_add:
                new CustomerForm(mContext).add(new CustomerForm.OnCustomer() {
                    @Override
                    public void onFinish(Customer customer) {
                        dataLoad();
                    }
                });
            default:
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is set again here because AppSettings, the adapter and every request below use
        // it.
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // "false" is the fallback when no login detail is stored; in that case the default
        // LoginDetail field is kept and its rights are whatever that default holds.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (loginDetailStr.equals("false")) {} else {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Data Customer");

        View rootView = inflater.inflate(R.layout.web_fragment_customer, container, false);

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // Each edit triggers one request: onTextChanged stores the trimmed text and
        // afterTextChanged picks the endpoint. Typing "ab" sends a search for "a" and then one for
        // "ab"; the second raises requestSeq, so if the "a" response arrives later it is ignored.
        // Clearing the box, or leaving only spaces, goes back to dataLoad.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(searchText)) {
                    dataLoad();
                } else {
                    dataSearch(searchText);
                }
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Scrolling further down asks for the next page in the same mode as the current list, so a
        // filtered list keeps paging through search results rather than the full list.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                if (TextUtils.isEmpty(searchText)) {
                    dataOlder();
                } else {
                    dataSearchOlder(searchText);
                }
            }
        });
        // The adapter starts empty; every data method below fills, updates or removes entries in
        // it.
        customerAdapter = new CustomerAdapter(mContext, R.layout.web_customer_adapter, new LinkedList<Customer>());
        listView.setAdapter(customerAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The customer is read from the adapter by position, so it is the entry currently
                // shown in that row.
                final Customer customer = customerAdapter.getItem(position);
                customerOption(customer);
            }
        });

        // The first page is requested as soon as the view is built; its rows arrive later through
        // the async handler.
        dataLoad();

        // The root view is made to fill its container in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /*
    load data from server to adapter
     */
    private void dataLoad() {
        // Nothing is requested when no server URL is stored, so the list stays empty.
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            // last_count 0 asks for the first page, and pre-incrementing requestSeq marks each
            // earlier request as stale. For example, with requestSeq at 3 this request takes 4,
            // and a page request started earlier with 3 is discarded when it returns.
            final int seq = ++requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The handler callbacks run after this method has returned, which is why the sequence
            // number is captured in the final local seq.
            myClient.post(serverUrl + "customer/customer_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Checked before anything else, so a superseded response neither clears the
                    // list nor touches the progress view.
                    if (seq != requestSeq) {
                        return;
                    }
                    // Cleared before parsing, so a body that is not a JSON object leaves the list
                    // empty rather than showing the previous rows.
                    customerAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String listArrayStr = null;
                    JSONArray customerArray = null;
                    try {
                        // The customers value is read as text and parsed again as an array; a
                        // JSONException while reading ends the loop through the catch below, and
                        // the customers added so far stay in the list.
                        listArrayStr = object.getString("customers");
                        customerArray = new JSONArray(listArrayStr);
                        if (customerArray.length() > 0) {
                            for (int i = 0; i < customerArray.length(); i++) {
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);
                                // A customer the adapter reports as already present by uxid goes
                                // to update instead of add, so repeated entries do not show twice.
                                if (customerAdapter.exists(customer.getUxid())) {
                                    customerAdapter.update(customer);
                                } else {
                                    customerAdapter.add(customer);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Only this full load tells the user that the connection failed; the page,
                    // search and delete requests just hide the progress view.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /*
    Load data
     */
    private void dataOlder() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // last_count is the number of rows already shown, so with 20 customers listed the
            // server is asked for what follows those 20.
            int lastCount = customerAdapter.getCount();
            // requestSeq is read without raising it: a page extends the current list and becomes
            // stale only if a full load or search starts before it returns.
            final int seq = requestSeq;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            myClient.post(serverUrl + "customer/customer_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The progress view is hidden before the staleness check, so a dropped page
                    // still clears it.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String listArrayStr = null;
                    JSONArray customerArray = null;
                    // The list is not cleared here; each customer of the page is appended or, if
                    // already present, updated.
                    try {
                        listArrayStr = object.getString("customers");
                        customerArray = new JSONArray(listArrayStr);
                        if (customerArray.length() > 0) {
                            for (int i = 0; i < customerArray.length(); i++) {
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);
                                // A customer returned again by a later page is passed to update
                                // rather than listed a second time.
                                if (customerAdapter.exists(customer.getUxid())) {
                                    customerAdapter.update(customer);
                                } else {
                                    customerAdapter.add(customer);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

    /*
    load data from server to adapter
     */
    private void dataSearch(String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            int lastCount = 0;
            // Like dataLoad, each new search raises requestSeq, so results for an earlier, shorter
            // query are ignored once a newer one has been sent.
            final int seq = ++requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The term goes to the search endpoint with last_count 0, and the reply is read with
            // the same customers shape as the plain list.
            params.put("search", search);
            myClient.post(serverUrl + "customer/customer_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (seq != requestSeq) {
                        return;
                    }
                    // The list is emptied only after the staleness check, so an outdated search
                    // cannot wipe results of a newer one.
                    customerAdapter.clear();

                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String listArrayStr = null;
                    JSONArray customerArray = null;
                    try {
                        listArrayStr = object.getString("customers");
                        customerArray = new JSONArray(listArrayStr);
                        if (customerArray.length() > 0) {
                            for (int i = 0; i < customerArray.length(); i++) {
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);
                                if (customerAdapter.exists(customer.getUxid())) {
                                    customerAdapter.update(customer);
                                } else {
                                    customerAdapter.add(customer);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);

                }
            });
        }
    }

    /*
    load data from server to adapter
     */
    private void dataSearchOlder(String search) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            // Pages further into the current search: the offset is the shown row count and the
            // sequence is the one the search started with.
            int lastCount = customerAdapter.getCount();
            final int seq = requestSeq;
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", lastCount);
            // The term is sent again on each page because every request is independent and the
            // server is given no other context.
            params.put("search", search);
            myClient.post(serverUrl + "customer/customer_search/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // As in dataOlder, the progress view is hidden even when the page turns out to
                    // be stale.
                    progressView.setVisibility(View.GONE);
                    if (seq != requestSeq) {
                        return;
                    }

                    String responseStr = new String(response);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    String listArrayStr = null;
                    JSONArray customerArray = null;
                    try {
                        listArrayStr = object.getString("customers");
                        customerArray = new JSONArray(listArrayStr);
                        if (customerArray.length() > 0) {
                            for (int i = 0; i < customerArray.length(); i++) {
                                String customerStr = customerArray.getString(i);
                                Customer customer = new Customer(customerStr);
                                if (customerAdapter.exists(customer.getUxid())) {
                                    customerAdapter.update(customer);
                                } else {
                                    customerAdapter.add(customer);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Asks the server to delete the customer by uxid and calls customerAdapter.delete only when it
     * answers with status OK; the list is not reloaded afterwards.
     */
    private void dataDelete(final Customer customer) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("customer_uxid", customer.getUxid());
            myClient.post(serverUrl + "customer/customer_delete/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);

                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // message and status are read in separate try blocks, so a reply without a
                    // message still has its status checked, and any message is shown whether or
                    // not the delete succeeded.
                    try {
                        String message = responseJson.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                    try {
                        String status = responseJson.getString("status");
                        if (status.equals("OK")) {
                            customerAdapter.delete(customer.getUxid());
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /*
    list menu
     */
    private void customerOption(final Customer customer) {
        // Every sheet action works on the customer captured when the row was tapped, titled with
        // its real name.
        new BottomSheet.Builder(getActivity())
                .title(customer.getRealname())
                .sheet(R.menu.sheet_customer)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.call:
                                // ACTION_DIAL opens the dialer with the number filled in; it does
                                // not place the call.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + customer.getPhone()));
                                startActivity(callIntent);

                                break;
                            case R.id.sms:
                                // The SMS composer is reached through the mms-sms type with the
                                // phone number in the address extra.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                smsIntent.putExtra("address", customer.getPhone());
                                startActivity(smsIntent);
                                break;
                            case R.id.email:
                                // Mail is only offered when the stored address passes
                                // isValidEmail; otherwise a toast names the customer instead.
                                if (isValidEmail(customer.getEmail())) {
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("plain/text");
                                    // EXTRA_EMAIL takes an array of recipients, here only the
                                    // customer's address, and the chooser lets the user pick a
                                    // mail app.
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{customer.getEmail()});
                                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                } else {
                                    Toast.makeText(mContext, customer.getRealname() + " tidak memiliki alamat email yang valid", Toast.LENGTH_LONG).show();
                                }

                                break;
                            case R.id.delete:
                                // Delete needs the rights value to be exactly "1" and then a
                                // confirmation before dataDelete runs; answering no does nothing.
                                if (loginDetail.getRightsDelete().equals("1")) {
                                    new Confirm(mContext).open("Yakin ingin hapus customer " + customer.getRealname() + "?", new Confirm.OnConfirm() {
                                        @Override
                                        public void onYes() {
                                            dataDelete(customer);
                                        }

                                        @Override
                                        public void onNo() {

                                        }
                                    });
                                } else {
                                    Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.edit:
                                // Edit is gated the same way; the customer returned by the form is
                                // passed to customerAdapter.update without reloading the list.
                                if (loginDetail.getRightsEdit().equals("1")) {
                                    new CustomerForm(mContext).edit(customer, new CustomerForm.OnCustomer() {
                                        @Override
                                        public void onFinish(Customer customer) {
                                            customerAdapter.update(customer);
                                        }
                                    });
                                } else {
                                    Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Null or empty input returns false before the Android email pattern is applied, so a customer
     * with no address never reaches the matcher.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}

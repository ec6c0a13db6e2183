/*
 * Shows the cashboxes as a paged list loaded with GET requests from "cashflow/cashbox_list/", and
 * lets the user add, edit or delete them. The edit and delete rights come from a LoginDetail built
 * in onCreateView from the "login_detail" setting. cashboxLoad replaces the list from offset 0,
 * and cashboxOlder appends the next page with the current row count as offset; both upsert rows by
 * uxid. After an add or edit form finishes, the first page is reloaded. A confirmed delete removes
 * the row locally when the server answers with status "OK". These loaders use no request counter,
 * so each reply is applied whenever it arrives.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.norritec.app.operator.kasirtoko.adapter.CashboxAdapter;
import com.norritec.app.operator.kasirtoko.controller.CashboxForm;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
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

public class FragmentCashbox extends Fragment{
	Context mContext;
    AppSettings appSettings;

	ProgressView progressView;
    CashboxAdapter cashboxAdapter;

    /**
     * This empty instance stays in use when the settings hold no "login_detail", which is
     * signalled by the string "false".
     */
    LoginDetail loginDetail = new LoginDetail();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is taken here and again in onCreateView, which also builds the settings
        // wrapper that the loaders need.
        mContext = getActivity();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call the fragment's add item would not appear in the action bar.
		setHasOptionsMenu(true);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_fragment_cashbox, menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_add has an action, but the method returns true for every item, so all
        // selections count as handled here.
        switch (item.getItemId()) {
            case R.id.menu_add:
                // When the form reports onFinish, the first page is reloaded so that the new
                // cashbox appears.
                new CashboxForm(mContext).add(new CashboxForm.OnCashbox() {
                    @Override
                    public void onFinish() {
                        cashboxLoad();
                    }
                });
                break;
        }
        return true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // The default "false" acts as a marker for no stored login; any other value is parsed into
        // LoginDetail.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

		((PosActivity) getActivity()).setActionBarTitle("Cashbox");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.web_fragment_cashbox, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

		progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                // Each downward scroll requests another page, offset by the number of rows already
                // listed.
                cashboxOlder();
            }
        });
        // The adapter starts empty, and the loaders, the click handler and the delete callback all
        // work on this one instance.
        cashboxAdapter = new CashboxAdapter(mContext, R.layout.web_cashbox_adapter, new LinkedList<Cashbox>());
        listView.setAdapter(cashboxAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cashbox cashbox = cashboxAdapter.getItem(i);
                option(cashbox);
            }
        });

        // The first load has to come after appSettings and the adapter are set above, because
        // cashboxLoad reads both.
        cashboxLoad();

		return rootView;
	}

	/**
	 * Loads the first page, replacing all rows. When "serverUrl" is empty no request is sent and
	 * the list stays as it was.
	 */
	private void cashboxLoad(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = 0;

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.get(serverUrl+"cashflow/cashbox_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // Clearing before parsing means a reply that is not valid JSON leaves the list
                    // empty.
                    cashboxAdapter.clear();

                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // The array is read from the "cashboxs" key as a string and parsed again.
                        // A JSONException ends the loop silently, keeping the rows added so far.
                        String listArrayStr = object.getString("cashboxs");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Cashbox cashbox = new Cashbox(listStr);
                                // Upserting by uxid lets a reload refresh rows that changed
                                // without listing them twice.
                                if(cashboxAdapter.exists(cashbox.getUxid())){
                                    cashboxAdapter.update(cashbox);
                                }
                                else{
                                    cashboxAdapter.add(cashbox);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressView.setVisibility(View.GONE);
                    // The connection-failed toast is shown only for the first-page load; page and
                    // delete failures only hide the spinner.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Appends the next page; with 15 rows listed, it sends last_count 15.
     */
    private void cashboxOlder(){
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)){
            int lastCount = cashboxAdapter.getCount();

            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            params.put("last_count", Integer.valueOf(lastCount));
            myClient.get(serverUrl+"cashflow/cashbox_list/", params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // There is no clear here, so a page only adds new uxids or updates existing
                    // rows in place.
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(bytes);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String listArrayStr = object.getString("cashboxs");
                        JSONArray listArray = new JSONArray(listArrayStr);
                        if(listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                String listStr = listArray.getString(i);

                                Cashbox cashbox = new Cashbox(listStr);
                                if(cashboxAdapter.exists(cashbox.getUxid())){
                                    cashboxAdapter.update(cashbox);
                                }
                                else{
                                    cashboxAdapter.add(cashbox);
                                }
                            }
                        }
                    } catch (JSONException e) {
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
     * Opens a bottom sheet titled with the cashbox's name, built from the sheet_cashbox menu;
     * which carries the tapped item's id.
     */
    private void option(final Cashbox cashbox){
        Activity activity = getActivity();
        new BottomSheet.Builder(activity).title(cashbox.getName()).sheet(R.menu.sheet_cashbox).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case R.id.edit:
                        // Editing is allowed only when the rights value is exactly "1"; any other
                        // value shows a no-permission toast.
                        if(loginDetail.getRightsEdit().equals("1")) {
                            new CashboxForm(mContext).edit(cashbox, new CashboxForm.OnCashbox() {
                                @Override
                                public void onFinish() {
                                    cashboxLoad();
                                }
                            });
                        }
                        else{
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.delete:
                        if(loginDetail.getRightsDelete().equals("1")) {
                            // A cashbox can be deleted only when its default flag is "0", and even
                            // then only after the confirm dialog.
                            if(cashbox.getDefault().equals("0")) { // if not default
                                new Confirm(mContext).open("Yakin ingin hapus cashbox " + cashbox.getName() + "?", new Confirm.OnConfirm() {
                                    @Override
                                    public void onYes() {
                                        // The URL is read at confirmation time; if it is empty,
                                        // the confirmed delete sends nothing.
                                        String serverUrl = appSettings.getString("serverUrl", "");
                                        if (!TextUtils.isEmpty(serverUrl)) {
                                            AsyncHttpClient myClient = new AsyncHttpClient();
                                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                            RequestParams params = new RequestParams();
                                            // The server identifies the cashbox to delete by its
                                            // uxid only.
                                            params.put("cashbox_uxid", cashbox.getUxid());
                                            myClient.post(serverUrl + "cashflow/cashbox_delete/", params, new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onStart() {
                                                    progressView.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                                    progressView.setVisibility(View.GONE);
                                                    String responseStr = new String(bytes);
                                                    JSONObject object = null;
                                                    try {
                                                        object = new JSONObject(responseStr);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        return;
                                                    }
                                                    try {
                                                        // The server's "message" is toasted whatever the
                                                        // status is; when the key is missing, this step is
                                                        // skipped silently.
                                                        String message = object.getString("message");
                                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    } catch (JSONException e) {
                                                    }

                                                    try {
                                                        String status = object.getString("status");
                                                        // Only status "OK" removes the row, and it does so
                                                        // locally without reloading, followed by a second
                                                        // success toast.
                                                        if (status.equals("OK")) {
                                                            cashboxAdapter.delete(cashbox.getUxid());
                                                            Toast.makeText(mContext, "Berhasil menghapus cashbox", Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                                    // A failed delete only hides the spinner, and the
                                                    // row stays in the list.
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
                            else {
                                Toast.makeText(mContext, "Maaf tidak diperbolehkan menghapus cashbox ini", Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }).show();
    }
}

/*
 * Shows a full-screen dialog listing the payments recorded against one debt, lets users with
 * delete rights remove a payment, and shares a plain-text summary. open stores the debt and the
 * stored login details, builds the dialog, and inside onBuildDone creates the adapter and then
 * calls dataLoad, which fetches the payments and appends a "JUMLAH" total row. A delete goes
 * through dataDelete, which replaces mHutang with the server's updated debt and calls dataLoad
 * again. The adapter and mHutang are shared by all these paths, and share reads both, skipping the
 * total row. The caller learns of dismissal through OnView.onClose.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.HutangBayarAdapter;
import com.norritec.app.operator.kasirtoko.model.Hutang;
import com.norritec.app.operator.kasirtoko.model.HutangBayar;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.rongta.PrintUtils;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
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

public class HutangBayarDataPage {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    HutangBayarAdapter hutangBayarAdapter;
    /**
     * Width in characters passed to every PrintUtils.center and leftRight call in share.
     */
    int printDigit = 32;

    /**
     * Replaced by open, and again by dataDelete with the server's copy, so share uses the totals
     * from after a delete.
     */
    Hutang mHutang = new Hutang();

    /**
     * Stays default-constructed when the stored "login_detail" value is the "false" sentinel.
     */
    LoginDetail loginDetail = new LoginDetail();

    public interface OnView {
        void onClose();
    }

    public HutangBayarDataPage(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Login details are re-read on every open, so the delete right reflects whatever login is
     * stored now.
     */
    public void open(final Hutang hutang, final OnView onView) {
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        mHutang = hutang;
        // The adapter only exists once onBuildDone runs, which is why dataLoad is called at its
        // end and not before build.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ListView listView = (ListView)dialog.findViewById(R.id.listView);

                // A new empty adapter is made on each open, so rows from an earlier dialog never
                // carry over.
                hutangBayarAdapter = new HutangBayarAdapter(mContext, R.layout.web_hutang_bayar_adapter, new LinkedList<HutangBayar>());
                listView.setAdapter(hutangBayarAdapter);

                // One popup serves every row. It is cleared before each show, so it never holds
                // more than the single delete item.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int position) {
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        String value = myPopupItem.getValue();

                        // The payment is captured as final here, so the confirm callback deletes
                        // this row even if the list is reloaded before Yes is tapped.
                        final HutangBayar hutangBayar = hutangBayarAdapter.getItem(position);

                        // Only the "delete" value is handled; any other popup value does nothing.
                        if (value.equals("delete")) {
                            new Confirm(mContext).open("Yakin ingin hapus pembayaran ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    dataDelete(hutangBayar.getUxid());
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HutangBayar hutangBayar = hutangBayarAdapter.getItem(position);

                        // the "JUMLAH" row is the total line and cannot be deleted
                        if (!hutangBayar.getDate().equals("JUMLAH")) {
                            // The popup appears only when the delete right is exactly "1"; any
                            // other value leaves the tap with no effect.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                myPopupOption.clear();

                                MyPopupItem optionDelete = new MyPopupItem(position, "delete", "Hapus");
                                myPopupOption.addMyPopupItem(optionDelete);

                                myPopupOption.show(view);
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });

                // Fires for any way the dialog closes, so the caller is told once per dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onView.onClose();
                    }
                });

                dataLoad(mHutang.getUxid());
            }
        };

        builder.title("Data Pembayaran")
                .negativeAction("SHARE")
                .contentView(R.layout.web_hutang_bayar_data_page);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Posts the debt uxid and rebuilds the list from the "bayars" array. When no serverUrl is
     * stored, nothing is requested and the list stays as it is.
     */
    private void dataLoad(String hutang_uxid) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();

            myParams.put("hutang_uxid", hutang_uxid);

            myClient.post(serverUrl + "hutang/bayar_list/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    loading.show();
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Clearing first means a malformed response leaves an empty list, not stale
                    // rows. It also means exists only matches entries added earlier in this same
                    // response.
                    hutangBayarAdapter.clear();
                    loading.hide();

                    String strResponse = new String(bytes);
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = new JSONObject(strResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONArray hutangBayarArray;
                    try {
                        String hutangBayarStr = jsonResponse.getString("bayars");
                        hutangBayarArray = new JSONArray(hutangBayarStr);

                        // Sums every entry's nilai. For example, payments of 100 and 250 give a
                        // "JUMLAH" row of 350, added after all payments.
                        double totalHutangBayar = 0;
                        if (hutangBayarArray.length() > 0) {
                            for (int idx=0; idx<hutangBayarArray.length(); idx++) {
                                hutangBayarStr = hutangBayarArray.getString(idx);

                                HutangBayar hutangBayar = new HutangBayar(hutangBayarStr);

                                if (hutangBayarAdapter.exists(hutangBayar.getUxid())) {
                                    hutangBayarAdapter.update(hutangBayar);
                                } else {
                                    hutangBayarAdapter.add(hutangBayar);
                                }

                                totalHutangBayar += hutangBayar.getNilai();
                            }
                        }

                        // With no payments, or a total of zero or less, no total row is added.
                        if (totalHutangBayar > 0) {
                            HutangBayar hutangBayar = new HutangBayar();
                            hutangBayar.setDate("JUMLAH");
                            hutangBayar.setNilai(totalHutangBayar);
                            hutangBayarAdapter.add(hutangBayar);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing "bayars" key or a bad element lands here. Rows added before
                        // the failure stay in the list, with no total row.
                        Toast.makeText(mContext,"Gagal memuat data pembayaran",Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A failed request leaves the list unchanged.
                    loading.hide();
                }
            });
        }
    }

    /**
     * Posts the payment uxid. The server answers with the updated debt under "hutang", which
     * becomes mHutang and drives a fresh dataLoad.
     */
    private void dataDelete(String bayarUxid) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
            RequestParams myParams = new RequestParams();

            myParams.put("bayar_uxid", bayarUxid);

            myClient.post(serverUrl + "hutang/bayar_delete/", myParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    loading.show();
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // The list is emptied at once; the dataLoad below refills it.
                    hutangBayarAdapter.clear();
                    loading.hide();

                    String strResponse = new String(bytes);
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = new JSONObject(strResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String hutangStr = jsonResponse.getString("hutang");

                        // If "hutang" is missing, the exception skips both the reload and the
                        // toast, and the list stays empty.
                        mHutang = new Hutang(hutangStr);

                        // The reload uses the uxid from the server's copy of the debt.
                        dataLoad(mHutang.getUxid());

                        Toast.makeText(mContext, "Berhasil menghapus pembayaran", Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    loading.hide();
                }
            });
        }
    }

    /**
     * Builds the summary text from mHutang and the current adapter rows, then opens the system
     * share chooser.
     */
    private void share() {
        String msg = "";
        msg += PrintUtils.center("DATA PEMBAYARAN", printDigit) + "\n";
        msg += PrintUtils.center(mHutang.getSupplierRealname(), printDigit) + "\n";
        msg += PrintUtils.center("================================", printDigit) + "\n";
        msg += PrintUtils.leftRight("HUTANG", StringFunc.toStrUSD(mHutang.getNilai()), printDigit) + "\n";
        msg += PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mHutang.getBayar()), printDigit) + "\n";
        // A balance of zero or below prints "LUNAS" instead of an amount.
        if (mHutang.getSaldo() > 0D) {
            msg += PrintUtils.leftRight("SISA HUTANG", StringFunc.toStrUSD(mHutang.getSaldo()), printDigit) + "\n";
        } else {
            msg += PrintUtils.leftRight("SISA HUTANG", "LUNAS", printDigit) + "\n";
        }

        msg += PrintUtils.center("================================", printDigit) + "\n";

        // Numbers come from the adapter index, zero-padded to two digits: index 0 gives "01" and
        // index 11 gives "12". From 100 on there is no padding. The total row is appended last by
        // dataLoad, so skipping it leaves no gap in the numbering.
        for (int i=0; i<hutangBayarAdapter.getCount(); i++) {
            HutangBayar hutangBayar = hutangBayarAdapter.getItem(i);

            if (!hutangBayar.getDate().equals("JUMLAH")) {

                String nomor = String.valueOf(i+1);
                if (nomor.length() < 2) {
                    nomor = "0" + nomor;
                }

                msg += PrintUtils.leftRight(nomor + " " + TimeFunc.getDate(hutangBayar.getTimestamp()), StringFunc.toStrUSD(hutangBayar.getNilai()), printDigit) + "\n";
            }
        }

        msg += PrintUtils.center("================================", printDigit) + "\n";

        // Sends the text as a plain-text ACTION_SEND through a chooser, so the user picks the
        // receiving app.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DATA PEMBAYARAN HUTANG");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        mContext.startActivity(Intent.createChooser(sendIntent, "SHARE"));
    }
}

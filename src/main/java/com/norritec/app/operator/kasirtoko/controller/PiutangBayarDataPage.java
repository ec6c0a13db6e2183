/*
 * Shows a full-screen dialog that lists the payments recorded against one receivable, loaded from
 * the server, with a computed total row at the end. open stores the receivable and login rights,
 * then builds the dialog; its build callback wires the list, the delete popup and the share button
 * before calling dataLoad. Deleting a payment goes through dataDelete, which refreshes the stored
 * receivable from the server reply and then reloads the list. share formats the receivable and the
 * loaded rows as fixed-width text and hands it to the system share chooser. The caller learns that
 * the dialog has closed only through OnView.onClose.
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
import com.norritec.app.operator.kasirtoko.adapter.PiutangBayarAdapter;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Piutang;
import com.norritec.app.operator.kasirtoko.model.PiutangBayar;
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

/**
 * Instances keep state between calls: mPiutang, loginDetail and piutangBayarAdapter are set during
 * open and then read by the list callbacks, dataLoad, dataDelete and share, so open must run
 * before any of them.
 */
public class PiutangBayarDataPage {
    /**
     * Callback for the caller, invoked once the payment dialog has been dismissed by any means.
     */
    public interface OnView {
        public void onClose();
    }

    Context mContext;
    AppSettings appSettings;
    Loading loading;

    public PiutangBayarDataPage(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

    }

    /**
     * Created inside the dialog's build callback, so it is null until open has built the dialog;
     * share and the response handlers depend on it.
     */
    PiutangBayarAdapter piutangBayarAdapter;
    /**
     * Character width of each shared text line, used for both centering and left/right alignment.
     */
    int printDigit = 32;

    /**
     * Replaced by open and again after each successful delete, so share prints the most recently
     * received totals.
     */
    Piutang mPiutang = new Piutang();
    /**
     * Stays an empty default unless a stored login detail exists; its delete right gates the row
     * popup.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Reads the stored login detail, where the string "false" marks that none was saved, then
     * builds and shows the dialog; the list, the listeners and the first data load are set up in
     * onBuildDone, after the dialog content exists.
     */
    public void open(Piutang piutang, final OnView onView) {
        String login_detail = appSettings.getString("login_detail","false");
        if (!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        mPiutang = piutang;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Starts empty; rows arrive only from the asynchronous dataLoad response.
                piutangBayarAdapter = new PiutangBayarAdapter(mContext, R.layout.web_piutang_bayar_adapter, new LinkedList<PiutangBayar>());
                listView.setAdapter(piutangBayarAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int position, int actionId) {
                        final MyPopupItem myPopupItem = source.getMyPopupItem(position);
                        String option = myPopupItem.getValue();
                        // The row index i is given as the first argument when the popup item is
                        // built, and the payment is looked up here through actionId; the reference
                        // is captured before the confirmation, so the delete targets the row that
                        // was tapped.
                        final PiutangBayar piutangBayar = piutangBayarAdapter.getItem(actionId);

                        if (option.equals("delete")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus pembayaran ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    dataDelete(piutangBayar.getUxid());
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
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The total row carries the date "JUMLAH" instead of a real date and has
                        // no server id, so it is excluded from the delete popup.
                        PiutangBayar piutangBayar = piutangBayarAdapter.getItem(i);
                        if (!piutangBayar.getDate().equals("JUMLAH")) {
                            // Only a user whose delete right is exactly "1" gets the popup; the
                            // popup is cleared first so repeated taps do not stack duplicate
                            // entries.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                myPopupOption.clear();
                                MyPopupItem optionDelete = new MyPopupItem(i,"delete","Hapus");
                                myPopupOption.addMyPopupItem(optionDelete);
                                myPopupOption.show(view);
                            }
                        }
                    }
                });

                // The negative button is labelled SHARE in the builder below, so it shares the
                // list rather than cancelling.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        share();
                    }
                });


                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onView.onClose();
                    }
                });

                // Loads payments for the receivable passed to open; the list stays empty until the
                // server replies.
                dataLoad(mPiutang.getUxid());
            }
        };

        builder.title("Data Pembayaran")
            .negativeAction("SHARE")
            .contentView(R.layout.web_piutang_bayar_data_page);
        Dialog dialog = builder.build(mContext);

        dialog.show();
    }


    /**
     * Posts the receivable id to the payment list endpoint and rebuilds the adapter from the
     * "bayars" array in the reply. Does nothing when no server URL is stored. A reply that is not
     * JSON leaves the list empty with no message, while a missing or malformed "bayars" shows a
     * failure toast; a network failure only hides the loading indicator.
     */
    private void dataLoad(String piutang_uxid) {
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            params.put("piutang_uxid", piutang_uxid);

            myClient.post(serverUrl + "piutang/bayar_list/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    loading.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Cleared before parsing, so a reply that fails to parse leaves an empty list
                    // rather than stale rows.
                    piutangBayarAdapter.clear();
                    loading.hide();
                    String responseStr = new String(response);

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseStr);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String bayars_str = jsonObject.getString("bayars");
                        JSONArray bayarsArray = new JSONArray(bayars_str);
                        double piutangBayarTotal = 0;
                        if (bayarsArray.length() > 0) {
                            for (int i = 0; i < bayarsArray.length(); i++) {
                                String json_str = bayarsArray.getString(i);
                                PiutangBayar piutangBayar = new PiutangBayar(json_str);
                                // The exists check replaces a payment whose id appears more than
                                // once in the same reply instead of listing it twice.
                                if (piutangBayarAdapter.exists(piutangBayar.getUxid())) {
                                    piutangBayarAdapter.update(piutangBayar);
                                } else {
                                    piutangBayarAdapter.add(piutangBayar);
                                }
                                piutangBayarTotal += piutangBayar.getNilai();
                            }
                        }

                        // Appends the total row only when the sum is positive; for example,
                        // payments of 50000 and 25000 add a JUMLAH row of 75000, while an empty
                        // array adds no row.
                        if (piutangBayarTotal > 0) {
                            PiutangBayar piutangBayar = new PiutangBayar();
                            piutangBayar.setDate("JUMLAH");
                            piutangBayar.setNilai(piutangBayarTotal);
                            piutangBayarAdapter.add(piutangBayar);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext,"Gagal memuat data pembayaran",Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                }
            });
        }
    }

    /**
     * Posts the payment id to the delete endpoint. When the JSON reply contains "piutang", the
     * receivable is replaced with the server's updated record, so its paid amount and balance
     * reflect the deletion, and the list is reloaded for that id. If "piutang" is missing, the
     * error is ignored and the list, already cleared, stays empty.
     */
    private void dataDelete(String bayarUxid) {
        String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            params.put("bayar_uxid", bayarUxid);

            myClient.post(serverUrl + "piutang/bayar_delete/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    loading.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    piutangBayarAdapter.clear();
                    loading.hide();
                    String responseStr = new String(response);

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseStr);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String piutang_str = jsonObject.getString("piutang");
                        mPiutang = new Piutang(piutang_str);
                        dataLoad(mPiutang.getUxid());

                        Toast.makeText(mContext,"Berhasil menghapus pembayaran",Toast.LENGTH_LONG).show();
                    } catch (final JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    loading.hide();
                }
            });
        }
    }

    /**
     * Builds plain text sized to printDigit columns. It starts with a header carrying the customer
     * name, the receivable amount, the amount paid and the remaining balance, then adds one line
     * per payment, and hands the text to Intent.createChooser.
     */
    private void share() {
        String printText = "";
        printText += PrintUtils.center("DATA PEMBAYARAN",printDigit) + "\n";
        printText += PrintUtils.center(mPiutang.getCustomerRealname(),printDigit) + "\n";
        printText += PrintUtils.center("================================",printDigit) + "\n";
        printText += PrintUtils.leftRight("PIUTANG", StringFunc.toStrUSD(mPiutang.getNilai()),printDigit) + "\n";
        printText += PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mPiutang.getBayar()),printDigit) + "\n";
        // A balance of zero or below is printed as the word LUNAS instead of an amount.
        if (mPiutang.getSaldo() > 0) {
            printText += PrintUtils.leftRight("SISA PIUTANG", StringFunc.toStrUSD(mPiutang.getSaldo()),printDigit) + "\n";
        } else {
            printText += PrintUtils.leftRight("SISA PIUTANG", "LUNAS",printDigit) + "\n";
        }
        printText += PrintUtils.center("================================",printDigit) + "\n";

        // Walks the adapter rows as currently loaded, skipping the JUMLAH total row so it is not
        // printed as a payment.
        for(int i=0;i < piutangBayarAdapter.getCount();i++) {
            PiutangBayar piutangBayar = piutangBayarAdapter.getItem(i);
            if (!piutangBayar.getDate().equals("JUMLAH")) {
                // Row numbers are padded to two digits: index 0 prints as 01 and index 11 as 12;
                // from 100 on, no padding applies.
                String no = String.valueOf(i+1);
                if (no.length() < 2) {
                    no = "0" + no;
                }
                printText += PrintUtils.leftRight(no + " " + TimeFunc.getDate(piutangBayar.getTimestamp()), StringFunc.toStrUSD(piutangBayar.getNilai()),printDigit) + "\n";
            }
        }

        printText += PrintUtils.center("================================",printDigit) + "\n";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DATA PEMBAYARAN PIUTANG");
        sendIntent.putExtra(Intent.EXTRA_TEXT, printText);
        mContext.startActivity(Intent.createChooser(sendIntent,"SHARE"));
    }

}

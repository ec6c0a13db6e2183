/*
 * Shows a dialog in which the user names the current transaction and saves it as a draft on the
 * server. open stores the given transaction, builds the dialog and fills the name field. The
 * positive action posts the trimmed name to sell/draft_save/ under the configured server URL. A
 * successful reply is parsed into a new Transaction and a refilled cart list, which go to the
 * OnDraft callback before the dialog closes. The onProcess flag is shared by the click handler,
 * the loading overlay and the response handlers, and it stops a second request from starting while
 * one is pending.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellDraftForm {
    Context mContext;
    /**
     * open replaces this with the caller's transaction, and a successful reply replaces it again
     * with the transaction parsed from the server.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Never reassigned: each successful reply clears and refills this same list, so every OnDraft
     * call receives the same object with new contents.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * True while a save request is pending. It is cleared on success, on failure, on cancel, when
     * the loading overlay is dismissed, and at the start of every open call.
     */
    boolean onProcess = false;
    AppSettings appSettings;
    Loading loading;
    /**
     * One Loading overlay and one settings reader are created per form, and every later open call
     * reuses them.
     */
    public SellDraftForm(Context context){
        this.mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(Transaction transaction, final OnDraft onDraft){
        // Clearing the flag here means a request left pending from an earlier opening cannot block
        // saving in this one.
        onProcess = false;
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                // Starts the field with the draft name the transaction already carries.
                edtTransactionDraftName.setText(mTransaction.getDraftName());
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no server URL configured, the tap does nothing and the dialog stays
                        // open.
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            // The trimmed name is written to the transaction only on success, so a
                            // repeated tap or a failed request does not change it.
                            final String editedDraftName = edtTransactionDraftName.getText().toString().trim();
                            // Only the first tap starts a request. Later taps are ignored until a
                            // reply arrives or the overlay is dismissed.
                            if(!onProcess){
                                onProcess = true;
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                params.put("draft_name", editedDraftName);
                                // The endpoint is appended directly to the stored URL, so that URL
                                // must end with a slash for the path to be formed correctly.
                                myClient.post(serverUrl + "sell/draft_save/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // Dismissing the overlay before a reply releases the guard
                                        // so the user can tap again. Nothing here cancels the
                                        // request already sent.
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess = false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                                        onProcess = false;
                                        loading.hide();
                                        // The name is stored before the body is parsed, so it is
                                        // kept even when the reply is not valid JSON.
                                        mTransaction.setDraftName(editedDraftName);
                                        String responseStr = new String(response);
                                        JSONObject object;
                                        try {
                                            // A body that is not a JSON object ends handling here:
                                            // OnDraft is not called and the dialog stays open.
                                            object = new JSONObject(responseStr);
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                            return;
                                        }
                                        try{
                                            // The message key is optional. If it is missing, no
                                            // toast appears and processing continues.
                                            String message = object.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        }catch (JSONException e){}

                                        try{
                                            // transaction and carts must both be present and
                                            // parse. If either fails, OnDraft is not called and
                                            // the dialog stays open, though mTransaction may
                                            // already hold the new transaction.
                                            String transactionInfoStr = object.getString("transaction");
                                            mTransaction = new Transaction(transactionInfoStr);
                                            String cartArrayStr = object.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);
                                            mCartList.clear();
                                            if(cartArray.length() > 0){
                                                for (int i = 0; i < cartArray.length(); i++) {
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }
                                            }
                                            // The callback runs before the dialog is dismissed and
                                            // receives the shared mCartList instance.
                                            onDraft.onResponse(mTransaction, mCartList);
                                            dialog.dismiss();
                                        }catch (JSONException e){}
                                    }

                                    @Override
                                    public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable e) {
                                        // Only the guard and the overlay are reset, so the dialog
                                        // stays open with the edited name and the user can try
                                        // again.
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });
                            }
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProcess = false;
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Simpan Ke Draft")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_draft_form);

        builder.build(mContext).show();
    }

    /**
     * Implemented by the caller to receive the server's updated transaction and cart list after a
     * successful save.
     */
    public interface OnDraft{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}

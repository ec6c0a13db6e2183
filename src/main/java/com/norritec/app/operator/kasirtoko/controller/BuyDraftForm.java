/*
 * Shows a dialog where the user names the current purchase and saves it as a draft on the server,
 * then hands the server's refreshed transaction and cart lines back to the caller. open builds the
 * dialog around the given transaction. The save button posts the trimmed name to buy/draft_save/
 * under the stored serverUrl. The response handler parses the reply and runs the OnDraft callback
 * before closing the dialog. The onProcess flag is shared by the button, the loading overlay and
 * the response handler, so a second tap while a save is running is ignored.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyDraftForm {

    /**
     * Receives the transaction rebuilt from the server reply and the cart lines from its "carts"
     * array. It is called only when both keys parse.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    Context mContext;
    AppSettings appSettings;
    Loading loading;
    /**
     * Starts as the caller's transaction and is given the new draft name. It is then replaced by
     * the object parsed from the reply.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The same list instance is cleared, refilled on each successful save and passed to the
     * callback, so a caller holding it sees its contents change on the next save.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();

    /**
     * Set when a save request starts and checked before posting. It is cleared on success, on
     * failure, when the loading overlay is dismissed, or on cancel.
     */
    boolean onProcess = false;

    public BuyDraftForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(Transaction transaction, final OnDraft onDraft){
        // Reset so that a flag left set by an earlier dialog from the same form does not block
        // saving in this one.
        onProcess = false;
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                // Prefills the field with the current draft name, so saving without edits keeps
                // that name.
                edtTransactionDraftName.setText(mTransaction.getDraftName());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        // Without a configured server the tap does nothing and the dialog stays
                        // open.
                        if (TextUtils.isEmpty(serverUrl)){
                            return;
                        }

                        // The name is written into the caller's transaction only after the request
                        // succeeds. It therefore stays unchanged when the request fails or the
                        // guard skips it.
                        final String editedDraftName = edtTransactionDraftName.getText().toString().trim();

                        // UPDATE DATA
                        if (!onProcess){
                            onProcess = true;

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            params.put("draft_name", editedDraftName);

                            myClient.post(serverUrl + "buy/draft_save/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // If the overlay is dismissed before the reply arrives, the
                                    // flag is cleared so the user can tap save again.
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            onProcess = false;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    onProcess = false;
                                    loading.hide();
                                    // Written before parsing, so the caller's transaction takes
                                    // the new name even when the body is not JSON and no callback
                                    // follows.
                                    mTransaction.setDraftName(editedDraftName);
                                    String result = new String(response);
                                    JSONObject respJson = null;
                                    try {
                                        respJson = new JSONObject(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A reply that is not JSON leaves the dialog open and
                                        // shows no message.
                                        return;
                                    }

                                    try {
                                        // The server's message is shown when present; a reply
                                        // without it is accepted silently.
                                        String message = respJson.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        String mTransactionResult = respJson.getString("transaction");
                                        // The transaction from the reply replaces the caller's
                                        // object for the callback. The earlier setDraftName
                                        // affected only the old object.
                                        mTransaction = new Transaction(mTransactionResult);

                                        String mCartListResult = respJson.getString("carts");
                                        JSONArray jsonArray = new JSONArray(mCartListResult);

                                        // Cleared before refilling so lines from a previous save
                                        // do not remain; an empty array gives the callback an
                                        // empty list.
                                        mCartList.clear();
                                        if (jsonArray.length() > 0){
                                            for (int i=0; i<jsonArray.length(); i++){
                                                String cartResult = jsonArray.getString(i);
                                                Cart cart = new Cart(cartResult);
                                                mCartList.add(cart);
                                            }
                                        }
                                        // The callback runs before dismiss. If "transaction" or
                                        // "carts" is missing, the exception skips both and the
                                        // dialog stays open.
                                        onDraft.onResponse(mTransaction, mCartList);
                                        dialog.dismiss();
                                    } catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    onProcess = false;
                                    loading.hide();
                                }
                            });
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel clears the flag so that a later open of this form starts
                        // unblocked.
                        onProcess = false;
                        dialog.dismiss();
                    }
                });
            }
        };

        // The layout must supply edtTransactionDraftName, which onBuildDone looks up.
        builder.title("Simpan Ke Draft")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_draft_form);

        builder.build(mContext).show();
    }

}

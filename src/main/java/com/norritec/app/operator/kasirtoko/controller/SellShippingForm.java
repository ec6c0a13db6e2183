/*
 * Shows a dialog for editing a sale's shipping contact, address and cost, and saves it by posting
 * the fields to the server's sell/shipping_update/ endpoint. edit() fills the form from the given
 * transaction. The save button reads the fields and starts a request, one at a time, guarded by
 * onProcess. On success it copies the edits into that transaction, then rebuilds the transaction
 * and cart list from the server's JSON reply and passes both to the OnShipping callback before
 * closing the dialog. The weight and cost rows are hidden when the transaction status is "OK".
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.EditText;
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
 * One instance can open the dialog more than once. Each edit() call resets the busy flag and
 * replaces mTransaction, while mCartList stays the same list object for the life of the instance.
 */
public class SellShippingForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * True while a save request is in flight, so further taps on SIMPAN are ignored. It is cleared
     * on success, on failure, when the loading indicator is dismissed, on BATAL and at the start
     * of each edit().
     */
    boolean onProcess = false;

    /**
     * Starts as an empty Transaction, is replaced by the caller's object in edit(), and after each
     * successful save is replaced by a newly parsed one.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Refilled from the server's carts array after each successful save and handed to the
     * callback; the caller receives this same list object, which the next successful save of this
     * instance clears and refills.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    public SellShippingForm(Context context){
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }
    /**
     * Builds and shows the dialog and returns at once. Results arrive later through onShipping,
     * which runs only when the server reply parses with both keys present; cancelling or a failed
     * request never calls it.
     */
    public void edit(final Transaction transaction, final OnShipping onShipping){
        onProcess = false;
        // Holds the caller's object itself. The save handler writes the edits to it only after
        // the server accepts them.
        mTransaction = transaction;
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionShippingRealname = (EditText)dialog.findViewById(R.id.edtTransactionShippingRealname);
                edtTransactionShippingRealname.setText(mTransaction.getShippingRealname());
                final EditText edtTransactionShippingPhone = (EditText)dialog.findViewById(R.id.edtTransactionShippingPhone);
                edtTransactionShippingPhone.setText(mTransaction.getShippingPhone());
                final EditText edtTransactionShippingCompany = (EditText)dialog.findViewById(R.id.edtTransactionShippingCompany);
                edtTransactionShippingCompany.setText(mTransaction.getShippingCompany());
                final EditText edtTransactionShippingEmail = (EditText)dialog.findViewById(R.id.edtTransactionShippingEmail);
                edtTransactionShippingEmail.setText(mTransaction.getShippingEmail());
                final EditText edtTransactionShippingAddress1 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress1);
                edtTransactionShippingAddress1.setText(mTransaction.getShippingAddress1());
                final EditText edtTransactionShippingAddress2 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress2);
                edtTransactionShippingAddress2.setText(mTransaction.getShippingAddress2());
                final EditText edtTransactionShippingAddress3 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress3);
                edtTransactionShippingAddress3.setText(mTransaction.getShippingAddress3());
                final EditText edtTransactionShippingAddress4 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress4);
                edtTransactionShippingAddress4.setText(mTransaction.getShippingAddress4());
                final EditText edtTransactionShippingAddress5 = (EditText)dialog.findViewById(R.id.edtTransactionShippingAddress5);
                edtTransactionShippingAddress5.setText(mTransaction.getShippingAddress5());

                final TextView txtTransactionWeight = (TextView) dialog.findViewById(R.id.txtTransactionWeight);
                // The weight is shown with at most two decimals and a "gr" suffix. It is display only and
                // is never read back on save.
                txtTransactionWeight.setText(StringFunc.toStr(mTransaction.getWeight(), 2) + " gr");
                txtTransactionWeight.setEnabled(false);

                final EditText edtTransactionShippingCost = (EditText) dialog.findViewById(R.id.edtTransactionShippingCost);

                // A stored cost of zero or less falls back to the default; for example a cost of 0
                // shows "10000" through toStrUSD, while a cost of 25000 shows toStr(25000) through
                // toStrUSD.
                String shippingValue = "10000";
                if(mTransaction.getShippingCost() > 0){
                    shippingValue = StringFunc.toStr(mTransaction.getShippingCost());
                }
                // The watcher is attached before setText, so the prefilled value passes through it
                // just as typed input does.
                edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
                edtTransactionShippingCost.setText(StringFunc.toStrUSD(shippingValue));

                // For a transaction whose status is "OK" the weight and cost rows are hidden, but
                // the cost field still holds its prefilled value and is still read and sent on
                // save.
                if(mTransaction.getStatus().equals("OK")){

                    LinearLayout layTransactionWeight = (LinearLayout)dialog.findViewById(R.id.layTransactionWeight);
                    layTransactionWeight.setVisibility(View.GONE);

                    LinearLayout layTransactionShippingCost = (LinearLayout)dialog.findViewById(R.id.layTransactionShippingCost);
                    layTransactionShippingCost.setVisibility(View.GONE);

                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no stored server URL the tap does nothing: no request, no message,
                        // and the dialog stays open.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            // The fields are read here and copied into the transaction only on
                            // success, so a repeated tap or a failed request leaves local values
                            // unchanged.
                            final String editedShippingRealname = edtTransactionShippingRealname.getText().toString().trim();
                            final String editedShippingPhone = edtTransactionShippingPhone.getText().toString().trim();
                            final String editedShippingCompany = edtTransactionShippingCompany.getText().toString().trim();
                            final String editedShippingEmail = edtTransactionShippingEmail.getText().toString().trim();
                            final String editedShippingAddress1 = edtTransactionShippingAddress1.getText().toString().trim();
                            final String editedShippingAddress2 = edtTransactionShippingAddress2.getText().toString().trim();
                            final String editedShippingAddress3 = edtTransactionShippingAddress3.getText().toString().trim();
                            final String editedShippingAddress4 = edtTransactionShippingAddress4.getText().toString().trim();
                            final String editedShippingAddress5 = edtTransactionShippingAddress5.getText().toString().trim();
                            // The cost is parsed from its USD-formatted text for local storage,
                            // while the shipping_cost request parameter below sends that text as
                            // it stands.
                            final double editedShippingCost = StringFunc.strUSDToDbl(edtTransactionShippingCost.getText().toString().trim());

                            // The fields are read before this check, but a tap during an in-flight
                            // request stops here and sends nothing.
                            if(!onProcess) {
                                onProcess = true;

                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                params.put("shipping_realname", editedShippingRealname);
                                params.put("shipping_email", editedShippingEmail);
                                params.put("shipping_company", editedShippingCompany);
                                params.put("shipping_phone", editedShippingPhone);
                                params.put("shipping_address1", editedShippingAddress1);
                                params.put("shipping_address2", editedShippingAddress2);
                                params.put("shipping_address3", editedShippingAddress3);
                                params.put("shipping_address4", editedShippingAddress4);
                                params.put("shipping_address5", editedShippingAddress5);
                                params.put("shipping_cost", edtTransactionShippingCost.getText().toString().trim());

                                // The path is appended directly to the stored URL, so the setting
                                // must end with a slash for the endpoint to form correctly.
                                myClient.post(serverUrl + "sell/shipping_update/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // Dismissing the loading indicator clears the busy flag
                                        // even while the request is still running, which lets
                                        // SIMPAN start another request.
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess = false;
                                            }
                                        });
                                    }
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        // The flag is cleared and the indicator hidden before any
                                        // parsing, so a parse error below still leaves the form
                                        // ready for another save.
                                        onProcess = false;
                                        loading.hide();
                                        // These writes go to the caller's transaction passed to
                                        // edit(), and they happen even if the reply then turns out
                                        // not to be valid JSON.
                                        mTransaction.setShippingRealname(editedShippingRealname);
                                        mTransaction.setShippingPhone(editedShippingPhone);
                                        mTransaction.setShippingCompany(editedShippingCompany);
                                        mTransaction.setShippingEmail(editedShippingEmail);
                                        mTransaction.setShippingAddress1(editedShippingAddress1);
                                        mTransaction.setShippingAddress2(editedShippingAddress2);
                                        mTransaction.setShippingAddress3(editedShippingAddress3);
                                        mTransaction.setShippingAddress4(editedShippingAddress4);
                                        mTransaction.setShippingAddress5(editedShippingAddress5);
                                        mTransaction.setShippingCost(editedShippingCost);
                                        // The body is decoded with the platform's default charset.
                                        String responseStr = new String(response);
                                        JSONObject responseJson;
                                        try {
                                            responseJson = new JSONObject(responseStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan pengiriman", Toast.LENGTH_SHORT).show();
                                            // A reply that is not a JSON object closes the dialog
                                            // without calling onShipping, though the caller's
                                            // transaction already holds the edits written above.
                                            dialog.dismiss();
                                            return;
                                        }
                                        try{
                                            // Both "transaction" and "carts" must be present. If
                                            // either is missing, the callback is skipped and the
                                            // dialog stays open.
                                            String transactionInfoStr = responseJson.getString("transaction");
                                            // From here mTransaction refers to the server's copy,
                                            // no longer to the caller's object.
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = responseJson.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);
                                            // The list is cleared before the carts are parsed, so
                                            // an unreadable entry partway through leaves it
                                            // holding only the carts read before that entry.
                                            mCartList.clear();
                                            if(cartArray.length() > 0){
                                                for(int i = 0; i < cartArray.length(); i++){
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }
                                            }
                                            // The dialog is dismissed only after this callback
                                            // returns.
                                            onShipping.onResponse(mTransaction, mCartList);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Gagal menyimpan pengiriman", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });

                            }

                        }

                    }
                });
                // BATAL closes without sending anything, and the transaction keeps its previous
                // values because edits are written only from a successful reply.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProcess = false;
                        dialog.dismiss();
                    }
                });
                // BERSIHKAN clears the contact and address fields only; the shipping cost keeps
                // its value, and nothing is saved until SIMPAN.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edtTransactionShippingRealname.setText("");
                        edtTransactionShippingPhone.setText("");
                        edtTransactionShippingCompany.setText("");
                        edtTransactionShippingEmail.setText("");
                        edtTransactionShippingAddress1.setText("");
                        edtTransactionShippingAddress2.setText("");
                        edtTransactionShippingAddress3.setText("");
                        edtTransactionShippingAddress4.setText("");
                        edtTransactionShippingAddress5.setText("");
                    }
                });

                // When the cost row is visible it takes focus with select-all, so typing replaces
                // the whole prefilled amount.
                if(!mTransaction.getStatus().equals("OK")) {
                    edtTransactionShippingCost.setSelectAllOnFocus(true);
                    edtTransactionShippingCost.requestFocus();
                }

            }
        };
        // The button labels map to save, cancel and clear; contentView names the layout whose view
        // ids onBuildDone looks up.
        builder.title("Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .neutralAction("BERSIHKAN")
                .contentView(R.layout.web_sell_shipping_form);
        // A new dialog is built on every call, so the form always starts from the transaction's
        // current values.
        builder.build(mContext).show();
    }

    /**
     * Receives the server's transaction and carts after a save succeeds; the transaction is a new
     * object, not the one passed to edit().
     */
    public interface OnShipping{
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }
}

/*
 * Shows a dialog to edit one cart entry's amount, base price and note, and posts the change to
 * buy/cart_update/. When the server replies, the edits are copied into the caller's Cart. The
 * returned transaction and cart list then go to OnEdit before the dialog closes. A busy flag stops
 * a second save while one request is running.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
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

public class BuyCartEditForm {

	Context mContext;
	Loading loading;
	AppSettings appSettings;
	Cart mCart = new Cart();
	Transaction mTransaction = new Transaction();
	/**
	 * The same list object goes to OnEdit on every success and is cleared on the next one, so a
	 * kept reference changes.
	 */
	LinkedList<Cart> mCartList = new LinkedList<>();
	boolean onProcess = false;
	LoginDetail loginDetail = new LoginDetail();



	public interface OnEdit {
		void onResponse(Transaction transaction, LinkedList<Cart> cartList);
	}

	public BuyCartEditForm(Context context) {
		mContext = context;

		loading = new Loading(mContext);
		appSettings = new AppSettings(mContext);
	}

	public void open(Cart cart, OnEdit onEdit) {
		String loginDetailStr = appSettings.getString("login_detail", "false");
		if (!loginDetailStr.equals("false")) {
			loginDetail = new LoginDetail(loginDetailStr);
		}

		onProcess = false;
		// This is the caller's own Cart. The save handler writes the edits to it only after the
		// server accepts them.
		mCart = cart;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
				edtCartProductName.setText(mCart.getProductName());
				edtCartProductName.setEnabled(false);

				final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
				// The amount is shown as a plain number, while the base price goes through the USD
				// watcher below.
				edtCartAmount.setText(StringFunc.toStr(mCart.getAmount()));

				final TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
				txtCartProductUnit.setText(mCart.getProductUnit());

				final EditText edtCartProductBasePrice = (EditText) dialog.findViewById(R.id.edtCartProductBasePrice);
				// Attaching the watcher before setText formats the prefilled price as well.
				edtCartProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductBasePrice));
				edtCartProductBasePrice.setText(StringFunc.toStrUSD(mCart.getProductBasePrice()));

				final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
				edtCartNote.setText(mCart.getNote());

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String serverUrl = appSettings.getString("serverUrl", "");

						if (!TextUtils.isEmpty(serverUrl)) {
							// The name field is disabled, so this reads back the unchanged name.
							final String editedName = edtCartProductName.getText().toString().trim();
							// The values are parsed before the request, so the success handler
							// writes these exact values even if the fields change meanwhile.
							final double editedAmount = StringFunc.toDbl(edtCartAmount.getText().toString().trim());
							final double editedBasePrice = StringFunc.strUSDToDbl(edtCartProductBasePrice.getText().toString().trim());
							final String editedNote = edtCartNote.getText().toString().trim();
							if (!onProcess) {
								onProcess = true;

								// An amount of 0 or a base price of 0 sends nothing and shows no
								// message; both must be above zero.
								if (editedAmount > 0 && editedBasePrice > 0) {
									final AsyncHttpClient myClient = new AsyncHttpClient();
									PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
									RequestParams params = new RequestParams();

									params.put("cart_uxid", mCart.getUxid());
									params.put("cart_product_name", editedName);
									// Price and amount are sent as the field text, while the
									// parsed numbers are what get written into the cart.
									params.put("cart_product_base_price", edtCartProductBasePrice.getText().toString().trim());
									params.put("cart_amount", edtCartAmount.getText().toString().trim());
									params.put("cart_note", editedNote);

									myClient.post(serverUrl + "buy/cart_update/", params, new AsyncHttpResponseHandler() {
										@Override
										public void onStart() {
											loading.show(new Loading.OnLoading() {
												@Override
												public void onDismiss() {
													// Dismissing the loading overlay also clears the
													// flag, so the user can save again.
													onProcess = false;
												}
											});
										}

										@Override
										public void onSuccess(int statusCode, Header[] headers, byte[] response) {
											onProcess = false;
											loading.hide();
											// The edits reach the caller's Cart before the body is
											// parsed, so they stay even when the reply is
											// unparsable or lacks keys.
											mCart.setProductName(editedName);
											mCart.setAmount(editedAmount);
											mCart.setProductBasePrice(editedBasePrice);
											mCart.setNote(editedNote);
											String res = new String(response);
											JSONObject json;
											try {
												json = new JSONObject(res);
											} catch (JSONException e) {
												e.printStackTrace();
												// An unparsable body closes the dialog without
												// calling OnEdit.
												dialog.dismiss();
												return;
											}

											try {
												String transaction = json.getString("transaction");
												mTransaction = new Transaction(transaction);

												String carts = json.getString("carts");
												JSONArray cartArray = new JSONArray(carts);

												mCartList.clear();
												if (cartArray.length() > 0) {
													for (int i=0; i<cartArray.length(); i++) {
														String cartStr = cartArray.getString(i);
														Cart cart = new Cart(cartStr);
														mCartList.add(cart);
													}
												}

												// The callback runs only when both keys parse.
												// Otherwise the dialog stays open.
												onEdit.onResponse(mTransaction, mCartList);
											} catch (JSONException e) {
												e.printStackTrace();
												return;
											}

											// The dialog is dismissed only after the callback has
											// received the new transaction and list.
											dialog.dismiss();

										}

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
											// On failure the cart keeps its old values, the dialog
											// stays open and no message is shown.
											onProcess = false;
											loading.hide();

										}
									});
								} else {
									// Invalid input: allow the user to correct it and save again
									onProcess = false;
								}
							}








						}

					}
				});
				dialog.negativeActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel leaves the caller's Cart untouched, since it is written only in
						// the success handler.
						onProcess = false;
						dialog.dismiss();
					}
				});

				edtCartAmount.setSelectAllOnFocus(true);
				edtCartAmount.requestFocus();
			}
		};
		builder
				.title("Edit Belanja")
				.positiveAction("SIMPAN")
				.negativeAction("BATAL")
				.contentView(R.layout.web_buy_cart_edit_form);
		builder.build(mContext).show();
	}
}

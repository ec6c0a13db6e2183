/*
 * Lets the user record a cash payment for a transaction. open fetches the cashbox list from the
 * server, and only after a non-empty list arrives does show build the dialog with a cashbox
 * choice, a date, the read-only total and an editable cash amount. The SIMPAN button checks that
 * the cash covers the total, posts to buy/pay_tunai_save/, and on a parsable reply passes the
 * server's transaction and cart list to OnPay before closing. The chosen cashbox, the busy flag
 * and the cart list are instance fields, so they carry over between calls on one form.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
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

public class BuyBayarTunaiForm {

	Context mContext;

	/**
	 * These start at today, but the calendar button overwrites them from the transaction timestamp
	 * before each picker opens, so they are only defaults.
	 */
	int mDay = TimeFunc.getDayInt();
	int mMonth = TimeFunc.getMonthIdx();
	int mYear = TimeFunc.getYearInt();
	/**
	 * The selected cashbox id and name live on the instance, so reopening the same form keeps the
	 * earlier choice instead of falling back to the first cashbox.
	 */
	String mCashboxUxid = "";
	String mCashboxName = "";
	LinkedList<Cashbox> mCashboxList = new LinkedList<>();
	Loading loading;
	AppSettings appSettings;
	Transaction mTransaction = new Transaction();
	/**
	 * The same list object is handed to OnPay on every success and cleared on the next success, so
	 * a caller that keeps the reference sees it change.
	 */
	LinkedList<Cart> mCartList = new LinkedList<>();
	/**
	 * True while a save request is in flight; the positive button ignores taps while it is set,
	 * and success, failure or dismissing the loading overlay clears it.
	 */
	boolean onProcess = false;
	LoginDetail loginDetail = new LoginDetail();
	public interface OnPay {
		void onResponse(Transaction transaction, LinkedList<Cart> cartList);
	}

	public BuyBayarTunaiForm(Context context) {
		mContext = context;

		loading = new Loading(mContext);
		appSettings = new AppSettings(mContext);
	}

	/**
	 * Does nothing when the serverUrl setting is empty; otherwise the dialog appears only after
	 * the cashbox request succeeds.
	 */
	public void open(final Transaction transaction, final OnPay onPay) {
		String serverUrl = appSettings.getString("serverUrl", "");

		if (!TextUtils.isEmpty(serverUrl)) {
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookie = new PersistentCookieStore(mContext);

			myClient.get(serverUrl + "cashflow/cashbox_list/", new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					loading.show(new Loading.OnLoading() {
						@Override
						public void onDismiss() {

						}
					});
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					loading.hide();
					String res = new String(response);
					JSONObject json;
					try {
						json = new JSONObject(res);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					JSONArray cashboxArray;
					try {
						// The "cashboxs" value is read as a string and reparsed as an array; a
						// missing key is swallowed by the catch below, and an empty array leaves
						// the old list and opens no dialog.
						String cashboxs = json.getString("cashboxs");
						cashboxArray = new JSONArray(cashboxs);

						if (cashboxArray.length() > 0) {
							mCashboxList.clear();
							for (int i = 0; i < cashboxArray.length(); i++) {
								String cashboxStr = cashboxArray.getString(i);
								Cashbox cashbox = new Cashbox(cashboxStr);
								mCashboxList.add(cashbox);
							}

							// Called from the response callback, so show always sees the freshly
							// replaced cashbox list.
							show(transaction ,onPay);
						}
					} catch (JSONException e) {

					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					loading.hide();
					Toast.makeText(mContext, "Gagal memuat daftar kas (" + statusCode + ")", Toast.LENGTH_LONG).show();

				}
			});
		}
	}

	private void show(Transaction transaction, OnPay onPay) {
		// The login detail is reread on each show; the stored default "false" means none, and then
		// the LoginDetail from the field initializer or an earlier call stays.
		String loginDetailStr = appSettings.getString("login_detail", "false");
		if (!loginDetailStr.equals("false")) {
			loginDetail = new LoginDetail(loginDetailStr);
		}

		onProcess = false;
		// This is the caller's Transaction object, so the date picker and the cash-pay step write
		// into it directly, before any server reply.
		mTransaction = transaction;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

				for (int i=0; i<mCashboxList.size(); i++) {
					Cashbox cashbox = mCashboxList.get(i);

					// Only the first cashbox becomes the default, and only when nothing was chosen
					// yet; with cashboxes [A, B] and no earlier choice, A is selected.
					if (TextUtils.isEmpty(mCashboxUxid)) {
						mCashboxUxid = cashbox.getUxid();
						mCashboxName = cashbox.getName();
					}

					listViewAdapter.add(new ListViewItem.Builder(mContext)
							.value(cashbox.getUxid())
							.title(cashbox.getName())
							.build());
				}

				final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
				if (!TextUtils.isEmpty(mCashboxName)) {
					buttonCashbox.setText(mCashboxName);
				}
				buttonCashbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Select opens with the current id so that entry is marked; the choice
						// updates both fields that the save request later reads.
						new Select(mContext).open(
								mCashboxUxid,
								listViewAdapter,
								new Select.OnDialogSelect() {
							@Override
							public void onSelect(ListViewItem listViewItem) {
								buttonCashbox.setText(listViewItem.getTitle());

								mCashboxUxid = listViewItem.getValue().toString();
								mCashboxName = listViewItem.getTitle().toString();
							}
						});
					}
				});

				final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
				edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
				edtTransactionDate.setEnabled(false);
				ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
				buttonCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker starts from the transaction's own date, not today; onDate is
						// ignored and only onTimestamp updates the transaction and the disabled
						// date field.
						mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
						mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
						mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());

						new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
							@Override
							public void onDate(int day, int month, int year) {

							}

							@Override
							public void onTimestamp(int timestamp) {
								mTransaction.setTimestamp(timestamp);

								edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
							}
						});
					}
				});

				// When the login's date-edit right is "0" the calendar button is hidden, so the
				// date stays at the transaction timestamp.
				if (loginDetail.getRightsDateEdit().equals("0")) {
					buttonCalendar.setVisibility(View.GONE);
				}

				EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
				edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
				edtTransactionTotal.setEnabled(false);
				edtTransactionTotal.setFocusable(false);

				final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
				// The cash amount defaults to the total unless the transaction already holds a
				// positive cash amount; total 25000 with cashPay 0 gives 25000, with cashPay 30000
				// gives 30000.
				double cashPay = mTransaction.getTotal();
				if (mTransaction.getCashPay() > 0) {
					cashPay = mTransaction.getCashPay();
				}
				// The watcher is attached before setText so the prefilled value is formatted by it
				// too.
				edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
				edtTransactionCashPay.setText(StringFunc.toStrUSD(cashPay));
				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String serverUrl = appSettings.getString("serverUrl", "");

						if (!TextUtils.isEmpty(serverUrl)) {
							// The parsed amount is stored on the transaction before the
							// comparison, so even a rejected amount stays on the caller's object.
							mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));


							// With total 25000, typing 20000 shows the toast and sends nothing;
							// 25000 or more proceeds to the request.
							if (mTransaction.getCashPay() >= mTransaction.getTotal()) {
								if (!onProcess) {
									onProcess = true;

									final AsyncHttpClient myClient = new AsyncHttpClient();
									PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
									RequestParams params = new RequestParams();

									// The server receives the cash field text as displayed rather
									// than the parsed number, and the date as TimeFunc.getDate of
									// the timestamp.
									params.put("cash_pay", edtTransactionCashPay.getText().toString().trim());
									params.put("cash_cashbox_uxid", mCashboxUxid);
									params.put("cash_date_start", TimeFunc.getDate(mTransaction.getTimestamp()));
									myClient.post(serverUrl + "buy/pay_tunai_save/", params, new AsyncHttpResponseHandler() {
										@Override
										public void onStart() {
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
											String res = new String(response);
											JSONObject json;
											try {
												json = new JSONObject(res);
											} catch (JSONException e) {
												e.printStackTrace();
												return;
											}

											// The server message is toasted whether or not the
											// rest of the reply parses.
											try {
												String message = json.getString("message");
												Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
											} catch (JSONException e) {

											}

											try {
												String transaction = json.getString("transaction");
												// After success mTransaction is the server's copy,
												// no longer the object the caller passed in.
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

												// OnPay runs before dismiss and only when both
												// "transaction" and "carts" parse; otherwise the
												// dialog stays open with onProcess already cleared,
												// so the user can save again.
												onPay.onResponse(mTransaction, mCartList);
												dialog.dismiss();
											} catch (JSONException e) {

											}

										}

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
											// A failed request shows no message and leaves the
											// dialog open for another try.
											onProcess = false;
											loading.hide();

										}
									});
								}
							} else {
								Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
							}



						}

					}
				});
				dialog.negativeActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// Selecting all on focus lets typing replace the prefilled amount at once.
				edtTransactionCashPay.setSelectAllOnFocus(true);
				edtTransactionCashPay.requestFocus();
			}
		};
		builder
				.title("Bayar Tunai")
				.positiveAction("SIMPAN")
				.negativeAction("BATAL")
				.contentView(R.layout.web_buy_bayar_tunai_form);
		// The layout must contain every view id looked up in onBuildDone.
		builder.build(mContext).show();
	}
}

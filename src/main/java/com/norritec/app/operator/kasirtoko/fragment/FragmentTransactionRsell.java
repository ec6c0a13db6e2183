/*
 * Runs a screen that builds one rsell transaction kept on a server, reached through endpoints
 * under the stored serverUrl. Customer changes, cart lines and closing are each sent as a request,
 * and each reply carries the whole transaction plus its carts. The reply is parsed into
 * mTransaction and mCartList and passed to updateView, which redraws the header and list and
 * caches the transaction under "transaction_rsell_temp", so the next view creation shows it before
 * the server answers. The button menus are rebuilt on every tap and depend on the status "OK" and,
 * for customer changes after that, on the login's edit right. onCreate must run before
 * onCreateView, because it creates appSettings and decides between loading the current transaction
 * and opening one by uxid.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.PosActivity;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.adapter.SellCartAdapter;
import com.norritec.app.operator.kasirtoko.controller.CategorySelectModal;
import com.norritec.app.operator.kasirtoko.controller.CustomerForm;
import com.norritec.app.operator.kasirtoko.controller.CustomerSelectModal;
import com.norritec.app.operator.kasirtoko.controller.ReceiptForm;
import com.norritec.app.operator.kasirtoko.controller.RsellBayarTunaiForm;
import com.norritec.app.operator.kasirtoko.controller.RsellCartEditForm;
import com.norritec.app.operator.kasirtoko.controller.RsellDataOkByCustomerPage;
import com.norritec.app.operator.kasirtoko.controller.RsellDataOkPage;
import com.norritec.app.operator.kasirtoko.controller.SellProductSelectModal;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.app.operator.kasirtoko.model.Customer;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.norritec.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a PosActivity, since onCreateView casts to it to set the title.
 * Between launches only the transaction cached by updateView survives, not the cart list.
 */
public class FragmentTransactionRsell extends Fragment {
	
	/**
	 * Set to the hosting activity in onCreate and again in onCreateView; every dialog, request,
	 * toast and sound in this class uses it.
	 */
	Context mContext;
	/**
	 * Created in onCreate. It supplies serverUrl, login_detail and the cached transaction, and it
	 * receives the cache that updateView writes. The export methods use a local instance of their
	 * own instead.
	 */
	AppSettings appSettings;
	/**
	 * Shown in each request's onStart and hidden in its onSuccess and onFailure, so when requests
	 * overlap the first one to finish hides it while another is still running.
	 */
	ProgressView progressView;
	
	/**
	 * Current transaction, replaced as a whole by each server reply or form result and never
	 * changed through setters here. Its status drives the menus: "OK" locks the cart and turns
	 * Save into a close action.
	 */
	Transaction mTransaction = new Transaction();
	/**
	 * Cart lines as the server returned them, without the tax and shipping rows that updateView
	 * adds only to the adapter. The receipt and export actions read this list, and updateView may
	 * swap the reference for the list it is given.
	 */
	LinkedList<Cart> mCartList = new LinkedList<Cart>();
	/**
	 * The cart last handed to RsellCartEditForm. A lookup that finds no match leaves the earlier
	 * value in place, starting from this empty Cart.
	 */
	Cart mCartEdit = new Cart();

	/**
	 * Display list built by updateView: the server carts first, then optional tax and shipping
	 * rows.
	 */
	SellCartAdapter sellCartAdapter;
	
	/**
	 * Set in onCreate when a usable uxid arrives in the arguments and never reset, so every
	 * onCreateView on this instance reopens that uxid instead of loading the server's current
	 * transaction.
	 */
	boolean isOpen = false;

	/**
	 * Stays default-constructed when no login_detail is stored. Only its edit right is read, to
	 * allow customer changes on a transaction already marked "OK".
	 */
	LoginDetail loginDetail = new LoginDetail();
	
	/**
	 * The header fields are set from the cached transaction in onCreateView and refreshed by every
	 * updateView.
	 */
	TextView txtTransactionUxid;
	TextView txtTransactionNumber;
	TextView txtTransactionDate;
	TextView txtTransactionCustomerRealname;
	TextView txtTransactionTotal;

	/**
	 * Builds a new fragment that carries the uxid in its arguments and leaves the receiving
	 * instance unchanged, so any instance can serve as the factory. The uxid is acted on only
	 * later, in the new fragment's onCreate.
	 */
	public FragmentTransactionRsell open(String transactionUxid){
		FragmentTransactionRsell mFragment = new FragmentTransactionRsell();

		//menyimpan variable pada fragment arguments
		Bundle mBundle = new Bundle();
		mBundle.putString("transaction_uxid", transactionUxid);
		mFragment.setArguments(mBundle);

		return mFragment;
	}
	
	/**
	 * The uxid to open when the view is created; it has meaning only when isOpen is true.
	 */
	String mTransactionUxidOpen = "";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.mContext = this.getActivity();
		// appSettings must exist before onCreateView, which reads the login and the cached
		// transaction from it.
		appSettings = new AppSettings(mContext);
		
		//mendapatkan variable dari fragment arguments
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			if(bundle.containsKey("transaction_uxid")){
				String transaction_uxid = bundle.getString("transaction_uxid", "");
				// Values of length 0 or 1 are ignored. "" or "7" leave isOpen false, so the
				// current transaction is loaded instead, while "7a" is opened.
				if(transaction_uxid.length()>1){
					mTransactionUxidOpen = transaction_uxid;
					isOpen = true;
				}
			}
		}
		
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContext = getActivity();
    	
    	// The text "false" marks a missing login; any other stored value is parsed by the
    	// LoginDetail constructor.
    	String login_detail = appSettings.getString("login_detail", "false");
		if(!login_detail.equals("false")){
			loginDetail = new LoginDetail(login_detail);
		}

		//mendapatkan transaksi dari temp
		String transaction_rsell_temp = appSettings.getString("transaction_rsell_temp", mTransaction.getString());
		mTransaction = new Transaction(transaction_rsell_temp);
		
		((PosActivity)getActivity()).setActionBarTitle("Retur Penjualan");
        View rootView = inflater.inflate(R.layout.web_fragment_transaction_sell, container, false);
        
        // Replaces the inflated root's layout params so the screen fills both dimensions of its
        // container.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT
									));
									
		progressView = (ProgressView)rootView.findViewById(R.id.progressView);
		
		txtTransactionUxid = (TextView)rootView.findViewById(R.id.txtTransactionUxid);
		txtTransactionUxid.setText(mTransaction.getUxid());
		txtTransactionNumber = (TextView)rootView.findViewById(R.id.txtTransactionNumber);
		txtTransactionNumber.setText(mTransaction.getNumber());
		txtTransactionDate = (TextView)rootView.findViewById(R.id.txtTransactionDate);
		// The date is formatted from the transaction timestamp by TimeFunc.getDate, and the total
		// below goes through StringFunc.toStrUSD; updateView repeats both conversions.
		txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
		txtTransactionCustomerRealname = (TextView)rootView.findViewById(R.id.txtTransactionCustomerRealname);
		txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
		txtTransactionTotal = (TextView)rootView.findViewById(R.id.txtTransactionTotal);
		txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
		
		// Each button's popup is built once here and refilled on every tap, so its items always
		// match the status and rights of that moment.
		MyPopup myPopupCustomer = new MyPopup(mContext);
		myPopupCustomer.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				// Items are told apart by their value string. Every item is created with action id
				// 1, so actionId cannot distinguish them.
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();
				
				if(value.equals("customer_select")){
					// The chosen customer is applied on the server by uxid; cancelling the modal
					// changes nothing.
					new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
						@Override
						public void onClick(Customer customer) {
							customerSet(customer.getUxid());
						}
						@Override
						public void onCancel() {}
					});
				}
				
				if(value.equals("customer_delete")){
					customerClear();
				}
				
				if(value.equals("customer_new")){
					// A newly created customer is attached at once, through the same customerSet
					// call.
					new CustomerForm(mContext).add(new CustomerForm.OnCustomer() {
                        @Override
                        public void onFinish(Customer customer) {
                            customerSet(customer.getUxid());
                        }
                    });
				}

			}
		});
		ImageButton buttonCustomer = (ImageButton)rootView.findViewById(R.id.buttonCustomer);
		buttonCustomer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared first because items are appended on each tap; without this the menu
				// would grow by three entries every time.
				myPopupCustomer.clear();
				// Before the transaction is "OK" anyone may change the customer. After that, only
				// a login whose edit right is "1" gets the menu, and for anyone else the tap shows
				// nothing.
				if(!mTransaction.getStatus().equals("OK")){
					MyPopupItem optionCustomerSelect = new MyPopupItem(1, "customer_select", "Pilih Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerSelect);
					MyPopupItem optionCustomerdelete = new MyPopupItem(1, "customer_delete", "Hapus Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerdelete);
					MyPopupItem optionCustomerNew = new MyPopupItem(1, "customer_new", "Tambah Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerNew);
					myPopupCustomer.show(v);
				} else if(loginDetail.getRightsEdit().equals("1")){
					MyPopupItem optionCustomerSelect = new MyPopupItem(1, "customer_select", "Pilih Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerSelect);
					MyPopupItem optionCustomerdelete = new MyPopupItem(1, "customer_delete", "Hapus Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerdelete);
					MyPopupItem optionCustomerNew = new MyPopupItem(1, "customer_new", "Tambah Customer");
					myPopupCustomer.addMyPopupItem(optionCustomerNew);
					myPopupCustomer.show(v);
				}
			}
		});

		MyPopup myPopupCart = new MyPopup(mContext);
		myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				if(value.equals("cart_add_product")){
					new SellProductSelectModal(mContext).open(new SellProductSelectModal.OnSelect() {
						@Override
						public void onClick(Product product) {
							// A product picked from the full list is added with an empty category
							// name, which makes cartAddProduct reopen the unfiltered list
							// afterwards.
							cartAddProduct(product, "");
						}
					});
				}
				
				if(value.equals("cart_add_category")){
					new CategorySelectModal(mContext).open(new CategorySelectModal.OnSelect() {
						@Override
						public void onClick(Category category) {
							// On the category path the product list is filtered by category name,
							// and that name is passed on so the next pick after editing stays in
							// the same category.
							new SellProductSelectModal(mContext).open(category.getName(), new SellProductSelectModal.OnSelect() {
								@Override
								public void onClick(Product product) {
									cartAddProduct(product, category.getName());
								}
							});
						}
					});
				}
				
				if(value.equals("cart_add_barcode")){
					// The "fragment_rsell" key is passed every time the scanner opens from this
					// screen, including the rescans in cartAddBarcode.
					new BarcodeScanner(mContext).open("fragment_rsell", new BarcodeScanner.OnScan() {
						@Override
						public void onComplete(String barcode) {
							// Each scanned code goes straight to the server; cartAddBarcode
							// decides whether to edit the line or scan again.
							cartAddBarcode(barcode);
						}
					});
				}

			}
		});
		ImageButton buttonCart = (ImageButton)rootView.findViewById(R.id.buttonCart);
		buttonCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myPopupCart.clear();
				// Lines can be added only while the transaction is not "OK"; once it is, the tap
				// shows nothing.
				if(!mTransaction.getStatus().equals("OK")){
					MyPopupItem optionCartAddProduct = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
					myPopupCart.addMyPopupItem(optionCartAddProduct);
					MyPopupItem optionCartAddCategory = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
					myPopupCart.addMyPopupItem(optionCartAddCategory);
					MyPopupItem optionCartAddBarcode = new MyPopupItem(1, "cart_add_barcode", "Scan Barcode");
					myPopupCart.addMyPopupItem(optionCartAddBarcode);
					myPopupCart.show(v);
				}

			}
		});
		
		MyPopup myPopupSave = new MyPopup(mContext);
		myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				// getValue() must be positive for either action. While the value is zero or below,
				// both saving and cancelling only show a toast.
				if(mTransaction.getValue()>0){
					if(value.equals("tunai")){
						payTunaiSave();
					}
					if(value.equals("close")){
						transactionClose();
					}
				} else {
					Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		MyPopup myPopupClose = new MyPopup(mContext);
		myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				if(value.equals("close")){
					transactionClose();
				}

			}
		});
		ImageButton buttonSave = (ImageButton)rootView.findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Status "OK" means the transaction is already saved, so the only choice is to
				// close it. Otherwise the user may save through payTunaiSave or cancel, and
				// cancelling also goes through transactionClose, whose confirmation text depends
				// on the same status.
				if(mTransaction.getStatus().equals("OK")){
					myPopupClose.clear();
					MyPopupItem optionClose = new MyPopupItem(1, "close", "Tutup Transaksi");
					myPopupClose.addMyPopupItem(optionClose);
					myPopupClose.show(v);
				} else {
					myPopupSave.clear();
					MyPopupItem optionTunai = new MyPopupItem(1, "tunai", "Simpan Retur");
					myPopupSave.addMyPopupItem(optionTunai);
					MyPopupItem optionCancel = new MyPopupItem(1, "close", "Batalkan Transaksi");
					myPopupSave.addMyPopupItem(optionCancel);
					myPopupSave.show(v);
				}

			}
		});

		MyPopup myPopupReport = new MyPopup(mContext);
		myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				if(value.equals("sell_transaction_ok")){
					new RsellDataOkPage(mContext).open(new RsellDataOkPage.OnSelect() {
						@Override
						public void onClick(Transaction transaction) {
							// Both report pages hand back a transaction, which is then reopened on
							// this screen by uxid.
							openTransaction(transaction.getUxid());
						}
					});
				}

				if(value.equals("sell_transaction_ok_customer")){
					// Two-step pick: a customer first, then that customer's transactions.
					new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
						@Override
						public void onClick(Customer customer) {
							new RsellDataOkByCustomerPage(mContext).open(customer, new RsellDataOkByCustomerPage.OnSelect() {
								@Override
								public void onClick(Transaction transaction) {
									openTransaction(transaction.getUxid());
								}
							});
						}
						@Override
						public void onCancel() {}
					});
				}

			}
		});
		ImageButton buttonReport = (ImageButton)rootView.findViewById(R.id.buttonReport);
		buttonReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The report items depend on neither status nor value, so this menu is always
				// available.
				myPopupReport.clear();

				MyPopupItem optionOk = new MyPopupItem(1, "sell_transaction_ok", "Data Transaksi");
				myPopupReport.addMyPopupItem(optionOk);
				MyPopupItem optionCustomer = new MyPopupItem(1, "sell_transaction_ok_customer", "Data Transaksi Customer");
				myPopupReport.addMyPopupItem(optionCustomer);

				myPopupReport.show(v);
			}
		});
		
		MyPopup myPopupShare = new MyPopup(mContext);
		myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup myPopup, int pos, int actionId) {
				MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				// Share actions need getValue() above zero. The export methods also check
				// getTotal() on their own.
				if(mTransaction.getValue()>0){
					if(value.equals("print")){
						transactionPrint();
					}
					if(value.equals("email_xls")){
						transactionEmailXLS();
					}
					if(value.equals("xls")){
						transactionXLS();
					}
					if(value.equals("email_pdf")){
						transactionEmailPDF();
					}
					if(value.equals("pdf")){
						transactionPDF();
					}
					if(value.equals("receipt")){
						// The receipt gets mTransaction and mCartList, and that list holds only
						// server cart lines, not the tax and shipping rows shown on screen.
						new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
							
							@Override
							public void onClose() {
								
							}
						});
					}
				} else {
					Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
				}

			}
		});
		ImageButton buttonShare = (ImageButton)rootView.findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rebuilt with the same six items each time; the value check runs only after an
				// item is chosen.
				myPopupShare.clear();
				
				MyPopupItem optionReceipt = new MyPopupItem(1, "receipt", "Nota Digital");
				myPopupShare.addMyPopupItem(optionReceipt);
				
				MyPopupItem optionXLS = new MyPopupItem(1, "xls", "Export Excel");
				myPopupShare.addMyPopupItem(optionXLS);
				
				MyPopupItem optionEmailXLS = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
				myPopupShare.addMyPopupItem(optionEmailXLS);
				
				MyPopupItem optionPDF = new MyPopupItem(1, "pdf", "Export PDF");
				myPopupShare.addMyPopupItem(optionPDF);
				
				MyPopupItem optionEmailPDF = new MyPopupItem(1, "email_pdf", "Kirim Email PDF");
				myPopupShare.addMyPopupItem(optionEmailPDF);
				
				MyPopupItem optionPrint = new MyPopupItem(1, "print", "Print");
				myPopupShare.addMyPopupItem(optionPrint);
				
				myPopupShare.show(v);

			}
		});
		
		
		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		// The adapter starts empty; the first rows arrive through updateView once a load reply is
		// parsed.
		sellCartAdapter = new SellCartAdapter(mContext, R.layout.web_cart_adapter, new LinkedList<Cart>());
		listView.setAdapter(sellCartAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final Cart cart = sellCartAdapter.getItem(i);
				// A tap opens the edit/delete sheet only while the transaction is not "OK". Tax
				// and shipping rows can be tapped too, but option() ignores them.
				if(!mTransaction.getStatus().equals("OK")){
					option(cart);
				}
			}
		});

		
		// Runs the server load only after every view and handler exists, because its reply calls
		// updateView, which writes to them.
		if(isOpen){
			openTransaction(mTransactionUxidOpen);
		} else {
			openTransaction();
		}
        
        return rootView;
    }
    
    /**
     * The single place where a server or form result becomes visible state. It adopts the given
     * objects as the current transaction and list, refills the adapter, appends the extra rows,
     * updates the header and total, and caches the transaction. The cart list is not cached, so
     * after a restart the list stays empty until a reply arrives.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList){
    	mTransaction = transaction;
		mCartList = cartList;
		
		// Clearing before the refill stops rows from piling up across refreshes.
		sellCartAdapter.clear();
		
		txtTransactionUxid.setText(mTransaction.getUxid());
		txtTransactionNumber.setText(mTransaction.getNumber());
		txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
		txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
		
		for (int i = 0; i < mCartList.size(); i++) {
		    Cart cart = mCartList.get(i);
			sellCartAdapter.add(cart);
		}
		
		// Example: with a tax percent of 10, a row named "Pajak " plus the percent as
		// StringFunc.toStr formats it plus "%" is added, carrying getTaxValue() as its amount. A
		// percent of 0 adds no row, and shipping follows the same rule.
		if(mTransaction.getTaxPercent()>0){
			Cart cart = new Cart();
			// The type TAX or SHIPPING marks rows that are not real carts. option() acts only on
			// BARANG and JASA, so these rows can be neither edited nor deleted.
			cart.setProductType("TAX");
			cart.setProductName("Pajak " +StringFunc.toStr(mTransaction.getTaxPercent())+"%");
			cart.setSaleValue(mTransaction.getTaxValue());
			sellCartAdapter.add(cart);
		}
		if(mTransaction.getShippingCost()>0){
			Cart cart = new Cart();
			cart.setProductType("SHIPPING");
			cart.setProductName("Biaya pengiriman");
			cart.setSaleValue(mTransaction.getShippingCost());
			sellCartAdapter.add(cart);
		}
		
		txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
		
		// Caching here means every refresh path updates the copy that onCreateView shows first.
		appSettings.saveString("transaction_rsell_temp", mTransaction.getString());
    }
    
    /**
     * Loads whichever transaction the server treats as current; no id is sent. Every cart and
     * customer request in this class shares its reply format: a JSON object with "transaction" and
     * "carts", the latter an array whose entries are read as text and parsed by Cart.
     */
    public void openTransaction(){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			
			String postUrl = serverUrl+"rsell/transaction_load/";
			// The handler is created on the main thread, so its callbacks arrive there and may
			// update views directly.
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
			    @Override
			    public void onStart() {
			        progressView.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        progressView.setVisibility(View.GONE);
			        
			        // Decoded with the platform default charset, which on Android is UTF-8.
			        String responseStr = new String(response);
			        JSONObject responseJson; 
			        try{
	    				responseJson = new JSONObject(responseStr);
	    			}catch(JSONException e){
	    				e.printStackTrace();
	    				// A body that is not JSON is logged and dropped without a message; state
	    				// and screen stay as they were.
	    				return;
	    			}
	    			//transaction
					try{
	    				String transactionInfoStr = responseJson.getString("transaction");
	    				// mTransaction is replaced before the carts are read. A reply without
	    				// "carts" therefore leaves the new transaction in memory while updateView
	    				// is skipped, and the screen keeps its old values.
	    				mTransaction = new Transaction(transactionInfoStr);
	    				
	    				String cartArrayStr = responseJson.getString("carts");
	    				JSONArray cartArray = new JSONArray(cartArrayStr);
	    				// The list is cleared and refilled in place. An empty array leaves it
	    				// empty, and the view then shows only the tax and shipping rows, if any.
	    				mCartList.clear();
	    				if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
							    String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
							}
	    				}
	    				
	    				updateView(mTransaction, mCartList);
	    				
	    			}catch(JSONException e){}

			    }
			
			    @Override
			    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			        progressView.setVisibility(View.GONE);
			        // Only network or HTTP failures reach here; a success with a bad body was
			        // handled above without a toast.
			        Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
			    }
			});
		}
    }
    /**
     * Same flow as openTransaction(), but it asks the server to open a specific transaction by
     * uxid. It runs at start-up when the fragment was created with a uxid, and when a transaction
     * is picked from either report page.
     */
    public void openTransaction(String transactionUxid){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			// The uxid is passed through unchecked; the length rule applies only to the value read
			// in onCreate.
			params.put("transaction_uxid", transactionUxid);
			
			String postUrl = serverUrl+"rsell/transaction_open/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
			    @Override
			    public void onStart() {
			        progressView.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        progressView.setVisibility(View.GONE);
			        
			        String responseStr = new String(response);
			        JSONObject responseJson; 
			        try{
	    				responseJson = new JSONObject(responseStr);
	    			}catch(JSONException e){
	    				e.printStackTrace();
	    				return;
	    			}
	    			//transaction
					try{
	    				String transactionInfoStr = responseJson.getString("transaction");
	    				mTransaction = new Transaction(transactionInfoStr);
	    				
	    				String cartArrayStr = responseJson.getString("carts");
	    				JSONArray cartArray = new JSONArray(cartArrayStr);
	    				mCartList.clear();
	    				if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
							    String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
							}
	    				}
	    				
	    				updateView(mTransaction, mCartList);
	    				
	    			}catch(JSONException e){}

			    }
			
			    @Override
			    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			        progressView.setVisibility(View.GONE);
			        Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
			    }
			});
		}
    }
    
    /**
     * Hands the transaction to RsellBayarTunaiForm. When that form reports back, the result is
     * drawn, a toast confirms the save and a receipt opens. Dismissing the receipt sends
     * transaction_close, whose reply is drawn like a load. Saving therefore always ends with a
     * close request once the receipt is dismissed, and a failed close gives no message.
     */
    public void payTunaiSave(){
    	
    	new RsellBayarTunaiForm(mContext).open(mTransaction, new RsellBayarTunaiForm.OnPay() {
			@Override
			public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
				updateView(transaction, cartList);
				Toast.makeText(mContext, "Transaksi retur telah disimpan", Toast.LENGTH_SHORT).show();
				
				// mTransaction and mCartList already hold the form's result here, because
				// updateView assigned them.
				new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
					@Override
					public void onClose() {
						String serverUrl = appSettings.getString("serverUrl", "");
						if(!TextUtils.isEmpty(serverUrl)){
							AsyncHttpClient myClient = new AsyncHttpClient();
							PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
							
							// A GET with no parameters; the server identifies the transaction to
							// close on its own.
							String getUrl = serverUrl+"rsell/transaction_close/";
							myClient.get(getUrl, new AsyncHttpResponseHandler() {
							
							    @Override
							    public void onStart() {
							        progressView.setVisibility(View.VISIBLE);
							    }
							
							    @Override
							    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							        progressView.setVisibility(View.GONE);
							        
							        String responseStr = new String(response);
							        JSONObject responseJson; 
							        try{
					    				responseJson = new JSONObject(responseStr);
					    			}catch(JSONException e){
					    				e.printStackTrace();
					    				return;
					    			}
					    			//transaction
									try{
					    				String transactionInfoStr = responseJson.getString("transaction");
					    				mTransaction = new Transaction(transactionInfoStr);
					    				
					    				String cartArrayStr = responseJson.getString("carts");
					    				JSONArray cartArray = new JSONArray(cartArrayStr);
					    				mCartList.clear();
					    				if(cartArray.length()>0){
											for (int i = 0; i < cartArray.length(); i++) {
											    String cartStr = cartArray.getString(i);
												Cart cart = new Cart(cartStr);
												mCartList.add(cart);
											}
					    				}
					    				
					    				updateView(mTransaction, mCartList);
					    				
					    			}catch(JSONException e){}
							    	
							    }
							
							    @Override
							    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
							        progressView.setVisibility(View.GONE);
							    }
							});
						}
					}
				});
			}
		});
		
    }
    
    /**
     * Attaches the customer with the given uxid to the transaction on the server and redraws from
     * the reply. A failure hides the progress view without telling the user.
     */
    public void customerSet(String customerUxid){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			params.put("customer_uxid", customerUxid);
			
			String postUrl = serverUrl+"rsell/customer_set/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
			    @Override
			    public void onStart() {
			        progressView.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        progressView.setVisibility(View.GONE);
			        
			        String responseStr = new String(response);
			        JSONObject responseJson; 
			        try{
	    				responseJson = new JSONObject(responseStr);
	    			}catch(JSONException e){
	    				e.printStackTrace();
	    				return;
	    			}
	    			//transaction
					try{
	    				String transactionInfoStr = responseJson.getString("transaction");
	    				mTransaction = new Transaction(transactionInfoStr);
	    				
	    				String cartArrayStr = responseJson.getString("carts");
	    				JSONArray cartArray = new JSONArray(cartArrayStr);
	    				mCartList.clear();
	    				if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
							    String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
							}
	    				}
	    				
	    				updateView(mTransaction, mCartList);
	    				
	    			}catch(JSONException e){}

			    }
			
			    @Override
			    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			        progressView.setVisibility(View.GONE);
			    }
			});
		}
    }
    
    /**
     * Removes the customer on the server. The request carries no parameters, and the reply is
     * drawn like any other.
     */
    public void customerClear(){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			
			String postUrl = serverUrl+"rsell/customer_clear/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
			    @Override
			    public void onStart() {
			        progressView.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        progressView.setVisibility(View.GONE);
			        
			        String responseStr = new String(response);
			        JSONObject responseJson; 
			        try{
	    				responseJson = new JSONObject(responseStr);
	    			}catch(JSONException e){
	    				e.printStackTrace();
	    				return;
	    			}
	    			//transaction
					try{
	    				String transactionInfoStr = responseJson.getString("transaction");
	    				mTransaction = new Transaction(transactionInfoStr);
	    				
	    				String cartArrayStr = responseJson.getString("carts");
	    				JSONArray cartArray = new JSONArray(cartArrayStr);
	    				mCartList.clear();
	    				if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
							    String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
							}
	    				}
	    				
	    				updateView(mTransaction, mCartList);
	    				
	    			}catch(JSONException e){}

			    }
			
			    @Override
			    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			        progressView.setVisibility(View.GONE);
			    }
			});
		}
    }
    
    /**
     * Both branches send the same GET to rsell/transaction_close/ after a confirmation. Only the
     * question differs: "Tutup transaksi ?" when the status is "OK" and "Batalkan transaksi ?"
     * otherwise. Answering no does nothing, and the reply replaces the transaction and carts as a
     * load does.
     */
    public void transactionClose(){
		
		if(mTransaction.getStatus().equals("OK")){
			new Confirm(mContext).open("Tutup transaksi ?", new Confirm.OnConfirm() {
				@Override
				public void onYes() {
					String serverUrl = appSettings.getString("serverUrl", "");
					if(!TextUtils.isEmpty(serverUrl)){
						AsyncHttpClient myClient = new AsyncHttpClient();
						PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
						
						String getUrl = serverUrl+"rsell/transaction_close/";
						myClient.get(getUrl, new AsyncHttpResponseHandler() {
						
						    @Override
						    public void onStart() {
						        progressView.setVisibility(View.VISIBLE);
						    }
						
						    @Override
						    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						        progressView.setVisibility(View.GONE);
						        
						        String responseStr = new String(response);
						        JSONObject responseJson; 
						        try{
				    				responseJson = new JSONObject(responseStr);
				    			}catch(JSONException e){
				    				e.printStackTrace();
				    				return;
				    			}
				    			//transaction
								try{
				    				String transactionInfoStr = responseJson.getString("transaction");
				    				mTransaction = new Transaction(transactionInfoStr);
				    				
				    				String cartArrayStr = responseJson.getString("carts");
				    				JSONArray cartArray = new JSONArray(cartArrayStr);
				    				mCartList.clear();
				    				if(cartArray.length()>0){
										for (int i = 0; i < cartArray.length(); i++) {
										    String cartStr = cartArray.getString(i);
											Cart cart = new Cart(cartStr);
											mCartList.add(cart);
										}
				    				}
				    				
				    				updateView(mTransaction, mCartList);
				    				
				    			}catch(JSONException e){}
						    	
						    }
						
						    @Override
						    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
						        progressView.setVisibility(View.GONE);
						    }
						});
					}
				}
				@Override
				public void onNo() {
					
				}
			});
		} else {
			new Confirm(mContext).open("Batalkan transaksi ?", new Confirm.OnConfirm() {
				@Override
				public void onYes() {
					String serverUrl = appSettings.getString("serverUrl", "");
					if(!TextUtils.isEmpty(serverUrl)){
						AsyncHttpClient myClient = new AsyncHttpClient();
						PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
						
						String getUrl = serverUrl+"rsell/transaction_close/";
						myClient.get(getUrl, new AsyncHttpResponseHandler() {
						
						    @Override
						    public void onStart() {
						        progressView.setVisibility(View.VISIBLE);
						    }
						
						    @Override
						    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						        progressView.setVisibility(View.GONE);
						        
						        String responseStr = new String(response);
						        JSONObject responseJson; 
						        try{
				    				responseJson = new JSONObject(responseStr);
				    			}catch(JSONException e){
				    				e.printStackTrace();
				    				return;
				    			}
				    			//transaction
								try{
				    				String transactionInfoStr = responseJson.getString("transaction");
				    				mTransaction = new Transaction(transactionInfoStr);
				    				
				    				String cartArrayStr = responseJson.getString("carts");
				    				JSONArray cartArray = new JSONArray(cartArrayStr);
				    				mCartList.clear();
				    				if(cartArray.length()>0){
										for (int i = 0; i < cartArray.length(); i++) {
										    String cartStr = cartArray.getString(i);
											Cart cart = new Cart(cartStr);
											mCartList.add(cart);
										}
				    				}
				    				
				    				updateView(mTransaction, mCartList);
				    				
				    			}catch(JSONException e){}
						    	
						    }
						
						    @Override
						    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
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
		
    }
    
    /**
     * Sends the transaction uxid to print/struk/. The screen changes only by a toast carrying the
     * reply's "message", and a reply without that key shows nothing.
     */
    public void transactionPrint(){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			params.put("transaction_uxid", mTransaction.getUxid());
			
			String postUrl = serverUrl+"print/struk/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
				@Override
				public void onStart() {
					progressView.setVisibility(View.VISIBLE);
				}
			
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					progressView.setVisibility(View.GONE);
					
					String responseStr = new String(response);
					JSONObject object;
	
					try {
						object = new JSONObject(responseStr); 
					} catch (JSONException e) {
						e.printStackTrace();
						return;		
					}
					
					try{
						String message = object.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}catch(JSONException e){}
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
					progressView.setVisibility(View.GONE);
					Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
				}
			});
		}
    }
    /**
     * The four export methods differ only in the message type. Each writes the transaction and the
     * server carts to the keys "transaction" and "carts", then sends an AppMessage named
     * "TRANSACTION" with its type if the total is above zero. The keys are written even when the
     * total is zero; then only the toast follows.
     */
    public void transactionEmailXLS(){
    	
    	// A separate AppSettings on the same context; it shadows the field of the same name inside
    	// this method.
    	AppSettings appSettings = new AppSettings(mContext);
    	appSettings.saveString("transaction", mTransaction.getString());
    	JSONArray cartArray = new JSONArray();
		// Only mCartList is serialized, so the tax and shipping rows built for the list are not
		// among the "carts" entries.
		for (int i = 0; i < mCartList.size(); i++) {
		    Cart cart = mCartList.get(i);
		    cartArray.put(cart.toJSON());
		}
		appSettings.saveString("carts", cartArray.toString());
		
		// This checks getTotal(), while the share menu checked getValue(); both must be positive
		// for a message to go out.
		if(mTransaction.getTotal()>0){
			AppMessage appMessage = new AppMessage();
			appMessage.setType("EMAIL_XLS");
			appMessage.setName("TRANSACTION");
			new AppMessageSender(mContext).send(appMessage);
        } else {
        	Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    	
    }
    /**
     * Same steps as transactionEmailXLS, with message type "XLS".
     */
    public void transactionXLS(){
    	
    	AppSettings appSettings = new AppSettings(mContext);
    	appSettings.saveString("transaction", mTransaction.getString());
    	JSONArray cartArray = new JSONArray();
		for (int i = 0; i < mCartList.size(); i++) {
		    Cart cart = mCartList.get(i);
		    cartArray.put(cart.toJSON());
		}
		appSettings.saveString("carts", cartArray.toString());
		
		if(mTransaction.getTotal()>0){
			AppMessage appMessage = new AppMessage();
			appMessage.setType("XLS");
			appMessage.setName("TRANSACTION");
			new AppMessageSender(mContext).send(appMessage);
        } else {
        	Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    	
    }
    /**
     * Same steps as transactionEmailXLS, with message type "EMAIL_PDF".
     */
    public void transactionEmailPDF(){
    	
    	AppSettings appSettings = new AppSettings(mContext);
    	appSettings.saveString("transaction", mTransaction.getString());
    	JSONArray cartArray = new JSONArray();
		for (int i = 0; i < mCartList.size(); i++) {
		    Cart cart = mCartList.get(i);
		    cartArray.put(cart.toJSON());
		}
		appSettings.saveString("carts", cartArray.toString());
		
		if(mTransaction.getTotal()>0){
			AppMessage appMessage = new AppMessage();
			appMessage.setType("EMAIL_PDF");
			appMessage.setName("TRANSACTION");
			new AppMessageSender(mContext).send(appMessage);
        } else {
        	Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    	
    }
    /**
     * Same steps as transactionEmailXLS, with message type "PDF".
     */
    public void transactionPDF(){
    	
    	AppSettings appSettings = new AppSettings(mContext);
    	appSettings.saveString("transaction", mTransaction.getString());
    	JSONArray cartArray = new JSONArray();
		for (int i = 0; i < mCartList.size(); i++) {
		    Cart cart = mCartList.get(i);
		    cartArray.put(cart.toJSON());
		}
		appSettings.saveString("carts", cartArray.toString());
		
		if(mTransaction.getTotal()>0){
			AppMessage appMessage = new AppMessage();
			appMessage.setType("PDF");
			appMessage.setName("TRANSACTION");
			new AppMessageSender(mContext).send(appMessage);
        } else {
        	Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    	
    }

	/**
	 * Adds the product on the server by uxid and, when the reply has any carts, opens the edit
	 * form. Confirming the edit redraws from the form's result and reopens product selection,
	 * filtered by categoryName when it is non-empty. Products can thus be added one after another
	 * until a selection is dismissed. Failures are silent.
	 */
	public void cartAddProduct(Product product, String categoryName){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			params.put("product_uxid", product.getUxid());
			
			String postUrl = serverUrl+"rsell/cart_add_product/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
			
			    @Override
			    public void onStart() {
			        progressView.setVisibility(View.VISIBLE);
			    }
			
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        progressView.setVisibility(View.GONE);
			        
			        String responseStr = new String(response);
			        JSONObject responseJson; 
			        try{
	    				responseJson = new JSONObject(responseStr);
	    			}catch(JSONException e){
	    				e.printStackTrace();
	    				return;
	    			}
	    			//transaction
					try{
	    				String transactionInfoStr = responseJson.getString("transaction");
	    				mTransaction = new Transaction(transactionInfoStr);
	    				
	    				String cartArrayStr = responseJson.getString("carts");
	    				JSONArray cartArray = new JSONArray(cartArrayStr);
	    				mCartList.clear();
	    				if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
							    String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
								// Matching is by product uxid, and with several matching lines the
								// last one wins. If none matches, mCartEdit keeps the cart from an
								// earlier edit or the initial empty Cart.
								if(cart.getProductUxid().equals(product.getUxid())){
									mCartEdit = cart;
								}
							}
							// The form opens whenever the reply holds at least one cart, whether
							// or not a line matched.
							new RsellCartEditForm(mContext).open(mCartEdit, new RsellCartEditForm.OnEdit() {
								@Override
								public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
									// The form reports the whole transaction and list, not only
									// the edited line, so the view is redrawn from that result.
									updateView(transaction, cartList);
									// Example: after adding from category "Food", the next
									// selector opens filtered to "Food"; after adding from the
									// plain list, whose name is empty, it opens unfiltered.
									if(categoryName.length()>0){
										new SellProductSelectModal(mContext).open(categoryName, new SellProductSelectModal.OnSelect() {
											@Override
											public void onClick(Product product) {
												cartAddProduct(product, categoryName);
											}
										});
									} else {
										new SellProductSelectModal(mContext).open(new SellProductSelectModal.OnSelect() {
											@Override
											public void onClick(Product product) {
												cartAddProduct(product, "");
											}
										});
									}
								}
							});
	    				}
	    				
	    				// Runs right after the form is opened, so the list behind the form already
	    				// shows the added product. Confirming the form later triggers a second
	    				// updateView.
	    				updateView(mTransaction, mCartList);
	    				
	    			}catch(JSONException e){}

			    }
			
			    @Override
			    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			        progressView.setVisibility(View.GONE);
			    }
			});
		}
		
	}

	/**
	 * Adds an item by product code. The code is sent as "product_code" and used again to find
	 * the matching cart in the reply.
	 */
	public void cartAddBarcode(String barcode){
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
			AsyncHttpClient myClient = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
			RequestParams params = new RequestParams();
			params.put("product_code", barcode);
			
			String postUrl = serverUrl+"rsell/cart_add_barcode/";
			myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					progressView.setVisibility(View.VISIBLE);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					progressView.setVisibility(View.GONE);
					
					String responseStr = new String(response);
					JSONObject responseJson;
					try{
						responseJson = new JSONObject(responseStr);
					}catch(JSONException e){
						e.printStackTrace();
						return;
					}
					
					try{
						// A "message" from the server is shown for every parsed reply that carries
						// one, before the carts are handled.
						String message = responseJson.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}catch(JSONException e){}
					
					//transaction
					try{
						String transactionInfoStr = responseJson.getString("transaction");
						mTransaction = new Transaction(transactionInfoStr);
						String cartArrayStr = responseJson.getString("carts");
						JSONArray cartArray = new JSONArray(cartArrayStr);
						mCartList.clear();
						// found tracks whether any returned cart carries the scanned code. Without
						// a match the edit form is skipped, and mCartEdit keeps its earlier value.
						boolean found = false;
						if(cartArray.length()>0){
							for (int i = 0; i < cartArray.length(); i++) {
								String cartStr = cartArray.getString(i);
								Cart cart = new Cart(cartStr);
								mCartList.add(cart);
								// Exact string comparison with the scanned code; when several
								// lines match, the last one is edited.
								if(cart.getProductCode().equals(barcode)){
									mCartEdit = cart;
									found = true;
								}
							}
							// The edit form opens only when a returned cart matches the scanned
							// code. After it is confirmed, the scanner reopens, so items can be
							// scanned one after another.
							if(found) new RsellCartEditForm(mContext).open(mCartEdit, new RsellCartEditForm.OnEdit() {
								@Override
								public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
									updateView(transaction, cartList);
									new BarcodeScanner(mContext).open("fragment_rsell", new BarcodeScanner.OnScan() {
										@Override
										public void onComplete(String barcode) {
											// Each rescan starts this method again, which keeps
											// the scan, edit and scan cycle going.
											cartAddBarcode(barcode);
										}
									});
								}
							});
						}

						// Draws the reply even when no cart matched, so an unmatched scan still
						// refreshes the list and total.
						updateView(mTransaction, mCartList);

					}catch(JSONException e){}
					
					try{
						// The status is read after the cart block, so the sounds still play when
						// "transaction" or "carts" is missing. Only "OK" and "ERROR" cause a
						// reaction; any other value or a missing key gives no sound and no rescan.
						String status = responseJson.getString("status");
						
						if(status.equals("OK")){
							playOk();
						}
						
						// On "ERROR" the scanner reopens at once, whereas after "OK" it reopens
						// only when the edit form is confirmed.
						if(status.equals("ERROR")){
							playError();
							new BarcodeScanner(mContext).open("fragment_rsell", new BarcodeScanner.OnScan() {
								@Override
								public void onComplete(String barcode) {
									cartAddBarcode(barcode);
								}
							});
						}
						
					}catch(JSONException e){}
					
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
					// A network failure ends the scanning cycle without a message; scanning has to
					// be started again from the cart menu.
					progressView.setVisibility(View.GONE);
				}
			});
		}
		
	}

    /**
     * Opens a bottom sheet for one cart line, built from R.menu.sheet_cart, where which is the
     * chosen item's id. Edit and delete apply only to lines of type BARANG or JASA, so choosing
     * either on a tax or shipping row just closes the sheet.
     */
    private void option(final Cart cart){
		final Activity activity = getActivity();
		new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(R.menu.sheet_cart).listener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
					
					case R.id.edit:
						if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")){
							// The edit comes back as a full transaction and cart list, which is
							// applied through updateView.
							mCartEdit = cart;
							new RsellCartEditForm(mContext).open(mCartEdit, new RsellCartEditForm.OnEdit() {
								@Override
								public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
									updateView(transaction, cartList);
								}
							});
						}
						break;
					
					case R.id.delete:
						if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")){
							// Deletion is confirmed first and then posted by cart uxid; the reply
							// replaces the transaction and the list.
							new Confirm(mContext).open("Yakin ingin hapus produk "+cart.getProductName()+" dari daftar retur ?", new Confirm.OnConfirm(){    
								@Override
								public void onYes(){
									
									String serverUrl = appSettings.getString("serverUrl", "");
									if(!TextUtils.isEmpty(serverUrl)){
										AsyncHttpClient myClient = new AsyncHttpClient();
										PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);		
										RequestParams params = new RequestParams();
										params.put("cart_uxid", cart.getUxid());
										
										String postUrl = serverUrl+"rsell/cart_delete/";
										myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
										
										    @Override
										    public void onStart() {
										        progressView.setVisibility(View.VISIBLE);
										    }
										
										    @Override
										    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
										        progressView.setVisibility(View.GONE);
										        
										        String responseStr = new String(response);
										        JSONObject responseJson; 
										        try{
								    				responseJson = new JSONObject(responseStr);
								    			}catch(JSONException e){
								    				e.printStackTrace();
								    				return;
								    			}
								    			//transaction
												try{
								    				String transactionInfoStr = responseJson.getString("transaction");
								    				mTransaction = new Transaction(transactionInfoStr);
								    				
								    				String cartArrayStr = responseJson.getString("carts");
								    				JSONArray cartArray = new JSONArray(cartArrayStr);
								    				mCartList.clear();
								    				if(cartArray.length()>0){
														for (int i = 0; i < cartArray.length(); i++) {
														    String cartStr = cartArray.getString(i);
															// This local cart shadows the sheet's cart parameter
															// inside the loop.
															Cart cart = new Cart(cartStr);
															mCartList.add(cart);
														}
								    				}
								    				
								    				updateView(mTransaction, mCartList);
								    				
								    			}catch(JSONException e){}
								    			
										    }
										
										    @Override
										    public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
										        progressView.setVisibility(View.GONE);
										    }
										});
									}
									
							    }
							    @Override
							    public void onNo(){}
							});
						}
						break;

				}
				
			}
		}).show();
	}
	
	/**
	 * Plays the bundled asset "ok.mp3" once. Each call builds its own MediaPlayer, which the
	 * completion listener releases after playback, or the catch blocks release when loading fails,
	 * so a missing asset gives silence and a stack trace.
	 */
	private void playOk(){
		
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
		
			String fileName = "ok.mp3";
			AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor is closed once setDataSource has taken it. prepare() is synchronous
			// and holds the calling thread, here the main thread, until the file is ready.
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
	
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
		
	}
	
	/**
	 * Same sequence as playOk, with the asset "error.mp3"; it plays when a barcode reply has the
	 * status "ERROR".
	 */
	private void playError(){
		
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
		
			String fileName = "error.mp3";
			AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
	
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
		
	}
	
	@Override
    public void onDestroy() {
        // Only calls the superclass; requests already started are not cancelled here.
        super.onDestroy();
    }

}

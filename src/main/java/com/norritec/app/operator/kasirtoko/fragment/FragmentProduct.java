/*
 * Shows the shop's product list from a server, with search, barcode lookup, adding, editing and
 * deleting of products. productLoad and productSearch fetch the first page and replace the adapter
 * contents, while productOlder and productSearchOlder append the next page when the list is
 * scrolled down, using the adapter's row count as the offset. The shared requestSeq counter ties
 * these together: replacing requests raise it and paging requests only read it, so a response is
 * applied only while no newer replacing request has started. searchText decides which endpoint
 * every refresh and page uses. The add flows chain form dialogs and then reload, edit updates the
 * row in place, and delete removes the row after the server confirms.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.norritec.app.operator.kasirtoko.adapter.ProductAdapter;
import com.norritec.app.operator.kasirtoko.controller.PriceForm;
import com.norritec.app.operator.kasirtoko.controller.ProductBarangForm;
import com.norritec.app.operator.kasirtoko.controller.ProductJasaForm;
import com.norritec.app.operator.kasirtoko.controller.StockForm;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mybottomsheet.BottomSheet;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProduct extends Fragment{
	
	/**
	 * Activity context, assigned in onCreate and again in onCreateView; used for settings, forms,
	 * toasts and HTTP cookie stores.
	 */
	Context mContext;
	/**
	 * Stored settings; read for "serverUrl" before every request and for "login_detail" when the
	 * view is built.
	 */
	AppSettings appSettings;
	
	/**
	 * Made visible in each request's onStart and hidden again in its success or failure handler.
	 */
	ProgressView progressView;
		
	/**
	 * Holds the rows on screen; its count is the offset sent as last_count when the next page is
	 * requested.
	 */
	ProductAdapter productAdapter;
	/**
	 * Trimmed search box text; empty means the list shows all products, otherwise it shows search
	 * results and paging and refreshes use the search endpoint.
	 */
	String searchText = "";
	
	// Raised each time the list is replaced; responses of earlier requests are then ignored.
	int requestSeq = 0;
	
	/**
	 * Starts as an empty LoginDetail and is replaced in onCreateView when a stored value exists;
	 * its rights values gate editing and deleting.
	 */
	LoginDetail loginDetail = new LoginDetail();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		mContext = getActivity();
		appSettings = new AppSettings(mContext);
				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
				
		// Lets this fragment contribute to the options menu; its menu callbacks below add no
		// items.
		setHasOptionsMenu(true);		
		
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Reports every menu item as handled, so no other handler receives the selection.
		return true;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		
		// "false" is the default when no login detail was saved; then the empty LoginDetail from
		// the field initialiser stays in use.
		String loginDetailStr = appSettings.getString("login_detail","false");
		if(!loginDetailStr.equals("false")){
			loginDetail = new LoginDetail(loginDetailStr);
		}
			
		((PosActivity) getActivity()).setActionBarTitle("Data Produk");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.web_fragment_product, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		progressView = (ProgressView) rootView.findViewById(R.id.progressView);
		
		// One popup is created per view and its items are rebuilt on each tap of the add button.
		final MyPopup myPopupOption = new MyPopup(mContext);
		myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {

		    public void onItemClick(MyPopup myPopup, int pos, int actionId) {

		    	MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
		    	String value = myPopupItem.getValue();
		    	   
		    	// These values must match the values given to the items built in the add button's
		    	// click handler.
		    	if(value.equals("add_barang")){
		    		
		    		addProductBarang();
		    		
		    	}
		    	
		    	if(value.equals("add_jasa")){
		    		
		    		addProductJasa();
		    		
		    	}
		   
		    }
		});
		
		FloatingActionButton fab_add = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
		fab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clearing first keeps repeated taps from stacking duplicate entries in the popup.
				myPopupOption.clear();
				final MyPopupItem optionAddBarang = new MyPopupItem(1,"add_barang","Tambah Barang");
				myPopupOption.addMyPopupItem(optionAddBarang);	
				final MyPopupItem optionAddJasa = new MyPopupItem(1,"add_jasa","Tambah Jasa");
				myPopupOption.addMyPopupItem(optionAddJasa);
				
				myPopupOption.show(v);
			
			}
		});
						
		EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(new TextWatcher() {
		  
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only records the text; the request is started in afterTextChanged once the edit
				// is applied.
				searchText = s.toString().trim();
			}
			@Override
			public void afterTextChanged(Editable s) {
				
				// Every edit starts a new replacing request; whitespace-only text trims to empty
				// and so reloads the full list.
				if(!TextUtils.isEmpty(searchText)){
					
					productSearch(searchText);				
					
				}else{
					
					productLoad();
					
				}
		    
			}

		});
		
		
		ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
		buttonBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
				barcodeScanner.open("fragment_product",new BarcodeScanner.OnScan() {
					@Override
					public void onComplete(String code) {
						
						// searchText is set before the box is updated so later paging and
						// refreshes search for the scanned code; the code is used untrimmed.
						searchText = code;
						edtSearch.setText(code);
						productSearch(searchText);

					}
				});
			
			}
		});
		
		ListView listView = (ListView) rootView.findViewById(R.id.listView);		
		listView.setListViewScrollListener(new ListViewListener() {
			@Override
			public void onUpScrolling() {

			}
			@Override
			public void onDownScrolling() {
				
				// Scrolling down fetches the next page from the same source the current rows came
				// from.
				if(TextUtils.isEmpty(searchText)){
					
					productOlder();
					
				}else{
					
					productSearchOlder(searchText);
					
				}
			
			}
		});
		// The adapter starts empty; rows arrive when productLoad's response is handled.
		productAdapter = new ProductAdapter(mContext,R.layout.web_product_adapter,new LinkedList<Product>());
		listView.setAdapter(productAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
								
				// The clicked position indexes the adapter directly, giving the product whose
				// option sheet is opened.
				Product product = productAdapter.getItem(i);				
				option(product);
			
			}
		});
				
		// Fetches the first page of all products as soon as the view exists.
		productLoad();
		
		return rootView;
		
	}
		
	/**
	 * Requests the first page of all products and, if still the newest replacing request when it
	 * answers, replaces the list with it.
	 */
	private void productLoad(){
		
		// With no server URL configured nothing is requested and no message is shown.
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
	
			// Offset 0 asks for the first page regardless of how many rows are shown.
			int lastCount = 0;
			// Pre-increment makes this the newest request, so any response still pending from an
			// earlier load, search or page fails its sequence check.
			final int seq = ++requestSeq;
			
			AsyncHttpClient myClient = new AsyncHttpClient();
			new PersistentCookieStore(mContext);
	
			RequestParams params = new RequestParams();
			params.put("last_count",lastCount);
			
			// serverUrl is used as a plain prefix, so it must end with a path separator for the
			// endpoint path to join correctly.
			myClient.post(serverUrl+"product/product_list/", params ,new AsyncHttpResponseHandler() {
			   
				@Override
				public void onStart() {
					progressView.setVisibility(View.VISIBLE);
				}
				
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	
										    	
					
					// A superseded response returns before touching the list or the progress view.
					if(seq != requestSeq){
						return;
					}
			    	// The list is cleared before parsing, so a body that is not valid JSON leaves
			    	// an empty list.
			    	productAdapter.clear();
			    	progressView.setVisibility(View.GONE);
									    	
					// Decodes the body with the platform default charset.
					String responseStr = new String(responseBody);	  		    						
					JSONObject object = null;
					try {
						
						object = new JSONObject(responseStr);
					
					}catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						
						// "products" is read as a string and parsed again as an array; a missing
						// or malformed field leaves the list empty.
						String listArrayStr = object.getString("products");
						JSONArray productArray = new JSONArray(listArrayStr);						
						
						if(productArray.length() > 0){
							
							for(int i=0;i<productArray.length();i++){
							
								String productStr = productArray.getString(i);
								Product product = new Product(productStr);
								
								// Matching by uxid keeps one row per product even if the response
								// repeats one or it is already shown.
								if(productAdapter.exists(product.getUxid())){
									
									productAdapter.update(product);
									
								}else{
									
									productAdapter.add(product);
								}
								
							}
							
						}
						
					
					} catch (JSONException e) {
							
					}
					
				}
			
				// Only this first-page load tells the user the connection failed; the other list
				// requests fail silently.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {					
					
					progressView.setVisibility(View.GONE);
					Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
					
				}
			
			});
			
		}
		
	}
		
	/**
	 * Requests the page that follows the rows already shown and appends it to the list.
	 */
	private void productOlder(){
		
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
	
			// Example: with 20 rows shown, last_count is 20, asking the server for products after
			// those 20.
			int lastCount = productAdapter.getCount();
			// Reads the counter without raising it, so paging never cancels other requests, but a
			// replacing request started meanwhile makes this response stale and its rows are not
			// mixed into the new list.
			final int seq = requestSeq;
			
			AsyncHttpClient myClient = new AsyncHttpClient();
			new PersistentCookieStore(mContext);
	
			RequestParams params = new RequestParams();
			params.put("last_count",lastCount);
			
			myClient.post(serverUrl+"product/product_list/", params ,new AsyncHttpResponseHandler() {
			   
				@Override
				public void onStart() {
				
					progressView.setVisibility(View.VISIBLE);
				
				}
				
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {		
				    	
					// The progress view is hidden before the sequence check, so even a stale
					// response hides it.
					progressView.setVisibility(View.GONE);
					if(seq != requestSeq){
						return;
					}
									    	
					String responseStr = new String(responseBody);	  		    						
					JSONObject object = null;
					try {
						
						object = new JSONObject(responseStr);
					
					}catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						
						String listArrayStr = object.getString("products");
						JSONArray productArray = new JSONArray(listArrayStr);						
						
						// An empty array changes nothing; later scrolls send the same offset
						// again.
						if(productArray.length() > 0){
							
							for(int i=0;i<productArray.length();i++){
							
								String productStr = productArray.getString(i);
								Product product = new Product(productStr);
								
								// Rows already present are updated instead of added, so a page
								// overlapping the shown rows adds no duplicates.
								if(productAdapter.exists(product.getUxid())){
									
									productAdapter.update(product);
									
								}else{
									
									productAdapter.add(product);
									
								}
								
							}
							
						}
						
					
					} catch (JSONException e) {
							
					}
					
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {					
					
					progressView.setVisibility(View.GONE);
										
				}
			
			});
			
		}	
		
	}
	
	/**
	 * Same as productLoad but sends the search term to the search endpoint; it also starts from
	 * offset 0 and replaces the list.
	 */
	private void productSearch(String search){
				
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
	
			int lastCount = 0;
			final int seq = ++requestSeq;
			
			AsyncHttpClient myClient = new AsyncHttpClient();
			new PersistentCookieStore(mContext);
	
			RequestParams params = new RequestParams();
			params.put("last_count",lastCount);
			// The term is sent as given; callers pass the trimmed box text or a scanned code.
			params.put("search",search);			

			myClient.post(serverUrl+"product/product_search/", params ,new AsyncHttpResponseHandler() {
			   
				@Override
				public void onStart() {
				
					progressView.setVisibility(View.VISIBLE);
				
				}
				
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {		
			    	
					if(seq != requestSeq){
						return;
					}
					// Cleared only after the sequence check, so results of an older search never
					// wipe newer ones.
					productAdapter.clear();
			    	progressView.setVisibility(View.GONE);
									    	
					String responseStr = new String(responseBody);	  		    						
					JSONObject object = null;
					try {
						
						object = new JSONObject(responseStr);
					
					}catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						
						String listArrayStr = object.getString("products");
						JSONArray productArray = new JSONArray(listArrayStr);						
						
						if(productArray.length() > 0){
							
							for(int i=0;i<productArray.length();i++){
							
								String productStr = productArray.getString(i);
								Product product = new Product(productStr);
								
								if(productAdapter.exists(product.getUxid())){
									
									productAdapter.update(product);
									
								}else{
									
									productAdapter.add(product);
									
								}
								
							}
							
						}
						
					
					} catch (JSONException e) {
							
					}
					
				}
			
				// Unlike productLoad, a failed search shows no message and leaves the current
				// rows.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {					
					
					progressView.setVisibility(View.GONE);
										
				}
			
			});
			
		}

	}
	
	/**
	 * Appends the next page of search results, using the row count as offset and the same term as
	 * the shown results.
	 */
	private void productSearchOlder(String search){
		
		
		String serverUrl = appSettings.getString("serverUrl", "");
		if(!TextUtils.isEmpty(serverUrl)){
	
			int lastCount = productAdapter.getCount();
			// Captured without incrementing, so a new search typed meanwhile makes this page
			// stale.
			final int seq = requestSeq;
			
			AsyncHttpClient myClient = new AsyncHttpClient();
			new PersistentCookieStore(mContext);
	
			RequestParams params = new RequestParams();
			params.put("last_count",lastCount);
			// Sending the same term keeps the appended page consistent with the rows already
			// shown.
			params.put("search",search);			
	
			myClient.post(serverUrl+"product/product_search/", params ,new AsyncHttpResponseHandler() {
			   
				@Override
				public void onStart() {
				
					progressView.setVisibility(View.VISIBLE);
				
				}
				
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {		
				    	
					progressView.setVisibility(View.GONE);
					if(seq != requestSeq){
						return;
					}
									    	
					String responseStr = new String(responseBody);	  		    						
					JSONObject object = null;
					try {
						
						object = new JSONObject(responseStr);
					
					}catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					try {
						
						String listArrayStr = object.getString("products");
						JSONArray productArray = new JSONArray(listArrayStr);						
						
						if(productArray.length() > 0){
							
							for(int i=0;i<productArray.length();i++){
							
								String productStr = productArray.getString(i);
								Product product = new Product(productStr);
								
								if(productAdapter.exists(product.getUxid())){
									
									productAdapter.update(product);
									
								}else{
									
									productAdapter.add(product);
									
								}
								
							}
							
						}
						
					
					} catch (JSONException e) {
							
					}
					
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {					
					
					progressView.setVisibility(View.GONE);
										
				}
			
			});
			
		}	
		
	}
	
	/**
	 * Chains three forms: product details, then stock, then price, each receiving the product
	 * returned by the previous step.
	 */
	private void addProductBarang(){
		new ProductBarangForm(mContext).add(new ProductBarangForm.OnProduct() {
			@Override
			public void onFinish(final Product product) {
				// Stock is entered for the product the details form just returned.
				new StockForm(mContext).plus(product, new StockForm.OnStock() {
					@Override
					public void onFinish(Product product) {
						new PriceForm(mContext).add(product, new PriceForm.OnPrice() {
							@Override
							public void onFinish() {
								
								// Reloads through the search endpoint when a filter is active so
								// the list keeps its filter after the price is saved.
								if(TextUtils.isEmpty(searchText)){

									productLoad();

								}else{

									productSearch(searchText);

								}
								
							}
						});
						
						// Runs as soon as PriceForm.add returns, so the list also refreshes once
						// after the stock step; the price callback above reloads again.
						if(TextUtils.isEmpty(searchText)){

							productLoad();

						}else{

							productSearch(searchText);

						}
												
					}
				});
			}
		});
	}
	
	/**
	 * Like addProductBarang but with no stock step: product details, then price.
	 */
	private void addProductJasa(){
		new ProductJasaForm(mContext).add(new ProductJasaForm.OnProduct() {
			@Override
			public void onFinish(final Product product) {
				
				new PriceForm(mContext).add(product, new PriceForm.OnPrice() {
					@Override
					public void onFinish() {
						
						if(TextUtils.isEmpty(searchText)){

							productLoad();

						}else{

							productSearch(searchText);

						}
						
					}

				});
				
				// Refreshes right after the price form is opened; its callback refreshes again
				// when it finishes.
				if(TextUtils.isEmpty(searchText)){

					productLoad();

				}else{

					productSearch(searchText);

				}
				
			}
		});
	}
	
	/**
	 * Opens a bottom sheet titled with the product name; the item id passed as which selects edit
	 * or delete.
	 */
	private void option(final Product product){
		
		Activity activity = getActivity();
		new BottomSheet.Builder(activity)
		.title(product.getName())
		.sheet(R.menu.sheet_product_data)
		.listener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		
				switch (which) {
	
				case R.id.edit:
		    		
					// Editing is allowed only when the rights value is exactly "1"; any other
					// value shows the no-access message.
					String rights_edit = loginDetail.getRightsEdit();
					if(rights_edit.equals("1")){
						
						// Type "JASA" opens the service form; every other type opens the goods
						// form.
						if(product.getType().equals("JASA")){
							
							new ProductJasaForm(mContext).edit(product, new ProductJasaForm.OnProduct() {
								@Override
								public void onFinish(Product product) {
									
									// The edited product replaces its row in place without a
									// reload, so the list keeps its order and position.
									productAdapter.update(product);
									
								}
							});						
							
						}else{
							
							new ProductBarangForm(mContext).edit(product, new ProductBarangForm.OnProduct() {
								@Override
								public void onFinish(Product product) {
									
									productAdapter.update(product);
									
								}
							});
							
						}
						
					}else{
						Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.delete:
		    		
					// Deleting likewise requires a rights value of exactly "1".
					String rights_delete = loginDetail.getRightsDelete();
					if(rights_delete.equals("1")){
						
						Confirm confirm = new Confirm(mContext);
						// Nothing is sent to the server until the user confirms; onNo does
						// nothing.
						confirm.open("Yakin ingin hapus produk "+product.getName()+" ?",new Confirm.OnConfirm() {

							@Override
							public void onYes() {
								
								String url = appSettings.getString("serverUrl", "");							
								if(!TextUtils.isEmpty(url)){
								
									AsyncHttpClient myClient = new AsyncHttpClient();
									new PersistentCookieStore(mContext);

									RequestParams params = new RequestParams();
									// The server identifies the product to delete by its uxid.
									params.put("product_uxid",product.getUxid());

									// This request does not touch requestSeq, so it neither
									// cancels nor is cancelled by list requests.
									myClient.post(url+"product/product_delete/", params ,new AsyncHttpResponseHandler() {

										@Override
										public void onStart() {
										
											progressView.setVisibility(View.VISIBLE);
										
										}

										@Override
									    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	    	

											progressView.setVisibility(View.GONE);	    
								 		    String responseStr = new String(responseBody);						
											JSONObject responseJson = null;
											
											try {
												
												responseJson = new JSONObject(responseStr);
											
											}catch (JSONException e) {
												e.printStackTrace();
												return;
											}
											
											try {
												
												// The server's message is shown whatever the status,
												// so failures are reported with the server's own
												// text.
												String message = responseJson.getString("message");
												Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
											
											} catch (JSONException e) {
													
											}
											
											try {
												
												String status = responseJson.getString("status");
												// The row is removed locally only when status is
												// "OK"; any other status leaves the list unchanged.
												if(status.equals("OK")){
													
													productAdapter.delete(product.getUxid());
													
												}
											
											} catch (JSONException e) {
													
											}

									    }

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {

											// A failed delete only hides the progress view; the
											// row stays and no message is shown.
											progressView.setVisibility(View.GONE);
										
										}


									});

								}
							}
							
							@Override
							public void onNo() {
								
							}
							
						});
						
					}else{
						Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
					}
					break;
		    	
				} 

			}
			
		}).show();
		
	}	
	
}

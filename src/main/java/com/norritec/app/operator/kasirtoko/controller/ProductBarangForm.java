/*
 * Shows add and edit dialogs for "BARANG" products and sends each form to the server that the
 * saved "serverUrl" setting points at. A public entry point (add or edit) first fetches the
 * category list with a GET and stores it in mCategoryList. Only a non-empty list goes on to the
 * private builder (addShow or editShow), which fills a dialog and wires its buttons. Saving POSTs
 * the fields, reports the server's product through OnProduct and closes the dialog only when the
 * reply status is "OK". The category choice, the product being edited and the in-flight flag live
 * in instance fields, so every form opened from one instance shares them.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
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

/**
 * Keeps the state of the form it last opened in its fields. A category picked in one form is
 * therefore still selected when the same instance opens the next one.
 */
public class ProductBarangForm {

    /**
     * Receives the product object that the server returns after a save or update. It is not the
     * object that was typed into the form.
     */
    public interface OnProduct {
        /**
         * Runs on the response thread before the dialog is dismissed. It also runs when the reply
         * holds a "product" key but its status is not "OK".
         */
        void onFinish(Product product);
    }

    /**
     * Used for the HTTP cookie store, the dialogs, the toasts and the barcode scanner.
     */
    Context mContext;
    /**
     * Shared progress indicator, shown when each request starts and hidden on both success and
     * failure.
     */
    Loading loading;
    /**
     * Read on every request for the "serverUrl" base, so a changed setting applies from the next
     * click on.
     */
    AppSettings appSettings;
    /**
     * The product being filled in. addShow replaces it with a fresh object, while editShow points
     * it at the caller's product.
     */
    Product mProduct = new Product();
    /**
     * Uxid of the selected category. It passes the current selection to the Select dialog, and an
     * empty value makes addShow pick the first category.
     */
    String mCategoryUxid = "";
    /**
     * Display name of the selected category. It is the category value actually sent to the server
     * as product_category_name.
     */
    String mCategoryName = "";
    /**
     * Cleared and refilled only when a fetch returns at least one category, so an empty reply
     * leaves the previous list in place.
     */
    LinkedList<Category> mCategoryList = new LinkedList<>();

    /**
     * Guards against a second save request while one is running. It is cleared when addShow or
     * editShow opens a form and when a save request finishes.
     */
    boolean onProcess = false;

    /**
     * Builds the loading indicator and settings reader once, so every dialog this instance opens
     * reuses them.
     */
    public ProductBarangForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Opens the add form only after a successful category fetch. When the URL is empty, the
     * request fails, the reply cannot be parsed or the list is empty, no dialog appears and no
     * callback runs.
     */
    public void add(final OnProduct onProduct) {

        // An empty setting skips the whole flow without any message to the user.
        String serverUrl = appSettings.getString("serverUrl", "");
        
        //Load Category List from Server
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            // The base URL is joined with no separator, so the stored value must end with a slash
            // for the path to be valid.
            myClient.get(serverUrl + "product/category_list/", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // The dismiss callback is empty, so closing the indicator does not cancel the
                    // request.
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    loading.hide();

                    // Decodes the body with the platform default charset.
                    String result = new String(response);
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable body is only logged, so the user sees the indicator close
                        // and nothing else.
                        return;
                    }

                    // Any missing "categorys" key or malformed entry lands in the empty catch
                    // below and silently stops the form from opening.
                    try {
                        // The value is read as a string and then parsed again as an array, so a
                        // "categorys" value held as a JSON array or as a string containing one
                        // both work.
                        String jCategorys = jObject.getString("categorys");
                        JSONArray jsoCategorys;
                        jsoCategorys = new JSONArray(jCategorys);

                        if (jsoCategorys.length()>0) {
                            // Clearing happens only after the array is known to be non-empty,
                            // which keeps the old list if the server sends none.
                            mCategoryList.clear();
                            for (int i = 0; i < jsoCategorys.length(); i++) {
                                String jCategory = jsoCategorys.getString(i);
                                Category category = new Category(jCategory);
                                mCategoryList.add(category);
                            }
                            // The dialog opens only from here, so it cannot appear without at
                            // least one category to choose from.
                            addShow(onProduct);
                        }

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Network or HTTP errors only hide the indicator; no message is shown and the
                    // form does not open.
                    loading.hide();
                }

            });
        }

    }

    private void addShow(final OnProduct onProduct) {

        onProcess = false;
        // A new product, so an add after an edit does not write into the edited product.
        mProduct = new Product();

        // onBuildDone runs when the dialog is built, so the views looked up below come from
        // web_product_barang_form.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Lets the dialog size itself to the form content.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCategoryList.size(); i++) {
                    final Category category = mCategoryList.get(i);

                    // Takes the first category as the default only when none is remembered yet.
                    // With categories A and B and no earlier choice, A is selected; after the user
                    // picks B, a later add on the same instance starts on B.
                    if (TextUtils.isEmpty(mCategoryUxid)) {
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                    }

                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(category.getUxid())
                            .title(category.getName())
                            .build());
                }

                // Otherwise the button keeps its layout text, which only happens when no category
                // has a name.
                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                if (!TextUtils.isEmpty(mCategoryName)) {
                    buttonCategory.setText(mCategoryName);
                }

                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing the current uxid lets the picker mark the selected item.
                        // Choosing one updates the button and both fields together.
                        new Select(mContext).open(mCategoryUxid,
                                listViewAdapter,
                                new Select.OnDialogSelect() {
                                    @Override
                                    public void onSelect(ListViewItem item) {
                                        buttonCategory.setText(item.getTitle());
                                        mCategoryUxid = item.getValue().toString();
                                        mCategoryName = item.getTitle().toString();
                                    }
                                });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                // Forces capitals while typing; the value is also uppercased on save, so pasted or
                // scanned text is normalised as well.
                edtProductCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A scanned code replaces whatever the code field holds.
                        new BarcodeScanner(mContext).open("product_barang", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String code) {
                                edtProductCode.setText(code);
                            }
                        });
                    }
                });

                // The add form starts the unit as "pcs", while the edit form fills it from the
                // product.
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText("pcs"); //default value
                final EditText edtProductWeightGr = (EditText) dialog.findViewById(R.id.edtProductWeightGr);
                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);

                // Each price field gets its own formatter that reformats the text as the user
                // types.
                edtProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductBasePrice));
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The URL is read again at click time. If it has been cleared since the
                        // form opened, the click does nothing and the dialog stays open.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        
                        if (!TextUtils.isEmpty(serverUrl)) {

                            // The fields are copied into mProduct before validation, so a rejected
                            // click still leaves mProduct holding the typed values.
                            mProduct.setName(edtProductName.getText().toString().trim());
                            mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                            mProduct.setCategoryName(mCategoryName);
                            mProduct.setUnit(edtProductUnit.getText().toString().trim());
                            mProduct.setWeight(StringFunc.toDbl(edtProductWeightGr.getText().toString().trim()));
                            mProduct.setBasePrice(StringFunc.strUSDToDbl(edtProductBasePrice.getText().toString().trim()));
                            mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                            // Name and code are the only required fields. An empty value makes the
                            // click do nothing, with no message.
                            if (TextUtils.isEmpty(mProduct.getName())) {
                                return;
                            }

                            if (TextUtils.isEmpty(mProduct.getCode())) {
                                return;
                            }

                            // Blocks a second POST while one is pending. The flag is cleared on
                            // both success and failure.
                            if (onProcess) {
                                return;
                            }

                            onProcess = true;

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            params.put("product_type", "BARANG");
                            params.put("product_category_name", mProduct.getCategoryName());
                            params.put("product_name", mProduct.getName());
                            params.put("product_code", mProduct.getCode());
                            params.put("product_unit", mProduct.getUnit());
                            // Weight and prices are sent as the raw trimmed field text, as
                            // formatted by the watchers, not as the numbers parsed into mProduct
                            // above.
                            params.put("product_weight", edtProductWeightGr.getText().toString().trim());
                            params.put("product_base_price", edtProductBasePrice.getText().toString().trim());
                            params.put("product_sale_price", edtProductSalePrice.getText().toString().trim());

                            // The save endpoint creates a product; this request has no
                            // product_uxid, unlike the update request.
                            myClient.post(serverUrl + "product/product_save/", params, new AsyncHttpResponseHandler() {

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
                                    // Cleared before parsing, so an unreadable reply still lets
                                    // the user try again.
                                    onProcess = false;

                                    String result = new String(response);
                                    JSONObject jObject;
                                    try {
                                        jObject = new JSONObject(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        // The three keys are read in separate try blocks, so a
                                        // missing key skips only its own step. With no "product",
                                        // the callback is skipped but the message and status are
                                        // still handled.
                                        String jProduct = jObject.getString("product");
                                        Product product = new Product(jProduct);
                                        onProduct.onFinish(product);
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        // Shows any server message, including validation errors,
                                        // while the dialog stays open.
                                        String message = jObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        String status = jObject.getString("status");

                                        // Only an exact "OK" closes the form; any other status
                                        // leaves it open with the user's input for a retry.
                                        if (status.equals("OK")) {
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    loading.hide();
                                    onProcess = false;
                                }

                            });
                        }
                    }
                });

                // Closes the form without cancelling a request already sent; its reply can still
                // call onFinish.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // Add and edit use the same layout and differ only in title and prefilled values.
        builder.title("Tambah Produk Barang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_product_barang_form);
        // The dialog is shown from the response callback of the category request.
        builder.build(mContext).show();
    }

    /**
     * Works the same way as add, but ends in editShow with the given product. The product is not
     * read until the category list has loaded.
     */
    public void edit(final Product product, final OnProduct onProduct) {

        String serverUrl = appSettings.getString("serverUrl", "");
        
        //Load Category List from Server
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            // Categories are fetched again on every edit, so the picker reflects server changes.
            myClient.get(serverUrl + "product/category_list/", new AsyncHttpResponseHandler() {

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

                    String result = new String(response);
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String jCategorys = jObject.getString("categorys");
                        JSONArray jsoCategorys;
                        jsoCategorys = new JSONArray(jCategorys);

                        // An empty list again means no form opens and the previous list is kept.
                        if (jsoCategorys.length()>0) {
                            mCategoryList.clear();
                            for (int i = 0; i < jsoCategorys.length(); i++) {
                                String jCategory = jsoCategorys.getString(i);
                                Category category = new Category(jCategory);
                                mCategoryList.add(category);
                            }
                            // The caller's product and callback pass through unchanged to the
                            // dialog builder.
                            editShow(product, onProduct);
                        }

                    } catch (JSONException e) {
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
     * Prefills the form from the product and sends changes to the update endpoint, keyed by the
     * product's uxid.
     */
    private void editShow(final Product product, final OnProduct onProduct) {

        onProcess = false;
        // This is the caller's own object, not a copy, so the setters on save change the product
        // the caller holds.
        mProduct = product;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCategoryList.size(); i++) {
                    final Category category = mCategoryList.get(i);

                    // Categories are matched by name, not uxid. If no name matches, the selection
                    // keeps whatever the last form on this instance left, or stays empty.
                    if (category.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                    }

                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(category.getUxid())
                            .title(category.getName())
                            .build());
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                // With no match and no earlier choice, the button shows its layout text and an
                // empty category name is sent on save.
                if (!TextUtils.isEmpty(mCategoryName)) {
                    buttonCategory.setText(mCategoryName);
                }

                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Select(mContext).open(mCategoryUxid,
                                listViewAdapter,
                                new Select.OnDialogSelect() {
                                    @Override
                                    public void onSelect(ListViewItem item) {
                                        buttonCategory.setText(item.getTitle());
                                        mCategoryUxid = item.getValue().toString();
                                        mCategoryName = item.getTitle().toString();
                                    }
                                });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                // Name, code and unit are shown as stored. The code still passes through the caps
                // filter set just above.
                edtProductName.setText(mProduct.getName());
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtProductCode.setText(mProduct.getCode());

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BarcodeScanner(mContext).open("product_barang", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String code) {
                                edtProductCode.setText(code);
                            }
                        });
                    }
                });

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());
                final EditText edtProductWeightGr = (EditText) dialog.findViewById(R.id.edtProductWeightGr);
                // Weight is turned back into text with StringFunc.toStr before it goes into the
                // field.
                edtProductWeightGr.setText(StringFunc.toStr(mProduct.getWeight(),0));

                final EditText edtProductBasePrice = (EditText) dialog.findViewById(R.id.edtProductBasePrice);
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);

                // The watchers are attached before the prices are set, so the initial values are
                // also reformatted by them.
                edtProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductBasePrice));
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                edtProductBasePrice.setText(StringFunc.toStrUSD(mProduct.getBasePrice()));
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String serverUrl = appSettings.getString("serverUrl", "");
                        
                        if (!TextUtils.isEmpty(serverUrl)) {

                            // Writes straight into the caller's product even when validation or
                            // the request fails afterwards.
                            mProduct.setName(edtProductName.getText().toString().trim());
                            mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                            mProduct.setCategoryName(mCategoryName);
                            mProduct.setUnit(edtProductUnit.getText().toString().trim());
                            mProduct.setWeight(StringFunc.toDbl(edtProductWeightGr.getText().toString().trim()));
                            mProduct.setBasePrice(StringFunc.strUSDToDbl(edtProductBasePrice.getText().toString().trim()));
                            mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                            if (TextUtils.isEmpty(mProduct.getName())) {
                                return;
                            }

                            if (TextUtils.isEmpty(mProduct.getCode())) {
                                return;
                            }

                            // Same single-request guard as the add form; the flag was reset when
                            // this dialog was built.
                            if (onProcess) {
                                return;
                            }

                            onProcess = true;

                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            RequestParams params = new RequestParams();
                            // The uxid comes from the product passed to edit and is what tells the
                            // server which record to change.
                            params.put("product_uxid", mProduct.getUxid());
                            params.put("product_type", "BARANG");
                            params.put("product_category_name", mProduct.getCategoryName());
                            params.put("product_name", mProduct.getName());
                            params.put("product_code", mProduct.getCode());
                            params.put("product_unit", mProduct.getUnit());
                            params.put("product_weight", edtProductWeightGr.getText().toString().trim());
                            params.put("product_base_price", edtProductBasePrice.getText().toString().trim());
                            params.put("product_sale_price", edtProductSalePrice.getText().toString().trim());

                            // Uses the update endpoint with the same parameter names as save plus
                            // product_uxid.
                            myClient.post(serverUrl + "product/product_update/", params, new AsyncHttpResponseHandler() {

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
                                    onProcess = false;

                                    String result = new String(response);
                                    JSONObject jObject;
                                    try {
                                        jObject = new JSONObject(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        String jProduct = jObject.getString("product");
                                        // This local product holds the server's copy and hides the
                                        // edited product of the enclosing method, so the callback
                                        // gets the server's version.
                                        Product product = new Product(jProduct);
                                        onProduct.onFinish(product);
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        String message = jObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        String status = jObject.getString("status");

                                        // As in the add form, only an exact "OK" status closes the
                                        // dialog.
                                        if (status.equals("OK")) {
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // Without this reset, a failed update would leave save
                                    // disabled for this form.
                                    loading.hide();
                                    onProcess = false;
                                }

                            });
                        }
                    }
                });

                // Cancelling closes the dialog, but the product object was already changed by any
                // earlier save attempt.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // Shares the layout and button labels with the add form; only the title differs.
        builder.title("Edit Produk Barang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_product_barang_form);
        builder.build(mContext).show();
    }
}

/*
 * Shows add and edit dialogs for service-type products on a server whose base URL is stored in app
 * settings under "serverUrl". Add and edit both fetch the category list into mCategoryList first,
 * and build the dialog only after a reply with at least one category. On SIMPAN the fields are
 * copied into mProduct and posted to a save or update endpoint with type "JASA". Any product in
 * the reply goes to the caller's OnProduct, and any message is shown as a toast. The chosen
 * category, mProduct and the onProcess guard are instance fields that both dialog flows share.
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

public class ProductJasaForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Product that the open dialog writes into on SIMPAN. addShow replaces it with a fresh
     * Product, and editShow points it at the caller's own object.
     */
    Product mProduct = new Product();
    /**
     * Currently chosen category, kept across dialogs opened from the same instance. Add picks a
     * default only while the uxid is empty, and edit overwrites these only when a category name
     * matches the product's, so a later dialog can start with an earlier choice.
     */
    String mCategoryUxid = "", mCategoryName = "";
    /**
     * Refilled from the server reply before each dialog is built. The dialog's category picker is
     * built from this list, so its contents decide what can be chosen.
     */
    LinkedList<Category> mCategoryList = new LinkedList<>();
    /**
     * This is set just before a save or update request goes out. It is cleared when a dialog is
     * built and when that request finishes, so SIMPAN clicks do nothing only while a request is
     * in flight.
     */
    boolean onProcess = false;

    /**
     * One Loading and one AppSettings are created here and reused by every request and dialog of
     * this instance.
     */
    public ProductJasaForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Fetches categories from "product/category_list/" and opens the add dialog when they arrive.
     * Nothing happens when serverUrl is empty. On HTTP failure only the loading indicator is
     * hidden and no dialog opens.
     */
    public void add(final OnProduct onProduct) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            myClient.get(serverUrl+"product/category_list/", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The indicator is shown at request start and hidden first thing in both
                    // onSuccess and onFailure, so either outcome takes it down.
                    loading.show(new Loading.OnLoading() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    loading.hide();

                    JSONObject object = null;
                    // The body is decoded with the platform default charset. A body that is not a
                    // JSON object ends the handler without a dialog.
                    String jobj = new String(response);
                    try {
                        object = new JSONObject(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // "categorys" is read as a string and parsed as a JSON array, and each
                        // element string is handed to the Category constructor. For example, a
                        // reply holding two entries yields a two-item list. A missing key or an
                        // unparsable array falls into the empty catch, so no dialog opens and no
                        // message is shown.
                        String categorys = object.getString("categorys");
                        JSONArray categoryArray = new JSONArray(categorys);
                        // With zero categories the previous list is left as it was and addShow is
                        // not called.
                        if(categoryArray.length()>0) {
                            mCategoryList.clear();
                            for(int i=0; i<categoryArray.length(); i++) {
                                String categoryStr = categoryArray.getString(i);
                                Category category =  new Category(categoryStr);
                                mCategoryList.add(category);
                            }

                            // Called only after the loop, because the dialog copies mCategoryList
                            // into its picker adapter when it is built.
                            addShow(onProduct);

                        }
                    } catch (JSONException je) {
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
     * Builds and shows the add dialog. Clearing onProcess here lets SIMPAN send from each newly
     * opened dialog.
     */
    private void addShow(final OnProduct onProduct) {
        onProcess = false;
        // A new product, so an add after an edit does not write into the edited product.
        mProduct = new Product();

        // The views of web_product_jasa_form are looked up on the dialog passed to onBuildDone,
        // and every listener captures that dialog so it can be dismissed later.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCategoryList.size(); i++) {
                    Category category = mCategoryList.get(i);
                    // Picks the first list entry as the default only while no category is chosen.
                    // For example, with categories A and B and an empty uxid, A is taken at i=0;
                    // at i=1 the uxid is no longer empty, so B is skipped. A choice left from an
                    // earlier dialog is kept instead.
                    if(TextUtils.isEmpty(mCategoryUxid)) {
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                    }
                    listViewAdapter.add(
                            new ListViewItem.Builder(mContext)
                                    .value(category.getUxid())
                                    .title(category.getName())
                                    .build()
                    );
                }
                final Button buttonCategory = (Button)dialog.findViewById(R.id.buttonCategory);
                // If no category name is set, the button keeps the text from the layout.
                if(!TextUtils.isEmpty(mCategoryName))
                    buttonCategory.setText(mCategoryName);
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens with the current uxid as its selection. Choosing an
                        // item updates the button text and the two shared category fields, and
                        // SIMPAN reads those fields.
                        Select dialogSelect = new Select(mContext);
                        dialogSelect.open(mCategoryUxid, listViewAdapter, new Select.OnDialogSelect(){
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCategory.setText(listViewItem.getTitle());
                                mCategoryUxid = listViewItem.getValue().toString();
                                mCategoryName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                // Codes stay upper case: the AllCaps filter applies while the user types, and
                // toUpperCase is applied again when saving.
                edtProductCode.setFilters(new InputFilter[] {
                        new InputFilter.AllCaps()
                });
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                // Default unit for a new service product. The user may change it, and whatever the
                // field holds at SIMPAN is sent.
                edtProductUnit.setText("jasa");
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                // The watcher formats the price text as it changes. On save the text is parsed
                // back with StringFunc.strUSDToDbl for mProduct, but the request sends the text
                // itself.
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // serverUrl is read again at click time. If the setting has been emptied
                        // since the dialog opened, the click does nothing.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            // Every field is copied into mProduct before validation, so even an
                            // ignored click leaves the trimmed values in mProduct. Weight and base
                            // price are always zero for this product type.
                            mProduct.setName(edtProductName.getText().toString().trim());
                            mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                            mProduct.setCategoryName(mCategoryName);
                            mProduct.setUnit(edtProductUnit.getText().toString().trim());
                            mProduct.setWeight(0);
                            mProduct.setBasePrice(0);
                            mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                            // Name and code must be non-empty after trimming. Otherwise the click
                            // is ignored and no message is shown.
                            if(!TextUtils.isEmpty(mProduct.getName()) &&
                                    !TextUtils.isEmpty(mProduct.getCode())) {

                                // A click while a save is still pending is dropped here. The flag
                                // goes back to false in both response handlers.
                                if(!onProcess) {
                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();

                                    // product_type is fixed to "JASA", and weight and base price
                                    // are sent as "0" to match the zeros set on mProduct.
                                    params.put("product_type", "JASA");
                                    params.put("product_category_name", mProduct.getCategoryName());
                                    params.put("product_name", mProduct.getName());
                                    params.put("product_code", mProduct.getCode());
                                    params.put("product_unit", mProduct.getUnit());
                                    params.put("product_weight", "0");
                                    params.put("product_base_price", "0");
                                    // Sends the formatted text from the price field, not the
                                    // double stored in mProduct.
                                    params.put("product_sale_price", edtProductSalePrice.getText().toString().trim());

                                    // POSTs to "product/product_save/". The handlers below close
                                    // over this dialog, so a successful reply dismisses the same
                                    // dialog the user clicked in.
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
                                            // Cleared before parsing, so even an unparsable reply
                                            // allows SIMPAN to be pressed again.
                                            onProcess = false;

                                            JSONObject object = null;
                                            String jobj = new String(response);
                                            try {
                                                object = new JSONObject(jobj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                // If the reply has a "product" string, it is parsed
                                                // into a new Product and passed to onFinish whatever
                                                // the status is. This runs before the toast and the
                                                // dismiss.
                                                String jproduct = object.getString("product");
                                                Product product = new Product(jproduct);
                                                onProduct.onFinish(product);
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                // When the reply has no "message" key, no toast is
                                                // shown.
                                                String message = object.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {

                                            }

                                            // Only status "OK" closes the dialog. Otherwise the
                                            // dialog stays open showing the server message, and
                                            // SIMPAN can be pressed again.
                                            try {
                                                String jstatus = object.getString("status");
                                                if(jstatus.equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // On HTTP failure only the flag and the indicator are
                                            // reset. The dialog stays open with its input and no
                                            // message is shown.
                                            loading.hide();
                                            onProcess = false;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // BATAL only closes the dialog. No request is sent and the category choice stays
                // for the next dialog.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // The title and button labels are fixed here. The layout is the same one editShow uses, so
        // both dialogs share the view ids looked up above.
        builder
                .title("Tambah Produk Jasa")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_product_jasa_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Runs the same category fetch as add, then opens editShow for the given product. Nothing is
     * shown when serverUrl is empty, when the reply has no categories, or when the request fails.
     */
    public void edit(final Product product, final OnProduct onProduct) {
        String serverUrl = appSettings.getString("serverUrl", "");
        if(!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            myClient.get(serverUrl+"product/category_list/", new AsyncHttpResponseHandler() {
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

                    JSONObject object = null;
                    String jobj = new String(response);
                    try {
                        object = new JSONObject(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String categorys = object.getString("categorys");
                        JSONArray categoryArray = new JSONArray(categorys);
                        if(categoryArray.length()>0) {
                            mCategoryList.clear();
                            for(int i=0; i<categoryArray.length(); i++) {
                                String categoryStr = categoryArray.getString(i);
                                Category category =  new Category(categoryStr);
                                mCategoryList.add(category);
                            }

                            // Passes the caller's product through unchanged. editShow edits that
                            // same object.
                            editShow(product, onProduct);

                        }
                    } catch (JSONException je) {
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
     * Shows the edit dialog filled from the given product. Because mProduct is the caller's
     * object, SIMPAN's setters change that Product before the request goes out, whatever the
     * server replies.
     */
    private void editShow(final Product product, final OnProduct onProduct) {
        onProcess = false;
        mProduct = product;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCategoryList.size(); i++) {
                    Category category = mCategoryList.get(i);
                    // Categories are matched to the product by name, not by uxid, and the last
                    // match in the list wins. If none matches, the category chosen in an earlier
                    // dialog stays selected.
                    if(category.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                    }
                    listViewAdapter.add(
                            new ListViewItem.Builder(mContext)
                                    .value(category.getUxid())
                                    .title(category.getName())
                                    .build()
                    );
                }
                final Button buttonCategory = (Button)dialog.findViewById(R.id.buttonCategory);
                if(!TextUtils.isEmpty(mCategoryName))
                    buttonCategory.setText(mCategoryName);
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select dialogSelect = new Select(mContext);
                        dialogSelect.open(mCategoryUxid, listViewAdapter, new Select.OnDialogSelect(){
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCategory.setText(listViewItem.getTitle());
                                mCategoryUxid = listViewItem.getValue().toString();
                                mCategoryName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                // The unit comes from the product rather than the "jasa" default used when adding.
                edtProductName.setText(mProduct.getName() );
                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[] {
                        new InputFilter.AllCaps()
                });
                edtProductCode.setText(mProduct.getCode() );
                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit() );
                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                // The watcher is added before setText, so the loaded price goes through the same
                // formatting as typed input.
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if(!TextUtils.isEmpty(serverUrl)) {
                            mProduct.setName(edtProductName.getText().toString().trim());
                            mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                            mProduct.setCategoryName(mCategoryName);
                            mProduct.setUnit(edtProductUnit.getText().toString().trim());
                            mProduct.setWeight(0);
                            mProduct.setBasePrice(0);
                            mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                            // Same checks as in add: an empty name or code ignores the click, and
                            // a pending request drops it.
                            if(!TextUtils.isEmpty(mProduct.getName()) &&
                                    !TextUtils.isEmpty(mProduct.getCode())) {

                                if(!onProcess) {
                                    onProcess = true;

                                    AsyncHttpClient myClient = new AsyncHttpClient();
                                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                    RequestParams params = new RequestParams();

                                    // The update request differs from the save request only in
                                    // this product_uxid parameter and in its endpoint.
                                    params.put("product_uxid", mProduct.getUxid());
                                    params.put("product_type", "JASA");
                                    params.put("product_category_name", mProduct.getCategoryName());
                                    params.put("product_name", mProduct.getName());
                                    params.put("product_code", mProduct.getCode());
                                    params.put("product_unit", mProduct.getUnit());
                                    params.put("product_weight", "0");
                                    params.put("product_base_price", "0");
                                    params.put("product_sale_price", edtProductSalePrice.getText().toString().trim());

                                    // POSTs to "product/product_update/". The reply is handled the
                                    // same way as in add.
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

                                            JSONObject object = null;
                                            String jobj = new String(response);
                                            try {
                                                object = new JSONObject(jobj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            try {
                                                String jproduct = object.getString("product");
                                                // This local shadows the method's product parameter.
                                                // onFinish receives a new object parsed from the
                                                // reply, not the one edited in place.
                                                Product product = new Product(jproduct);
                                                onProduct.onFinish(product);
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                String message = object.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {

                                            }

                                            // The dialog is dismissed only on "OK". Any other
                                            // status leaves it open so SIMPAN can be pressed
                                            // again.
                                            try {
                                                String jstatus = object.getString("status");
                                                if(jstatus.equals("OK")) {
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // The flag is reset so the user can retry from the
                                            // same dialog.
                                            loading.hide();
                                            onProcess = false;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // The setters run only on SIMPAN, so cancelling before any SIMPAN leaves the
                // caller's product untouched.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder
                .title("Edit Produk Jasa")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.web_product_jasa_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Receives the product returned by the server after a save or update. It can run while the
     * dialog stays open if the status is not "OK".
     */
    public interface OnProduct{
        void onFinish(Product product);
    }
}

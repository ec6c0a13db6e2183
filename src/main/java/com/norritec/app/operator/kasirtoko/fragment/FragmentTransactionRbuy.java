/*
 * Runs an Android screen for a return ("retur") transaction that lives on a server: its header
 * fields, its supplier and its list of product lines. Each toolbar button rebuilds a MyPopup menu,
 * and the chosen item is routed to a method that posts to an endpoint under the saved "serverUrl"
 * plus "rbuy/". Every successful reply carries a "transaction" object and a "carts" array, which
 * replace mTransaction and mCartList before updateView redraws the screen and caches the
 * transaction in AppSettings. onCreate reads an optional transaction id argument, and onCreateView
 * binds the views that every network handler and updateView later touch, so it must run before any
 * of them. A status of "OK" marks a saved transaction: adding lines, editing rows and saving are
 * then blocked, and the supplier menu is offered only to users with edit rights.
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
import com.norritec.app.operator.kasirtoko.adapter.BuyCartAdapter;
import com.norritec.app.operator.kasirtoko.controller.BuyProductSelectModal;
import com.norritec.app.operator.kasirtoko.controller.CategorySelectModal;
import com.norritec.app.operator.kasirtoko.controller.RbuyBayarTunaiForm;
import com.norritec.app.operator.kasirtoko.controller.RbuyCartEditForm;
import com.norritec.app.operator.kasirtoko.controller.RbuyDataOkBySupplierPage;
import com.norritec.app.operator.kasirtoko.controller.RbuyDataOkPage;
import com.norritec.app.operator.kasirtoko.controller.ReceiptForm;
import com.norritec.app.operator.kasirtoko.controller.SupplierForm;
import com.norritec.app.operator.kasirtoko.controller.SupplierSelectModal;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.app.operator.kasirtoko.model.Supplier;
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
 * Holds the transaction and line list shown on screen. These copies are never patched in place one
 * line at a time; each server reply, or a reply handed back by the pay and edit forms, replaces
 * both of them through updateView.
 */
public class FragmentTransactionRbuy extends Fragment {
    /**
     * Key-value store created in onCreate. It is read for "serverUrl", "login_detail" and
     * "transaction_rbuy_temp", and written by updateView and by the four export methods.
     */
    AppSettings appSettings;
    /**
     * The host activity. It is set in onCreate and set again in onCreateView, and it is used for
     * every form, toast, popup and HTTP cookie store.
     */
    Context mContext;

    /**
     * Starts as a default Transaction; its getString() is the fallback value onCreateView uses
     * when nothing is cached under "transaction_rbuy_temp".
     */
    Transaction mTransaction = new Transaction();
    /**
     * Holds only the lines parsed from the server's "carts" array. The tax and shipping rows go
     * into the adapter and not into this list, so receipts and exports built from it contain
     * product lines only.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();
    /**
     * The line handed to RbuyCartEditForm. It is set by cartAddProduct, cartAddBarcode and the
     * edit action in option, and it keeps its last value between those calls.
     */
    Cart mCartEdit = new Cart();
    /**
     * True only when the fragment argument held an id of two or more characters; onCreateView uses
     * it to pick which openTransaction overload runs.
     */
    boolean isOpen = false;
    /**
     * Replaced in onCreateView when a saved login string exists; getRightsEdit() equal to "1"
     * unlocks the supplier menu on a saved transaction.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * The id taken from the arguments. It is only read when isOpen is true.
     */
    String mTransactionUxidOpen = "";

    /**
     * Builds and returns a new fragment instead of configuring this one, so callers must show the
     * returned instance. The "transaction_uxid" key matches the one onCreate reads. For example,
     * open("A") stores "A", but onCreate ignores it because its length is 1, so that fragment
     * loads the current working transaction.
     */
    public FragmentTransactionRbuy open(String transactionUxid) {
        FragmentTransactionRbuy mFragment = new FragmentTransactionRbuy();
        Bundle mBundle = new Bundle();
        mBundle.putString("transaction_uxid", transactionUxid);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is valid here because onCreate runs after the fragment is attached;
        // appSettings below needs this context.
        this.mContext = getActivity();
        this.appSettings = new AppSettings(mContext);

        // Arguments are optional. A fragment created without open() has none and keeps isOpen
        // false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("transaction_uxid")) {
                String transaction_uxid = bundle.getString("transaction_uxid", "");
                // Only ids longer than one character count. An empty or one-character value leaves
                // isOpen false and mTransactionUxidOpen empty.
                if (transaction_uxid.length() > 1) {
                    mTransactionUxidOpen = transaction_uxid;
                    isOpen = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // "false" works as the not-found marker. Any other stored string is parsed into a
        // LoginDetail; otherwise the default object made at field initialisation stays in place.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // Shows the last cached transaction at once, so the header is filled while the network
        // load below is still running. On first use the default transaction's own string is
        // returned and parsed back.
        String transaction_rbuy_temp = appSettings.getString("transaction_rbuy_temp", mTransaction.getString());
        mTransaction = new Transaction(transaction_rbuy_temp);

        ((PosActivity) getActivity()).setActionBarTitle("Retur Pembelian");

        // Inflates the shared web_fragment_transaction_buy layout; every view id looked up below
        // must exist in it.
        final View rootView = inflater.inflate(R.layout.web_fragment_transaction_buy,
                container, false);
        // Forces the root to fill its container in both directions, whatever the layout file
        // declares.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // One progress view is shared by every request on this screen. Each onStart shows it and
        // each onSuccess or onFailure hides it, so overlapping requests can hide it early.
        progressView = rootView.findViewById(R.id.progressView);

        txtTransactionUxid = rootView.findViewById(R.id.txtTransactionUxid);
        // These header values come from the cached copy. They are overwritten when the load at the
        // end of this method returns.
        txtTransactionUxid.setText(mTransaction.getUxid());

        txtTransactionNumber = rootView.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());

        txtTransactionDate = rootView.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));

        // Setup transaction supplier
        txtTransactionSupplierRealname = rootView.findViewById(R.id.txtTransactionSupplierRealname);
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());
        // The popup and its listener are created once. Its items are cleared and re-added on every
        // tap of buttonSupplier, and the listener matches them by their value strings.
        final MyPopup myPopupSupplier = new MyPopup(mContext);
        myPopupSupplier.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                // The value strings checked here must match those given to the MyPopupItem entries
                // in buttonSupplier's listener; an unknown value falls through all three checks
                // and does nothing.
                if (value.equals("supplier_select")) {
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            // The supplier is not stored locally. The server assigns it and
                            // supplierSet redraws the screen from its reply.
                            supplierSet(supplier.getUxid());
                        }

                        // Dismissing the picker leaves the transaction unchanged.
                        @Override
                        public void onCancel() {

                        }
                    });
                }

                if (value.equals("supplier_delete")) {
                    supplierClear();
                }

                if (value.equals("supplier_new")) {
                    // A newly created supplier is attached to the transaction right away, through
                    // the same server call as a picked one.
                    new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
                        @Override
                        public void onFinish(Supplier supplier) {
                            supplierSet(supplier.getUxid());
                        }
                    });
                }
            }
        });
        ImageButton buttonSupplier = rootView.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing first keeps repeated taps from stacking duplicate items in the popup.
                myPopupSupplier.clear();
                // A transaction that is not yet "OK" always gets all three supplier actions. A
                // saved one gets them only when the login's edit right is "1"; for any other user
                // the tap shows nothing.
                if (!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem optionSupplierSelect = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierSelect);

                    MyPopupItem optionSupplierdelete = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierdelete);

                    MyPopupItem optionSupplierNew = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierNew);

                    myPopupSupplier.show(v);
                }
                else {
                    if (loginDetail.getRightsEdit().equals("1")) {
                        MyPopupItem optionSupplierSelect = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                        myPopupSupplier.addMyPopupItem(optionSupplierSelect);

                        MyPopupItem optionSupplierdelete = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                        myPopupSupplier.addMyPopupItem(optionSupplierdelete);

                        MyPopupItem optionSupplierNew = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                        myPopupSupplier.addMyPopupItem(optionSupplierNew);

                        myPopupSupplier.show(v);
                    }
                }
            }
        });

        // Transaction total
        txtTransactionTotal = rootView.findViewById(R.id.txtTransactionTotal);
        // The total is formatted by StringFunc.toStrUSD, the same call updateView uses after each
        // refresh.
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Setup menu add new product into cart
        final MyPopup myPopupCart = new MyPopup(mContext);
        // Offers three ways to add a line: pick from all products, pick a category first, or scan
        // a barcode. Each ends in a server call that adds the line and opens its edit form.
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("cart_add_product")) {
                    new BuyProductSelectModal(mContext).open(new BuyProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            // An empty category name tells cartAddProduct to reopen the unfiltered
                            // product picker after the line is edited.
                            cartAddProduct(product, "");
                        }
                    });
                }

                if (value.equals("cart_add_category")) {
                    new CategorySelectModal(mContext).open(new CategorySelectModal.OnSelect() {
                        @Override
                        public void onClick(final Category category) {
                            // The picker is filtered by the category name, and the same name is
                            // passed on so the follow-up picker stays inside that category.
                            new BuyProductSelectModal(mContext).open(category.getName(), new BuyProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, category.getName());
                                }
                            });
                        }
                    });
                }

                if (value.equals("cart_add_barcode")) {
                    // Each scanned code goes to cartAddBarcode, which can reopen the scanner
                    // itself, so scanning can continue one code after another.
                    new BarcodeScanner(mContext).open("fragment_rbuy", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String code) {
                            cartAddBarcode(code);
                        }
                    });
                }
            }
        });
        ImageButton buttonCart = rootView.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                myPopupCart.clear();
                // Once the transaction is "OK" this tap shows nothing, so no lines can be added to
                // a saved return.
                if (!mTransaction.getStatus().equals("OK")) {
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

        // Setup transaction save
        final MyPopup myPopupSave = new MyPopup(mContext);
        // Handles the save menu. Both branches depend on the return having a positive value.
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                // With no value yet, the toast "Belum ada daftar retur" is shown and neither
                // saving nor closing runs.
                if (mTransaction.getValue() > 0) {
                    if (value.equals("tunai")) {
                        payTunaiSave();
                    }

                    if (value.equals("close")) {
                        transactionClose();
                    }
                }
                else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Used only for transactions already "OK"; its single item leads to transactionClose.
        final MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("close")) {
                    transactionClose();
                }
            }
        });
        ImageButton buttonSave = rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Status picks the menu: a saved transaction can only be closed, and an open one
                // can only be saved through payTunaiSave.
                if (mTransaction.getStatus().equals("OK")) {
                    myPopupClose.clear();
                    MyPopupItem optionClose = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(optionClose);

                    myPopupClose.show(v);
                }
                else {
                    myPopupSave.clear();
                    MyPopupItem optionTunai = new MyPopupItem(1, "tunai", "Simpan Retur");
                    myPopupSave.addMyPopupItem(optionTunai);

                    myPopupSave.show(v);
                }
            }
        });

        // Setup report
        final MyPopup myPopupReport = new MyPopup(mContext);
        // Both report paths end by calling openTransaction with the chosen transaction's id, which
        // replaces whatever is currently on screen.
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("buy_transaction_ok")) {
                    new RbuyDataOkPage(mContext).open(new RbuyDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (value.equals("buy_transaction_ok_supplier")) {
                    // The supplier comes first; its chosen record is passed whole to the
                    // per-supplier list page.
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            new RbuyDataOkBySupplierPage(mContext).open(supplier, new RbuyDataOkBySupplierPage.OnSelect() {
                                @Override
                                public void onClick(Transaction transaction) {
                                    openTransaction(transaction.getUxid());
                                }
                            });
                        }

                        // Cancelling the supplier picker skips the list page entirely.
                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        ImageButton buttonReport = rootView.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Unlike the other menus, the report menu does not depend on the transaction
                // status.
                myPopupReport.clear();
                MyPopupItem optionOk = new MyPopupItem(1, "buy_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(optionOk);

                MyPopupItem optionSupplier = new MyPopupItem(1, "buy_transaction_ok_supplier", "Data Transaksi Supplier");
                myPopupReport.addMyPopupItem(optionSupplier);

                myPopupReport.show(v);
            }
        });


        // Setup share
        final MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(final MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                // Every share action requires a positive value; otherwise the same empty-return
                // toast as the save menu appears.
                if (mTransaction.getValue() > 0) {
                    if (value.equals("print")) {
                        transactionPrint();
                    }

                    if (value.equals("email_xls")) {
                        transactionEmailXLS();
                    }

                    if (value.equals("xls")) {
                        transactionXLS();
                    }

                    if (value.equals("email_pdf")) {
                        transactionEmailPDF();
                    }

                    if (value.equals("pdf")) {
                        transactionPDF();
                    }

                    if (value.equals("receipt")) {
                        // The receipt gets mCartList, which holds only the server's lines; the tax
                        // and shipping rows exist only in the adapter.
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }
                }
                else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton buttonShare = rootView.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // All six share items are rebuilt on each tap, in the order they appear in the
                // popup.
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

        // Setup cart list
        final ListView listView = rootView.findViewById(R.id.listView);
        // The adapter starts empty and is filled only by updateView, after the cached header
        // values are already shown.
        buyCartAdapter = new BuyCartAdapter(mContext, R.layout.web_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(buyCartAdapter);
        /**
         * On select, show the edit/delete options for the cart item
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cart cart = buyCartAdapter.getItem(i);
                // Rows can be acted on only while the transaction is not "OK"; option then narrows
                // this further by product type.
                if (!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }
            }
        });

        // Either branch replaces the cached view with the server's current state once the reply
        // arrives.
        if (isOpen) {
            openTransaction(mTransactionUxidOpen);
        }
        else {
            openTransaction();
        }

        return rootView;
    }

    /**
     * These views are bound in onCreateView. updateView and every network handler dereference
     * them, so none of those may run before the view exists.
     */
    ProgressView progressView;
    TextView txtTransactionUxid;
    TextView txtTransactionNumber;
    TextView txtTransactionDate;
    TextView txtTransactionSupplierRealname;
    TextView txtTransactionTotal;
    BuyCartAdapter buyCartAdapter;

    /**
     * Replaces both state fields, then rebuilds the list as the product lines followed by an
     * optional tax row and an optional shipping row, then sets the total and caches the
     * transaction. For example, two lines with a 10 percent tax and zero shipping give three
     * adapter rows.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        // Callers often pass mTransaction and mCartList themselves, so these assignments change
        // nothing in that case; the pay and edit forms pass fresh objects, which replace the old
        // ones here.
        mTransaction = transaction;
        mCartList = cartList;

        // Clearing first keeps rows from piling up across refreshes, since this method adds every
        // row again each time.
        buyCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());

        for(int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            buyCartAdapter.add(cart);
        }

        // The tax row is shown only for a positive percentage. Its product type "TAX" makes
        // option()'s edit and delete do nothing for it.
        if (mTransaction.getTaxPercent() > 0) {
            Cart cart = new Cart();
            cart.setProductType("TAX");
            cart.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
            cart.setBaseValue(mTransaction.getTaxValue());
            buyCartAdapter.add(cart);
        }

        // Shipping appears only for a positive cost. Its type "SHIPPING" is neither "BARANG" nor
        // "JASA", so option ignores edit and delete on it as it does for the tax row.
        if (mTransaction.getShippingCost() > 0) {
            Cart cart = new Cart();
            cart.setProductType("SHIPPING");
            cart.setProductName("Biaya pengiriman");
            cart.setBaseValue(mTransaction.getShippingCost());
            buyCartAdapter.add(cart);
        }

        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Saved last, so the next onCreateView starts from the most recently shown transaction.
        appSettings.saveString("transaction_rbuy_temp", mTransaction.getString());
    }

    /**
     * Loads the current working transaction. The request carries no parameters, so the server
     * alone decides which transaction this is.
     */
    public void openTransaction() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // An empty params object is still sent, so the request is a POST with an empty body.
            myClient.post(serverUrl + "rbuy/transaction_load/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    // The reply bytes are decoded with the platform's default charset before JSON
                    // parsing.
                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        // A reply that is not a JSON object only hides the spinner and prints the
                        // stack trace; the screen keeps its previous content.
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Update transaction
                    // Update cart list
                    try {
                        // Both keys are read with getString, which throws when either is absent;
                        // the catch below then skips updateView.
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        // The list is cleared in place and refilled, so any other holder of this
                        // list object sees the same new content.
                        mCartList.clear();
                        // The length check only guards the loop; an empty "carts" array leaves an
                        // empty list and updateView then shows just the tax and shipping rows.
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }
                        }

                        // Passing the fields themselves makes the assignments inside updateView
                        // no-ops; the header, list and cache are still redrawn.
                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A connection failure shows "Koneksi gagal" and keeps the cached view.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Same flow as the no-argument overload, but posts the given id to transaction_open.
     * onCreateView calls it for a fragment built with an id, and the report pages call it with the
     * picked transaction.
     */
    public void openTransaction(final String transactionUxid) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // The id is sent exactly as received; onCreateView has already rejected ids of one
            // character or less, but the report callers pass theirs without that check.
            params.put("transaction_uxid", transactionUxid);
            myClient.post(serverUrl + "rbuy/transaction_open/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Update transaction
                    // Update cart list
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }
                        }

                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Chains three steps: the cash pay form saves the return, the receipt is shown, and when the
     * receipt is closed a close request is sent to the server.
     */
    public void payTunaiSave() {
        new RbuyBayarTunaiForm(mContext).open(mTransaction, new RbuyBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                // updateView runs before the receipt opens, so the receipt below reads the saved
                // transaction and lines through the fields it has just set.
                updateView(transaction, cartList);
                // This toast appears as soon as the pay form reports back, before the close
                // request has even started.
                Toast.makeText(mContext, "Transaksi retur telah disimpan", Toast.LENGTH_SHORT).show();

                new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                    @Override
                    public void onClose() {
                        // The close request runs from the receipt's onClose, so nothing is closed
                        // until the receipt is dismissed.
                        final String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            // A GET with no parameters: the transaction to close is not named in
                            // the request, as in transactionClose.
                            myClient.get(serverUrl + "rbuy/transaction_close/", new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    progressView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    progressView.setVisibility(View.GONE);

                                    String responseStr = new String(response);
                                    JSONObject responseJson;
                                    try {
                                        responseJson = new JSONObject(responseStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Update transaction
                                    // Update cart list
                                    try {
                                        String transactionInfoStr = responseJson.getString("transaction");
                                        mTransaction = new Transaction(transactionInfoStr);

                                        String cartArrayStr = responseJson.getString("carts");
                                        JSONArray cartArray = new JSONArray(cartArrayStr);
                                        mCartList.clear();
                                        if (cartArray.length() > 0) {
                                            for(int i = 0; i < cartArray.length(); i++) {
                                                String cartStr = cartArray.getString(i);
                                                Cart cart = new Cart(cartStr);
                                                mCartList.add(cart);
                                            }
                                        }

                                        updateView(mTransaction, mCartList);
                                    }
                                    catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // Failure here only hides the spinner; no toast tells the user
                                    // the close did not go through.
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
     * Asks the server to set the supplier of the current transaction; the transaction itself is
     * not named in the request, only the supplier id.
     */
    public void supplierSet(String supplierUxid) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // The id comes from either the supplier picker or the new-supplier form.
            params.put("supplier_uxid", supplierUxid);
            myClient.post(serverUrl + "rbuy/supplier_set/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Update transaction
                    // Update cart list
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }
                        }

                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // As with the other edit requests, a failed call only hides the spinner and
                    // leaves the screen unchanged.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Removes the supplier through the server; the empty params make this a POST with no body
     * fields.
     */
    public void supplierClear() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            myClient.post(serverUrl + "rbuy/supplier_clear/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Update transaction
                    // Update cart list
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }
                        }

                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure leaves the supplier shown as before, with no message to the user.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Both branches send the same GET to transaction_close and redraw the screen from its reply;
     * only the confirmation text differs, "Tutup transaksi ?" for a saved transaction and
     * "Batalkan transaksi ?" for an open one.
     */
    public void transactionClose() {
        if (mTransaction.getStatus().equals("OK")) {

            // Nothing is sent unless the user confirms.
            new Confirm(mContext).open("Tutup transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    final String serverUrl = appSettings.getString("serverUrl", "");
                    if (!TextUtils.isEmpty(serverUrl)) {
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        myClient.get(serverUrl + "rbuy/transaction_close/", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                progressView.setVisibility(View.GONE);

                                String responseStr = new String(response);
                                JSONObject responseJson;
                                try {
                                    responseJson = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Update transaction
                                // Update cart list
                                try {
                                    String transactionInfoStr = responseJson.getString("transaction");
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = responseJson.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                    mCartList.clear();
                                    if (cartArray.length() > 0) {
                                        for(int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }
                                    }

                                    updateView(mTransaction, mCartList);
                                }
                                catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                // Declining leaves the transaction as it is.
                @Override
                public void onNo() {

                }
            });
        }
        else {

            // Reached when the status is not "OK", so closing here discards an unsaved return once
            // the user confirms.
            new Confirm(mContext).open("Batalkan transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    final String serverUrl = appSettings.getString("serverUrl", "");
                    if (!TextUtils.isEmpty(serverUrl)) {
                        AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        myClient.get(serverUrl + "rbuy/transaction_close/", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                progressView.setVisibility(View.GONE);

                                String responseStr = new String(response);
                                JSONObject responseJson;
                                try {
                                    responseJson = new JSONObject(responseStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Update transaction
                                // Update cart list
                                try {
                                    String transactionInfoStr = responseJson.getString("transaction");
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = responseJson.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                    mCartList.clear();
                                    if (cartArray.length() > 0) {
                                        for(int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }
                                    }

                                    updateView(mTransaction, mCartList);
                                }
                                catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                // Declining keeps the open return and its lines.
                @Override
                public void onNo() {

                }
            });
        }
    }

    /**
     * Asks the server to print the current transaction and shows the "message" from its reply as a
     * toast.
     */
    public void transactionPrint() {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // The id of whatever transaction is currently on screen is sent, cached or freshly
            // loaded.
            params.put("transaction_uxid", mTransaction.getUxid());
            myClient.post(serverUrl + "print/struk/", params, new AsyncHttpResponseHandler() {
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

                    try {
                        // A reply without "message" is parsed fine but shows nothing.
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, java.lang.Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Unlike most other requests here, print reports a connection failure to the
                    // user.
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Hands the transaction to an export by writing it and its lines to AppSettings under
     * "transaction" and "carts", then broadcasting an AppMessage of type "EMAIL_XLS". The message
     * carries only a type and a name, so the data travels through those two keys.
     */
    public void transactionEmailXLS() {
        // A local AppSettings on the same context shadows the field; the writes land in the same
        // store that other readers of these keys use.
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        // Built from mCartList, so the export holds the product lines without the tax and shipping
        // rows shown on screen.
        JSONArray cartArray = new JSONArray();
        for(int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }
        // Both keys are written before the total check, so they are overwritten even when no
        // message is sent.
        appSettings.saveString("carts", cartArray.toString());

        // This second gate uses getTotal, while the share menu that leads here checked getValue.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_XLS");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
        else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off as transactionEmailXLS, with message type "XLS".
     */
    public void transactionXLS() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }
        // Written before the total check, like the other exports.
        appSettings.saveString("carts", cartArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("XLS");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
        else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off, with message type "EMAIL_PDF".
     */
    public void transactionEmailPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }
        // The same "carts" key is shared by all four exports, so each one replaces the previous
        // payload.
        appSettings.saveString("carts", cartArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_PDF");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
        else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off, with message type "PDF".
     */
    public void transactionPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray cartArray = new JSONArray();
        for(int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }
        appSettings.saveString("carts", cartArray.toString());

        // With a zero total the toast "Belum ada daftar belanja" is shown and nothing is
        // broadcast.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PDF");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        }
        else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the product through the server, opens the edit form on the matching line, and after
     * editing reopens the product picker, so the user can add product after product until the
     * picker is dismissed.
     */
    public void cartAddProduct(final Product product, final String categoryName) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // Only the product id is sent; quantity and price are left to the edit form that
            // follows.
            params.put("product_uxid", product.getUxid());
            myClient.post(serverUrl + "rbuy/cart_add_product/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Update cart list
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // The match is by product id, and the last matching line wins. If
                                // none matches, mCartEdit keeps whatever it held before, and that
                                // is the line the form opens.
                                if (cart.getProductUxid().equals(product.getUxid())) {
                                    mCartEdit = cart;
                                }
                            }

                            // The form opens only when the reply holds at least one line. It is
                            // opened inside this same callback before the updateView below, which
                            // then redraws the list behind it.
                            new RbuyCartEditForm(mContext).open(mCartEdit, new RbuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);

                                    // A non-empty category name reopens the picker filtered to
                                    // that category, and the name is passed on again so the loop
                                    // stays in it.
                                    if (categoryName.length() > 0) {
                                        new BuyProductSelectModal(mContext).open(categoryName, new BuyProductSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Product product) {
                                                cartAddProduct(product, categoryName);
                                            }
                                        });
                                    }
                                    else {
                                        new BuyProductSelectModal(mContext).open(new BuyProductSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Product product) {
                                                cartAddProduct(product, "");
                                            }
                                        });
                                    }

                                }
                            });
                        }

                        // Redraws from this reply at once; the form's own reply will redraw again
                        // after editing.
                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure hides the spinner silently, and the picker loop stops here.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adds a line by barcode, shows the server's message, redraws, opens the edit form when a line
     * with that code exists, and plays a sound that depends on the reply's "status".
     */
    public void cartAddBarcode(final String productCode) {
        final String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            // The scanned text is sent as is, as "product_code".
            params.put("product_code", productCode);
            myClient.post(serverUrl + "rbuy/cart_add_barcode/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressView.setVisibility(View.GONE);

                    String responseStr = new String(response);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Message
                    try {
                        // "message" is optional; when it is missing, nothing is shown and
                        // processing continues with the refresh.
                        String message = responseJson.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {

                    }

                    // Update cart list
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        boolean found = false;
                        if (cartArray.length() > 0) {
                            for(int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // Here the match is by product code, not uxid. The last matching
                                // cart in the list wins, and the edit form opens only when one
                                // matches.
                                if (cart.getProductCode().equals(productCode)) {
                                    mCartEdit = cart;
                                    found = true;
                                }
                            }

                            if (found) new RbuyCartEditForm(mContext).open(mCartEdit, new RbuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                    // After the edit the scanner reopens, so a run of scans
                                    // continues until the scanner is dismissed.
                                    new BarcodeScanner(mContext).open("fragment_rbuy", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String code) {
                                            cartAddBarcode(code);
                                        }
                                    });
                                }
                            });
                        }

                        // Runs whether or not a matching line was found, so the list always
                        // reflects this reply.
                        updateView(mTransaction, mCartList);
                    }
                    catch (JSONException e) {

                    }

                    // Play sound
                    try {
                        // Read separately from the refresh, so a missing "status" only skips the
                        // sound. A value other than "OK" or "ERROR" plays nothing.
                        String status = responseJson.getString("status");

                        if (status.equals("OK")) {
                            playOk();
                        }
                        if (status.equals("ERROR")) {
                            // Play error
                            playError();

                            // On "ERROR" no line is edited, so the scanner is reopened directly to
                            // let the user try another code.
                            new BarcodeScanner(mContext).open("fragment_rbuy", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String code) {
                                    cartAddBarcode(code);
                                }
                            });
                        }
                    }
                    catch (JSONException e) {

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request ends the scan loop without a sound or a message.
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows a bottom sheet built from R.menu.sheet_cart for the tapped row. Edit and delete act
     * only on rows typed "BARANG" or "JASA", so the synthetic tax and shipping rows ignore both.
     */
    private void option(final Cart cart) {
        Activity activity = getActivity();
        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(R.menu.sheet_cart).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.edit:
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            // The row itself becomes the edit target; the form's reply replaces
                            // the whole screen state through updateView.
                            mCartEdit = cart;
                            new RbuyCartEditForm(mContext).open(mCartEdit, new RbuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        }
                        break;
                    case R.id.delete:
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            // Deletion is sent only after the user confirms; declining does
                            // nothing.
                            new Confirm(mContext).open("Yakin ingin hapus produk " + cart.getProductName() + " dari daftar retur ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    final String serverUrl = appSettings.getString("serverUrl", "");
                                    if (!TextUtils.isEmpty(serverUrl)) {
                                        AsyncHttpClient myClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                                        RequestParams params = new RequestParams();
                                        // The row's own id names the line to delete, unlike the
                                        // add calls, which send product data.
                                        params.put("cart_uxid", cart.getUxid());
                                        myClient.post(serverUrl + "rbuy/cart_delete/", params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onStart() {
                                                progressView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                progressView.setVisibility(View.GONE);

                                                String responseStr = new String(response);
                                                JSONObject responseJson;
                                                try {
                                                    responseJson = new JSONObject(responseStr);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }

                                                // Update cart list
                                                try {
                                                    String transactionInfoStr = responseJson.getString("transaction");
                                                    mTransaction = new Transaction(transactionInfoStr);

                                                    String cartArrayStr = responseJson.getString("carts");
                                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                                    mCartList.clear();
                                                    if (cartArray.length() > 0) {
                                                        for(int i = 0; i < cartArray.length(); i++) {
                                                            String cartStr = cartArray.getString(i);
                                                            // This loop variable shadows option's parameter
                                                            // inside the handler; the row's id was already read
                                                            // into the request above.
                                                            Cart cart = new Cart(cartStr);
                                                            mCartList.add(cart);
                                                        }
                                                    }

                                                    updateView(mTransaction, mCartList);
                                                }
                                                catch (JSONException e) {

                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                // A failed delete leaves the row on screen with no
                                                // message.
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
                        break;
                }
            }
        }).show();
    }

    /**
     * Play sound ok
     */
    private void playOk() {
        // Plays the "ok.mp3" asset once. Every exit path releases the player: onCompletion on
        // success, and each catch on failure.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            String fileName = "ok.mp3";
            AssetFileDescriptor afdInput = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(afdInput.getFileDescriptor(), afdInput.getStartOffset(), afdInput.getLength());
            // The descriptor can be closed once setDataSource returns, because the player keeps
            // its own reference to the file.
            afdInput.close();
            // prepare() blocks the calling thread until the clip is ready.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion frees the player, since nothing else keeps a
                    // reference to it.
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // A failure at any step, such as a missing asset, just releases the player and plays
            // nothing.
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
     * Play sound error
     */
    private void playError() {
        // Same playback steps as playOk, but with the "error.mp3" asset; it is called when a scan
        // reply has status "ERROR".
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            String fileName = "error.mp3";
            AssetFileDescriptor afdInput = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(afdInput.getFileDescriptor(), afdInput.getStartOffset(), afdInput.getLength());
            afdInput.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each call makes its own player, so two quick errors can overlap, and each
                    // one releases itself when it finishes.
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
        super.onDestroy();
    }
}

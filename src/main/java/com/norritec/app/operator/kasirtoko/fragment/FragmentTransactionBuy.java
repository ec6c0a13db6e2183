/*
 * Shows one purchase transaction (supplier, item lines and total) and lets the operator change it
 * through popups, modal forms and a barcode scanner. Most changes are requests to a path under the
 * configured base URL. Their JSON replies carry a "transaction" object and a "carts" array, which
 * the fragment parses into mTransaction and mCartList before handing both to updateView. The forms
 * opened here return a transaction and its lines through callbacks that also end in updateView, so
 * after creation that method is where the header, the list and the cached copy get refreshed.
 * Whether the transaction status equals "OK" decides which menus and edits are offered.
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
import com.norritec.app.operator.kasirtoko.controller.BuyBayarKreditBackForm;
import com.norritec.app.operator.kasirtoko.controller.BuyBayarKreditForm;
import com.norritec.app.operator.kasirtoko.controller.BuyBayarTunaiBackForm;
import com.norritec.app.operator.kasirtoko.controller.BuyBayarTunaiForm;
import com.norritec.app.operator.kasirtoko.controller.BuyCartEditForm;
import com.norritec.app.operator.kasirtoko.controller.BuyDataDraftPage;
import com.norritec.app.operator.kasirtoko.controller.BuyDataOkBySupplierPage;
import com.norritec.app.operator.kasirtoko.controller.BuyDataOkPage;
import com.norritec.app.operator.kasirtoko.controller.BuyDiscountForm;
import com.norritec.app.operator.kasirtoko.controller.BuyDraftForm;
import com.norritec.app.operator.kasirtoko.controller.BuyProductSelectModal;
import com.norritec.app.operator.kasirtoko.controller.BuyShippingForm;
import com.norritec.app.operator.kasirtoko.controller.BuyTaxForm;
import com.norritec.app.operator.kasirtoko.controller.CategorySelectModal;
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
 * Holds one transaction at a time in mTransaction, mCartList and mCartEdit. Button listeners, form
 * callbacks and HTTP reply handlers all read and replace these fields, so a reply that arrives
 * late overwrites whatever an earlier step left there.
 */
public class FragmentTransactionBuy extends Fragment {

    /**
     * Set from getActivity() in onCreate and again in onCreateView. Every form, toast, popup,
     * media player asset lookup and cookie store in this class is built from it, so it must be set
     * before any of those run.
     */
    Context mContext;
    ProgressView progressView;
    /**
     * Created in onCreate, so onCreateView and every server call rely on onCreate having run
     * first. It supplies "serverUrl", "login_detail" and the cached "transaction_buy_temp". The
     * four export methods declare their own local AppSettings that shadows this field.
     */
    AppSettings appSettings;

    /**
     * Starts as an empty Transaction. onCreateView replaces it with the cached copy and each
     * server reply or form callback then replaces it again. Its status decides whether the
     * supplier, cart, save and list-item actions are offered, and its value and total gate the
     * save, share and export actions.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Only the lines the server or a form returned. The discount, tax and shipping rows that
     * updateView builds go into the adapter and not into this list, so ReceiptForm and the exports
     * get product lines only.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * The line handed to BuyCartEditForm. cartAddProduct, cartAddBarcode and option set it, and it
     * keeps its last value between calls, so a later call that finds no match still sees the
     * earlier line.
     */
    Cart mCartEdit = new Cart();

    /**
     * Header views. onCreateView fills them from the cached transaction, and updateView overwrites
     * them after each reply or form result.
     */
    TextView txtTransactionUxid;
    TextView txtTransactionNumber;
    TextView txtTransactionDate;
    TextView txtTransactionSupplierRealname;
    TextView txtTransactionTotal;

    /**
     * Shows mCartList followed by any synthetic discount, tax and shipping rows. Tapping a row
     * passes the adapter item, synthetic or not, to option.
     */
    BuyCartAdapter buyCartAdapter;

    /**
     * Set only in onCreate, when the argument bundle carries a transaction uxid longer than one
     * character. It picks which openTransaction overload runs at the end of onCreateView.
     */
    boolean isOpen = false;
    /**
     * Stays an empty LoginDetail unless settings hold something other than the "false" default
     * under "login_detail". Only its rights-edit flag is read here: "1" unlocks the supplier menu
     * on an "OK" transaction.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * The uxid taken from the arguments. It is reloaded each time onCreateView runs, so recreating
     * the view opens the same transaction again.
     */
    String mTransactionUxidOpen = "";

    /**
     * Builds and returns a new fragment rather than configuring this one. It stores the uxid under
     * "transaction_uxid", the key onCreate reads back, and leaves this instance's state untouched.
     */
    public FragmentTransactionBuy open(String transaction_uxid){
        FragmentTransactionBuy mFragment = new FragmentTransactionBuy();
        Bundle mBundle = new Bundle();
        mBundle.putString("transaction_uxid",transaction_uxid);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    /**
     * Runs before onCreateView. It prepares mContext and appSettings, which onCreateView uses
     * without checking, and decides whether a specific transaction should be opened.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // getArguments() is null when the fragment was added without arguments. isOpen then stays
        // false and the server's current transaction is loaded instead.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("transaction_uxid")) {
                String transaction_uxid = bundle.getString("transaction_uxid", "");
                // Only uxids of two or more characters count. "" or "7" leave isOpen false and
                // load the current transaction, while "ab" opens transaction "ab".
                if (transaction_uxid.length() > 1) {
                    mTransactionUxidOpen = transaction_uxid;
                    isOpen = true;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Refreshed here as well because the view can be rebuilt for a new activity while this
        // fragment instance is kept.
        mContext = getActivity();
        // "false" is the sentinel for no stored login. Any other text is parsed into a
        // LoginDetail, and otherwise the empty default from the field stays.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // The fallback is the serialised form of the current mTransaction, so the first run parses
        // an empty transaction. The header shows these cached values until the server reply from
        // the load at the end of this method replaces them.
        String transaction_buy_temp = appSettings.getString("transaction_buy_temp", mTransaction.getString());
        mTransaction = new Transaction(transaction_buy_temp);

        ((PosActivity) getActivity()).setActionBarTitle("Pembelian");

        View rootView = inflater.inflate(R.layout.web_fragment_transaction_buy, container, false);
        // Forces the inflated root to fill its parent on both axes, whatever the layout file says.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTransactionUxid = (TextView) rootView.findViewById(R.id.txtTransactionUxid);
        txtTransactionUxid.setText(mTransaction.getUxid());

        txtTransactionNumber = (TextView) rootView.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());

        txtTransactionDate = (TextView) rootView.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));

        txtTransactionSupplierRealname = (TextView) rootView.findViewById(R.id.txtTransactionSupplierRealname);
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());

        txtTransactionTotal = (TextView) rootView.findViewById(R.id.txtTransactionTotal);
        // The total goes through StringFunc.toStrUSD here and in updateView, so the header uses
        // the same format in both places.
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));



        /** Transaction Supplier **/

        final MyPopup myPopupSupplier = new MyPopup(mContext);
        // Dispatches on the item's value string, which must match the values added by the
        // buttonSupplier listener. Picking an existing supplier and creating a new one both end in
        // supplierSet with that supplier's uxid, and the delete entry calls supplierClear.
        myPopupSupplier.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (value.equals("supplier_select")) {

                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            supplierSet(supplier.getUxid());
                        }

                        @Override
                        public void onCancel() {

                        }

                    });

                }

                if (value.equals("supplier_delete")) {
                    supplierClear();
                }

                if (value.equals("supplier_new")) {
                    new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
                        @Override
                        public void onFinish(Supplier supplier) {
                            supplierSet(supplier.getUxid());
                        }
                    });
                }


            }
        });

        final ImageButton buttonSupplier = (ImageButton) rootView.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same popup object is reused for every click. Clearing first stops items from
                // earlier clicks from piling up, since each click adds the entries again.
                myPopupSupplier.clear();

                // An open transaction (status not "OK") always gets the three supplier options.
                if (!mTransaction.getStatus().equals("OK")) {

                    MyPopupItem optionSupplierSelect = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierSelect);

                    MyPopupItem optionSupplierdelete = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierdelete);

                    MyPopupItem optionSupplierNew = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                    myPopupSupplier.addMyPopupItem(optionSupplierNew);

                    myPopupSupplier.show(v);

                } else {
                    // A finished transaction shows the same three options only to users whose
                    // rights-edit flag is "1". For anyone else the click does nothing, with no
                    // popup and no message.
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




        /** Transaction Cart **/

        final MyPopup myPopupCart = new MyPopup(mContext);
        // Product and category picks go to cartAddProduct, which reopens the picker afterwards.
        // The category name is passed along so that the reopened picker stays in the same
        // category. The discount, shipping and tax forms get mTransaction and return a transaction
        // and lines that go straight to updateView.
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (value.equals("cart_add_product")) {

                    new BuyProductSelectModal(mContext).open(new BuyProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            cartAddProduct(product, "");
                        }
                    });

                }

                if (value.equals("cart_add_category")) {

                    // Two steps: a category is chosen first, then the product picker opens
                    // filtered by that category's name. The final name is captured so the product
                    // callback can hand it to cartAddProduct.
                    new CategorySelectModal(mContext).open(new CategorySelectModal.OnSelect() {

                        @Override
                        public void onClick(final Category category) {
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
                    // The scanned text goes to cartAddBarcode, which can reopen this scanner
                    // itself after an edit or an error, so one menu choice can start a run of
                    // scans.
                    new BarcodeScanner(mContext).open("fragment_buy", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String barcode_result) {
                            cartAddBarcode(barcode_result);
                        }
                    });
                }

                if (value.equals("cart_add_discount")) {
                    new BuyDiscountForm(mContext).open(mTransaction, new BuyDiscountForm.OnDiscount() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                if (value.equals("cart_add_shipping")) {
                    new BuyShippingForm(mContext).edit(mTransaction, new BuyShippingForm.OnShipping() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                if (value.equals("cart_add_tax")) {
                    new BuyTaxForm(mContext).open(mTransaction, new BuyTaxForm.OnTax() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

            }
        });

        final ImageButton buttonCart = (ImageButton) rootView.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Items are rebuilt on each click for the same reason as the supplier popup.
                myPopupCart.clear();

                // The cart menu exists only while the status is not "OK". On a finished
                // transaction the button click shows nothing.
                if (!mTransaction.getStatus().equals("OK")) {

                    MyPopupItem optionCartAddProduct = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(optionCartAddProduct);

                    MyPopupItem optionCartAddCategory = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(optionCartAddCategory);

                    MyPopupItem optionCartAddDiscount = new MyPopupItem(1, "cart_add_discount", "+ Diskon");
                    myPopupCart.addMyPopupItem(optionCartAddDiscount);

                    MyPopupItem optionCartAddShipping = new MyPopupItem(1, "cart_add_shipping", "+ Pengiriman");
                    myPopupCart.addMyPopupItem(optionCartAddShipping);

                    MyPopupItem optionCartAddTax = new MyPopupItem(1, "cart_add_tax", "+ Pajak");
                    myPopupCart.addMyPopupItem(optionCartAddTax);

                    MyPopupItem optionCartAddBarcode = new MyPopupItem(1, "cart_add_barcode", "Scan Barcode");
                    myPopupCart.addMyPopupItem(optionCartAddBarcode);

                    myPopupCart.show(v);
                }

            }
        });

        /** Transaction Save **/

        final MyPopup myPopupSave = new MyPopup(mContext);
        // The getValue() > 0 check covers all four entries, including "close" (cancel). A
        // transaction with no value gets the "Belum ada daftar belanja" toast, whichever entry was
        // chosen.
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (mTransaction.getValue() > 0) {

                    if (value.equals("tunai")) {
                        payTunaiSave();
                    }

                    if (value.equals("part")) {
                        payKreditSave();
                    }

                    if (value.equals("draft")) {
                        draftSave();
                    }

                    if (value.equals("close")) {
                        transactionClose();
                    }

                } else {
                    Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Used only for "OK" transactions. Its single entry goes to transactionClose, which shows
        // the close prompt rather than the cancel prompt because the status is "OK".
        final MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);

                if (myPopupItem.getValue().equals("close")) {
                    transactionClose();
                }

            }
        });

        final ImageButton buttonSave = (ImageButton) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status picks the menu. A finished transaction can only be closed, while an open
                // one can be paid by either method, saved as a draft or cancelled.
                if (mTransaction.getStatus().equals("OK")) {

                    myPopupClose.clear();

                    MyPopupItem optionClose = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(optionClose);

                    myPopupClose.show(v);

                } else {
                    myPopupSave.clear();

                    MyPopupItem optionTunai = new MyPopupItem(1, "tunai", "Bayar Tunai");
                    myPopupSave.addMyPopupItem(optionTunai);

                    MyPopupItem optionKredit = new MyPopupItem(1, "part", "Bayar Kredit");
                    myPopupSave.addMyPopupItem(optionKredit);

                    MyPopupItem optionDraft = new MyPopupItem(1, "draft", "Simpan Ke Draft");
                    myPopupSave.addMyPopupItem(optionDraft);

                    MyPopupItem optionCancel = new MyPopupItem(1, "close", "Batalkan Transaksi");
                    myPopupSave.addMyPopupItem(optionCancel);

                    myPopupSave.show(v);

                }

            }
        });

        /** Transaction Report **/

        final MyPopup myPopupReport = new MyPopup(mContext);
        // All three report routes end in openTransaction(uxid), which loads the chosen transaction
        // from the server into this screen. The current transaction is replaced without any
        // confirmation.
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if (value.equals("buy_transaction_draft")) {

                    new BuyDataDraftPage(mContext).open(new BuyDataDraftPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (value.equals("buy_transaction_ok")) {

                    new BuyDataOkPage(mContext).open(new BuyDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (value.equals("buy_transaction_ok_supplier")) {

                    // Two steps: a supplier is chosen first, then that supplier's finished
                    // transactions are listed. Cancelling the supplier picker ends the flow.
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            new BuyDataOkBySupplierPage(mContext).open(supplier, new BuyDataOkBySupplierPage.OnSelect() {
                                @Override
                                public void onClick(Transaction transaction) {
                                    openTransaction(transaction.getUxid());
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }

            }
        });
        final ImageButton buttonReport = (ImageButton) rootView.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the other menus, the report menu is offered whatever the transaction
                // status is.
                myPopupReport.clear();

                MyPopupItem optionDraft = new MyPopupItem(1, "buy_transaction_draft", "Data Antrian");
                myPopupReport.addMyPopupItem(optionDraft);

                MyPopupItem optionOk = new MyPopupItem(1, "buy_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(optionOk);

                MyPopupItem optionSupplier = new MyPopupItem(1, "buy_transaction_ok_supplier", "Data Transaksi Supplier");
                myPopupReport.addMyPopupItem(optionSupplier);

                myPopupReport.show(v);

            }
        });

        /** Transaction Share **/

        final MyPopup myPopupShare = new MyPopup(mContext);
        // Every share action needs getValue() > 0. The four export methods then check getTotal() >
        // 0 as well before sending their message.
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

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
                        // ReceiptForm gets mCartList, so the synthetic discount, tax and shipping
                        // rows shown in the list are not passed to it.
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }

                } else {
                    Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
                }

            }
        });
        final ImageButton buttonShare = (ImageButton) rootView.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share menu is built on every click, whatever the status. The value check
                // only happens when an entry is picked.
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

        final ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter starts empty. Rows appear only when updateView runs after the first server
        // reply or form result.
        buyCartAdapter = new BuyCartAdapter(mContext, R.layout.web_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(buyCartAdapter);


        // The tapped item can be a real line or a synthetic discount, tax or shipping row. option
        // tells them apart by product type. Finished transactions ignore taps entirely.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                final Cart cart = buyCartAdapter.getItem(i);

                if (!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }

            }
        });

        // Either way the request is asynchronous, so the cached header stays visible until the
        // reply arrives. If "serverUrl" is empty, no request is made and the cached view stays.
        if(isOpen) {
            openTransaction(mTransactionUxidOpen);
        } else {
            openTransaction();
        }

        return rootView;
    }

    /**
     * Takes the list by reference, not as a copy, so mCartList becomes the caller's list. Server
     * handlers pass mCartList itself, and form callbacks pass their own list.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> carts){

        mTransaction = transaction;
        mCartList = carts;

        // The adapter is emptied before refilling. Without this, every refresh would append a
        // second copy of all rows.
        buyCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());


        // Lines are added in the order the server or form returned them, and the synthetic rows
        // then follow after all of them.
        for(int i=0; i< mCartList.size(); i++){

            Cart cart = mCartList.get(i);
            buyCartAdapter.add(cart);

        }

        // The label depends on the stored discount value. 10 gives "Diskon 10%" and 150 gives
        // plain "Diskon". The row's amount comes from getDiscountPrice either way, and a value of
        // 0 adds no row.
        if(mTransaction.getDiscountValue() > 0){
            Cart cart = new Cart();
            cart.setProductType("DISCOUNT");
            if(mTransaction.getDiscountValue() < 100){
                cart.setProductName("Diskon " + StringFunc.toStr(mTransaction.getDiscountValue()) + "%");
            } else {
                cart.setProductName("Diskon");
            }
            cart.setBaseValue(mTransaction.getDiscountPrice());

            buyCartAdapter.add(cart);
        }

        // Added only for a positive tax percent. For example, a percent of 11 is labelled "Pajak
        // 11%" and carries getTaxValue as its amount. The type "TAX" is what routes taps on this
        // row to the tax form in option.
        if(mTransaction.getTaxPercent() > 0){
            Cart cart = new Cart();
            cart.setProductType("TAX");
            cart.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
            cart.setBaseValue(mTransaction.getTaxValue());
            buyCartAdapter.add(cart);
        }

        // A shipping row appears only when the cost is above zero. Its type "SHIPPING" routes edit
        // and delete taps to the shipping form and transactionShippingDelete.
        if(mTransaction.getShippingCost() > 0){
            Cart cart = new Cart();
            cart.setProductType("SHIPPING");
            cart.setProductName("Biaya pengiriman");
            cart.setBaseValue(mTransaction.getShippingCost());
            buyCartAdapter.add(cart);
        }

        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Only the transaction is cached, not its lines. onCreateView restores this copy on the
        // next start, before any server reply.
        appSettings.saveString("transaction_buy_temp", mTransaction.getString());


    }

    /**
     * Sends no parameters, so which transaction comes back is decided entirely by the server. Used
     * when the fragment was not given a uxid.
     */
    public void openTransaction(){

        String serverUrl = appSettings.getString("serverUrl", "");

        // With no configured server URL the call does nothing: no progress indicator and no
        // message.
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "buy/transaction_load/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Both "transaction" and "carts" must be present. getString also returns the
                    // JSON text of an array value, which is then parsed again. If "carts" is
                    // missing, mTransaction has already been replaced while the list and header
                    // stay as they were.
                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        // The list is cleared before refilling, so an empty "carts" array leaves
                        // no lines and updateView still runs with the new transaction.
                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {

                    }
                }

                // Network or HTTP errors show "Koneksi gagal" and leave the current transaction
                // and view as they were.
                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });

        } // end if

    }

    /**
     * Same reply handling as the overload without arguments, but posts the uxid under
     * "transaction_uxid" to a different path. It is called from onCreateView when a uxid was
     * passed and from the three report pages.
     */
    public void openTransaction(String transaction_uxid){

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("transaction_uxid",transaction_uxid);

            myClient.post(serverUrl + "buy/transaction_open/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });

        } // end if

    }

    /**
     * Posts without parameters, so the server decides which transaction loses its discount. The
     * reply is handled as in openTransaction. Unlike the load calls, a failure only hides the
     * progress view and shows no toast.
     */
    public void transactionDiscountDelete(){

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "buy/discount_delete/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Called from option after the tax row's delete is confirmed. Same shape as
     * transactionDiscountDelete, with the same silent failure, but a different server path.
     */
    public void transactionTaxDelete(){

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "buy/tax_delete/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Called from option after the shipping row's delete is confirmed. The reply replaces the
     * transaction and lines, so the shipping row disappears on the next updateView if the cost is
     * no longer positive.
     */
    public void transactionShippingDelete(){

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "buy/shipping_delete/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction, mCartList);

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Chains two forms. The payment form's result is applied first, and only then does the
     * follow-up form open, with mTransaction. Because updateView has already assigned the returned
     * transaction, the follow-up form sees the paid transaction, not the one passed to the first
     * form.
     */
    public void payTunaiSave(){
        new BuyBayarTunaiForm(mContext).open(mTransaction, new BuyBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                updateView(transaction,carts);

                new BuyBayarTunaiBackForm(mContext).open(mTransaction, new BuyBayarTunaiBackForm.OnFinish() {
                    @Override
                    public void onPrint() {
                        // Print, share and email act on the just-paid transaction held in
                        // mTransaction and mCartList at the time of the tap.
                        transactionPrint();
                    }

                    @Override
                    public void onShare() {
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }

                    @Override
                    public void onEmail() {
                        transactionEmailPDF();
                    }

                    // Closing the follow-up form sends a GET to the close path with no parameters.
                    // The reply is loaded like the other transaction replies, which normally
                    // brings in the next transaction.
                    @Override
                    public void onClose() {

                        String serverUrl = appSettings.getString("serverUrl", "");

                        if (!TextUtils.isEmpty(serverUrl)) {
                            final AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                            myClient.get(serverUrl + "buy/transaction_close/", new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    progressView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                                    progressView.setVisibility(View.GONE);
                                    String responStr = new String(respon);
                                    JSONObject object = null;
                                    try {
                                        object = new JSONObject(responStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        String transactionInfoStr = object.getString("transaction");
                                        mTransaction = new Transaction(transactionInfoStr);

                                        String cartArrayStr = object.getString("carts");
                                        JSONArray cartArray = new JSONArray(cartArrayStr);

                                        mCartList.clear();

                                        if (cartArray.length() > 0) {

                                            for (int i = 0; i < cartArray.length(); i++) {
                                                String cartStr = cartArray.getString(i);
                                                Cart cart = new Cart(cartStr);
                                                mCartList.add(cart);
                                            }

                                        }

                                        updateView(mTransaction, mCartList);

                                    } catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                                    progressView.setVisibility(View.GONE);
                                }
                            });

                        } // end if

                    }
                });



            }
        });

    }

    /**
     * Credit payment needs a supplier. Without one, a "Pilih dulu suppliernya" toast appears and
     * no form opens. Apart from the check and the two form classes, it follows the same flow as
     * payTunaiSave.
     */
    public void payKreditSave(){

        // TextUtils.isEmpty treats both null and "" as missing, so either blocks the credit form.
        if(!TextUtils.isEmpty(mTransaction.getSupplierUxid())){
            new BuyBayarKreditForm(mContext).open(mTransaction, new BuyBayarKreditForm.OnPay() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                    updateView(transaction,carts);

                    new BuyBayarKreditBackForm(mContext).open(mTransaction, new BuyBayarKreditBackForm.OnFinish() {
                        @Override
                        public void onPrint() {
                            transactionPrint();
                        }

                        @Override
                        public void onShare() {
                            new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                                @Override
                                public void onClose() {

                                }
                            });
                        }

                        @Override
                        public void onEmail() {
                            transactionEmailPDF();
                        }

                        @Override
                        public void onClose() {

                            String serverUrl = appSettings.getString("serverUrl", "");

                            if (!TextUtils.isEmpty(serverUrl)) {
                                final AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                myClient.get(serverUrl + "buy/transaction_close/", new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        progressView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                                        progressView.setVisibility(View.GONE);
                                        String responStr = new String(respon);
                                        JSONObject object = null;
                                        try {
                                            object = new JSONObject(responStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        try {
                                            String transactionInfoStr = object.getString("transaction");
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = object.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);

                                            mCartList.clear();

                                            if (cartArray.length() > 0) {

                                                for (int i = 0; i < cartArray.length(); i++) {
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }

                                            }

                                            updateView(mTransaction, mCartList);

                                        } catch (JSONException e) {

                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                                        progressView.setVisibility(View.GONE);
                                    }
                                });

                            } // end if

                        }
                    });



                }
            });
        } else {
            Toast.makeText(mContext, "Pilih dulu suppliernya", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * The draft form decides what is saved on the server, and its returned transaction and lines
     * replace the current ones through updateView.
     */
    public void draftSave(){
        new BuyDraftForm(mContext).open(mTransaction, new BuyDraftForm.OnDraft() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                updateView(transaction,carts);
            }
        });
    }

    /**
     * Posts the chosen supplier's uxid and redraws from the reply, so the header's supplier name
     * only changes once the server confirms. Both picking an existing supplier and creating a new
     * one end here.
     */
    public void supplierSet(String supplier_uxid) {

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("supplier_uxid", supplier_uxid);

            myClient.post(serverUrl + "buy/supplier_set/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction,mCartList);

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Posts with no parameters and redraws from the reply, which clears the supplier name in the
     * header if the server removed it. A failure only hides the progress view.
     */
    public void supplierClear() {

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "buy/supplier_clear/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }

                        }

                        updateView(mTransaction,mCartList);

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Status picks the prompt wording only. A finished transaction asks "Tutup transaksi ?" and an
     * open one asks "Batalkan transaksi ?", but both confirmations send the same GET to the close
     * path, and answering no does nothing.
     */
    public void transactionClose(){

        if (mTransaction.getStatus().equals("OK")) {

            new Confirm(mContext).open("Tutup transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {

                    String serverUrl = appSettings.getString("serverUrl", "");

                    if (!TextUtils.isEmpty(serverUrl)) {
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        // A GET without parameters, like the close call in the payment follow-up
                        // forms. Its reply is loaded like the other transaction replies.
                        myClient.get(serverUrl + "buy/transaction_close/", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                                progressView.setVisibility(View.GONE);
                                String responStr = new String(respon);
                                JSONObject object = null;
                                try {
                                    object = new JSONObject(responStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                try {
                                    String transactionInfoStr = object.getString("transaction");
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = object.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);

                                    mCartList.clear();

                                    if (cartArray.length() > 0) {

                                        for (int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }

                                    }

                                    updateView(mTransaction, mCartList);

                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                                progressView.setVisibility(View.GONE);
                            }
                        });

                    } // end if

                }

                @Override
                public void onNo() {

                }
            });

        } else {

            // Reached from the save menu's cancel entry on an open transaction. The only
            // difference from the branch above is the prompt text.
            new Confirm(mContext).open("Batalkan transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {

                    String serverUrl = appSettings.getString("serverUrl", "");

                    if (!TextUtils.isEmpty(serverUrl)) {
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        myClient.get(serverUrl + "buy/transaction_close/", new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                                progressView.setVisibility(View.GONE);
                                String responStr = new String(respon);
                                JSONObject object = null;
                                try {
                                    object = new JSONObject(responStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                try {
                                    String transactionInfoStr = object.getString("transaction");
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = object.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);

                                    mCartList.clear();

                                    if (cartArray.length() > 0) {

                                        for (int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }

                                    }

                                    updateView(mTransaction, mCartList);

                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                                progressView.setVisibility(View.GONE);
                            }
                        });

                    } // end if

                }

                @Override
                public void onNo() {

                }
            });
        }

    }

    /**
     * Sends the current uxid to the print path and shows the server's "message" text as a toast.
     * The transaction and lines are not changed, and a reply without "message" shows nothing.
     */
    public void transactionPrint() {

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("transaction_uxid", mTransaction.getUxid());

            myClient.post(serverUrl + "print/struk/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {

                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });

        } // end if

    }

    /**
     * Writes the current transaction and its lines to settings under "transaction" and "carts",
     * then sends an AppMessage of type "EMAIL_XLS" and name "TRANSACTION". The message is given
     * only a type and a name, so the settings written just before are the data that goes with it.
     */
    public void transactionEmailXLS(){

        // This local instance shadows the appSettings field. Both are built from mContext.
        AppSettings appSettings = new AppSettings(mContext);
        // The data is written before the total check, so a zero total still overwrites
        // "transaction" and "carts" even though no message is sent.
        appSettings.saveString("transaction", mTransaction.getString());

        // Each line is serialised with toJSON into one array. The synthetic rows are not in
        // mCartList, so they are not exported.
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }
        appSettings.saveString("carts", cartArray.toString());

        // The total check comes after the value check in the share menu. A transaction with a
        // positive value but a total of 0 or less gets the toast instead of the export.
        if (mTransaction.getTotal() > 0) {

            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_XLS");
            appMessage.setName("TRANSACTION");
            new AppMessageSender(mContext).send(appMessage);

        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same steps as transactionEmailXLS. Only the message type differs: "XLS".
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

        if (mTransaction.getTotal() > 0) {

            AppMessage appMessage = new AppMessage();
            appMessage.setType("XLS");
            appMessage.setName("TRANSACTION");
            new AppMessageSender(mContext).send(appMessage);

        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same steps as transactionEmailXLS, with message type "EMAIL_PDF". It is also called from the
     * email actions of both payment follow-up forms.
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

        if (mTransaction.getTotal() > 0) {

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

        if (mTransaction.getTotal() > 0) {

            AppMessage appMessage = new AppMessage();
            appMessage.setType("PDF");
            appMessage.setName("TRANSACTION");
            new AppMessageSender(mContext).send(appMessage);

        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds a product by posting its uxid, loads the reply, and then opens the line editor for that
     * product. Once an edit is saved, the product picker opens again, using the category if one
     * was given, so items can be added one after another. category_name "" means the unfiltered
     * picker.
     */
    public void cartAddProduct(final Product product, final String category_name) {

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("product_uxid", product.getUxid());

            myClient.post(serverUrl + "buy/cart_add_product/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // The last returned line with the same product uxid becomes the
                                // edit target. If none matches, mCartEdit keeps the line from an
                                // earlier call, or the initial empty Cart.
                                if (cart.getProductUxid().equals(product.getUxid())){
                                    mCartEdit = cart;
                                }
                            }

                            // Opens whenever the reply has at least one line, with whatever
                            // mCartEdit holds at that point. An empty "carts" array opens no form
                            // and ends the add-again loop.
                            new BuyCartEditForm(mContext).open(mCartEdit, new BuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);

                                    // The captured category name decides the picker. For example,
                                    // with "Minuman" the picker reopens filtered to that category
                                    // and its pick calls back here with "Minuman" again.
                                    if (category_name.length() > 0){
                                        new BuyProductSelectModal(mContext).open(category_name, new BuyProductSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Product product) {
                                                cartAddProduct(product, category_name);
                                            }
                                        });
                                    } else {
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

                        // Runs right after the edit form is opened, not after it closes, so the
                        // list behind the form already shows the added line. The form's own result
                        // later calls updateView again.
                        updateView(mTransaction,mCartList);

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Posts the scanned code, shows the server's message, loads the returned transaction, opens
     * the editor for the matching line, and then plays a sound by status. Each step has its own
     * try block, so a missing "message" or "status" does not stop the others.
     */
    public void cartAddBarcode(final String product_code) {

        String serverUrl = appSettings.getString("serverUrl", "");

        if (!TextUtils.isEmpty(serverUrl)) {

            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("product_code", product_code);

            myClient.post(serverUrl + "buy/cart_add_barcode/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                    progressView.setVisibility(View.GONE);
                    String responStr = new String(respon);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Shown first and on its own. A reply without "message" still updates the cart
                    // and plays the status sound.
                    try {
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                    }

                    try {

                        // Stays false when no line matches the scanned code. In that case no edit
                        // form opens and the scan run continues only if the status is "ERROR".
                        boolean found = false;
                        String transactionInfoStr = object.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = object.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);

                        mCartList.clear();

                        if (cartArray.length() > 0) {

                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // Lines are matched by the scanned code, not by product uxid. The
                                // last matching line wins.
                                if (cart.getProductCode().equals(product_code)){
                                    mCartEdit = cart;
                                    found = true;
                                }

                            }

                            // The edit form opens only when a returned line matches the scanned
                            // code. After an edit is saved, the scanner opens again, so scanning
                            // continues item by item.
                            if (found) new BuyCartEditForm(mContext).open(mCartEdit, new BuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);
                                    new BarcodeScanner(mContext).open("fragment_buy", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String barcode_result) {
                                            cartAddBarcode(barcode_result);
                                        }
                                    });
                                }
                            });


                        }

                        // Runs whether or not a match opened the edit form, so the list refreshes
                        // as soon as the reply is parsed.
                        updateView(mTransaction,mCartList);

                    } catch (JSONException e) {
                    }


                    // "OK" only plays a sound. "ERROR" plays the error sound and reopens the
                    // scanner, so the operator can scan again straight away. Any other or missing
                    // status does neither.
                    try {
                        String status = object.getString("status");

                        if(status.equals("OK")) {
                            playOk();
                        }

                        if(status.equals("ERROR")){
                            playError();
                            new BarcodeScanner(mContext).open("fragment_buy", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String barcode_result) {
                                    cartAddBarcode(barcode_result);
                                }
                            });
                        }
                    } catch (JSONException e){

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });

        } // end if

    }

    /**
     * Shows a bottom sheet titled with the tapped row's name. Its two entries are routed by
     * product type: "BARANG" and "JASA" rows are real lines, while "TAX", "SHIPPING" and
     * "DISCOUNT" are the rows updateView builds and are handled at transaction level.
     */
    private void option(final Cart cart){
        Activity activity = getActivity();
        // The sheet's items come from R.menu.sheet_cart, and `which` is compared against the menu
        // item ids edit and delete. Any other id falls through with no action.
        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(R.menu.sheet_cart).listener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case R.id.edit:


                        // Only real product lines go to the line editor. mCartEdit is set first so
                        // it matches the row being edited.
                        if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")){

                            mCartEdit = cart;
                            new BuyCartEditForm(mContext).open(mCartEdit, new BuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);
                                }
                            });
                        }

                        // Synthetic rows are edited with the same transaction-level forms the cart
                        // menu uses, and those forms get mTransaction, not the tapped row.
                        if(cart.getProductType().equals("TAX")){
                            new BuyTaxForm(mContext).open(mTransaction, new BuyTaxForm.OnTax() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);
                                }
                            });
                        }
                        if(cart.getProductType().equals("SHIPPING")){
                            new BuyShippingForm(mContext).edit(mTransaction, new BuyShippingForm.OnShipping() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction,carts);
                                }
                            });
                        }
                        if(cart.getProductType().equals("DISCOUNT")){
                            new BuyDiscountForm(mContext).open(mTransaction, new BuyDiscountForm.OnDiscount() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);
                                }
                            });
                        }



                        break;



                    case R.id.delete:



                        // Product lines are deleted on the server by cart uxid after a
                        // confirmation naming the product. The reply replaces the transaction and
                        // the lines.
                        if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")){
                            new Confirm(mContext).open("Yakin ingin hapus produk " + cart.getProductName() + " dari daftar belanja ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {

                                    String serverUrl = appSettings.getString("serverUrl", "");

                                    if (!TextUtils.isEmpty(serverUrl)) {
                                        final AsyncHttpClient myClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                        RequestParams params = new RequestParams();
                                        // Uses the uxid of the row that was tapped. Synthetic rows
                                        // never reach here because of the type check.
                                        params.put("cart_uxid", cart.getUxid());

                                        myClient.post(serverUrl + "buy/cart_delete/", params, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onStart() {
                                                progressView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] header, byte[] respon) {
                                                progressView.setVisibility(View.GONE);
                                                String responStr = new String(respon);
                                                JSONObject object = null;
                                                try {
                                                    object = new JSONObject(responStr);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }

                                                try {
                                                    String transactionInfoStr = object.getString("transaction");
                                                    mTransaction = new Transaction(transactionInfoStr);

                                                    String cartArrayStr = object.getString("carts");
                                                    JSONArray cartArray = new JSONArray(cartArrayStr);

                                                    mCartList.clear();

                                                    if (cartArray.length() > 0) {

                                                        for (int i = 0; i < cartArray.length(); i++) {
                                                            String cartStr = cartArray.getString(i);
                                                            // This local cart shadows the tapped row captured by
                                                            // option. Inside the loop it is the newly parsed
                                                            // line.
                                                            Cart cart = new Cart(cartStr);
                                                            mCartList.add(cart);

                                                        }

                                                    }

                                                    updateView(mTransaction, mCartList);

                                                } catch (JSONException e) {

                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] header, byte[] respon, Throwable error) {
                                                progressView.setVisibility(View.GONE);
                                            }
                                        });

                                    } // end if

                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }

                        // Deleting a synthetic row is a transaction-level call. Tax, shipping and
                        // discount each have their own confirmation and delete method, which post
                        // no identifier.
                        if(cart.getProductType().equals("TAX")){
                            new Confirm(mContext).open("Yakin ingin hapus pajak ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    transactionTaxDelete();
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                        if(cart.getProductType().equals("SHIPPING")){
                            new Confirm(mContext).open("Yakin ingin hapus biaya pengiriman ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    transactionShippingDelete();
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                        if(cart.getProductType().equals("DISCOUNT")){
                            new Confirm(mContext).open("Yakin ingin hapus diskon ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    transactionDiscountDelete();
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
     * Plays the "ok.mp3" asset once and frees the player. The player is released when playback
     * completes, or straight away if any of the four caught exceptions occurs. Other exceptions
     * are not caught here.
     */
    private void playOk(){

        MediaPlayer mediaPlayer = new MediaPlayer();
        try{
            String fileName = "ok.mp3";
            // An asset can share one file with other assets, so the start offset and length are
            // passed along with the descriptor to limit playback to this sound.
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is closed right after setDataSource, before prepare. From here on the
            // player works without this descriptor.
            descriptor.close();

            // prepare() is synchronous, so start() below runs only after the player is ready.
            // Starting an unprepared player would throw IllegalStateException, which is caught.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            // Releasing in the completion callback frees the player once the sound ends, because
            // no field keeps a reference to it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (SecurityException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (IllegalStateException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (IOException e){
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Same steps as playOk, but with the "error.mp3" asset. cartAddBarcode calls it when the reply
     * status is "ERROR".
     */
    private void playError(){

        MediaPlayer mediaPlayer = new MediaPlayer();
        try{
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
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (SecurityException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (IllegalStateException e){
            e.printStackTrace();
            mediaPlayer.release();
        }catch (IOException e){
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Adds nothing beyond the superclass. Requests that are still running are not cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

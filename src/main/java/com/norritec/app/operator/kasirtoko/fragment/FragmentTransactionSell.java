/*
 * Runs the point-of-sale sales screen for one sell transaction: header fields, a cart list and a
 * running total, with every change made by a call to the server whose base URL is stored in
 * AppSettings under "serverUrl". Most server replies are JSON holding "transaction", "carts" and
 * an optional "total_piutang". The reply handler rebuilds mTransaction and mCartList from that
 * JSON and passes them to updateView, which redraws the list, adds DISCOUNT, TAX and SHIPPING rows
 * and caches the transaction under "transaction_sell_temp". Popup menus on the toolbar buttons
 * offer different actions depending on whether the transaction status is "OK" and on rights flags
 * in the stored login detail. Forms and modals return a new transaction and cart list through
 * callbacks, and those callbacks also end in updateView. Export actions instead write the
 * transaction and carts into AppSettings and send an AppMessage through AppMessageSender.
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
import com.norritec.app.operator.kasirtoko.controller.SellBayarKreditBackForm;
import com.norritec.app.operator.kasirtoko.controller.SellBayarKreditForm;
import com.norritec.app.operator.kasirtoko.controller.SellBayarTunaiBackForm;
import com.norritec.app.operator.kasirtoko.controller.SellBayarTunaiForm;
import com.norritec.app.operator.kasirtoko.controller.SellCartEditForm;
import com.norritec.app.operator.kasirtoko.controller.SellDataDraftPage;
import com.norritec.app.operator.kasirtoko.controller.SellDataOkByCustomerPage;
import com.norritec.app.operator.kasirtoko.controller.SellDataOkPage;
import com.norritec.app.operator.kasirtoko.controller.SellDiscountForm;
import com.norritec.app.operator.kasirtoko.controller.SellDraftForm;
import com.norritec.app.operator.kasirtoko.controller.SellProductSelectModal;
import com.norritec.app.operator.kasirtoko.controller.SellShippingForm;
import com.norritec.app.operator.kasirtoko.controller.SellTaxForm;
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
 * Holds the current transaction in fields that every server callback and form callback overwrites.
 * onCreate must run before onCreateView, because onCreateView reads through appSettings, which
 * onCreate creates. All HTTP work is asynchronous, so several requests can be in flight at once,
 * and whichever reply arrives last decides what the screen shows.
 */
public class FragmentTransactionSell extends Fragment {
    /**
     * Set from getActivity() in both onCreate and onCreateView. It is used for every toast,
     * dialog, form, cookie store and asset lookup in this fragment.
     */
    Context mContext;
    /**
     * Preferences wrapper that supplies "serverUrl", "login_detail" and the cached transaction,
     * and receives the cached transaction back after each updateView. The four export methods
     * create their own local AppSettings instead of using this field.
     */
    AppSettings appSettings;
    /**
     * Made visible in each request's onStart and hidden again in both onSuccess and onFailure.
     * This way the indicator never stays on after a request finishes either way.
     */
    ProgressView progressView;

    /**
     * Backs the list view. It is refilled only by updateView, and besides the server carts it also
     * holds rows built locally for discount, tax and shipping, so its contents are a superset of
     * mCartList.
     */
    SellCartAdapter sellCartAdapter;
    /**
     * Header views filled once from the cached transaction in onCreateView and afterwards only by
     * updateView.
     */
    TextView txtTransactionUxid, txtTransactionNumber, txtTransactionDate, txtTransactionCustomerRealname, txtTransactionTotal;

    /**
     * The transaction being shown. It is replaced by a new Transaction object on each server reply
     * or form callback rather than changed field by field. Its status "OK" marks a finished sale,
     * and that status switches the menus into a read-only set.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Cart rows exactly as the server sent them, without the rows built locally for discount, tax
     * and shipping. Reply handlers clear and refill this list in place, while updateView points
     * the field at whatever list it receives. After a form callback the field can therefore refer
     * to the form's list.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();
    /**
     * The cart handed to SellCartEditForm. cartAddProduct sets it by product uxid, cartAddBarcode
     * by product code, and the edit item of option() sets it to the tapped row.
     */
    Cart mCartEdit = new Cart();
    /**
     * True only when the fragment arguments carried a "transaction_uxid" longer than one
     * character. It makes onCreateView open that transaction instead of loading the default one.
     */
    boolean isOpen = false;
    /**
     * Starts as an empty LoginDetail and is replaced from the stored "login_detail" JSON when that
     * exists. Its rights flags count as granted only when they equal the string "1".
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * The uxid taken from the fragment arguments. onCreateView reads it only when isOpen is true.
     */
    String mTransactionUxidOpen = "";
    /**
     * Last "total_piutang" the server reported. A reply without that key leaves the old value in
     * place. A value above zero adds the "+ Bayar Piutang" item to the cart menu of an unfinished
     * transaction.
     */
    double total_piutang = 0;

    /**
     * Builds and returns a separate new fragment whose arguments carry the given uxid; this
     * instance is left untouched. For example, open("T100") yields a fragment whose onCreate sets
     * isOpen to true and mTransactionUxidOpen to "T100".
     */
    public FragmentTransactionSell open(String transactionUxid) {
        FragmentTransactionSell mFragment = new FragmentTransactionSell();
        Bundle mBundle = new Bundle();
        mBundle.putString("transaction_uxid", transactionUxid);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // With no arguments or no "transaction_uxid" key, isOpen stays false and the default
        // transaction is loaded later.
        Bundle bundle = getArguments();
        if (bundle!=null) {
            if (bundle.containsKey("transaction_uxid")) {
                String transaction_uxid = bundle.getString("transaction_uxid", "");
                // Requires more than one character. So "" and "A" both leave isOpen false and fall
                // back to the default load, while "AB" opens transaction "AB".
                if (transaction_uxid.length() > 1) {
                    mTransactionUxidOpen = transaction_uxid;
                    isOpen = true;
                }
            }
        }//endif
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Read again here as well as in onCreate, so the context matches the activity the view is
        // attached to.
        mContext = getActivity();

        // A missing key gives the sentinel "false", and in that case the default empty LoginDetail
        // is kept. Every rights check then fails, because no flag equals "1".
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }//endif

        // The default is the serialized form of the empty Transaction created at field
        // initialization. On the first run the screen therefore starts from an empty transaction
        // until the server reply arrives.
        String transaction_sell_temp = appSettings.getString("transaction_sell_temp", mTransaction.getString());
        mTransaction = new Transaction(transaction_sell_temp);

        ((PosActivity)getActivity()).setActionBarTitle("Penjualan");
        View rootView = inflater.inflate(R.layout.web_fragment_transaction_sell, container, false);
        // Stretches the inflated root to fill its parent whatever the layout file declares.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView)rootView.findViewById(R.id.progressView);

        /*
         * Informasi Transaksi
         */
        txtTransactionUxid = (TextView)rootView.findViewById(R.id.txtTransactionUxid);
        // These header values come from the cache and may be stale until openTransaction's reply
        // goes through updateView.
        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber = (TextView)rootView.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate = (TextView)rootView.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname = (TextView)rootView.findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        txtTransactionTotal = (TextView)rootView.findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        /*
         * Tombol Pilih Customer
         */
        final MyPopup myPopupCustomer = new MyPopup(mContext);
        myPopupCustomer.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                // Dispatches on the value string rather than on position or actionId, because
                // every item is created with actionId 1. The strings here must match the values
                // added in the button's click handler.
                final String value = myPopupItem.getValue();

                if (value.equals("customer_select")) {
                    // A chosen customer is attached on the server by uxid through customerSet.
                    // Cancelling the picker changes nothing.
                    new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                        @Override
                        public void onClick(Customer customer) {
                            customerSet(customer.getUxid());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

                // Detaches the customer on the server; the reply then clears the name shown
                // through updateView.
                if (value.equals("customer_delete")) {
                    customerClear();
                }

                if (value.equals("customer_new")) {
                    // After a new customer is saved, it is attached to this transaction at once,
                    // with no second pick needed.
                    new CustomerForm(mContext).add(new CustomerForm.OnCustomer() {
                        @Override
                        public void onFinish(Customer customer) {
                            customerSet(customer.getUxid());
                        }
                    });
                }
            }
        });

        ImageButton buttonCustomer = (ImageButton) rootView.findViewById(R.id.buttonCustomer);
        buttonCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps items from piling up, because the same popup object is
                // reused on every click.
                myPopupCustomer.clear();

                // An unfinished transaction always gets all three customer options. A finished one
                // gets them only when the edit right is "1". Without that right, nothing is added
                // and the popup is not shown at all, so the tap does nothing.
                if (!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem optionCustomerSelect = new MyPopupItem(1, "customer_select", "Pilih Customer");
                    myPopupCustomer.addMyPopupItem(optionCustomerSelect);

                    MyPopupItem optionCustomerdelete = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                    myPopupCustomer.addMyPopupItem(optionCustomerdelete);

                    MyPopupItem optionCustomerNew = new MyPopupItem(1, "customer_new", "Tambah Customer");
                    myPopupCustomer.addMyPopupItem(optionCustomerNew);

                    myPopupCustomer.show(v);
                } else {
                    if (loginDetail.getRightsEdit().equals("1")) {
                        MyPopupItem optionCustomerSelect = new MyPopupItem(1, "customer_select", "Pilih Customer");
                        myPopupCustomer.addMyPopupItem(optionCustomerSelect);

                        MyPopupItem optionCustomerdelete = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                        myPopupCustomer.addMyPopupItem(optionCustomerdelete);

                        MyPopupItem optionCustomerNew = new MyPopupItem(1, "customer_new", "Tambah Customer");
                        myPopupCustomer.addMyPopupItem(optionCustomerNew);

                        myPopupCustomer.show(v);
                    }
                }

            }//end onClick

        });

        /*
         * Tombol Isi Keranjang
         */
        final MyPopup myPopupCart = new MyPopup(mContext);
        // Routes cart-menu choices to product pickers, transaction-level forms, the barcode
        // scanner or the debt-payment call. Each path ends by redrawing through updateView.
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                final String value = myPopupItem.getValue();

                if (value.equals("cart_add_product")) {
                    new SellProductSelectModal(mContext).open(new SellProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            // The empty category name makes cartAddProduct reopen the unfiltered
                            // product list after the edit form, rather than a category list.
                            cartAddProduct(product, "");
                        }
                    });
                }

                if (value.equals("cart_add_category")) {
                    // Two-step pick: a category first, then a product list filtered by that
                    // category's name. The same name is passed on, so the product picker that
                    // cartAddProduct reopens after each edit stays inside the category.
                    new CategorySelectModal(mContext).open(new CategorySelectModal.OnSelect() {
                        @Override
                        public void onClick(final Category category) {
                            new SellProductSelectModal(mContext).open(category.getName(), new SellProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, category.getName());
                                }
                            });
                        }
                    });
                }

                if (value.equals("cart_add_discount")) {
                    // The discount, shipping and tax forms all get the current transaction and
                    // hand back a new transaction plus cart list. That pair goes straight into
                    // updateView.
                    new SellDiscountForm(mContext).open(mTransaction, new SellDiscountForm.OnDiscount() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }

                if (value.equals("cart_add_barcode")) {
                    // The scanned text goes to cartAddBarcode, which may reopen the scanner
                    // itself, so scanning can continue in a loop.
                    new BarcodeScanner(mContext).open("fragment_sell", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String barcode) {
                            cartAddBarcode(barcode);
                        }
                    });
                }

                if (value.equals("cart_add_shipping")) {
                    new SellShippingForm(mContext).edit(mTransaction, new SellShippingForm.OnShipping() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }

                if (value.equals("cart_add_tax")) {
                    new SellTaxForm(mContext).open(mTransaction, new SellTaxForm.OnTax() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }

                if (value.equals("cart_add_piutang")) {
                    // Asks the server to add the customer's outstanding debt as a cart row; the
                    // amount is decided on the server.
                    cartAddPiutang();
                }

            }
        });

        ImageButton buttonCart = (ImageButton) rootView.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on each click so that the items follow the current status, total_piutang
                // and rights.
                myPopupCart.clear();

                // An unfinished transaction gets the full editing menu. A finished one ("OK") gets
                // only a shipping entry, labelled without "+".
                if (!mTransaction.getStatus().equals("OK")) {
                    // Shown only when the most recent reply reported a positive outstanding debt.
                    // Before any reply, or when the value is 0, the item is absent.
                    if (total_piutang > 0) {
                        MyPopupItem optionCartAddPiutang = new MyPopupItem(1, "cart_add_piutang", "+ Bayar Piutang");
                        myPopupCart.addMyPopupItem(optionCartAddPiutang);
                    }

                    MyPopupItem optionCartAddProduct = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(optionCartAddProduct);

                    MyPopupItem optionCartAddCategory = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(optionCartAddCategory);

                    // The discount item requires the sell-price-edit right to equal "1". The
                    // product, category, shipping, tax and barcode items have no rights check.
                    if (loginDetail.getRightsSellPriceEdit().equals("1")) {
                        MyPopupItem optionCartAddDiscount = new MyPopupItem(1, "cart_add_discount", "+ Diskon");
                        myPopupCart.addMyPopupItem(optionCartAddDiscount);
                    }
                    MyPopupItem optionCartAddShipping = new MyPopupItem(1, "cart_add_shipping", "+ Pengiriman");
                    myPopupCart.addMyPopupItem(optionCartAddShipping);

                    MyPopupItem optionCartAddTax = new MyPopupItem(1, "cart_add_tax", "+ Pajak");
                    myPopupCart.addMyPopupItem(optionCartAddTax);

                    MyPopupItem optionCartAddBarcode = new MyPopupItem(1, "cart_add_barcode", "Scan Barcode");
                    myPopupCart.addMyPopupItem(optionCartAddBarcode);

                    myPopupCart.show(v);
                } else {
                    // For a finished sale only shipping stays editable from this menu; the same
                    // SellShippingForm.edit path is used.
                    MyPopupItem optionCartAddShipping = new MyPopupItem(1, "cart_add_shipping", "Pengiriman");
                    myPopupCart.addMyPopupItem(optionCartAddShipping);

                    myPopupCart.show(v);
                }

            }//end onClick

        });

        /*
         * Tombol Simpan
         */
        final MyPopup myPopupSave = new MyPopup(mContext);
        // Handles the save menu of an unfinished transaction: cash payment, credit payment, draft,
        // or cancel.
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                final String value = myPopupItem.getValue();

                // Every choice here, cancelling included, requires a transaction value above zero.
                // With an empty cart (value 0), even "Batalkan Transaksi" only shows the "Belum
                // ada daftar belanja" toast.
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

        // Menu for finished transactions, with close as its only item. Unlike the save menu it has
        // no value check, so a finished sale can always be closed.
        final MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                final String value = myPopupItem.getValue();
                if (value.equals("close")) {
                    transactionClose();
                }
            }
        });

        ImageButton buttonSave = (ImageButton) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button shows the close-only menu for a finished sale and the payment
                // menu otherwise. Both close items lead to transactionClose, which words its
                // confirm prompt by status.
                if (mTransaction.getStatus().equals("OK")) {

                    myPopupClose.clear();
                    MyPopupItem optionClose = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(optionClose);

                    myPopupClose.show(v);

                } else {

                    myPopupSave.clear();

                    // Both payment items lead to forms that need the server-side state;
                    // payKreditSave also refuses to open when no customer is attached.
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
            }//end onClick

        });

        /*
         * Tombol Report
         */
        final MyPopup myPopupReport = new MyPopup(mContext);
        // Each report page returns a chosen transaction, and openTransaction(uxid) then loads it
        // from the server, replacing the current screen contents.
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                final String value = myPopupItem.getValue();

                if (value.equals("sell_transaction_draft")) {
                    new SellDataDraftPage(mContext).open(new SellDataDraftPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (value.equals("sell_transaction_ok")) {
                    new SellDataOkPage(mContext).open(new SellDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (value.equals("sell_transaction_ok_customer")) {
                    // The per-customer report first asks for a customer, then lists that
                    // customer's finished transactions. Cancelling the customer picker ends the
                    // flow.
                    new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                        @Override
                        public void onClick(Customer customer) {
                            new SellDataOkByCustomerPage(mContext).open(customer, new SellDataOkByCustomerPage.OnSelect() {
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

        ImageButton buttonReport = (ImageButton) rootView.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report items do not depend on status or rights, so they are always offered.
                myPopupReport.clear();

                MyPopupItem optionDraft = new MyPopupItem(1, "sell_transaction_draft", "Data Antrian");
                myPopupReport.addMyPopupItem(optionDraft);

                MyPopupItem optionOk = new MyPopupItem(1, "sell_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(optionOk);

                MyPopupItem optionCustomer = new MyPopupItem(1, "sell_transaction_ok_customer", "Data Transaksi Customer");
                myPopupReport.addMyPopupItem(optionCustomer);

                myPopupReport.show(v);
            }//end onClick
        });

        /*
         * Tombol Bagikan
         */
        final MyPopup myPopupShare = new MyPopup(mContext);
        // Dispatches the share menu. Print items call the server, export items go through
        // AppMessage, and "receipt" opens ReceiptForm.
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup myPopup, int pos, int actionId) {
                MyPopupItem myPopupItem = myPopup.getMyPopupItem(pos);
                final String value = myPopupItem.getValue();

                // Blocks every share action while the transaction value is 0. The export methods
                // check getTotal() > 0 on top of this.
                if (mTransaction.getValue() > 0) {
                    if (value.equals("print_alamat")) {
                        transactionPrintAlamat();
                    }

                    if (value.equals("print_struk")) {
                        transactionPrintStruk();
                    }

                    if (value.equals("print_invoice")) {
                        transactionPrintInvoice();
                    }

                    if (value.equals("print_surat_jalan")) {
                        transactionPrintSuratJalan();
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
                        // The receipt form gets the current transaction and carts. Its close
                        // callback does nothing here.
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

        ImageButton buttonShare = (ImageButton) rootView.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same nine share items are offered whatever the status or rights.
                myPopupShare.clear();

                MyPopupItem optionPrintStruk = new MyPopupItem(1, "print_struk", "Print Struk");
                myPopupShare.addMyPopupItem(optionPrintStruk);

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

                MyPopupItem optionPrintAlamat = new MyPopupItem(1, "print_alamat", "Print Alamat");
                myPopupShare.addMyPopupItem(optionPrintAlamat);

                MyPopupItem optionPrintInvoice = new MyPopupItem(1, "print_invoice", "Print Invoice");
                myPopupShare.addMyPopupItem(optionPrintInvoice);

                MyPopupItem optionPrintSuratJalan = new MyPopupItem(1, "print_surat_jalan", "Print Surat Jalan");
                myPopupShare.addMyPopupItem(optionPrintSuratJalan);

                myPopupShare.show(v);
            }
        });

        // Final so that it can be referenced from the anonymous listener below.
        final ListView listView = (ListView)rootView.findViewById(R.id.listView);
        // The adapter starts empty and gets rows only from updateView, so nothing shows until a
        // reply or form callback arrives.
        sellCartAdapter = new SellCartAdapter(mContext, R.layout.web_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(sellCartAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row may be a locally built DISCOUNT, TAX or SHIPPING entry, not only a
                // server cart. option() tells them apart by product type.
                Cart cart = sellCartAdapter.getItem(position);
                // Rows of a finished transaction ignore taps, which keeps the cart read-only once
                // the status is "OK".
                if (!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }
            }
        });

        // isOpen picks between opening the given uxid (sell/transaction_open/) and loading the
        // default transaction (sell/transaction_load/). Either reply then redraws the screen.
        if (isOpen) {
            openTransaction(mTransactionUxidOpen);
        } else {
            openTransaction();
        }//endif
        // Stores this screen's navigation id under "page_id" each time the view is built.
        appSettings.saveInteger("page_id", R.id.nav_sell);
        return rootView;
    }//end onCreateView

    /**
     * Central redraw step that every path here ends in. It adopts the given transaction and cart
     * list as the current state, rebuilds the adapter, appends discount, tax and shipping rows in
     * that fixed order, sets the total and caches the transaction. A caller that skips it leaves
     * the screen and cache unchanged.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        // The fields are assigned before anything else, so code that runs right after this call
        // sees the new state. payTunaiSave and payKreditSave rely on that when they pass
        // mTransaction to the follow-up form.
        mTransaction = transaction;
        mCartList = cartList;

        // Cleared first so that rows from the previous state don't stay alongside the new ones.
        sellCartAdapter.clear();
        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());

        // Server carts go in first, in the order received, and the locally built rows follow them.
        for (int i=0; i< mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            sellCartAdapter.add(cart);
        }//endfor

        // A discount row is added only for a positive discount value. It carries type "DISCOUNT",
        // which option() uses to route edit and delete to the discount form and the
        // discount_delete call.
        if (mTransaction.getDiscountValue() > 0) {
            Cart cart = new Cart();
            cart.setProductType("DISCOUNT");
            // Values under 100 are labelled as a percentage, for example 10 becomes "Diskon 10%".
            // A value of 100 or more, such as 5000, is labelled plain "Diskon". Either way the
            // row's amount is getDiscountPrice().
            if (mTransaction.getDiscountValue() < 100) {
                cart.setProductName("Diskon "+ StringFunc.toStr(mTransaction.getDiscountValue()) +"%");
            } else {
                cart.setProductName("Diskon");
            }
            cart.setSaleValue(mTransaction.getDiscountPrice());
            sellCartAdapter.add(cart);
        }

        // The tax row appears only for a positive tax percent. Its label shows the percent (10
        // gives "Pajak 10%") and its amount is getTaxValue().
        if (mTransaction.getTaxPercent() > 0) {
            Cart cart = new Cart();
            cart.setProductType("TAX");
            cart.setProductName("Pajak "+ StringFunc.toStr(mTransaction.getTaxPercent()) +"%");
            cart.setSaleValue(mTransaction.getTaxValue());
            sellCartAdapter.add(cart);
        }

        // The shipping row appears only when the shipping cost is above zero; its amount is the
        // cost itself.
        if (mTransaction.getShippingCost() > 0) {
            Cart cart = new Cart();
            cart.setProductType("SHIPPING");
            cart.setProductName("Biaya pengiriman");
            cart.setSaleValue(mTransaction.getShippingCost());
            sellCartAdapter.add(cart);
        }

        // The total comes from the transaction, not from summing the rows shown above.
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Caches the transaction so that the next onCreateView can show it at once, before any
        // server reply arrives.
        appSettings.saveString("transaction_sell_temp", mTransaction.getString());
    }

    /**
     * Posts with no parameters to sell/transaction_load/, so the server decides which transaction
     * comes back. An empty "serverUrl" makes the call do nothing: no progress, no toast.
     */
    public void openTransaction() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/transaction_load/";
            // The response handler runs later. Until then the screen keeps showing the cached
            // transaction.
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // new String(response) decodes the body with the platform default charset.
                    progressView.setVisibility(View.GONE);
                    String responseStr = new String(response);

                    JSONObject responseJson;
                    // A body that isn't a JSON object is logged and dropped, and the screen keeps
                    // its previous state.
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // "total_piutang" is optional. A missing key is ignored and the old value
                    // stays.
                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    // "transaction" and "carts" are both required. If either is missing or
                    // malformed, the JSONException is swallowed and updateView is not reached. For
                    // example, a reply holding "transaction" but no "carts" replaces mTransaction
                    // without redrawing.
                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        // The shared list is cleared and refilled in place rather than replaced,
                        // so the list object itself stays the same.
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                // Each element is read as a string and parsed by Cart's own string
                                // constructor.
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request hides the progress view and shows "Koneksi gagal". The
                    // screen keeps its previous content.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end openTransaction

    /**
     * Same reply handling as openTransaction(), but it posts "transaction_uxid" to
     * sell/transaction_open/, so the server switches to that transaction. It is used at start-up
     * when arguments name a transaction, and by all three report pages.
     */
    public void openTransaction(String transactionUxid) {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // The uxid is sent as given, without checks; onCreate already required more than one
            // character on the argument path.
            params.put("transaction_uxid", transactionUxid);
            String URL = serverUrl +"sell/transaction_open/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        // A valid reply replaces the whole state, including total_piutang, with
                        // the opened transaction's data.
                        String transactionInfoStr = responseJson.getString("transaction");
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Failure gives the same "Koneksi gagal" toast as the default load.
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end openTransaction

    /**
     * Posts no parameters to sell/discount_delete/ and redraws from the reply exactly like
     * openTransaction(). It is reached only from the delete item of a DISCOUNT row in option(),
     * after the user confirms.
     */
    public void transactionDiscountDelete() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/discount_delete/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                        // An unparseable reply ends here with the discount row still showing.
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // After a successful delete the transaction should carry no discount
                        // value, and updateView then leaves out the discount row.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure only the progress view is hidden. Unlike the load calls, no toast
                    // appears, so a failed delete is silent.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end transactionDiscountDelete

    /**
     * Same pattern as transactionDiscountDelete, against sell/tax_delete/. It is reached from the
     * delete item of a TAX row.
     */
    public void transactionTaxDelete() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/tax_delete/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // Once the tax percent comes back as zero, updateView no longer adds the
                        // tax row.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end transactionTaxDelete

    /**
     * Same pattern again, against sell/shipping_delete/. It is reached from the delete item of a
     * SHIPPING row.
     */
    public void transactionShippingDelete() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/shipping_delete/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // A shipping cost of zero in the reply means updateView no longer adds the
                        // shipping row.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end transactionShippingDelete

    /**
     * Cash payment in two stages. SellBayarTunaiForm takes the payment and returns the updated
     * state. Then SellBayarTunaiBackForm offers print, share, email or close. Only its close
     * choice ends the transaction on the server.
     */
    public void payTunaiSave() {
        new SellBayarTunaiForm(mContext).open(mTransaction, new SellBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                // Has to run before the follow-up form opens, because updateView assigns the
                // returned transaction to mTransaction, and that field is what the next line
                // passes on.
                updateView(transaction, cartList);

                new SellBayarTunaiBackForm(mContext).open(mTransaction, new SellBayarTunaiBackForm.OnFinish() {
                    @Override
                    public void onPrint() {
                        // Prints the receipt for the just-paid transaction through print/struk/.
                        transactionPrintStruk();
                    }

                    @Override
                    public void onShare() {
                        // Opens the digital receipt with the current transaction and carts.
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }

                    @Override
                    public void onEmail() {
                        // Uses the PDF email export, which writes the state to AppSettings and
                        // then broadcasts the request.
                        transactionEmailPDF();
                    }

                    @Override
                    public void onClose() {
                        // Closing sends a GET with no parameters to sell/transaction_close/. The
                        // reply is handled like any other state reply, so the screen shows
                        // whatever transaction the server returns after closing.
                        final String serverUrl = appSettings.getString("serverUrl","");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            final AsyncHttpClient myClient = new AsyncHttpClient();
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                            String URL = serverUrl +"sell/transaction_close/";
                            // A GET with no parameters, unlike the POST calls elsewhere here; the
                            // server's own state decides what gets closed.
                            myClient.get(URL, new AsyncHttpResponseHandler() {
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
                                        // A non-JSON reply leaves the paid transaction on screen.
                                        responseJson = new JSONObject(responseStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        total_piutang = responseJson.getDouble("total_piutang");
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        String transactionInfoStr = responseJson.getString("transaction");
                                        // The reply replaces the closed transaction with the
                                        // server's next state.
                                        mTransaction = new Transaction(transactionInfoStr);

                                        String cartArrayStr = responseJson.getString("carts");
                                        JSONArray cartArray = new JSONArray(cartArrayStr);
                                        mCartList.clear();
                                        if (cartArray.length()>0) {
                                            for (int i = 0; i < cartArray.length(); i++) {
                                                String cartStr = cartArray.getString(i);
                                                Cart cart = new Cart(cartStr);
                                                mCartList.add(cart);
                                            }//endfor
                                        }//endif

                                        // Update View
                                        updateView(mTransaction, mCartList);
                                    } catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // A failed close only hides the progress view, without a
                                    // toast.
                                    progressView.setVisibility(View.GONE);
                                }
                            });
                        }//endif
                    }

                });
            }
        });
    }//end payTunaiSave

    /**
     * Credit payment has the same two-stage flow as payTunaiSave, but it needs a customer. If the
     * customer uxid is empty, the form never opens and "Pilih dulu customernya" is shown.
     */
    public void payKreditSave() {
        // TextUtils.isEmpty treats both null and "" as no customer.
        if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            new SellBayarKreditForm(mContext).open(mTransaction, new SellBayarKreditForm.OnPay() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                    // Must run before the next line, which reads mTransaction.
                    updateView(transaction, cartList);

                    // The follow-up form gets the transaction as updated just above, including the
                    // amount paid on credit.
                    new SellBayarKreditBackForm(mContext).open(mTransaction, new SellBayarKreditBackForm.OnFinish() {
                        @Override
                        public void onPrint() {
                            transactionPrintStruk();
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
                            // Same close request and reply handling as the cash flow's close.
                            final String serverUrl = appSettings.getString("serverUrl","");
                            if (!TextUtils.isEmpty(serverUrl)) {
                                final AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                String URL = serverUrl +"sell/transaction_close/";
                                // A GET with no parameters, as in payTunaiSave.
                                myClient.get(URL, new AsyncHttpResponseHandler() {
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

                                        try {
                                            total_piutang = responseJson.getDouble("total_piutang");
                                        } catch (JSONException e) {

                                        }

                                        try {
                                            String transactionInfoStr = responseJson.getString("transaction");
                                            // The reply holds the state after closing, which may
                                            // be a fresh transaction.
                                            mTransaction = new Transaction(transactionInfoStr);

                                            String cartArrayStr = responseJson.getString("carts");
                                            JSONArray cartArray = new JSONArray(cartArrayStr);
                                            mCartList.clear();
                                            if (cartArray.length()>0) {
                                                for (int i = 0; i < cartArray.length(); i++) {
                                                    String cartStr = cartArray.getString(i);
                                                    Cart cart = new Cart(cartStr);
                                                    mCartList.add(cart);
                                                }//endfor
                                            }//endif

                                            // Update View
                                            updateView(mTransaction, mCartList);
                                        } catch (JSONException e) {

                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        // Failure is silent apart from hiding the progress view.
                                        progressView.setVisibility(View.GONE);
                                    }
                                });
                            }//endif
                        }

                    });
                }
            });
        } else {
            // Shown instead of opening the credit form; the cashier must attach a customer first
            // through the customer menu.
            Toast.makeText(mContext, "Pilih dulu customernya", Toast.LENGTH_SHORT).show();
        }
    }//end payKreditSave

    /**
     * Hands the transaction to SellDraftForm, which returns the new state for updateView. It is
     * reachable only when the transaction value is above zero.
     */
    public void draftSave() {
        new SellDraftForm(mContext).open(mTransaction, new SellDraftForm.OnDraft(){
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
            }
        });
    }//end draftSave

    /**
     * Posts "customer_uxid" to sell/customer_set/ and redraws from the reply, which carries the
     * customer name now shown in the header. It is called after picking or creating a customer.
     */
    public void customerSet(String customerUxid) {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // The uxid comes from the picked or newly saved Customer. It is not checked here.
            params.put("customer_uxid", customerUxid);
            String URL = serverUrl +"sell/customer_set/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // The returned transaction carries the attached customer, so
                        // payKreditSave's customer check can pass afterwards.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request keeps the previous customer shown, with no toast.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end customerSet

    /**
     * Posts no parameters to sell/customer_clear/ to detach the customer, then redraws from the
     * reply.
     */
    public void customerClear() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/customer_clear/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // After a successful reply the customer uxid is expected to be empty,
                        // which blocks credit payment again.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Failure leaves the customer attached on screen and gives no toast.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end customerClear

    /**
     * Both branches send the same GET to sell/transaction_close/ and handle the reply alike. Only
     * the confirm text differs: "Tutup transaksi ?" for a finished sale and "Batalkan transaksi ?"
     * for an unfinished one. Choosing no does nothing.
     */
    public void transactionClose() {
        if (mTransaction.getStatus().equals("OK")) {
            // A finished sale is closed after confirmation, and the reply brings in the next
            // state.
            new Confirm(mContext).open("Tutup transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    final String serverUrl = appSettings.getString("serverUrl","");
                    if (!TextUtils.isEmpty(serverUrl)) {
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        String URL = serverUrl +"sell/transaction_close/";
                        // The GET carries no parameters, so what gets closed is decided on the
                        // server.
                        myClient.get(URL, new AsyncHttpResponseHandler() {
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

                                try {
                                    total_piutang = responseJson.getDouble("total_piutang");
                                } catch (JSONException e) {

                                }

                                try {
                                    String transactionInfoStr = responseJson.getString("transaction");
                                    // Replaces the closed transaction with whatever the server
                                    // sends back.
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = responseJson.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                    mCartList.clear();
                                    if (cartArray.length()>0) {
                                        for (int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }//endfor
                                    }//endif

                                    // Update View
                                    updateView(mTransaction, mCartList);
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failed close only hides the progress view.
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }//endif
                }

                @Override
                public void onNo() {

                }
            });
        } else {
            // For an unfinished transaction the same close endpoint serves as cancel.
            new Confirm(mContext).open("Batalkan transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    final String serverUrl = appSettings.getString("serverUrl","");
                    if (!TextUtils.isEmpty(serverUrl)) {
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        String URL = serverUrl +"sell/transaction_close/";
                        // Same request as the finished branch above.
                        myClient.get(URL, new AsyncHttpResponseHandler() {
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

                                try {
                                    total_piutang = responseJson.getDouble("total_piutang");
                                } catch (JSONException e) {

                                }

                                try {
                                    String transactionInfoStr = responseJson.getString("transaction");
                                    // After cancelling, the reply's transaction becomes the
                                    // current one.
                                    mTransaction = new Transaction(transactionInfoStr);

                                    String cartArrayStr = responseJson.getString("carts");
                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                    mCartList.clear();
                                    if (cartArray.length()>0) {
                                        for (int i = 0; i < cartArray.length(); i++) {
                                            String cartStr = cartArray.getString(i);
                                            Cart cart = new Cart(cartStr);
                                            mCartList.add(cart);
                                        }//endfor
                                    }//endif

                                    // Update View
                                    updateView(mTransaction, mCartList);
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Failure leaves the unfinished transaction on screen.
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }//endif
                }

                @Override
                public void onNo() {

                }
            });
        }
    }//end transactionClose

    /**
     * Asks the server to print the receipt for the current uxid through print/struk/. The reply
     * changes no state; only its optional "message" is shown as a toast.
     */
    public void transactionPrintStruk() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // The uxid is whatever mTransaction holds at call time. From the cash or credit flow
            // that is the transaction just updated by updateView.
            params.put("transaction_uxid", mTransaction.getUxid());
            String URL = serverUrl +"print/struk/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                        // A reply without "message" is ignored silently. A non-JSON reply is
                        // logged only.
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    // Print failures, unlike most state calls, tell the user "Koneksi gagal".
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end transactionPrintStruk

    /**
     * Same as transactionPrintStruk but posts to print/invoice/.
     */
    public void transactionPrintInvoice() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("transaction_uxid", mTransaction.getUxid());
            String URL = serverUrl +"print/invoice/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                        // The server's message is shown as is, with no status check.
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end transactionPrintInvoice

    /**
     * Same as transactionPrintStruk but posts to print/surat_jalan/.
     */
    public void transactionPrintSuratJalan() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("transaction_uxid", mTransaction.getUxid());
            String URL = serverUrl +"print/surat_jalan/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                        // A missing "message" leaves the user with no feedback at all.
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end transactionPrintSuratJalan

    /**
     * Same as transactionPrintStruk but posts to print/alamat/.
     */
    public void transactionPrintAlamat() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            params.put("transaction_uxid", mTransaction.getUxid());
            String URL = serverUrl +"print/alamat/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                        // Only the message is used; the transaction on screen is not touched.
                        String message = object.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
                }
            });
        }//endif
    }//end transactionPrintAlamat

    /**
     * Hands the export to the receiver of the AppMessage. The current transaction goes under
     * "transaction" and the server carts as a JSON array under "carts" in AppSettings, then a
     * message of type "EMAIL_XLS", name "TRANSACTION", is sent. The message carries no data, so
     * the writes have to come first.
     */
    public void transactionEmailXLS() {
        // A local AppSettings shadows the field of the same name; both wrap the same context.
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        // Only mCartList is exported, so the locally built discount, tax and shipping rows are
        // left out. Their figures travel inside the transaction.
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++){
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }//endfor
        // Written before the total check, so these keys are updated even when the toast is shown
        // below and nothing is sent.
        appSettings.saveString("carts", cartArray.toString());

        // Requires a positive total. Example: a transaction whose total is 0 stores its data but
        // only shows "Belum ada daftar belanja".
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_XLS");
            appMessage.setName("TRANSACTION");

            new AppMessageSender(mContext).send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }//end transactionEmailXLS

    /**
     * Same as transactionEmailXLS, with message type "XLS".
     */
    public void transactionXLS() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++){
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }//endfor
        // Stored ahead of the send, because the message itself carries only type and name.
        appSettings.saveString("carts", cartArray.toString());

        // A zero total stops the message but not the writes above.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("XLS");
            appMessage.setName("TRANSACTION");

            new AppMessageSender(mContext).send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }//end transactionXLS

    /**
     * Same as transactionEmailXLS, with message type "EMAIL_PDF". It is also called from the email
     * option of both payment follow-up forms.
     */
    public void transactionEmailPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++){
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }//endfor
        // The carts key holds each cart's toJSON() output, in list order.
        appSettings.saveString("carts", cartArray.toString());

        // Same positive-total rule as the other exports.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_PDF");
            appMessage.setName("TRANSACTION");

            new AppMessageSender(mContext).send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }//end transactionEmailPDF

    /**
     * Same as transactionEmailXLS, with message type "PDF".
     */
    public void transactionPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray cartArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++){
            Cart cart = mCartList.get(i);
            cartArray.put(cart.toJSON());
        }//endfor
        // Overwrites whatever the previous export stored under the same keys.
        appSettings.saveString("carts", cartArray.toString());

        // Same positive-total rule as the other exports.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PDF");
            appMessage.setName("TRANSACTION");

            new AppMessageSender(mContext).send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }//end transactionPDF

    /**
     * Posts no parameters to sell/cart_add_piutang/ and redraws from the reply. The added row has
     * type BAYAR_PIUTANG, which option() offers only a delete sheet for. It is reachable only
     * while total_piutang > 0.
     */
    public void cartAddPiutang() {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            String URL = serverUrl +"sell/cart_add_piutang/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        // The reply's total_piutang may drop after the debt is added; once it
                        // reaches 0, the menu item disappears on the next click.
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // The transaction's total in the reply includes the debt row.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);
                            }//endfor
                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request is silent apart from hiding the progress view.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end cartAddPiutang

    /**
     * Posts "product_uxid" to sell/cart_add_product/. From the reply it picks the cart for that
     * product, opens SellCartEditForm on it and, after the edit, reopens the product picker.
     * Passing categoryName along keeps a category-driven session inside that category, so each
     * pick loops back into this method.
     */
    public void cartAddProduct(final Product product, final String categoryName) {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // Only the product uxid is sent; quantity and price are set afterwards in the edit
            // form.
            params.put("product_uxid", product.getUxid());
            String URL = serverUrl +"sell/cart_add_product/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // The whole state is rebuilt from the reply before the edit form opens.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        // Cleared in place, as in the other handlers, then refilled while
                        // searching for the product's row.
                        mCartList.clear();
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // Compares product uxids. If several rows match, the last one in
                                // the reply is chosen.
                                if (cart.getProductUxid().equals(product.getUxid())) {
                                    mCartEdit = cart;
                                }
                            }//endfor

                            // The form opens only when the reply holds at least one cart. The
                            // updateView call after this block still runs at once, so the list is
                            // redrawn while the form is open.
                            new SellCartEditForm(mContext).open(mCartEdit, new SellCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    // The edit result replaces the state before the picker
                                    // reopens.
                                    updateView(transaction, cartList);

                                    // A non-empty name reopens the picker filtered by that
                                    // category. An empty name, as used by "Pilih Produk", reopens
                                    // the full list.
                                    if (categoryName.length() > 0) {
                                        new SellProductSelectModal(mContext).open(categoryName, new SellProductSelectModal.OnSelect() {
                                            @Override
                                            public void onClick(Product product) {
                                                // Recursion through callbacks: each chosen product
                                                // starts another add-edit-pick round until the
                                                // cashier dismisses the picker.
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

                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed add is silent; the picker loop ends here.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end cartAddProduct

    /**
     * Posts the scanned text as "product_code" to sell/cart_add_barcode/. It shows any "message",
     * rebuilds the state, opens the edit form for the matching cart, and plays a sound by the
     * reply's "status". Both an edit and an ERROR status reopen the scanner, so scanning
     * continues.
     */
    public void cartAddBarcode(final String barcode) {
        final String serverUrl = appSettings.getString("serverUrl","");
        if (!TextUtils.isEmpty(serverUrl)) {
            final AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();
            // The scanner's raw text is sent unchanged as the product code.
            params.put("product_code", barcode);
            String URL = serverUrl +"sell/cart_add_barcode/";
            myClient.post(URL, params, new AsyncHttpResponseHandler() {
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

                    try {
                        // The message is optional and is toasted before the state is rebuilt.
                        String message = responseJson.getString("message");

                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }

                    try {
                        // Same optional debt total as in the other handlers.
                        total_piutang = responseJson.getDouble("total_piutang");
                    } catch (JSONException e) {

                    }

                    try {
                        String transactionInfoStr = responseJson.getString("transaction");
                        // If "transaction" or "carts" is missing, which may happen on an error
                        // reply, the rebuild stops here silently. The status check below still
                        // runs, because it sits in its own try block.
                        mTransaction = new Transaction(transactionInfoStr);

                        String cartArrayStr = responseJson.getString("carts");
                        JSONArray cartArray = new JSONArray(cartArrayStr);
                        mCartList.clear();
                        // Stays false when no cart matches the code, and then no edit form opens.
                        boolean found = false;
                        if (cartArray.length()>0) {
                            for (int i = 0; i < cartArray.length(); i++) {
                                String cartStr = cartArray.getString(i);
                                Cart cart = new Cart(cartStr);
                                mCartList.add(cart);

                                // The cart is matched by product code against the scanned text,
                                // not by uxid. The last matching cart wins, and the edit form
                                // opens only when one matches.
                                if (cart.getProductCode().equals(barcode)) {
                                    // Remembers the last match so the edit form opens on it.
                                    mCartEdit = cart;
                                    found = true;
                                }
                            }//endfor

                            // After the edit is saved, the scanner reopens for the next item.
                            if (found) new SellCartEditForm(mContext).open(mCartEdit, new SellCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);

                                    new BarcodeScanner(mContext).open("fragment_sell", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String barcode) {
                                            // Feeds the next scan back into this method,
                                            // continuing the scan loop.
                                            cartAddBarcode(barcode);
                                        }
                                    });
                                }
                            });

                        }//endif

                        // Update View
                        updateView(mTransaction, mCartList);
                    } catch (JSONException e) {

                    }

                    // Status is read separately so that sounds play even when the state rebuild
                    // above failed.
                    try {
                        String status = responseJson.getString("status");
                        // "OK" plays ok.mp3. The scanner is not reopened here; that happens after
                        // the edit form if a cart matched.
                        if (status.equals("OK")) {
                            playOk();
                        }

                        // "ERROR" plays error.mp3 and reopens the scanner at once. Any other
                        // status, or a missing one, plays nothing.
                        if (status.equals("ERROR")) {
                            playError();
                            new BarcodeScanner(mContext).open("fragment_sell", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String barcode) {
                                    cartAddBarcode(barcode);
                                }
                            });
                        }

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request ends the scan loop silently.
                    progressView.setVisibility(View.GONE);
                }
            });
        }//endif
    }//end cartAddBarcode

    /**
     * Shows a bottom sheet for a tapped row. Edit and delete are routed by the row's product type,
     * so the locally built DISCOUNT, TAX and SHIPPING rows reach transaction-level forms and
     * endpoints instead of cart calls. It is only called for unfinished transactions.
     */
    private void option(final Cart cart) {
        // The sheet needs the hosting Activity, not just the Context.
        Activity activity = getActivity();

        // BAYAR_PIUTANG rows get the sheet_cart_delete menu; every other type gets sheet_cart.
        int resID = R.menu.sheet_cart;
        if (cart.getProductType().equals("BAYAR_PIUTANG")) {
            resID = R.menu.sheet_cart_delete;
        }//endif
        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(resID).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the chosen menu item's id; only R.id.edit and R.id.delete are handled.
                switch (which) {
                    case R.id.edit:
                        // Goods and service rows ("BARANG", "JASA") are edited line by line. Other
                        // types use their transaction-level form, and BAYAR_PIUTANG does nothing
                        // on edit.
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            // Stored so the edit form and any later code use the tapped row.
                            mCartEdit = cart;
                            new SellCartEditForm(mContext).open(mCartEdit, new SellCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        } else if (cart.getProductType().equals("TAX")) {
                            // A TAX row has no cart on the server, so editing it reopens the tax
                            // form for the whole transaction.
                            new SellTaxForm(mContext).open(mTransaction, new SellTaxForm.OnTax() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        } else if (cart.getProductType().equals("SHIPPING")) {
                            // A SHIPPING row is edited through the transaction-level shipping
                            // form.
                            new SellShippingForm(mContext).edit(mTransaction, new SellShippingForm.OnShipping() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        } else if (cart.getProductType().equals("DISCOUNT")) {
                            // A DISCOUNT row reopens the discount form for the transaction.
                            new SellDiscountForm(mContext).open(mTransaction, new SellDiscountForm.OnDiscount() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        }
                        break;
                    case R.id.delete:
                        // Goods and service rows are deleted by posting their "cart_uxid" to
                        // sell/cart_delete/ after a confirm that names the product.
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            new Confirm(mContext).open("Yakin ingin hapus produk "+ cart.getProductName() +" dari daftar belanja ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    final String serverUrl = appSettings.getString("serverUrl","");
                                    if (!TextUtils.isEmpty(serverUrl)) {
                                        final AsyncHttpClient myClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                        RequestParams params = new RequestParams();
                                        // Uses the tapped row's uxid. The locally built rows never
                                        // reach this branch, since they have no uxid.
                                        params.put("cart_uxid", cart.getUxid());
                                        String URL = serverUrl +"sell/cart_delete/";
                                        myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                                                    // A non-JSON reply leaves the deleted row still
                                                    // showing.
                                                    responseJson = new JSONObject(responseStr);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }

                                                try {
                                                    // Deleting can change the reported debt total.
                                                    total_piutang = responseJson.getDouble("total_piutang");
                                                } catch (JSONException e) {

                                                }

                                                try {
                                                    String transactionInfoStr = responseJson.getString("transaction");
                                                    mTransaction = new Transaction(transactionInfoStr);

                                                    String cartArrayStr = responseJson.getString("carts");
                                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                                    mCartList.clear();
                                                    if (cartArray.length()>0) {
                                                        for (int i = 0; i < cartArray.length(); i++) {
                                                            String cartStr = cartArray.getString(i);
                                                            // This local cart is a parsed reply row and shadows
                                                            // option()'s parameter inside the handler.
                                                            Cart cart = new Cart(cartStr);
                                                            mCartList.add(cart);
                                                        }//endfor
                                                    }//endif

                                                    // Update View
                                                    updateView(mTransaction, mCartList);
                                                } catch (JSONException e) {

                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                // A failed delete keeps the row and gives no toast.
                                                progressView.setVisibility(View.GONE);
                                            }
                                        });
                                    }//endif
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else if (cart.getProductType().equals("BAYAR_PIUTANG")) {
                            // Debt-payment rows use the same cart_delete call as goods, with a
                            // shorter confirm text.
                            new Confirm(mContext).open("Yakin ingin hapus "+ cart.getProductName() +" ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    final String serverUrl = appSettings.getString("serverUrl","");
                                    if (!TextUtils.isEmpty(serverUrl)) {
                                        final AsyncHttpClient myClient = new AsyncHttpClient();
                                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                                        RequestParams params = new RequestParams();
                                        // The BAYAR_PIUTANG row's uxid comes from the server reply
                                        // that added it.
                                        params.put("cart_uxid", cart.getUxid());
                                        String URL = serverUrl +"sell/cart_delete/";
                                        myClient.post(URL, params, new AsyncHttpResponseHandler() {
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
                                                    // Parsing failure leaves the debt row on screen.
                                                    responseJson = new JSONObject(responseStr);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }

                                                try {
                                                    // Removing the debt row can raise total_piutang
                                                    // again, bringing the "+ Bayar Piutang" item back.
                                                    total_piutang = responseJson.getDouble("total_piutang");
                                                } catch (JSONException e) {

                                                }

                                                try {
                                                    String transactionInfoStr = responseJson.getString("transaction");
                                                    mTransaction = new Transaction(transactionInfoStr);

                                                    String cartArrayStr = responseJson.getString("carts");
                                                    JSONArray cartArray = new JSONArray(cartArrayStr);
                                                    mCartList.clear();
                                                    if (cartArray.length()>0) {
                                                        for (int i = 0; i < cartArray.length(); i++) {
                                                            String cartStr = cartArray.getString(i);
                                                            // Same shadowing as in the goods branch: this local
                                                            // cart is a parsed reply row.
                                                            Cart cart = new Cart(cartStr);
                                                            mCartList.add(cart);
                                                        }//endfor
                                                    }//endif

                                                    // Update View
                                                    updateView(mTransaction, mCartList);
                                                } catch (JSONException e) {

                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                // A failed delete is silent.
                                                progressView.setVisibility(View.GONE);
                                            }
                                        });
                                    }//endif
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else if (cart.getProductType().equals("TAX")) {
                            // Deleting tax goes through transactionTaxDelete, which calls the
                            // tax_delete endpoint.
                            new Confirm(mContext).open("Yakin ingin hapus pajak ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    transactionTaxDelete();
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else if (cart.getProductType().equals("SHIPPING")) {
                            // Deleting shipping goes through transactionShippingDelete.
                            new Confirm(mContext).open("Yakin ingin hapus biaya pengiriman ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    transactionShippingDelete();
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else if (cart.getProductType().equals("DISCOUNT")) {
                            // Deleting the discount goes through transactionDiscountDelete.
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
    }//end option

    /**
     * Plays the asset ok.mp3 once at full volume. A new MediaPlayer is created per call and
     * released when playback completes. If setup throws one of the caught exceptions, the player
     * is released at once and no sound plays.
     */
    private void playOk() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            String fileName = "ok.mp3";
            // Opens the sound file from the app's assets.
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Closed right after setDataSource returns, with offset and length already passed on.
            descriptor.close();
            // Synchronous prepare on the calling thread, which here is a response callback.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion frees each player once its single playthrough ends.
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
    }//end playOk

    /**
     * Same as playOk with the asset error.mp3; it is called when a barcode reply reports status
     * "ERROR".
     */
    private void playError() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            String fileName = "error.mp3";
            // A missing error.mp3 asset ends in the IOException branch below, which releases the
            // player.
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Prepared synchronously before playback, as in playOk.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each player is released once its single playthrough ends.
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            // On any setup failure the player is released immediately and the scan flow carries on
            // without a sound.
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
    }//end playError

    /**
     * Only calls the superclass. Requests still in flight can complete after this, and their
     * handlers touch fields and views of this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }//end onDestroy

}//end Class

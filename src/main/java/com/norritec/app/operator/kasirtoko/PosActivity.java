/*
 * Runs the main point-of-sale screen after login: it restores the operator's stored login detail
 * from AppSettings, hides navigation-drawer entries whose right is "0", and opens either the
 * Etalase or the Home fragment in R.id.content. Drawer selections either replace that content
 * fragment or open a form, and every selection stores its item id under "page_id"; onKeyDown reads
 * that key back to choose between asking to quit and returning to the start page. Opening the
 * drawer triggers a server session check, and the logout item posts a logout. Both clear
 * "login_detail" and finish the activity when the server reports the session is over. The avatar
 * shows a logo file kept on external storage and replaces it with an image the user crops.
 */
package com.norritec.app.operator.kasirtoko;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.norritec.app.operator.kasirtoko.controller.AboutForm;
import com.norritec.app.operator.kasirtoko.controller.CashInForm;
import com.norritec.app.operator.kasirtoko.controller.CashOutForm;
import com.norritec.app.operator.kasirtoko.controller.CashOutShippingForm;
import com.norritec.app.operator.kasirtoko.controller.CashflowAddForm;
import com.norritec.app.operator.kasirtoko.controller.CashflowReduceForm;
import com.norritec.app.operator.kasirtoko.controller.CashflowTransferForm;
import com.norritec.app.operator.kasirtoko.fragment.FragmentCashbox;
import com.norritec.app.operator.kasirtoko.fragment.FragmentCashflow;
import com.norritec.app.operator.kasirtoko.fragment.FragmentCategory;
import com.norritec.app.operator.kasirtoko.fragment.FragmentCustomer;
import com.norritec.app.operator.kasirtoko.fragment.FragmentDiscount;
import com.norritec.app.operator.kasirtoko.fragment.FragmentEtalase;
import com.norritec.app.operator.kasirtoko.fragment.FragmentHome;
import com.norritec.app.operator.kasirtoko.fragment.FragmentHutang;
import com.norritec.app.operator.kasirtoko.fragment.FragmentPiutang;
import com.norritec.app.operator.kasirtoko.fragment.FragmentPrice;
import com.norritec.app.operator.kasirtoko.fragment.FragmentProduct;
import com.norritec.app.operator.kasirtoko.fragment.FragmentReportBalance;
import com.norritec.app.operator.kasirtoko.fragment.FragmentReportDay;
import com.norritec.app.operator.kasirtoko.fragment.FragmentReportMonth;
import com.norritec.app.operator.kasirtoko.fragment.FragmentReportYear;
import com.norritec.app.operator.kasirtoko.fragment.FragmentStock;
import com.norritec.app.operator.kasirtoko.fragment.FragmentSupplier;
import com.norritec.app.operator.kasirtoko.fragment.FragmentTransactionBuy;
import com.norritec.app.operator.kasirtoko.fragment.FragmentTransactionRbuy;
import com.norritec.app.operator.kasirtoko.fragment.FragmentTransactionRsell;
import com.norritec.app.operator.kasirtoko.fragment.FragmentTransactionSell;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.myexplorer.ExplorerCrop;
import com.norritec.myexplorer.OnCropUri;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Loading;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the drawer, the rights-based menu rules and the server calls for one logged-in operator.
 * Most handlers read and write shared state through appSettings rather than through fields.
 */
public class PosActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Starts as an empty LoginDetail so that the rights getters below can be called even when no
     * login detail has been stored. onCreate replaces it only when a stored string exists.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Preference store shared by every method here; keys used include "login_detail", "page_id",
     * "exit" and "serverUrl".
     */
    AppSettings appSettings;
    Context mContext;
    /**
     * Kept as a field because onKeyDown changes its checked item after onCreate has finished.
     */
    NavigationView navigationView;
    /**
     * Location of the logo image, set in onCreate and written again by the avatar's crop callback.
     */
    File logoFile;
    /**
     * Setup order matters: the login detail must be loaded before the menu is filtered, and the
     * menu must be filtered before updateNavigation refreshes it at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        appSettings = new AppSettings(mContext);
        // "false" is the marker for no session; logout and loginCheck both write it back when the
        // server ends the session.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        setContentView(R.layout.pos_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is subclassed only to hook onDrawerOpened, so every opening of the drawer
        // also runs loginCheck against the server.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                loginCheck();
            }
        };
        // Registering the toggle as a listener is what makes the overridden open and close
        // callbacks run; syncState then matches the toolbar icon to the drawer's current state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Hide navigation drawer items the operator has no rights for
        Menu menuNav = navigationView.getMenu();

        {
            // SELL PAGE & ETALASE
            // Hide navigation-drawer sell menu
            MenuItem nav_etalase = menuNav.findItem(R.id.nav_etalase);
            MenuItem nav_sell = menuNav.findItem(R.id.nav_sell);
            // A rights value of exactly "0" hides an entry and any other value leaves it visible.
            // The single sell right controls both the Etalase and the Sell entries.
            if (loginDetail.getRightsSell().equals("0")) {
                nav_sell.setVisible(false);
                nav_etalase.setVisible(false);
            }
        }

        {
            // RSELL PAGE
            MenuItem nav_rsell = menuNav.findItem(R.id.nav_rsell);
            if (loginDetail.getRightsRsell().equals("0")) {
                nav_rsell.setVisible(false);
            }
        }

        {
            // BUY PAGE
            MenuItem nav_buy = menuNav.findItem(R.id.nav_buy);
            if (loginDetail.getRightsBuy().equals("0")) {
                nav_buy.setVisible(false);
            }
        }

        {
            // RBUY PAGE
            MenuItem nav_rbuy = menuNav.findItem(R.id.nav_rbuy);
            if (loginDetail.getRightsRbuy().equals("0")) {
                nav_rbuy.setVisible(false);
            }
        }

        // NAV GROUP TRANSAKSI PRODUK
        // If all sub-menu group is hide, hide the menu itself
        MenuItem nav_group_transaksi_produk = menuNav.findItem(R.id.nav_group_transaksi_produk);
        // A group header is hidden only when all four of its rights are "0". For example, sell "0"
        // and rsell "1" keeps the group visible with only the Rsell entry inside it.
        if (loginDetail.getRightsSell().equals("0") && loginDetail.getRightsRsell().equals("0")
                && loginDetail.getRightsBuy().equals("0") && loginDetail.getRightsRbuy().equals("0")) {
            nav_group_transaksi_produk.setVisible(false);
        }

        {
            // CASH OUT PAGE
            MenuItem nav_cash_out = menuNav.findItem(R.id.nav_cash_out);
            MenuItem nav_cash_out_shipping = menuNav.findItem(R.id.nav_cash_out_shipping);
            // One cash-out right governs both the plain and the shipping cash-out forms.
            if (loginDetail.getRightsCashout().equals("0")) {
                nav_cash_out.setVisible(false);
                nav_cash_out_shipping.setVisible(false);
            }
        }

        {
            // CASH IN PAGE
            MenuItem nav_cash_in = menuNav.findItem(R.id.nav_cash_in);
            if (loginDetail.getRightsCashin().equals("0")) {
                nav_cash_in.setVisible(false);
            }
        }

        {
            // HUTANG PAGE
            MenuItem nav_cash_hutang = menuNav.findItem(R.id.nav_cash_hutang);
            if (loginDetail.getRightsHutang().equals("0")) {
                nav_cash_hutang.setVisible(false);
            }
        }

        {
            // PIUTANG PAGE
            MenuItem nav_cash_piutang = menuNav.findItem(R.id.nav_cash_piutang);
            if (loginDetail.getRightsPiutang().equals("0")) {
                nav_cash_piutang.setVisible(false);
            }
        }

        // NAV GROUP KEUANGAN
        // If all sub-menu group is hide, hide the menu itself
        MenuItem nav_group_keuangan = menuNav.findItem(R.id.nav_group_keuangan);
        // The finance group follows the same all-four-hidden rule, using the cashout, cashin,
        // hutang and piutang rights.
        if (loginDetail.getRightsCashout().equals("0") && loginDetail.getRightsCashin().equals("0")
                && loginDetail.getRightsHutang().equals("0") && loginDetail.getRightsPiutang().equals("0")) {
            nav_group_keuangan.setVisible(false);
        }

        {
            // PRODUCT CATEGORY PAGE
            MenuItem nav_product_category = menuNav.findItem(R.id.nav_product_category);
            // The product right is checked twice, here and for the product data entry below, so
            // both entries hide together.
            if (loginDetail.getRightsProduct().equals("0")) {
                nav_product_category.setVisible(false);
            }
        }

        {
            // PRODUCT DATA PAGE
            MenuItem nav_product_data = menuNav.findItem(R.id.nav_product_data);
            if (loginDetail.getRightsProduct().equals("0")) {
                nav_product_data.setVisible(false);
            }
        }

        {
            // PRODUCT STOCK PAGE
            MenuItem nav_product_stock = menuNav.findItem(R.id.nav_product_stock);
            if (loginDetail.getRightsStock().equals("0")) {
                nav_product_stock.setVisible(false);
            }
        }

        {
            // PRODUCT DISCOUNT PAGE
            MenuItem nav_product_discount = menuNav.findItem(R.id.nav_product_discount);
            if (loginDetail.getRightsDiscount().equals("0")) {
                nav_product_discount.setVisible(false);
            }
        }

        {
            // PRODUCT PRICE PAGE
            MenuItem nav_product_price = menuNav.findItem(R.id.nav_product_price);
            if (loginDetail.getRightsPriceLevel().equals("0")) {
                nav_product_price.setVisible(false);
            }
        }

        // NAV GROUP PRODUK
        // If all sub-menu group is hide, hide the menu itself
        MenuItem nav_group_product = menuNav.findItem(R.id.nav_group_product);
        // The product group is hidden only if product, stock, discount and price-level rights are
        // all "0".
        if (loginDetail.getRightsProduct().equals("0") && loginDetail.getRightsStock().equals("0")
                && loginDetail.getRightsDiscount().equals("0") && loginDetail.getRightsPriceLevel().equals("0")) {
            nav_group_product.setVisible(false);
        }

        {
            // CUSTOMER PAGE
            MenuItem nav_contact_customer = menuNav.findItem(R.id.nav_contact_customer);
            if (loginDetail.getRightsCustomer().equals("0")) {
                nav_contact_customer.setVisible(false);
            }
        }
        {
            // SUPPLIER PAGE
            MenuItem nav_contact_supplier = menuNav.findItem(R.id.nav_contact_supplier);
            if (loginDetail.getRightsSupplier().equals("0")) {
                nav_contact_supplier.setVisible(false);
            }
        }

        // NAV GROUP KONTAK
        // If all sub-menu group is hide, hide the menu itself
        MenuItem nav_group_contact = menuNav.findItem(R.id.nav_group_contact);
        // The contact group has only two children, so it hides when both the customer and supplier
        // rights are "0".
        if (loginDetail.getRightsCustomer().equals("0") && loginDetail.getRightsSupplier().equals("0")) {
            nav_group_contact.setVisible(false);
        }

        {
            // NAV GROUP CASHFLOW
            MenuItem nav_group_cashflow = menuNav.findItem(R.id.nav_group_cashflow);
            // Cashflow and report are gated as whole groups, each by a single right, with no
            // per-entry checks.
            if (loginDetail.getRightsCashflow().equals("0")) {
                nav_group_cashflow.setVisible(false);
            }
        }

        {
            // NAV GROUP REPORT
            MenuItem nav_group_report = menuNav.findItem(R.id.nav_group_report);
            if (loginDetail.getRightsReport().equals("0")) {
                nav_group_report.setVisible(false);
            }
        }

        // The start page tests for "1" rather than for "not 0". A sell right of "1" opens Etalase;
        // any other value, including "0", opens Home.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (loginDetail.getRightsSell().equals("1")) {
            // Menuju menu Etalase
            ft.replace(R.id.content, new FragmentEtalase()).commit();
        } else {
            // Menuju menu Home
            ft.replace(R.id.content, new FragmentHome()).commit();
        }

        // Reset on every launch; dialogQuit sets it to true just before the process exits.
        appSettings.saveBoolean("exit", false);

        // download signature.png
        String serverUrl = appSettings.getString("serverUrl", "");
        // Runs only when a server base URL is stored. Paths are appended to it directly, so the
        // base must end with a slash for "signature.png" to form a separate path segment.
        if (!TextUtils.isEmpty(serverUrl)) {
            String fileUrl = serverUrl + "signature.png";
            // Hands the full URL to Downloader.execute and does not wait for a result.
            Downloader downloader = new Downloader(mContext);
            downloader.execute(fileUrl);
        }

        // avatar_logo
        final CircleImageView imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);

        // Set logo
        File sd_main = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!sd_main.exists()) {
            sd_main.mkdir();
        }

        String fname = "logo.png";
        logoFile = new File(sd_main, fname);
        // The avatar keeps its layout default unless a saved logo exists; decodeFile returns null
        // for a file it cannot decode.
        if (logoFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            imgAvatar.setImageBitmap(myBitmap);
        }

        // Tapping the avatar opens ExplorerCrop under the key "logo_image". When the crop
        // finishes, the image is shown at once and copied over logoFile, so the next launch loads
        // it in the block above.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExplorerCrop(mContext).open("logo_image", new OnCropUri() {
                    @Override
                    public void onComplete(Uri uri) {
                        try {
                            // Reads the bitmap through the content resolver for display only; the
                            // file copy on the next lines works separately from this bitmap.
                            Bitmap myBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                            imgAvatar.setImageBitmap(myBitmap);

                            // saveFileFromUri opens uri.getPath() as a plain file path, so the
                            // copy needs a Uri whose path names a readable file. An IOException
                            // from getBitmap skips the copy as well.
                            saveFileFromUri(uri, logoFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Refresh the navigation menu after visibility changes
        updateNavigation(navigationView);
    }

    /**
     * Walks the NavigationView's direct children and, for each ListView, notifies the adapter
     * inside its HeaderViewListAdapter so that visibility changes are redrawn. The casts require
     * that wrapper to hold a BaseAdapter; any other adapter type throws ClassCastException. If no
     * child is a ListView, the loop does nothing.
     */
    private void updateNavigation(NavigationView navigationView) {
        int count = navigationView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = navigationView.getChildAt(i);
            if (child != null && child instanceof ListView) {
                ListView menuView = (ListView) child;
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
                BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
                wrapped.notifyDataSetChanged();
            }
        }

        try {
            NavigationView.class.getDeclaredField("mPresenter").setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does the default back handling
     * run. onKeyDown passes back presses through to this path while the drawer is open.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every selection, including the form-opening items and logout, is stored as "page_id" before
     * it is dispatched. After opening CashOutForm, for example, page_id equals nav_cash_out, so
     * the next back press in onKeyDown returns to the start page instead of asking to quit.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // One transaction is begun per call but committed only in the fragment cases; the form,
        // logout and about cases leave it uncommitted.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        int id = item.getItemId();
        appSettings.saveInteger("page_id", id);

        // An id with no case here still updates page_id and closes the drawer, but changes nothing
        // else.
        switch (id) {
            case R.id.nav_home:
                ft.replace(R.id.content, new FragmentHome()).commit();
                break;

            case R.id.nav_etalase:
                ft.replace(R.id.content, new FragmentEtalase()).commit();
                break;

            case R.id.nav_sell:
                ft.replace(R.id.content, new FragmentTransactionSell()).commit();
                break;

            case R.id.nav_rsell:
                ft.replace(R.id.content, new FragmentTransactionRsell()).commit();
                break;

            case R.id.nav_buy:
                ft.replace(R.id.content, new FragmentTransactionBuy()).commit();
                break;

            case R.id.nav_rbuy:
                ft.replace(R.id.content, new FragmentTransactionRbuy()).commit();
                break;

            // Form cases open a form via open() and leave the current content fragment in place.
            case R.id.nav_cash_out:
                new CashOutForm(mContext).open();
                break;

            case R.id.nav_cash_out_shipping:
                new CashOutShippingForm(mContext).open();
                break;

            case R.id.nav_cash_in:
                new CashInForm(mContext).open();
                break;

            case R.id.nav_cash_hutang:
                ft.replace(R.id.content, new FragmentHutang()).commit();
                break;

            case R.id.nav_cash_piutang:
                ft.replace(R.id.content, new FragmentPiutang()).commit();
                break;

            case R.id.nav_product_category:
                ft.replace(R.id.content, new FragmentCategory()).commit();
                break;

            case R.id.nav_product_data:
                ft.replace(R.id.content, new FragmentProduct()).commit();
                break;

            case R.id.nav_product_stock:
                ft.replace(R.id.content, new FragmentStock()).commit();
                break;

            case R.id.nav_product_discount:
                ft.replace(R.id.content, new FragmentDiscount()).commit();
                break;

            case R.id.nav_product_price:
                ft.replace(R.id.content, new FragmentPrice()).commit();
                break;

            case R.id.nav_contact_customer:
                ft.replace(R.id.content, new FragmentCustomer()).commit();
                break;

            case R.id.nav_contact_supplier:
                ft.replace(R.id.content, new FragmentSupplier()).commit();
                break;

            case R.id.nav_financial_cashbox:
                ft.replace(R.id.content, new FragmentCashbox()).commit();
                break;

            case R.id.nav_financial_cashflow:
                ft.replace(R.id.content, new FragmentCashflow()).commit();
                break;

            case R.id.nav_cash_add:
                new CashflowAddForm(mContext).open();
                break;

            case R.id.nav_cash_reduce:
                new CashflowReduceForm(mContext).open();
                break;

            case R.id.nav_cash_transfer:
                new CashflowTransferForm(mContext).open();
                break;

            case R.id.nav_report_day:
                ft.replace(R.id.content, new FragmentReportDay()).commit();
                break;

            case R.id.nav_report_month:
                ft.replace(R.id.content, new FragmentReportMonth()).commit();
                break;

            case R.id.nav_report_year:
                ft.replace(R.id.content, new FragmentReportYear()).commit();
                break;

            case R.id.nav_report_balance:
                ft.replace(R.id.content, new FragmentReportBalance()).commit();
                break;

            // Logout happens only after the confirm dialog's yes; see logout.
            case R.id.nav_config_logout:
                logout();
                break;

            case R.id.nav_config_about:
                new AboutForm(mContext).open();
                break;
        }

        // The drawer closes after every selection. Returning true lets the NavigationView mark the
        // item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * getSupportActionBar is non-null here only because onCreate installed the toolbar with
     * setSupportActionBar first.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * On Home or Etalase, back asks whether to quit. On any other page it returns to the start
     * page chosen by the same sell-right rule as onCreate, and it stores that page's id. Example:
     * from nav_product_data with sell "1", the first back opens Etalase and sets page_id to
     * nav_etalase, and the second back opens the quit dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the first key-down of the back key is acted on, so holding it does not open several
        // quit dialogs or replace the fragment repeatedly. While the drawer is open, back goes to
        // super.onKeyDown so that onBackPressed closes the drawer.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            // Defaults to 0 when nothing has been stored. That matches neither start page, so the
            // first back press navigates to the start page.
            int page_id = appSettings.getInteger("page_id", 0);
            if (page_id == R.id.nav_home) {
                dialogQuit();
            } else if (page_id == R.id.nav_etalase) {
                dialogQuit();
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (loginDetail.getRightsSell().equals("1")) {
                    // Menuju menu Etalase
                    ft.replace(R.id.content, new FragmentEtalase()).commit();
                    // Storing the new id and updating the checked item together keeps the drawer
                    // highlight and the next back press consistent with the fragment on screen.
                    appSettings.saveInteger("page_id", R.id.nav_etalase);
                    navigationView.setCheckedItem(R.id.nav_etalase);
                } else {
                    // Menuju menu Home
                    ft.replace(R.id.content, new FragmentHome()).commit();
                    appSettings.saveInteger("page_id", R.id.nav_home);
                    navigationView.setCheckedItem(R.id.nav_home);
                }

                // Refreshes the menu views after the checked item changes.
                updateNavigation(navigationView);
            }

            handled = true;
        } else {
            // Repeated back events, back while the drawer is open, and every other key use the
            // default handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * On yes, the "exit" flag is stored as true, the activity finishes, and System.exit(0) ends
     * the whole process. No code after that call runs. On no, this class does nothing further.
     */
    public void dialogQuit() {

        new Confirm(mContext).open("Apakah ingin keluar aplikasi?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                appSettings.saveBoolean("exit", true);
                finish();
                System.exit(0);
            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Confirming does something only when a server URL is stored; otherwise onYes ends without a
     * request. The POST to account/logout/ carries empty params. A "status" of "OK" clears the
     * stored session and credentials and finishes the activity. Any other status, unparsable JSON
     * or HTTP failure leaves the operator on this screen.
     */
    private void logout() {
        new Confirm(mContext).open("Yakin ingin LOGOUT?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                String serverUrl = appSettings.getString("serverUrl", "");
                if (!TextUtils.isEmpty(serverUrl)) {
                    // The loading indicator is shown in onStart and hidden in both onSuccess and
                    // onFailure, so it is dismissed on either outcome.
                    final Loading loading = new Loading(mContext);
                    AsyncHttpClient myClient = new AsyncHttpClient();

                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                    RequestParams params = new RequestParams();

                    myClient.post(serverUrl + "account/logout/", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            loading.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // called when response HTTP status is "200 OK"
                            loading.hide();

                            // Decodes the body with the platform default charset before parsing it
                            // as JSON.
                            String responseStr = new String(response);

                            JSONObject object;
                            try {
                                object = new JSONObject(responseStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not a JSON object stops here and leaves the
                                // session untouched.
                                return;
                            }

                            try {

                                // getString throws JSONException when "status" is missing; the
                                // empty catch below then leaves everything unchanged.
                                if (object.getString("status").equals("OK")) {
                                    // "false" is the no-session marker read at the top of
                                    // onCreate. The account and operator credential keys are set
                                    // to empty strings.
                                    appSettings.saveString("login_detail", "false");
                                    appSettings.saveString("account_email", "");
                                    appSettings.saveString("account_password", "");
                                    appSettings.saveString("operator_username", "");
                                    appSettings.saveString("operator_password", "");
                                    finish();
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

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Runs each time the drawer opens and shows no progress indicator. Only a JSON reply whose
     * "status" is exactly "OFF" marks the session as ended and finishes the activity. Any other
     * status, a parse error or an HTTP failure leaves the screen as it is.
     */
    private void loginCheck() {
        String serverUrl = appSettings.getString("serverUrl", "");
        if (!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

            RequestParams params = new RequestParams();

            myClient.post(serverUrl + "account/login_check/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"
                    String responseStr = new String(response);
                    // The raw response body is written to the log at error level under the tag
                    // "ERROR".
                    Log.e("ERROR", responseStr);

                    JSONObject object;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {

                        if (object.getString("status").equals("OFF")) {
                            // Only login_detail is reset here; the stored credential keys that
                            // logout clears are left as they are.
                            appSettings.saveString("login_detail", "false");
                            finish();
                        }

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        }
    }

    /**
     * Copies the file at sourceuri.getPath() to fileDestination, overwriting it because append is
     * false. fileOut is set only in the finally block, after both close calls complete. The caller
     * in onCreate ignores the returned File.
     */
    private File saveFileFromUri(Uri sourceuri, String fileDestination) {
        File fileOut = null;

        String sourceFilename = sourceuri.getPath();

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            bos = new BufferedOutputStream(new FileOutputStream(fileDestination, false));
            // Copies through a 1024-byte buffer. For a 2500-byte source, read returns 1024, 1024
            // and 452, and then -1 ends the loop; only len bytes of each read are written.
            byte[] buf = new byte[1024];
            int len = bis.read(buf);
            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }
        } catch (IOException e) {
        } finally {
            try {
                // The input stream is closed before the output stream. Closing the
                // BufferedOutputStream flushes its last buffered bytes to the destination file.
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                fileOut = new File(fileDestination);
            } catch (IOException e) {

            }
        }

        return fileOut;
    }
}

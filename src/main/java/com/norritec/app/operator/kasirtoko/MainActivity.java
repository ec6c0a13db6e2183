/*
 * Launcher screen for an operator app that finds a server on the local Wi-Fi, signs in through it,
 * and exports the current transaction. onCreate first checks that this is the task root and that
 * storage and camera permissions are granted, then wires the UI. searchServer broadcasts "GetIP"
 * over UDP every 500 ms. The UDP callback takes the first reply from another host, saves serverUrl
 * and serverHost in AppSettings and calls getLoginDetail, which opens PosActivity once the server
 * reports a login. The serverReady flag is shared by the UDP callback, the polling runnable and
 * onResume. An AppMessageReceiver routes export requests to the share, xls and pdf methods, which
 * read the "login_detail", "transaction" and "carts" JSON strings from AppSettings.
 */
package com.norritec.app.operator.kasirtoko;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.controller.AboutForm;
import com.norritec.app.operator.kasirtoko.controller.LoginOperatorForm;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.app.operator.kasirtoko.pdf.PdfCreator;
import com.norritec.app.operator.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myudp.UDP;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connection state between the UDP listener, the main-thread handler and the lifecycle
 * callbacks; all of them run on the main thread except where a library delivers its callbacks
 * elsewhere.
 */
public class MainActivity extends Activity {
    AppSettings appSettings;
    Context mContext;

    /**
     * Column width passed to receiptText; 32 matches the 32-character "=" separator lines that
     * receiptText prints.
     */
    int printDigit = 32;
    /**
     * Set true by the first valid UDP reply. That stops the polling runnable and lets onResume
     * call getLoginDetail again; searchServer resets it to false before each new search.
     */
    boolean serverReady = false;
    /**
     * Listener and broadcaster on port 6767, closed in onDestroy and exitApplication.
     */
    UDP udp;
    /**
     * Runs the 500 ms polling runnable on the main thread; onDestroy clears every pending post
     * through removeCallbacksAndMessages(null).
     */
    final Handler mHandler = new Handler();
    /**
     * Progress dialog shown while the search runs; it is dismissed at the 20th polling tick, on a
     * found server, or by getLoginDetail on a successful login.
     */
    ProgressDialog loadingCheckServer = null;
    /**
     * Polling ticks since the last searchServer call; the thresholds 20 and 31 are checked against
     * it.
     */
    int connectingCount = 0;
    /**
     * This device's Wi-Fi address, used to ignore its own broadcasts; "_" is only the value held
     * until onCreate reads the real address.
     */
    String myIPAddress = "_";
    Button buttonOperatorLogin;
    AppMessageReceiver appMessageReceiver;
    /**
     * Created lazily by keepScreen the first time it is asked to keep the screen on.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Request codes handed to requestPermissions, one for each permission request.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;

    /**
     * Sets up the screen only on the first launch into a task and only with permissions granted;
     * otherwise it finishes at once, and in those cases appSettings stays null, which onDestroy
     * checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // A second instance started into an existing task is closed here, so only the root
        // instance runs the UDP search and the message receiver.
        if (!isTaskRoot()){
            finish();
            return;
        }

        // Both storage and camera must be granted before anything below runs; on API levels below
        // 23 isPermissionGranted always returns true.
        if(isPermissionGranted()){

            // The same AppSettings instance is read and written by every handler below and by the
            // export methods.
            appSettings = new AppSettings(mContext);

            setContentView(R.layout.web_main_activity);

            final TextView txtAppTitle = (TextView) findViewById(R.id.txtAppTitle);
            txtAppTitle.setText("Operator Portable");

            final TextView txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
            txtPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page opens in WebActivity; the timestamp query parameter makes every
                    // request URL different.
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    String url = "http://vendor.example/kasirtoko_portable_privacy.txt?ts="+TimeFunc.getTimestamp();
                    intent.putExtra("openURL", url);
                    startActivity(intent);
                }
            });

            final CheckBox checkBoxPrivacy = (CheckBox) findViewById(R.id.checkBoxPrivacy);
            // The privacy checkbox state is stored under "privacy_status"; the login button, the
            // UDP callback and onResume all read it back before any login attempt.
            boolean privacy_status_setting = appSettings.getBoolean("privacy_status", false);
            checkBoxPrivacy.setChecked(privacy_status_setting);
            checkBoxPrivacy.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    appSettings.saveBoolean("privacy_status", b);
                }
            });

            // A single popup instance is reused; its items are rebuilt on every click.
            final MyPopup myPopupConfig = new MyPopup(mContext);
            myPopupConfig.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                @Override
                public void onItemClick(MyPopup source, int pos, int actionId) {
                    MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                    // Items are told apart by the string value given when they were added, here
                    // "configAbout".
                    if(myPopupItem.getValue().equals("configAbout")){
                        AboutForm aboutForm = new AboutForm(mContext);
                        aboutForm.open();
                    }
                }
            });

            final ImageButton buttonConfig = (ImageButton) findViewById(R.id.buttonConfig);
            buttonConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing first stops a second "About" entry from being added on each later
                    // click.
                    myPopupConfig.clear();
                    MyPopupItem configAbout = new MyPopupItem(0, "configAbout", "About");
                    myPopupConfig.addMyPopupItem(configAbout);
                    myPopupConfig.show(view);
                }
            });

            buttonOperatorLogin = (Button) findViewById(R.id.buttonOperatorLogin);
            buttonOperatorLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean privacy_status = appSettings.getBoolean("privacy_status", false);
                    // Login stays blocked until the privacy box has been checked; a long toast is
                    // shown instead.
                    if(!privacy_status){
                        Toast.makeText(mContext, "Silahkan setujui Kebijakan Privasi terlebih dahulu", Toast.LENGTH_LONG).show();
                    }else {
                        LoginOperatorForm loginOperatorForm = new LoginOperatorForm(mContext);
                        loginOperatorForm.open(new LoginOperatorForm.OnLogin() {
                            @Override
                            public void onSuccess(LoginDetail loginDetail) {
                                // After a successful login through the form, the POS screen opens
                                // on top of this one.
                                Intent intent = new Intent(mContext, PosActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                }
            });

            appMessageReceiver = new AppMessageReceiver(mContext);
            // Each message is matched on both its type and the name "TRANSACTION"; the five type
            // values map one to one onto the export methods below, and any other pair is ignored.
            appMessageReceiver.open(new OnMessage() {
                @Override
                public void OnMessage(AppMessage appMessage) {
                    if(appMessage.getType().equals("SHARE") && appMessage.getName().equals("TRANSACTION")){
                        transactionShare();
                    }
                    if(appMessage.getType().equals("EMAIL_XLS") && appMessage.getName().equals("TRANSACTION")){
                        transactionEmailExcel();
                    }
                    if(appMessage.getType().equals("XLS") && appMessage.getName().equals("TRANSACTION")){
                        transactionExcel();
                    }
                    if(appMessage.getType().equals("EMAIL_PDF") && appMessage.getName().equals("TRANSACTION")){
                        transactionEmailPdf();
                    }
                    if(appMessage.getType().equals("PDF") && appMessage.getName().equals("TRANSACTION")){
                        transactionPdf();
                    }
                }
            });

            // The login button stays hidden until a server answers the UDP search.
            buttonOperatorLogin.setVisibility(View.GONE);
            udp = new UDP(mContext, 6767);
            // Read now as well as in searchServer, because replies can arrive before the first
            // search starts.
            myIPAddress = udp.getWifiIpAddress();
            udp.onDataReceived(new UDP.OnDataReceived() {

                @Override
                public void OnMessage(String IPAddress, String message) {
                   // Broadcasts can come back to the sending device, so packets from this device's
                   // own address are dropped.
                   if(!IPAddress.equals(myIPAddress)){
                       if(message.equals("KasirToko")){
                           // Only the first matching reply is acted on; later replies are ignored
                           // until searchServer sets serverReady back to false.
                           if(!serverReady) {
                               serverReady = true;
                               String serverUrl = "http://"+IPAddress+":7575/";
                               appSettings.saveString("serverUrl", serverUrl);
                               appSettings.saveString("serverHost", IPAddress);

                               boolean privacy_status = appSettings.getBoolean("privacy_status", false);
                               if(privacy_status) {
                                   // With the privacy box already checked, the stored server
                                   // session is queried right away, which can skip the login form
                                   // entirely.
                                   getLoginDetail();
                               }

                               buttonOperatorLogin.setVisibility(View.VISIBLE);
                           }
                       }
                   }
                }
            });

            // The About form opens once, on the first launch, and the flag is saved before it
            // opens.
            boolean open_op_tutorial = appSettings.getBoolean("open_op_tutorial", false);
            if(!open_op_tutorial){
                appSettings.saveBoolean("open_op_tutorial", true);
                AboutForm aboutForm = new AboutForm(mContext);
                aboutForm.open();
            }

            // When the stored "exit" flag is true, no search runs and the login button stays
            // hidden; onResume clears the flag and closes the app.
            boolean exit = appSettings.getBoolean("exit", false);
            if(exit){
                buttonOperatorLogin.setVisibility(View.GONE);
            }else {
                searchServer();
            }

            // The version check only runs when some network is connected or connecting.
            if(isOnline(mContext)) {
                checkUpdate();
            }


        }else{
            // Permission requests are started and the activity finishes right away, so a grant
            // only takes effect on the next launch.
            openPermission();
            finish();
        }
    }

    /**
     * Posts an empty form to "account/account_detail/" on the found server. A "login_detail" value
     * other than the string "false" is stored and opens PosActivity; "false" is stored as is and
     * shows the login button. Parse errors and request failures change nothing.
     */
    private void getLoginDetail(){
        String serverUrl = appSettings.getString("serverUrl", "");
        // An empty serverUrl means no server has answered yet, so no request is sent.
        if(!TextUtils.isEmpty(serverUrl)) {
            AsyncHttpClient myClient = new AsyncHttpClient();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            RequestParams params = new RequestParams();
            myClient.post(serverUrl + "account/account_detail/", params,  new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The body is decoded with the platform default charset before JSON parsing.
                    String responseStr = new String(response);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        String login_detail = object.getString("login_detail");
                        // "false" is the server's no-login marker. The same literal is used as the
                        // stored default that transactionShare and transactionSaveExcel compare
                        // against.
                        if(!login_detail.equals("false")) {
                            if (loadingCheckServer != null) {
                                loadingCheckServer.dismiss();
                            }

                            LoginDetail loginDetail = new LoginDetail(login_detail);
                            // The value is stored in the form LoginDetail.getString produces, not
                            // as the raw response.
                            appSettings.saveString("login_detail", loginDetail.getString());

                            Intent intent = new Intent(mContext, PosActivity.class);
                            startActivity(intent);
                        }else{
                            appSettings.saveString("login_detail", "false");
                            buttonOperatorLogin.setVisibility(View.VISIBLE);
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
     * Needs permissions and an active Wi-Fi or wlan interface. It resets the search state and
     * posts a runnable that broadcasts "GetIP" every 500 ms until a server answers or the tick
     * limit is reached.
     */
    private void searchServer(){

        if(isPermissionGranted()) {

            if (isWifiConnected()) {

                // Clearing serverReady lets the UDP callback accept a new reply, and the counter
                // restarts the time limit.
                serverReady = false;
                connectingCount = 0;
                myIPAddress = udp.getWifiIpAddress();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tick trace: the first run is at 500 ms. Ticks 1 to 30 each broadcast and
                        // repost. Tick 20 (about 10 s) shows the not-found toast and closes the
                        // dialog but keeps broadcasting. Tick 31 fails the < 31 check and stops.
                        if (!serverReady) {
                            connectingCount++;
                            if (connectingCount == 20) {
                                Toast.makeText(mContext, "KasirToko Portable tidak ditemukan dijaringan WIFI Tethering", Toast.LENGTH_LONG).show();
                                if(loadingCheckServer!=null) {
                                    loadingCheckServer.dismiss();
                                }
                            }
                            if (connectingCount == 30) {

                            }
                            if (connectingCount < 31) {

                                udp.broadcast("GetIP");
                                mHandler.postDelayed(this, 500);

                            }
                        }else{
                            // Once a server is found, the next tick closes the dialog and does not
                            // repost, which ends the loop.
                            loadingCheckServer.dismiss();
                        }
                    }
                }, 500);


                // Shown after the runnable is posted; that is enough because the first tick runs
                // only 500 ms later on the same thread. It is indeterminate and not cancelable.
                loadingCheckServer = ProgressDialog.show(mContext, "Koneksi ke KasirToko Portable", "Pastikan HP ini terkoneksi ke WIFI Tethering dan HP yang dijadikan Tethering menjalankan aplikasi KasirToko Portable", true, false);
            } else {
                // Without Wi-Fi no search starts, so the login button stays hidden until the
                // activity is created again.
                Toast.makeText(mContext, "Android anda tidak terkoneksi ke WIFI", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts to the version endpoint and compares its integer "version" with the built-in code 31.
     * For example, 32 gives 31 < 32, so a short toast is shown and getAppDownloadLink runs; 31 or
     * lower does nothing.
     */
    private void checkUpdate(){
        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        myClient.post("http://vendor.example/portable/app_op_version/", params,  new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = new String(response);
                JSONObject object = null;
                try {
                    object = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    int version = object.getInt("version");
                    int app_version_code = 31;
                    if(app_version_code < version ) {
                        Toast.makeText(mContext, "Aplikasi update terbaru telah tersedia, silahkan download di playstore", Toast.LENGTH_SHORT).show();
                        getAppDownloadLink();
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Reads two independent fields from the reply; each sits in its own try, so a missing
     * "package" key does not stop "url" from being handled, and both can open screens.
     */
    private void getAppDownloadLink(){
        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        myClient.post("http://vendor.example/portable/app_op_download_link/", params,  new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = new String(response);
                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    String packageName = responseJson.getString("package");
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            // A market: details URI is tried first; if no app handles it, the same
                            // package opens as a store web page.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                } catch (JSONException e) {
                }

                try {
                    String urlLink = responseJson.getString("url");
                    // Any value containing "http" opens in a browser; other values are ignored.
                    if (urlLink.contains("http")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
                        mContext.startActivity(browserIntent);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Rebuilds the last transaction from AppSettings and shares it as plain text through a
     * chooser; nothing is shared when no carts are stored.
     */
    public void transactionShare() {

        // An empty LoginDetail is kept when the stored value is the "false" marker, so the store
        // lines in the text are whatever the empty object returns.
        LoginDetail loginDetail = new LoginDetail();
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        Transaction transaction = new Transaction();
        // The default is the string form of a new Transaction, so a missing key still parses into
        // an empty transaction.
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);

        LinkedList<Cart> cartList = new LinkedList<Cart>();
        // If the array is malformed, the JSONException leaves cartList with only the carts parsed
        // before the failure.
        try {
            String cartArrayStr = appSettings.getString("carts", "[]");
            JSONArray cartArray = new JSONArray(cartArrayStr);
            cartList.clear();
            if (cartArray.length() > 0) {
                for (int i = 0; i < cartArray.length(); i++) {
                    String cartStr = cartArray.getString(i);
                    Cart cart = new Cart(cartStr);
                    cartList.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cartList.size() > 0) {
            String text = receiptText(loginDetail, transaction, cartList, printDigit);
            // Adds one centered blank line at the end of the shared text.
            text += PrintUtils.center(" ", printDigit) + "\n";

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "NOTA");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            mContext.startActivity(Intent.createChooser(intent, "SHARE"));
        }
    }

    /** The receipt's lines in printDigit columns: store, number, date, parties, the carts and the totals. */
    public static String receiptText(LoginDetail loginDetail, Transaction transaction, LinkedList<Cart> cartList, int printDigit) {
        // Header lines come first; the Customer and Supplier lines are added only when those names
        // are non-empty.
        String text = "";
        text += PrintUtils.center(loginDetail.getStoreName(), printDigit) + "\n";
        text += PrintUtils.center(loginDetail.getStoreAddress(), printDigit) + "\n";
        text += PrintUtils.center(loginDetail.getStorePhone(), printDigit) + "\n";
        text += PrintUtils.leftRight("NOMOR", transaction.getNumber(), printDigit) + "\n";
        text += PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), printDigit) + "\n";
        if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
            text += PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), printDigit) + "\n";
        }
        if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
            text += PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), printDigit) + "\n";
        }
        text += PrintUtils.center("================================", printDigit) + "\n";

        // With no carts, the text ends after the header and the first separator line.
        if (cartList.size() > 0) {
            double transactionAmount = 0;
            for (int i = 0; i < cartList.size(); i++) {
                Cart cart = cartList.get(i);
                String cartNote = "";
                if (!TextUtils.isEmpty(cart.getNote())) {
                    cartNote = " " + cart.getNote();
                }
                String cartDiscount = "";
                if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                    cartDiscount = " " + cart.getDiscountInfo();
                }
                text += cart.getProductName() + cartNote + cartDiscount + "\n";
                // SELL and RSELL carts are priced with the sale price and sale value, BUY and RBUY
                // with the base price and base value; any other type prints only its name line.
                if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                    text += PrintUtils.leftRight(StringFunc.toStr(cart.getAmount(), 2) + cart.getProductUnit() + " X " + StringFunc.toStrUSD(cart.getProductSalePrice()), StringFunc.toStrUSD(cart.getSaleValue()), printDigit) + "\n";
                }
                if (cart.getType().equals("BUY") || cart.getType().equals("RBUY")) {
                    text += PrintUtils.leftRight(StringFunc.toStr(cart.getAmount(), 2) + cart.getProductUnit() + " X " + StringFunc.toStrUSD(cart.getProductBasePrice()), StringFunc.toStrUSD(cart.getBaseValue()), printDigit) + "\n";
                }
                // Adds up quantities, not money; for carts of 2 and 1.5 units the ITEM line shows
                // 3.5 as formatted by StringFunc.toStr(…, 2).
                transactionAmount = StringFunc.diTambah(transactionAmount, cart.getAmount());
            }
            text += PrintUtils.center("================================", printDigit) + "\n";
            text += PrintUtils.leftRight("ITEM", StringFunc.toStr(transactionAmount, 2), printDigit) + "\n";

            // If tax, shipping or discount is positive, TOTAL shows getValue and the final
            // getTotal comes later as JUMLAH TOTAL; otherwise TOTAL is getTotal and no JUMLAH
            // TOTAL line is printed.
            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                text += PrintUtils.leftRight("TOTAL", StringFunc.toStrUSD(transaction.getValue()), printDigit) + "\n";
            } else {
                text += PrintUtils.leftRight("TOTAL", StringFunc.toStrUSD(transaction.getTotal()), printDigit) + "\n";
            }

            if (transaction.getDiscountValue() > 0) {
                // Discount values below 100 get a percent label, for example 10 prints "DISKON
                // 10%". Values of 100 or more print just "DISKON"; both lines show
                // getDiscountPrice.
                if (transaction.getDiscountValue() < 100) {
                    text += PrintUtils.leftRight("DISKON " + StringFunc.toStr(transaction.getDiscountValue()) + "%", StringFunc.toStrUSD(transaction.getDiscountPrice()), printDigit) + "\n";
                } else {
                    text += PrintUtils.leftRight("DISKON", StringFunc.toStrUSD(transaction.getDiscountPrice()), printDigit) + "\n";
                }
            }

            if (transaction.getTaxPercent() > 0) {
                text += PrintUtils.leftRight("PAJAK", StringFunc.toStrUSD(transaction.getTaxValue()), printDigit) + "\n";
            }
            if (transaction.getShippingCost() > 0) {
                text += PrintUtils.leftRight("PENGIRIMAN", StringFunc.toStrUSD(transaction.getShippingCost()), printDigit) + "\n";
            }

            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                text += PrintUtils.center("================================", printDigit) + "\n";
                text += PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toStrUSD(transaction.getTotal()), printDigit) + "\n";
            }

            // Cash lines appear only for SELL and BUY with a positive cash payment. A negative
            // cash-back is printed as KEKURANGAN with its value as stored.
            if ((transaction.getType().equals("SELL") || transaction.getType().equals("BUY") ) && transaction.getCashPay() > 0) {
                text += PrintUtils.leftRight("TUNAI", StringFunc.toStrUSD(transaction.getCashPay()), printDigit) + "\n";
                if (transaction.getCashBack() >= 0) {
                    text += PrintUtils.leftRight("KEMBALI", StringFunc.toStrUSD(transaction.getCashBack()), printDigit) + "\n";
                } else {
                    text += PrintUtils.leftRight("KEKURANGAN", StringFunc.toStrUSD(transaction.getCashBack()), printDigit) + "\n";
                }
            }

            text += PrintUtils.center("================================", printDigit) + "\n";
        }
        return text;
    }

    /**
     * Writes the stored transaction to TRANSAKSI_<number>.xls in the "excel" folder under the app
     * directory, then tries to open it; the toast with the path appears whenever the save
     * succeeded, even if no viewer app was found.
     */
    private void transactionExcel() {
        Transaction transaction = new Transaction();
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);

        String fileName = "TRANSAKSI_"+transaction.getNumber()+".xls";

        AppDir myAppDir = new AppDir("KasirToko");
        // The root folder is created before the subfolder, because mkdir creates one level only.
        if(!myAppDir.rootDir().exists()){
            myAppDir.rootDir().mkdir();
        }

        if(!myAppDir.dir("excel").exists()){
            myAppDir.dir("excel").mkdir();
        }
        File export_dir = myAppDir.dir("excel");

        File fileXLS = new File(export_dir, fileName);

        boolean saving_status =  transactionSaveExcel(fileXLS);
        if(saving_status){

            Uri path = Uri.fromFile(fileXLS);
            Intent openintent = new Intent(Intent.ACTION_VIEW);
            openintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openintent.setDataAndType(path, "application/vnd.ms-excel");
            // Without an app that views this MIME type the exception is ignored and only the toast
            // follows.
            try {
                startActivity(openintent);
            } catch (ActivityNotFoundException e) {
            }

            Toast.makeText(mContext,"File excel telah disimpan ke "+fileXLS.getAbsolutePath(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the same xls file as transactionExcel and offers it as an email attachment, addressed
     * to the transaction's shipping email.
     */
    private void transactionEmailExcel() {
        Transaction transaction = new Transaction();
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);

        String fileName = "TRANSAKSI_"+transaction.getNumber()+".xls";

        AppDir myAppDir = new AppDir("KasirToko");
        if(!myAppDir.rootDir().exists()){
            myAppDir.rootDir().mkdir();
        }

        if(!myAppDir.dir("excel").exists()){
            myAppDir.dir("excel").mkdir();
        }
        File export_dir = myAppDir.dir("excel");

        File fileXLS = new File(export_dir, fileName);

        boolean saving_status =  transactionSaveExcel(fileXLS);
        if(saving_status) {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {transaction.getShippingEmail()};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            // The attachment is passed as a file: URI built from the absolute path.
            Uri uri = Uri.parse("file://" + fileXLS.getAbsolutePath());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TRANSAKSI_" + transaction.getNumber());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");
            startActivity(Intent.createChooser(emailIntent, "Kirim email..."));
        }
    }
    /**
     * Builds a one-sheet .xls from the login detail, transaction and carts it reads from
     * AppSettings, and returns true only when the workbook was fully written to fileXLS. Columns 0
     * to 5 hold number, code, description, quantity, price and total.
     */
    public boolean transactionSaveExcel(File fileXLS){
        boolean success = false;

        LoginDetail loginDetail = new LoginDetail();
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        Transaction transaction = new Transaction();
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);


        // Create an .xls workbook
        Workbook wb = new HSSFWorkbook();

        CellStyle headerStyleLeft = wb.createCellStyle();
        // Both header styles share a solid fill and medium borders; they differ only in alignment.
        headerStyleLeft.setFillForegroundColor((short) 50);
        headerStyleLeft.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headerStyleLeft.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        headerStyleLeft.setBorderTop(CellStyle.BORDER_MEDIUM);
        headerStyleLeft.setBorderRight(CellStyle.BORDER_MEDIUM);
        headerStyleLeft.setBorderBottom(CellStyle.BORDER_MEDIUM);
        headerStyleLeft.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle headerStyleCenter = wb.createCellStyle();
        headerStyleCenter.setFillForegroundColor((short) 50);
        headerStyleCenter.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headerStyleCenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        headerStyleCenter.setAlignment(CellStyle.ALIGN_CENTER);
        headerStyleCenter.setBorderTop(CellStyle.BORDER_MEDIUM);
        headerStyleCenter.setBorderRight(CellStyle.BORDER_MEDIUM);
        headerStyleCenter.setBorderBottom(CellStyle.BORDER_MEDIUM);
        headerStyleCenter.setBorderLeft(CellStyle.BORDER_MEDIUM);

        // The three unbordered styles are used for the letterhead, the recipient block and the
        // footer.
        CellStyle cellStyleHeaderCenter = wb.createCellStyle();
        cellStyleHeaderCenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyleHeaderCenter.setAlignment(CellStyle.ALIGN_CENTER);

        CellStyle cellStyleHeaderLeft = wb.createCellStyle();
        cellStyleHeaderLeft.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyleHeaderLeft.setAlignment(CellStyle.ALIGN_LEFT);

        CellStyle cellStyleHeaderRight = wb.createCellStyle();
        cellStyleHeaderRight.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyleHeaderRight.setAlignment(CellStyle.ALIGN_RIGHT);

        Sheet sheet = wb.createSheet("TRANSAKSI");

        Row rowHeader1 = sheet.createRow(0);
        Cell c = rowHeader1.createCell(0);
        c.setCellValue(loginDetail.getStoreName());
        c.setCellStyle(cellStyleHeaderCenter);
        // Rows 0 to 2 hold the store name, address and phone, each merged across all six columns;
        // row 3 is a blank spacer.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));//first row (0-based), last row  (0-based), first column (0-based), last column  (0-based)

        Row rowHeader2 = sheet.createRow(1);
        c = rowHeader2.createCell(0);
        c.setCellValue(loginDetail.getStoreAddress());
        c.setCellStyle(cellStyleHeaderCenter);
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 5));

        Row rowHeader3 = sheet.createRow(2);
        c = rowHeader3.createCell(0);
        c.setCellValue(loginDetail.getStorePhone());
        c.setCellStyle(cellStyleHeaderCenter);
        sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 5));

        Row rowHeaderEmpty = sheet.createRow(3);
        c = rowHeaderEmpty.createCell(0);
        c.setCellValue(" ");
        c.setCellStyle(cellStyleHeaderCenter);
        sheet.addMergedRegion(new CellRangeAddress(3, 3, 0, 5));

        Row rowHeader4 = sheet.createRow(4);
        c = rowHeader4.createCell(0);
        // The title depends on the transaction type; a type matching none of the four leaves the
        // cell blank.
        if(transaction.getType().equals("SELL"))c.setCellValue("INVOICE");
        if(transaction.getType().equals("BUY"))c.setCellValue("PURCHASE ORDER");
        if(transaction.getType().equals("RSELL") || transaction.getType().equals("RBUY"))c.setCellValue("SURAT RETUR");
        c.setCellStyle(cellStyleHeaderCenter);
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 0, 5));

        Row rowHeader5 = sheet.createRow(5);
        c = rowHeader5.createCell(0);
        // RSELL and any other type not listed get "Alamat" instead of "Kepada :".
        if(transaction.getType().equals("SELL") || transaction.getType().equals("BUY")|| transaction.getType().equals("RBUY")){
            c.setCellValue("Kepada :");
        }else{
            c.setCellValue("Alamat");
        }
        c.setCellStyle(cellStyleHeaderLeft);
        c = rowHeader5.createCell(4);
        c.setCellValue("ID");
        c.setCellStyle(cellStyleHeaderRight);
        c = rowHeader5.createCell(5);
        c.setCellValue(transaction.getUxid());
        c.setCellStyle(cellStyleHeaderRight);
        // Rows 5 to 9 merge columns 0 to 2 for the recipient lines, while columns 4 and 5 hold
        // label and value pairs (ID, Nomor, Tanggal, Terms).
        sheet.addMergedRegion(new CellRangeAddress(5, 5, 0, 2));

        Row rowHeader6 = sheet.createRow(6);
        c = rowHeader6.createCell(0);
        c.setCellValue(transaction.getShippingRealname()+ " " + transaction.getShippingCompany());
        c.setCellStyle(cellStyleHeaderLeft);
        c = rowHeader6.createCell(4);
        c.setCellValue("Nomor");
        c.setCellStyle(cellStyleHeaderRight);
        c = rowHeader6.createCell(5);
        c.setCellValue(transaction.getNumber());
        c.setCellStyle(cellStyleHeaderRight);
        sheet.addMergedRegion(new CellRangeAddress(6, 6, 0, 2));

        Row rowHeader7 = sheet.createRow(7);
        c = rowHeader7.createCell(0);
        c.setCellValue(transaction.getShippingAddress1());
        c.setCellStyle(cellStyleHeaderLeft);
        c = rowHeader7.createCell(4);
        c.setCellValue("Tanggal");
        c.setCellStyle(cellStyleHeaderRight);
        c = rowHeader7.createCell(5);
        c.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
        c.setCellStyle(cellStyleHeaderRight);
        sheet.addMergedRegion(new CellRangeAddress(7, 7, 0, 2));

        Row rowHeader8 = sheet.createRow(8);
        c = rowHeader8.createCell(0);
        c.setCellValue(transaction.getShippingAddress2());
        c.setCellStyle(cellStyleHeaderLeft);
        c = rowHeader8.createCell(4);
        c.setCellValue("Terms");
        c.setCellStyle(cellStyleHeaderRight);
        c = rowHeader8.createCell(5);
        c.setCellValue(transaction.getTerms());
        c.setCellStyle(cellStyleHeaderRight);
        sheet.addMergedRegion(new CellRangeAddress(8, 8, 0, 2));

        Row rowHeader9 = sheet.createRow(9);
        c = rowHeader9.createCell(0);
        c.setCellValue(transaction.getShippingAddress3());
        c.setCellStyle(cellStyleHeaderLeft);
        sheet.addMergedRegion(new CellRangeAddress(9, 9, 0, 2));

        // End Header

        Row row = sheet.createRow(10);
        // Row 10 is the item table header; item rows start at row 11.
        c = row.createCell(0);
        c.setCellValue("NO");
        c.setCellStyle(headerStyleCenter);
        c = row.createCell(1);
        c.setCellValue("KODE");
        c.setCellStyle(headerStyleCenter);
        c = row.createCell(2);
        c.setCellValue("KETERANGAN");
        c.setCellStyle(headerStyleLeft);
        c = row.createCell(3);
        c.setCellValue("JML");
        c.setCellStyle(headerStyleCenter);
        c = row.createCell(4);
        c.setCellValue("HARGA");
        c.setCellStyle(headerStyleCenter);
        c = row.createCell(5);
        c.setCellValue("TOTAL");
        c.setCellStyle(headerStyleCenter);

        // Every content style has medium borders on all four sides and differs only in alignment.
        CellStyle contentStyleLeft = wb.createCellStyle();
        contentStyleLeft.setBorderTop(CellStyle.BORDER_MEDIUM);
        contentStyleLeft.setBorderRight(CellStyle.BORDER_MEDIUM);
        contentStyleLeft.setBorderBottom(CellStyle.BORDER_MEDIUM);
        contentStyleLeft.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle contentStyleCenter = wb.createCellStyle();
        contentStyleCenter.setAlignment(CellStyle.ALIGN_CENTER);
        contentStyleCenter.setBorderTop(CellStyle.BORDER_MEDIUM);
        contentStyleCenter.setBorderRight(CellStyle.BORDER_MEDIUM);
        contentStyleCenter.setBorderBottom(CellStyle.BORDER_MEDIUM);
        contentStyleCenter.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle contentStyleRight = wb.createCellStyle();
        contentStyleRight.setAlignment(CellStyle.ALIGN_RIGHT);
        contentStyleRight.setBorderTop(CellStyle.BORDER_MEDIUM);
        contentStyleRight.setBorderRight(CellStyle.BORDER_MEDIUM);
        contentStyleRight.setBorderBottom(CellStyle.BORDER_MEDIUM);
        contentStyleRight.setBorderLeft(CellStyle.BORDER_MEDIUM);

        // rowNumber always points at the next free row; each section below writes at it and then
        // advances it.
        int rowNumber = 11;
        LinkedList<Cart> cartList = new LinkedList<Cart>();
        // Carts are parsed the same way as in transactionShare; a malformed array keeps the carts
        // read before the failure.
        try {
            String cartArrayStr = appSettings.getString("carts", "[]");
            JSONArray cartArray = new JSONArray(cartArrayStr);
            cartList.clear();
            if (cartArray.length() > 0) {
                for (int i = 0; i < cartArray.length(); i++) {
                    String cartStr = cartArray.getString(i);
                    Cart cart = new Cart(cartStr);
                    cartList.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cartList.size() > 0) {
            for (int i = 0; i < cartList.size(); i++) {
                Cart cart = cartList.get(i);

                Row itemRow = sheet.createRow(rowNumber);

                c = itemRow.createCell(0);
                // Item numbers are 1-based.
                c.setCellValue(i+1);
                c.setCellStyle(contentStyleCenter);

                c = itemRow.createCell(1);
                c.setCellValue(cart.getProductCode());
                c.setCellStyle(contentStyleCenter);

                String cartNote = "";
                if (!TextUtils.isEmpty(cart.getNote())) {
                    cartNote = " " + cart.getNote();
                }
                String cartDiscount = "";
                if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                    cartDiscount = " " + cart.getDiscountInfo();
                }
                c = itemRow.createCell(2);
                c.setCellValue( cart.getProductName() + cartNote + cartDiscount);
                c.setCellStyle(contentStyleLeft);

                c = itemRow.createCell(3);
                // Quantity is written as text with its unit, while price and total are numeric
                // cells.
                c.setCellValue(StringFunc.toStr(cart.getAmount(), 2) + " " + cart.getProductUnit());
                c.setCellStyle(contentStyleCenter);

                c = itemRow.createCell(4);
                // Price and total follow the same type rule as receiptText; any other cart type
                // leaves both cells blank but styled.
                if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                    c.setCellValue(cart.getProductSalePrice());
                }
                if (cart.getType().equals("BUY") || cart.getType().equals("RBUY")) {
                    c.setCellValue(cart.getProductBasePrice());
                }
                c.setCellStyle(contentStyleRight);

                c = itemRow.createCell(5);
                if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                    c.setCellValue(cart.getSaleValue());
                }
                if (cart.getType().equals("BUY") || cart.getType().equals("RBUY")) {
                    c.setCellValue(cart.getBaseValue());
                }
                c.setCellStyle(contentStyleRight);

                rowNumber += 1;
            }
        }

        // Same split as receiptText: with any tax, shipping or discount, a JUMLAH row shows
        // getValue and a JUMLAH TOTAL row comes after the adjustments; otherwise a single JUMLAH
        // TOTAL row shows getTotal.
        if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
            Row totalRow = sheet.createRow(rowNumber);

            c = totalRow.createCell(0);
            c.setCellValue("JUMLAH");
            c.setCellStyle(contentStyleRight);

            // Cells 1 to 4 are created with the bordered style, even though they are empty, so
            // every cell inside the merged span carries the border.
            c = totalRow.createCell(1);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

            c = totalRow.createCell(5);
            c.setCellValue(transaction.getValue());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }else{
            Row totalRow = sheet.createRow(rowNumber);

            c = totalRow.createCell(0);
            c.setCellValue("JUMLAH TOTAL");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(1);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = totalRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

            c = totalRow.createCell(5);
            c.setCellValue(transaction.getTotal());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }


        if (transaction.getDiscountValue() > 0) {
            Row discountRow = sheet.createRow(rowNumber);

            c = discountRow.createCell(0);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = discountRow.createCell(1);
            // Same threshold as the receipt: below 100 the label shows a percentage, otherwise
            // just "Diskon ".
            if (transaction.getDiscountValue() < 100) {
                c.setCellValue("Diskon " + StringFunc.toStr(transaction.getDiscountValue()) + "%");
            }else{
                c.setCellValue("Diskon ");
            }
            c.setCellStyle(contentStyleRight);

            c = discountRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = discountRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = discountRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            // Adjustment rows leave column 0 empty and merge the label across columns 1 to 4.
            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 1, 4));

            c = discountRow.createCell(5);
            c.setCellValue(transaction.getDiscountPrice());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }

        if (transaction.getTaxPercent() > 0) {
            Row taxRow = sheet.createRow(rowNumber);

            c = taxRow.createCell(0);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = taxRow.createCell(1);
            c.setCellValue("Pajak " + StringFunc.toStr(transaction.getTaxPercent()) + "%");
            c.setCellStyle(contentStyleRight);

            c = taxRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = taxRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = taxRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 1, 4));

            c = taxRow.createCell(5);
            c.setCellValue(transaction.getTaxValue());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }

        if (transaction.getShippingCost() > 0) {
            Row shippingRow = sheet.createRow(rowNumber);

            c = shippingRow.createCell(0);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = shippingRow.createCell(1);
            c.setCellValue("Biaya Pengiriman");
            c.setCellStyle(contentStyleRight);

            c = shippingRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = shippingRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = shippingRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 1, 4));

            c = shippingRow.createCell(5);
            c.setCellValue(transaction.getShippingCost());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }

        if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
            Row grandTotalRow = sheet.createRow(rowNumber);

            c = grandTotalRow.createCell(0);
            c.setCellValue("JUMLAH TOTAL");
            c.setCellStyle(contentStyleRight);

            c = grandTotalRow.createCell(1);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = grandTotalRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = grandTotalRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = grandTotalRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

            c = grandTotalRow.createCell(5);
            c.setCellValue(transaction.getTotal());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;
        }

        // Unlike receiptText, payment rows are added for any transaction type whose cash payment
        // is positive.
        if (transaction.getCashPay() > 0) {
            Row paymentRow = sheet.createRow(rowNumber);

            c = paymentRow.createCell(0);
            c.setCellValue("Pembayaran");
            c.setCellStyle(contentStyleRight);

            c = paymentRow.createCell(1);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = paymentRow.createCell(2);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = paymentRow.createCell(3);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            c = paymentRow.createCell(4);
            c.setCellValue("");
            c.setCellStyle(contentStyleRight);

            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

            c = paymentRow.createCell(5);
            c.setCellValue(transaction.getCashPay());
            c.setCellStyle(contentStyleRight);

            rowNumber += 1;

            if (transaction.getCashBack() >= 0) {

                Row changeRow = sheet.createRow(rowNumber);

                c = changeRow.createCell(0);
                c.setCellValue("Kembali");
                c.setCellStyle(contentStyleRight);

                c = changeRow.createCell(1);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = changeRow.createCell(2);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = changeRow.createCell(3);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = changeRow.createCell(4);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

                c = changeRow.createCell(5);
                c.setCellValue(transaction.getCashBack());
                c.setCellStyle(contentStyleRight);

                rowNumber += 1;
            } else {

                Row shortageRow = sheet.createRow(rowNumber);

                c = shortageRow.createCell(0);
                c.setCellValue("Kekurangan Pembayaran");
                c.setCellStyle(contentStyleRight);

                c = shortageRow.createCell(1);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = shortageRow.createCell(2);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = shortageRow.createCell(3);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                c = shortageRow.createCell(4);
                c.setCellValue("");
                c.setCellStyle(contentStyleRight);

                sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));

                c = shortageRow.createCell(5);
                // A shortage is stored as a negative cash-back and is written here as a positive
                // amount; for example, -2000 becomes 2000.
                c.setCellValue(transaction.getCashBack() * (-1));
                c.setCellStyle(contentStyleRight);

                rowNumber += 1;
            }
        }

        // Leaves one empty row between the totals and the footer.
        rowNumber += 1;

        //FOOTER

        if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")|| transaction.getType().equals("RBUY")) {
            Row rowFooter1 = sheet.createRow(rowNumber);
            c = rowFooter1.createCell(5);
            c.setCellValue("Hormat kami,");
            c.setCellStyle(cellStyleHeaderCenter);
            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 4, 5));
            // Skipping five rows leaves four empty rows between the closing line and the owner's
            // name.
            rowNumber += 5;
            Row rowFooter2 = sheet.createRow(rowNumber);
            c = rowFooter2.createCell(5);
            c.setCellValue(loginDetail.getStoreOwner());
            c.setCellStyle(cellStyleHeaderCenter);
            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 4, 5));
            rowNumber += 1;
            Row rowFooter3 = sheet.createRow(rowNumber);
            c = rowFooter3.createCell(5);
            c.setCellValue("");
            c.setCellStyle(cellStyleHeaderCenter);
            sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 4, 5));
        }

        // The "powered by" line goes one row below the last footer row, or one row below the
        // spacer when there is no signature block.
        rowNumber += 1;

        Row rowInfo = sheet.createRow(rowNumber);
        c = rowInfo.createCell(5);
        c.setCellValue("powered by KasirToko Portable");
        c.setCellStyle(cellStyleHeaderCenter);
        sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 5));

        // Widths are in 1/256 of a character. 5000 / 2 = 2500 is about 9.8 characters, 10000 / 2
        // about 19.5, and column 2's 7500 about 29.3.
        sheet.setColumnWidth(0, (int) ((5000) / ((double) 2)));
        sheet.setColumnWidth(1, (int) ((10000) / ((double) 2)));
        sheet.setColumnWidth(2, (int) ((15000) / ((double) 2)));
        sheet.setColumnWidth(3, (int) ((5000) / ((double) 2)));
        sheet.setColumnWidth(4, (int) ((10000) / ((double) 2)));
        sheet.setColumnWidth(5, (int) ((10000) / ((double) 2)));


        // Write the output to a file

        FileOutputStream fileOut = null;
        // success becomes true only after write returns; any IOException or other exception is
        // logged and leaves it false.
        try {
            fileOut = new FileOutputStream(fileXLS);
            wb.write(fileOut);
            Log.w("FileUtils", "Writing file " + fileXLS.getName());
            success = true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + fileXLS.getName(), e);
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            // The stream is closed in every case, and errors while closing are ignored.
            try {
                if (null != fileOut) {
                    fileOut.close();
                }
            } catch (Exception ex) {
            }
        }

        return success;

    }

    /**
     * Parses the stored transaction and carts itself, then hands them to PdfCreator, which writes
     * TRANSAKSI_<number>.pdf in the "pdf" folder; the file is opened and the path shown only on
     * success.
     */
    private void transactionPdf() {
        Transaction transaction = new Transaction();
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);

        LinkedList<Cart> cartList = new LinkedList<Cart>();
        try {
            String cartArrayStr = appSettings.getString("carts", "[]");
            JSONArray cartArray = new JSONArray(cartArrayStr);
            cartList.clear();
            if (cartArray.length() > 0) {
                for (int i = 0; i < cartArray.length(); i++) {
                    String cartStr = cartArray.getString(i);
                    Cart cart = new Cart(cartStr);
                    cartList.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String fileName = "TRANSAKSI_"+transaction.getNumber()+".pdf";

        AppDir myAppDir = new AppDir("KasirToko");
        if(!myAppDir.rootDir().exists()){
            myAppDir.rootDir().mkdir();
        }

        if(!myAppDir.dir("pdf").exists()){
            myAppDir.dir("pdf").mkdir();
        }
        File export_dir = myAppDir.dir("pdf");

        File filePDF = new File(export_dir, fileName);

        boolean saving_status =  transactionSavePdf(transaction, cartList, filePDF);
        if(saving_status) {

            Uri path = Uri.fromFile(filePDF);
            Intent openintent = new Intent(Intent.ACTION_VIEW);
            openintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openintent.setDataAndType(path, "application/pdf");
            try {
                startActivity(openintent);
            } catch (ActivityNotFoundException e) {
            }

            Toast.makeText(mContext, "File pdf telah disimpan ke " + filePDF.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes the same PDF as transactionPdf and, on success, offers it as an email attachment
     * addressed to the shipping email.
     */
    private void transactionEmailPdf() {
        Transaction transaction = new Transaction();
        String transactionStr = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(transactionStr);

        LinkedList<Cart> cartList = new LinkedList<Cart>();
        try {
            String cartArrayStr = appSettings.getString("carts", "[]");
            JSONArray cartArray = new JSONArray(cartArrayStr);
            cartList.clear();
            if (cartArray.length() > 0) {
                for (int i = 0; i < cartArray.length(); i++) {
                    String cartStr = cartArray.getString(i);
                    Cart cart = new Cart(cartStr);
                    cartList.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String fileName = "TRANSAKSI_"+transaction.getNumber()+".pdf";

        AppDir myAppDir = new AppDir("KasirToko");
        if(!myAppDir.rootDir().exists()){
            myAppDir.rootDir().mkdir();
        }

        if(!myAppDir.dir("pdf").exists()){
            myAppDir.dir("pdf").mkdir();
        }
        File export_dir = myAppDir.dir("pdf");

        File filePDF = new File(export_dir, fileName);

        boolean saving_status =  transactionSavePdf(transaction, cartList, filePDF);
        if(saving_status) {


            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {transaction.getShippingEmail()};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            Uri uri = Uri.parse("file://" + filePDF.getAbsolutePath());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TRANSAKSI_" + transaction.getNumber());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");
            startActivity(Intent.createChooser(emailIntent, "Kirim email..."));
        }
    }

    /**
     * Returns whatever PdfCreator.transactionSave reports for the given absolute path.
     */
    private boolean transactionSavePdf(Transaction transaction, LinkedList<Cart> cartList, File filePDF){
        PdfCreator pdfCreator = new PdfCreator(mContext);
        return pdfCreator.transactionSave(transaction, cartList, filePDF.getAbsolutePath());
    }

    /**
     * Handles the stored "exit" request first. Otherwise, if a server was found and the privacy
     * box is checked, it asks for the login detail again, so coming back to this screen with a
     * live session reopens PosActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //check permission
        if(isPermissionGranted()){

            boolean exit = appSettings.getBoolean("exit", false);
            if(exit){
                // The flag is cleared before exiting, so the next launch does not close itself at
                // once.
                appSettings.saveBoolean("exit", false);
                exitApplication();
            }else {
                if(serverReady) {
                    boolean privacy_status = appSettings.getBoolean("privacy_status", false);
                    if(privacy_status) {
                        getLoginDetail();
                    }
                }
            }


        }


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Cleanup runs only when onCreate got past the root and permission checks, since appSettings
     * is null otherwise.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(isPermissionGranted() && appSettings != null){

            appSettings.saveBoolean("exit", false);

            // Removing every pending post stops the polling runnable from broadcasting on a closed
            // UDP object.
            mHandler.removeCallbacksAndMessages(null);
            if(udp!=null){
                udp.close();
                udp = null;
            }

            if(appMessageReceiver!=null)appMessageReceiver.close();

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is taken, and returning true consumes it, so the activity
        // stays open until the dialog is confirmed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            dialogQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void dialogQuit() {
        Confirm dialogConfirm = new Confirm(mContext);
        dialogConfirm.open("Apakah ingin keluar aplikasi?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                exitApplication();
            }

            @Override
            public void onNo() {

            }
        });

    }

    /**
     * Closes the UDP socket and the message receiver, then after 100 ms finishes the activity and
     * ends the process with System.exit(0).
     */
    private void exitApplication(){

        if(udp!=null)udp.close();

        if(appMessageReceiver!=null)appMessageReceiver.close();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 100);
    }

    /**
     * true acquires a full wake lock that also wakes the screen and sets the keep-screen-on window
     * flag; false releases the lock if held and clears the flag.
     */
    public void keepScreen(boolean value) {
        if (value) {

            // The lock is created once and reused; the isHeld check stops repeated true calls from
            // acquiring it more than once.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Activity.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * True only when PermissionChecker reports PERMISSION_GRANTED for the given permission.
     */
    public static boolean checkPermission(final Context context, final String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permission prompts exist from API 23 (M) on; older versions grant at install time.
     */
    public static boolean areExplicitPermissionsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Sends one request for each permission that is still missing; when both are missing, two
     * requests are made one after the other.
     */
    public void openPermission() {


        if (!checkPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
        }

        if (!checkPermission(mContext, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    /**
     * Both storage and camera must be granted; below API 23 it always returns true.
     */
    public boolean isPermissionGranted() {

        boolean granted = true;

        if (areExplicitPermissionsRequired()) {

            if (!checkPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                granted = false;
            }

            if (!checkPermission(mContext, android.Manifest.permission.CAMERA)) {
                granted = false;
            }

        }

        return granted;
    }

    /**
     * Returns true when the active network is a connected Wi-Fi network.
     */
    public boolean isWifiConnected() {

        boolean isWifi = false;

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifi = true;
        }

        // Fall back to looking for an IPv4 address on a wlan interface (e.g. tethering)
        if (!isWifi) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    // Only interfaces whose name contains "wlan" are checked.
                    if (intf.getName().contains("wlan")) {
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // A 4-byte address is IPv4, so interfaces that have only loopback or
                            // IPv6 addresses do not count.
                            if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
                                isWifi = true;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }


        return isWifi;
    }

    /**
     * Counts a network that is still connecting as online; no active network gives false.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}

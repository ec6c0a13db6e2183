/*
 * Robolectric tests of the day, month, year and balance reports. Each test first runs
 * enterTransactions, which enters the purchase, two sales, return and expense through the app's
 * own screens, with the barcode scanner shadowed. It then opens one report with open and checks
 * its summary figures and list rows against the totals in the class comment. Three tests then
 * choose a period with no transactions and expect assertEmpty to hold.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norritec.myzxingscan.FullScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The reports after a purchase of 4 Teh (20,000), a sale of 2 Kopi (15,000, profit 5,000), a sale of
 * 1 Teh (7,500, profit 2,500), a return of 1 Kopi (7,500, profit 2,500) and an expense of 1,000, all
 * on the default cashbox today: turnover 15,000, profit 5,000, net profit 4,000, the cashbox
 * 22,500 in and 28,500 out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScannerHost.ShadowImageScanner.class, ScannerHost.ShadowZBarScannerView.class},
        instrumentedPackages = {"net.sourceforge.zbar", "me.dm7.barcodescanner.zbar"})
public class ReportTest extends AppTestBase {

    @Test
    public void theDayReportListsTodaysTransactionsAndAnotherDayIsEmpty() throws Exception {
        // The list holds, in order, the numbers of the purchase, the sale of 2 Kopi, the sale of 1
        // Teh and the return.
        List<String> numbers = enterTransactions();
        View report = open(R.id.nav_report_day);
        assertFigures(report);
        List<String> sells = rows(report, R.id.listViewSell);
        // There are two sale rows and a JUMLAH row. The JUMLAH row reads profit 5,000 + 2,500 =
        // 7,500 and sales 15,000 + 7,500 = 22,500.
        assertEquals(3, sells.size());
        assertTrue(sells.toString(), sells.get(0).contains(numbers.get(1)) && sells.get(0).contains("15,000")
                && sells.get(1).contains(numbers.get(2)) && sells.get(2).equals("JUMLAH 7,500 22,500"));
        assertTrue(rows(report, R.id.listViewRsell).get(0).contains(numbers.get(3)));
        // The purchase row shows its number and then the 20,000 paid for 4 Teh.
        assertTrue(rows(report, R.id.listViewBuy).get(0).contains(numbers.get(0) + " 20,000"));
        assertProducts(report);

        report.findViewById(R.id.buttonTanggal).performClick();
        idle();
        // The cast expects the date button to have opened a DatePickerDialog as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls the month and year back as needed, so on the first of a month
        // yesterday is the last day of the month before.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // Positive applies the date, and the report reloads for that day, which has no
        // transactions.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEmpty(report);
    }

    @Test
    public void theMonthReportSumsTodayInItsDayRowAndAnotherMonthIsEmpty() throws Exception {
        enterTransactions();
        View report = open(R.id.nav_report_month);
        assertFigures(report);
        List<String> sells = rows(report, R.id.listViewSell);
        // There is one row for the only day with sales, plus the JUMLAH row.
        assertEquals(2, sells.size());
        Calendar today = Calendar.getInstance();
        // The day row starts with the two-digit day and the month label shown on buttonBulan. For
        // example, on the 5th it starts "05 " and then the label, followed by profit 7,500 and
        // sales 22,500.
        assertTrue(sells.toString(), sells.get(0).startsWith(String.format("%02d ", today.get(Calendar.DAY_OF_MONTH))
                + text(report, R.id.buttonBulan) + " 7,500 22,500"));
        assertTrue(rows(report, R.id.listViewBuy).get(0).endsWith(" 20,000"));

        report.findViewById(R.id.buttonBulan).performClick();
        idle();
        // Picks a month other than the current one: Februari when today is in January (MONTH 0),
        // otherwise Januari.
        selectRow(today.get(Calendar.MONTH) == 0 ? "Februari" : "Januari");
        assertEmpty(report);
    }

    @Test
    public void theYearReportSumsEachMonthAndLastYearIsEmpty() throws Exception {
        enterTransactions();
        View report = open(R.id.nav_report_year);
        assertFigures(report);
        List<String> sells = rows(report, R.id.listViewSell);
        // There are twelve month rows plus JUMLAH at index 12, so the current month's row sits at
        // the 0-based Calendar.MONTH.
        assertEquals(13, sells.size());
        int month = Calendar.getInstance().get(Calendar.MONTH);
        assertTrue(sells.toString(), sells.get(month).endsWith(" 7,500 22,500") && sells.get(12).equals("JUMLAH 7,500 22,500"));
        // The return totals: profit 2,500 on a value of 7,500.
        assertEquals("JUMLAH 2,500 7,500", rows(report, R.id.listViewRsell).get(12));
        assertEquals("JUMLAH 20,000", rows(report, R.id.listViewBuy).get(12));
        // The per-operator cash list shows the admin who entered everything.
        assertTrue(rows(report, R.id.listViewCashflowOperator).get(0).contains("admin"));
        assertProducts(report);

        report.findViewById(R.id.buttonTahun).performClick();
        idle();
        selectRow(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
        assertEmpty(report);
    }

    @Test
    public void theBalanceReportShowsWhatEachCashboxTookInAndPaidOut() throws Exception {
        enterTransactions();
        View report = open(R.id.nav_report_balance);
        // Waits for the one cashbox row plus the JUMLAH row before reading them.
        waitFor(() -> rows(report, R.id.listViewCashflow).size() == 2);
        List<String> boxes = rows(report, R.id.listViewCashflow);
        // In is the two sales, 15,000 + 7,500 = 22,500. Out is the purchase 20,000 + the return
        // 7,500 + the expense 1,000 = 28,500. The balance is 22,500 − 28,500 = −6,000.
        assertTrue(boxes.toString(), boxes.get(0).endsWith("22,500 - 28,500 -6,000")
                && boxes.get(1).equals("JUMLAH 22,500 - 28,500 -6,000"));
    }

    // ---- steps -------------------------------------------------------------------------------

    /**
     * Through the app, each product added with its barcode: a purchase, two sales and a return;
     * then an expense. Returns the transactions' numbers in that order.
     */
    private List<String> enterTransactions() throws Exception {
        // The products are saved with barcodes so that scan can find them by code.
        ScanTest.saveProduct("Kopi Bubuk", "8991001");
        ScanTest.saveProduct("Teh Celup", "8992002");
        loginAs("admin", "admin123");
        List<String> numbers = new ArrayList<>();
        View buy = screen(R.id.nav_buy);
        // Puts 4 Teh into the purchase; the sales below take 2 Kopi and then 1 Teh, and the return
        // takes back 1 Kopi.
        scan(buy, "8992002", "4");
        numbers.add(pay(buy, "Bayar Tunai"));
        View sell = screen(R.id.nav_sell);
        scan(sell, "8991001", "2");
        numbers.add(pay(sell, "Bayar Tunai"));
        scan(sell, "8992002", "1");
        numbers.add(pay(sell, "Bayar Tunai"));
        View rsell = screen(R.id.nav_rsell);
        scan(rsell, "8991001", "1");
        numbers.add(pay(rsell, "Simpan Retur"));
        // nav_cash_out opens the expense form directly, where 1,000 is entered with the detail
        // "Listrik".
        nav(R.id.nav_cash_out);
        Dialog expense = dialogWith(R.id.edtCashflowValue);
        type(expense.findViewById(R.id.edtCashflowDetail), "Listrik");
        type(expense.findViewById(R.id.edtCashflowValue), "1000");
        click(expense, R.id.mymaterial_positive);
        // Waits for the form to close so the expense is saved before any report is opened.
        waitFor(() -> !expense.isShowing());
        return numbers;
    }

    private View screen(int navId) {
        nav(navId);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        // A non-empty transaction uxid shows the screen has a transaction ready to take cart
        // lines.
        waitFor(() -> f.getView() != null && text(f.getView(), R.id.txtTransactionUxid).length() > 0);
        return f.getView();
    }

    /** Scan Barcode, the code handed to the scanner, the amount set in the cart form. */
    private void scan(View screen, String code, String amount) {
        tap(screen, R.id.buttonCart, "Scan Barcode");
        // The code is handed to the scanner, which runs under the ScannerHost shadows named in
        // @Config; the cart form for the found product follows.
        ScannerHost.scan(app, code);
        Dialog edit = dialogWith(R.id.edtCartAmount);
        type(edit.findViewById(R.id.edtCartAmount), amount);
        click(edit, R.id.mymaterial_positive);
        waitFor(() -> !edit.isShowing());
        // the scanner opens again for the next code: leave it with Back
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent again = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(FullScannerActivity.class, again).setup().get().onBackPressed();
        idle();
    }

    /** Pays at the total from the default cashbox, closes what follows; the transaction's number. */
    private String pay(View screen, String saveTitle) {
        tap(screen, R.id.buttonSave, saveTitle);
        // Positive accepts the payment form as offered: the total and the default cashbox.
        click(dialogWith(R.id.edtTransactionTotal), R.id.mymaterial_positive);
        waitFor(() -> text(screen, R.id.txtTransactionNumber).length() > 0);
        String number = text(screen, R.id.txtTransactionNumber);
        // After payment, either a receipt (txtReceipt) or a dialog with txtValueInfo appears, so
        // the wait accepts either one.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && (latestDialog().findViewById(R.id.txtValueInfo) != null || latestDialog().findViewById(R.id.txtReceipt) != null));
        // The receipt is closed with positive, which starts a new transaction; the other dialog is
        // just dismissed.
        if (latestDialog().findViewById(R.id.txtReceipt) != null) {
            click(latestDialog(), R.id.mymaterial_positive);
        } else {
            latestDialog().dismiss();
        }
        // An empty number shows the next transaction has begun, so the number returned belongs to
        // the one just saved.
        waitFor(() -> text(screen, R.id.txtTransactionNumber).isEmpty());
        return number;
    }

    private View open(int navId) {
        nav(navId);
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        // Only the view is awaited here; each assertion waits for the report's own data.
        waitFor(() -> f.getView() != null);
        return f.getView();
    }

    private static void assertFigures(View report) {
        // The wait covers the report's load, after which the other figures are read once. Net
        // profit is profit 5,000 − expense 1,000 = 4,000, and cash in is 0 because no cash-in was
        // entered.
        waitFor(() -> figure(report, R.id.txtOmset).equals("15,000"));
        assertEquals("5,000", figure(report, R.id.txtProfit));
        assertEquals("0", figure(report, R.id.txtCashIn));
        assertEquals("1,000", figure(report, R.id.txtCashOut));
        assertEquals("4,000", figure(report, R.id.txtProfitNeto));
        List<String> boxes = rows(report, R.id.listViewCashflow);
        // Exactly one cashbox row and then the JUMLAH row.
        assertTrue(boxes.toString(), boxes.size() == 2 && boxes.get(1).equals("JUMLAH 22,500 - 28,500 -6,000"));
    }

    private static void assertEmpty(View report) {
        // An empty period shows 0 and no cashbox rows. Day or month rows may still be listed, but
        // each must end in zero profit and zero sales.
        waitFor(() -> figure(report, R.id.txtOmset).equals("0") && rows(report, R.id.listViewCashflow).isEmpty());
        assertEquals("0", figure(report, R.id.txtProfit));
        assertEquals("0", figure(report, R.id.txtProfitNeto));
        assertTrue(rows(report, R.id.listViewCartProduct).isEmpty());
        for (String row : rows(report, R.id.listViewSell)) {
            assertTrue(row, row.endsWith(" 0 0"));
        }
    }

    /** The products sold, biggest first. */
    private static void assertProducts(View report) {
        List<String> products = rows(report, R.id.listViewCartProduct);
        // Kopi's row comes first and ends in 15,000, ahead of Teh.
        assertTrue(products.toString(), products.size() == 2 && products.get(0).contains("Kopi Bubuk")
                && products.get(0).endsWith("15,000") && products.get(1).contains("Teh Celup"));
    }

    /** The texts of a list's rows, one string a row. */
    private static List<String> rows(View root, int listId) {
        ListView list = root.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Each row view is built fresh from the adapter, so rows off screen are included too. A
        // null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Taps the row of the select dialog that shows this text. */
    private static void selectRow(String text) {
        Dialog select = dialogWith(R.id.listView);
        ListView list = select.findViewById(R.id.listView);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // The joined row must equal the text exactly. There is no wait, so the dialog's list
            // must already be filled when this runs.
            if (String.join(" ", texts(list.getAdapter().getView(row, null, list))).equals(text)) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A summary figure: the report's own view of that id, not one in a list row. */
    private static String figure(View root, int id) {
        // The search is depth-first and stops at the first match.
        if (root.getId() == id) {
            return text(root, id);
        }
        // ListView subtrees are skipped, so a list row holding a view with the same id is never
        // returned. The result is null when no such view lies outside the lists.
        for (int i = 0; root instanceof ViewGroup && !(root instanceof ListView) && i < ((ViewGroup) root).getChildCount(); i++) {
            String found = figure(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

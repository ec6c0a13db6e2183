/*
 * Exercises the payable and receivable screens end to end under Robolectric. Each test checks what
 * the fragment lists, which toasts appear and which cash movements CashflowModule records on the
 * server. Contacts and cashboxes are seeded by direct posts. Each test then adds a debt through
 * the fragment's add menu, the contact picker and the form, and acts on it through the row's popup
 * menu. Row reads, totals and row taps look up the fragment in R.id.content again on every call
 * instead of keeping views between steps. Most steps end in idle or waitFor because dialogs and
 * server replies arrive later.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cashier.CashflowModule;
import cashier.Json;

import com.norritec.app.operator.kasirtoko.fragment.FragmentHutang;
import com.norritec.app.operator.kasirtoko.fragment.FragmentPiutang;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Payables (hutang) and receivables (piutang) with their payments, from PosActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DebtTest extends AppTestBase {

    @Test
    public void aPayableIsListedWithItsDueDateFilteredBySupplierAndDeleted() throws Exception {
        loginAs("admin", "admin123");
        contact("supplier", "PT Sumber Jaya", "S01");
        contact("supplier", "CV Makmur", "S02");
        // A second cashbox, Kas Bank, is created so a form can be pointed away from the default
        // Kas Toko; the body writes the space as + as form encoding does.
        saved("cashflow/cashbox_save/", "cashbox_name=Kas+Bank");
        nav(R.id.nav_cash_hutang);

        addDebt("PT Sumber Jaya", R.id.edtHutangNilai, R.id.edtHutangTempo, "500000", "Kas Bank");
        // Both dates go through TimeFunc as the screen's do; due adds 30 days of 86400 seconds,
        // which matches the form's default tempo of 30.
        String today = TimeFunc.getDate(TimeFunc.getTimestamp());
        String due = TimeFunc.getDate(TimeFunc.getTimestamp() + 30 * 86400);
        List<String> row = row(0);
        assertEquals(today, row.get(0));
        assertEquals(due, row.get(1));
        // Column 2 reads nilai minus the amount paid, here "500,000 - 0" before any payment, and
        // column 3 is the remaining saldo.
        assertEquals("500,000 - 0", row.get(2));
        assertEquals("500,000", row.get(3));
        assertEquals("500,000", total());
        assertEquals("Hutang PT Sumber Jaya tersimpan", ShadowToast.getTextOfLatestToast());
        // Recording a payable adds an IN movement of the full value into the chosen cashbox.
        assertTrue(hasMove("IN", 500000, "Kas Bank"));

        // A null cashbox leaves the form on its default.
        addDebt("CV Makmur", R.id.edtHutangNilai, R.id.edtHutangTempo, "250000", null);
        // the new debt's supplier became the filter
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("250,000", total());

        // the picker cancelled clears the filter; picking a supplier filters again
        fragmentView().findViewById(R.id.buttonSupplier).performClick();
        // Cancelling the picker clears the filter, so both debts return and the total becomes
        // 500,000 + 250,000 = 750,000.
        dialogWith(R.id.edtSearch).cancel();
        waitFor(() -> list().getAdapter().getCount() == 2 && total().equals("750,000"));
        fragmentView().findViewById(R.id.buttonSupplier).performClick();
        pick(dialogWith(R.id.edtSearch), "PT Sumber Jaya");
        waitFor(() -> list().getAdapter().getCount() == 1 && total().equals("500,000"));
        assertEquals("PT Sumber Jaya", ((TextView) fragmentView().findViewById(R.id.buttonSupplier)).getText());

        // Deleting the payable must also remove the IN movement it created, which is checked at
        // the end.
        tapRow(0);
        popupPick("Hapus Hutang");
        confirm();
        waitFor(() -> list().getAdapter().getCount() == 0 && total().equals("0"));
        assertEquals("Hutang terhapus", ShadowToast.getTextOfLatestToast());
        assertFalse(hasMove("IN", 500000, "Kas Bank"));
    }

    @Test
    public void payingAPayableLowersItsBalanceUntilLunas() throws Exception {
        loginAs("admin", "admin123");
        contact("supplier", "PT Sumber Jaya", "S01");
        nav(R.id.nav_cash_hutang);
        addDebt("PT Sumber Jaya", R.id.edtHutangNilai, R.id.edtHutangTempo, "500000", null);

        // tapRow opens a popup menu, and popupPick chooses its item by title.
        tapRow(0);
        popupPick("Bayar Hutang");
        Dialog form = dialogWith(R.id.edtBayarNilai);
        // The payment form starts with the whole remaining balance as its value.
        assertEquals("500,000", text(form, R.id.edtHutangSaldo));
        assertEquals("500,000", text(form, R.id.edtBayarNilai));
        type(form.findViewById(R.id.edtBayarNilai), "200000");
        click(form, R.id.mymaterial_positive);
        // Submitting opens the payments page; its rows flatten to date, number and amount, then a
        // TOTAL line with the sum.
        Dialog page = payments();
        assertEquals(List.of(TimeFunc.getDate(TimeFunc.getTimestamp()), "1.", "200,000", "TOTAL", "200,000"),
                pageRows(page));
        // A payment on a payable with no cashbox chosen moves money OUT of the default Kas Toko.
        assertTrue(hasMove("OUT", 200000, "Kas Toko"));
        page.cancel();
        // The row changes only after the page closes, so the wait polls until the saldo reads
        // 500,000 - 200,000 = 300,000.
        waitFor(() -> row(0).get(3).equals("300,000"));
        assertEquals("500,000 - 200,000", row(0).get(2));
        assertEquals("300,000", total());

        // more than the balance: the form refuses it and sends nothing
        tapRow(0);
        popupPick("Bayar Hutang");
        form = dialogWith(R.id.edtBayarNilai);
        // 300,001 is one more than the 300,000 still owed, the smallest amount the form must
        // refuse.
        type(form.findViewById(R.id.edtBayarNilai), "300001");
        click(form, R.id.mymaterial_positive);
        assertEquals("Nilai pembayaran tidak boleh melebihi sisa hutang", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        form.cancel();

        // deleting the payment restores the balance
        tapRow(0);
        popupPick("Data Pembayaran");
        page = payments();
        ListView pageList = page.findViewById(R.id.listView);
        // Row 0 of the payments page is the single payment, and the TOTAL line follows it.
        pageList.performItemClick(pageList.getAdapter().getView(0, null, pageList), 0, 0);
        popupPick("Hapus");
        confirm();
        waitFor(() -> pageList.getAdapter().getCount() == 0);
        assertEquals("Berhasil menghapus pembayaran", ShadowToast.getTextOfLatestToast());
        assertFalse(hasMove("OUT", 200000, "Kas Toko"));
        page.cancel();
        waitFor(() -> row(0).get(3).equals("500,000"));

        // paid in full (the form offers the whole balance)
        tapRow(0);
        popupPick("Bayar Hutang");
        // Nothing is typed, so the form's default, the full 500,000, is paid.
        click(dialogWith(R.id.edtBayarNilai), R.id.mymaterial_positive);
        page = payments();
        // The negative button shares a text summary: the activity starts a chooser Intent, and the
        // Intent wrapped in its EXTRA_INTENT carries the text.
        click(page, R.id.mymaterial_negative);
        String shared = shadowOf(pos).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross line breaks, so the match only asks for some line that reads SISA
        // HUTANG, spaces, then LUNAS.
        assertTrue(shared, shared.matches("(?s).*SISA HUTANG +LUNAS\\n.*"));
        page.cancel();
        // Once fully paid, column 2 shows LUNAS instead of "nilai - bayar", and the saldo is 0.
        waitFor(() -> row(0).get(2).equals("LUNAS"));
        assertEquals("0", row(0).get(3));
        assertEquals("0", total());
        // a paid debt is not offered for payment any more
        tapRow(0);
        // The popup now has two items, because Bayar Hutang is gone.
        assertEquals(List.of("Data Pembayaran", "Hapus Hutang"), popupTitles());
    }

    @Test
    public void aReceivableIsRecordedPaidAndItsPaymentDeleted() throws Exception {
        loginAs("admin", "admin123");
        contact("customer", "Ibu Sari", "C01");
        saved("cashflow/cashbox_save/", "cashbox_name=Kas+Bank");
        nav(R.id.nav_cash_piutang);

        addDebt("Ibu Sari", R.id.edtPiutangNilai, R.id.edtPiutangTempo, "500000", null);
        // Receivables use the same default tempo of 30 days.
        assertEquals(TimeFunc.getDate(TimeFunc.getTimestamp() + 30 * 86400), row(0).get(1));
        assertEquals("500,000", row(0).get(3));
        assertEquals("500,000", total());
        assertEquals("Piutang Ibu Sari tersimpan", ShadowToast.getTextOfLatestToast());
        // A receivable works the other way from a payable: recording it takes money OUT of the
        // cashbox, here the default Kas Toko because none was chosen.
        assertTrue(hasMove("OUT", 500000, "Kas Toko"));

        tapRow(0);
        popupPick("Bayar Piutang");
        Dialog form = dialogWith(R.id.edtBayarNilai);
        assertEquals("500,000", text(form, R.id.edtPiutangSaldo));
        type(form.findViewById(R.id.edtBayarNilai), "200000");
        // This payment goes to Kas Bank, so the IN movement below is recorded there and not in the
        // default box.
        chooseCashbox(form, "Kas Bank");
        click(form, R.id.mymaterial_positive);
        Dialog page = payments();
        assertEquals("200,000", pageRows(page).get(2));
        assertTrue(hasMove("IN", 200000, "Kas Bank"));
        page.cancel();
        waitFor(() -> row(0).get(3).equals("300,000"));
        assertEquals("300,000", total());

        tapRow(0);
        popupPick("Data Pembayaran");
        page = payments();
        ListView pageList = page.findViewById(R.id.listView);
        pageList.performItemClick(pageList.getAdapter().getView(0, null, pageList), 0, 0);
        popupPick("Hapus");
        confirm();
        waitFor(() -> pageList.getAdapter().getCount() == 0);
        page.cancel();
        waitFor(() -> row(0).get(3).equals("500,000"));
        // Deleting the payment also removes its IN movement from Kas Bank.
        assertFalse(hasMove("IN", 200000, "Kas Bank"));
    }

    @Test
    public void aDebtWithoutAValueIsNotSent() throws Exception {
        loginAs("admin", "admin123");
        contact("supplier", "PT Sumber Jaya", "S01");
        nav(R.id.nav_cash_hutang);
        Dialog form = openDebtForm("PT Sumber Jaya", R.id.edtHutangNilai);
        // The first click sends an empty value and the second a zero; both must keep the form open
        // and record no movement.
        click(form, R.id.mymaterial_positive);
        type(form.findViewById(R.id.edtHutangNilai), "0");
        click(form, R.id.mymaterial_positive);
        assertTrue(form.isShowing());
        assertTrue(server.module(CashflowModule.class).movements().isEmpty());
        form.cancel();
        // After cancelling, the fragment still lists no debt and shows a total of 0.
        waitFor(() -> total().equals("0"));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void aDebtPastItsDueDateShowsItInRed() throws Exception {
        loginAs("admin", "admin123");
        contact("supplier", "PT Sumber Jaya", "S01");
        nav(R.id.nav_cash_hutang);
        Dialog form = openDebtForm("PT Sumber Jaya", R.id.edtHutangNilai);
        form.findViewById(R.id.buttonCalendar).performClick();
        idle();
        // The start is set 40 days back, so with the 30-day tempo the due date lies 10 days in the
        // past and must be drawn in red.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -40);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The start is converted to whole seconds as an int, the form TimeFunc.getDate takes.
        int startTs = (int) (start.getTimeInMillis() / 1000L);
        assertEquals(TimeFunc.getDate(startTs), text(form, R.id.edtHutangDate));
        type(form.findViewById(R.id.edtHutangNilai), "100000");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> list().getAdapter().getCount() == 1);

        View row = list().getAdapter().getView(0, null, list());
        assertEquals(TimeFunc.getDate(startTs), ((TextView) row.findViewById(R.id.txtDate1)).getText().toString());
        TextView due = row.findViewById(R.id.txtDate2);
        assertEquals(TimeFunc.getDate(startTs + 30 * 86400), due.getText().toString());
        assertEquals(Color.RED, due.getCurrentTextColor());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Tambah from the fragment's menu: pick the contact, fill the form (tempo 30), its cashbox, and save. */
    private void addDebt(String name, int nilaiId, int tempoId, String nilai, String cashbox) {
        // The wait needs the form to close and a first row to exist whose nilai column equals the
        // value formatted by StringFunc.toStrUSD, for example 500000 as 500,000. Only row 0 is
        // checked, so the new debt must be shown first or be the only row.
        Dialog form = openDebtForm(name, nilaiId);
        assertEquals("30", text(form, tempoId));
        type(form.findViewById(nilaiId), nilai);
        if (cashbox != null) {
            chooseCashbox(form, cashbox);
        }
        click(form, R.id.mymaterial_positive);
        String shown = StringFunc.toStrUSD(Double.parseDouble(nilai));
        waitFor(() -> !form.isShowing() && list().getAdapter().getCount() > 0 && row(0).get(4).equals(shown));
    }

    /** Tambah from the fragment's menu: the form, once the contact is picked. */
    private Dialog openDebtForm(String name, int nilaiId) {
        shadowOf(pos).clickMenuItem(R.id.menu_add);
        // The add item opens the contact picker first, and the debt form appears only after a
        // contact is picked.
        pick(dialogWith(R.id.edtSearch), name);
        return dialogWith(nilaiId);
    }

    /** Saves a supplier or customer through the stand-in's path, with the fields its form sends. */
    private static void contact(String prefix, String name, String code) throws Exception {
        // Only the name and the code are sent, and only the name is URL-encoded.
        saved(prefix + "/" + prefix + "_save/",
                prefix + "_realname=" + URLEncoder.encode(name, "UTF-8") + "&" + prefix + "_code=" + code);
    }

    /** A call from this device to the stand-in, as another screen of the app would make it. */
    private static void saved(String path, String body) throws Exception {
        // The reply must be JSON with status OK; otherwise the assertion stops the test before the
        // seeded data is used.
        assertEquals("OK", new JSONObject(post(path, body)).getString("status"));
    }

    private View fragmentView() {
        // The assertion fails unless the content area holds one of the two debt fragments.
        Fragment f = pos.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(f instanceof FragmentHutang || f instanceof FragmentPiutang);
        return f.getView();
    }

    private ListView list() {
        return fragmentView().findViewById(R.id.listView);
    }

    private String total() {
        return ((TextView) fragmentView().findViewById(R.id.txtTotalJumlah)).getText().toString();
    }

    /** A row's texts: start date, due date, "nilai - bayar" or LUNAS, saldo, nilai. */
    private List<String> row(int i) {
        ListView list = list();
        return texts(list.getAdapter().getView(i, null, list));
    }

    private void tapRow(int i) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Taps the row of a picker once the server's list shows it. */
    private static void pick(Dialog modal, String name) {
        ListView l = modal.findViewById(R.id.listView);
        // A one-element array lets the lambda pass out the found position, because captured locals
        // must be effectively final.
        int[] at = {-1};
        waitFor(() -> {
            ListAdapter a = l.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                // All of a row's texts are searched, so the name may appear in any column of the
                // row.
                if (texts(a.getView(i, null, l)).contains(name)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        l.performItemClick(l.getAdapter().getView(at[0], null, l), at[0], at[0]);
        idle();
    }

    /** The payments page once its list has loaded (the last row is the TOTAL line). */
    private static Dialog payments() {
        Dialog page = dialogWith(R.id.listView);
        waitFor(() -> {
            ListView l = page.findViewById(R.id.listView);
            // The adapter can be null before the page's first load, so the null check comes before
            // counting.
            return l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        return page;
    }

    private static List<String> pageRows(Dialog page) {
        ListView l = page.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            out.addAll(texts(l.getAdapter().getView(i, null, l)));
        }
        return out;
    }

    /** Picks a cashbox in a form's cashbox list. */
    private static void chooseCashbox(Dialog form, String name) {
        form.findViewById(R.id.buttonCashbox).performClick();
        idle();
        // The cashbox list is itself a dialog with a listView, so the same pick helper used for
        // contacts selects from it.
        pick(dialogWith(R.id.listView), name);
        assertEquals(name, text(form, R.id.buttonCashbox));
    }

    private static List<String> popupTitles() {
        // Reads the popup Robolectric recorded last, which is the one the latest row tap opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            out.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return out;
    }

    private static void confirm() {
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The confirmation is an AlertDialog, and its positive button accepts the delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private boolean hasMove(String flow, double value, String cashbox) {
        for (Json.Obj m : server.module(CashflowModule.class).movements()) {
            // Amounts are doubles, so they are compared within 0.005; flow, amount and cashbox
            // name must all match in one movement.
            if (m.str("cashflow_flow").equals(flow) && Math.abs(m.dbl("cashflow_value") - value) < 0.005
                    && m.str("cashflow_cashbox_name").equals(cashbox)) {
                return true;
            }
        }
        return false;
    }
}

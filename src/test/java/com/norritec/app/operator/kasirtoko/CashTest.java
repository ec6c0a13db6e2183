/*
 * Drives the cash screens of the pos activity end to end under Robolectric. Each test logs in,
 * opens a screen from the drawer, fills and saves dialogs, and then checks two things: what the
 * lists and total fields show, and what the server's CashflowModule recorded. The job tests cover
 * cashboxes, cash movements, the cashflow list with its cashbox filter, and balances. The rule
 * tests cover forms that refuse input and stay open. The private steps build on one another: save
 * and saveOn call open, pickCashbox and fillAndSave, and most waits read latestDialog, so each
 * step expects the dialog it needs to be the one shown last.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cashier.CashflowModule;
import cashier.Json;

import com.norritec.app.operator.kasirtoko.fragment.FragmentCashbox;
import com.norritec.app.operator.kasirtoko.fragment.FragmentCashflow;
import com.norritec.app.operator.kasirtoko.model.Cashbox;
import com.norritec.myutils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CashTest extends AppTestBase {

    // ---- the jobs ----------------------------------------------------------------------------

    @Test
    public void cashboxesAreAddedRenamedAndDeletedButTheDefaultIsKept() {
        loginAs("admin", "admin123");
        nav(R.id.nav_financial_cashbox);
        ListView list = listOf(FragmentCashbox.class);
        // The list starts with only the default cashbox, shown as "Kas Toko".
        waitFor(() -> rows(list).equals(List.of("Kas Toko")));

        shadowOf(pos).clickMenuItem(R.id.menu_add);
        Dialog form = formWith(R.id.edtCashboxName);
        type(form.findViewById(R.id.edtCashboxName), " kas laci ");
        click(form, R.id.mymaterial_positive);
        // The typed " kas laci " is listed as "KAS LACI", so the saved name is trimmed and
        // upper-cased.
        waitFor(() -> rows(list).equals(List.of("Kas Toko", "KAS LACI")));
        assertFalse(form.isShowing());

        tapRow(list, 1);
        sheetPick("Ubah");
        // The edit form opens prefilled with the current name, and the new name is upper-cased the
        // same way.
        form = formWith(R.id.edtCashboxName);
        assertEquals("KAS LACI", text(form, R.id.edtCashboxName));
        type(form.findViewById(R.id.edtCashboxName), "kas belakang");
        click(form, R.id.mymaterial_positive);
        waitFor(() -> rows(list).equals(List.of("Kas Toko", "KAS BELAKANG")));

        // The uxid is read before deleting because the row and its adapter item are gone
        // afterwards; it is then used to check the server side.
        String uxid = ((Cashbox) list.getAdapter().getItem(1)).getUxid();
        tapRow(list, 1);
        sheetPick("Hapus");
        yes();
        waitFor(() -> rows(list).equals(List.of("Kas Toko")));
        assertEquals("Berhasil menghapus cashbox", ShadowToast.getTextOfLatestToast());
        assertFalse(server.module(CashflowModule.class).cashboxExists(uxid));

        // Row 0 is the default cashbox. Picking its delete item gives only a toast and no
        // confirmation AlertDialog, and the server still holds "CASHBOX-DEFAULT".
        tapRow(list, 0);
        sheetPick("Hapus");
        assertEquals("Maaf tidak diperbolehkan menghapus cashbox ini", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertTrue(server.module(CashflowModule.class).cashboxExists("CASHBOX-DEFAULT"));
    }

    @Test
    public void cashflowListsTotalsFiltersByCashboxAndDeletes() {
        loginAs("admin", "admin123");
        // Three movements on two cashboxes: 500,000 in and 120,000 out on Kas Toko, and 70,000 in
        // on KAS LACI.
        addCashbox("kas laci");
        save(R.id.nav_cash_in, "Kas Toko", "Modal", "500000");
        save(R.id.nav_cash_out, "Kas Toko", "Listrik", "120000");
        save(R.id.nav_cash_in, "KAS LACI", "Titipan", "70000");

        nav(R.id.nav_financial_cashflow);
        ListView list = listOf(FragmentCashflow.class);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Rows come newest first. The totals are in, out and balance: in 500,000 + 70,000 =
        // 570,000, out 120,000, balance 570,000 − 120,000 = 450,000.
        assertEquals(List.of("Titipan", "Listrik", "Modal"), details(list));
        assertEquals(List.of("570,000", "120,000", "450,000"), totals());

        // The activity's buttonCashbox opens a cashbox chooser; its row 1 is KAS LACI, which
        // narrows the list to one row.
        pos.findViewById(R.id.buttonCashbox).performClick();
        idle();
        ListView boxes = (ListView) latestDialog().findViewById(R.id.listView);
        waitFor(() -> boxes.getAdapter().getCount() == 2);
        tapRow(boxes, 1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("KAS LACI", ((TextView) pos.findViewById(R.id.buttonCashbox)).getText().toString());
        assertEquals(List.of("Titipan"), details(list));
        // With only KAS LACI chosen: in 70,000, out 0, balance 70,000.
        assertEquals(List.of("70,000", "0", "70,000"), totals());

        // Opening the screen again shows all three rows, so the chosen cashbox does not carry
        // over.
        nav(R.id.nav_financial_cashflow);
        ListView all = listOf(FragmentCashflow.class);
        waitFor(() -> all.getAdapter().getCount() == 3);
        // Row 1 is the Listrik outflow. Deleting it asks for two confirmations, hence the two yes
        // calls.
        tapRow(all, 1);
        popupPick("Hapus");
        yes();
        yes();
        waitFor(() -> all.getAdapter().getCount() == 2);
        assertEquals(List.of("Titipan", "Modal"), details(all));
        assertEquals("Berhasil menghapus arus uang", ShadowToast.getTextOfLatestToast());
        // Removing the 120,000 outflow leaves in 570,000, out 0, balance 570,000.
        waitFor(() -> totals().equals(List.of("570,000", "0", "570,000")));
    }

    @Test
    public void cashInCashOutAndShippingRecordDateDetailAndAmountOnTheChosenCashbox() {
        loginAs("admin", "admin123");
        addCashbox("kas laci");
        // Months are 0-based for the picker, so 2024, 0, 15 is stored as "15-01-2024". The
        // shipping form records an OUT flow of type CASH_SHIPPING.
        saveOn(R.id.nav_cash_in, "KAS LACI", 2024, 0, 15, "Pemasukan sewa", "250000");
        saveOn(R.id.nav_cash_out, "Kas Toko", 2024, 1, 3, "Pengeluaran ATK", "45500");
        saveOn(R.id.nav_cash_out_shipping, "KAS LACI", 2024, 2, 28, "Ongkir JNE", "18000");

        List<Json.Obj> moves = server.module(CashflowModule.class).movements();
        // The assertions expect the movements in the order they were saved: in, out, shipping.
        assertEquals(3, moves.size());
        assertMove(moves.get(0), "CASH_IN", "IN", "KAS LACI", "15-01-2024", "Pemasukan sewa", 250000);
        assertMove(moves.get(1), "CASH_OUT", "OUT", "Kas Toko", "03-02-2024", "Pengeluaran ATK", 45500);
        assertMove(moves.get(2), "CASH_SHIPPING", "OUT", "KAS LACI", "28-03-2024", "Ongkir JNE", 18000);
        // The operator username recorded is the one that logged in.
        assertEquals("admin", moves.get(0).str("cashflow_operator_username"));
    }

    @Test
    public void balancesFollowAddReduceAndTransferAndARepeatedTokenCountsOnce() {
        loginAs("admin", "admin123");
        addCashbox("kas laci");
        // Kas Toko gets 100,000 added and 30,000 reduced before the transfer.
        save(R.id.nav_cash_add, "Kas Toko", "Setoran awal", "100000");
        save(R.id.nav_cash_reduce, "Kas Toko", "Ambil pribadi", "30000");
        // With two cashboxes the transfer form preselects Kas Toko as source and KAS LACI as
        // target, so no picking is needed.
        Dialog transfer = open(R.id.nav_cash_transfer);
        assertEquals("Kas Toko", text(transfer, R.id.buttonCashbox1));
        assertEquals("KAS LACI", text(transfer, R.id.buttonCashbox2));
        fillAndSave(transfer, "Ke laci", "20000");

        // The 20,000 transfer counts as out on Kas Toko and in on KAS LACI. Kas Toko: in 100,000,
        // out 30,000 + 20,000 = 50,000, balance 50,000. KAS LACI: in 20,000, out 0, balance
        // 20,000.
        assertEquals(List.of("100,000", "50,000", "50,000"), totalsOf("Kas Toko"));
        assertEquals(List.of("20,000", "0", "20,000"), totalsOf("KAS LACI"));

        AppSettings settings = new AppSettings(app);
        // Seeds the stored add token so the next save uses it; after that save the stored token
        // must differ from it.
        settings.saveString("cashflow_add_token", "CFL_add-once");
        save(R.id.nav_cash_add, "Kas Toko", "Setoran", "5000");
        assertFalse("CFL_add-once".equals(settings.getString("cashflow_add_token", "")));
        // Putting the used token back makes the second 5,000 a repeat. In rises only once, to
        // 100,000 + 5,000 = 105,000, and the balance is 105,000 − 50,000 = 55,000.
        settings.saveString("cashflow_add_token", "CFL_add-once");
        save(R.id.nav_cash_add, "Kas Toko", "Setoran", "5000");
        assertEquals(List.of("105,000", "50,000", "55,000"), totalsOf("Kas Toko"));
    }

    // ---- the rules they rest on --------------------------------------------------------------

    @Test
    public void aTransferOntoTheSameCashboxIsRefusedAndTheFormStaysOpen() {
        loginAs("admin", "admin123");
        // With only the default cashbox, both ends of the transfer are Kas Toko. Saving must then
        // be refused with a toast, the form left open and no movement recorded.
        Dialog transfer = open(R.id.nav_cash_transfer);
        assertEquals("Kas Toko", text(transfer, R.id.buttonCashbox1));
        assertEquals("Kas Toko", text(transfer, R.id.buttonCashbox2));
        type(transfer.findViewById(R.id.edtCashflowValue), "20000");
        click(transfer, R.id.mymaterial_positive);
        waitFor(() -> "Cashbox asal dan tujuan tidak boleh sama".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(transfer.isShowing());
        assertTrue(server.module(CashflowModule.class).movements().isEmpty());
    }

    @Test
    public void anAmountOfNothingIsRefusedAndABlankCashboxNameIsNotSent() {
        loginAs("admin", "admin123");
        Dialog form = open(R.id.nav_cash_in);
        // Saving with no amount typed is refused with a toast, and nothing reaches the server.
        click(form, R.id.mymaterial_positive);
        waitFor(() -> "Nilai harus lebih dari 0".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
        assertTrue(server.module(CashflowModule.class).movements().isEmpty());

        nav(R.id.nav_financial_cashbox);
        shadowOf(pos).clickMenuItem(R.id.menu_add);
        Dialog add = formWith(R.id.edtCashboxName);
        // A name of only spaces leaves the form open; no toast is asserted for it.
        type(add.findViewById(R.id.edtCashboxName), "   ");
        click(add, R.id.mymaterial_positive);
        assertTrue(add.isShowing());
        add.findViewById(R.id.mymaterial_negative).performClick();
        // Leaving to home and coming back means the list checked is the one loaded on return, not
        // the one left on screen.
        nav(R.id.nav_home);
        nav(R.id.nav_financial_cashbox);
        ListView list = listOf(FragmentCashbox.class);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Kas Toko"), rows(list));
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Adds a cashbox through FragmentCashbox's add form. */
    private void addCashbox(String name) {
        nav(R.id.nav_financial_cashbox);
        shadowOf(pos).clickMenuItem(R.id.menu_add);
        Dialog form = formWith(R.id.edtCashboxName);
        type(form.findViewById(R.id.edtCashboxName), name);
        click(form, R.id.mymaterial_positive);
        // Waiting for the form to close keeps the next step from reading latestDialog while this
        // form is still the last dialog.
        waitFor(() -> !form.isShowing());
    }

    /** Opens a one-cashbox cash form from the drawer, picks the cashbox, types detail and amount, saves. */
    private void save(int navId, String cashbox, String detail, String value) {
        Dialog form = open(navId);
        pickCashbox(form, cashbox);
        fillAndSave(form, detail, value);
    }

    /** As save, with the date picked on the form's calendar (month 0-based). */
    private void saveOn(int navId, String cashbox, int year, int month, int day, String detail, String value) {
        Dialog form = open(navId);
        pickCashbox(form, cashbox);
        // The calendar opens a DatePickerDialog as the latest dialog; confirming it sets the date
        // that the saved movement carries.
        form.findViewById(R.id.buttonCalendar).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        fillAndSave(form, detail, value);
    }

    private Dialog open(int navId) {
        nav(navId);
        // The form is found by its amount field, which every cash form used here has, the transfer
        // form included.
        return formWith(R.id.edtCashflowValue);
    }

    private void pickCashbox(Dialog form, String name) {
        form.findViewById(R.id.buttonCashbox).performClick();
        idle();
        // The chooser list is found by the com.norritec.mymaterial package's listView id, not this
        // app's.
        ListView choices = (ListView) latestDialog().findViewById(com.norritec.mymaterial.R.id.listView);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // A row matches only when its texts, joined with single spaces, equal the name
            // exactly, so "KAS LACI" and "Kas Toko" are told apart. After the tap the form's
            // cashbox button must show the name; with no match an AssertionError names the missing
            // cashbox.
            if (String.join(" ", texts(choices.getAdapter().getView(i, null, choices))).equals(name)) {
                tapRow(choices, i);
                assertEquals(name, text(form, R.id.buttonCashbox));
                return;
            }
        }
        throw new AssertionError("no cashbox " + name);
    }

    private void fillAndSave(Dialog form, String detail, String value) {
        type(form.findViewById(R.id.edtCashflowDetail), detail);
        type(form.findViewById(R.id.edtCashflowValue), value);
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    /** The in, out and balance totals FragmentCashflow shows for one cashbox. */
    private List<String> totalsOf(String cashbox) {
        nav(R.id.nav_financial_cashflow);
        pos.findViewById(R.id.buttonCashbox).performClick();
        idle();
        ListView boxes = (ListView) latestDialog().findViewById(R.id.listView);
        waitFor(() -> boxes.getAdapter().getCount() > 0);
        for (int i = 0; i < boxes.getAdapter().getCount(); i++) {
            if (String.join(" ", texts(boxes.getAdapter().getView(i, null, boxes))).equals(cashbox)) {
                TextView balance = pos.findViewById(R.id.txtCashflowBalance);
                // The balance text is cleared before tapping, so the wait below ends only once
                // this cashbox's totals are written. Otherwise the totals of the previous
                // selection would end the wait at once.
                balance.setText("");
                tapRow(boxes, i);
                waitFor(() -> balance.getText().length() > 0);
                return totals();
            }
        }
        throw new AssertionError("no cashbox " + cashbox);
    }

    private List<String> totals() {
        // In, out and balance, in that order, as the activity's text views show them with
        // thousands commas.
        return List.of(text(pos, R.id.txtCashflowIn), text(pos, R.id.txtCashflowOut), text(pos, R.id.txtCashflowBalance));
    }

    private Dialog formWith(int fieldId) {
        // All three conditions are needed: a dialog shown earlier, or one without this field, is
        // not returned as the form.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(fieldId) != null);
        return latestDialog();
    }

    private ListView listOf(Class<? extends Fragment> type) {
        // The list is read only once the content fragment is of the wanted type. pos.findViewById
        // returns the first listView in the activity, so an earlier screen's list could otherwise
        // be found.
        waitFor(() -> type.isInstance(pos.getFragmentManager().findFragmentById(R.id.content)));
        return pos.findViewById(R.id.listView);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh by the adapter with no recycled view, so its texts
            // reflect the current data.
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private static List<String> details(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), R.id.txtDetail));
        }
        return out;
    }

    private static void tapRow(ListView list, int position) {
        // The position doubles as the id, and the row view is built fresh for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Picks an item of the BottomSheet shown last. */
    private static void sheetPick(String title) {
        // The sheet's list is found by walking its window's view tree rather than by an id.
        Dialog sheet = latestDialog();
        ListView items = findList(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched on their toString, not on a view's text; with no match an
            // AssertionError names the item.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                tapRow(items, i);
                return;
            }
        }
        throw new AssertionError("no sheet item " + title);
    }

    private static void yes() {
        // Waits for a showing AlertDialog before clicking, so a confirmation that is not yet shown
        // is not missed.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Dialog, Activity and View each have their own findViewById, hence three overloads; each
     * casts the found view to TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertMove(Json.Obj move, String type, String flow, String cashbox, String date,
            String detail, double value) {
        assertEquals(type, move.str("cashflow_type"));
        assertEquals(flow, move.str("cashflow_flow"));
        assertEquals(cashbox, move.str("cashflow_cashbox_name"));
        assertEquals(date, move.str("cashflow_date"));
        assertEquals(detail, move.str("cashflow_detail"));
        // The value is compared as the text of a double, so 250000 must be stored as "250000.0".
        assertEquals(String.valueOf(value), move.str("cashflow_value"));
    }
}

/*
 * Drives PosActivity's contact screens under Robolectric, once per kind of contact, against the
 * server modules that the base class exposes. Each contactJob run logs in and opens the drawer
 * entry. It then walks one form and list through add, search, edit and delete, checking both the
 * list rows and what the module stored. The pickJob runs seed two contacts by posting to the
 * server directly, then open a debt screen's picker and check that the tapped row ends up as the
 * button's text. All helpers work on the shared activity `pos` and use idle and waitFor so that
 * dialogs and server replies can settle.
 */
package com.norritec.app.operator.kasirtoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cashier.ContactModule;
import cashier.CustomerModule;
import cashier.SupplierModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTestBase {

    /** One kind of contact: its drawer item and the form fields the job types into. */
    private static final int[] CUSTOMER = {
        R.id.nav_contact_customer, R.id.edtCustomerRealname, R.id.edtCustomerCode, R.id.edtCustomerPhone};
    private static final int[] SUPPLIER = {
        R.id.nav_contact_supplier, R.id.edtSupplierRealname, R.id.edtSupplierCode, R.id.edtSupplierPhone};

    @Test
    public void customersAreAddedListedSearchedEditedAndDeleted() {
        // The label is both the prefix of the toasts checked in contactJob and, lower-cased, the
        // prefix of the stored code key, so "Customer" leads to the key customer_code.
        contactJob(CUSTOMER, server.module(CustomerModule.class), "Customer");
    }

    @Test
    public void suppliersAreAddedListedSearchedEditedAndDeleted() {
        contactJob(SUPPLIER, server.module(SupplierModule.class), "Supplier");
    }

    @Test
    public void theDebtScreensCustomerPickerListsSearchesAndHandsBackTheTappedOne() throws Exception {
        // The kind string builds the save path and the field names in post, so it must match the
        // server's contact path, here customer.
        pickJob("customer", R.id.nav_cash_piutang, R.id.buttonCustomer);
    }

    @Test
    public void theDebtScreensSupplierPickerListsSearchesAndHandsBackTheTappedOne() throws Exception {
        pickJob("supplier", R.id.nav_cash_hutang, R.id.buttonSupplier);
    }

    /** Drawer -> list -> add form (refusing an empty name) -> list, search, edit, delete. */
    private void contactJob(int[] ids, ContactModule module, String label) {
        loginAs("admin", "admin123");
        nav(ids[0]);
        ListView list = pos.findViewById(R.id.listView);

        // The first save has a code and a phone but no name, so the form's guard is checked before
        // any contact exists.
        Dialog form = openAddForm();
        type(form.findViewById(ids[2]), "a001");
        type(form.findViewById(ids[3]), "0811");
        // The toast count is taken before the click, so the check below can tell that the refused
        // save showed no toast at all.
        int toasts = ShadowToast.shownToastCount();
        click(form, R.id.mymaterial_positive);
        idle();
        assertTrue("an empty name must keep the form open", form.isShowing());
        assertTrue("an empty name must send nothing", module.all().isEmpty());
        assertEquals("and say nothing", toasts, ShadowToast.shownToastCount());

        type(form.findViewById(ids[1]), "Andi Wijaya");
        save(form);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(label + " Andi Wijaya tersimpan", ShadowToast.getTextOfLatestToast());
        // The code was typed as a001 but is stored as A001, so it is upper-cased somewhere between
        // the form and the module.
        assertEquals("A001", module.all().get(0).str(label.toLowerCase() + "_code"));

        form = openAddForm();
        type(form.findViewById(ids[1]), "Sari Dewi");
        type(form.findViewById(ids[2]), "S002");
        type(form.findViewById(ids[3]), "0822");
        save(form);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // rows flattens the texts of each row in order, so each contact adds two entries: name,
        // then phone.
        assertEquals(Arrays.asList("Andi Wijaya", "0811", "Sari Dewi", "0822"), rows(list));

        // Lower-case s002 still finds the code S002, and Sari Dewi's phone 0822 does not contain
        // that text, so the match is on the code.
        type(pos.findViewById(R.id.edtSearch), "s002");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Sari Dewi", "0822"), rows(list));
        // Clearing the search brings both rows back, and tap(list, 0) below relies on Andi Wijaya
        // being row 0 again.
        type(pos.findViewById(R.id.edtSearch), "");
        waitFor(() -> list.getAdapter().getCount() == 2);

        tap(list, 0);
        // Tapping a row opens a bottom sheet, and sheet finds its item by title rather than by
        // position.
        sheet("Ubah");
        Dialog edit = latestDialog();
        assertEquals("Andi Wijaya", ((TextView) edit.findViewById(ids[1])).getText().toString());
        type(edit.findViewById(ids[3]), "0899");
        save(edit);
        assertEquals(label + " Andi Wijaya diperbarui", ShadowToast.getTextOfLatestToast());
        // The screen is reopened through the drawer and the new ListView is looked up, so the
        // check covers data reloaded from the server rather than the adapter the edit touched.
        nav(ids[0]);
        ListView reloaded = pos.findViewById(R.id.listView);
        waitFor(() -> reloaded.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Andi Wijaya", "0899", "Sari Dewi", "0822"), rows(reloaded));

        // Row 1 is Sari Dewi; deleting her goes through the sheet and then a confirmation
        // AlertDialog.
        tap(reloaded, 1);
        sheet("Hapus");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> reloaded.getAdapter().getCount() == 1);
        assertEquals(label + " Sari Dewi telah dihapus", ShadowToast.getTextOfLatestToast());
        // The module must hold one contact, which shows that the delete reached the server and did
        // not only change the list.
        assertEquals(1, module.all().size());
        nav(ids[0]);
        ListView again = pos.findViewById(R.id.listView);
        waitFor(() -> again.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Andi Wijaya", "0899"), rows(again));
    }

    /** Two contacts on the server, then the debt screen's picker: list, search, tap. */
    private void pickJob(String kind, int navId, int buttonId) throws Exception {
        loginAs("admin", "admin123");
        post(kind, "Andi Wijaya", "A001", "0811");
        post(kind, "Sari Dewi", "S002", "0822");
        nav(navId);
        TextView button = pos.findViewById(buttonId);
        button.performClick();
        idle();
        Dialog modal = latestDialog();
        ListView list = modal.findViewById(R.id.listView);
        // The picker fills its list after it opens, so waitFor polls until both seeded contacts
        // are present.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Andi Wijaya", "0811", "Sari Dewi", "0822"), rows(list));

        // Searching by the phone number 0822 leaves only Sari Dewi, so row 0 after the filter is
        // her.
        type(modal.findViewById(R.id.edtSearch), "0822");
        waitFor(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        // The tap must both close the picker and write the chosen name onto the button that opened
        // it.
        assertFalse(modal.isShowing());
        assertEquals("Sari Dewi", button.getText().toString());
    }

    private Dialog openAddForm() {
        // The add item is clicked through the activity's shadow, and idle runs the queued work so
        // the form dialog exists before latestDialog reads it.
        shadowOf(pos).clickMenuItem(R.id.menu_add);
        idle();
        return latestDialog();
    }

    /** SIMPAN, then wait until the server's answer closes the form. */
    private static void save(Dialog form) {
        click(form, R.id.mymaterial_positive);
        waitFor(() -> !form.isShowing());
    }

    private static void tap(ListView list, int position) {
        // getView builds a fresh row view for the position, and the position is passed again as
        // the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Picks the item with this title from the bottom sheet that is showing. */
    private static void sheet(String title) {
        // The sheet's ListView is not looked up by id, so find walks the dialog window's decor
        // view depth-first and returns the first ListView it reaches.
        ListView items = find(latestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their toString, so the sheet's adapter items must render their
            // titles that way; if nothing matches, an AssertionError names the title.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                tap(items, i);
                return;
            }
        }
        throw new AssertionError("no sheet item " + title);
    }

    private static ListView find(View view) {
        // The search is depth-first: a ListView is returned at once, a ViewGroup's children are
        // searched in order, and any other view gives null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter and its texts are appended to one flat
            // list, so two rows of name and phone give four entries.
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** A contact saved from this device outside the screen under test, as the contact form does. */
    private static void post(String kind, String name, String code, String phone) throws Exception {
        // Only the name is URL-encoded, while code and phone go into the body as they are.
        // Example: kind customer gives the path customer/customer_save/ with the fields
        // customer_realname, customer_code and customer_phone.
        post(kind + "/" + kind + "_save/", kind + "_realname=" + URLEncoder.encode(name, "UTF-8")
                + "&" + kind + "_code=" + code + "&" + kind + "_phone=" + phone);
    }

}

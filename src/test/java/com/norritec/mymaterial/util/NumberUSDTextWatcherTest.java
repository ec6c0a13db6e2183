package com.norritec.mymaterial.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.StringFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cash field of the sale payment form, with the watcher attached before the total is written into it, as
 * SellBayarTunaiForm does; keys are typed where the cursor is, and the form saves strUSDToDbl of the text.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberUSDTextWatcherTest {

    private EditText cashPay;

    @Before
    public void openTheField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View form = LayoutInflater.from(activity).inflate(R.layout.web_sell_bayar_tunai_form, null);
        cashPay = (EditText) form.findViewById(R.id.edtTransactionCashPay);
        cashPay.addTextChangedListener(new NumberUSDTextWatcher(cashPay));
        cashPay.setText(StringFunc.toStrUSD(63460));
    }

    /** Types as a keyboard does: the key replaces the selection and the cursor goes after it, unless the text was rewritten. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            Editable typedInto = cashPay.getText();
            int start = cashPay.getSelectionStart();
            typedInto.replace(start, cashPay.getSelectionEnd(), String.valueOf(key));
            if (cashPay.getText() == typedInto) {
                Selection.setSelection(typedInto, start + 1);
            }
        }
    }

    private void backspace() {
        int end = cashPay.getSelectionEnd();
        cashPay.getText().delete(end - 1, end);
    }

    private String text() {
        return cashPay.getText().toString();
    }

    @Test
    public void typingOverThePrefilledTotalGroupsThousandsAndSavesTheNumber() {
        assertEquals("63,460", text());
        cashPay.selectAll();
        type("1250000");
        assertEquals("1,250,000", text());
        assertEquals(1250000, StringFunc.strUSDToDbl(text()), 0);
    }

    @Test
    public void typingDecimalsKeepsThePointAndTheDigitsAfterIt() {
        cashPay.selectAll();
        type("1500.");
        assertEquals("1,500.", text());
        type("5");
        assertEquals("1,500.5", text());
        assertEquals(1500.5, StringFunc.strUSDToDbl(text()), 0);
    }

    @Test
    public void aLeadingZeroIsDroppedAndDeletingRegroups() {
        // the credit forms start the field at "0"
        cashPay.setText("0");
        cashPay.setSelection(text().length());
        type("5000");
        assertEquals("5,000", text());
        type("0");
        assertEquals("50,000", text());
        backspace();
        backspace();
        assertEquals("500", text());
    }

    @Test
    public void typingInTheMiddleKeepsTheCursorAfterTheTypedDigit() {
        cashPay.setText("1,000");
        cashPay.setSelection(1);
        type("234");
        assertEquals("1,234,000", text());
        assertEquals(5, cashPay.getSelectionEnd());
        type("5");
        assertEquals("12,345,000", text());
        assertEquals(6, cashPay.getSelectionEnd());
    }
}

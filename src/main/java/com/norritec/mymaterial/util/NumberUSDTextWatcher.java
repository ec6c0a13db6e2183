/*
 * Reformats the bound EditText after every edit using format, then puts the cursor back at the
 * same distance from the end of the text.
 */
package com.norritec.mymaterial.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.norritec.mymaterial.widget.EditText;

/**
 * Rewrites a money field as it is typed: "," between thousands and "." before decimals, the way
 * StringFunc.toStrUSD writes money (1250000 becomes "1,250,000", 1500.5 typed stays "1,500.5").
 * StringFunc.strUSDToDbl reads the text back.
 */
public class NumberUSDTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private boolean mFormatting = false;

    public NumberUSDTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The setText call below fires this watcher again. The flag makes that nested call return
        // at once, so each edit is formatted only once.
        if (mFormatting) {
            return;
        }
        String text = s.toString();
        String formatted = format(text);
        // Returning here when nothing changed leaves the text and cursor alone.
        if (formatted.equals(text)) {
            return;
        }
        // The cursor is measured from the end because commas are added to its left. Typing "1234"
        // with the cursor at the end gives fromEnd 0, so the cursor lands at 5 in "1,234".
        int fromEnd = text.length() - mEditText.getSelectionEnd();
        mFormatting = true;
        mEditText.setText(formatted);
        // The clamp keeps the cursor within 0 and the new length when removed characters make
        // fromEnd too large.
        mEditText.setSelection(Math.max(0, Math.min(formatted.length(), formatted.length() - fromEnd)));
        mFormatting = false;
    }

    private static String format(String text) {
        StringBuilder digits = new StringBuilder();
        StringBuilder decimals = null;
        // Only digits and the first '.' are kept. Later dots and any other characters are dropped.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                (decimals == null ? digits : decimals).append(c);
            } else if (c == '.' && decimals == null) {
                decimals = new StringBuilder();
            }
        }
        // A '-' is kept only when it comes first.
        String sign = text.startsWith("-") ? "-" : "";
        if (digits.length() == 0 && decimals == null) {
            return sign;
        }
        // Leading zeros are trimmed down to one digit, so "007" becomes "7". An empty integer part
        // gets a '0', so ".5" becomes "0.5".
        while (digits.length() > 1 && digits.charAt(0) == '0') {
            digits.deleteCharAt(0);
        }
        if (digits.length() == 0) {
            digits.append('0');
        }
        // Commas are inserted from the right, one every three digits. For 1250000 (7 digits) they
        // go in at index 4 and then at index 1, giving "1,250,000".
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits.insert(i, ',');
        }
        return sign + digits + (decimals == null ? "" : "." + decimals);
    }
}

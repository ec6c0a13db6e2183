/*
 * The platform EditText with only the inflation constructor. NumberUSDTextWatcher reformats this
 * type.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

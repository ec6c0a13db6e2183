/*
 * The platform TextView with only the constructor used by layout inflation, and no added
 * behaviour.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

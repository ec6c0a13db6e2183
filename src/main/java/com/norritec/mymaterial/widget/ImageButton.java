/*
 * The platform ImageButton with only the constructor used by layout inflation, and no added
 * behaviour.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends android.widget.ImageButton {

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

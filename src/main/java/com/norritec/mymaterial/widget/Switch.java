/*
 * The platform Switch, plus a listener type that receives this Switch itself, so callers need no
 * cast from CompoundButton.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Switch extends android.widget.Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Switch view, boolean checked);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the listener in the platform's single checked-change slot. Calling the inherited
     * CompoundButton overload afterwards replaces this wrapper.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckedChanged(Switch.this, isChecked);
            }
        });
    }
}

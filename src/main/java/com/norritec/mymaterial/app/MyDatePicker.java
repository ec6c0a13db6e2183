package com.norritec.mymaterial.app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker opened on a given day. On a pick it calls onDate(day, month, year) in the same
 * order as open's arguments (month is the 0-based Calendar index), then onTimestamp with the
 * picked date at the current time of day, in Unix seconds.
 */
public class MyDatePicker {

    public interface OnDateListener {
        void onDate(int day, int month, int year);

        void onTimestamp(int timestamp);
    }

    Context mContext;

    public MyDatePicker(Context context) {
        mContext = context;
    }

    public void open(int day, int month, int year, final OnDateListener onDateListener) {
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(pickedYear, pickedMonth, pickedDay);
                onDateListener.onDate(pickedDay, pickedMonth, pickedYear);
                onDateListener.onTimestamp((int) (calendar.getTimeInMillis() / 1000L));
            }
        }, year, month, day).show();
    }
}

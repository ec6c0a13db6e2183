package com.norritec.myutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;

import com.norritec.mymaterial.app.MyDatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/**
 * Dates as the forms send them (getDate) and the round trip of a stored timestamp through the date picker:
 * getDayInt/getMonthIdx/getYearInt open MyDatePicker on the stored day, and the timestamp it hands back is sent as
 * getDate. The device is in Jakarta (UTC+7), so a date taken in UTC shows up as the wrong day.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeFuncTest {

    /** 05-03-2024 00:30 in Jakarta, still 04-03-2024 in UTC. */
    private static final int JUST_AFTER_MIDNIGHT = 1709573400;

    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void deviceInJakarta() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void datesAreDayMonthYearInTheDeviceZone() {
        assertEquals("05-03-2024", TimeFunc.getDate(JUST_AFTER_MIDNIGHT));
        assertEquals("05-03-2024 00:30", TimeFunc.getDateTime(JUST_AFTER_MIDNIGHT));
    }

    @Test
    public void datePickerOpensOnTheStoredDayAndHandsBackThePickedDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] picked = new int[1];
        // as StockForm / HutangBayarForm / FragmentReportDay open it
        new MyDatePicker(activity).open(TimeFunc.getDayInt(JUST_AFTER_MIDNIGHT), TimeFunc.getMonthIdx(JUST_AFTER_MIDNIGHT),
                TimeFunc.getYearInt(JUST_AFTER_MIDNIGHT), new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int day, int month, int year) {
                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        picked[0] = timestamp;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(2024, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());

        // confirming the stored day keeps it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-03-2024", TimeFunc.getDate(picked[0]));

        // another day picked is the day sent
        picker.updateDate(2024, 0, 31);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31-01-2024", TimeFunc.getDate(picked[0]));
    }
}

/*
 * Daily variant of FragmentReportPeriod, which holds the chosen day as a timestamp. The date
 * button shows it through TimeFunc.getDate, and picking a date stores the new timestamp, relabels
 * the button and reloads. load sends that same formatted date to report/report_day/.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.view.View;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.RequestParams;

/**
 * Daily report screen. A date picker drives a single POST request, and each list is filled from
 * one key of the JSON response. The transaction lists hold the day's transactions, one row each,
 * labelled by transaction number.
 */
public class FragmentReportDay extends FragmentReportPeriod {

    /**
     * Starts at the moment the fragment object is created, and stays set for as long as that
     * object lives.
     */
    int mTimestamp = TimeFunc.getTimestamp();

    public FragmentReportDay() {
        super("Laporan Harian", R.layout.web_fragment_report_day);
    }

    @Override
    void bindPicker(View rootView) {
        final Button buttonTanggal = (Button) rootView.findViewById(R.id.buttonTanggal);
        // The button text and the "date" parameter use the same TimeFunc.getDate format, so what
        // is shown is what is sent.
        buttonTanggal.setText(TimeFunc.getDate(mTimestamp));
        buttonTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDatePicker datePicker = new MyDatePicker(mContext);
                // The picker opens on the day stored in mTimestamp.
                datePicker.open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp), TimeFunc.getYearInt(mTimestamp), new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int day, int month, int year) {
                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        mTimestamp = timestamp;
                        buttonTanggal.setText(TimeFunc.getDate(mTimestamp));
                        // Each pick reloads, even when the same date is chosen again.
                        load();
                    }
                });
            }
        });
    }

    @Override
    void load() {
        RequestParams myParams = new RequestParams();
        myParams.put("date", TimeFunc.getDate(mTimestamp));
        load("report/report_day/", myParams, new RowDate() {
            @Override
            public String of(Transaction transaction) {
                // Rows are labelled with the transaction number.
                return transaction.getNumber();
            }
        });
    }

}

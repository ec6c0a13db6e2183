/*
 * Monthly variant of FragmentReportPeriod, which keeps the chosen year and month as strings. Each
 * of the two buttons opens a Select list, and choosing an entry stores its value, relabels the
 * button and reloads. load posts the year and month to report/report_month/. Transaction rows are
 * labelled with the day plus the month name of that request.
 */
package com.norritec.app.operator.kasirtoko.fragment;

import android.view.View;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.TimeFunc;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.List;

/**
 * Monthly report screen. A month and a year picker drive a single POST request, and each list is
 * filled from one key of the JSON response. The transaction lists hold one row per day of the
 * month, labelled by day and month name.
 */
public class FragmentReportMonth extends FragmentReportPeriod {

    /**
     * Year as text from TimeFunc.getYear, sent unchanged as "year".
     */
    String mTahun = TimeFunc.getYear();
    // Month number 1..12, as sent in the "month" field.
    String mBulan = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);

    public FragmentReportMonth() {
        super("Laporan Bulanan", R.layout.web_fragment_report_month);
    }

    @Override
    void bindPicker(View rootView) {
        final Button buttonBulan = (Button) rootView.findViewById(R.id.buttonBulan);
        // The button shows the month name, while the number is kept in mBulan.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Values are the unpadded strings "1" to "12", the same form as mBulan. mBulan is
                // passed to Select.open as the current value.
                for (int i = 1; i <= 12; i++) {
                    String bulan = String.valueOf(i);
                    listViewAdapter.add(new ListViewItem.Builder(mContext).value(bulan).title(TimeFunc.numberToBulan(bulan)).build());
                }

                new Select(mContext).open(mBulan, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        // The stored value goes out in the request, and the title only relabels
                        // the button.
                        mBulan = listViewItem.getValue().toString();
                        buttonBulan.setText(listViewItem.getTitle());
                        load();
                    }
                });
            }
        });

        final Button buttonTahun = (Button) rootView.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                // Year choices come from TimeFunc.tahunList(10), and each entry uses the same text
                // as value and title.
                List<String> listTahun = TimeFunc.tahunList(10);
                for (int i = 0; i < listTahun.size(); i++) {
                    String tahun = listTahun.get(i);
                    listViewAdapter.add(new ListViewItem.Builder(mContext).value(tahun).title(tahun).build());
                }

                new Select(mContext).open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        // Holds the chosen year text, later sent as "year".
                        mTahun = listViewItem.getValue().toString();
                        buttonTahun.setText(listViewItem.getTitle());
                        load();
                    }
                });
            }
        });
    }

    @Override
    void load() {
        // Copied into a final local so the row labels use this request's month, even if another
        // month is picked before the response arrives.
        final String month = mBulan;
        RequestParams myParams = new RequestParams();
        myParams.put("year", mTahun);
        myParams.put("month", month);
        load("report/report_month/", myParams, new RowDate() {
            @Override
            public String of(Transaction transaction) {
                // For example, getDay() giving 5 with month "3" yields "5 " followed by
                // numberToBulan("3").
                return transaction.getDay() + " " + TimeFunc.numberToBulan(month);
            }
        });
    }

}

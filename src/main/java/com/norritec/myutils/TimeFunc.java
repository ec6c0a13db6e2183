package com.norritec.myutils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Timestamps are int seconds since the epoch, shown in the device's time zone. Dates are
 * "dd-MM-yyyy" (also the form sent to the server) and date-times "dd-MM-yyyy HH:mm".
 */
public class TimeFunc {

    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};

    private static final Random RANDOM = new Random();

    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * An id that is unique on this device: the prefix, the current time in milliseconds and four
     * random digits, for example "PRC17000000000001234".
     */
    public static String generateId(String prefix) {
        return prefix + System.currentTimeMillis() + String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    private static String format(String pattern, int timestamp) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timestamp * 1000L));
    }

    public static String getDate(int timestamp) {
        return format("dd-MM-yyyy", timestamp);
    }

    public static String getDateTime(int timestamp) {
        return format("dd-MM-yyyy HH:mm", timestamp);
    }

    public static String getDay(int timestamp) {
        return format("dd", timestamp);
    }

    public static String getMonth(int timestamp) {
        return format("MM", timestamp);
    }

    public static String getYear(int timestamp) {
        return format("yyyy", timestamp);
    }

    public static String getYear() {
        return getYear(getTimestamp());
    }

    private static Calendar calendar(int timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        return calendar;
    }

    public static int getDayInt(int timestamp) {
        return calendar(timestamp).get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayInt() {
        return getDayInt(getTimestamp());
    }

    /**
     * Month index as a date picker takes it: 0 is January.
     */
    public static int getMonthIdx(int timestamp) {
        return calendar(timestamp).get(Calendar.MONTH);
    }

    public static int getMonthIdx() {
        return getMonthIdx(getTimestamp());
    }

    public static int getYearInt(int timestamp) {
        return calendar(timestamp).get(Calendar.YEAR);
    }

    public static int getYearInt() {
        return getYearInt(getTimestamp());
    }

    /**
     * Month number text ("1" or "01") to its Indonesian name; other text is returned unchanged.
     */
    public static String numberToBulan(String month) {
        try {
            int number = Integer.parseInt(month.trim());
            if (number >= 1 && number <= 12) {
                return BULAN[number - 1];
            }
        } catch (NumberFormatException e) {
        }
        return month;
    }

    /**
     * The current year and the years before it, newest first, count years in all.
     */
    public static List<String> tahunList(int count) {
        int year = getYearInt();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            list.add(String.valueOf(year - i));
        }
        return list;
    }
}

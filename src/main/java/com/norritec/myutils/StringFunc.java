package com.norritec.myutils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number text and decimal arithmetic. Money text uses ',' to group thousands and '.' for
 * decimals, with at most two decimals and none when the value is whole: 1250000 gives
 * "1,250,000" and 1500.5 gives "1,500.5". Plain number text has no grouping.
 */
public class StringFunc {

    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    public static String toStrUSD(double value) {
        DecimalFormat format = new DecimalFormat("#,##0.##", SYMBOLS);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Formats number text, plain or already grouped, as money text.
     */
    public static String toStrUSD(String value) {
        return toStrUSD(strUSDToDbl(value));
    }

    /**
     * Reads money text back: the ',' group separators are dropped before parsing.
     */
    public static double strUSDToDbl(String value) {
        return toDbl(value.replace(",", ""));
    }

    /**
     * Reads plain number text ("12.5"); text that is not a number gives 0.
     */
    public static double toDbl(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(double value) {
        return (int) value;
    }

    /**
     * Plain number text with every decimal the value has and no trailing zeros: 10 gives "10",
     * 12.5 gives "12.5".
     */
    public static String toStr(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Plain number text rounded to at most the given number of decimals, without trailing zeros.
     */
    public static String toStr(double value, int decimals) {
        DecimalFormat format = new DecimalFormat("0", SYMBOLS);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static double diTambah(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double diKurangi(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double diKali(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double diBagi(double a, double b) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }
}

package com.norritec.myutils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

/**
 * Money text as the forms write and read it (toStrUSD into a field, strUSDToDbl out of it), plain number text
 * (toStr into amount and percent fields and labels, toDbl out of them) and the decimal arithmetic of cart lines and
 * discounts.
 */
public class StringFuncTest {

    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void moneyTextGroupsThousandsKeepsAtMostTwoDecimalsAndShowsTheSign() {
        assertEquals("1,250,000", StringFunc.toStrUSD(1250000));
        assertEquals("1,500.5", StringFunc.toStrUSD(1500.5));
        assertEquals("0.13", StringFunc.toStrUSD(0.125));
        // a shortfall on the receipt (KEKURANGAN) is a negative cash back
        assertEquals("-2,500", StringFunc.toStrUSD(-2500));
    }

    @Test
    public void moneyTextReadsBackToTheSameNumber() {
        // forms prefill a field with toStrUSD and save strUSDToDbl of it
        assertEquals(1250000, StringFunc.strUSDToDbl(StringFunc.toStrUSD(1250000)), 0);
        assertEquals(1500.5, StringFunc.strUSDToDbl(StringFunc.toStrUSD(1500.5)), 0);
        // the shipping forms prefill toStrUSD(toStr(cost))
        assertEquals("12,500.5", StringFunc.toStrUSD(StringFunc.toStr(12500.5)));
        assertEquals(12500.5, StringFunc.strUSDToDbl(StringFunc.toStrUSD(StringFunc.toStr(12500.5))), 0);
        // a field left empty saves 0 rather than failing the form
        assertEquals(0, StringFunc.strUSDToDbl(""), 0);
        assertEquals(0, StringFunc.toDbl(""), 0);
    }

    @Test
    public void numberTextDoesNotFollowTheDeviceLocale() {
        // an Indonesian device groups with '.' and writes decimals with ','; the app's text must not change
        Locale.setDefault(new Locale("in", "ID"));
        assertEquals("1,250,000.5", StringFunc.toStrUSD(1250000.5));
        assertEquals(1250000.5, StringFunc.strUSDToDbl("1,250,000.5"), 0);
        assertEquals("2.5", StringFunc.toStr(2.5, 2));
        assertEquals("12.5", StringFunc.toStr(12.5));
    }

    @Test
    public void plainNumberTextHasNoGroupingNoTrailingZerosAndReadsBack() {
        // labels "Pajak 10%" / "Diskon 12.5%"
        assertEquals("10", StringFunc.toStr(10));
        assertEquals("12.5", StringFunc.toStr(12.5));
        assertEquals("10000000", StringFunc.toStr(10000000));
        // amounts on rows and receipts: at most two decimals
        assertEquals("2.46", StringFunc.toStr(2.456, 2));
        assertEquals("3", StringFunc.toStr(3.0, 2));
        // the cart edit forms prefill toStr(amount) and save toDbl of it
        assertEquals(2.25, StringFunc.toDbl(StringFunc.toStr(2.25)), 0);
    }

    @Test
    public void arithmeticIsExactInDecimal() {
        assertEquals(0.3, StringFunc.diTambah(0.1, 0.2), 0);
        assertEquals(0.2, StringFunc.diKurangi(0.3, 0.1), 0);
        assertEquals(3.3, StringFunc.diKali(1.1, 3), 0);
        assertEquals(0.15, StringFunc.diBagi(15, 100), 0);
        // a 15% discount on 2999, as Discount and DiscountForm compute the discounted price
        double discount = StringFunc.diKali(StringFunc.diBagi(15, 100), 2999);
        assertEquals(449.85, discount, 0);
        assertEquals(2549.15, StringFunc.diKurangi(2999, discount), 0);
    }
}

// Stand-in for iText 5's com.itextpdf.text.BaseColor (only BaseColor.RED, which PdfCreator passes to
// a Font); it is a java.awt.Color, the colour type OpenPDF takes.
package com.itextpdf.text;

public class BaseColor extends java.awt.Color {

    public static final BaseColor RED = new BaseColor(255, 0, 0);

    private BaseColor(int red, int green, int blue) {
        super(red, green, blue);
    }
}

// Stand-in for the iText 5 com.itextpdf.text.Image members PdfCreator calls (getInstance(String),
// MIDDLE, TEXTWRAP, setAlignment, scaleAbsoluteHeight, scaleAbsoluteWidth, scalePercent); it holds the
// image OpenPDF's com.lowagie.text.Image.getInstance reads, and hands each call to it.
package com.itextpdf.text;

import java.io.IOException;

public class Image {

    public static final int MIDDLE = com.lowagie.text.Image.MIDDLE;
    public static final int TEXTWRAP = com.lowagie.text.Image.TEXTWRAP;

    final com.lowagie.text.Image openPdfImage;

    private Image(com.lowagie.text.Image openPdfImage) {
        this.openPdfImage = openPdfImage;
    }

    public static Image getInstance(String filename) throws BadElementException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(filename));
        } catch (com.lowagie.text.BadElementException e) {
            throw new BadElementException(e);
        }
    }

    public void setAlignment(int alignment) {
        openPdfImage.setAlignment(alignment);
    }

    public void scaleAbsoluteHeight(float newHeight) {
        openPdfImage.scaleAbsoluteHeight(newHeight);
    }

    public void scaleAbsoluteWidth(float newWidth) {
        openPdfImage.scaleAbsoluteWidth(newWidth);
    }

    public void scalePercent(float percent) {
        openPdfImage.scalePercent(percent);
    }
}

/*
 * Cell event that, when iText lays out a table cell, places a 10-by-10 point checkbox form field
 * at the centre of the cell and strokes a black square around it. The field name and the checked
 * state are fixed at construction and reused each time the cell is laid out.
 */
package com.sytenix.ap.reports;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;

public class CheckboxCellEvent implements PdfPCellEvent {
    protected String name;
    protected boolean flag;

    public CheckboxCellEvent(String fieldName, boolean checked) {
        this.name = fieldName;
        this.flag = checked;
    }

    public void cellLayout(PdfPCell cell, Rectangle rect,
                           PdfContentByte[] canvas) {
        PdfWriter writer = canvas[0].getPdfWriter();
        // This is the centre of the cell. For left 100, right 140, top 50 and bottom 30 it gives
        // (120, 40), so the box runs from (115, 35) to (125, 45).
        float x = (rect.getLeft() + rect.getRight()) / 2;
        float y = (rect.getTop() + rect.getBottom()) / 2;
        Rectangle rect2 = new Rectangle(x - 5, y - 5, x + 5, y + 5);
        RadioCheckField checkbox = new RadioCheckField(writer, rect2, this.name, "Yes");
        checkbox.setCheckType(RadioCheckField.TYPE_CHECK);
        if (this.flag) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }

        // The border is drawn on canvas index 2, one of the layers iText passes in, not on the
        // base canvas that supplies the writer.
        PdfContentByte cb = canvas[2];
        cb.setColorStroke(BaseColor.BLACK);
        cb.setLineDash(1);
        cb.rectangle(x - 5, y - 5, 10, 10);
        cb.stroke();

        try {
            writer.addAnnotation(checkbox.getCheckField());
        } catch (Exception e) {
            // cellLayout cannot declare checked exceptions, so a failure while adding the
            // annotation is rethrown as the unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }


}

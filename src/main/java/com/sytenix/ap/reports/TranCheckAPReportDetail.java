/*
 * Builds the 应付详单 PDF from the parent detail report and replaces only its foot. The new foot is a
 * single-column table: its first cell holds the period totals read from the template's head row,
 * and its second cell holds the parent's own foot.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import jakarta.servlet.http.HttpServletResponse;

/**
 * 应付详单（含进货明细）: the purchase and return lines of a supplier's documents, under them the totals
 * of the period (进货额, 退回额, 付款额, 应付账款) kept in the head, then the sign-off row.
 */
public class TranCheckAPReportDetail extends TranCheckAPTBDetailReport {

    public TranCheckAPReportDetail(HttpServletResponse resp) {
        super(resp);
        // The file name is set after super(resp), so it replaces whatever name the parent gave the
        // template.
        getTemplate().setFileName(Lang.as("应付详单"));
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The totals come from the template dataset's head, not from the dataSet argument, which
        // is only passed on to the parent's foot.
        DataRow head = getTemplate().dataSet().head();
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        // Head fields follow the label order 1, 4, 2, 3 and are not read in numeric order; "0.##"
        // keeps at most two decimals and drops trailing zeros, so 1200.50 prints as 1200.5 and
        // 300.0 as 300.
        cell.setPhrase(new Paragraph(String.format(Lang.as("进货额：%s    退回额：%s    付款额：%s    应付账款：%s"),
                Utils.formatFloat("0.##", head.getDouble("Amount1")),
                Utils.formatFloat("0.##", head.getDouble("Amount4")),
                Utils.formatFloat("0.##", head.getDouble("Amount2")),
                Utils.formatFloat("0.##", head.getDouble("Amount3"))), getFont10()));
        table.addCell(cell);
        // Nesting the parent's foot as a cell puts it under the totals, and setKeepTogether
        // applies to both rows.
        PdfPCell sign = new PdfPCell(super.outputReportFoot(dataSet));
        sign.setBorder(Rectangle.UNDEFINED);
        table.addCell(sign);
        return table;
    }

}

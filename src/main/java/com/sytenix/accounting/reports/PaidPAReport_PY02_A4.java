/*
 * Builds the A4 PDF of a fee certificate from the template's data set. The constructor sets the
 * file name, which onEndPage also uses in the title, and a top margin of 100 points. That margin
 * leaves room for the header that onEndPage draws on every page from the head row. initColumns
 * sets four detail columns, and outputTableSum adds a total row that sums OriAmount_ over all
 * detail rows.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 费用证明单 A4 版（PY02-A4）：页首为公司、单号、日期与对象，明细为摘要、金额、备注，末行合计
 */
public class PaidPAReport_PY02_A4 extends AbstractTranReport {

    public PaidPAReport_PY02_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("费用证明单"));
        // onEndPage draws its header from 20 points below the page top; this margin keeps detail
        // rows from printing underneath it.
        getTemplate().setMarginTop(100f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative: 2 + 20 + 4 + 10 = 36, so the summary takes a little over half the
        // row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        StringColumn subject = new StringColumn("Subject_", Lang.as("摘要"), 20);
        subject.setAlign("left");
        template.addColumn(subject);
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        StringColumn remark = new StringColumn("Remark_", Lang.as("备注"), 10);
        remark.setAlign("left");
        template.addColumn(remark);
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        double total = 0;
        // Totals every row of the data set; e.g. rows of 10.5 and 3 give 13.50 in the 0.00 format
        // used below.
        for (DataRow row : getTemplate().dataSet())
            total += row.getDouble("OriAmount_");
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans the first two columns; the same cell object is then reused for the
        // amount and an empty remark cell, so the row fills all four columns.
        cell.setColspan(2);
        cell.setPhrase(new Paragraph(Lang.as(" 合计："), getFont10()));
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", total), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Two columns: the title spans both, then number and object sit on the left and date
            // and page number on the right.
            PdfPTable table = new PdfPTable(2);
            // A total width is needed because writeSelectedRows places the table at an absolute
            // position; here it spans exactly the area between the margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            PdfPCell title = new PdfPCell(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            title.setBorder(Rectangle.UNDEFINED);
            title.setColspan(2);
            title.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(title);
            PdfPCell left = new PdfPCell(new Paragraph(String.format(Lang.as("单号：%s  对象：%s"),
                    head.getString("TBNo_"), head.getString("ObjName_")), f10));
            left.setBorder(Rectangle.UNDEFINED);
            table.addCell(left);
            PdfPCell right = new PdfPCell(new Paragraph(String.format(Lang.as("日期：%s  第%s页"),
                    head.getFastDate("TBDate_"), writer.getPageNumber()), f10));
            right.setBorder(Rectangle.UNDEFINED);
            right.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(right);
            // Rows 0 to -1 writes every row, starting at the left margin with the top edge 20
            // points below the page top.
            table.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any font or layout failure is rethrown
            // wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}

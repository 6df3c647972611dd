/*
 * Prints one accounting voucher as a PDF through the AbstractTranReport template. The constructor
 * names the file and reserves a top margin, and initColumns fixes the six line columns.
 * outputTableSum appends a totals row after the lines, outputReportFoot adds a signature row, and
 * onEndPage draws the company, voucher number, date and page number at the top of each page. Every
 * part reads the template dataset, whose head carries the header and footer values.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
 * 会计凭证打印：页首为公司、凭证类别、单号、日期，分录为摘要、科目、借方金额、贷方金额，末行合计
 */
public class TranACReport extends AbstractTranReport {

    public TranACReport(HttpServletResponse response) {
        super(response);
        PrintTemplate pt = super.getTemplate();
        pt.setFileName(Lang.as("会计凭证"));
        // The 90-point margin keeps the body below the header that onEndPage writes 20 points
        // under the page top.
        pt.setMarginTop(90);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Column order matters: outputTableSum spans the first four columns with its label and
        // puts the two amounts under the last two.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        StringColumn col = new StringColumn("Desc_", Lang.as("摘要"), 12);
        col.setAlign("left");
        pt.addColumn(col);
        pt.addColumn(new StringColumn("AccCode_", Lang.as("科目代码"), 6));
        col = new StringColumn("Name_", Lang.as("科目名称"), 10);
        col.setAlign("left");
        pt.addColumn(col);
        pt.addColumn(new NumberColumn("DrAmount_", Lang.as("借方金额"), 5));
        pt.addColumn(new NumberColumn("CrAmount_", Lang.as("贷方金额"), 5));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        double dr = 0;
        double cr = 0;
        // Both totals run over every line of the dataset, so lines with debits 100 and 50 and one
        // credit of 150 print 150.00 on each side.
        for (DataRow row : getTemplate().dataSet()) {
            dr += row.getDouble("DrAmount_");
            cr += row.getDouble("CrAmount_");
        }
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 合计："), getFont10()));
        // One cell is reused: iText's addCell copies it, so the label keeps its span of four, and
        // the span is reset to 1 before the amount cells are added.
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", dr), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", cr), getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // The three-cell signature row is kept together so it is not split across pages; the
        // review label has no value after it.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(2);
            // writeSelectedRows needs a fixed total width, here the page width minus the
            // template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // When the head has no AccTypeName, the title falls back to the file name set in the
            // constructor.
            PdfPCell title = new PdfPCell(new Paragraph(head.getString("CorpName_") + " "
                    + (head.hasValue("AccTypeName") ? head.getString("AccTypeName") : getTemplate().getFileName()), f16));
            title.setBorder(Rectangle.UNDEFINED);
            title.setColspan(2);
            title.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(title);
            PdfPCell left = new PdfPCell(new Paragraph(String.format(Lang.as("凭证编号：%s"), head.getString("TBNo_")), f10));
            left.setBorder(Rectangle.UNDEFINED);
            table.addCell(left);
            PdfPCell right = new PdfPCell(new Paragraph(String.format(Lang.as("凭证日期：%s  第%s页"),
                    head.getFastDate("TBDate_"), writer.getPageNumber()), f10));
            right.setBorder(Rectangle.UNDEFINED);
            right.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(right);
            table.writeSelectedRows(0, -1, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so font or layout errors are rethrown
            // unchecked through iText's ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}

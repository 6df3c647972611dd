/*
 * Lays out a PDF daily business report through the hooks of AbstractTranReport. The body has
 * columns for index, summary, income, expense, operating expense and subtotal. A tall blank
 * remarks row follows the table, and a row of signature labels comes last. On each finished page,
 * a four-column block is drawn at fixed coordinates near the top edge with the company title, page
 * number, total pages, printer and dates. The 95-unit top margin set in the constructor keeps the
 * table body below that block.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class ProfitDay01_A4_Report extends AbstractTranReport {

    public ProfitDay01_A4_Report(HttpServletResponse response) {
        super(response);
        // This file name is also appended to the company name in the title drawn by onEndPage.
        this.getTemplate().setFileName(Lang.as("每日营业报表"));
        this.getTemplate().setMarginTop(95);
    }

    @Override
    public void initColumns(PrintTemplate template) {

        template.addColumn(new StringColumn("Index_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 5));
        template.addColumn(new NumberColumn("ARAmount_", Lang.as("收入登记"), 4));
        template.addColumn(new NumberColumn("APAmount_", Lang.as("支出登记"), 4));
        template.addColumn(new NumberColumn("FYAmount_", Lang.as("营业费用"), 4));
        template.addColumn(new NumberColumn("SumAmount", Lang.as("小计"), 4));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The label cell spans one column and the blank cell spans the other five, so the remarks
        // row fills all six declared columns. The four line breaks give the blank cell its height.
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("其它："), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // iText's addCell stores a copy of the cell, so changing colspan and phrase here leaves
        // the first cell unchanged while reusing its centred alignment.
        cell.setColspan(5);
        cell.setPhrase(new Paragraph("\r\n\r\n\r\n\r\n ", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal columns hold the review, finance, supervisor and preparer labels, one per
        // addCell call on the same reused cell. setKeepTogether keeps the row from splitting
        // across a page break.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100); // 宽度100%
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);
        // The 50-unit top padding puts space between the table and the labels.
        cell.setPaddingTop(50);
        cell.setPaddingLeft(5);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("主管："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("制单："), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * @see AbstractTranReport#onEndPage(com.itextpdf.text.pdf.PdfWriter,
     * com.itextpdf.text.Document)
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs for each finished page. A checked exception from fonts, widths or the image cannot
        // be declared here, so it is rethrown wrapped in iText's unchecked ExceptionConverter.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable footTable = new PdfPTable(4);
            footTable.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width. Here it is the page width minus the
            // template's left and right margins, so the block lines up with the body.
            footTable.setTotalWidth(
                    document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());

            // The weights total 49. The second row uses them as title (19+15, spanning two
            // columns), page-number text (13), and the total-page image in the narrow last column
            // (2).
            footTable.setWidths(new int[]{19, 15, 13, 2}); // 设置每栏列的宽度比例

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // The first row spans all four columns and is right-aligned, so it takes the whole
            // width.
            cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 0000-00000000", f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            footTable.addCell(cell);

            // 标头 公司名称
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.valueOf(head.getString("CorpName_") + this.getTemplate().getFileName()), f18));
            footTable.addCell(cell);

            // 页数PageXofY
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(4);
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            footTable.addCell(cell);

            // 输出总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            footTable.addCell(cell);

            // 打印人
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(10);
            cell.setPaddingLeft(7);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印人员：%s"), head.getString("PrintUser_")), f10));
            footTable.addCell(cell);

            // 打印时间
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(5);
            cell.setPaddingLeft(7);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s"), head.getFastDate("PrintDate_")), f10));
            footTable.addCell(cell);

            // 日期
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(5);
            cell.setPhrase(new Paragraph(String.format(Lang.as("营业日期：%s"), head.getFastDate("TBDate_")), f10));
            footTable.addCell(cell);

            // The end index of 10 is higher than the four rows built above, so every row is
            // written. The top of the block sits 20 units below the page's upper edge on the
            // direct content layer.
            footTable.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}

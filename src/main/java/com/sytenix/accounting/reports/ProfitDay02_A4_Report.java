/*
 * Builds the PDF print layout for a daily business report. initColumns declares eleven body
 * columns, outputTableSum closes the body table with a merged notes row, outputReportFoot adds a
 * one-row signature strip, and onEndPage draws a header block on each finished page. The header
 * reads CorpName_, TBDate_, PrintUser_ and PrintDate_ from the head row of the template's data
 * set, so that head must be filled before rendering starts. The title joins the company name with
 * the file name set in the constructor.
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

public class ProfitDay02_A4_Report extends AbstractTranReport {

    public ProfitDay02_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("每日营业报表"));
        // The 95-point top margin is set because onEndPage draws its four-row header downward from
        // 20 points below the page top, and body content must start below it.
        this.getTemplate().setMarginTop(95f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights: 2 for the index, 5 for the summary text and 4 for each
        // amount. The eleven columns here must stay in step with the 1 + 10 column spans used in
        // outputTableSum.
        template.addColumn(new StringColumn("Index_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 5));
        template.addColumn(new NumberColumn("BCAmount_", Lang.as("销售出货"), 4));
        template.addColumn(new NumberColumn("BEAmount_", Lang.as("零售出货"), 4));
        template.addColumn(new NumberColumn("AGAmount_", Lang.as("出货退回"), 4));
        template.addColumn(new NumberColumn("ABAmount_", Lang.as("采购入库"), 4));
        template.addColumn(new NumberColumn("BGAmount_", Lang.as("进货退回"), 4));
        template.addColumn(new NumberColumn("ARAmount_", Lang.as("收入登记"), 4));
        template.addColumn(new NumberColumn("APAmount_", Lang.as("支出登记"), 4));
        template.addColumn(new NumberColumn("FYAmount_", Lang.as("营业费用"), 4));
        template.addColumn(new NumberColumn("SumAmount", Lang.as("小计"), 4));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for both cells, with its colspan and phrase changed between
        // the two addCell calls.
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        cell.setPhrase(new Paragraph(Lang.as("其它"), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The label cell spans 1 column and this blank cell spans 10, so together they fill all 11
        // body columns. Its phrase of line breaks leaves several empty lines of height.
        cell.setColspan(10);
        cell.setPhrase(new Paragraph("\r\n\r\n\r\n\r\n ", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // Four columns hold the four signature labels, so exactly one row is produced.
        // Keep-together stops the row being split across pages.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The same cell is reused with only its phrase changed, so all four labels share one
        // padding, alignment and border setup.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5f);
        cell.setPaddingLeft(5f);
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("主管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("制单："), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on each call because this page event runs once for every page. The
            // largest font carries the title.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow dataIn = this.getTemplate().dataSet().head();

            // The weights 19, 15, 13 and 2 split the usable width, which is the page width minus
            // the left and right margins. The title spans the first two columns (34 of 49 parts),
            // the page-number text takes 13 and the total-page image takes the last 2.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            // The first row spans all four columns and is right-aligned in the small font.
            cell1.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 000-00000000", f8));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setPhrase(new Paragraph(dataIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_TOP);
            // The current page number comes from the writer. The total page count follows in the
            // next cell as an image built from getTotalPage(), not as text.
            cell31.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(4);
            cell51.setPaddingTop(10f);
            cell51.setPhrase(new Paragraph(String.format(Lang.as("营业日期：%s"), dataIn.getFastDate("TBDate_")), f10));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setColspan(4);
            cell61.setBorder(-1);
            cell61.setPaddingTop(5f);
            cell61.setPhrase(
                    new Paragraph(String.format(Lang.as("打印人员：%s　　打印时间：%s"), dataIn.getString("PrintUser_"),
                            dataIn.getFastDate("PrintDate_")), f10));
            table.addCell(cell61);

            // The range 0 to 10 covers all four rows built above. The table is placed at the left
            // margin with its top 20 points below the page top, on the direct content layer
            // outside the document flow.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            // ExceptionConverter is unchecked, so checked exceptions from setWidths and
            // Image.getInstance can leave this page-event override.
            throw new ExceptionConverter(de);
        }
    }
}

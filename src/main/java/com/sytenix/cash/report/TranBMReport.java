/*
 * Prints one transfer document through the framework's PrintTemplate. The constructor sets the
 * file name, a 100-unit top margin and a page height of 148. initColumns defines five columns,
 * outputTableSum appends a total row, and outputReportFoot returns a separate sign-off table.
 * onEndPage draws a header on each page: title, page number and four lines from the dataset head.
 * The total row's cell spans must add up to the column count from initColumns, so a change to
 * either one needs a matching change in the other.
 */
package com.sytenix.cash.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Bank transfer document (转帐单) print: head of the document on every page, its lines with a total.
 */
public class TranBMReport extends AbstractTranReport {

    public TranBMReport(HttpServletResponse response) {
        super(response);
        super.getTemplate().setFileName(Lang.as("转帐单"));
        // The top margin is larger than the bank deposit detail's 70 because this header carries
        // four text lines below the title instead of one.
        super.getTemplate().setMarginTop(100);
        super.getTemplate().setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Weights 2+16+4+3+10 = 35. The first two columns, It_ and Subject_, are the ones
        // outputTableSum covers with its two-column label cell.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 16));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("BankFee_", Lang.as("手续费"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(super.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.addField("BankFee_");
        sum.run();
        // One cell object is changed and added once per column, so each setting stays in force
        // until it is changed again. The label spans two columns, colspan is set back to 1 for the
        // two sums, and right alignment carries over to the empty last cell. The spans total 2 + 1
        // + 1 + 1 = 5, matching the five columns from initColumns.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Both sums are formatted with the pattern #.##.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("BankFee_")), getFont10()));
        tableBody.addCell(cell);

        // Empty cell that fills the Remark_ column so the row has all five columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal-width columns across the full width. Keep-together makes iText move the whole
        // table to the next page rather than split it.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        // A single borderless cell with 5 units of top padding is reused for all four entries.
        // Only its phrase changes between addCell calls.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        // The first two labels are printed with no value. Only the last two are filled in, from
        // PrintUser_ and AppUser_ in the dataset head.
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Draws the same title and page-number row as the bank deposit detail print, followed by four
     * full-width lines with the document number and date, the outgoing and incoming accounts, and
     * the remark.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            // The weights 30:17:2 give the title about 61% of the width, the page number about 35%
            // and the total-page image about 4%.
            table.setWidths(new int[] { 30, 17, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + super.getTemplate().getFileName(), f16));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            // The four lines are built first and then each gets its own full-width row. Padding 1
            // on every side keeps the rows close together within the reserved top margin.
            String[] lines = { String.format(Lang.as("单号：%s  单据日期：%s"), head.getString("TBNo_"), head.getString("TBDate_")),
                    String.format(Lang.as("转出账户：%s"), head.getString("BankName_")),
                    String.format(Lang.as("转入账户：%s"), head.getString("ObjName_")),
                    String.format(Lang.as("备注说明：%s"), head.getString("Remark_")) };
            for (String text : lines) {
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(3);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(text, f10));
                table.addCell(cell);
            }
            // Placed at the left margin, 20 units below the top edge of the page, directly on the
            // page content.
            table.writeSelectedRows(0, -1, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Failures are wrapped in iText's unchecked ExceptionConverter because the page-end
            // callback cannot throw checked exceptions.
            throw new ExceptionConverter(e);
        }
    }
}

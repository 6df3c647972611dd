/*
 * Prints the bank deposit detail through the framework's PrintTemplate. The constructor names the
 * file and sets the top margin. initColumns lays out seven columns, each read from a field of the
 * dataset rows. onEndPage then draws a header at the top of each page from the dataset head: the
 * company name joined to the file name as a title, the page number beside an image from
 * getTotalPage(), and one line with bank code, date range and print user.
 */
package com.sytenix.cash.report;

import cn.cerc.db.core.DataRow;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Bank deposit detail (银行存款明细) print: the opening row, each transaction with its running balance, the
 * total row; the bank and the period on every page.
 */
public class TranAccBook1300Report extends AbstractTranReport {

    /**
     * onEndPage reads the file name set here back to build the title.
     */
    public TranAccBook1300Report(HttpServletResponse response) {
        super(response);
        super.getTemplate().setFileName(Lang.as("银行存款明细"));
        // onEndPage writes its header starting 20 units below the top edge of the page, and this
        // margin is what keeps the body below that header.
        super.getTemplate().setMarginTop(70);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights: 5+7+9+9+5+5+5 = 45, so each nine-wide column such as
        // Remark_ gets 9/45, one fifth of the table width. The first argument of each column is
        // the dataset field it reads, so TOriAmount_ is what appears under the balance heading.
        template.addColumn(new StringColumn("TBDate_", Lang.as("日期"), 5));
        template.addColumn(new StringColumn("TBNo_", Lang.as("单号"), 7));
        template.addColumn(new StringColumn("ObjName", Lang.as("对象"), 9));
        template.addColumn(new StringColumn("Remark_", Lang.as("摘要"), 9).setAlign("left"));
        template.addColumn(new NumberColumn("InAmount_", Lang.as("收入"), 5));
        template.addColumn(new NumberColumn("OutAmount_", Lang.as("支出"), 5));
        template.addColumn(new NumberColumn("TOriAmount_", Lang.as("余额"), 5));
    }

    /**
     * Called at the end of every page, so the header is repeated on each page. The dataset head is
     * read afresh on each call.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();
            // Three header columns weighted 30:17:2 across the width between the margins. With 490
            // units available they get 300, 170 and 20 units. The total width has to be set before
            // writeSelectedRows, which can place a table only when it has an absolute width.
            PdfPTable table = new PdfPTable(3);
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            table.setWidths(new int[] { 30, 17, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The company name and the file name are joined with no separator.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + super.getTemplate().getFileName(), f16));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Page number of the page now ending. It is right- and bottom-aligned so that it sits
            // against the image in the narrow third column.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Spanning all three columns puts the bank, period and print-user line on a row of its
            // own below the title.
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format(Lang.as("银行：%s  期间：%s ~ %s  打印：%s"),
                    head.getString("BankCode_"), head.getString("Date_From"), head.getString("Date_To"),
                    head.getString("PrintUser_")), f10));
            table.addCell(cell);
            // Rows 0 to -1 means every row. The table is drawn directly onto the page content at
            // the left margin, 20 units below the top edge, outside the normal document flow.
            table.writeSelectedRows(0, -1, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure while building fonts, the
            // image or the table is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}

/*
 * Prints a payment document as a PDF. The constructor names the file and sets page geometry,
 * initColumns defines four body columns, outputTableSum appends a total row for Amount_, and
 * outputReportFoot builds a signature strip. onEndPage draws a header from the head row of the
 * template's data set. Every part reads the same template data set, so its head must carry the
 * company, counterparty, document number and user fields. The header is placed at absolute
 * coordinates with writeSelectedRows rather than added to the document flow.
 */
package com.sytenix.ap.reports;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

// 付款单
public class TranAPReport extends AbstractTranReport {

    public TranAPReport(HttpServletResponse response) {
        super(response);
        PrintTemplate pt = super.getTemplate();
        pt.setFileName(Lang.as("付款单"));
        // The header in onEndPage starts 20 units below the page's top edge, inside this top
        // margin.
        pt.setMarginTop(132);
        pt.setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Four columns with relative widths 2, 20, 3 and 10. outputTableSum depends on this count,
        // because its total row spans 2 + 1 + 1 = 4 cells.
        StringColumn col = new StringColumn("It_", Lang.as("序"), 2);
        pt.addColumn(col);

        col = new StringColumn("Subject_", Lang.as("摘要"), 20);
        col.setAlign("left");
        pt.addColumn(col);

        NumberColumn num = new NumberColumn("Amount_", Lang.as("金额"), 3);
        pt.addColumn(num);

        col = new StringColumn("Remark_", Lang.as("备注"), 10);
        col.setAlign("left");
        pt.addColumn(col);
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole total row, so its alignment, phrase and colspan
        // are set again before each addCell.
        PdfPCell cell = createDataCell();
        // SumRecord totals Amount_ over the template's data set, and getDouble reads that total
        // only after run() has been called.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Amount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), super.getFont10()));
        // The label spans the sequence and summary columns, so the total lands under Amount_,
        // which is the third column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Amount_")), super.getFont10()));
        // Colspan must return to 1 after the label's span of 2. Otherwise the amount would cover
        // two columns and overflow the four-column row.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A blank cell under the remark column completes the row.
        cell.setPhrase(new Paragraph("", super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns, one for each signature label, so the five cells below fill exactly one
        // row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature strip on one page instead of letting it split.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("复核："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), super.getFont10()));
        table.addCell(cell);

        // Only the print and preparer labels carry values, taken from PrintUser_ and AppUser_ of
        // the head row; the other three labels stand alone.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), super.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // The header reads the same head row that the body and footer use.
            DataRow head = super.getTemplate().dataSet().head();

            // Page header
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Placing a table at absolute coordinates needs a fixed total width, which here is the
            // page width less both margins.
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            // Relative widths 19:15:13:2 leave the last column narrow for the total-page image
            // next to the page number.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);

            cell1.setPhrase(new Paragraph("AP03-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
 
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);

            // The title spans two columns and two rows, so in each of the next two rows only
            // columns 2 and 3 remain free.
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer. The next cell shows the total page
            // count as an image built from getTotalPage().
            cell31.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(super.getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            // The barcode cell fills columns 2 and 3 across two rows: the row beside the lower
            // half of the title, and the row where HeadRemark takes columns 0 and 1.
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ in Code 128, and its image is built against the page's
            // under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            cell61.setMinimumHeight(12);
            cell61.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell61);

            // Each of the four remaining cells spans all four columns. They give one full-width
            // line each for counterparty with date, contact, address and remark.
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            String text1 = String.format(Lang.as("结算单位：%s  结算日期：%s"), head.getString("ObjName_"),
                    head.getFastDate("TBDate_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(
                    new Paragraph(String.format(Lang.as("联系方式：%s %s"), head.getString("Contact_"), head.getString("Tel1_")),
                            f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setPhrase(new Paragraph(String.format(Lang.as("单位地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell101);

            // Rows 0 to 9 cover the eight rows built above. The table is placed at the left margin
            // with its top 20 units below the page top.
            table.writeSelectedRows(0, 9, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception e) {
            // Checked exceptions from building the fonts, barcode or table are rethrown unchecked,
            // because this overriding method declares none.
            throw new ExceptionConverter(e);
        }
    }
}

/*
 * Prints an expense proof document as a PDF on the AbstractTranReport framework. The constructor
 * names the file and reserves a top margin. initColumns defines four body columns, and
 * outputTableSum appends a total row whose cells line up with them. outputReportFoot returns a
 * five-column signature row. onEndPage draws the page header on every page from the head row of
 * the data set: the title, the page number, a total-page placeholder image, a Code 128 barcode of
 * the document number and the payment details.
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

/**
 * 费用证明单打印
 */
public class PaidPAReport extends AbstractTranReport {

    public PaidPAReport(HttpServletResponse response) {
        super(response);
        super.getTemplate().setFileName(Lang.as("费用证明单"));
        // The 120-point top margin keeps the body below the header, which onEndPage writes
        // starting 20 points under the top of the page.
        super.getTemplate().setMarginTop(120f);

    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths are 2, 20, 3 and 10. The sum row must fill these same four columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell pdfPCell = createDataCell();
        // Totals OriAmount_ over the records of the template's data set.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        // One cell object is reconfigured and added three times. Each addCell copies the cell as
        // it is at that moment, so later changes leave the cells already added alone. The spans 2
        // + 1 + 1 fill the four columns: the label under sequence and summary, the total under
        // amount, and a blank under remark.
        pdfPCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        pdfPCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        pdfPCell.setColspan(2);
        tableBody.addCell(pdfPCell);

        pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        pdfPCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        pdfPCell.setColspan(1);
        tableBody.addCell(pdfPCell);
        pdfPCell.setPhrase(new Paragraph("", getFont10()));
        pdfPCell.setColspan(1);
        tableBody.addCell(pdfPCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100f);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across a page break.
        tableFoot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);

        // The reviewer, checker, printer and preparer names come from the head row. The finance
        // slot has a label only.
        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("复核：%s"), head.getString("ReviewUser_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("审核：%s"), head.getString("CheckUser_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontChinese10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontChinese8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontChinese8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontChinese18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();
            // The header is a four-column table as wide as the page minus both template margins.
            // The weights 19:15:13:2 sum to 49, so for a 523-point width they give about 203, 160,
            // 139 and 21 points.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPhrase(new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", fontChinese8_1));
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setColspan(4);
            table.addCell(pdfPCell);

            // The title spans columns 0 and 1 over rows 1 and 2, which leaves only columns 2 and 3
            // free in those rows for the page number and image.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_TOP);
            pdfPCell.setColspan(2);
            pdfPCell.setRowspan(2);
            String fileName = getTemplate().getFileName();
            pdfPCell.setPhrase(new Paragraph(head.getString("CorpName_") + fileName, fontChinese18));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            pdfPCell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"),
                    writer.getPageNumber()), fontChinese8));
            table.addCell(pdfPCell);

            // Placeholder image returned by getTotalPage(), placed next to the current page
            // number.
            pdfPCell = new PdfPCell(Image.getInstance(getTotalPage()));
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setRight(0f);
            table.addCell(pdfPCell);

            // The barcode spans columns 2 and 3 of rows 2 and 3. The head remark that follows
            // therefore lands in columns 0 and 1 of row 3, beside the barcode's second row.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Null bar and text colours let iText use its defaults. The template behind the image
            // is created on the under-content layer.
            Image image = code128.createImageWithBarcode(cb, null, null);
            pdfPCell.setImage(image);
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setMinimumHeight(12f);
            pdfPCell.setPhrase(new Paragraph(head.getString("HeadRemark"), fontChinese8));
            table.addCell(pdfPCell);

            // Rows 4 to 6 each span all four columns: payee with settlement and due dates, then
            // bank account, then remark.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(4);
            pdfPCell.setPadding(1f);
            String str = String.format(Lang.as("付款对象：%s %s  结算日期：%s  应结日期：%s"), head.getString("DeptCode_")
                    , head.getString("DeptName"), head.getFastDate("TBDate_"), head.getFastDate("DueDate_"));
            pdfPCell.setPhrase(new Paragraph(str, fontChinese10));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setColspan(4);
            pdfPCell.setPadding(1f);
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            str = String.format(Lang.as("付款账户：%s"), head.getString("BankName_"));
            pdfPCell.setPhrase(new Paragraph(str, fontChinese10));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setColspan(4);
            pdfPCell.setPadding(1f);
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            str = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            pdfPCell.setPhrase(new Paragraph(str, fontChinese10));
            table.addCell(pdfPCell);

            // Writes the header rows starting at the left template margin, 20 points below the top
            // edge of the page.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Wrapped because page-event methods cannot throw checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}

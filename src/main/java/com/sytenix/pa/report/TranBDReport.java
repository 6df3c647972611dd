/*
 * Lays out a PDF print of a document whose item rows carry unit, quantity, price, amount and
 * remark, on top of AbstractTranReport's print template. The constructor sets the file name and
 * top margin, initColumns declares seven body columns, outputTableSum appends a totals row for
 * quantity and amount, outputReportFoot returns a three-cell sign-off table, and onEndPage draws a
 * page header. The header holds the form code, title, page count, a Code 128 barcode of TBNo_ and
 * head fields. Totals read the dataset's body rows, while header and footer read its head row. The
 * formCode and personLabel hooks let the form code and person caption change without copying
 * onEndPage.
 */
package com.sytenix.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBDReport extends AbstractTranReport {

    /**
     * Names the output file with the localized title and sets a 120-point top margin; onEndPage
     * draws its header from 20 points below the page top, so this margin keeps body rows from
     * starting under that header.
     */
    public TranBDReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("领用单"));
        this.getTemplate().setMarginTop(120);
    }

    /** The form code printed at the top left of each page. */
    protected String formCode() {
        // The trailing spaces separate the code from the system name that onEndPage appends right
        // after it.
        return "ISO-BD01-A4  ";
    }

    /** The caption of the person named on the document. */
    protected String personLabel() {
        // The single %s is filled by onEndPage with the head row's UserName_.
        return Lang.as("领用人：%s");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2, 14, 3, 3, 3, 3 and 10 (38 parts); outputTableSum's
        // totals row spans exactly these seven, so adding or removing a column here means changing
        // its colspans too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // One column shows WareName_ and WareSpec_ together; it and Remark_ are the only
        // left-aligned columns.
        template.addColumn(new ComplexColumn(new String[]{"WareName_","WareSpec_"}, Lang.as("资产名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Sums are taken over the rows of the template's dataset; run() must come before the
        // getDouble reads below, which return the totals of Num_ and OriAmount_.
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[] { "Num_", "OriAmount_" });
        sumRecord.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence, name and unit columns, then four single cells follow:
        // quantity total, blank under price, amount total, blank under remark, so 3+1+1+1+1 = 7
        // columns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        // One cell object is restyled and added again; settings carry over until changed, so the
        // blank price cell keeps the center alignment set here.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width columns across the full width; keepTogether asks iText not to split
        // this sign-off table across two pages.
        PdfPTable imageTable = new PdfPTable(3);
        imageTable.setWidthPercentage(100.0F);
        imageTable.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
        imageTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_TOP);
        cell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5.0F);
        // Names come from the dataset's head row, not from its item rows.
        DataRow head = dataSet.head();

        cell.setColspan(1);
        // The review cell carries only its caption with no value filled in; the alignment, border
        // and padding set above apply to all three cells.
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        imageTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        imageTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        imageTable.addCell(cell);
        return imageTable;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document pdf) {
        try {
            // Fonts are rebuilt at each page end from the parent's Chinese base font; the title
            // font is 16 points.
            Font font10 = new Font(this.getChineseFont(), 10.0F, 0);
            Font font8 = new Font(this.getChineseFont(), 8.0F, 0);
            Font font8_1 = new Font(this.getChineseFont(), 8.0F, 0);
            Font font18 = new Font(this.getChineseFont(), 16.0F, 0);

            // Header values come from the head row of the same dataset the body is printed from,
            // so every page repeats them.
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5.0F);
            // The width is the page width less both margins and must be set for writeSelectedRows,
            // since the table is not added to the document flow; with 490 points left, the
            // 19:15:13:2 split (49 parts) gives 190, 150, 130 and 20 points.
            headTable.setTotalWidth(pdf.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            headTable.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            // The top line is right-aligned across all four columns: form code, the product's PDF
            // system name, then a fixed digit pattern.
            cellHead.setPhrase(new Paragraph(formCode() + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cellHead.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHead.setColspan(4);
            headTable.addCell(cellHead);

            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setHorizontalAlignment(Element.ALIGN_TOP);
            cellHead.setColspan(2);
            cellHead.setRowspan(2);
            // The title spans two columns and two rows: the head's CorpName_ followed by the file
            // name set in the constructor.
            cellHead.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            headTable.addCell(cellHead);

            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHead.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the next cell supplies the total-page
            // part.
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), font8));
            headTable.addCell(cellHead);

            // Built from the parent's getTotalPage() and placed in the narrow last column beside
            // the current-page text.
            cellHead = new PdfPCell(Image.getInstance(super.getTotalPage()));
            cellHead.setBorder(-1);
            cellHead.setRight(0.0F);
            headTable.addCell(cellHead);

            // 打印条码
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(4);
            // The under-content is passed only so the barcode can build its image; the null colors
            // leave bar and text colors at their defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the head's TBNo_ as Code 128 with 12-point bars, on a row spanning all four
            // columns.
            code128.setCode(head.getString("TBNo_"));
            // 条码高度
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cellHead.setImage(image128);
            headTable.addCell(cellHead);

            // 部门
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(1);
            cellHead.setPadding(1.0F);
            // The department takes one column and the date the remaining three.
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("部门：%s"), head.getString("DeptName_")), font10));
            headTable.addCell(cellHead);

            // 领用日期
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(3);
            cellHead.setPadding(1.0F);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), font10));
            headTable.addCell(cellHead);

            // 领用人
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(1);
            cellHead.setPadding(1.0F);
            // The caption comes from personLabel(), so a subclass can reword it while the value
            // stays UserName_.
            cellHead.setPhrase(new Paragraph(String.format(personLabel(), head.getString("UserName_")), font10));
            headTable.addCell(cellHead);

            // 类别
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(3);
            cellHead.setPadding(1.0F);
            // The category from TypeName_ fills the three columns beside the person.
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("类别：%s"), head.getString("TypeName_")), font10));
            headTable.addCell(cellHead);

            // 备注说明
            cellHead = new PdfPCell();
            cellHead.setColspan(4);
            cellHead.setPadding(1.0F);
            cellHead.setBorder(-1);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            headTable.addCell(cellHead);

            // Draws rows 0 up to 9 (end exclusive) straight onto the page content at the left
            // margin, with the table's top edge 20 points below the page's top edge.
            headTable.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    pdf.getPageSize().getHeight() - 20.0F, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure from images, the barcode
            // or the table layout is rethrown unchecked through ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}

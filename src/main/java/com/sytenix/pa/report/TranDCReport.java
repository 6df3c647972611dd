/*
 * Builds the PDF of a purchase slip on top of AbstractTranReport through its override hooks. The
 * constructor sets the title and a top margin, initColumns binds seven body columns to fields of
 * the template's data set, outputTableSum appends a totals row, outputReportFoot adds a three-name
 * signature line, and onEndPage draws a header block on each page. Header and footer read every
 * value from the head row of the template's data set, so that row has to carry CorpName_, TBNo_,
 * DeptName_, TBDate_, UserName_, TypeName_, SupName_, Contact_, Mobile_, Address_, Remark_,
 * PrintUser_ and AppUser_. The column layout and the totals row are tied: the totals cells must
 * add up to the same seven columns.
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

public class TranDCReport extends AbstractTranReport {

    /**
     * The top margin of 135 leaves room above the body for the header table that onEndPage writes
     * starting 20 units below the top edge; a taller header needs a larger margin.
     */
    public TranDCReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("采购单"));
        this.getTemplate().setMarginTop(135);
    }

    /**
     * Width values add up to 38 over seven columns; the second column shows WareName_ and
     * WareSpec_ together in one cell, and outputTableSum relies on this exact column order.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"WareName_","WareSpec_"}, Lang.as("资产名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * SumRecord totals Num_ and OriAmount_ over every row of the template's data set; the cells
     * then span 3, 1, 1, 1 and 1 columns so they line up under sequence-name-unit, Num_, Price_,
     * OriAmount_ and Remark_.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[] { "Num_", "OriAmount_" });
        sumRecord.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        // The same cell object is reused for every column, so alignment and colspan stay as last
        // set unless changed; this is why colspan is reset to 1 after the three-column caption.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cell under the Price_ column, since unit prices are not summed.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cell under the Remark_ column, completing the seven columns of the body.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Returns a three-column borderless table: an unnamed reviewer caption, the printing user and
     * the preparing user; setKeepTogether asks iText to move the table to the next page rather
     * than split it.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable imageTable = new PdfPTable(3);
        imageTable.setWidthPercentage(100.0F);
        imageTable.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
        imageTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
        cell.setVerticalAlignment(com.itextpdf.text.Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5.0F);
        DataRow head = dataSet.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        imageTable.addCell(cell);
        // PrintUser_ and AppUser_ are printed exactly as they appear in the head row, so the
        // caller must have filled them with display names.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        imageTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        imageTable.addCell(cell);
        return imageTable;
    }

    /**
     * Draws the header at a fixed position for each finished page, outside the body flow, so it
     * repeats on every page; any failure, including image or barcode errors, is rethrown inside
     * iText's unchecked ExceptionConverter because this page-event method declares no checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document pdf) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10.0F, 0);
            Font font8 = new Font(this.getChineseFont(), 8.0F, 0);
            Font font8_1 = new Font(this.getChineseFont(), 8.0F, 0);
            Font font18 = new Font(this.getChineseFont(), 16.0F, 0);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5.0F);
            // Total width is the page width minus the template's left and right margins, so the
            // header lines up with the body; writeSelectedRows below needs an explicit total width
            // to position the rows.
            headTable.setTotalWidth(pdf.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // setWidths takes relative widths, so 19:15:13:2 makes the last column a narrow slot
            // for the total-pages image.
            headTable.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            // First row spans all four columns and is right-aligned, holding the form code and the
            // product's PDF system name.
            cellHead.setPhrase(new Paragraph("ISO-DC01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cellHead.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHead.setColspan(4);
            headTable.addCell(cellHead);

            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHead.setColspan(2);
            // Title of company short name plus report file name spans two columns and two rows at
            // the left.
            cellHead.setRowspan(2);
            cellHead.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            headTable.addCell(cellHead);

            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHead.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page number is known when a page ends; the total comes from the
            // image built from the base class's getTotalPage() in the next cell.
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), font8));
            headTable.addCell(cellHead);

            cellHead = new PdfPCell(Image.getInstance(super.getTotalPage()));
            cellHead.setBorder(-1);
            cellHead.setRight(0.0F);
            headTable.addCell(cellHead);

            // 打印条码
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(4);
            // The under-content layer serves only as the canvas createImageWithBarcode needs; the
            // resulting Code 128 image of TBNo_ is placed in a full-width cell, and the null
            // colors leave bars and text in the default color.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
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
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("部门：%s"), head.getString("DeptName_")), font10));
            headTable.addCell(cellHead);

            // 采购日期
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(3);
            cellHead.setPadding(1.0F);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), font10));
            headTable.addCell(cellHead);

            // 经办人
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(1);
            cellHead.setPadding(1.0F);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("经办人：%s"), head.getString("UserName_")), font10));
            headTable.addCell(cellHead);

            // 类别
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(3);
            cellHead.setPadding(1.0F);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("类别：%s"), head.getString("TypeName_")), font10));
            headTable.addCell(cellHead);

            // 供应商
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(1);
            cellHead.setPadding(1.0F);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s"), head.getString("SupName_")), font10));
            headTable.addCell(cellHead);

            // 联系人
            cellHead = new PdfPCell();
            cellHead.setBorder(-1);
            cellHead.setColspan(3);
            cellHead.setPadding(1.0F);
            // Contact, mobile and address share one cell spanning the last three columns, beside
            // the supplier cell.
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s %s  地址：%s"), head.getString("Contact_"),
                    head.getString("Mobile_"), head.getString("Address_")), font10));
            headTable.addCell(cellHead);

            // 备注说明
            cellHead = new PdfPCell();
            cellHead.setColspan(4);
            cellHead.setPadding(1.0F);
            cellHead.setBorder(-1);
            cellHead.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            headTable.addCell(cellHead);

            // Writes rows 0 to 9 (the end index 10 is exclusive) at the left margin with the table
            // top 20 units below the page top, onto the direct content layer so it is drawn over
            // the page content.
            headTable.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    pdf.getPageSize().getHeight() - 20.0F, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}

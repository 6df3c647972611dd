/*
 * Lays out a PDF return slip on top of AbstractTranReport. The constructor sets the file name and
 * top margin, initColumns defines seven body columns, outputTableSum appends a totals row aligned
 * to them, and outputReportFoot adds a signature row. onEndPage draws a header at fixed page
 * coordinates from the head row of the template's data set, including a Code 128 barcode of TBNo_
 * and a placeholder image for the total page count.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAJReport extends AbstractTranReport {

    /**
     * There is no paper type argument, so the template's default page size is kept. The top margin
     * of 110 leaves the band that onEndPage fills with its header.
     */
    public TranAJReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("还库单"));
        this.getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum spans its cells against this exact order of seven columns; changing the
        // columns here needs a matching change there.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, Lang.as("资产名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added five times, so alignment set for an earlier
        // add carries over, for example to the centred blank cells.
        PdfPCell cell = createDataCell();

        // 获取合计
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Totals for Num_ and OriAmount_ are computed from the template's data set before any cell
        // is written; Price_ is not totalled.
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans It_, the name column and Unit_. The row then fills all seven columns as
        // 3 + 1 (Num_ total) + 1 (blank under Price_) + 1 (OriAmount_ total) + 1 (blank under
        // Remark_).
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width borderless cells form one row: a reviewer label with no value, then
        // the printing and preparing users from the head row.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText not to split this footer table across two pages.
        table.setKeepTogether(true);

        // The same left-aligned cell is reused for all three entries.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        // 输出底层首行标题
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            PdfPCell cell;
            PdfPTable table;

            // Fonts are built on each call from the base class's Chinese font; f8 and f8_1 carry
            // identical settings.
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);

            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // Header values come from the head row of the template's data set, so that row must be
            // filled before pages are produced.
            DataRow head = this.getTemplate().dataSet().head();

            table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table is written at absolute coordinates, so it needs an explicit total width:
            // page width minus both margins, split 19:15:13:2. It is drawn from the left margin,
            // 20 units below the page top.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The first row is one right-aligned line across all four columns: a fixed code, the
            // product's PDF system name from MyConfig and a fixed suffix.
            cell.setPhrase(new Paragraph("ISO-AJ01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title is the company name followed by the template file name, spanning two
            // columns and two rows on the left.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer. The trailing comma is followed, in
            // the narrow last column, by the total-page image.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            // 总页数占位图
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // 添加条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // Each following pair uses one column plus three, so department with date and returner
            // with remark each fill one four-column row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("部门：%s"), head.getString("DeptName_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s  "), head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("还库人：%s"), head.getString("UserName_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // 固定座标
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is wrapped in iText's unchecked ExceptionConverter because this page
            // event method cannot declare checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}

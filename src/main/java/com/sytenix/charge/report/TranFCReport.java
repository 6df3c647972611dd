/*
 * Renders a goods purchase requisition as a PDF through the shared transaction-report base. The
 * constructor sizes the page and names the file, initColumns defines seven detail columns,
 * outputTableSum appends a totals row beneath them, outputReportFoot adds a signature line, and
 * onEndPage draws a header block of title, page counter, barcode and head fields onto the finished
 * page. Document-level fields come from the head row of the template's data set, and line items
 * come from its rows. The totals row is laid out to fill exactly the seven columns, so the two
 * must change together.
 */
package com.sytenix.charge.report;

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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranFCReport extends AbstractTranReport {

    /**
     * onEndPage puts the company name in front of this file name to form the title. The top margin
     * of 120 keeps body content below that header block, which is drawn from 20 units under the
     * page top. Any type other than "A4", null included, switches to width 216 and height 139,
     * while "A4" keeps the template's default size.
     */
    public TranFCReport(HttpServletResponse response, String type) {
        super(response);
        super.getTemplate().setFileName(Lang.as("物品请购单"));
        super.getTemplate().setMarginTop(120);
        if (!"A4".equals(type)) {
            super.getTemplate().setPageHeight(139);
            super.getTemplate().setPageWidth(216);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters: outputTableSum spans the first three with its label and places
        // totals under Num_ and OriAmount_.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(
                new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, Lang.as("物品名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Sums Num_ and OriAmount_ over all detail rows, then writes five cells with spans
        // 3+1+1+1+1 = 7, one per table column: the label, the quantity total, a blank under
        // Price_, the amount total and a blank under Remark_. The same cell object is set up again
        // before each add, so the alignment set for the quantity total also applies to the blanks,
        // and colspan must go back to 1 after the label.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(super.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three borderless columns are filled by exactly three cells: a reviewer label with no
        // value, then the printing user and the preparing user from the head row. setKeepTogether
        // stops the signature line from splitting across pages.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5); // 顶部留白，区隔主体部份

        DataRow head = dataSet.head();
        // 第1列
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();
            // 构建表格
            PdfPTable table = new PdfPTable(4); // 横向4列
            table.getDefaultCell().setMinimumHeight(5); // 所有单元格预设为5
            // An absolute width is needed because the table is placed with writeSelectedRows
            // instead of going into the document flow. The page width minus both margins is split
            // 19:15:13:2, so the first column gets 19/49 of it.
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});// 栏位宽度比例

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("ISO-AF01-A4", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            String fileName = head.getString("CorpName_") + super.getTemplate().getFileName();
            cell.setPhrase(new Paragraph(fileName, f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page number, and the following cell shows the image from
            // getTotalPage beside it.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The document number TBNo_ becomes a Code 128 barcode 12 units high, spanning all
            // four columns.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // 7
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell);
            // 8
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("部门：%s"), head.getString("DeptName_")), f10));
            table.addCell(cell);

            // 9
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("请购人：%s"), head.getString("HrName_")), f10));
            table.addCell(cell);

            // 10
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), head.getString("SupName_")), f10));
            table.addCell(cell);
            // 11
            cell = new PdfPCell();
            cell.setColspan(4);// 单元格合并4格
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);
            // Draws rows 0 to 8 (the end index 9 is exclusive) at the left margin, with the
            // table's top 20 units below the page top, on the writer's direct content.
            table.writeSelectedRows(0, 9, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so errors from setWidths,
            // Image.getInstance or barcode creation are rethrown as iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}

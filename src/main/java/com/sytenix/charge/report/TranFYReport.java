/*
 * Renders an expense voucher as a PDF through the shared transaction-report base. The constructor
 * names the file and sets the page height, initColumns defines four detail columns, outputTableSum
 * adds a total of OriAmount_, outputReportFoot adds five signature slots, and onEndPage draws a
 * header block onto the finished page. Head-row fields supply the title, barcode, payee, date,
 * account and remarks, and the detail rows supply the lines. The totals row fills exactly the four
 * columns, so the two must change together.
 */
package com.sytenix.charge.report;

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

public class TranFYReport extends AbstractTranReport {

    /**
     * Only the page height is set, to 148, and the width stays at the template default. The top
     * margin of 120 keeps body content below the header block that onEndPage draws from 20 units
     * under the page top, and the file name becomes part of that block's title.
     */
    public TranFYReport(HttpServletResponse response) {
        super(response);
        super.getTemplate().setFileName(Lang.as("费用单"));
        super.getTemplate().setMarginTop(120);
        super.getTemplate().setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 20));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Totals only OriAmount_ across all detail rows and writes cells with spans 2+1+1 = 4: the
        // label over sequence and summary, the right-aligned total under amount, and a blank under
        // Remark_. The reused cell keeps the right alignment for that blank, and its colspan must
        // drop back to 1 after the label.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(super.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five borderless columns are filled by exactly five cells: three labels with no value,
        // for checking, review and finance, then the printing and preparing users from the head
        // row. setKeepTogether keeps the line on one page.
        PdfPTable table = new PdfPTable(5);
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
        cell.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
        table.addCell(cell);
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

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // All fonts come from the base's Chinese font: size 16 for the title, 8 for the code
            // line and page counter, and 10 for the head fields.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();
            // 构建表格
            PdfPTable table = new PdfPTable(4); // 横向4列
            table.getDefaultCell().setMinimumHeight(5); // 所有单元格预设为5
            table.setTotalWidth(document.getPageSize().getWidth() - super.getTemplate().getMarginLeft()
                    - super.getTemplate().getMarginRight());
            // An absolute width is required for writeSelectedRows. The page width minus both
            // margins is split 19:15:13:2, which gives the last column, holding the total-page
            // image, 2/49 of it.
            table.setWidths(new int[]{19, 15, 13, 2});// 栏位宽度比例

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The right-aligned top line joins a fixed prefix, the product's PDF system name from
            // MyConfig and a fixed suffix.
            cell.setPhrase(new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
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
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Here the TBNo_ barcode spans two columns and two rows, and the next cell shows head
            // field HeadRemark in small type with a minimum height of 12.
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Payee and document date share one line, with the payee taken from head field
            // DeptName and the date from TBDate_.
            String text1 = String.format(Lang.as("收款对象：%s  单据日期：%s"), head.getString("DeptName"),
                    head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);

            // 3
            cell = new PdfPCell();
            cell.setColspan(4);// 单元格合并4格
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            String text2 = String.format(Lang.as("付款账户：%s"), head.getString("BankName_"));
            cell.setPhrase(new Paragraph(text2, f10));
            table.addCell(cell);

            // 4
            cell = new PdfPCell();
            cell.setColspan(4);// 单元格合并4格
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            String text3 = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(text3, f10));

            table.addCell(cell);
            // Writes rows 0 to 8 (index 9 is exclusive) at the left margin, with the top edge 20
            // units below the page top. The try block turns any checked failure into iText's
            // unchecked ExceptionConverter, since onEndPage cannot declare it.
            table.writeSelectedRows(0, 9, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}

/*
 * Prints a goods handover slip as a PDF through AbstractTranReport. The constructor sizes the
 * page, and initColumns defines the seven body columns that are filled from each detail row.
 * outputTableSum appends a totals row under the body, outputReportFoot builds the signature line,
 * and onEndPage redraws the header block on every page. The body and totals read the template data
 * set's detail rows, while the header and footer read its head row. The totals row's colspans must
 * add up to the body's column count, since each totals cell fills one or more body columns.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranRMReport extends AbstractTranReport {

    public TranRMReport(HttpServletResponse response, String paperSize) {
        super(response);
        this.getTemplate().setFileName(Lang.as("物品交接单"));
        this.getTemplate().setMarginTop(120);
        // Any paper size other than exactly "A4", null included, switches to a custom page of
        // width 216 and height 139; with "A4" the page dimensions are left as the template already
        // has them.
        if (!"A4".equals(paperSize)) {
            this.getTemplate().setPageHeight(139);
            this.getTemplate().setPageWidth(216);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2, 14, 3, 3, 3, 3 and 10; the name column joins
        // WareName_ and WareSpec_ into one cell. Reordering, adding or removing columns means the
        // colspans in outputTableSum must change to match.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, Lang.as("物品名称"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("Price_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added for each position, so alignment and colspan
        // carry over to later cells until they are set again.
        PdfPCell cell = this.createDataCell();
        //计算合計
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only Num_ and OriAmount_ are totalled over the detail rows; Price_ gets an empty cell
        // below.
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), super.getFont10()));
        // The label spans the first three columns (sequence, name, unit). Tracing the row gives 3
        // for the label, then 1 each for quantity, price, amount and remark, 7 in all, matching
        // initColumns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Totals are printed with the pattern "#.##"; the amount total below uses the same
        // pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The closing blank under Remark_ completes the row to seven columns.
        cell.setPhrase(new Paragraph("", super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Three equal columns hold the review, print and maker captions in one row; keep-together
        // asks iText not to split this table across pages.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true); //确定是否在一页上打印表的所有行
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        // Printer and maker names come from the head row's PrintUser_ and AppUser_; the review
        // caption has no value after it.
        DataRow head = ds.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), super.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), super.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Page event methods cannot throw checked exceptions, so any failure while building the
        // header is rethrown wrapped in ExceptionConverter.
        try {
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            //设置表格的宽度和列宽，行、页配置
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // An absolute width is needed because the table is drawn with writeSelectedRows
            // instead of being added to the document flow. It equals the page width less the left
            // and right margins, and the ratios 19:15:13:2 divide it.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell;

            // 第一行：编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("AF01-A4", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 公司名(第2-3行)
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Company name and report title are joined with no separator, and the cell spans two
            // columns and two rows.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 第二行：页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page number; the next cell holds the image from getTotalPage(),
            // placed beside this text.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // 第四行：条码(跨所有列)
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The Code 128 barcode encodes TBNo_ with a bar height of 12 and is built against the
            // writer's under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("交接部门：%s"), head.getString("DeptName_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("交接人：%s"), head.getString("HrName_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("接收部门：%s"), head.getString("TransferDeptName")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("接收人：%s"), head.getString("TransferCodeName_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // Rows 0 up to, but not including, 9 are drawn with their left edge at the left margin
            // and their top 20 units below the page top, on the direct content of each finished
            // page.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}

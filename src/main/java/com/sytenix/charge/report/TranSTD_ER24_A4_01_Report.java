/*
 * Prints an expense reimbursement form as a PDF through AbstractTranReport. initColumns defines
 * six body columns filled from the detail rows, and outputTableSum adds a totals row for amount
 * and tax. outputReportFoot adds a footer remark and a row of five signature captions, and
 * onEndPage draws the header block on each page. Header and footer values are read from the data
 * set's head row, while the body and totals come from its detail rows. The totals row's colspans
 * must add up to the six body columns.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSTD_ER24_A4_01_Report extends AbstractTranReport {

    public TranSTD_ER24_A4_01_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("费用报销单"));
        this.getTemplate().setMarginTop(140);
        // Page size is fixed here at width 210 and height 297, with no paper-size option from the
        // caller.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with relative widths 2, 4, 14, 5, 5 and 10; changing this list requires
        // matching colspan changes in the totals row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("ExpenseName_", Lang.as("费用类别"), 4));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 14).setAlign("left"));
        template.addColumn(new NumberColumn("Amount_", Lang.as("报销金额"), 5));
        template.addColumn(new NumberColumn("TaxAmount_", Lang.as("税金"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // Only Amount_ and TaxAmount_ are summed over the detail rows.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Amount_", "TaxAmount_"});
        sum.run();

        //汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), super.getFont10()));
        // Colspans trace as 2 for the label (sequence and expense type), then 1 blank under
        // Subject_, 1 each for the amount and tax totals and 1 blank under Remark_, giving 6. The
        // colspan of 1 set next stays in force for the rest of the row because the same cell
        // object is reused.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", super.getFont10()));
        tableBody.addCell(cell);

        // Totals are formatted with the pattern "#.####".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("Amount_")), super.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("TaxAmount_")), super.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", super.getFont10()));
        tableBody.addCell(cell);
    }

    //report foot
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns: the first row holds FootRemark across all five, and the second row holds
        // the five signature captions, one per column.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true); //确定是否在一页上打印表的所有行

        DataRow head = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        // FootRemark is passed through "%s", so the text appears as getString returns it.
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), super.getFont10()));

        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell2.setVerticalAlignment(Element.ALIGN_TOP);
        cell2.setBorder(-1);
        // A top padding of 15 separates the captions from the remark row. One cell2 object is
        // reused for all five captions, so they share its alignment and padding.
        cell2.setPaddingTop(15);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), super.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("财务："), super.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓管："), super.getFont10()));
        table.addCell(cell2);
        // Maker and printer names come from AppName_ and PrintName_, while the review, finance and
        // warehouse captions carry no value.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName_")), super.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName_")), super.getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Page event methods cannot throw checked exceptions, so failures are rethrown wrapped in
        // ExceptionConverter.
        try {
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            //设置表格的宽度和列宽，行、页配置
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The width is absolute, the page width less both margins, because writeSelectedRows
            // draws the table outside the document flow; the columns split it 19:15:11:2.
            table.setWidths(new int[]{19, 15, 11, 2});
            PdfPCell cell;

            // 第一行：编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            // The first line pairs a fixed form code with the product's PDF system name from
            // MyConfig, right aligned across all four columns.
            cell.setPhrase(new Paragraph("STD-ER24-A4-01  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 公司名(第2-3行)
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 第二行：页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page text is built by concatenating translated pieces around the current page
            // number; the next cell shows the image from getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // 条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The Code 128 barcode of TBNo_, with bar height 14, spans two columns and four rows.
            cell.setRowspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            // HeadRemark keeps a minimum height of 12 plus bottom padding of 20, so it still takes
            // space when the remark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            cell.setPaddingBottom(20);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(13);
            cell.setPaddingBottom(1);
            cell.setPaddingLeft(1);
            cell.setPaddingRight(1);
            // Amount_, TBDate_ and the other head values are printed exactly as getString returns
            // them. Unlike the totals row, they get no number or date formatting.
            String str = String.format(Lang.as("报销部门：%s      报销人：%s      报销金额：%s      报销日期：%s"),
                    head.getString("DeptCodeName_"), head.getString("HrName_"), head.getString("Amount_"),
                    head.getString("TBDate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("收款部门：%s      收款人：%s      税金：%s      税率：%s"),
                    head.getString("ReceiveDeptName_"), head.getString("ReceiveName_"),
                    head.getString("TaxAmount_"), head.getString("TaxRate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("付款类型：%s      付款日期：%s       是否自动生成：%s"),
                    head.getString("PayTypeName_"), head.getString("PayDate_"), head.getString("AutoGenerateStr_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("供应商：%s      管理编号：%s"), head.getString("SupName_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            // Rows 0 up to, but not including, 10 are drawn at the left margin with their top 20
            // units below the page top on each finished page. Rows added beyond that range would
            // not be drawn.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}

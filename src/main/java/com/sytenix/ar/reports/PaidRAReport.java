/*
 * PDF layout for a fee proof document. It defines four body columns, a total row for OriAmount_, a
 * five-part signature footer and a per-page header with a Code 128 barcode of TBNo_. Every section
 * reads its values from the head row of the template's dataset.
 */
package com.sytenix.ar.reports;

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

/**
 * 费用证明单報表
 */
public class PaidRAReport extends AbstractTranReport {

    public PaidRAReport(HttpServletResponse resp) {
        super(resp);

        // The file name set here is reused as the title text after the company name in the page
        // header.
        getTemplate().setFileName(Lang.as("费用证明单"));
        // The top margin of 120 keeps body rows clear of the header table that onEndPage draws
        // from 20 points below the top of the page.
        getTemplate().setMarginTop(120);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The relative widths 2, 20, 3 and 10 make four columns. The total row below must also
        // span exactly four.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Subject_", Lang.as("摘要"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();
        // Sums OriAmount_ over every row of the template's dataset before any cell is written.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();

        // One cell object is reused for all three parts. The colspans 2, 1 and 1 add up to the
        // four body columns, so the total lands under the amount column.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // An empty phrase fills the remark column so the total row is complete.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    // 表尾签名栏
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal-width columns, one per signature slot.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // Asks iText to keep the whole footer together on one page.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("复核：%s"), head.getString("ReviewUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("审核：%s"), head.getString("CheckUser_")), getFont10()));
        table.addCell(cell);

        // The finance slot prints only its label, because no head field is filled in for it.
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Runs after each page and redraws the full header from the dataset head, so every page
     * carries the same title block, barcode and payment details.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10.0F, 0);
            Font f8 = new Font(this.getChineseFont(), 8.0F, 0);
            Font f8_1 = new Font(this.getChineseFont(), 8.0F, 0);
            Font f18 = new Font(this.getChineseFont(), 16.0F, 0);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            PdfPCell cell;
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths out of 49 units: 19, 15, 13 and 2. The narrow last column holds the
            // total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 文件编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 企业名称
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            // The name cell covers columns 1 and 2 across two rows. The page number and total box
            // fill columns 3 and 4 of the first of those rows.
            cell.setColspan(2);
            cell.setRowspan(2);
            String title = this.getTemplate().getFileName();
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + title, f18));
            table.addCell(cell);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(2);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);
            //总页
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // 条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The row-2 cells leave only columns 3 and 4 free in the next row, so the barcode sits
            // there and reaches down one more row. The remark cell then fills columns 1 and 2
            // beside it.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Encodes TBNo_ as Code 128 with a bar height of 12. Passing null for both colours
            // uses iText's defaults.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            //表头备注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // A minimum height of 12 keeps this row from collapsing when HeadRemark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            //付款对象 / 结算日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            String str = String.format(Lang.as("付款对象：%s %s  结算日期：%s  应结日期：%s"),
                    head.getString("DeptCode_"), head.getString("DeptName"),
                    head.getFastDate("TBDate_"), head.getFastDate("DueDate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            //付款账户
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            str = String.format(Lang.as("付款账户：%s"), head.getString("BankName_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            str = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            // The layout has seven rows in total: the file code, the two title rows, the remark
            // row and three full-width lines. All seven fall inside the range 0 to 9.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}

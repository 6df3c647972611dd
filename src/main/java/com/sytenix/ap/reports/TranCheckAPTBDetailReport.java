/*
 * Builds a supplier reconciliation detail report as an A4 PDF by overriding the rendering hooks of
 * AbstractTranReport. The constructor sets the file name and margins, and initColumns maps detail
 * fields of the template's data set to printed columns. outputTableSum appends a total row for
 * OriAmount_ and outputReportFoot adds a borderless signature line. onEndPage draws a header on
 * every page with the company, page numbers, supplier and date range, all taken from the data set
 * head. Both initColumns and outputTableSum read showManageNo, so it should be set before
 * rendering and left unchanged, or the summary colspan will not match the column count.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

@LastModified(name = "王明", date = "2023-12-14")
public class TranCheckAPTBDetailReport extends AbstractTranReport {
    // 是否显示管理编号，默认不显示
    private boolean showManageNo;

    /**
     * The file name set here is reused by onEndPage as the title after the company name.
     */
    public TranCheckAPTBDetailReport(HttpServletResponse resp) {
        super(resp);

        getTemplate().setFileName(Lang.as("供应商对账明细"));
        // The 95-point top margin keeps the body clear of the header table, which onEndPage writes
        // starting 20 points below the top edge.
        getTemplate().setMarginTop(95);
        getTemplate().setMarginLeft(20);
    }

    /**
     * Widths are relative shares, not points. Without ManageNo_ there are 10 columns and with it
     * there are 11; outputTableSum relies on that count.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        // 列
        pt.addColumn(new DateColumn("TBDate_", Lang.as("单据日期"), 6));
        pt.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 7));
        pt.addColumn(new NumberColumn("It_", Lang.as("单序"), 3));
        if (showManageNo)
            pt.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 8));
        // One cell shows both Desc_ and Spec_, left-aligned, where the other columns use their own
        // default alignment.
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 11).setAlign("left"));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        pt.addColumn(new NumberColumn("SpareNum_", Lang.as("赠品数"), 4));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 6));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 6));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6));
    }

    /**
     * The row must fill exactly the column count. For example, without ManageNo_ the label spans
     * the 8 columns before OriAmount_, then comes 1 amount cell and 1 blank cell under Remark_,
     * which makes 10.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // summary
        SumRecord record = new SumRecord(getTemplate().dataSet());
        // The total is taken over every detail row of the template's data set, not only the rows
        // on the current page.
        record.addField("OriAmount_");
        record.run();

        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        if (showManageNo)
            cell.setColspan(9);
        else
            cell.setColspan(8);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount is printed with the pattern "#.##", which allows at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), getFont10()));
        // The same cell object is reused for each addition, so the colspan has to be reset to 1
        // after the wide label.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds four equal-width, borderless columns for the reviewer, approver, finance and printer
     * entries. Only the printer entry is filled in, from PrintName in the template head.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = null;
        table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature line from being split across a page break.
        table.setKeepTogether(true);
        DataRow head = getTemplate().dataSet().head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        cell.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs at the end of each page and writes an absolutely positioned header table. Its rows are
     * a code line, then the title with page numbers, a blank spacer, the supplier and the date
     * range. Any failure is rethrown as iText's unchecked ExceptionConverter, because this
     * page-event method cannot declare checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            // The table needs a total width because writeSelectedRows places it by coordinates:
            // the A4 width minus the left and right margins.
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{24, 10, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This row spans all three columns, so the 24:10:2 width split only affects the title
            // row below.
            cell.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(3);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            // The negative right padding, together with no wrapping, lets a long title run into
            // the page-number column instead of breaking onto a new line.
            cell.setPaddingRight(-35);
            cell.setNoWrap(true);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // The current page number is printed as text. The total page count that follows is
            // drawn as an image from getTotalPage in the narrow third column.
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
            table.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            String text1 = String.format(Lang.as("供应商简称：%s(%s)"), head.getString("SupName"), head.getString("SupCode_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format(Lang.as("起止日期：%s 至 %s"), head.getFastDate("Date_From"),
                    head.getFastDate("Date_To")), f10));
            table.addCell(cell);

            // Rows are written from the left margin, 20 points below the top of an A4 page,
            // straight onto the writer's direct content.
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public boolean isShowManageNo() {
        return showManageNo;
    }

    /**
     * Must be called before the report renders, because both the column list and the summary
     * colspan depend on it.
     */
    public void setShowManageNo(boolean showManageNo) {
        this.showManageNo = showManageNo;
    }
}

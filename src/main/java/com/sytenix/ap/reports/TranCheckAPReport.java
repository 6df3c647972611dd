/*
 * Prints the 应付详单 as a PDF on top of TranCheckAPTBDetailReport. initColumns fixes the eight
 * columns, export fills the report head from the first data set of the list before handing over to
 * the parent, and onEndPage draws each page header from that head. setList has to come before
 * export for the head to be filled.
 */
package com.sytenix.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应付详单: a supplier's documents of the period with purchase, return and payment amounts and the running
 * payable. The head of the first data set of the list (supplier, range, corp, printing user) heads every
 * page.
 */
public class TranCheckAPReport extends TranCheckAPTBDetailReport {
    /**
     * Empty by default, so export without setList leaves the data set's head as it is.
     */
    private List<DataSet> list = new ArrayList<>();

    public TranCheckAPReport(HttpServletResponse resp) {
        super(resp);
        // The file name also serves as the report title appended to the company name in each page
        // header.
        getTemplate().setFileName(Lang.as("应付详单"));
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new DateColumn("TBDate_", Lang.as("单据日期"), 6));
        pt.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 8));
        pt.addColumn(new StringColumn("TBName", Lang.as("单据类型"), 5));
        pt.addColumn(new StringColumn("Subject", Lang.as("摘要"), 10));
        pt.addColumn(new NumberColumn("Amount1", Lang.as("进货额"), 6));
        pt.addColumn(new NumberColumn("Amount4", Lang.as("退回额"), 6));
        pt.addColumn(new NumberColumn("Amount2", Lang.as("付款额"), 6));
        pt.addColumn(new NumberColumn("Amount3", Lang.as("应付账款"), 6));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public void export(DataSet dataSet) throws DocumentException, IOException {
        if (!list.isEmpty()) {
            DataRow head = list.get(0).head();
            // The first set's head is copied in, then SupName and PrintName are filled from its
            // ShortName_ and PrintUser_, all before super.export runs.
            dataSet.head().copyValues(head);
            dataSet.head().setValue("SupName", head.getString("ShortName_"));
            dataSet.head().setValue("PrintName", head.getString("PrintUser_"));
        }
        super.export(dataSet);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            // The page header reads the head of the template's data set.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(2);
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths of 24 to 6 give the title cell 80% of the table width and the page
            // number cell 20%.
            table.setWidths(new int[] { 24, 6 });
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The company name and the file name are joined with no separator.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph(String.format(Lang.as("第%s页"), writer.getPageNumber()), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商简称：%s(%s)"), head.getString("SupName"),
                    head.getString("SupCode_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("起止日期：%s 至 %s"), head.getString("Date_From"),
                    head.getString("Date_To")), f10));
            table.addCell(cell);
            // Writes rows 0 to 2, since the end index 3 is excluded: title with page number,
            // supplier, and date range. The table's top-left corner sits at the left margin, 20
            // points below the top of an A4 page.
            table.writeSelectedRows(0, 3, getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}

/*
 * Builds a customer account-statement letter as a PDF: a ledger table of documents with their
 * amounts, a totals row, a confirmation and signature block, and a page header. The column list
 * chosen in initColumns is what outputTableSum walks, so each totals cell lines up under its
 * column. The footer and the totals row both read the same data set, which holds summed detail
 * fields and running balances on the current record. onEndPage draws a larger letter header on
 * page one and only page numbering afterwards, then tightens the margins for the pages that
 * follow.
 */
package com.sytenix.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.text.DecimalFormat;
import java.util.List;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Specialises AbstractTranReport by overriding its column, totals, footer and page-event hooks;
 * the inherited template carries the shared data set and layout settings.
 */
@LastModified(name = "张三", date = "2023-11-29")
public class TranCheckARCRDetailReport extends AbstractTranReport {
    /**
     * Scale factor applied to page width, height and header table width; with 1 every size is left
     * unchanged, while 2 would double each dimension.
     */
    private int size = 1; // 放大倍数

    public TranCheckARCRDetailReport(HttpServletResponse resp) {
        super(resp);
        // The file name also ends up in the page-one title, after the company name.
        getTemplate().setFileName(Lang.as("客户对账函"));
        // A 130-point top margin on the first page leaves room for the tall letter header that
        // onEndPage writes at an absolute position above the body.
        getTemplate().setMarginTop(130);
        getTemplate().setMarginLeft(20);
        getTemplate().setMarginRight(20);
        // Reads the current template size and multiplies it, e.g. 595 wide times 1 stays 595.
        getTemplate().setPageWidth(getTemplate().getPageWidth() * size);
        getTemplate().setPageHeight(getTemplate().getPageHeight() * size);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so calling this again does not
        // duplicate columns.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new DateColumn("TBDate_", Lang.as("单据日期"), 20));
            template.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 20));
            String[] descSpec;
            // The head flag must be exactly the string "true" to switch to the English description
            // and spec fields; any other value, including missing, uses the default fields.
            if ("true".equals(template.dataSet().head().getString("IsCustomer"))) {
                descSpec = new String[]{"EnDesc_", "EnSpec_"};
            } else {
                descSpec = new String[]{"Desc_", "Spec_"};
            }
            // A single column joins two source fields, description and spec, under one heading and
            // aligns them left because the text is long.
            template.addColumn(new ComplexColumn(descSpec, Lang.as("品名规格"), 40)
                    .setAlign("left"));
            template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 10));
            template.addColumn(new StringColumn("Num_", Lang.as("数量"), 10));
            // The money columns read formatted excel* fields, while the totals row sums the raw
            // fields (OriAmount_, DaiAmount_, IVAmount_) behind them.
            template.addColumn(new StringColumn("excelOriUP_", Lang.as("单价"), 10));
            template.addColumn(new StringColumn("excelOriAmount_", Lang.as("金额"), 10));
            template.addColumn(new StringColumn("excelDaiAmount_", Lang.as("已付金额"), 15));
            template.addColumn(new StringColumn("excelEndAmount_", Lang.as("未付金额"), 15));
            template.addColumn(new StringColumn("excelIVAmount_", Lang.as("已开票"), 15));
            template.addColumn(new StringColumn("excelNoIVAmount_", Lang.as("未开票"), 15));
        }
    }

    /**
     * Emits one totals cell per template column, in column order, so the row always matches the
     * width of the body table.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cel2 = createDataCell();
        // SumRecord totals these four raw fields over every record of the data set before any cell
        // is built.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"OriAmount_", "IVAmount_", "Num_", "DaiAmount_"});
        sum.run();
        List<Column> fields = getTemplate().getColumns();
        // One cell object is reused for all columns; every branch resets its phrase and colspan so
        // nothing from the previous column carries over.
        for (int i = 0; i < fields.size(); i++) {
            cel2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Columns are matched by field code, so renaming a code in initColumns without
            // changing it here leaves that column blank.
            switch (fields.get(i).getCode()) {
                case "Num_":
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.##", sum.getDouble("Num_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                case "excelOriAmount_":
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("OriAmount_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                case "excelDaiAmount_":
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("DaiAmount_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                case "excelIVAmount_":
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("IVAmount_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                case "excelEndAmount_":
                    // Unpaid and uninvoiced amounts are balances, so they are read from the data
                    // set's current record, not summed; summing running balances would count them
                    // several times.
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("EndAmount_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                case "excelNoIVAmount_":
                    cel2.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("NoIVAmount_")), getFont10()));
                    cel2.setColspan(1);
                    break;
                default:
                    // The label goes in the first column when that column has no total; with the
                    // default layout that is the date column, so the row starts with "累计：".
                    if (i == 0) {
                        cel2.setPhrase(new Paragraph(Lang.as("累计："), getFont10()));
                    } else {
                        cel2.setPhrase(new Paragraph("", getFont10()));
                    }
                    cel2.setColspan(1);
                    break;
            }
            // Cells fill left to right, so one cell per column completes exactly one table row.
            tableBody.addCell(cel2);
        }
    }

    /**
     * Builds the four-column closing block. Top to bottom: the balance sentence, the amount in
     * Chinese words, then paired cells with confirmation on the left and discrepancy on the right,
     * then the note, company name and today's date.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Most lower cells span two of the four columns so the two confirmation columns sit side
        // by side.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);// 设置表格的宽度
        table.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        table.setKeepTogether(true);
        DataRow head = getTemplate().dataSet().head();
        DecimalFormat df = new DecimalFormat("0.00");
        // Read from the current record even when the cursor is at end; only the printed values
        // below are replaced with 0 in that case.
        double endAmount = dataSet.getDouble("EndAmount_");
        PdfPCell cel = new PdfPCell();
        cel.setBorder(-1);
        cel.setColspan(4);
        // The second placeholder turns on the sign of the balance: -150.5 picks "预" (prepaid) and
        // prints -150.50, while 150.5 picks "应" (payable). Amounts fall back to 0 when the data
        // set is at end, and the total uninvoiced figure falls back to 0 when the head has no
        // value for it.
        cel.setPhrase(new Paragraph(String.format(Lang.as("截止%s，贵公司%s付%s货款：%s元。  未开票金额：%s元  累计未开票金额：%s元。"),
                head.getDatetime("Date_To").format("yyyy/MM/dd"),
                endAmount < 0 ? Lang.as("预") : Lang.as("应"),
                dataSet.head().getString("CorpName_"),
                dataSet.eof() ? 0 : df.format(dataSet.getDouble("EndAmount_")),
                dataSet.eof() ? 0 : df.format(dataSet.getDouble("NoIVAmount_")),
                dataSet.head().hasValue("totalNoIVAmount") ? df.format(dataSet.head().getDouble("totalNoIVAmount")) : 0), getFont10()));
        table.addCell(cel);

        PdfPCell cel1 = new PdfPCell();
        cel1.setBorder(-1);
        cel1.setColspan(4);
        cel1.setPaddingBottom(5);
        // An empty data set converts 0 rather than the balance read above.
        String money = MoneyConvertToChinese.convert(dataSet.eof() ? 0 : endAmount);
        // Drops the first three characters of the converted text before the amount words are
        // shown.
        money = money.substring(3);
        // The sign word is removed because direction is already given by 预 or 应 in the sentence
        // above, so the words always state the magnitude.
        if (money.startsWith(Lang.as("负"))) {
            money = money.substring(1);
        }
        // An amount ending in jiao gets "整" appended; amounts with other endings are left as
        // converted.
        if (money.endsWith(Lang.as("角"))) {
            money += Lang.as("整");
        }

        cel1.setPhrase(new Paragraph(String.format(Lang.as("大写：%s"), money), getFont10()));
        table.addCell(cel1);

        // Left column header of the two confirmation blocks, paired with the discrepancy header
        // beside it.
        PdfPCell cel2 = new PdfPCell();
        cel2.setHorizontalAlignment(Element.ALIGN_CENTER);// 对齐
        cel2.setColspan(2);
        cel2.setRowspan(1);
        cel2.setPaddingTop(5);
        cel2.setPaddingBottom(5);
        cel2.setPhrase(new Paragraph(Lang.as("数据证明无误"), getFont10()));
        table.addCell(cel2);

        PdfPCell cel3 = new PdfPCell();
        cel3.setHorizontalAlignment(Element.ALIGN_CENTER);// 对齐
        cel3.setColspan(2);
        cel3.setRowspan(1);
        cel3.setPaddingTop(5);
        cel3.setPaddingBottom(5);
        cel3.setPhrase(new Paragraph(Lang.as("数据不符及需加说明事项："), getFont10()));
        table.addCell(cel3);

        // Two blank cells spanning three rows with 50-point padding give space to stamp and sign
        // on each side.
        PdfPCell cel4 = new PdfPCell();
        cel4.setHorizontalAlignment(Element.ALIGN_CENTER);// 对齐
        cel4.setColspan(2);
        cel4.setRowspan(3);
        cel4.setPaddingTop(50);
        cel4.setPaddingBottom(50);
        cel4.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel4);

        PdfPCell cel5 = new PdfPCell();
        cel5.setHorizontalAlignment(Element.ALIGN_CENTER);// 对齐
        cel5.setColspan(2);
        cel5.setRowspan(3);
        cel5.setPaddingTop(50);
        cel5.setPaddingBottom(50);
        cel5.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel5);

        // Each signature line appears twice, once per side, so the left and right blocks stay
        // aligned row for row.
        PdfPCell cel6 = new PdfPCell();
        cel6.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel6.setColspan(2);
        cel6.setRowspan(1);
        cel6.setPaddingTop(5);
        cel6.setPaddingBottom(5);
        cel6.setPhrase(new Paragraph(Lang.as("最终金额：   (单位签章)"), getFont10()));
        table.addCell(cel6);

        PdfPCell cel61 = new PdfPCell();
        cel61.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel61.setColspan(2);
        cel61.setRowspan(1);
        cel61.setPaddingTop(5);
        cel61.setPaddingBottom(5);
        cel61.setPhrase(new Paragraph(Lang.as("最终金额：   (单位签章)"), getFont10()));
        table.addCell(cel61);

        PdfPCell cel7 = new PdfPCell();
        cel7.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel7.setColspan(2);
        cel7.setRowspan(1);
        cel7.setPaddingTop(5);
        cel7.setPaddingBottom(5);
        cel7.setPhrase(new Paragraph(Lang.as("大写："), getFont10()));
        table.addCell(cel7);

        PdfPCell cel71 = new PdfPCell();
        cel71.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel71.setColspan(2);
        cel71.setRowspan(1);
        cel71.setPaddingTop(5);
        cel71.setPaddingBottom(5);
        cel71.setPhrase(new Paragraph(Lang.as("大写："), getFont10()));
        table.addCell(cel71);

        PdfPCell cel8 = new PdfPCell();
        cel8.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel8.setColspan(2);
        cel8.setRowspan(1);
        cel8.setPaddingTop(5);
        cel8.setPaddingBottom(5);
        cel8.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        table.addCell(cel8);

        PdfPCell cel82 = new PdfPCell();
        cel82.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel82.setColspan(2);
        cel82.setRowspan(1);
        cel82.setPaddingTop(5);
        cel82.setPaddingBottom(5);
        cel82.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        table.addCell(cel82);

        PdfPCell cel9 = new PdfPCell();
        cel9.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel9.setColspan(2);
        cel9.setRowspan(1);
        cel9.setPaddingTop(5);
        cel9.setPaddingBottom(5);
        cel9.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        table.addCell(cel9);

        PdfPCell cel92 = new PdfPCell();
        cel92.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel92.setColspan(2);
        cel92.setRowspan(1);
        cel92.setPaddingTop(5);
        cel92.setPaddingBottom(5);
        cel92.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        table.addCell(cel92);

        PdfPCell cell14 = new PdfPCell();
        cell14.setHorizontalAlignment(4);
        cell14.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell14.setBorder(-1);
        cell14.setPaddingTop(5);

        // The note spans all four columns and has 20-point padding above and below to set it apart
        // from the signature grid.
        PdfPCell cel10 = new PdfPCell();
        cel10.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel10.setBorder(-1);
        cel10.setColspan(4);
        cel10.setRowspan(1);
        cel10.setPaddingTop(20);
        cel10.setPaddingBottom(20);
        cel10.setPhrase(new Paragraph(Lang.as("备注：核对无误后，签字盖章生效，传真、扫描件视同原件"), getFont10()));

        table.addCell(cel10);

        // A three-column blank pushes the company name into the last column, so it prints at the
        // right edge.
        PdfPCell cel12 = new PdfPCell();
        cel12.setHorizontalAlignment(Element.ALIGN_RIGHT);// 对齐
        cel12.setBorder(-1);
        cel12.setColspan(3);
        cel12.setRowspan(1);
        cel12.setPaddingTop(5);
        cel12.setPaddingBottom(5);
        cel12.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel12);

        PdfPCell cel11 = new PdfPCell();
        cel11.setHorizontalAlignment(Element.ALIGN_LEFT);// 对齐
        cel11.setBorder(-1);
        cel11.setColspan(1);
        cel11.setRowspan(1);
        cel11.setPaddingTop(5);
        cel11.setPaddingBottom(5);
        cel11.setPhrase(new Paragraph(dataSet.head().getString("CorpName_"), getFont10()));
        table.addCell(cel11);

        // The date on the last row comes from the current clock when the PDF is built, not from
        // the data set.
        PdfPCell cel13 = new PdfPCell();
        cel13.setHorizontalAlignment(Element.ALIGN_RIGHT);// 对齐
        cel13.setBorder(-1);
        cel13.setColspan(4);
        cel13.setRowspan(1);
        cel13.setPaddingTop(5);
        cel13.setPaddingBottom(5);
        cel13.setPhrase(new Paragraph(new Datetime().format("yyyy/MM/dd"), getFont10()));
        table.addCell(cel13);

        return table;
    }

    /**
     * Runs as each page finishes. Page one gets the full letter heading; later pages get only the
     * page number and the total-page image.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked exceptions from the table and image calls are wrapped in the unchecked
        // ExceptionConverter because this override cannot declare them.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // step1:显示标题
            PdfPTable table = new PdfPTable(3);
            // A minimum row height of 10 keeps blank spacer rows from collapsing.
            table.getDefaultCell().setMinimumHeight(10);
            // Absolute rows need an explicit total width: A4 width minus the left and right
            // margins, times size, for example 595 - 20 - 20 = 555 points.
            table.setTotalWidth((PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()) * size);
            // Relative widths 24:10:2 give the title most of the row and leave narrow columns for
            // the page number and the total-page image.
            int[] widths = {24, 10, 2};
            table.setWidths(widths);
            // Only the first page shows the letter heading.
            if (writer.getPageNumber() == 1) {
                // AR11-A4
                PdfPCell cel8 = new PdfPCell();
                cel8.setBorder(-1);
                // This first row spans all three columns and is right-aligned.
                cel8.setPhrase(new Paragraph("AR11-A4 " + MyConfig.product().pdfSysName() + " 010-00000000", f8_1));
                cel8.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cel8.setColspan(3);
                table.addCell(cel8);
                // 公司来往函
                PdfPCell cel7 = new PdfPCell();
                cel7.setBorder(-1);
                cel7.setHorizontalAlignment(Element.ALIGN_LEFT);
                // Title is the head company name followed by the template file name set in the
                // constructor, on a single row with the page-number cells.
                cel7.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
                cel7.setPaddingRight(-35);
                table.addCell(cel7);
                // 页码
                PdfPCell cel1 = new PdfPCell();
                cel1.setBorder(-1);
                cel1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cel1.setVerticalAlignment(Element.ALIGN_TOP);
                cel1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                table.addCell(cel1);
                // 总页数
                PdfPCell cel4 = new PdfPCell(Image.getInstance(getTotalPage()));
                cel4.setBorder(-1);
                cel4.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cel4);
                PdfPCell cel2 = new PdfPCell();
                cel2.setBorder(-1);
                cel2.setColspan(3);
                cel2.setPhrase(new Paragraph(" ", f10));
                table.addCell(cel2);


                // Only the customer name fills the single placeholder; the second argument is
                // ignored by the format.
                PdfPCell cel25 = new PdfPCell();
                cel25.setBorder(-1);
                cel25.setColspan(3);
                String cb1 = String.format(Lang.as("致：%s"),
                        head.getString("CusName"), head.getString("CusCode_"));
                cel25.setPhrase(new Paragraph(cb1, f10));
                table.addCell(cel25);

                PdfPCell cel5 = new PdfPCell();
                cel5.setBorder(-1);
                cel5.setColspan(3);
                String content = Lang.as("       按我公司要求。为保证与贵公司往来款项账目清晰，特请贵公司对我公司数据予以核对确认，如与本公司记录相符，")
                        + Lang.as("请在“数据相符”处盖章签字，如不符，请在不符处盖章签字，并列明不符金额及具体内容，明细账目如下:");
                cel5.setPhrase(new Paragraph(content, f10));
                table.addCell(cel5);

                PdfPCell cel8_1 = new PdfPCell();
                cel8_1.setBorder(-1);
                cel8_1.setColspan(3);
                cel8_1.setPhrase(new Paragraph(" ", f8));
                table.addCell(cel8_1);


                // Last heading row; writeSelectedRows then draws rows from index 0 up to 9, which
                // covers all seven rows, starting 20 points below the scaled A4 top edge.
                PdfPCell cel26 = new PdfPCell();
                cel26.setBorder(-1);
                cel26.setColspan(3);
                String cb2 = String.format(Lang.as("起止日期：%s 至 %s"),
                        head.getFastDate("Date_From"), head.getFastDate("Date_To"));
                cel26.setPhrase(new Paragraph(cb2, f8));
                table.addCell(cel26);

                // write the rows to an absolute position
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                        PageSize.A4.getHeight() * size - 20, writer.getDirectContent());
            } else {
                // On later pages the number spans the first two columns, keeping it right-aligned
                // beside the image column.
                PdfPCell cel1 = new PdfPCell();
                cel1.setBorder(-1);
                cel1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cel1.setVerticalAlignment(Element.ALIGN_TOP);
                cel1.setColspan(2);
                cel1.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
                table.addCell(cel1);
                PdfPCell cel2 = new PdfPCell(Image.getInstance(getTotalPage()));
                cel2.setBorder(-1);
                cel2.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cel2);
                // Drawn 7 points below the actual page top and independent of the body margins.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }

            // Setting the margins here affects the pages that follow, so after page one the
            // 130-point top margin shrinks to 40, since later pages carry only the small
            // page-number row.
            document.setMargins(20, 20, 40, 10);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}

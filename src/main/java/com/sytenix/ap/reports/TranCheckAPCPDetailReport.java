/*
 * Builds a PDF account-reconciliation letter from a template data set: a table of detail lines, a
 * totals row, a footer with the closing balance and a two-sided confirmation and signature grid,
 * plus a page header drawn at each page end. The constructor fixes the file name, margins and page
 * size. initColumns defines the detail columns from the head record. outputTableSum and
 * outputReportFoot both read amounts from the template's data set. onEndPage draws a full letter
 * heading on page 1 and only a page counter on later pages, then narrows the top margin.
 */
package com.sytenix.ap.reports;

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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

@LastModified(name = "张三", date = "2023-10-24")
public class TranCheckAPCPDetailReport extends AbstractTranReport {

    /**
     * Multiplier applied to page width, page height, header table width and header y position; at
     * 1 every one of these equals its unscaled value.
     */
    private int size = 1;

    public TranCheckAPCPDetailReport(HttpServletResponse resp) {
        super(resp);
        // The top margin of 130 reserves room on page 1 for the heading table that onEndPage
        // writes near the top edge.
        getTemplate().setFileName(Lang.as("供应商对账函"));
        getTemplate().setMarginTop(130f);
        getTemplate().setMarginLeft(20f);
        getTemplate().setMarginRight(20f);

        getTemplate().setPageWidth(getTemplate().getPageWidth() * size);
        getTemplate().setPageHeight(getTemplate().getPageHeight() * size);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so a column list set up earlier is
        // kept and a repeated call adds no duplicates.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new DateColumn("TBDate_", Lang.as("单据日期"), 20));
            template.addColumn(new StringColumn("TBNo_", Lang.as("单据编号"), 20));
            template.addColumn(new NumberColumn("It_", Lang.as("单序"), 10));
            String[] descSpec;
            // IsCustomer is compared as the text "true"; a missing head field or any other value
            // selects the Desc_/Spec_ pair.
            if ("true".equals(template.dataSet().head().getString("IsCustomer"))) {
                descSpec = new String[]{"EnDesc_", "EnSpec_"};
            } else {
                descSpec = new String[]{"Desc_", "Spec_"};
            }
            // Both field names go under the single left-aligned heading, so the description and
            // specification share one column.
            template.addColumn(new ComplexColumn(descSpec, Lang.as("品名规格"), 40).setAlign("left"));
            template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 10));
            // From here the amount columns show the excel* string fields, while the totals row
            // sums the numeric OriAmount_, DaiAmount_ and IVAmount_ fields instead.
            template.addColumn(new StringColumn("Num_", Lang.as("数量"), 10));
            template.addColumn(new StringColumn("excelOriUP_", Lang.as("单价"), 10));
            template.addColumn(new StringColumn("excelOriAmount_", Lang.as("金额"), 10));
            template.addColumn(new StringColumn("excelDaiAmount_", Lang.as("已收金额"), 15));
            template.addColumn(new StringColumn("excelEndAmount_", Lang.as("未收金额"), 15));
            template.addColumn(new StringColumn("excelIVAmount_", Lang.as("已开票"), 15));
            template.addColumn(new StringColumn("excelNoIVAmount_", Lang.as("未开票"), 15));
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves every column; its phrase, alignment and colspan are all reset on
        // each pass before it is added.
        PdfPCell cell = createDataCell();
        // Sums the four numeric fields over every record of the data set; run() must finish before
        // any getDouble on sum.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"OriAmount_", "DaiAmount_", "IVAmount_", "Num_"});
        sum.run();
        List<Column> columns = getTemplate().getColumns();
        // Adds exactly one cell per template column, so the totals row lines up with the header
        // whatever columns initColumns set.
        for (int i = 0; i < columns.size(); i++) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            switch (columns.get(i).getCode()) {
                case "Num_":
                    // "0.##" drops trailing zeros, so a quantity total of 3.50 prints as "3.5" and
                    // 12.00 as "12".
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.##", sum.getDouble("Num_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelOriAmount_":
                    // "0.00" always shows two decimals, so a sum of 1234.5 prints as "1234.50".
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("OriAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelDaiAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("DaiAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelIVAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("IVAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelEndAmount_":
                    // EndAmount_ is not summed; it is read from the data set's current record, so
                    // the figure depends on where the cursor stands when this runs.
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("EndAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelNoIVAmount_":
                    // Like EndAmount_, NoIVAmount_ comes from the current record rather than from
                    // the SumRecord totals.
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("NoIVAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                default:
                    // Any column without its own amount case gets a blank cell, except the first
                    // column, which carries the totals label.
                    if (i == 0) {
                        cell.setPhrase(new Paragraph(Lang.as("累计："), getFont10()));
                    } else {
                        cell.setPhrase(new Paragraph("", getFont10()));
                    }
                    cell.setColspan(1);
                    break;
            }
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal columns let every paired cell below take two columns each; keep-together
        // stops the footer being split across a page break.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = getTemplate().dataSet().head();
        PdfPCell cel1 = new PdfPCell();
        cel1.setBorder(-1);
        cel1.setColspan(4);
        // Date_To comes from the template's head record, while the company name, balance and
        // uninvoiced total come from the dataSet argument. An empty data set (eof) prints 0.0 as
        // the balance, and a head without totalNoIVAmount prints 0.0 as the uninvoiced amount.
        cel1.setPhrase(new Paragraph(String.format(Lang.as("截止%s，%s应付贵公司货款：%s元。   未开票金额：%s元。"),
                head.getDatetime("Date_To").format(Lang.as("yyyy年MM月dd日")),
                dataSet.head().getString("CorpName_"), dataSet.eof() ? 0.0 : Utils.roundTo(dataSet.getDouble("EndAmount_"), -2),
                dataSet.head().hasValue("totalNoIVAmount") ? Utils.roundTo(dataSet.head().getDouble("totalNoIVAmount"), -2) : 0.0
        ), getFont10()));
        table.addCell(cel1);

        PdfPCell cel2 = new PdfPCell();
        cel2.setBorder(-1);
        cel2.setColspan(4);
        cel2.setPaddingBottom(5);
        // Uses the same EndAmount_ expression as the sentence above, so the figures and the
        // capitals always show the same amount.
        String money = MoneyConvertToChinese.convert(dataSet.eof() ? 0.0 : Utils.roundTo(dataSet.getDouble("EndAmount_"), -2));
        // Text that ends on the 角 unit gets 整 appended; other endings are left unchanged.
        if (money.endsWith(Lang.as("角")))
            money += Lang.as("整");
        // substring(3) drops the first three characters of the converted text, so convert must
        // return at least three characters or this line throws.
        cel2.setPhrase(new Paragraph(String.format(Lang.as("大写：%s"), money.substring(3)), getFont10()));
        table.addCell(cel2);

        // From here the cells come in left/right pairs, each two columns wide, so every pair fills
        // one four-column row. The left half is the "data confirmed" side and the right half the
        // "discrepancies" side; adding a single cell out of turn would shift every later row.
        PdfPCell cel4 = new PdfPCell();
        cel4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel4.setColspan(2);
        cel4.setRowspan(1);
        cel4.setPaddingTop(5);
        cel4.setPaddingBottom(5);
        cel4.setPhrase(new Paragraph(Lang.as("数据证明无误"), getFont10()));
        table.addCell(cel4);
        PdfPCell cel5 = new PdfPCell();
        cel5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel5.setColspan(2);
        cel5.setRowspan(1);
        cel5.setPaddingTop(5);
        cel5.setPaddingBottom(5);
        cel5.setPhrase(new Paragraph(Lang.as("数据不符及需加说明事项："), getFont10()));
        table.addCell(cel5);

        PdfPCell cel6 = new PdfPCell();
        cel6.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel6.setColspan(2);
        // Three rows high with 50 points of padding above and below, leaving a large blank box on
        // each side for stamps and notes.
        cel6.setRowspan(3);
        cel6.setPaddingTop(50);
        cel6.setPaddingBottom(50);
        cel6.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel6);
        PdfPCell cel7 = new PdfPCell();
        cel7.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel7.setColspan(2);
        cel7.setRowspan(3);
        cel7.setPaddingTop(50);
        cel7.setPaddingBottom(50);
        cel7.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel7);

        PdfPCell cel8 = new PdfPCell();
        cel8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel8.setColspan(2);
        cel8.setRowspan(1);
        cel8.setPaddingTop(5);
        cel8.setPaddingBottom(5);
        cel8.setPhrase(new Paragraph(Lang.as("最终金额：   (单位签章)"), getFont10()));
        table.addCell(cel8);
        PdfPCell cel9 = new PdfPCell();
        cel9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel9.setColspan(2);
        cel9.setRowspan(1);
        cel9.setPaddingTop(5);
        cel9.setPaddingBottom(5);
        cel9.setPhrase(new Paragraph(Lang.as("最终金额：   (单位签章)"), getFont10()));
        table.addCell(cel9);

        PdfPCell cel10 = new PdfPCell();
        cel10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel10.setColspan(2);
        cel10.setRowspan(1);
        cel10.setPaddingTop(5);
        cel10.setPaddingBottom(5);
        cel10.setPhrase(new Paragraph(Lang.as("大写："), getFont10()));
        table.addCell(cel10);
        PdfPCell cel11 = new PdfPCell();
        cel11.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel11.setColspan(2);
        cel11.setRowspan(1);
        cel11.setPaddingTop(5);
        cel11.setPaddingBottom(5);
        cel11.setPhrase(new Paragraph(Lang.as("大写："), getFont10()));
        table.addCell(cel11);

        PdfPCell cel12 = new PdfPCell();
        cel12.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel12.setColspan(2);
        cel12.setRowspan(1);
        cel12.setPaddingTop(5);
        cel12.setPaddingBottom(5);
        cel12.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        table.addCell(cel12);
        PdfPCell cel13 = new PdfPCell();
        cel13.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel13.setColspan(2);
        cel13.setRowspan(1);
        cel13.setPaddingTop(5);
        cel13.setPaddingBottom(5);
        cel13.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        table.addCell(cel13);

        PdfPCell cel14 = new PdfPCell();
        cel14.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel14.setColspan(2);
        cel14.setRowspan(1);
        cel14.setPaddingTop(5);
        cel14.setPaddingBottom(5);
        cel14.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        table.addCell(cel14);
        PdfPCell cel15 = new PdfPCell();
        cel15.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel15.setColspan(2);
        cel15.setRowspan(1);
        cel15.setPaddingTop(5);
        cel15.setPaddingBottom(5);
        cel15.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        table.addCell(cel15);

        PdfPCell cell14 = new PdfPCell();
        cell14.setHorizontalAlignment(4);
        cell14.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell14.setBorder(-1);
        cell14.setPaddingTop(5);

        // Spans all four columns and has no border, so the note runs as plain text under the grid.
        PdfPCell cel16 = new PdfPCell();
        cel16.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel16.setBorder(-1);
        cel16.setColspan(4);
        cel16.setRowspan(1);
        cel16.setPaddingTop(20);
        cel16.setPaddingBottom(20);
        cel16.setPhrase(new Paragraph(Lang.as("备注：核对无误后，签字盖章生效，传真、扫描件视同原件"), getFont10()));
        table.addCell(cel16);

        // This empty three-column cell pushes the company name into the last column, so the name
        // sits under the right half of the grid.
        PdfPCell cel17 = new PdfPCell();
        cel17.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel17.setBorder(-1);
        cel17.setColspan(3);
        cel17.setRowspan(1);
        cel17.setPaddingTop(5);
        cel17.setPaddingBottom(5);
        cel17.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel17);
        PdfPCell cel18 = new PdfPCell();
        cel18.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel18.setBorder(-1);
        cel18.setColspan(1);
        cel18.setRowspan(1);
        cel18.setPaddingTop(5);
        cel18.setPaddingBottom(5);
        cel18.setPhrase(new Paragraph(dataSet.head().getString("CorpName_"), getFont10()));
        table.addCell(cel18);

        PdfPCell cel19 = new PdfPCell();
        cel19.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel19.setBorder(-1);
        cel19.setColspan(4);
        cel19.setRowspan(1);
        cel19.setPaddingTop(5);
        cel19.setPaddingBottom(5);
        // Prints the date the PDF is generated, not Date_To from the head record.
        cel19.setPhrase(new Paragraph(new Datetime().format(Lang.as("yyyy年MM月dd日")), getFont10()));
        table.addCell(cel19);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are rebuilt on every page end from getChineseFont; f18 is in fact a
            // 16-point font.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5f);
            // With the constructor's 20-point side margins the width is (595 - 20 - 20) × 1 = 555
            // points on A4. The 24:10:2 weights split it into about 370, 154 and 31 points.
            table.setTotalWidth((PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()) * size);
            table.setWidths(new int[]{24, 10, 2});
            // Only page 1 gets the letter heading. Its rows are a top-right code line, then title,
            // page number and total-page image, then a blank line, the addressee, the request
            // paragraph, another blank line and the date range.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(-1);
                cell1.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setColspan(3);
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(-1);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
                // Negative right padding lets a long title run into the space of the page-number
                // column instead of wrapping.
                cell2.setPaddingRight(-35f);
                table.addCell(cell2);

                PdfPCell cell31 = new PdfPCell();
                cell31.setBorder(-1);
                cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell31.setVerticalAlignment(PdfPCell.ALIGN_TOP);
                cell31.setPhrase(new Paragraph(String.format(Lang.as("第%s页  ,"), writer.getPageNumber()), f8));
                table.addCell(cell31);

                // The total-page figure is placed as an image from getTotalPage, sitting beside
                // the "page N" text in the narrow third column.
                PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell41.setBorder(-1);
                cell41.setVerticalAlignment(PdfPCell.ALIGN_TOP);
                table.addCell(cell41);

                PdfPCell cell51 = new PdfPCell();
                cell51.setBorder(-1);
                cell51.setColspan(3);
                cell51.setPhrase(new Paragraph(" ", f10));
                table.addCell(cell51);

                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(-1);
                cell7.setColspan(3);
                String text1 = String.format(Lang.as("致：%s"), head.getString("SupName"), head.getString("SupCode_"));
                cell7.setPhrase(new Paragraph(text1, f10));

                table.addCell(cell7);

                PdfPCell cell81 = new PdfPCell();
                cell81.setBorder(-1);
                cell81.setColspan(3);
                String text2 = Lang.as("       按我公司要求。为保证与贵公司往来款项账目清晰，特请贵公司对我公司数据予以核对确认，如与本公司记录相符，")
                        + Lang.as("请在“数据相符”处盖章签字，如不符，请在不符处盖章签字，并列明不符金额及具体内容，明细账目如下:");
                cell81.setPhrase(new Paragraph(text2, f10));
                table.addCell(cell81);

                PdfPCell cell91 = new PdfPCell();
                cell91.setBorder(-1);
                cell91.setColspan(3);
                cell91.setPhrase(new Paragraph(" ", f8));
                table.addCell(cell91);

                PdfPCell cell101 = new PdfPCell();
                cell101.setBorder(-1);
                cell101.setColspan(3);
                // The date range comes from the template head's Date_From and Date_To, in
                // getFastDate's format.
                cell101.setPhrase(new Paragraph(String.format(Lang.as("起止日期：%s 至 %s"), head.getFastDate("Date_From"), head.getFastDate("Date_To")), f8));
                table.addCell(cell101);

                // writeSelectedRows places the table with its top-left corner at x = left margin
                // (20) and y = 842 × 1 - 20 = 822, 20 points below the top of an A4 page.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                        PageSize.A4.getHeight() * size - 20, writer.getDirectContent());
            } else {
                // Later pages show only the page counter: the text spans the first two columns,
                // right-aligned, so it meets the total-page image in the third.
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(-1);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                cell1.setColspan(2);
                cell1.setPhrase(new Paragraph(String.format(Lang.as("第%s页 ,"), writer.getPageNumber()), f8));
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell2.setBorder(-1);
                cell2.setVerticalAlignment(PdfPCell.ALIGN_TOP);
                table.addCell(cell2);

                // Placed 7 points below the top edge (842 - 7 = 835), higher than the page-1
                // heading, because this is a single line.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        PageSize.A4.getHeight() * size - 7, writer.getDirectContent());
            }
            // The new margins apply to the pages that follow, so after page 1 the top margin
            // shrinks from 130 to 40, enough for the one-line page counter.
            document.setMargins(20, 20, 40, 10);
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so errors such as a failed
            // Image.getInstance are rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}

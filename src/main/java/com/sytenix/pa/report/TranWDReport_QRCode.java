/*
 * Prints fixed-asset label cards, one page per DataSet in list. outputBody makes each DataSet the
 * template's data, adds its body table and breaks the page between entries. onEndPage then draws
 * the label at a fixed spot near the page top: company and report name, a QR code built from the
 * configured external address and the head's code_, and lines for department and class, ware name,
 * spec and print time. The sum and foot hooks add nothing.
 */
package com.sytenix.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranWDReport_QRCode extends AbstractTranReport {
    /**
     * Filled through setList before output; an empty list adds no body at all.
     */
    private List<DataSet> list = new ArrayList<>();

    public TranWDReport_QRCode(HttpServletResponse resp) {
        super(resp);
        super.setShowBorder(false);
        getTemplate().setPageWidth(80);
        getTemplate().setPageHeight(40);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setFileName(Lang.as("固定资产标签卡"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It", "", 2));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < this.getList().size(); i++) {
            // The data set is switched before the page break below, so end-of-page drawing that
            // reads getTemplate().dataSet(), such as onEndPage, still sees this entry's head and
            // not the next one's.
            getTemplate().setDataSet(this.getList().get(i));
            PdfPTable bodyTable = createBodyTable(getTemplate().getColumns(), this.getList().get(i));
            outputTableSum(bodyTable);
            document.add(bodyTable);
            // This runs only between entries. With three DataSets the break follows the first and
            // second, so no blank page trails the last label. The foot is null here, so only
            // newPage takes effect.
            if (i != this.getList().size() - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null)
                    document.add(tableSum);
                document.newPage();
            }
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Draws on the page's direct content, outside the document flow, so the label takes up no body
     * space.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        //设置二维码
        MyConfig config = SpringBean.get(MyConfig.class);
        try {
            Font f8 = new Font(getChineseFont(), 9, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // The columns are in a 25:20:20 ratio. The QR code fills the first column over four
            // rows, and each text line spans the other two. writeSelectedRows from row 0 places
            // all five rows with their top 10 units below the page top, starting at the left
            // margin.
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(10);
            // An absolute width is needed because the table is written with writeSelectedRows
            // rather than document.add.
            table.setTotalWidth(document.getPageSize()
                    .getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight() - 0);
            table.setWidths(new int[]{25, 20, 20});
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f8));
            table.addCell(cell);

            // The QR text is the external address joined by a slash to "i." and code_; address E
            // and code A01 give E/i.A01.
            String url1 = String.join("/", config.external(), "i." + head.getString("code_"));
            BarcodeQRCode qrcode = new BarcodeQRCode(url1, 90, 90, null);
            Image qrcodeImage = qrcode.getImage();
            qrcodeImage.setAlignment(Element.ALIGN_CENTER);
            // The true flag scales the 90 by 90 code to fit its column.
            cell = new PdfPCell(qrcodeImage, true);
            cell.setPaddingTop(5);
            cell.setPaddingBottom(5);
            cell.setPaddingLeft(5);
            cell.setPaddingRight(5);
            cell.setColspan(1);
            cell.setRowspan(4);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            // This replaces the UNDEFINED border set just above, leaving only the bottom and right
            // edges; the next three cells do the same.
            cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
            cell.setPhrase(new Paragraph(head.getString("DeptName_")+" | "+head.getString("ClassName_"), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
            cell.setPhrase(new Paragraph(head.getString("WareName_"), f8));
            // The name and spec rows are fixed at 25 units, so long text does not make the label
            // taller.
            cell.setFixedHeight(25f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
            cell.setPhrase(new Paragraph(head.getString("WareSpec_"), f8));
            cell.setFixedHeight(25f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s "), new FastDate()), f8));
            table.addCell(cell);
            //  (起始行, 结束行, X坐标，Y坐标，PdfContentByte)
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());

        } catch (Exception de) {
            // The method declares no checked exceptions, so any failure is rethrown inside iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }
}

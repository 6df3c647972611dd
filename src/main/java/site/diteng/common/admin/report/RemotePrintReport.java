package site.diteng.common.admin.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.print.PrintTemplate;

import java.io.IOException;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in of the report designs of the product's remote print service, which are not here. The PDF of
 * a remote printout: its title (the report's name), the head fields of the data (name, value), and
 * the lines with every field as a column headed by its code; or, for a printer's report class that has a
 * template in print-templates.xml (see {@link ExportPdf}), the template's fields with their captions as
 * the columns, or, when its layout is card, in place of head and lines the card of each line (caption,
 * value, two fields a row), a page each.
 */
public class RemotePrintReport extends AbstractTranReport {
    private List<Column> card = List.of();

    public RemotePrintReport(HttpServletResponse response, String title) {
        super(response);
        getTemplate().setFileName(title);
        getTemplate().setMarginTop(36);
    }

    /** The printout of the report class: its template's fields (when it has one) make the columns, or the card of each line. */
    public RemotePrintReport(HttpServletResponse response, String title, String rptClass) {
        this(response, title);
        PrintTemplate found = new ExportPdf(null, response).setTemplateId(rptClass).getTemplate();
        if (found.isCard())
            this.card = found.getColumns();
        else
            getTemplate().setColumns(found.getColumns());
    }

    @Override
    public void initColumns(PrintTemplate template) {
        if (!template.getColumns().isEmpty())
            return;
        DataSet dataSet = template.dataSet();
        for (String field : dataSet.fields().names())
            template.addColumn(new StringColumn(field, field, 4));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        Paragraph title = new Paragraph(getTemplate().getFileName(), new Font(getChineseFont(), 16, Font.BOLD));
        title.setAlignment(Element.ALIGN_CENTER);
        title.setSpacingAfter(10);
        document.add(title);
        if (!card.isEmpty()) {
            outputCards(document, dataSet);
            return;
        }
        DataRow head = dataSet.head();
        if (head.size() > 0) {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            table.setWidths(new float[] { 1, 3 });
            for (String field : head.fields().names()) {
                PdfPCell name = new PdfPCell(new Paragraph(field, getFont10()));
                name.setBorder(Rectangle.NO_BORDER);
                table.addCell(name);
                PdfPCell value = new PdfPCell(new Paragraph(head.getString(field), getFont10()));
                value.setBorder(Rectangle.NO_BORDER);
                table.addCell(value);
            }
            table.setSpacingAfter(10);
            document.add(table);
        }
        if (dataSet.size() > 0)
            super.outputBody(document, dataSet);
        else
            document.add(new Paragraph(Lang.as("没有明细资料"), getFont10()));
    }

    /** Each line as a table of the card's fields, two a row (caption, value), a page each. */
    private void outputCards(Document document, DataSet dataSet) throws DocumentException {
        if (dataSet.size() == 0)
            document.add(new Paragraph(Lang.as("没有明细资料"), getFont10()));
        for (DataRow row : dataSet.records()) {
            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100);
            table.setWidths(new float[] { 2, 3, 2, 3 });
            for (Column column : card) {
                column.setRecord(row);
                Object value = column.getValue();
                table.addCell(new PdfPCell(new Paragraph(column.getName(), getFont10())));
                table.addCell(new PdfPCell(new Paragraph(value == null ? "" : String.valueOf(value), getFont10())));
            }
            table.completeRow();
            if (row != dataSet.records().get(0))
                document.newPage();
            document.add(table);
        }
    }
}

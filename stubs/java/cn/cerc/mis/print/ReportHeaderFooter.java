package cn.cerc.mis.print;

import com.itextpdf.text.pdf.PdfPageEventHelper;

/**
 * A page event drawing a report's header and footer (subclasses override the page events).
 */
public class ReportHeaderFooter extends PdfPageEventHelper {

}

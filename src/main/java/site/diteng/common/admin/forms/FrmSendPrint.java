package site.diteng.common.admin.forms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.RemotePrintReport;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Stand-in of the product's remote print service, whose report designs are not here: the print hub the
 * print actions redirect to. They hand it the print request in the user's
 * "FrmSendPrint" buffer (or as URL parameters): printClassName (the report class), tbNo or tbNos (one
 * document, or several joined by commas), tb, exportKey and service (the search to print), lastUrl
 * (the page to return to) and params (JSON of further values). execute takes the request over as a
 * print job of its own and shows it; printFile writes the PDF of the job: through the
 * {@link IRemotePrinter} bean whose getRptClass is printClassName, one document after another (merged
 * into one PDF), or, for a report class without one, the search kept under exportKey printed as a list;
 * either way {@link RemotePrintReport} makes the PDF, sent inline to the browser and shown on the page in
 * a frame; a job that cannot be printed gives a PDF holding the reason.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class FrmSendPrint extends CustomForm {
    /** The request keys taken from the URL or the buffer, as they are. */
    private static final String[] KEYS = { "command", "printClassName", "tbNo", "tbNos", "tb", "tableName",
            "lastUrl", "service", "exportKey", "supCode", "cusCode", "ymFrom", "ymTo", "showManageNo", "params" };

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("打印报表"));

        DataRow job;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            job = readRequest(buff.getRecord());
            // The request becomes a job of its own, so that what a later print action writes (or
            // leaves) in the buffer does not mix with it.
            buff.clear();
        }
        String lastUrl = job.getString("lastUrl");
        if (!Utils.isEmpty(lastUrl))
            header.addLeftMenu(lastUrl, Lang.as("返回"));

        String printClassName = job.getString("printClassName");
        if (Utils.isEmpty(printClassName)) {
            jspPage.setMessage(Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
            return jspPage;
        }
        Optional<IRemotePrinter> printer = IRemotePrinter.find(printClassName);
        if (printer.isEmpty() && Utils.isEmpty(savedService(job))) {
            jspPage.setMessage(String.format(Lang.as("找不到打印报表：%s"), printClassName));
            return jspPage;
        }

        String printKey = Utils.newGuid().replaceAll("[^0-9A-Za-z]", "");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint", printKey)) {
            buff.getRecord().copyValues(job);
        }
        UrlRecord url = new UrlRecord();
        url.setSite("FrmSendPrint.printFile");
        url.putParam("printKey", printKey);

        String rptName = printer.map(IRemotePrinter::getRptName).orElse(Lang.as("打印报表"));
        List<String> tbNos = tbNos(job);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("报表：%s"), rptName);
        if (!tbNos.isEmpty())
            help.addLine(Lang.as("单号：%s"), String.join(", ", tbNos));
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setName(Lang.as("打印预览")).setSite(url.getUrl()).setTarget("_blank");

        String src = url.getUrl();
        jspPage.appendContent(html -> html.println(
                "<iframe id=\"printFrame\" src=\"%s\" style=\"width:100%%;height:80vh;border:0\"></iframe>",
                FormServlet.escape(src)));
        return jspPage;
    }

    /**
     * Writes the PDF of the print job named by printKey (or of the request in the buffer and the
     * URL); a job that cannot be printed gives a PDF holding the reason.
     */
    public void printFile() throws IOException, DocumentException {
        DataRow job;
        String printKey = getRequest().getParameter("printKey");
        if (!Utils.isEmpty(printKey)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint", printKey)) {
                job = readRequest(buff.getRecord());
            }
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
                job = readRequest(buff.getRecord());
            }
        }
        String printClassName = job.getString("printClassName");
        try {
            if (Utils.isEmpty(printClassName))
                throw new IllegalArgumentException(Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
            Optional<IRemotePrinter> printer = IRemotePrinter.find(printClassName);
            byte[] data;
            String fileName;
            if (printer.isPresent()) {
                fileName = printer.get().getRptName();
                List<byte[]> files = new ArrayList<>();
                List<String> tbNos = tbNos(job);
                if (tbNos.isEmpty())
                    files.add(print(printer.get(), head(job, null)));
                for (String tbNo : tbNos)
                    files.add(print(printer.get(), head(job, tbNo)));
                data = files.size() == 1 ? files.get(0) : merge(files);
            } else {
                fileName = Lang.as("打印报表");
                data = printSearch(job);
            }
            String name = URLEncoder.encode(fileName + ".pdf", StandardCharsets.UTF_8).replace("+", "%20");
            HttpServletResponse response = getResponse();
            response.setContentType("application/pdf");
            response.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
            response.getOutputStream().flush();
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            new ExportPdf(this, getResponse()).export(message);
        }
    }

    /** The request keys of the record, each replaced by its URL parameter when one is given. */
    private DataRow readRequest(DataRow record) {
        DataRow job = new DataRow();
        for (String key : KEYS) {
            String value = getRequest().getParameter(key);
            if (value != null)
                job.setValue(key, value);
            else if (record.exists(key))
                job.setValue(key, record.getString(key));
        }
        return job;
    }

    /** The documents of the job: tbNos split at the commas, else tbNo; none for a report of a search. */
    private static List<String> tbNos(DataRow job) {
        List<String> result = new ArrayList<>();
        for (String item : job.getString("tbNos").split(",")) {
            if (!Utils.isEmpty(item.trim()))
                result.add(item.trim());
        }
        if (result.isEmpty() && !Utils.isEmpty(job.getString("tbNo")))
            result.add(job.getString("tbNo"));
        return result;
    }

    /**
     * The head handed to the printer: the values of params, the request keys, and the document as
     * TBNo_ (with its type as TB_).
     */
    private static DataRow head(DataRow job, String tbNo) {
        DataRow head = new DataRow();
        String params = job.getString("params");
        if (!Utils.isEmpty(params))
            head.setJson(params);
        for (String field : job.fields().names()) {
            if (!"params".equals(field) && !Utils.isEmpty(job.getString(field)))
                head.setValue(field, job.getString(field));
        }
        if (!Utils.isEmpty(tbNo))
            head.setValue("TBNo_", tbNo);
        if (!Utils.isEmpty(job.getString("tb")))
            head.setValue("TB_", job.getString("tb"));
        return head;
    }

    /** The PDF the printer writes for the head. */
    private byte[] print(IRemotePrinter printer, DataRow head) throws Exception {
        PdfResponse response = new PdfResponse(getResponse());
        printer.export(this, head, response);
        return response.toByteArray();
    }

    /** The search kept under the job's exportKey, run again and printed as a list. */
    private byte[] printSearch(DataRow job) throws Exception {
        String service = savedService(job);
        if (Utils.isEmpty(service))
            throw new IllegalArgumentException(String.format(Lang.as("找不到打印报表：%s"), job.getString("printClassName")));
        DataSet dataIn;
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey(job))) {
            dataIn = new DataSet().setJson(buff.getString("data"));
        }
        LocalService svr = new LocalService(this, service);
        svr.dataIn().appendDataSet(dataIn, true);
        if (!svr.exec())
            throw new IllegalArgumentException(svr.message());
        PdfResponse response = new PdfResponse(getResponse());
        new RemotePrintReport(response, Lang.as("打印报表")).export(svr.dataOut());
        return response.toByteArray();
    }

    /** The service of the search kept under the job's exportKey (the key may sit in params). */
    private String savedService(DataRow job) {
        String exportKey = exportKey(job);
        if (Utils.isEmpty(exportKey))
            return "";
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            return buff.getString("service");
        }
    }

    private static String exportKey(DataRow job) {
        return head(job, null).getString("exportKey");
    }

    /** One PDF of the pages of the files, in their order. */
    private static byte[] merge(List<byte[]> files) throws DocumentException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfCopy copy = new PdfCopy(document, out);
        document.open();
        for (byte[] file : files) {
            PdfReader reader = new PdfReader(new ByteArrayInputStream(file));
            copy.addDocument(reader);
            reader.close();
        }
        document.close();
        return out.toByteArray();
    }

    /** A response that keeps what a report writes, so that several reports make one PDF. */
    private static class PdfResponse extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private final ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write(int b) {
                data.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                data.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };

        PdfResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            return output;
        }

        @Override
        public void setContentType(String type) {
        }

        @Override
        public void setContentLength(int len) {
        }

        @Override
        public void setHeader(String name, String value) {
        }

        byte[] toByteArray() {
            return data.toByteArray();
        }
    }
}

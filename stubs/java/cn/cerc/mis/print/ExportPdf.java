package cn.cerc.mis.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Writes a PDF to the response: a template's output, or a page holding a message. The template of an id is
 * the Spring bean of that name when it is a {@link PrintTemplate}, else the {@code <template id=...
 * class=... fileName=... layout=card>} of the classpath file {@code print-templates.xml} (with optional
 * {@code <column type="string|number|date" code= name= width= align=/>} children), else the
 * {@link PrintTemplate} subclass of that simple name (under com.sytenix or site.diteng), else a plain one.
 */
public class ExportPdf {
    public static final String CONFIG = "/print-templates.xml";
    private static final Map<String, String> CLASSES = new ConcurrentHashMap<>();
    private final IHandle handle;
    private final HttpServletResponse response;
    private String templateId;
    private PrintTemplate template;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.handle = handle;
        this.response = response;
    }

    public IHandle getHandle() {
        return handle;
    }

    public String getTemplateId() {
        return templateId;
    }

    public ExportPdf setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = loadTemplate(templateId);
        return this;
    }

    public PrintTemplate getTemplate() {
        if (template == null)
            template = new PrintTemplate();
        return template;
    }

    public ExportPdf setTemplate(PrintTemplate template) {
        this.template = template;
        return this;
    }

    /** Writes the template with its data. */
    public void export() throws IOException, com.itextpdf.text.DocumentException {
        PrintTemplate item = getTemplate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        item.write(out);
        send(item.getFileName(), out.toByteArray());
    }

    /** Writes the template over the data set. */
    public void export(DataSet dataSet) throws IOException, com.itextpdf.text.DocumentException {
        getTemplate().setDataSet(dataSet);
        export();
    }

    /** Writes a one-page PDF holding the message (e.g. why the report could not be made). */
    public void export(String message) throws IOException, com.itextpdf.text.DocumentException {
        com.itextpdf.text.Document document = new com.itextpdf.text.Document();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(message == null ? "" : message, new Font(PrintTemplate.chineseFont(), 12)));
        document.close();
        send(template != null ? template.getFileName() : "message", out.toByteArray());
    }

    private void send(String fileName, byte[] data) throws IOException {
        String name = URLEncoder.encode(fileName + ".pdf", StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name);
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
        response.getOutputStream().flush();
    }

    private static PrintTemplate loadTemplate(String id) {
        if (id == null)
            return null;
        var context = SpringBean.context();
        if (context != null && context.containsBean(id) && context.getBean(id) instanceof PrintTemplate bean)
            return bean;
        try (InputStream in = ExportPdf.class.getResourceAsStream(CONFIG)) {
            if (in == null)
                return findClass(id);
            Document doc = new SAXReader().read(in);
            for (Element node : doc.getRootElement().elements("template")) {
                if (!id.equals(node.attributeValue("id")))
                    continue;
                String className = node.attributeValue("class");
                PrintTemplate result = className == null || className.isEmpty() ? new PrintTemplate()
                        : (PrintTemplate) Class.forName(className).getDeclaredConstructor().newInstance();
                String fileName = node.attributeValue("fileName");
                if (fileName != null)
                    result.setFileName(fileName);
                result.setCard("card".equals(node.attributeValue("layout")));
                for (Element item : node.elements("column"))
                    result.addColumn(buildColumn(item));
                return result;
            }
            return findClass(id);
        } catch (IOException | DocumentException | ReflectiveOperationException e) {
            throw new IllegalStateException(String.format("print template %s: %s", id, e.getMessage()), e);
        }
    }

    private static PrintTemplate findClass(String id) throws ReflectiveOperationException {
        String found = CLASSES.get(id);
        if (found != null)
            return found.isEmpty() ? null : (PrintTemplate) Class.forName(found).getDeclaredConstructor().newInstance();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(PrintTemplate.class));
        for (String base : new String[] { "com.sytenix", "site.diteng" }) {
            for (BeanDefinition item : scanner.findCandidateComponents(base)) {
                String name = item.getBeanClassName();
                if (name != null && name.substring(name.lastIndexOf('.') + 1).equals(id)) {
                    CLASSES.put(id, name);
                    return (PrintTemplate) Class.forName(name).getDeclaredConstructor().newInstance();
                }
            }
        }
        CLASSES.put(id, ""); // none: not looked for again
        return null;
    }

    private static Column buildColumn(Element item) {
        String type = item.attributeValue("type", "string");
        String code = item.attributeValue("code");
        String name = item.attributeValue("name", code);
        int width = Integer.parseInt(item.attributeValue("width", "10"));
        Column column = switch (type) {
        case "number" -> new NumberColumn(code, name, width);
        case "date" -> new DateColumn(code, name, width);
        default -> new StringColumn(code, name, width);
        };
        String align = item.attributeValue("align");
        if (align != null)
            column.setAlign(align);
        return column;
    }

}

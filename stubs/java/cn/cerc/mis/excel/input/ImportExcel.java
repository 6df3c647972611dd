package cn.cerc.mis.excel.input;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.UploadFiles;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

/**
 * Reads uploaded Excel (.xls) files. {@link #init} takes the request: its fields go to the head of
 * {@link #dataSet()}, each uploaded file to one record (fields {@code _FieldName_}, {@code _FileName_},
 * {@code _Size_}). {@link #readFileData} reads one file: the first row holds the captions, matched to the
 * template's columns by name (or taken as field codes), then one record per row.
 */
public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private final Map<String, byte[]> files = new HashMap<>();
    private String templateId;
    private ExcelTemplate template;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public String getTemplateId() {
        return templateId;
    }

    /** The template: the bean of that name when there is one, else an empty one named after the id. */
    public ImportExcel setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = null;
        return this;
    }

    public ExcelTemplate getTemplate() {
        if (template == null) {
            if (templateId != null && SpringBean.context() != null && SpringBean.context().containsBean(templateId)
                    && SpringBean.context().getBean(templateId) instanceof ExcelTemplate bean) {
                template = bean;
            } else {
                template = new ExcelTemplate();
                if (templateId != null)
                    template.setFileName(templateId);
            }
        }
        return template;
    }

    public ImportExcel setTemplate(ExcelTemplate template) {
        this.template = template;
        return this;
    }

    public void init(IHandle handle) throws Exception {
        dataSet.clear();
        List<DiskFileItem> items = UploadFiles.parse(request);
        if (items.isEmpty()) {
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                dataSet.head().setValue(name, request.getParameter(name));
            }
        }
        int index = 0;
        for (DiskFileItem item : items) {
            if (item.isFormField()) {
                dataSet.head().setValue(item.getFieldName(), new String(item.get(), StandardCharsets.UTF_8));
                continue;
            }
            if (item.getSize() == 0)
                continue;
            String id = String.valueOf(++index);
            files.put(id, item.get());
            dataSet.append();
            dataSet.setValue("_FileId_", id);
            dataSet.setValue("_FieldName_", item.getFieldName());
            dataSet.setValue("_FileName_", item.getName());
            dataSet.setValue("_Size_", item.getSize());
        }
        dataSet.first();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The rows of the uploaded file of the record. */
    public DataSet readFileData(DataRow record) throws Exception {
        byte[] data = files.get(record.getString("_FileId_"));
        if (data == null)
            throw new IOException(Lang.as("找不到上传的文件"));
        WorkbookSettings settings = new WorkbookSettings();
        settings.setEncoding("UTF-8");
        Workbook workbook;
        try {
            workbook = Workbook.getWorkbook(new ByteArrayInputStream(data), settings);
        } catch (jxl.read.biff.BiffException e) {
            throw new IOException(Lang.as("文件格式错误，请上传 Excel 97-2003 (.xls) 格式的文件"), e);
        }
        try {
            Sheet sheet = workbook.getSheet(0);
            DataSet result = new DataSet();
            if (sheet.getRows() == 0)
                return result;
            List<Column> columns = new ArrayList<>();
            Cell[] captions = sheet.getRow(0);
            for (Cell cell : captions)
                columns.add(findColumn(cell.getContents().trim()));
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                boolean empty = true;
                for (Cell cell : cells) {
                    if (!cell.getContents().trim().isEmpty())
                        empty = false;
                }
                if (empty)
                    continue;
                result.append();
                for (int col = 0; col < columns.size(); col++) {
                    Column column = columns.get(col);
                    if (column == null)
                        continue;
                    String value = col < cells.length ? readCell(cells[col]) : "";
                    if (column instanceof NumberColumn && !value.isEmpty()) {
                        try {
                            Double.parseDouble(value.replace(",", ""));
                            value = value.replace(",", "");
                        } catch (NumberFormatException e) {
                            throw new ColumnValidateException(
                                    String.format(Lang.as("%s 不是有效的数字：%s"), column.getName(), value), row, col);
                        }
                    }
                    result.setValue(column.getCode(), value);
                }
            }
            result.first();
            return result;
        } finally {
            workbook.close();
        }
    }

    private static String readCell(Cell cell) {
        if (cell instanceof jxl.DateCell date) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    date.isTime() ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            return format.format(date.getDate());
        }
        if (cell instanceof jxl.NumberCell number) {
            double value = number.getValue();
            return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value)
                    : java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
        return cell.getContents().trim();
    }

    /** The template column of that caption (or code); a caption like {@code 名称(Name_)} gives its code. */
    private Column findColumn(String caption) {
        if (caption.isEmpty())
            return null;
        for (Column column : getTemplate().getColumns()) {
            if (caption.equals(column.getName()) || caption.equals(column.getCode()))
                return column;
        }
        String code = caption;
        int start = caption.lastIndexOf('(');
        if (start < 0)
            start = caption.lastIndexOf('（');
        if (start >= 0 && caption.length() > start + 2)
            code = caption.substring(start + 1, caption.length() - 1).trim();
        return new cn.cerc.mis.excel.output.StringColumn(code, caption, 10);
    }

    /** Writes the template (its caption row) as an .xls download. */
    public void exportTemplate() throws Exception {
        ExcelTemplate item = getTemplate();
        String fileName = URLEncoder.encode(item.getFileName() + ".xls", StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
        DataSet empty = item.dataSet();
        item.setDataSet(null);
        try {
            item.output(response.getOutputStream());
        } finally {
            item.setDataSet(empty);
        }
    }

}

/*
 * Turns an ExcelTemplate and its data into a file under the oss.dir folder and builds the matching
 * /oss download path. The template is resolved once per instance and cached. write fills in
 * columns when the template defines none, names the file by account set, user and time, and saves
 * it. The export queue reuses the static helpers with a template it builds itself.
 */
package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import jxl.write.WriteException;

/**
 * 把资料写成 Excel（.xls）文件存入对象存储：文件在设置 oss.dir 之下，以 /oss/&lt;key&gt; 下载
 */
public class ExportExcelFile {
    private final IHandle handle;
    private final String templateId;
    /**
     * Null until getTemplate first runs, then reused by later calls.
     */
    private ExcelTemplate template;

    public ExportExcelFile(IHandle handle, String templateId) {
        this.handle = handle;
        this.templateId = templateId;
    }

    /**
     * @return 模版：有此名称的 ExcelTemplate 组件时用它，否则为空模版（写出时以资料的全部栏位为列）
     */
    public ExcelTemplate getTemplate() {
        if (template == null) {
            var context = SpringBean.context();
            // Only a bean of type ExcelTemplate is taken; another bean with that name is ignored
            // and an empty template named after templateId is made instead.
            if (context != null && context.containsBean(templateId)
                    && context.getBean(templateId) instanceof ExcelTemplate bean)
                template = bean;
            else
                template = new ExcelTemplate().setFileName(templateId);
        }
        return template;
    }

    /**
     * @return 写出的文件在对象存储中的 key
     */
    public String write() throws IOException, WriteException {
        ExcelTemplate item = getTemplate();
        if (item.getColumns().isEmpty() && item.dataSet() != null)
            addAllColumns(item, item.dataSet());
        String key = newKey(handle, item.getFileName());
        save(key, item);
        return key;
    }

    /**
     * @return 对象的下载地址；expire 为链接的有效期限（本程序的对象存储不检查它）
     */
    public static String buildUrl(String key, Date expire) {
        StringBuilder url = new StringBuilder("/oss");
        for (String item : key.split("/"))
            url.append('/').append(URLEncoder.encode(item, StandardCharsets.UTF_8).replace("+", "%20"));
        // The expiry is appended in whole seconds since the epoch.
        return expire == null ? url.toString() : url + "?expires=" + expire.getTime() / 1000;
    }

    /** 以资料的全部栏位作为列（标题为栏位代码） */
    static void addAllColumns(ExcelTemplate item, DataSet dataSet) {
        for (FieldMeta meta : dataSet.fields())
            item.addColumn(new StringColumn(meta.code(), meta.code(), 10));
    }

    /** 新文件的 key：export/帐套/用户/时间-序号-文件名.xls */
    static String newKey(IHandle handle, String fileName) {
        // Characters that file systems reject, and all whitespace, become _, so "A/B list" gives
        // "A_B_list"; an empty name becomes "export".
        String name = Utils.isEmpty(fileName) ? "export" : fileName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        // Six letters or digits of a new GUID keep two exports made in the same second apart.
        return String.format("export/%s/%s/%s-%s-%s.xls", handle.getCorpNo(), handle.getUserCode(),
                new Datetime().format("yyyyMMddHHmmss"), Utils.newGuid().replaceAll("[^0-9A-Za-z]", "").substring(0, 6),
                name);
    }

    static void save(String key, ExcelTemplate item) throws IOException, WriteException {
        Path file = Paths.get(ServerConfig.getProperty("oss.dir", "target/oss")).resolve(key);
        // The key's folders are created first, since Files.newOutputStream does not create them.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            item.output(out);
        }
    }

}

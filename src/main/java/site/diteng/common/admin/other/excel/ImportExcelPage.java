/*
 * Runs an Excel import for one form. show builds the template from the registered columns, then
 * does one of four things: exports the template, clears an earlier import, shows the upload form,
 * or reads the uploaded rows and imports them. An import writes one header record to
 * SvrImportFile.TABLE and calls the form's importBefore, then importExecute for each row, then
 * importAfter. It also stores one detail record per row. Each row gets _Result_ and _Message_
 * fields, which the result table reads back. Call addColumn and the setters before show, since
 * show reads columns, menuCode, funcCode and the clear service when it runs.
 */
package site.diteng.common.admin.other.excel;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Excel 导入页：未上传文件时显示上传表单、模版下载与最近的导入；上传 .xls 后按栏位名称（或代码）读出各行，
 * 调用表单（IimportExcel）的 importBefore、逐行 importExecute、importAfter，记下每行结果并显示。
 * 请求参数 exportTemplate=true 下载只有标题行的模版，clearFileId 清除某次导入生成的资料（须设置清除服务）。
 */
public class ImportExcelPage {
    private final IForm form;
    /**
     * Each entry is {code, name}: the code is the field read from each row, and the name is the
     * header text in the template and in both tables.
     */
    private final List<String[]> columns = new ArrayList<>();
    private String menuCode;
    /**
     * Joined with menuCode to form the post target; for example, menuCode M1 gives the action
     * M1.importExcel.
     */
    private String funcCode = "importExcel";
    /**
     * When null, the clear link is hidden and clear refuses the request.
     */
    private ServiceSign clearImportDataSign;

    public ImportExcelPage(IForm form) {
        this.form = form;
        // Defaults to the form id; it keys the template, the stored import records and the action
        // URL.
        this.menuCode = form.getId();
    }

    public void addColumn(String code, String name) {
        columns.add(new String[] { code, name });
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setClearImportDataSign(ServiceSign clearImportDataSign) {
        this.clearImportDataSign = clearImportDataSign;
    }

    /**
     * The checks run in order: template export first, then clear, then the plain upload page. The
     * import runs only when a file was sent, the form implements IimportExcel and the file yields
     * at least one row.
     */
    public IPage show() throws Exception {
        ImportExcel imp = new ImportExcel(form.getRequest(), form.getResponse());
        imp.setTemplateId(menuCode);
        imp.getTemplate().setFileName(getTitle());
        for (String[] item : columns)
            imp.getTemplate().addColumn(new StringColumn(item[0], item[1], 10));
        // init reads the request, so the template and its columns must be set up before it.
        imp.init(form);

        DataRow head = imp.dataSet().head();
        if ("true".equals(head.getString("exportTemplate"))) {
            imp.exportTemplate();
            // Returns null because exportTemplate has already written the file to the response.
            return null;
        }

        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu(menuCode, getTitle());
        page.getHeader().setPageTitle(Lang.as("导入Excel"));

        if (head.hasValue("clearFileId")) {
            page.setMessage(clear(head.getString("clearFileId")));
            outputUpload(page);
            return page;
        }

        // imp.dataSet() holds the uploaded files; with none, the request is a plain page visit.
        DataSet files = imp.dataSet();
        if (files.eof()) {
            outputUpload(page);
            return page;
        }
        if (!(form instanceof IimportExcel target)) {
            page.setMessage(String.format(Lang.as("%s 不支持导入"), menuCode));
            outputUpload(page);
            return page;
        }
        DataSet data;
        try {
            data = imp.readFileData(files.current());
        } catch (ColumnValidateException e) {
            // Row and column from the exception are shifted by one for display; for example,
            // getRow() 0 and getCol() 2 show as row 1, column 3.
            page.setMessage(String.format(Lang.as("第 %d 行第 %d 栏：%s"), e.getRow() + 1, e.getCol() + 1,
                    e.getMessage()));
            outputUpload(page);
            return page;
        }
        if (data.eof()) {
            page.setMessage(Lang.as("文件中没有可导入的资料"));
            outputUpload(page);
            return page;
        }
        // Only files.current() is read, and its _FileName_ is stored as FileName_.
        execute(target, files.getString("_FileName_"), data);
        outputResult(page, data);
        return page;
    }

    private String getTitle() {
        // Falls back to menuCode when the form has no name.
        return Utils.isEmpty(form.getName()) ? menuCode : form.getName();
    }

    /**
     * Records the import and runs the form's hooks. It leaves each row of data marked with
     * _Result_ and _Message_ for outputResult.
     */
    private void execute(IimportExcel target, String fileName, DataSet data) throws Exception {
        // Only letters and digits remain, so the id can sit unencoded in the clearFileId link
        // built by outputUpload.
        String fileId = Utils.newGuid().replaceAll("[^0-9A-Za-z]", "");
        MysqlQuery file = new MysqlQuery(form);
        file.add("select * from %s", SvrImportFile.TABLE);
        // Filtering on the fresh id returns no rows; the open only supplies an empty set with the
        // table's fields to append to.
        file.addWhere().eq("FileId_", fileId).build();
        file.open();
        file.append();
        file.setValue("FileId_", fileId);
        file.setValue("CorpNo_", form.getCorpNo());
        file.setValue("MenuCode_", menuCode);
        file.setValue("FileName_", fileName);
        file.setValue("UserCode_", form.getUserCode());
        file.setValue("Total_", data.size());
        file.setValue("Succeed_", 0);
        file.setValue("Cleared_", false);
        file.setValue("CreateTime_", new Datetime());
        // Posted before any row runs, with Succeed_ 0, so the header exists even if a hook throws
        // later.
        file.post();

        // importBefore runs once; if it throws, execute ends with the header saved and no detail
        // rows.
        target.importBefore(form);
        MysqlQuery detail = new MysqlQuery(form);
        detail.add("select * from %s", SvrImportFile.DETAIL);
        detail.addWhere().eq("FileId_", fileId).build();
        detail.open();
        int succeed = 0;
        int it = 0;
        data.first();
        while (data.fetch()) {
            it++;
            DataRow row = data.current();
            // Captured before importExecute and before _Result_ and _Message_ are set, so Data_
            // keeps the row as read from the file.
            String json = row.json();
            ImportResult result;
            try {
                result = target.importExecute(form, row);
            } catch (RuntimeException e) {
                result = ImportResult.fail(e.getMessage());
            }
            if (result == null)
                result = ImportResult.fail(Lang.as("没有导入结果"));
            if (result.isOk())
                succeed++;
            // Written back into data so that outputResult and importAfter see each row's outcome.
            data.setValue("_Result_", result.isOk());
            data.setValue("_Message_", result.getMessage());
            detail.append();
            detail.setValue("FileId_", fileId);
            // It_ numbers the rows from 1 in file order.
            detail.setValue("It_", it);
            detail.setValue("Result_", result.isOk());
            // getAssociateDataUidList later returns DataUID_ for the clear service; failed results
            // carry 0.
            detail.setValue("DataUID_", result.getUid());
            detail.setValue("Message_", Utils.copy(result.getMessage(), 1, 500));
            detail.setValue("Data_", json);
            detail.post();
        }
        // Succeed_ is set once, after the loop. If the loop throws, Succeed_ stays 0 while the
        // detail rows already posted remain.
        file.edit();
        file.setValue("Succeed_", succeed);
        file.post();

        ResultMessage message = new ResultMessage();
        // True only when every row succeeded. For example, 10 rows with 7 successes give 共 10
        // 笔，导入成功 7 笔，失败 3 笔 and result false.
        message.setResult(succeed == data.size());
        message.setMessage(String.format(Lang.as("共 %d 笔，导入成功 %d 笔，失败 %d 笔"), data.size(), succeed,
                data.size() - succeed));
        // The new fileId reaches importAfter as the message data.
        message.setData(fileId);
        ImportFileEntity entity = file.current().asEntity(ImportFileEntity.class);
        target.importAfter(form, data, entity, message);
    }

    /**
     * First asks the clear service to remove the data made by the import. Only when that succeeds
     * is the header marked Cleared_, which hides its clear link.
     */
    private String clear(String fileId) {
        if (clearImportDataSign == null)
            return Lang.as("此功能不支持清除导入资料");
        ServiceSign svr = clearImportDataSign.callLocal(form, DataRow.of("fileId", fileId, "menuCode", menuCode));
        if (svr.isFail())
            return svr.message();
        MysqlQuery file = new MysqlQuery(form);
        file.add("select * from %s", SvrImportFile.TABLE);
        file.addWhere().eq("CorpNo_", form.getCorpNo()).eq("FileId_", fileId).build();
        file.open();
        // Only a header of the current corporation with this id is marked.
        if (!file.eof()) {
            file.edit();
            file.setValue("Cleared_", true);
            file.post();
        }
        return Lang.as("已清除该次导入的资料");
    }

    /**
     * Renders the upload form, the template link, the column list, and up to ten recent imports of
     * this corporation and menu.
     */
    private void outputUpload(UICustomPage page) {
        String action = menuCode + "." + funcCode;
        MysqlQuery files = new MysqlQuery(form);
        files.add("select FileId_,FileName_,Total_,Succeed_,Cleared_,CreateTime_ from %s", SvrImportFile.TABLE);
        files.addWhere().eq("CorpNo_", form.getCorpNo()).eq("MenuCode_", menuCode).build();
        files.add("order by UID_ desc");
        // With order by UID_ desc, the 10 headers with the highest UID_ are listed.
        files.setMaximum(10);
        files.openReadonly();
        page.appendContent(html -> {
            html.println("<div class='importExcel'>");
            // multipart/form-data is required for the file input's content to be uploaded.
            html.println("<form method='post' enctype='multipart/form-data' action='%s'>", escape(action));
            html.println("<input type='file' name='file' accept='.xls' />");
            html.println("<button type='submit'>%s</button>", Lang.as("导入"));
            html.println("</form>");
            html.println("<p><a href='%s?exportTemplate=true'>%s</a>（%s）</p>", escape(action),
                    Lang.as("下载导入模版"), Lang.as("请使用 Excel 97-2003 (.xls) 格式，第一行为栏位名称"));
            html.println("<table class='dbgrid'><tr><th>%s</th><th>%s</th></tr>", Lang.as("栏位名称"),
                    Lang.as("栏位代码"));
            for (String[] item : columns)
                html.println("<tr><td>%s</td><td>%s</td></tr>", escape(item[1]), escape(item[0]));
            html.println("</table>");
            if (!files.eof()) {
                html.println("<h4>%s</h4>", Lang.as("最近导入"));
                html.println("<table class='dbgrid'><tr><th>%s</th><th>%s</th><th>%s</th><th>%s</th><th></th></tr>",
                        Lang.as("导入时间"), Lang.as("文件名称"), Lang.as("总笔数"), Lang.as("成功笔数"));
                files.first();
                while (files.fetch()) {
                    html.print("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>",
                            files.getString("CreateTime_"), escape(files.getString("FileName_")),
                            files.getString("Total_"), files.getString("Succeed_"));
                    // The clear link appears only when a clear service is set and the import has
                    // not been cleared yet.
                    if (clearImportDataSign != null && !files.getBoolean("Cleared_"))
                        html.print("<a href='%s?clearFileId=%s'>%s</a>", escape(action), files.getString("FileId_"),
                                Lang.as("清除导入资料"));
                    html.println("</td></tr>");
                }
                html.println("</table>");
            }
            html.println("</div>");
        });
    }

    private void outputResult(UICustomPage page, DataSet data) {
        // summary counts _Result_ again from data, so it needs execute to have marked every row.
        page.setMessage(summary(data));
        page.appendContent(html -> {
            html.println("<div class='importExcel'>");
            html.println("<p>%s</p>", escape(summary(data)));
            html.print("<table class='dbgrid'><tr><th>%s</th>", Lang.as("序"));
            for (String[] item : columns)
                html.print("<th>%s</th>", escape(item[1]));
            html.println("<th>%s</th><th>%s</th></tr>", Lang.as("结果"), Lang.as("说明"));
            int it = 0;
            // execute's fetch loop leaves data past its last row, so the cursor is reset before
            // listing.
            data.first();
            while (data.fetch()) {
                outputRow(html, ++it, data.current());
            }
            html.println("</table>");
            html.println("<p><a href='%s.%s'>%s</a></p>", escape(menuCode), escape(funcCode), Lang.as("继续导入"));
            html.println("</div>");
        });
    }

    private void outputRow(HtmlWriter html, int it, DataRow row) {
        boolean ok = row.getBoolean("_Result_");
        html.print("<tr><td>%s</td>", String.valueOf(it));
        for (String[] item : columns)
            html.print("<td>%s</td>", escape(row.getString(item[0])));
        html.println("<td style='color:%s'>%s</td><td>%s</td></tr>", ok ? "green" : "red",
                ok ? Lang.as("成功") : Lang.as("失败"), escape(row.getString("_Message_")));
    }

    /**
     * Counts rows whose _Result_ is true; the failures are the row count minus that.
     */
    private static String summary(DataSet data) {
        int succeed = 0;
        for (DataRow row : data.records()) {
            if (row.getBoolean("_Result_"))
                succeed++;
        }
        return String.format(Lang.as("共 %d 笔，导入成功 %d 笔，失败 %d 笔"), data.size(), succeed, data.size() - succeed);
    }

    /**
     * & is replaced first so the & inside later entities is not escaped again; null becomes an
     * empty string.
     */
    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}

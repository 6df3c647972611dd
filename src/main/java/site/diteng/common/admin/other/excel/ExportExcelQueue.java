/*
 * Serves two roles. An instance built around a form collects the request and settings and queues a
 * job, while the instance made with the no-argument constructor runs jobs in execute. The two
 * sides share only the queued ExportExcelData and the s_export_file row keyed by ObjectKey_, which
 * export inserts with status 0 and execute sets to 1 on success or 2 on failure. In write, the
 * columns follow the grid that the template page builds, unless the data comes from a different
 * service.
 */
package site.diteng.common.admin.other.excel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.CustomMessageData;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.grid.VuiGrid;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * 导出到 Excel：表单以 new ExportExcelQueue(form) 设置好后调用 export，导出作业排入本队列并立即回到原页面；
 * 后台执行时按用户的帐套与身份重新执行模版页面（templateId，如 TFrmPaidBM）取得其表格的栏位与资料，
 * 有下载服务（setDownloadService、链接的 service 参数，或页面查询时记下的 exportKey）时以服务的结果为资料，写成 .xls 存入对象存储，
 * 在 s_export_file 记下结果并以站内消息通知用户，用户以 /oss/&lt;key&gt; 下载。
 */
@Component
public class ExportExcelQueue extends AbstractObjectQueue<ExportExcelQueue.ExportExcelData> {
    private static final Logger log = LoggerFactory.getLogger(ExportExcelQueue.class);
    public static final String TABLE = "s_export_file";
    /**
     * Shared by all instances; it turns the request parameters into JSON for the job and back
     * again.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Used only on the form side; execute and write leave form, downloadService, dataIn, headIn
     * and fileName unused.
     */
    private IForm form;
    private ServiceSign downloadService;
    private DataSet dataIn;
    /**
     * Values set through headIn are copied into the head of the service input just before the job
     * is queued.
     */
    private final DataRow headIn = new DataRow();
    private String fileName;

    /** 导出作业的内容 */
    public static class ExportExcelData extends CustomMessageData {
        private String templateId;
        private String funcCode;
        private String service;
        private String dataIn;
        private String params;
        private String fileName;
        /**
         * Serves as both the storage key of the file and the key of its s_export_file row.
         */
        private String objectKey;
        /** 资料来自链接所给的另一个服务（不是页面的查询），不按页面表格的栏位 */
        private boolean otherRows;

        @Override
        public boolean validate() {
            // A job with no template page or no object key fails validation.
            return !Utils.isEmpty(templateId) && !Utils.isEmpty(objectKey);
        }
    }

    /** 队列组件使用 */
    public ExportExcelQueue() {
    }

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    public ExportExcelQueue(IForm form, ServiceSign downloadService) {
        this.form = form;
        this.downloadService = downloadService;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        headIn.setValue(field, value);
        return this;
    }

    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * @param templateId 模版页面，也是提交后回到的页面
     * @param funcCode   导出功能（表单.方法）
     */
    public IPage export(String templateId, String funcCode) throws WorkingException {
        return export(templateId, templateId, funcCode);
    }

    /**
     * @param backUrl    提交后回到的页面
     * @param templateId 模版页面（其表格决定导出的栏位）
     * @param funcCode   导出功能（表单.方法）
     */
    public IPage export(String backUrl, String templateId, String funcCode) throws WorkingException {
        // A form is needed for the request, the user and the redirect, so the no-argument instance
        // cannot export.
        if (form == null)
            throw new WorkingException(Lang.as("导出须在表单中执行"));
        ExportExcelData data = new ExportExcelData();
        data.templateId = templateId;
        data.funcCode = funcCode;

        Map<String, String> params = new HashMap<>();
        if (form.getRequest() != null) {
            Enumeration<String> names = form.getRequest().getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                params.put(name, form.getRequest().getParameter(name));
            }
        }
        DataSet input = dataIn;
        String service = downloadService != null ? downloadService.id() : null;
        String exportKey = params.get("exportKey");
        // The buffer saved under exportKey is read only while the service or the input is still
        // missing.
        if (!Utils.isEmpty(exportKey) && (service == null || input == null)) {
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
                String saved = buff.getString("service");
                if (Utils.isEmpty(saved))
                    throw new WorkingException(Lang.as("导出条件已失效，请重新查询后再导出！"));
                // 链接所给的服务（如汇总表的明细导出）沿用该次查询的条件
                if (service == null) {
                    // Example: the page saved service S with its query; a link with service=D
                    // gives D and sets otherRows, while no link parameter keeps S and leaves
                    // otherRows false.
                    service = Utils.isEmpty(params.get("service")) ? saved : params.get("service");
                    data.otherRows = !service.equals(saved);
                }
                // Without a downloadService the saved query is reused whenever no dataIn was set;
                // with one, it is reused only when that service is the saved one, so another
                // service is not sent conditions built for S.
                if (input == null && (downloadService == null || service.equals(saved)))
                    input = new DataSet().setJson(buff.getString("data"));
            }
        }
        // Only service jobs carry input; without a service, dataIn stays null and the worker
        // exports the grid's own data.
        if (service != null) {
            if (input == null)
                input = new DataSet();
            input.head().copyValues(headIn);
            data.service = service;
            data.dataIn = input.json();
        }
        try {
            data.params = mapper.writeValueAsString(params);
        } catch (Exception e) {
            throw new WorkingException(e.getMessage());
        }
        // Example: with no fileName and an empty form name, the form id becomes the title.
        String title = Utils.isEmpty(fileName) ? (Utils.isEmpty(form.getName()) ? form.getId() : form.getName())
                : fileName;
        data.fileName = title;
        // The key is fixed here from the form's account set and user, so the row, the message and
        // the stored file all use the same key.
        data.objectKey = ExportExcelFile.newKey(form, title);

        // Opening on the new key gives an empty set to append to; status 0 stays until execute
        // sets 1 or 2.
        MysqlQuery query = new MysqlQuery(form);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("ObjectKey_", data.objectKey).build();
        query.open();
        query.append();
        query.setValue("CorpNo_", form.getCorpNo());
        query.setValue("UserCode_", form.getUserCode());
        query.setValue("FuncCode_", funcCode);
        query.setValue("FileName_", title);
        query.setValue("ObjectKey_", data.objectKey);
        query.setValue("Status_", 0);
        query.setValue("CreateTime_", new Datetime());
        query.post();

        // Queued only after the row is posted, so execute can find the row when it runs.
        appendToLocal(form, data);

        // Example: "TFrmPaidBM.modify?x=1" splits to "TFrmPaidBM", the form whose buffer receives
        // the started message.
        String backForm = backUrl.split("[.?]")[0];
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), backForm)) {
            buff.setValue("msg", String.format(Lang.as("已开始导出 %s，完成后可在 %s 下载"), title,
                    ExportExcelFile.buildUrl(data.objectKey, null)));
        }
        return new RedirectPage(form, backUrl);
    }

    @Override
    public Class<ExportExcelData> getClazz() {
        return ExportExcelData.class;
    }

    @Override
    public boolean execute(IHandle handle, ExportExcelData data, MessageProps props) throws Exception {
        String message;
        int status;
        // Any failure while writing is kept as status 2 with a message instead of escaping.
        try {
            int rows = write(handle, data);
            status = 1;
            message = String.format(Lang.as("导出完成，共 %d 笔"), rows);
        } catch (Exception e) {
            log.warn("export {} failed: {}", data.funcCode, e.getMessage());
            status = 2;
            message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("ObjectKey_", data.objectKey).build();
        query.open();
        // If the row is gone, the status is not stored, but the user is still notified.
        if (!query.eof()) {
            query.edit();
            query.setValue("Status_", status);
            query.setValue("Message_", Utils.copy(message, 1, 500));
            query.setValue("FinishTime_", new Datetime());
            query.post();
        }
        // The handle carries the job's user, so the notice goes to whoever started the export.
        MVDefaultSender sender = new MVDefaultSender(handle.getUserCode(),
                String.format(Lang.as("导出 %s"), data.fileName), message);
        if (status == 1)
            sender.append(String.format(Lang.as("，下载：%s"), ExportExcelFile.buildUrl(data.objectKey, null)));
        sender.send(handle);
        // Returns true after a failure as well; the outcome is recorded in the row and in the
        // notice.
        return true;
    }

    private int write(IHandle handle, ExportExcelData data) throws Exception {
        // Parameters come back from the JSON written at export time; if there are none, the map is
        // empty.
        Map<String, String> params = Utils.isEmpty(data.params) ? new HashMap<>()
                : mapper.readValue(data.params, new TypeReference<Map<String, String>>() {
                });
        // Null when the page cannot be run or shows no grid; in that case only a service can
        // supply data.
        UIComponent found = ExportPageRunner.findGrid(handle, data.templateId, params);
        // At most one of grid and vuiGrid is non-null, since both come from the same component.
        DataGrid grid = found instanceof DataGrid dataGrid ? dataGrid : null;
        VuiGrid vuiGrid = found instanceof VuiGrid ssrGrid ? ssrGrid : null;
        DataSet dataSet;
        // Per-document mode applies only to a DataGrid page whose data is empty or has TBNo_, and
        // only when the service received no conditions. Example: three listed documents lead to
        // three service calls, each returned line tagged with its TBNo_.
        if (!Utils.isEmpty(data.service) && noInput(data.dataIn) && grid != null && grid.dataSet() != null
                && (grid.dataSet().size() == 0 || grid.dataSet().fields().exists("TBNo_"))) {
            // 下载服务逐张取得列表中单据的明细（列表为空时没有明细，下载服务不可无单号调用）
            dataSet = new DataSet();
            for (DataRow row : grid.dataSet()) {
                ServiceSign svr = new ServiceSign(data.service).callLocal(handle,
                        DataRow.of("TBNo_", row.getString("TBNo_")));
                if (svr.isFail())
                    throw new WorkingException(svr.message());
                for (DataRow line : svr.dataOut()) {
                    dataSet.append().current().copyValues(line);
                    dataSet.setValue("TBNo_", row.getString("TBNo_"));
                }
            }
            // Clearing grid makes the columns come from the detail data's fields, since the list
            // columns describe the list rather than these lines.
            grid = null;
        } else if (!Utils.isEmpty(data.service)) {
            DataSet input = Utils.isEmpty(data.dataIn) ? new DataSet() : new DataSet().setJson(data.dataIn);
            ServiceSign svr = new ServiceSign(data.service).callLocal(handle, input);
            if (svr.isFail())
                throw new WorkingException(svr.message());
            dataSet = svr.dataOut();
            // Data from a different service is written with all its fields rather than with the
            // page's columns.
            if (data.otherRows) {
                grid = null;
                vuiGrid = null;
            }
        } else if (grid != null && grid.dataSet() != null) {
            dataSet = grid.dataSet();
        } else if (vuiGrid != null && vuiGrid.dataSet() != null) {
            dataSet = vuiGrid.dataSet();
        } else {
            // This is also reached when the page could not be run at all.
            throw new WorkingException(String.format(Lang.as("页面 %s 没有可导出的资料"), data.templateId));
        }

        ExcelTemplate template = new ExcelTemplate().setFileName(data.fileName);
        // Page columns are kept in page order when they have a field, are shown, have a title and
        // exist in the data; DoubleField columns become numeric with width 8, all others text with
        // width 10.
        if (grid != null) {
            for (AbstractField field : grid.getMasterLine().getFields()) {
                String code = field.getField();
                if (Utils.isEmpty(code) || field.isHidden() || Utils.isEmpty(field.getName())
                        || !dataSet.fields().exists(code))
                    continue;
                Column column = field instanceof DoubleField ? new NumberColumn(code, field.getName(), 8)
                        : new StringColumn(code, field.getName(), 10);
                template.addColumn(column);
            }
        }
        if (vuiGrid != null) {
            // the columns the page shows, by their titles
            for (SsrBlock block : vuiGrid.template()) {
                String code = block.field();
                if (Utils.isEmpty(code) || block.isHidden() || Utils.isEmpty(block.title()) || !dataSet.fields().exists(code))
                    continue;
                template.addColumn(block.kind() == SsrBlock.Kind.NUMBER ? new NumberColumn(code, block.title(), 8)
                        : new StringColumn(code, block.title(), 10));
            }
        }
        // When no page column survives, every field of the data is written with its code as the
        // title.
        if (template.getColumns().isEmpty())
            ExportExcelFile.addAllColumns(template, dataSet);
        template.setDataSet(dataSet);
        ExportExcelFile.save(data.objectKey, template);
        // This row count appears in the completion message sent to the user.
        return dataSet.size();
    }

    /** 下载服务未给任何条件（列表页的明细导出） */
    private static boolean noInput(String dataIn) {
        // An empty string, or JSON with no rows and no head fields, counts as no conditions.
        if (Utils.isEmpty(dataIn))
            return true;
        DataSet input = new DataSet().setJson(dataIn);
        return input.size() == 0 && input.head().fields().size() == 0;
    }

}

package com.sytenix.ar.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.ar.entity.QFConversionDetailEntity;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.ColumnGroup;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    public IPage QFConversionDownload() {
        var page = new UICustomPage(this);
        // 标题和菜单
        var header = page.getHeader();
        header.setPageTitle(Lang.as("客户变更详情"));
        header.addLeftMenu("FrmTranCRBill.QFConversionInfo", Lang.as("客户变更记录"));
        try (var buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCRBill.QFConversionDownload")) {
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            page.addScriptCode(code -> {
                code.println("initTabModel();page_main(%s)", 1);
            });
            var tbNo = page.getValue(buffer, "tbNo");
            var version = page.getValue(buffer, "version");

            // Messages are written to the buffer of the main form. The page reached by the
            // redirect can then show them.
            try (MemoryBuffer msgBuffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranCRBill")) {
                if (Utils.isEmpty(tbNo)) {
                    msgBuffer.setValue("msg", Lang.as("应收对账单号不允许为空！"));
                    // Without a bill number, the request returns to the bill list.
                    return new RedirectPage(this, "FrmTranCRBill");
                }
                if (Utils.isEmpty(version)) {
                    msgBuffer.setValue("msg", Lang.as("应收对账单，变更版本不允许为空！"));
                    // With a bill number but no version, the request returns to the change-record
                    // list.
                    return new RedirectPage(this, "FrmTranCRBill.QFConversionInfo");
                }
            }

            // 获取变更单及执行明细
            var svr = FinanceServices.SvrQFConversion.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "change_version_", version));

            // Only the head service result is checked before rendering. The detail result is shown
            // as returned.
            if (svr.isFail())
                return page.setMessage(svr.message());
            var svrDetail = FinanceServices.SvrQFConversion.downloadDetail.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "change_version_", version));
            var dataOut = svr.dataOut();
            var head = dataOut.head();
            var dataOutDetail = svrDetail.dataOut();
            // 设置表头
            var form = page.createForm();
            form.setAction("FrmTranCRBill.QFConversionDownload");
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(head);
            {
                form.addGroup(Lang.as("变更单信息"));
                new StringField(form, Lang.as("对账单号"), "tb_no_").setReadonly(true);
                new DateField(form, Lang.as("变更日期"), "tb_date_").setReadonly(true);
                new StringField(form, Lang.as("目标单号"), "target_no_").setReadonly(true);
                new StringField(form, Lang.as("原客户"), "cus_name_").setReadonly(true);
                new StringField(form, Lang.as("目标客户"), "target_cus_name_").setReadonly(true);
                new StringField(form, Lang.as("变更原因"), "reason_").setReadonly(true);
                form.readAll();
            }
            // Phones get card-style chunks and other clients get grids. Both layouts show the same
            // two data sets.
            if (this.getClient().isPhone()) {
                {
                    var chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOut);
                    var style = chunk.defaultStyle();
                    {
                        var block0 = new VuiBlock310101(chunk);
                        block0.slot0(style.getIt());
                        block0.slot1(style.getString("", "src_no_"));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("单别"), "src_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_fp_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_fp_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_cp_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_cp_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_pf_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_pf_tb_"));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getString(Lang.as("来源垫付申请单"), "src_ap_tb_"));
                        block.slot1(style.getString(Lang.as("目标垫付申请单"), "tgt_ap_tb_"));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("备注"), "remark_"));
                    }
                }
                {
                    var chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOutDetail);
                    var style = chunk.defaultStyle();
                    final var commonStyle = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock310101(chunk);
                        block.slot0(style.getIt());
                        block.slot1(style.getString("", "tb_no_"));
                    }
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(style.getRowNumber(Lang.as("类型"), "execute_type_")
                                .toList(QFConversionDetailEntity.ExecuteType.values()));
                    }
                    {
                        var block = new VuiBlock2201(chunk);
                        block.slot0(style.getNumber(Lang.as("状态"), "state_")
                                .toList(QFConversionDetailEntity.StateEnum.values()));
                        // The supplier is called for each record as the chunk walks dataOutDetail,
                        // so it formats the date of the current record.
                        block.slot1(commonStyle.getCustomString(Lang.as("执行时间"), "date_",
                                () -> dataOutDetail.getFastDate("date_").toString()));
                    }
                    {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(style.getRowString(Lang.as("备注"), "remark_"));
                    }
                }
            } else {
                {
                    var box = new UIGroupBox(page.getContent());
                    var grid = new DataGrid(box);
                    grid.setDataSet(dataOut);
                    {
                        new ItField(grid);
                        new StringField(grid, Lang.as("单别"), "src_tb_", 3);
                        new StringField(grid, Lang.as("业务单号"), "src_no_", 6);
                        var group = new ColumnGroup(grid, Lang.as("垫付申请单"), 10);
                        new StringField(group, Lang.as("来源"), "src_fp_no_", 6);
                        new StringField(group, Lang.as("目标"), "tgt_fp_no_", 6);
                        var group2 = new ColumnGroup(grid, Lang.as("应付对账单"), 10);
                        new StringField(group2, Lang.as("来源"), "src_cp_no_", 6);
                        new StringField(group2, Lang.as("目标"), "tgt_cp_no_", 6);
                        var group3 = new ColumnGroup(grid, Lang.as("付款申请单"), 10);
                        new StringField(group3, Lang.as("来源"), "src_pf_no_", 6);
                        new StringField(group3, Lang.as("目标"), "tgt_pf_no_", 6);
                        var group4 = new ColumnGroup(grid, Lang.as("付款单"), 10);
                        new StringField(group4, Lang.as("来源"), "src_ap_no_", 6);
                        new StringField(group4, Lang.as("目标"), "tgt_ap_no_", 6);
                        new StringField(grid, Lang.as("备注"), "remark_", 8);
                    }
                }

                {
                    var box = new UIGroupBox(page.getContent());
                    var grid = new DataGrid(box);
                    grid.setGridTitle(Lang.as("变更执行记录"));
                    grid.setDataSet(dataOutDetail);
                    {
                        new ItField(grid);
                        new StringField(grid, Lang.as("单号"), "tb_no_", 4);
                        new RadioField(grid, Lang.as("类型"), "execute_type_", 3)
                                .add(QFConversionDetailEntity.ExecuteType.values());
                        new RadioField(grid, Lang.as("状态"), "state_", 4)
                                .add(QFConversionDetailEntity.StateEnum.values());
                        new StringField(grid, Lang.as("执行时间"), "date_", 4);
                        new StringField(grid, Lang.as("备注"), "remark_", 8);
                    }
                }
            }

            // A pending message is shown once and then cleared, so a reload does not show it
            // again.
            var msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * All function ids go through the default dispatch of CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // 按管理编号记录已导入的单头
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        // These column codes are the keys that importExecute, verify and importData read from each
        // row.
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("CusName_", Lang.as("客户简称"));
        page.addColumn("TBDate_", Lang.as("对账日期"));
        page.addColumn("DueDate_", Lang.as("预估收款日"));
        page.addColumn("Subject_", Lang.as("对账摘要"));
        page.addColumn("SrcTB_", Lang.as("业务单别"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    public void importBefore(IHandle handle) throws Exception {
    }

    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            // Service-center accounts are refused before any field is read.
            if (DitengCommon.isServiceCenter(handle))
                return new ImportResult(false, 0,
                        Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"));
            var cusName = data.bind("CusName_");
            if (!cusName.hasValue())
                throw new WorkingException(Lang.as("客户不能为空！"));
            // verify must run before importData. In its default branch it writes CusCode_ into
            // data, which importData copies into the head.
            verify(handle, data);
            // The key is joined with ":", e.g. corp A01, file F1, manage number M1 gives
            // "A01:F1:M1".
            var lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"),
                    data.getString("ManageNo_"));
            var headOut = importData(handle, data, cusName.getString(), lockKey);
            // The result id is the UID_ of the bill head that the row went into.
            return new ImportResult(true, headOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            // Any exception, including a lookup or lock failure, becomes a failed result carrying
            // its message, so one bad row does not stop the import.
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception {
    }

    private DataRow importData(IHandle handle, DataRow data, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // 同一锁键正在导入时稍候重试
            Long lock = redis.setnx(key, "lock");
            if (lock == 0L) {
                TimeUnit.MILLISECONDS.sleep(100L);
                return importData(handle, data, name, key);
            }
            // The 5-second expiry frees the key if the holder never reaches the delete below. A
            // stale key therefore blocks for at most about 50 retries.
            redis.expire(key, 5L);
            try {
                // A row whose ManageNo_ was already imported must name the same customer as the
                // first row. The comparison uses the CusName_ stored at the put below.
                if (items.get(data.getString("ManageNo_")) != null
                        && !items.get(data.getString("ManageNo_")).getString("CusName_").equals(name))
                    throw new WorkingException(Lang.as("同一管理编号下不允许出现不同的客户！"));
                // Head fields include CusCode_, which verify fills in before this runs. Body
                // fields make up the single detail row added for this spreadsheet row.
                String[] fields = { "ManageNo_", "CusName_", "TBDate_", "DueDate_", "Status_", "CusCode_" };
                String[] fieldBody = { "Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_" };
                var dataIn = new DataSet();
                dataIn.head().copyValues(data, fields);
                dataIn.append();
                dataIn.current().copyValues(data, fieldBody);
                // 同一管理编号已生成过单头时，沿用其单号
                var dr = items.get(data.getString("ManageNo_"));
                // Sending an existing TBNo_ adds this row as another line of that bill instead of
                // creating a new head.
                if (dr != null)
                    dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                var headOut = FinanceServices.SvrTranCRBill.importExcel.callLocal(handle, dataIn)
                        .getHeadOutElseThrow();
                // The head returned by the service is given the imported name here, so the
                // customer check above has a CusName_ to compare.
                headOut.setValue("CusName_", name);
                items.put(data.getString("ManageNo_"), headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The key is deleted whether the import succeeded or threw.
                redis.del(key);
            }
        }
    }

    private void verify(IHandle handle, DataRow data) throws DataException {
        var srcNo = data.getString("SrcNo_");
        var manageNo = data.bind("ManageNo_");
        var cusName = data.getString("CusName_");
        if (!manageNo.hasValue())
            throw new WorkingException(Lang.as("管理编号不能为空！"));
        // TC source documents follow their own status check. Every other type is checked against
        // the customer's open source list.
        var tb = TBType.of(data.getString("SrcTB_"));
        boolean canImport;
        switch (tb) {
        case TC:
            canImport = verifyTCStatus(handle, data, srcNo);
            break;
        default: {
            // 先按简称查找客户，找不到再按全称查找
            String cusCode = "";
            EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("ShortName_", cusName)
                            .eq("Final_", true)
                            .eq("Disable_", false));
            if (cus.isEmpty()) {
                cusCode = EntityMany.open(handle, CusInfoEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("Name_", cusName)
                                .eq("Final_", true)
                                .eq("Disable_", false))
                        .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在！"), cusName)))
                        .get(0)
                        .getCode_();
            } else {
                cusCode = cus.get().getCode_();
            }
            data.setValue("CusCode_", cusCode);
            // The row can be imported only if its SrcNo_ appears among the source documents the
            // service lists for this customer up to today.
            canImport = FinanceServices.SvrTranCRBill.selectSourceToCR
                    .callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "CusCode_", cusCode))
                    .elseThrow()
                    .locate("TBNo_", srcNo);
            break;
        }
        }
        // canImport is false when the source document was already imported or was not in the
        // customer's list.
        if (!canImport)
            throw new WorkingException(
                    String.format(Lang.as("业务单据 %s 已导入或不满足生成对账单的条件，请检查！"), srcNo));
    }

}

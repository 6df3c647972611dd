package com.sytenix.ap.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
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
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Payables statement form. It appends lines to a cached statement, lists a supplier's period
 * movements and imports statements from Excel. Being prototype-scoped, each instance keeps its own
 * items map for the rows it imports.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张小明", name = "张小明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    // 向缓存中的对账单追加一条明细，然后返回修改页
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        // The buffer belongs to the modify page. tbNo comes from there, and the message written
        // here is shown on that page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCPBill.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Nothing is saved without a bill number in the buffer.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到申请单号！"), "".equals(tbNo));

            var dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            // An empty or non-numeric amount is saved as 0.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));
            ServiceSign svr = FinanceServices.SvrTranCPBill.save.callLocal(this, dataOut);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("新增成功！"));
            return new RedirectPage(this, String.format("FrmTranCPBill.modify?tbNo=%s", tbNo));
        }
    }

    public IPage showAmountIncurred() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", Lang.as("应付账款汇总表"));
        header.setPageTitle(String.format(Lang.as("本期发生额(%s)"), Lang.as("增加")));
        UIToolbar toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定供应商的本期发生额（增加或减少）"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showAmountIncurred")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAmountIncurred");
            String supCode = jspPage.getValue(buff, "supCode");
            // The supplier code only arrives through the buffer or request, so without it the page
            // just shows a message.
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty year-month defaults to the current month on either end.
            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();
            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();
            String objType = jspPage.getValue(buff, "objType");

            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            CodeNameField fdSupName = new CodeNameField(search, Lang.as("供应商简称"), "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            // Writing the code and name to the buffer as well keeps them on later searches, where
            // the field is read-only and would not be resubmitted.
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range covers whole months: the start becomes the first day of ymFrom and the end
            // the last day of ymTo. For example, when both are the same month the range runs from
            // its 1st to its last day.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            var objTypeMap = new LinkedHashMap<String, String>();
            // The service receives ObjType_ as "0" for increases and "1" for decreases.
            objTypeMap.put("0", Lang.as("增加"));
            objTypeMap.put("1", Lang.as("减少"));
            OptionField objTypeField = new OptionField(search, Lang.as("类型"), "ObjType_");
            objTypeField.copyValues(objTypeMap);
            search.current().setValue(objTypeField.getField(), objType);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // headIn is whatever current() holds after readAll, including the dates and type set
            // above. It is sent as-is to the service.
            search.readAll();
            DataRow headIn = search.current();
            ServiceSign svr = FinanceServices.SvrTranCPBill.showAmountIncurred.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetLine(toolbar);
            double totalAmount = 0D;

            dataOut.first();
            // The total covers every returned row, not only those shown on one grid page.
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("OriAmount_");
            }
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                // 基础样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 通用样式
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getIt());
                VuiBlock2201 dateBlock = new VuiBlock2201(chunk);
                dateBlock.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                dateBlock.slot1(commonStyle.getCustomRowString(Lang.as("单据编号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                VuiBlock2201 typeBlock = new VuiBlock2201(chunk);
                typeBlock.slot0(chunkStyle.getString(Lang.as("业务类型"), "TBType_"));
                typeBlock.slot1(commonStyle.getCustomRowString(Lang.as("业务单号"), "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "OriAmount_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A large page size lets one page normally hold the whole result.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                new DateField(grid, Lang.as("对账日期"), "TBDate_", 5);
                new StringField(grid, Lang.as("摘要"), "Subject_", 6);
                new StringField(grid, Lang.as("业务类型"), "TBType_", 5);
                new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4).setFormat("#,##0.00");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Maps a management number to the head returned when its bill was first saved, with SupName_
     * added. Later rows with the same number are appended to that bill and must name the same
     * supplier.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    @Override
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);

        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("SupName_", Lang.as("供应商简称"));
        page.addColumn("TBDate_", Lang.as("对账日期"));
        page.addColumn("DueDate_", Lang.as("预估付款日"));
        page.addColumn("Subject_", Lang.as("对账摘要"));
        page.addColumn("SrcTB_", Lang.as("业务单别"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Status_", Lang.as("是否生效"));

        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            // Only the hosting company may import, not a service-center account.
            if (DitengCommon.isServiceCenter(handle))
                return new ImportResult(false, 0,
                        Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"));

            DataCell manageNo = data.bind("ManageNo_");
            if (!manageNo.hasValue())
                throw new WorkingException(Lang.as("管理编号不能为空！"));
            DataCell supName = data.bind("SupName_");
            if (!supName.hasValue())
                throw new WorkingException(Lang.as("供应商不能为空！"));

            String code = "";
            // Match the enabled supplier by short name first. If none matches, fall back to the
            // full name and take the first match. If neither matches, the row fails with "supplier
            // does not exist".
            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                where.eq("ShortName_", supName.getString()).eq("Disable_", false);
            });
            if (sup.isEmpty()) {
                code = EntityMany.open(handle, SupInfoEntity.class, where -> {
                    where.eq("Name_", supName.getString()).eq("Disable_", false);
                }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("供应商 %s 不存在！"), supName.getString()))).get(0).getCode_();
            } else {
                code = sup.get().getCode_();
            }
            verify(handle, data, code);
            // Built after verify, so rows failing validation never take the lock.
            String lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"), data.getString("ManageNo_"));
            DataRow headOut = importData(handle, data, code, supName.getString(), lockKey);
            return new ImportResult(true, headOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }

    private DataRow importData(IHandle handle, DataRow data, String code, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // A per-row lock keyed by company, import file and management number. Rows sharing a
            // management number are saved one at a time, so the second row sees the bill number
            // the first one created.
            Long lock = redis.setnx(key, "lock");
            // 锁已被占用时稍候重试
            if (lock == 0L) {
                TimeUnit.MILLISECONDS.sleep(100);
                return importData(handle, data, code, name, key);
            }
            // The expiry is set only after the lock is won. If this thread stops before the
            // finally block, the key still frees itself after 5 seconds.
            redis.expire(key, 5L);
            try {
                // Compared against the supplier name stored at the put below, not a code. A row
                // whose name resolves to the same supplier but is spelled differently is still
                // rejected.
                if (items.get(data.getString("ManageNo_")) != null
                        && !items.get(data.getString("ManageNo_")).getString("SupName_").equals(name))
                    throw new WorkingException(Lang.as("同一管理编号下不允许出现不同的供应商！"));
                String[] fields = {"ManageNo_", "SupName_", "TBDate_", "DueDate_", "Status_"};
                String[] fieldBody = {"Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_"};

                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(data, fields);
                dataIn.head().setValue("SupCode_", code);
                dataIn.append();
                dataIn.current().copyValues(data, fieldBody);

                // 同一管理编号已生成单据时，追加到该单据
                DataRow dr = items.get(data.getString("ManageNo_"));
                if (dr != null)
                    dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                DataRow headOut = FinanceServices.SvrTranCPBill.importExcel.callLocal(handle, dataIn)
                        .getHeadOutElseThrow();
                // Stored so the supplier check above has a name to compare for the next row with
                // this number.
                headOut.setValue("SupName_", name);
                items.put(data.getString("ManageNo_"), headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                redis.del(key);
            }
        }
    }

    /**
     * Throws unless the source document can still be put on a statement. TC documents are checked
     * by verifyTC. Every other type must appear in the supplier's selectable sources dated up to
     * today.
     */
    private void verify(IHandle handle, DataRow data, String supCode) throws DataException {
        String srcNo = data.getString("SrcNo_");
        TBType tb = TBType.of(data.getString("SrcTB_"));
        boolean canImport = switch (tb) {
            case TC -> verifyTC(handle, supCode, srcNo);
            default -> FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "SupCode_", supCode))
                    .elseThrow().locate("TBNo_", srcNo);
        };
        if (!canImport)
            throw new WorkingException(String.format(Lang.as("业务单据 %s 已导入或不满足生成对账单的条件，请检查！"), srcNo));
    }
}

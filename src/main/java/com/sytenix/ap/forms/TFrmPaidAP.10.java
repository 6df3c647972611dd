package com.sytenix.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.accounting.other.change.ChangeFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnablePFControlAP;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * Payment bill form. Spring prototype scope gives each request its own instance, so the per-import
 * maps below hold state only across the rows of one import.
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    // 付款单头修改
    public IPage changeDataHead() throws IOException {
        // buff carries error messages back to the changeAPHead page. buff1 carries the success
        // message to the FrmBankAdjust.modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAP.changeAPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");

            // 准备新值
            DataSet newSet = new DataSet();
            // Only the bill date is offered as the new head value.
            newSet.append().setValue("TBDate_", tbDate);
            // 准备旧值
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }

            DataSet oldSet = svr3.dataOut();
            // 创建请求
            DataRow headIn = new DataRow();
            // Bill number and bank are taken from the downloaded bill, not from the request.
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_")); // 付款单号
            headIn.setValue("bankName", oldSet.head().getString("BankName_")); // 银行账户
            headIn.setValue("changeReason", reason);// 变更原因
            headIn.setValue("newData", newSet.current().json());// 新值
            headIn.setValue("oldData", oldSet.head().json());// 旧值
            headIn.setValue("tb", TBType.AP.name());// 单据类型为 付款单
            // The old bill date is sent here; the new one travels inside newData.
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));// 单据日期
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }

            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", Lang.as("变更成功!"));
            // Opens the adjustment document that the change service created.
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    private Map<String, DataRow> items = new HashMap<>();// 用于存放导入单据信息的map
    /**
     * Built lazily from the whole import sheet on its first row. When a manage number's count
     * reaches its last row, the bill for that number is activated.
     */
    private Map<String, Long> count;   //用于存放每个管理编号剩余导入行数的map

    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("ObjName_", Lang.as("供应商简称"));
        page.addColumn("BankName_", Lang.as("银行账户"));
        page.addColumn("TBDate_", Lang.as("付款日期"));
        page.addColumn("DueDate_", Lang.as("应付日期"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Offset_", Lang.as("冲抵账款"));
        page.addColumn("Subject_", Lang.as("付款摘要"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));

        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        // Import is refused entirely while the EnablePFControlAP option is on.
        if (EnablePFControlAP.isOn(handle)) {
            return new ImportResult(false, 0, String.format(Lang.as("已开启【%s】，不允许导入付款单"),
                    SpringBean.get(EnablePFControlAP.class).getTitle())).fail();
        }

        String manageNo = data.getString("ManageNo_");
        // Rows without a manage number cannot be grouped into a bill, so they are rejected before
        // any state is touched.
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, Lang.as("管理编号不允许为空！")).fail();
        }

        try {
            // Counts every sheet row per ManageNo_. For example, three rows with M1 give M1=3: the
            // first row leaves 2, the second leaves 1, and the third triggers updateStatus.
            if (this.count == null) {
                this.count = data.dataSet().records().stream()
                        .collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }
            // 参数解析
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(data, "ManageNo_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");

            dataIn.append();
            dataIn.setValue("Subject_", data.getString("Subject_"));
            dataIn.setValue("Amount_", data.getString("Amount_"));
            dataIn.setValue("SrcNo_", data.getString("SrcNo_"));
            // 追加付款单
            int uid = this.appendAP1(handle, dataIn);
            var ds = this.items.get(manageNo);
            // The last row for this manage number activates the bill. Earlier rows only decrement
            // the count.
            if (this.count.get(manageNo) - 1 <= 0) {
                this.updateStatus(handle, ds);
            } else {
                this.count.put(manageNo, this.count.get(manageNo) - 1);
            }
            return new ImportResult(true, uid, Lang.as("导入成功"));
        } catch (Exception e) {
            // A failed row still uses up one of its manage number's remaining rows. Without this,
            // a bill whose last row failed would never be activated.
            if (this.count.get(manageNo) - 1 <= 0) {
                try {
                    this.updateStatus(handle, this.items.get(manageNo));
                } catch (WorkingException ex) {
                    new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else {
                this.count.put(manageNo, this.count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }

    /**
     * Activates only when the first row asked for it ("是") and a bill number was actually
     * recorded.
     */
    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        if (!dr.getBoolean("isStatus") || !dr.hasValue("TBNo_")) {
            return;
        }
        var headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);

        // 先金额回算
        ServiceSign svr1 = FinanceServices.TAppTranAP.updateAmount.callLocal(handle, headIn);
        if (svr1.isFail()) {
            throw new WorkingException(String.format(Lang.as("付款单 %s 回算金额失败，原因："), dr.getString("TBNo_"))
                    + svr1.message());
        }

        // 再使付款单生效
        ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(handle, headIn);
        if (svr2.isFail()) {
            throw new WorkingException(String.format(Lang.as("付款单 %s 生效失败，原因："), dr.getString("TBNo_"))
                    + svr2.message());
        }
    }

    private int appendAP1(IHandle handle, DataSet data) throws IllegalArgumentException, SecurityException, WorkingException, ServiceExecuteException, DataValidateException {

        // Only the first row of a manage number decides activation. Status_ on later rows is
        // ignored because the entry is stored once.
        boolean isStatus = Lang.as("是").equals(data.head().getString("Status_"));
        // Rows sharing a manage number reuse one bill. The first row creates it, and later rows
        // attach their lines to its TBNo_.
        var dr = this.items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            this.items.put(data.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }

        // 根据供应商简称查询供应商编号
        String objName = data.head().getString("ObjName_");
        SupInfoEntity supInfo = null;
        // Matches the enabled supplier by short name first. If none matches, it falls back to the
        // full name and takes the first match.
        var sup = EntityOne.open(handle, SupInfoEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("ShortName_", objName)
                                .eq("Disable_", false));

        if (sup.isEmpty()) {
            // 如果为空则查询供应商名称
            supInfo = EntityMany.open(handle, SupInfoEntity.class,
                            (Consumer<SqlWhere>) where -> where.eq("Name_", objName)
                                    .eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("供应商 %s 不存在！"), objName))).get(0);
        } else {
            supInfo = sup.get();
        }

        // 银行账户按照名称查询是否存在
        String bankName = data.head().getString("BankName_");
        // 付款日期
        FastDate tbDate = data.head().getFastDate("TBDate_");
        // 应付日期
        FastDate dueDate = data.head().getFastDate("DueDate_");
        // 冲抵账款
        boolean Offset = Lang.as("是").equals(data.head().getString("Offset_"));
        // 经办人
        String salesCode = data.head().getString("salesCode");
        // 单据备注
        String Remark = data.head().getString("Remark_");

        // 基础数据检查
        this.checkData1(handle, data);

        DataSet body = new DataSet();
        DataRow headIn = body.head();
        if (!Utils.isEmpty(tbNo)) {
            headIn.setValue("TBNo_", tbNo);
        }
        headIn.setValue("ObjCode_", supInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", handle.getUserCode());
        }
        headIn.setValue("Remark_", Remark);
        headIn.setValue("Offset_", Offset);
        // 管理编号
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // The supplier's own currency is used only when the FrmCurrencyRate menu is ordered.
        // Otherwise the default currency is used.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        // Falls back to a rate of 1.0 when the currency has no header record.
        headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("Final_", false);

        DataSet ds = new DataSet();
        double amount = 0.0;
        data.first();
        while (data.fetch()) {
            //业务单号
            if (!data.current().hasValue("SrcNo_")) {
                throw new WorkingException(Lang.as("业务单号不允许为空！"));
            }
            String srcNo = data.getString("SrcNo_");
            // 根据业务单号判断是否存在
            MysqlQuery cp = new MysqlQuery(handle);
            // SrcNo_ is formatted straight into the SQL text, so it goes through escapeSqlLiteral.
            // Only confirmed (Final_=1) reconciliation lines of this corp match.
            cp.add("select TBNo_,It_,Amount_,Subject_,APStatus_ from %s", "cpbillb");
            cp.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1",
                    handle.getCorpNo(), escapeSqlLiteral(srcNo));
            cp.openReadonly();
            if (cp.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 未生成对账单！"), srcNo));
            }
            // Only lines still waiting to be offset may be imported. Anything else is reported as
            // already offset.
            if (cp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) != CPBillBEntity.APStatusEnum.待冲账) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已冲账！"), srcNo));
            }

            // 记录待冲账的对账单明细
            ds.append().copyRecord(cp.current(), new String[]{"TBNo_", "It_"});
            if (data.current().hasValue("Subject_")) {
                ds.setValue("Subject_", data.getString("Subject_"));
            } else {
                ds.setValue("Subject_", cp.getString("Subject_"));
            }

            amount += cp.getDouble("Amount_");
        }

        // Rounds to two decimals, e.g. 100.1 + 200.226 = 300.326 becomes 300.33.
        amount = Utils.roundTo(amount, -2);
        // The new bill carries a single summary line "应付登记" holding the total.
        body.append()
                .setValue("Amount_", amount)
                .setValue("Subject_", Lang.as("应付登记"))
                .setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", Lang.as("应付登记"));
        headIn.setValue("OffsetStatus_", true);

        ServiceSign svr1;
        int uid = 0;
        // Saves a new bill only for the first row of a manage number. Later rows keep the stored
        // number.
        if (Utils.isEmpty(tbNo)){
            svr1 = FinanceServices.TAppTranAP.save.callLocal(handle, body);
            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }
            tbNo = svr1.dataOut().head().getString("TBNo_");
        }
        // Recorded even for a new bill, so that the next rows and updateStatus can find it.
        dr.setValue("TBNo_", tbNo);

        if (!ds.eof()) {
            ds.head().setValue("APNo_", tbNo);
            // Throws if importCP fails. Returns the UID_ of the imported line as the row's result
            // id.
            uid = FinanceServices.TAppTranAP.importCP.callLocal(handle, ds).getHeadOutElseThrow().getInt("UID_");
        }

        return uid;
    }

    /**
     * Doubles backslashes and single quotes for a MySQL string literal. Null becomes an empty
     * string.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void checkData1(IHandle handle, DataSet data) throws WorkingException {
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // A bank name containing "*" is sent as Name_ only, without SearchText_.
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        // The import is rejected when no bank account matches.
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), data.head().getString("BankName_")));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public static interface Plugin_TFrmPaidAP_ModifyXiaoxiang extends Plugin {

        void addButton(IHandle handle, UICustomPage page, DataRow item);

        String getPassword(IHandle hand);
    }
}

package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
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
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.accounting.other.change.ChangeFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    @Autowired
    public CurrencyRate currencyRate;

    //账单数据变更
    public IPage changeData() throws IOException {

        // 初始数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARDetail");
             MemoryBuffer adjustBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
            // The receipt number and line number come from the buffer of the changeARDetail page.
            // Every validation failure writes its message back to that buffer and redirects there.
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到收款单单号！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(it)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到收款单单序！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", Lang.as("原因不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", Lang.as("金额不允许为空！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", Lang.as("金额必须是数字！"));
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }

            DataSet newSet = new DataSet();
            newSet.append()
                    .setValue("Subject_", subject)
                    .setValue("Amount_", amount);

            ServiceSign downloadSvr = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet dataOut = downloadSvr.dataOut();

            // Stays empty if no line of the downloaded receipt matches It_, and is then sent as
            // the old data unchanged.
            DataRow oldSet = new DataRow();
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AR.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            ServiceSign adjustSvr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);

            if (adjustSvr.isFail()) {
                buff.setValue("msg", adjustSvr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet adjustOut = adjustSvr.dataOut();
            // The success message goes into the bank adjustment page's buffer, because that page
            // is where the user lands next.
            adjustBuff.setValue("msg", Lang.as("变更成功!"));
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", adjustOut.head().getString("tbNo")));
        }
    }

    // 用于记录管理编号对应的收款单号及是否生效
    private Map<String, DataRow> items = new HashMap<>();
    // 统计管理编号出现次数
    private Map<String, Long> count;

    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", Lang.as("管理编号"));
        page.addColumn("ObjName_", Lang.as("客户简称"));
        page.addColumn("BankName_", Lang.as("银行账户"));
        page.addColumn("TBDate_", Lang.as("收款日期"));
        page.addColumn("DueDate_", Lang.as("应收日期"));
        page.addColumn("Remark_", Lang.as("单据备注"));
        page.addColumn("Offset_", Lang.as("冲抵账款"));
        page.addColumn("CardNo_", Lang.as("会员卡号"));
        page.addColumn("Subject_", Lang.as("收款摘要"));
        page.addColumn("SrcNo_", Lang.as("业务单号"));
        page.addColumn("Status_", Lang.as("是否生效"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        String manageNo = data.getString("ManageNo_");

        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, Lang.as("管理编号不允许为空！")).fail();
        }

        try {
            if (count == null) {
                // Built once, from the first imported row, over every row in the sheet. It groups
                // rows by ManageNo_ so that later rows can tell when the last row of a group has
                // arrived.
                count = data.dataSet().records().stream().collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(data, new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject_", "TBDate_",
                    "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_"});
            dataIn.append().setValue("Subject_", data.getString("Subject_"))
                    .setValue("Amount_", data.getString("Amount_"))
                    .setValue("SrcNo_", data.getString("SrcNo_"));
            // 存储收款单号UID
            int uid = appendAR(handle, dataIn);
            // 本单对照
            DataRow item = items.get(manageNo);

            /**
             * 1. 判断管理编号出现次数是否 -1 <= 0 说明最后一条数据
             * 2. 如果 true 更新状态
             * 3. 如果 false 自减次数
             */
            if (count.get(manageNo) - 1 <= 0) {
                updateStatus(handle, item);
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(true, uid, Lang.as("导入成功"));
        } catch (Exception e) {
            // 最后一条数据且不是生效失败时，仍尝试更新收款单状态；否则自减次数
            if (count.get(manageNo) - 1 <= 0 && !e.getMessage().contains(Lang.as("生效失败"))) {
                try {
                    updateStatus(handle, items.get(manageNo));
                } catch (WorkingException ex) {
                    // If that status update fails as well, the row's own error message is the one
                    // reported.
                    return new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * 回算收款单金额并使其生效
     *
     * @param handle sess
     * @param dr     AR和状态
     */
    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        // Does nothing for groups whose Status_ was not "是", or when no receipt number was saved.
        if (dr.getBoolean("isStatus") && dr.hasValue("TBNo_")) {
            // 更新金额
            DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"),
                    "Status_", TBStatusEnum.已生效);

            // The amount is recalculated before the status is set, so the receipt takes effect
            // with the summed total of all imported rows.
            ServiceSign amountSvr = FinanceServices.TAppTranAR.updateAmount.callLocal(handle, headIn);
            if (amountSvr.isFail()) {
                throw new WorkingException(String.format(Lang.as("收款单 %s 回算金额失败，原因："), dr.getString("TBNo_")) + amountSvr.message());
            }
            // 确认生效
            ServiceSign statusSvr = FinanceServices.TAppTranAR.update_status.callLocal(handle, headIn);
            if (statusSvr.isFail()) {
                throw new WorkingException(String.format(Lang.as("收款单 %s 生效失败，原因："), dr.getString("TBNo_")) + statusSvr.message());
            }
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet ds, ImportFileEntity importFile, ResultMessage message) throws Exception {
    }

    /**
     * @param ds Excel 行数据
     * @return ARUID
     * @throws IllegalArgumentException err
     * @throws SecurityException        err
     * @throws WorkingException         err
     * @throws ServiceExecuteException  err
     * @throws DataValidateException    err
     */
    private int appendAR(IHandle handle, DataSet ds) throws IllegalArgumentException,
            SecurityException, WorkingException, ServiceExecuteException, DataValidateException {
        // Only the first row of a manage number decides isStatus. Later rows find the existing
        // entry and reuse its TBNo_.
        boolean isStatus = Lang.as("是").equals(ds.head().getString("Status_"));
        DataRow dr = items.get(ds.head().getString("ManageNo_"));
        String tbNo = "";
        // 记录当前管理编号是否导入和AR字段
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(ds.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }

        String objName = ds.head().getString("ObjName_");
        CusInfoEntity cusInfo = null;

        //获取客户信息
        EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class,
                where -> where.eq("ShortName_", objName)
                        .eq("Final_", true)
                        .eq("Disable_", false));
        // Matches on short name first. If that finds nothing, it falls back to the full name and
        // takes the first active, non-disabled match.
        if (cus.isEmpty()) {
            cusInfo = EntityMany.open(handle, CusInfoEntity.class,
                            where -> where.eq("Name_", objName)
                                    .eq("Final_", true)
                                    .eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在！"), objName))).get(0);
        } else {
            cusInfo = cus.get();
        }

        //获取表头信息
        String bankName = ds.head().getString("BankName_");
        FastDate tbDate = ds.head().getFastDate("TBDate_");
        FastDate dueDate = ds.head().getFastDate("DueDate_");
        boolean offset = Lang.as("是").equals(ds.head().getString("Offset_"));
        String salesCode = ds.head().getString("salesCode");
        String accCode = ds.head().getString("accCode");
        String cardNo = ds.head().getString("CardNo_");
        String remark = ds.head().getString("Remark_");

        //校验数据
        checkData(handle, ds, cusInfo);

        //构建应收单信息
        DataSet body = new DataSet();
        DataRow headIn = body.head();

        headIn.setValue("ObjCode_", cusInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        // If the row gives no sales code, the current user becomes the salesperson.
        if (salesCode == null || "".equals(salesCode)) {
            headIn.setValue("SalesCode_", handle.getUserCode());
        } else {
            headIn.setValue("SalesCode_", salesCode);
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", ds.head().getString("ManageNo_"));
        // The receipt is saved as a draft. It becomes effective only through updateStatus after
        // the group's last row.
        headIn.setValue("Final_", 0);
        //启用汇率菜单时使用客户币别，否则使用默认币别
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        // When the currency has no rate record, the exchange rate defaults to 1.0.
        headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0D));
        // Any sales mode other than 0 marks the receipt as IsBE_.
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != 0);

        DataSet ds_ = new DataSet();
        double amount = 0;
        //获取明细数据
        for (ds.first(); ds.fetch(); ) {
            if (!ds.current().hasValue("SrcNo_")) {
                throw new WorkingException(Lang.as("业务单号不允许为空！"));
            }
            String srcNo_ = ds.getString("SrcNo_");

            MysqlQuery cr = new MysqlQuery(handle);
            cr.add("select TBNo_,It_,Amount_,Subject_,ARStatus_ from %s", "crbillb");
            cr.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", quoteText(handle.getCorpNo()),
                    quoteText(srcNo_));
            cr.openReadonly();
            if (cr.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 未生成对账单！"), srcNo_));
            }
            if (cr.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) != CRBillBEntity.ARStatusEnum.待冲账) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已冲账！"), srcNo_));
            }
            ds_.append().copyRecord(cr.current(), new String[]{"TBNo_", "It_"});
            // A subject given in the sheet overrides the statement line's own subject.
            if (ds.current().hasValue("Subject_")) {
                ds_.setValue("Subject_", ds.getString("Subject_"));
            } else {
                ds_.setValue("Subject_", cr.getString("Subject_"));
            }
            amount += cr.getDouble("Amount_");
        }

        //应收明细信息
        amount = Utils.roundTo(amount, -2);
        body.append()
                .setValue("Amount_", amount)
                .setValue("Subject_", Lang.as("应收登记"))
                .setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", Lang.as("应收登记"));
        headIn.setValue("OffsetStatus_", true);

        //提交应收
        int uid = 0;
        // A receipt is saved only for the first row of a manage number. Later rows skip the save,
        // so their body line is not used, and they only link statement lines to the existing
        // TBNo_.
        if (Utils.isEmpty(tbNo)) {
            ServiceSign saveSvr = FinanceServices.TAppTranAR.save.callLocal(handle, body);
            if (saveSvr.isFail()) {
                throw new WorkingException(saveSvr.message());
            } else {
                tbNo = saveSvr.dataOut().head().getString("TBNo_");
            }
        }
        dr.setValue("TBNo_", tbNo);

        if (!ds_.eof()) {
            ds_.head().setValue("ARNo_", tbNo);
            // Returns 0 when there are no detail rows. Otherwise it returns the UID_ reported for
            // linking the statement lines to the receipt.
            uid = FinanceServices.TAppTranAR.importCR.callLocal(handle, ds_).getHeadOutElseThrow().getInt("UID_");
        }
        return uid;
    }

    /**
     * Escapes text for a single-quoted SQL literal by doubling backslashes and single quotes. Null
     * becomes an empty string.
     */
    private static String quoteText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //信息校验方法
    private void checkData(IHandle handle, DataSet ds, CusInfoEntity cusRecord) throws WorkingException {
        DataRow head = ds.head();

        //判断零售客户是否填写会员
        if (cusRecord.getSalesMode_() == 1) {
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为零售客户，会员卡号不允许为空！"), cusRecord.getShortName_()));
            }

            //根据会员号获取会员信息
            ServiceSign cardSvr = CrmServices.TAppVipCard.Search.callLocal(handle,
                    DataRow.of("Code_", head.getString("CardNo_"),
                            "CusCode_", head.getString("ObjCode_")));
            if (cardSvr.isFail()) {
                throw new WorkingException(cardSvr.message());
            }
            DataSet cardData = cardSvr.dataOut();
            if (cardData.eof()) {
                throw new WorkingException(String.format(Lang.as("客户 %s 下不存在 %s 会员卡号请核查！"), head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (cardData.getInt("Status_") == 2) {
                throw new WorkingException(String.format(Lang.as("会员卡 %s 为停用状态！"), head.getString("CardNo_")));
            }
        } else {
            // For any other sales mode, a card number is rejected.
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format(Lang.as("客户 %s 为批发客户，不允许存在会员卡号！"), cusRecord.getShortName_()));
            }
        }

        //判断银行账户是否存在
        DataRow headIn = new DataRow();
        headIn.setValue("Name_", ds.head().getString("BankName_"));
        // A bank name containing "*" is looked up by Name_ only, without the search-text filter.
        if (!ds.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", ds.head().getString("BankName_"));
        }
        ServiceSign bankSvr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (bankSvr.isFail()) {
            throw new WorkingException(bankSvr.message());
        }
        DataSet bankDs = bankSvr.dataOut();
        if (bankDs.eof()) {
            throw new WorkingException(String.format(Lang.as("银行账户：%s 不存在，请核查！"), ds.head().getString("BankName_")));
        }

    }
}

/*
 * Creates the head row of a payable bill in cpbillh for a supplier and returns the bill number in
 * the TBNo_ head field. It stops in a service-center account set and when the supplier does not
 * exist. For the 随单生成 and 自动生成 create types it first looks for a non-voided bill whose TBNo_
 * equals the input CPNo_, and returns that number instead of adding a row. For any other type it
 * only checks that the newly generated number is unused.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ap.entity.CpbillTypeEntity;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

public class SvrTranCPBill_append {

    public DataSet append(IHandle handle, DataRow headIn) throws SupNotFindException, DataException {
        // 如果是服务中心，则不允许执行
        DataValidateException.stopRun(Lang.as("\u5f53\u524d\u8d26\u5957\u4e3a\u4e1a\u52a1\u4e2d\u5fc3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\uff0c\u8bf7\u5230\u5bf9\u5e94\u6258\u7ba1\u516c\u53f8\u8fdb\u884c\u64cd\u4f5c\uff01"), DitengCommon.isServiceCenter(handle));

        // 判断供应商是否存在
        String supCode = headIn.getString("SupCode_");
        SupInfoEntity entity = EntityOne.open(handle, SupInfoEntity.class, supCode)
                .getElseThrow(() -> new SupNotFindException(supCode));
        // Due date derived from the supplier record, used when headIn has no DueDate_.
        String dueDate = SvrTranCPBill.getDueDate(entity);


        DataSet dataOut = new DataSet();

        CreateBillEnum createBillEnum = headIn.getEnum("CreateType_", CreateBillEnum.class);
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CP);

        // 取得默认应付类型
        CpbillTypeEntity entityCpType = SvrCpBillType.getDefaultCpType(handle);

        // 写入数据
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "cpbillh");
        // The 随单生成 branch matches bills stored with CreateType_=1 and the 自动生成 branch those with
        // CreateType_=2, each excluding 已作废. CPNo_ goes through quoteText because it is written
        // straight into the SQL text.
        if (createBillEnum == CreateBillEnum.随单生成) {
            // 如果是随单生成，对查询条件应该多加个是否生成的来源条件
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), quoteText(headIn.getString("CPNo_")));
            dsH.add("and CreateType_=1 and Status_<>%d", TBStatusEnum.已作废.ordinal());
            dsH.open();
            // 表示随单生成的应付单已存在
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else if (createBillEnum == CreateBillEnum.自动生成) {
            // 如果是自动生成，对查询条件应该多加个是否生成的来源条件
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), quoteText(headIn.getString("CPNo_")));
            dsH.add("and CreateType_=2 and Status_<>%d", TBStatusEnum.已作废.ordinal());
            dsH.open();
            // 表示自动生成的应付单已存在
            if (!dsH.eof()) {
                dataOut.head().setValue("TBNo_", dsH.getString("TBNo_"));
                return dataOut.setState(1);
            }
        } else {
            // 判断单号是否已经存在
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.open();
            // Only in the other branch: a generated number that already exists for this company
            // raises an error instead of adding a row.
            if (!dsH.eof()) {
                String s1 = Lang.as("\u5e94\u4ed8\u5bf9\u8d26\u5355 %s \u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u65b0\u589e\uff01");
                throw new DataValidateException(String.format(s1, tbNo));
            }
        }
        dsH.append();
        dsH.setValue("CorpNo_", handle.getCorpNo());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
        dsH.setValue("SupCode_", supCode);
        // The supplier's own currency is used only when the company has the FrmCurrencyRate menu;
        // otherwise the default currency from CurrencyRate is used.
        dsH.setValue("Currency_", CusMenus.isOrderMenu(handle, "FrmCurrencyRate") ?
                entity.getCurrency_() : SpringBean.get(CurrencyRate.class).DefaultCurrency());
        dsH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : dueDate);
        dsH.setValue("CreateType_", createBillEnum);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("AppUser_", handle.getUserCode());
        if (headIn.hasValue("ManageNo_"))
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        // Every new bill gets the type code of the default payable type loaded above.
        dsH.setValue("CpBillType_", entityCpType.getType_code_());
        dsH.post();

        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling each backslash and then each
     * single quote; for example a'b becomes a''b. A null value is returned as null.
     */
    private static String quoteText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}

package site.diteng.common.accounting.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.AccData;
import site.diteng.common.accounting.services.book.data.CashAccData;
import site.diteng.common.accounting.services.book.data.ItemAccData;
import site.diteng.common.accounting.services.book.data.ObjAccData;
import site.diteng.common.accounting.entity.BusinessModule;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.entity.CPBillHEntity;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;

/**
 * Helpers of the finance pages and services.
 */
public class FinanceTools {

    /**
     * The document waiting in (or gone through) the voucher source table.
     */
    public static Optional<AcSourceDataEntity> getAcSourceData(IHandle handle, String sourceClass, String tbNo) {
        EntityOne<AcSourceDataEntity> entity = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo);
        return entity.isPresent() ? Optional.of(entity.get()) : Optional.empty();
    }

    /**
     * Link to the page of a document, its type read from the first two letters of its number; the
     * line number, when given, follows the number. Plain text for a type without page.
     */
    public static String getTBNoLink(String tbNo, String it) {
        if (Utils.isEmpty(tbNo))
            return "";
        String text = Utils.isEmpty(it) ? escape(tbNo) : escape(tbNo) + "-" + escape(it);
        TBType tb = TBType.of(tbNo.length() >= 2 ? tbNo.substring(0, 2) : tbNo);
        if (tb == null || Utils.isEmpty(tb.detailUrl()))
            return text;
        return String.format("<a href=\"%s?tbNo=%s\" target=\"_blank\">%s</a>", tb.detailUrl(), escape(tbNo), text);
    }

    /**
     * Indentation of a tree level, in full-width spaces.
     */
    public static String copyBlankSpace(int level) {
        return level > 0 ? "\u3000".repeat(level) : "";
    }

    /**
     * Whether the corp keeps the module in its books (ac_business.enable_); a module never set up
     * counts as on.
     */
    public static boolean isEnable(IHandle handle, BusinessModule module) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select enable_ from %s", "ac_business");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("module_code_", module.getModule_code_());
        where.build();
        query.openReadonly();
        return query.eof() || query.getBoolean("enable_");
    }

    /** Name of an account of the corp's chart (AccType2), empty when unknown. */
    public static String GetAccName(IHandle handle, String accCode) {
        return getAccName(handle, accCode).orElse("");
    }

    /** Name of an account of the corp's chart (AccType2). */
    public static Optional<String> getAccName(IHandle handle, String accCode) {
        if (Utils.isEmpty(accCode))
            return Optional.empty();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_ from %s", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", accCode);
        where.build();
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(query.getString("Name_"));
    }

    /**
     * Object code of a department on a voucher line of the account: the department code when the account keeps
     * its detail by department (assist control on, object type 部门), else empty.
     */
    public static String getDeptObjCode(IHandle handle, String deptCode, String accCode) {
        if (Utils.isEmpty(deptCode) || Utils.isEmpty(accCode))
            return "";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AssistControl_,ObjType_ from %s", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", accCode);
        where.build();
        query.openReadonly();
        if (query.eof() || !query.getBoolean("AssistControl_"))
            return "";
        return query.getInt("ObjType_") == AccountingObjEntity.ObjTypeEnum.部门.ordinal() ? deptCode : "";
    }

    /** Account code of a bank or cash account by name; the first account when no name is given. */
    public static String getBankAccCode(IHandle handle, String bankName) throws DataValidateException {
        return openBank(handle, bankName).getString("AccCode_");
    }

    /** Accounting object code of a bank or cash account by name; the first account when no name. */
    public static String getBankObjCode(IHandle handle, String bankName) throws DataValidateException {
        return openBank(handle, bankName).getString("ObjCode_");
    }

    private static MysqlQuery openBank(IHandle handle, String bankName) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_,AccCode_,ObjCode_ from %s", "scmbank");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(bankName))
            where.eq("Name_", bankName);
        where.build();
        if (Utils.isEmpty(bankName))
            query.add("order by Code_");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            throw new DataValidateException(Utils.isEmpty(bankName) ? Lang.as("没有设置银行账户")
                    : String.format(Lang.as("银行账户 %s 不存在"), bankName));
        return query;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Checks that each AP statement (key) is effective, then gives each of its lines drawn from the listed
     * source documents to the action.
     */
    public static void checkCPBillState(IHandle handle, Map<String, List<String>> srcNos,
            Consumer<CPBillBEntity> action) throws DataValidateException {
        for (Map.Entry<String, List<String>> entry : srcNos.entrySet()) {
            String cpNo = entry.getKey();
            EntityOne<CPBillHEntity> head = EntityOne.open(handle, CPBillHEntity.class, cpNo);
            if (head.isEmpty())
                throw new DataValidateException(String.format(Lang.as("找不到应付对账单 %s"), cpNo));
            if (head.get().getStatus_() != TBStatusEnum.已生效)
                throw new DataValidateException(String.format(Lang.as("应付对账单 %s 不是已生效状态，不允许操作！"), cpNo));
            if (action == null)
                continue;
            for (CPBillBEntity line : EntityMany.open(handle, CPBillBEntity.class, cpNo)) {
                if (entry.getValue().contains(line.getSrcNo_()))
                    action.accept(line);
            }
        }
    }

    public static void checkCPBillState(IHandle handle, Map<String, List<String>> srcNos)
            throws DataValidateException {
        checkCPBillState(handle, srcNos, null);
    }

    /**
     * Checks that each AR statement (key) is effective, then gives each of its lines drawn from the listed
     * source documents to the action.
     */
    public static void checkCRBillState(IHandle handle, Map<String, List<String>> srcNos,
            Consumer<CRBillBEntity> action) throws DataValidateException {
        for (Map.Entry<String, List<String>> entry : srcNos.entrySet()) {
            String crNo = entry.getKey();
            EntityOne<CRBillHEntity> head = EntityOne.open(handle, CRBillHEntity.class, crNo);
            if (head.isEmpty())
                throw new DataValidateException(String.format(Lang.as("找不到应收对账单 %s"), crNo));
            if (head.get().getStatus_() != TBStatusEnum.已生效)
                throw new DataValidateException(String.format(Lang.as("应收对账单 %s 不是已生效状态，不允许操作！"), crNo));
            if (action == null)
                continue;
            for (CRBillBEntity line : EntityMany.open(handle, CRBillBEntity.class, crNo)) {
                if (entry.getValue().contains(line.getSrcNo_()))
                    action.accept(line);
            }
        }
    }

    public static void checkCRBillState(IHandle handle, Map<String, List<String>> srcNos)
            throws DataValidateException {
        checkCRBillState(handle, srcNos, null);
    }

    /**
     * 把一笔凭证分录（科目、借贷方向 DrCr_、金额 Amount_，以及核算项目 ItemCode_、往来对象 ObjCode_、
     * 现金流量 CashCode_）过入账簿：本科目及其各级上级科目（每 4 码一级）各记一笔。
     * type 为 1 时过账，0 时冲回（金额记负）；日期与凭证类别取单头的 TBDate_、AccType_。
     */
    public static void financialPosting(UpdateManager um, DataSet head, DataSet line, int type) {
        financialPosting(um, head, line, type, true);
    }

    /**
     * 同上；单头与分录在同一行读出时（head 与 line 为同一资料集）传 withHead 为 false，此时各值均取自该行。
     */
    public static void financialPosting(UpdateManager um, DataSet head, DataSet line, int type, boolean withHead) {
        DataSet source = withHead ? head : line;
        FastDate tbDate = source.getFastDate("TBDate_");
        int accType = source.getInt("AccType_");
        double amount = type == 1 ? line.getDouble("Amount_") : -line.getDouble("Amount_");
        boolean drcr = line.getBoolean("DrCr_");
        String accCode = line.getString("AccCode_");
        while (accCode.length() >= 4) {
            AccData data = um.add(new AccData());
            data.setTbDate(tbDate);
            data.setDrcr(drcr);
            data.setAmount(amount);
            data.setAccType(accType);
            data.setAccCode(accCode);
            if (line.current().hasValue("ItemCode_")) {
                ItemAccData item = um.add(new ItemAccData());
                item.setTbDate(tbDate);
                item.setDrcr(drcr);
                item.setAmount(amount);
                item.setAccType(accType);
                item.setAccCode(accCode);
                item.setItemCode(line.getString("ItemCode_"));
            }
            if (line.current().hasValue("ObjCode_")) {
                ObjAccData obj = um.add(new ObjAccData());
                obj.setTbDate(tbDate);
                obj.setDrcr(drcr);
                obj.setAmount(amount);
                obj.setAccType(accType);
                obj.setAccCode(accCode);
                obj.setObjCode(line.getString("ObjCode_"));
            }
            if (line.current().hasValue("CashCode_")) {
                CashAccData cash = um.add(new CashAccData());
                cash.setTbDate(tbDate);
                cash.setDrcr(drcr);
                cash.setAmount(amount);
                cash.setAccCode(accCode);
                cash.setCashCode(line.getString("CashCode_"));
            }
            accCode = accCode.substring(0, accCode.length() - 4);
        }
    }

    /**
     * Deletes an unconfirmed voucher (AC_TranH and its AC_TranB lines), given its number or the number of
     * the business document it was made from (BusNo_); false when it is confirmed (Final_). A voucher no
     * longer there (deleted with another document of its summary voucher) counts as deleted.
     */
    public static boolean deleteAccBook(IHandle handle, String accNo) {
        if (Utils.isEmpty(accNo))
            return false;
        MysqlQuery head = openAccBook(handle, "TBNo_", accNo);
        if (head.eof())
            head = openAccBook(handle, "BusNo_", accNo);
        while (head.fetch()) {
            if (head.getBoolean("Final_"))
                return false;
        }
        head.first();
        while (!head.eof()) {
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "AC_TranB");
            body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", head.getString("TBNo_")).build();
            body.open();
            while (!body.eof())
                body.delete();
            head.delete();
        }
        return true;
    }

    private static MysqlQuery openAccBook(IHandle handle, String field, String value) {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "AC_TranH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(field, value).build();
        head.open();
        return head;
    }

    /**
     * Puts back an account missing from the chart (AccType2) under its nearest existing parent (the
     * longest code that starts it), named by its code, and gives it.
     */
    public static Acctype2Entity resetAccCode(IHandle handle, String accCode) {
        String pCode = "";
        for (int len = accCode.length() - 1; len > 0 && pCode.isEmpty(); len--) {
            String code = accCode.substring(0, len);
            if (getAccName(handle, code).isPresent())
                pCode = code;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "AccType2");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", accCode).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", accCode);
            query.setValue("Name_", accCode);
            query.setValue("PCode_", pCode);
            query.setValue("Children_", 0);
            query.post();
        }
        return EntityQuery.findOne(handle, Acctype2Entity.class, accCode).orElseThrow();
    }
}

/*
 * Lists, creates, loads and edits purchase invoices stored in t_invoice_h and t_invoice_b with TB_
 * set to VP, fills them from supplier statement lines in cpbillh/cpbillb, and moves them between
 * statuses. Each invoice line links back to a statement line through CRNo_/CRIt_ and to a source
 * document through SrcNo_/SrcIt_. Activation adds each line amount to its statement line's
 * IVAmount_, appends the invoice number to the statement head, and posts the head amount to the AP
 * and CPIV books; revocation undoes each step with the sign reversed. Red invoices point at an
 * effective original through IVNo_/IVIt_ and apply their amounts with the opposite sign.
 * openTranDetail is the shared loader that reopens a head and its lines before other methods
 * change them.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.InvoiceApplyHEntity;
import com.sytenix.accounting.entity.InvoiceEntityB;
import com.sytenix.accounting.entity.InvoiceEntityH;
import com.sytenix.ap.services.book.CPIVAmountBook;
import com.sytenix.ap.services.book.CPIVAmountData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

@Component
@LastModified(
        main = "张晓东", name = "张晓东", date = "2024-04-09")
public class SvrTranCPInvoice implements IService {

    /**
     * Injected lookup that download uses to turn UpdateUser_ and AppUser_ codes into display
     * names.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists invoice heads of the current corp whose TB_ is VP and whose ObjCode_ is neither null
     * nor empty. Optional filters are the date range, status, red flag, invoice type, source
     * invoice number, and a free-text match on Remark_, ManageNo_, IFNo_ or InvoiceNo_.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,Tax_,InvoiceType_");
        query.add("from %s", "t_invoice_h");
        var where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("ObjCode_").isNull("ObjCode_", false).neq("ObjCode_", "");
        where.eq("TBNo_").eq("TB_", TBType.VP.name());
        // 単据狀態
        if (headIn.hasValue("Status_")) {
            // A Status_ at or above the ordinal of 未生效 filters on that exact status. The special
            // value -2 means every status except 已作废. Any other value below that ordinal adds no
            // status filter.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal())
                where.eq("Status_", headIn.getInt("Status_"));
            else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // 篩選紅字發票
        if (headIn.hasValue("IsRed_")) {
            where.eq("IsRed_", headIn.getBoolean("IsRed_"));
        }
        //发票种类
        if (headIn.hasValue("InvoiceType_")) {
            where.eq("InvoiceType_", headIn.getString("InvoiceType_"));
        }
        // 搜索條件
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("InvoiceNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();

        // Stays empty unless IVNo_ is given. In that case it holds the invoice lines whose IVNo_
        // matches, and the loop below keeps only heads that own one of those lines.
        DataSet data = new DataSet();
        // 來源單據號
        if (headIn.hasValue("IVNo_")) {
            var entity = EntityMany.open(handle, InvoiceEntityB.class, w -> {
                w.eq("IVNo_", headIn.getString("IVNo_"));
            });
            data = entity.dataSet();
        }

        // Supplier lookup shared by every fetched row. It is used only when a head has no ObjName_
        // of its own.
        var cl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (query.fetch()) {
            // 帶出供應商名稱
            if (!query.current().hasValue("ObjName_")) {
                query.setValue("ObjName_", cl.getOrDefault(SupInfoEntity::getName_, query.getString("ObjCode_")));
            }
            // 提供簽核中問題描述
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                // Heads still in 已送签 get their workflow audit record attached as CheckRecord, with
                // each <br> turned into a non-breaking space. getHeadOutElseThrow raises when the
                // audit call reports failure.
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", query.getString("TBNo_")));
                String msg = result.getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", msg.replace("<br>", "&nbsp;"));
            }
            // 按來源單據號篩選
            if (headIn.hasValue("IVNo_") && !data.locate("TBNo_", query.getString("TBNo_"))) {
                // Heads that no line with the requested IVNo_ references are dropped from the
                // returned rows. The query was opened read-only, so only the result changes.
                query.delete();
            }
        }
        return query.setState(1);
    }

    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, SupNotFindException {
        String supCode = headIn.getString("ObjCode_");

        SupInfoEntity supInfo;
        {
            // An unknown supplier code stops the call with SupNotFindException before any invoice
            // number is built.
            var supInfoOne = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new SupNotFindException(supCode));
            supInfo = supInfoOne.get();
        }

        // The number is drawn for type IV, although the head is stored with TB_ set to VP.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_h");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.open();
        // Refuses to reuse a generated number already present in this corp, so an existing head is
        // never overwritten; the caller must add again.
        if (!query.eof()) {
            throw new DataValidateException(String.format(Lang.as("采购发票 %s 已存在，请重新新增！"), tbNo));
        }
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TBDate_", new FastDate());
        query.setValue("TBNo_", tbNo);
        query.setValue("ObjCode_", supCode);
        // ObjName_ gets the supplier's short name here, whereas search and download show the full
        // name from getName_.
        query.setValue("ObjName_", supInfo.getShortName_());
        query.setValue("CorpNo_", handle.getCorpNo());
        // Amount_ and Tax_ start at zero and are recomputed whenever lines are imported, modified
        // or saved.
        query.setValue("Amount_", 0);
        query.setValue("Status_", TBStatusEnum.未生效);
        query.setValue("Final_", false);
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("AppUser_", handle.getUserCode());
        // The supplier's tax rate is frozen on the head; importCP, importDetailCP and save later
        // split tax out of line amounts with it.
        query.setValue("TaxRate_", supInfo.getTaxRate_());
        query.setValue("Tax_", 0);
        query.setValue("TB_", TBType.VP.name());
        query.post();
        //返回采购发票单号
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        this.openTranDetail(handle, dsH, dsB, tbNo);
        var cl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // The supplier name from the lookup replaces whatever ObjName_ the head had stored, unlike
        // search, which keeps a stored name.
        dsH.setValue("ObjName_", cl.getOrDefault(SupInfoEntity::getName_, dsH.getString("ObjCode_")));
        dsH.setValue("UpdateName_", userList.getName(dsH.getString("UpdateUser_")));
        dsH.setValue("AppName_", userList.getName(dsH.getString("AppUser_")));
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Shared loader. It clears and reopens dsH on the head and dsB on all lines of tbNo for the
     * current corp, so callers can pass the same query objects in more than once. It throws
     * TBNoNotFindException when no head exists. An invoice with no lines still loads and leaves
     * dsB empty, which updateStatus1 later rejects.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException {
        dsH.clear();
        dsH.add("select * from %s", "t_invoice_h");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        dsB.clear();
        dsB.add("select * from %s", "t_invoice_b");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsB.open();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        this.openTranDetail(handle, dsH, dsB, tbNo);

        // Only the 已生效 status is rejected here; other statuses pass this check.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
        }
        dsH.edit();
        // TBDate_ is kept when absent from the input. ManageNo_, Remark_, InvoiceNo_ and TaxRate_
        // are always overwritten, so a caller must send their current values to keep them.
        if (headIn.hasValue("TBDate_")) {
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        }
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        dsH.setValue("Remark_", headIn.getString("Remark_"));
        dsH.setValue("InvoiceNo_", headIn.getString("InvoiceNo_"));
        dsH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.post();

        dsB.first();
        while (dsB.fetch()) {
            if (!dataIn.locate("It_", dsB.getInt("It_")))
                dsB.delete();
        }

        // Rows are only updated, never inserted, and both totals sum every input row. With inputs
        // (100, tax 13) and (50, tax 6.5), the head gets Amount_ 150 and Tax_ 19.5.
        double amount = 0;
        double tax = 0;
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Amount_", dataIn.getDouble("Amount_"));
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                dsB.setValue("Tax_", dataIn.getDouble("Tax_"));
                dsB.setValue("Num_", dataIn.getDouble("Num_"));
                dsB.post();
            }
            amount += dataIn.getDouble("Amount_");
            tax += dataIn.getDouble("Tax_");
        }

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("Tax_", tax);
        dsH.post();

        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        // 準備發票單號，查詢出已經選擇明細
        String supCode = headIn.getString("ObjCode_");
        String ivNo = headIn.getString("IVNo_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", headIn.getFastDate("TBDate_To")).eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);
        where.build();
        // Comparing magnitudes keeps both positive and negative statement lines while less has
        // been invoiced than is owed. For example, Amount_ -200 with IVAmount_ -50 stays in the
        // list with -150 left.
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();

        // 刪除已選明細
        var entityB = EntityMany.open(handle, InvoiceEntityB.class, ivNo);
        entityB.forEach(item -> {
            if (query.locate("SrcNo_", item.getSrcNo_()))
                query.delete();
        });

        query.setState(1);
        return query;
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        this.openTranDetail(handle, dsH, dsB, tbNo);

        double tax = 0;
        double taxRate = dsH.getDouble("TaxRate_");
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        while (data.fetch()) {
            if (!dsB.locate("CRNo_;CRIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                // It_ is taken from the position of the newly appended record, so with three
                // existing lines the new one gets 4.
                dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());
                dsB.copyRecord(data.current(), "SrcNo_", "SrcTB_", "Subject_", "Remark_", "Amount_");
                dsB.setValue("CRNo_", data.getString("TBNo_")).setValue("CRIt_", data.getInt("It_"));
                dsB.setValue("Final_", false);
                // 添加進項發票稅金
                dsB.setValue("Tax_", Utils.roundTo(data.getDouble("Amount_") / (1.00 + taxRate) * taxRate, -2));
                dsB.post();
                tax += dsB.getDouble("Tax_");
            }
        }

        // Amount_ is recomputed over all lines, old and new. Tax_ is only raised by the tax of the
        // lines added in this call.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("Tax_", dsH.getDouble("Tax_") + tax);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.post();
        return new DataSet().setState(1);
    }

    // 更新已開發票的金額
    private double rewriteCP_B_Amount(IHandle handle, TBStatusEnum status, String crNo, String crIt, String tbNo, double amount) throws DataValidateException {
        if (Utils.isEmpty(crNo) || Utils.isEmpty(crIt))
            return 0.0;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cpbillb");
        query.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", handle.getCorpNo(), crNo, crIt);
        query.open();
        if (query.eof()) {
            return 0.0;
        }
        // On activation the statement line must itself be final; revocation skips this check.
        if (status == TBStatusEnum.已生效 && !query.getBoolean("Final_")) {
            throw new DataValidateException(
                    String.format(Lang.as("对账单%s-%s不是已确认状态，生效失败！"), crNo, crIt));
        }
        query.edit();
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + amount);
        // Both sides are rounded to cents and compared by magnitude, so over-invoicing is rejected
        // for negative lines too. For example, Amount_ -100 with IVAmount_ reaching -120 fails.
        // The throw comes before post, and updateStatus then leaves its transaction uncommitted.
        double apAmount = Math.abs(Utils.roundTo(query.getDouble("Amount_"), -2));
        double ivAmount = Math.abs(Utils.roundTo(query.getDouble("IVAmount_"), -2));
        // 已開發票金額不可大於應付金額
        if (ivAmount > apAmount) {
            throw new DataValidateException(String.format(Lang.as("%s-%s 发票金额不允许大于应付金额"), crNo, crIt));
        }
        query.post();
        return amount;
    }

    @DataValidate(value = "TBNo_", message = "采购发票号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
            boolean result;

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            switch (status) {
                case 未生效 -> { // 撤銷
                    result = this.updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                }
                case 已生效 -> { // 生效
                    result = this.updateStatus1(handle, cdsTranH, cdsTranB, tbNo, dataOut);
                }
                case 已作废 -> { // 作廢
                    result = this.updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                }
                default -> {
                    // Any other requested status, such as 已送签, is rejected. In this class a head
                    // enters 已送签 only inside updateStatus1.
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status.ordinal()));
                }
            }
            if (result) {
                tx.commit();
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Reverses an activation. It needs the cancel right on acc.ap.manage and refuses drafts,
     * voided heads, and originals that still have effective red lines against them. When the U8
     * plugin is installed, it also has the plugin check the sync state. It then unwinds the line,
     * statement, book and head changes with signs opposite to updateStatus1.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // 检查权限
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有采购发票撤销权限，不允许撤销！"), !ps.isCancel());
        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                            cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 检查是否存在红字冲销，存在则不允许反确认
        boolean isRed = cdsTranH.getBoolean("IsRed_");
        // Only a normal invoice is checked for red lines against it; a red invoice skips this
        // check.
        if (!isRed)
            this.isToRed(handle, tbNo);

        // 检查U8同步状态
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent())
            u8.get().isSyncToU8(handle, tbNo, List.of("purinvoice"));

        // 更新發票金額與發票編號
        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 非红字，加值回原数据
            double amount = isRed ? cdsTranB.getDouble("Amount_") : cdsTranB.getDouble("Amount_") * -1.0;
            double ivAmount = this.rewriteCP_B_Amount(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"), tbNo, amount);
            // 更新发票编号
            if (!cdsTranB.current().hasValue("CRNo_")) {
                continue;
            }
            String crNo = cdsTranB.getString("CRNo_");
            // Returned amounts are summed per statement head so each cpbillh row is rewritten
            // once. Two lines of statement S1 with -100 and -50 give S1 -> -150.
            if (crNos.containsKey(crNo)) {
                crNos.put(crNo, crNos.get(crNo) + ivAmount);
            } else {
                crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
            }
        }
        for (String crNo : crNos.keySet()) {
            this.rewriteCP_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.未生效, crNos.get(crNo));
        }

        // 更新采购/销售进发票表
        double ivAmount = isRed ? cdsTranH.getDouble("Amount_") : cdsTranH.getDouble("Amount_") * -1.0;
        // 更新应付余额
        UpdateManager um = new UpdateManager(handle);
        // Both book records are posted to the month of the head's current TBDate_ and applied
        // together by execute.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());
        // APAmount: IVAmount
        var data = um.add(new APAmountData());
        data.setObjCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setIvAmount(ivAmount);
        // CPIVAmount: FinishAmount
        var cpivData = um.add(new CPIVAmountData());
        cpivData.setObjCode(cdsTranH.getString("ObjCode_"));
        cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
        cpivData.setFinishAmount(ivAmount);
        um.execute();

        // 更新采购发票单据状态
        cdsTranH.edit();
        // Back to draft, with Final_ cleared so modify and void accept the head again.
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新单据日志
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的采购发票 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Stops revocation when any final invoice line has IVNo_ equal to this invoice, meaning a red
     * invoice against it has been activated. The message lists the distinct red invoice numbers
     * joined by a full-width comma.
     */
    private void isToRed(IHandle handle, String tbNo) throws DataValidateException {
        var entity = EntityMany.open(handle, InvoiceEntityB.class, where -> {
            where.eq("IVNo_", tbNo).eq("Final_", true);
        });
        String tbNos = entity.stream().map(m -> m.getTBNo_()).distinct().collect(Collectors.joining("，"));
        DataValidateException.stopRun(String.format(Lang.as("发票已进行红字冲销，请先将红字发票 %s 撤销！"), tbNos), entity.isPresent());
    }

    /**
     * Activates an invoice. It needs the finish right, requires every referenced statement source
     * to be settled, and rejects a repeat. When workflow is enabled and the flow's check fails,
     * the head is parked in 已送签 and true is returned. Otherwise it validates the number, amount
     * and lines, checks red limits, marks lines final, posts amounts to statements and books, and
     * sets 已生效.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, DataSet dataOut) throws DataException {
        // 检查权限
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有采购发票生效权限，不允许生效！"), !ps.isFinish());
        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // 检查付款
        {
            // Groups the source numbers of lines that carry both CRNo_ and SrcNo_ by statement
            // number, for example {S1: [A1, A2], S2: [A3]}, for FinanceTools to check.
            Map<String, List<String>> collect = cdsTranB.records().stream()
                    .filter(t -> t.hasValue("CRNo_") && t.hasValue("SrcNo_"))
                    .collect(Collectors.groupingBy(t -> t.getString("CRNo_"),
                            Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
            List<String> list = new ArrayList<>();
            // Every visited statement line whose APStatus_ is neither 已冲账 nor 自动冲账 counts as
            // unpaid, and its SrcNo_ is collected for the error message.
            FinanceTools.checkCPBillState(handle, collect, t -> {
                if (t.getAPStatus_() != CPBillBEntity.APStatusEnum.已冲账
                        && t.getAPStatus_() != CPBillBEntity.APStatusEnum.自动冲账) {
                    list.add(t.getSrcNo_());
                }
            });
            if (!Utils.isEmpty(list)) {
                throw new DataValidateException(String.format(Lang.as("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！"), handle.getCorpNo(), tbNo, String.join("，", list)));
            }
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        // 使用工作流審核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.VP.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // The workflow switch is read for the VP type, while the flow class is resolved for IV.
        if (workFlowEnabled) {
            var flowClass = TbUtils.getFlowClass(handle, TBType.IV);
            var obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // When the flow's check fails, FlowUser_ and FlowList_ are cleared, the head goes to
            // 已送签, and WorkFlow_ is flagged in dataOut. No amounts are posted in that case.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("FlowUser_", "");
                cdsTranH.setValue("FlowList_", "");
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // These checks run only after the workflow branch did not return, so a head without
        // InvoiceNo_ can still be sent into workflow.
        if (Utils.isEmpty(cdsTranH.getString("InvoiceNo_")))
            throw new DataValidateException(Lang.as("发票编号不允许为空！"));
        // A negative head amount is refused. Red invoices get their negative effect from the sign
        // logic below, not from a stored negative amount.
        if (cdsTranH.getDouble("Amount_") < 0)
            throw new DataValidateException(Lang.as("发票金额不允许小于0！"));
        // eof right after loading means the invoice has no lines at all.
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单据明细不允许为空！"));

        // 检查信息是否合法，且不存在重复冲销，同时更新明细为最终状态
        boolean isRed = cdsTranH.getBoolean("IsRed_");
        // For a red invoice, the original named by the current line's IVNo_ must exist and be 已生效.
        if (isRed)
            this.checkStatusRed(handle, cdsTranB.getString("IVNo_"));

        // 更新發票金額與發票編號
        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            // 是否为红字发票，是的话为冲销金额（负数），否则为增加金额（正数）
            double amount = isRed ? cdsTranB.getDouble("Amount_") * -1.0 : cdsTranB.getDouble("Amount_");
            // 若是红字发票，检查其发票明细是否存在且不存在已进行的红字冲销
            if (isRed) {
                // Each red line is limited by the amount left on the original line it reverses.
                this.checkAmountRed(handle, cdsTranB.getString("IVNo_"), cdsTranB.getString("IVIt_"));
            }

            double ivAmount = this.rewriteCP_B_Amount(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"), "", amount);
            // 更新发票编号
            if (!cdsTranB.current().hasValue("CRNo_")) {
                continue;
            }
            String crNo = cdsTranB.getString("CRNo_");
            if (crNos.containsKey(crNo)) {
                crNos.put(crNo, crNos.get(crNo) + ivAmount);
            } else {
                crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
            }
        }
        // Each statement head gets the invoice number appended once, plus the summed amount of its
        // lines.
        for (String crNo : crNos.keySet()) {
            this.rewriteCP_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.已生效, crNos.get(crNo));
        }

        // 更新采购/销售进发票表
        double ivAmount = isRed ? cdsTranH.getDouble("Amount_") * -1.0 : cdsTranH.getDouble("Amount_");
        // 更新应付余额与已完成发票金额
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());
        // APAmount: IVAmount
        var data = um.add(new APAmountData());
        data.setObjCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setIvAmount(ivAmount);
        // CPIVAmount: FinishAmount
        var cpivData = um.add(new CPIVAmountData());
        cpivData.setObjCode(cdsTranH.getString("ObjCode_"));
        cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
        cpivData.setFinishAmount(ivAmount);
        um.execute();

        // 更新采购发票单据状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        // When the corp option is on, the invoice date is replaced with the activation date.
        if (UpdateTBDateToEffectiveDate.isOn(handle))
            cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新单据日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售发票 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Throws when original invoice ivNo is missing or not 已生效.
     */
    private void checkStatusRed(IHandle handle, String ivNo) throws DataValidateException {
        var entity = EntityOne.open(handle, InvoiceEntityH.class, ivNo)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("原发票单号 %s 不存在！"), ivNo)));
        DataValidateException.stopRun(String.format(Lang.as("原发票单号 %s 未生效，不允许生效该单据！"), ivNo),
                entity.get().getStatus_() != TBStatusEnum.已生效);
    }

    /**
     * Sums the amounts of all final red lines pointing at original line ivNo/it and refuses when
     * that sum exceeds the original line's amount. For example, an original of 100 with red totals
     * of 110 fails, while exactly 100 passes.
     */
    private void checkAmountRed(IHandle handle, String ivNo, String it) throws DataValidateException {
        var entityRedIV = EntityMany.open(handle, InvoiceEntityB.class, where -> {
            where.eq("IVNo_", ivNo).eq("IVIt_", it).eq("Final_", true);
        });
        double ivAmountRed = entityRedIV.stream().mapToDouble(m -> m.getAmount_()).sum();
        // The original line is looked up by number and line and must be final; otherwise the red
        // invoice cannot be activated.
        var entityIV = EntityOne.open(handle, InvoiceEntityB.class, where -> {
            where.eq("TBNo_", ivNo).eq("it_", it).eq("Final_", true);
        }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("原发票明细 %s-%s 不存在！"), ivNo, it)));
        DataValidateException.stopRun(String.format(Lang.as("原发票可进行红字冲销金额不足，请确认是否已有红冲发票！"), ivNo),
                ivAmountRed > entityIV.get().getAmount_());
    }

    /**
     * Updates statement head crNo. manageNo receives the invoice head's InvoiceNo_, and the tax
     * parameter receives the summed signed line amounts. On activation InvoiceNo_ grows as "A1,"
     * then "A1,B2,"; on revocation the matching "number," entry is removed. IVAmount_ then takes
     * the amount, and InvoiceStatus_ is set from whether the head is fully invoiced.
     */
    private void rewriteCP_H_InvoiceNo(IHandle handle, String crNo, String manageNo, TBStatusEnum status, double tax)
            throws TBNoNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cpbillh");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), crNo);
        query.open();
        if (query.eof()) {
            throw new TBNoNotFindException(crNo);
        }
        query.edit();
        if (status == TBStatusEnum.已生效) {
            if (!Utils.isEmpty(query.getString("InvoiceNo_"))) {
                query.setValue("InvoiceNo_", query.getString("InvoiceNo_") + manageNo + ",");
            } else {
                query.setValue("InvoiceNo_", manageNo + ",");
            }
        } else {
            String invoiceNo = query.getString("InvoiceNo_").replace(manageNo + ",", "");
            query.setValue("InvoiceNo_", invoiceNo);
        }
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + tax);
        // Both values are compared at two-decimal precision. Equal means 已开发票, and anything else,
        // including a partial or reversed amount, means 未开发票.
        if (query.getDouble("Amount_", -2) == query.getDouble("IVAmount_", -2)) {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.已开发票);
        } else {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.未开发票);
        }
        query.post();
    }

    /**
     * Voids a head that is not final. It needs the recycle right, refuses an already voided or
     * final head, clears IVNo_ on the invoice application named by IFNo_, and sets 已作废. Lines,
     * statements and books are left as they are.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException, WorkingException {
        // 检查权限
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun(Lang.as("您没有销售发票作废权限，不允许作废！"), !ps.isRecycle());
        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        //如果单据有关联发票申请单,将相关发票申请单上的已开发票单号置空
        if (cdsTranH.current().hasValue("IFNo_")) {
            EntityOne.open(handle, InvoiceApplyHEntity.class, cdsTranH.getString("IFNo_"))
                    .update(item -> item.setIVNo_(""));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 更新单据日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的采购发票 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Lists final invoice lines linked to a statement. CRNo_ may be given as "number-line", for
     * example "S1-3", which filters CRNo_ S1 and CRIt_ 3. For lines whose head is 已生效, InvoiceNo_
     * is added, and Amount_ and Tax_ are negated for red invoices.
     */
    public DataSet getIVDetailByCP(IHandle handle, DataRow headIn) throws IOException, ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_b");
        var where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        // 横线隔开的,把他分割成两个值
        String crNo = headIn.getString("CRNo_");
        if (headIn.hasValue("CRNo_")) {
            if (crNo.contains("-")) {
                String[] split = crNo.split("-");
                where.eq("CRNo_", split[0]);
                where.eq("CRIt_", split[1]);
            } else {
                where.eq("CRNo_", crNo);
            }
        }
        where.eq("Final_", true).build();
        query.openReadonly();
        // Reused for every line's head lookup and reopened per row; only a head in 已生效 is
        // returned.
        MysqlQuery queryH = new MysqlQuery(handle);
        while (query.fetch()) {
            queryH.clear();
            queryH.add("select * from  %s", "t_invoice_h");
            queryH.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", query.getString("TBNo_"))
                    .eq("Status_", TBStatusEnum.已生效).build();
            queryH.openReadonly();
            if (!queryH.eof()) {
                boolean isRed = queryH.getBoolean("IsRed_");
                query.setValue("InvoiceNo_", queryH.getString("InvoiceNo_"));
                query.setValue("Amount_", isRed ? query.getDouble("Amount_") * -1.0 : query.getDouble("Amount_"));
                query.setValue("Tax_", isRed ? query.getDouble("Tax_") * -1.0 : query.getDouble("Tax_"));
            }

            //提供簽核中問題描述
            if (queryH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", query.getString("TBNo_")));
                String msg = result.getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", msg.replace("<br>", "&nbsp;"));
            }
        }
        return query.disableStorage().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！")
    })
    public DataSet selectDetailCP(IHandle handle, DataRow headIn) throws TBNotSupportException, ServiceExecuteException {
        String supCode = headIn.getString("ObjCode_");
        FastDate tbDateFrom = headIn.getFastDate("TBDate_From");
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");
        DataSet dataOut = new DataSet();

        MysqlQuery dsCP = new MysqlQuery(handle);
        dsCP.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,SrcTB_,b.Remark_,b.APStatus_,");
        dsCP.add("(b.Amount_-b.IVAmount_) as Amount_,b.IVNo_,b.TaxAmount_,b.APNo_,ap.TBDate_ as APDate_");
        dsCP.add("from %s h", "cpbillh");
        dsCP.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        dsCP.add("inner join %s ap on b.CorpNo_=ap.CorpNo_ and b.APNo_=ap.TBNo_", "apcashh");
        var where = dsCP.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).between("ap.TBDate_", tbDateFrom, tbDateTo);
        where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.已冲账, CPBillBEntity.APStatusEnum.自动冲账)).eq("ap.Status_", TBStatusEnum.已生效);
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.eq("h.SupCode_", supCode).eq("b.Final_", 1).build();
        dsCP.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        dsCP.add("order by ap.TBDate_,h.TBNo_,b.It_");

        dsCP.openReadonly();

        // 按來源單別分組
        Map<String, String> srcNoMap = dsCP.records().stream().distinct()
                .collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                        Collectors.mapping(item -> quoteSrcNo(item.getString("SrcNo_")), Collectors.joining(","))));
        for (var tb : srcNoMap.keySet()) {
            // Only these source types produce rows; AA, AB, BG, PA and PB also pass their type
            // code so the helper can choose the sign or subject.
            switch (TBType.of(tb)) {
                case AA, AB, BG -> this.getAPTranA2B(handle, dataOut, dsCP, srcNoMap.get(tb), tb, headIn);
                case AD -> this.getAPTranC2B(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                case AF -> this.getAPWareAFB(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                case AU -> this.getAPChargeB(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                case PA, PB -> this.getPAPBDeptB(handle, dataOut, dsCP, srcNoMap.get(tb), tb, headIn);
                case TC -> this.getArrangeCarTC(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                case RS -> this.getArrangeCarRS(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
            }
        }

        //排除已开发票单据
        var list = EntityQuery.findMany(handle, InvoiceEntityH.class, sqlWhere -> {
                    sqlWhere.eq("ObjCode_", supCode).neq("Status_", TBStatusEnum.已作废);
                }).stream()
                .map(InvoiceEntityH::getTBNo_).toList();
        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceEntityB.class, sqlWhere -> {
                        sqlWhere.in("TBNo_", list);
                    }).forEach(item -> {
                        if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCRNo_(), item.getCRIt_(), item.getSrcNo_(), item.getSrcIt_())) {
                            dataOut.delete();
                        }
                    }
            );
        }
        dataOut.setSort("TBDate_", "TBNo_", "It_", "SrcNo_", "SrcIt_");
        return dataOut.setState(1);
    }

    /**
     * Wraps a value in double quotes for an SQL in(...) list, doubling embedded backslashes and
     * double quotes, so P"1 becomes "P""1". A null value becomes an empty quoted string.
     */
    private static String quoteSrcNo(String value) {
        String text = value == null ? "" : value;
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\"\"") + "\"";
    }

    /**
     * For PA and PB sources, reads APDeptB lines together with the per-line invoiced sum from
     * buildIvSql, optionally filtered on BillStatus_ 2 through IsBill_. It emits one row per line
     * with an amount left, and the PB amount is negated. For example, OriAmount_ 500 less
     * IVAmount_ 200 gives 300, or -300 for PB.
     */
    private void getPAPBDeptB(IHandle handle, DataSet dataOut, MysqlQuery dsCP, String tbNos, String tb, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            if (headIn.getBoolean("IsBill_")) {
                where.eq("BillStatus_", 2);
            } else {
                where.neq("BillStatus_", 2);
            }
        }
        where.build();
        cdsTmp.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Magnitudes are compared, so fully invoiced lines (0 left) and over-invoiced lines
            // are skipped.
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }
            // Statement fields are copied after the source line, so shared fields such as TBNo_,
            // It_ and Amount_ take the statement's values. dsCP exposes its own source line as
            // SrcIt2_, so the SrcIt_ set just before survives the copy. Amount_ is then replaced
            // with the amount left.
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Amount_", TBType.PA.name().equals(tb) ? amount : -amount);
            }
        }
    }

    /**
     * Strips the quotes added by quoteSrcNo, and the set removes duplicates. Without the route
     * plugin no TC rows are produced. With it, each TC number found in the statement rows yields
     * one row with SrcIt_ 1, route details when a route row matches, and a prefixed Subject_.
     */
    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs)) {
            return;
        }
        // 使用插件，把运单信息写到入库名称
        var getArrangeCarTC = PluginFactory.getPlugin(handle,
                SvrCPInvoiceApply.Plugin_SvrCPInvoiceApply_getArrangeCarTC.class);
        if (getArrangeCarTC.isEmpty()) {
            return;
        }
        var mq = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);

        for (String tbNo : tbs) {
            if (dsCP.locate("SrcNo_", tbNo)) {
                dataOut.append();
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("SrcIt_", 1);
                // The route fields are filled only when the plugin returned rows and one has this
                // number in tb_no_; otherwise the row keeps the statement's values.
                if (!mq.eof() && mq.locate("tb_no_", tbNo)) {
                    dataOut.setValue("Desc_", mq.getString("load_unload_point_"));
                    dataOut.setValue("Unit_", mq.getString("unit_"));
                    dataOut.setValue("Num_", mq.getDouble("num_"));
                    dataOut.setValue("OriUP_", mq.getDouble("unit_price_"));
                }

                String subject = dataOut.getString("Subject_");
                dataOut.setValue("Subject_", String.format(Lang.as("单据：物流运单；%s"), subject));
            }
        }
    }

    /**
     * Emits one row per RS number found in the statement rows, with SrcIt_ fixed at 1; each number
     * has its quotes removed before lookup, and no amounts are recomputed.
     */
    private void getArrangeCarRS(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        String[] tbs = tbNos.split(",");
        for (var tbNo : tbs) {
            if (dsCP.locate("SrcNo_", tbNo.replace("\"", ""))) {
                dataOut.append();
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("SrcIt_", 1);
            }
        }
    }

    /**
     * For AU sources, reads office-supply lines with their class name as Desc_, subtracts the
     * invoiced sum from buildIvSql, and applies an optional IsBill_ filter. It emits one row per
     * line with an amount left, under a fixed subject.
     */
    private void getAPChargeB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,src.It_,c.WareName_ as Desc_,WareSpec_ as Spec_,src.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("v.IVAmount_,OriAmount_ from %s src", "t_office_supply_b");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.ClassCode_=c.ClassCode_", "t_office_supply_class");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", Lang.as("物品入库"));
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    /**
     * For AF sources, reads ware_afb lines with the item name from ware_basic as Desc_, subtracts
     * the invoiced sum, and applies an optional IsBill_ filter. It emits one row per line with an
     * amount left, under a fixed subject.
     */
    private void getAPWareAFB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,c.WareName_ as Desc_,src.WareSpec_ as Spec_,c.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("v.IVAmount_,OriAmount_ from %s src", "ware_afb");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.WareCode_=c.WareCode_", "ware_basic");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", Lang.as("资产进库"));
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    /**
     * For AD sources, reads TranC2B lines and subtracts the invoiced sum. Unlike the other
     * table-based helpers, no IsBill_ filter applies.
     */
    private void getAPTranC2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranC2B");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        where.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", Lang.as("完工入库"));
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    /**
     * For AA, AB and BG sources, reads TranA2B lines with their invoiced amount and quantity, and
     * emits rows with the amount and quantity left; BG values are negated. A line that carries
     * AdjustNo_, whose part already has a row for the same source, is folded into that row instead
     * of starting a new one.
     */
    private void getAPTranA2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb, DataRow headIn)
            throws TBNotSupportException {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_,");
        cdsTmp.add("v.IVNum_ from %s b", "TranA2B");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            double num = Math.abs(cdsTmp.getDouble("Num_")) - Math.abs(cdsTmp.getDouble("IVNum_"));
            if (amount <= 0)
                continue;
            // 处理采购单据号存在料件调整单的情况
            else if (cdsTmp.current().hasValue("AdjustNo_") && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                // The folded amount is the existing row's Amount_ plus this line's raw OriAmount_,
                // not its remainder. For example, 300 + (-50) = 250, which the switch below writes
                // back to the located row.
                amount = dataOut.getDouble("Amount_") + cdsTmp.getDouble("OriAmount_");
            } else {
                if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                    dataOut.append();
                    dataOut.copyRecord(cdsTmp.current());
                    dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                    dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                    dataOut.copyRecord(dsCP.current());
                    // When the statement row names a specific source line (SrcIt2_ non-zero), the
                    // new row is kept only if a statement row matches this exact source line. It
                    // then takes that statement row's It_ and Remark_; otherwise it is deleted.
                    if (dsCP.getInt("SrcIt2_") != 0) {
                        if (!dsCP.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                            dataOut.delete();
                            continue;
                        }
                        dataOut.setValue("It_", dsCP.getInt("It_"));
                        dataOut.setValue("Remark_", dsCP.getString("Remark_"));
                    }
                }
            }
            switch (TBType.of(tb)) {
                case AA -> {
                    dataOut.setValue("Subject_", Lang.as("商品采购进货"));
                    dataOut.setValue("Amount_", amount);
                    dataOut.setValue("Num_", num);
                }
                case AB -> {
                    dataOut.setValue("Amount_", amount);
                    dataOut.setValue("Num_", num);
                    dataOut.setValue("Subject_", Lang.as("商品直接进货"));
                }
                case BG -> {
                    dataOut.setValue("Subject_", Lang.as("进货退回单"));
                    dataOut.setValue("Amount_", -amount);
                    dataOut.setValue("Num_", -num);
                }
                default -> throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Sums the final invoice lines per source line for the given quoted source numbers. Lines
     * carrying an IVNo_ count negatively, so an original of 100 and a red line of 100 net to 0 and
     * the source line becomes available again.
     */
    private String buildIvSql(String corpNo, String tbNos) {
        SqlText ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,");
        ivSql.add("sum(case when (IVNo_<>'' and IVNo_ is not null) then -Amount_ else Amount_ end) as IVAmount_,");
        ivSql.add("sum(case when (IVNo_<>'' and IVNo_ is not null) then -Num_ else Num_ end) as IVNum_");
        ivSql.add("from %s", "t_invoice_b");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", corpNo, tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");
        return ivSql.text();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            var head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            var body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
            DataSet dsB = body.dataSet();

            double tax = 0;
            double taxRate = head.get().getTaxRate_();
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            data.first();
            while (data.fetch()) {
                // The duplicate key is all four of statement number, statement line, source number
                // and source line, so one statement line can feed several invoice lines with
                // different sources.
                if (!dsB.locate("CRNo_;CRIt_;SrcNo_;SrcIt_", data.getString("TBNo_"), data.getInt("It_"), data.getString("SrcNo_"), data.getString("SrcIt_"))) {
                    body.insert(item -> {
                        item.setTBNo_(tbNo);
                        // Numbering continues after the existing lines, so adding two rows to
                        // three lines gives It_ 4 and then 5.
                        item.setIt_(body.size() + 1);
                        // 采购信息
                        item.setSrcNo_(data.getString("SrcNo_"));
                        item.setSrcTB_(data.getString("SrcTB_"));
                        item.setSrcIt_(data.getInt("SrcIt_"));
                        item.setRemark_(data.getString("Remark_"));
                        item.setAmount_(data.getDouble("Amount_"));
                        // 对账单信息
                        item.setCRNo_(data.getString("TBNo_"));
                        item.setCRIt_(data.getInt("It_"));
                        item.setFinal_(false);
                        // 添加進項發票稅金
                        item.setTax_(Utils.roundTo(data.getDouble("Amount_") / (1.00 + taxRate) * taxRate, -2));
                        if (Utils.isEmpty(data.getString("PartCode_"))) {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.服务型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setPartCode_("");
                            item.setDesc_(data.getString("Desc_"));
                            item.setSpec_("");
                            item.setUnit_("");
                        } else {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.商品型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setPartCode_(data.getString("PartCode_"));
                            item.setDesc_(data.getString("Desc_"));
                            item.setSpec_(data.getString("Spec_"));
                            item.setUnit_(data.getString("Unit_"));
                        }
                    });
                    tax += dsB.getDouble("Tax_");
                }
            }
            // Amount_ is recomputed over all lines, while Tax_ is raised by the tax gathered in
            // the loop; both are saved before the commit.
            double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
            final double tmp = tax;
            head.update(item -> {
                item.setAmount_(amount);
                item.setTax_(item.getTax_() + tmp);
            });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates a draft red invoice that mirrors an effective one. It reuses download to load the
     * original, takes a new IV number, copies the head with IsRed_ set, and copies every line with
     * IVNo_/IVIt_ pointing back at the original line. Amounts are copied unchanged; their
     * reversing effect happens when the red invoice is activated.
     */
    public DataSet createRedIV(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException, DataQueryException {
        DataValidateException.stopRun(Lang.as("发票单号不允许为空！"), !headIn.hasValue("TBNo_"));
        DataSet dataIn = this.download(handle, headIn);
        var row = dataIn.head();

        // Only an effective original can be reversed; the status is read from freshly loaded data.
        DataValidateException.stopRun(Lang.as("发票未生效，请刷新后重试！"), row.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);

        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
        // Fails if the new number already exists; orElseInsert then creates the head under that
        // number.
        var entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("发票 %s 已存在，请重新新增！"), tbNo)));

        entityH.orElseInsert(item -> {
            // 依照发票单号构建红字发票
            item.setTBDate_(row.getDatetime("TBDate_"));
            item.setTB_(TBType.VP.name());
            item.setTBNo_(tbNo);
            item.setObjCode_(row.getString("ObjCode_"));
            item.setObjName_(row.getString("ObjName_"));
            item.setManageNo_(row.getString("ManageNo_"));
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            // 单据类别与原发票一致
            item.setInvoiceType_(row.getEnum("InvoiceType_", InvoiceEntityH.InvoiceTypeEnum.class));
            item.setIsRed_(true);
            item.setTaxRate_(row.getDouble("TaxRate_"));
        });

        double amount = 0;
        double tax = 0;
        var entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        while (dataIn.fetch()) {
            entityB.insert(item -> {
                item.setTBNo_(tbNo);
                // Line numbers follow the original's record positions, so the red lines are
                // numbered 1..n in the same order.
                item.setIt_(dataIn.recNo());
                item.setSrcNo_(dataIn.getString("SrcNo_"));
                item.setSrcIt_(dataIn.getInt("SrcIt_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setCRNo_(dataIn.getString("CRNo_"));
                item.setCRIt_(dataIn.getInt("CRIt_"));
                item.setFinal_(false);
                item.setTax_(dataIn.getDouble("Tax_"));
                item.setType_(dataIn.getEnum("Type_", InvoiceEntityB.InvoiceBTypeEnum.class));
                item.setPartCode_(dataIn.getString("PartCode_"));
                item.setDesc_(dataIn.getString("Desc_"));
                item.setSpec_(dataIn.getString("Spec_"));
                item.setUnit_(dataIn.getString("Unit_"));
                item.setNum_(dataIn.getDouble("Num_"));
                item.setOriUP_(dataIn.getDouble("OriUP_"));
                // 来源发票单号和明细编号
                item.setIVNo_(dataIn.getString("TBNo_"));
                item.setIVIt_(dataIn.getInt("It_"));
            });
            // Running totals are rounded to four decimals after each addition.
            amount = Utils.roundTo(amount + dataIn.getDouble("Amount_"), -4);
            tax = Utils.roundTo(tax + dataIn.getDouble("Tax_"), -4);
        }

        var item = entityH.get();
        item.setAmount_(amount);
        item.setTax_(tax);
        item.post();
        return entityH.dataSet().setOk();
    }

    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");

        var head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
        var body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        List<InvoiceEntityB> invoices = new ArrayList<>();
        double taxRate = head.get().getTaxRate_();
        while (dataIn.fetch()) {
            var invoice = new InvoiceEntityB();
            invoice.setTBNo_(tbNo);
            // Lines are inserted only after the loop, so body.size() stays fixed and the pending
            // list supplies the offset. With 2 stored lines, the third input row gets It_ 2 + 2 +
            // 1 = 5.
            invoice.setIt_(body.size() + invoices.size() + 1);

            invoice.setSubject_(dataIn.getString("Subject_"));
            invoice.setUnit_(dataIn.getString("Unit_"));
            invoice.setAmount_(dataIn.getDouble("Amount_"));
            invoice.setNum_(dataIn.getDouble("Num_"));
            // The unit price is amount divided by quantity, or 0 when Num_ is 0; for example 150 /
            // 3 = 50.
            invoice.setOriUP_(dataIn.getDouble("Num_") == 0 ? 0 : dataIn.getDouble("Amount_") / dataIn.getDouble("Num_"));
            // Tax is split out of the inclusive amount with the head's rate; 226 at 0.13 gives 226
            // / 1.13 * 0.13 = 26.00.
            invoice.setTax_(Utils.roundTo(dataIn.getDouble("Amount_") / (1.00 + taxRate) * taxRate, -2));
            invoices.add(invoice);
        }
        // All new lines are inserted together.
        body.insert(invoices);

        // Both totals cover old and new lines. Unlike importCP, Tax_ is replaced by the full sum
        // rather than increased.
        double amount = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double tax = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Tax_")).sum();
        head.update(item -> {
            item.setAmount_(amount);
            item.setTax_(tax);
        });
        return new DataSet().setOk();
    }

}

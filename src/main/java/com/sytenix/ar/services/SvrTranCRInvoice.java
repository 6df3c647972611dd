/*
 * Manages sales invoices stored in t_invoice_h (header) and t_invoice_b (lines). It searches and
 * opens them, creates empty headers and edits or adds lines, either typed in or imported from
 * customer statement lines in crbillh/crbillb and the source documents behind them. updateStatus
 * runs the confirm, undo and void transitions inside one transaction. Confirm and undo write the
 * invoiced amount back to the statement lines and headers, post it to the AR and
 * statement-invoicing books through UpdateManager, and queue an update for a linked invoice
 * application. The usual order is append, then importCR, importDetailCR or save to add lines, then
 * modify, then updateStatus.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.entity.InvoiceApplyHEntity;
import com.sytenix.accounting.entity.InvoiceEntityB;
import com.sytenix.accounting.entity.InvoiceEntityH;
import com.sytenix.ap.services.SvrCPInvoiceApply;
import com.sytenix.ar.queue.QueueInvoiceApply;
import com.sytenix.ar.services.book.CRIVAmountData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.CustomFieldEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.passport.RolePassport;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CRBillHEntity;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * A Spring component, so userList is injected; every other value lives only for the length of one
 * call.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class SvrTranCRInvoice implements IService {

    /**
     * Turns user codes into display names; download uses it for UpdateName_ and AppName_.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists invoice headers of the current corp, restricted to rows tagged with TB_ VR. It fills
     * missing customer names from a batch customer cache and attaches the approval record to rows
     * waiting for sign-off.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,Tax_,InvoiceType_");
        query.add("from %s", "t_invoice_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("ObjCode_").isNull("ObjCode_", false).neq("ObjCode_", "");
        // Limits rows to the customers this user's roles allow; when the list is empty, no
        // customer restriction is added.
        List<String> allCusList = RolePassport.getAllCusList(handle);
        if (!Utils.isEmpty(allCusList)) {
            where.in("ObjCode_", allCusList);
        }
        where.eq("TBNo_").eq("TB_", TBType.VR.name());
        // A Status_ at or above the ordinal of 未生效 filters on that exact status, and the string
        // "-2" hides voided rows. Any other value, for example -1, adds no status filter at all.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        if (headIn.hasValue("InvoiceType_")) {
            where.eq("InvoiceType_", headIn.getString("InvoiceType_"));
        }
        // The search text is ANDed with the other conditions as one OR group over six columns. For
        // example, "2024" matches a row if it appears in any of Remark_, ManageNo_, IFNo_,
        // InvoiceNo_, ObjName_ or TBNo_.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("InvoiceNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("ObjName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The query is read-only, so the ObjName_ and CheckRecord values set in the loop below
        // only shape the returned data and are not saved.
        query.openReadonly();

        //批量获取客户信息
        final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            //有值不进行复写
            if (!query.current().hasValue("ObjName_")) {
                // Fills the name only when it is missing; the customer's full Name_ is looked up
                // by ObjCode_, with the cache's default when the code is unknown.
                query.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, query.getString("ObjCode_")));
            }
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                // Only rows that are 已送签 carry an audit record, with <br> turned into &nbsp; for
                // display.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", query.getString("TBNo_"))).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // State 1 tells the caller the call succeeded; the same convention is used by every public
        // method here.
        return query.setState(1);
    }

    @DataValidate(value = "ObjCode_", message = "客户代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws CusNotFindException, DataValidateException {
        // stopRun throws with the message when its condition is true, so this blocks the call in a
        // service-centre corp before anything is written.
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));

        String cusCode = headIn.getString("ObjCode_");
        // 查找客户信息
        EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode));

        // The number comes from the IV numbering sequence, while the stored TB_ below is VR, and
        // search filters on VR.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);

        // Guards against a generated number that already exists; because of this, orElseInsert
        // below always takes its insert branch.
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("销售发票 %s 已存在，请重新新增！"), tbNo)));
        entityH.orElseInsert(item -> {
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setObjCode_(cusCode);
            // The short name is stored here, while search and download show the customer's full
            // Name_.
            item.setObjName_(cusOne.get().getShortName_());
            item.setAmount_(0.0);
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            // The customer's tax rate is copied into the header. It is later used by
            // importDetailCR and save to split tax out of the gross line amounts.
            item.setTaxRate_(cusOne.get().getTaxRate_());
            item.setTax_(0.0);
            item.setTB_(TBType.VR.name());
        });

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        openTranDetail(handle, dsH, dsB, tbNo);

        //批量获取客户信息
        final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Unlike search, this always overwrites ObjName_ with the customer's full name, and adds
        // TaxNo_ from the same cache.
        dsH.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, dsH.getString("ObjCode_")));
        dsH.setValue("TaxNo_", cl.getOrDefault(CusInfoEntity::getTaxNo_, dsH.getString("ObjCode_")));

        dsH.setValue("UpdateName_", this.userList.getName(dsH.getString("UpdateUser_")));
        dsH.setValue("AppName_", this.userList.getName(dsH.getString("AppUser_")));
        dsB.head().copyValues(dsH.current());

        dsB.head().copyValues(dsH.current());
        // Builds a map from field code to label for the enabled custom fields of t_invoice_b;
        // these pairs are placed in the head so the client can label those columns.
        Map<String, String> map = EntityMany.open(handle, CustomFieldEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("TCode_", "t_invoice_b");
            where.eq("Enable_", 1);
        }).dataSet().disableStorage().toMap("FCode_", "FName_");
        map.keySet().forEach(key -> {
            dsB.head().setValue(key, map.get(key));
        });
        // Storage is disabled on the returned dataset, so changes made to it by the caller are not
        // written back through this query.
        return dsB.setState(1).disableStorage();
    }

    /**
     * Loads the header and all lines of one invoice into the two queries the caller passes in.
     * After this call dsH sits on the header row and dsB holds the lines, opened with open()
     * rather than openReadonly(), so callers can edit and post them. The queries are cleared
     * first, so they can be reused.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException {
        dsH.clear();
        dsH.add("select * from %s", "t_invoice_h");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();

        // A missing header throws; an invoice with no lines does not, and dsB is then empty.
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        dsB.clear();
        dsB.add("select * from %s", "t_invoice_b");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));

        DataRow headIn = dataIn.head();

        // InvoiceNo_ may be at most 50 characters; longer input stops the call before anything is
        // read or written.
        DataValidateException.stopRun(Lang.as("发票编号长度不允许大于50！"), headIn.getString("InvoiceNo_").length() > 50);

        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

        InvoiceEntityH h = entityH.get();
        // The totals are zeroed so the loop below can rebuild them. If the status check below
        // throws, post is never called, so the stored header is left as it was.
        h.setTax_(0.0);
        h.setAmount_(0.0);
        // Only confirmed (已生效) invoices are refused here; drafts, invoices sent for approval and
        // voided invoices pass this check.
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
        }
        if (headIn.hasValue("TBDate_")) {
            h.setTBDate_(headIn.getFastDate("TBDate_"));
        }
        h.setManageNo_(headIn.getString("ManageNo_"));
        h.setRemark_(headIn.getString("Remark_"));
        h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
        h.setTaxRate_(headIn.getDouble("TaxRate_"));
        h.setUpdateDate_(new Datetime());
        h.setUpdateUser_(handle.getUserCode());
        int it = 1;
        for (InvoiceEntityB b : entityB) {
            // locate matches on the line's old It_ and moves dataIn's cursor to that row, so the
            // getters below read the matching input row.
            if (!dataIn.locate("It_", b.getIt_())) {
                // Removes the stored line by UID_. The continue skips the numbering step, so the
                // numbers of the kept lines stay contiguous.
                entityB.deleteIf(item -> {
                    return item.getUID_() == b.getUID_();
                });
                continue;
            }
            b.setIt_(it++);
            b.setAmount_(dataIn.getDouble("Amount_"));
            b.setRemark_(dataIn.getString("Remark_"));
            b.setSubject_(dataIn.getString("Subject_"));
            b.setNum_(dataIn.getDouble("Num_"));
            b.setTag1_(dataIn.getString("Tag1_"));
            b.setTag2_(dataIn.getString("Tag2_"));
            b.setTag3_(dataIn.getString("Tag3_"));
            b.setTax_(dataIn.getDouble("Tax_"));
            entityB.post(b);
            // Header Tax_ and Amount_ become the sums of the kept lines; for example, lines of 113
            // and 226 give Amount_ 339.
            h.setTax_(h.getTax_() + b.getTax_());
            h.setAmount_(h.getAmount_() + b.getAmount_());
        }
        entityH.post(h);

        DataSet dataOut = new DataSet();
        // The response carries the saved header values in the head and the remaining lines as
        // rows.
        dataOut.head().copyValues(entityH.dataSet().current());
        dataOut.appendDataSet(entityB.dataSet());
        return dataOut.setOk();
    }

    @DataValidate(value = "ObjCode_", message = "客户代码不允许为空！")
    public DataSet selectCR(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("ObjCode_");
        String ivNo = headIn.getString("IVNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.ARStatus_,b.IVNo_,b.TaxAmount_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .lte("h.TBDate_", headIn.getFastDate("TBDate_To"))
                .eq("h.CusCode_", cusCode);
        where.eq("b.Final_", 1);
        where.build();
        // Added after build() as raw SQL. The comparison uses absolute values so negative (return)
        // lines also qualify; for example, Amount_ -50 with IVAmount_ -20 gives 20 < 50, so the
        // line is included.
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, ivNo);
        // For each line already on invoice ivNo, the first result row with the same SrcNo_ is
        // deleted from the in-memory result. One invoice line removes at most one row.
        entityB.forEach(item -> {
            if (query.locate("SrcNo_", item.getSrcNo_())) {
                query.delete();
            }
        });
        return query.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCR(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        this.openTranDetail(handle, dsH, dsB, tbNo);

        double tax = 0;
        // The tax rate is read from the header; each new line's tax is derived from its gross
        // amount at this rate.
        double taxRate = dsH.getDouble("TaxRate_");
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        while (data.fetch()) {
            if (!dsB.locate("CRNo_;CRIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());
                // It_ is the new row's position in dsB; with three existing lines, the appended
                // line gets 4.
                dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());
                dsB.copyRecord(data.current(), "SrcNo_", "SrcTB_", "Subject_", "Remark_", "Amount_");
                dsB.setValue("CRNo_", data.getString("TBNo_")).setValue("CRIt_", data.getInt("It_"));
                dsB.setValue("Final_", false);
                // Extracts the tax from a tax-inclusive amount, rounded to two decimals. Example:
                // 113 at rate 0.13 gives 113 / 1.13 * 0.13 = 13.00.
                dsB.setValue("Tax_", Utils.roundTo(data.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));
                dsB.post();
                tax += dsB.getDouble("Tax_");
            }
        }
        // Amount_ is recomputed from every line, old and new, while Tax_ below is the old header
        // value plus only the new lines' tax.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("Tax_", dsH.getDouble("Tax_") + tax);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.post();
        return new DataSet().setState(1);
    }

    /**
     * Adds amount to IVAmount_ of one statement line and returns the amount applied. It returns 0
     * without writing when either key is empty or the line is not found. When confirming, the line
     * must be final. The absolute invoiced amount, rounded to two decimals, may not exceed the
     * absolute line amount. Example: Amount_ 100 with IVAmount_ 80 plus 30 gives 110, which
     * throws.
     */
    private double rewriteCR_B_Amount(IHandle handle, TBStatusEnum status, String crNo, String crIt, String tbNo, double amount) throws DataValidateException {
        if (Utils.isEmpty(crNo) || Utils.isEmpty(crIt))
            return 0;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "crbillb");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", crNo).eq("It_", crIt).build();
        query.open();
        if (query.eof())
            return 0;

        // Only confirmation requires the statement line to be final; undo (status 未生效) passes
        // negative amounts without this check.
        if (status == TBStatusEnum.已生效 && !query.getBoolean("Final_")) {
            throw new DataValidateException(String.format(Lang.as("对账单%s-%s不是已确认状态，生效失败！"), crNo, crIt));
        }

        query.edit();
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + amount);
        double arAmount = Math.abs(Utils.roundTo(query.getDouble("Amount_"), -2));
        double ivAmount = Math.abs(Utils.roundTo(query.getDouble("IVAmount_"), -2));
        if (ivAmount > arAmount) {
            throw new DataValidateException(String.format(Lang.as("%s-%s 发票金额不允许大于应收金额"), crNo, crIt));
        }
        query.post();
        return amount;
    }

    /**
     * Handles an invoice line that refers to a whole statement, not to one of its lines.
     * Confirming sets every statement line's IVAmount_ to its Amount_ and returns the sum. Any
     * other status sets them to 0 and returns the negative sum. Example: lines of 100 and 50
     * return 150 on confirm and -150 on undo.
     */
    private double rewriteCR_B_Amount2(IHandle handle, TBStatusEnum status, String crNo) throws DataValidateException {
        if (Utils.isEmpty(crNo))
            return 0;
        double amount = 0;

        EntityMany<CRBillBEntity> open = EntityMany.open(handle, CRBillBEntity.class, crNo);
        if (open.isEmpty()) {
            return 0;
        }

        for (CRBillBEntity crBill : open) {
            // Confirming fails on the first non-final line, before any later line is posted.
            if (status == TBStatusEnum.已生效 && !crBill.getFinal_()) {
                throw new DataValidateException(String.format(Lang.as("对账单%s不是已确认状态，生效失败！"), crNo));
            }
            if (status == TBStatusEnum.已生效) {
                amount += crBill.getAmount_();
                crBill.setIVAmount_(crBill.getAmount_());
            } else {
                amount -= crBill.getAmount_();
                crBill.setIVAmount_(0d);
            }
            double arAmount = Math.abs(Utils.roundTo(crBill.getAmount_(), -2));
            double ivAmount = Math.abs(Utils.roundTo(crBill.getIVAmount_(), -2));
            if (ivAmount > arAmount) {
                throw new DataValidateException(String.format(Lang.as("%s 发票金额不允许大于应收金额"), crNo));
            }
            crBill.post();
        }
        return amount;
    }

    @DataValidate(value = "TBNo_", message = "销售发票号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {

        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // This check is inside the transaction block, so a service-centre corp is refused
            // before any branch runs.
            DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));

            String tbNo = headIn.getString("TBNo_");
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            boolean result;
            InvoiceApplyHEntity.ApplyStatus apStatus = null;
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已接收;
                    break;
                case 已生效:
                    result = this.updateStatus1(handle, cdsTranH, cdsTranB, tbNo, dataOut);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已开票;
                    // updateStatus1 sets WorkFlow_ when it sent the invoice for approval instead
                    // of confirming it, so the application is marked as under review (审核中) instead
                    // of invoiced.
                    if (dataOut.head().getBoolean("WorkFlow_")) {
                        apStatus = InvoiceApplyHEntity.ApplyStatus.审核中;
                    }
                    break;
                case 已作废:
                    result = this.updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已接收;
                    break;
                default:
                    // Any other target status, such as 已送签, is rejected, and its ordinal is
                    // included in the message.
                    throw new DataValidateException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            // cdsTranH was opened by the branch that ran, so its current row is this invoice's
            // header.
            if (apStatus != null && cdsTranH.current().hasValue("IFNo_")) {
                this.updateCRApplyStatus(handle, cdsTranH, apStatus, status);
            }
            if (result) {
                tx.commit();
            }
        }

        return dataOut.setState(1);
    }

    /**
     * Queues a message for QueueInvoiceApply with the invoice number, the new application status,
     * a cancel flag (true only when voiding) and the application number taken from IFNo_.
     */
    private void updateCRApplyStatus(IHandle handle, MysqlQuery cdsTranH, InvoiceApplyHEntity.ApplyStatus apStatus, TBStatusEnum status) throws ServiceExecuteException {
        DataRow in = new DataRow();
        in.setValue("IVNo_", cdsTranH.getString("TBNo_")).setValue("ApplyStatus_", apStatus);
        in.setValue("isCancel", status == TBStatusEnum.已作废).setValue("TBNo_", cdsTranH.getString("IFNo_"));
        SpringBean.get(QueueInvoiceApply.class).append(handle, in);
    }

    /**
     * Undoes a confirmation, given the cancel permission on acc.ar.manage. It refuses invoices
     * that are already drafts or are voided, so confirmed invoices and those sent for approval
     * pass. It then clears Final_ on the lines and takes their amounts back off the statements,
     * posts negative amounts to the books, returns the header to 未生效 and writes a history entry.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有销售发票撤销权限，不允许撤销！"), !ps.isCancel());

        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // Reads the statement lines behind this invoice's lines before the status checks; it
        // returns at once when the set of CRNo_ values is empty.
        this.isToAccAR(handle, cdsTranB, cdsTranH.getString("ObjCode_"));

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        //检查同步U8状态
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(handle, tbNo, List.of("purinvoice"));
        }

        //客户对账单金额复写
        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            double ivAmount = 0d;
            // A nonzero CRIt_ means the line refers to one statement line, so its amount is taken
            // back by adding the negative line amount. A zero CRIt_ means the line refers to a
            // whole statement, which is reset to nothing invoiced.
            if (cdsTranB.getInt("CRIt_") != 0) {
                ivAmount = rewriteCR_B_Amount(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"), tbNo, -cdsTranB.getDouble("Amount_"));
            } else {
                ivAmount = rewriteCR_B_Amount2(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"));
            }
            // Lines with no statement number add nothing to the per-statement totals; their Final_
            // was already cleared above.
            if (!cdsTranB.current().hasValue("CRNo_")) {
                continue;
            }
            String crNo = cdsTranB.getString("CRNo_");
            // Sums the returned amounts per statement so each statement header is rewritten only
            // once. Example: two lines of CR001 returning -60 and -40 give -100.
            if (crNos.containsKey(crNo)) {
                crNos.put(crNo, crNos.get(crNo) + ivAmount);
            } else {
                crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
            }
        }
        for (String crNo : crNos.keySet()) {
            // Removes this invoice number from the statement header's list and adds the negative
            // total to its IVAmount_.
            rewriteCR_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.未生效, crNos.get(crNo));
        }

        //账套服务
        UpdateManager um = new UpdateManager(handle);
        // Books are posted to the year-month of the header's current TBDate_.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        um.addBook(new CRIVAmountBook());
        // 冲减AR累计开票金额
        ARAmountData data = um.add(new ARAmountData());
        data.setCusCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        // Negative amounts reverse the amounts that confirmation added to the customer's AR
        // invoiced total and the statement invoicing book.
        data.setIvAmount(cdsTranH.getDouble("Amount_") * -1);
        // 冲减客户对账单开票金额
        CRIVAmountData crIVData = um.add(new CRIVAmountData());
        crIVData.setObjCode(cdsTranH.getString("ObjCode_"));
        crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
        crIVData.setFinishAmount(cdsTranH.getDouble("Amount_") * -1);
        um.execute();

        // 更新发票主档状态
        cdsTranH.edit();
        // Final_ is cleared together with the status, so modify and void accept the invoice again.
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 记录日志
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的销售发票 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    private void isToAccAR(IHandle handle, MysqlQuery cdsTranB, String cusCode) throws DataValidateException, WorkingException {
        // Collects the distinct statement numbers on the invoice lines and reads the matching
        // statement lines for the current corp.
        Set<String> crNoSet = cdsTranB.records().stream().map(item -> item.getString("CRNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(crNoSet)) {
            return;
        }

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "crbillb");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", crNoSet).build();
        body.openReadonly();
    }

    /**
     * Confirms an invoice, given the finish permission. The invoice must not already be confirmed
     * or final, must have an invoice number, a non-negative amount and at least one line. Every
     * source document on its linked statements must be written off. If approval is required and
     * the flow check fails, the invoice is only set to 已送签 and the method returns early. Otherwise
     * it sets Final_ on the lines, adds the amounts to the statements and books, and marks the
     * header confirmed.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, DataSet dataOut) throws DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有销售发票生效权限，不允许生效！"), !ps.isFinish());

        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }

        //校验发票编号
        if (Utils.isEmpty(cdsTranH.getString("InvoiceNo_"))) {
            throw new DataValidateException(Lang.as("发票编号不允许为空！"));
        }
        //发票金额不允许小于0
        if (cdsTranH.getDouble("Amount_") < 0) {
            throw new DataValidateException(Lang.as("发票金额不允许小于0！"));
        }
        //不允许空数据
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单据明细不允许为空！"));
        }

        // Groups source numbers by statement number, taking only lines that carry both values. For
        // example, two lines from CR001 with sources S1 and S2 give CR001 -> [S1, S2].
        Map<String, List<String>> map = cdsTranB.records().stream()
                .filter(t -> Utils.isNotEmpty(t.getString("CRNo_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                .collect(Collectors.groupingBy(t -> t.getString("CRNo_"), Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
        List<String> list = new ArrayList<>();

        // For each statement line the helper passes back, the source number is collected unless
        // its AR status is 已冲账 or 自动冲账; any collected number blocks confirmation.
        FinanceTools.checkCRBillState(handle, map, t -> {
            if (t.getARStatus_() != CRBillBEntity.ARStatusEnum.已冲账
                    && t.getARStatus_() != CRBillBEntity.ARStatusEnum.自动冲账) {
                list.add(t.getSrcNo_());
            }
        });

        if (!Utils.isEmpty(list)) {
            // The blocking source numbers are joined with a full-width comma in the message.
            throw new DataValidateException(String.format(Lang.as("帐套 %s 销项发票 %s 的业务单据 %s 还未收款，不允许生效！"), handle.getCorpNo(), tbNo, String.join("，", list)));
        }

        //检查是否启用工作流
        boolean b = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.VR.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (b) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.IV);
            //使用流程引擎的子类完成里相应初始化配置
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            // When the flow's check fails, the invoice goes to approval: flow fields are cleared,
            // the status becomes 已送签 and WorkFlow_ tells updateStatus to report 审核中. Statements
            // and books are left untouched on this path.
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

        //客户对账单金额复写
        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            double ivAmount = 0d;
            // Same split as in undo, but with positive amounts: a single statement line gets this
            // line's amount, and a whole statement is marked fully invoiced.
            if (cdsTranB.getInt("CRIt_") != 0) {
                ivAmount = rewriteCR_B_Amount(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"), "", cdsTranB.getDouble("Amount_"));
            } else {
                ivAmount = rewriteCR_B_Amount2(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"));
            }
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
        for (String crNo : crNos.keySet()) {
            // Appends this invoice's number to each statement header's list and adds the summed
            // amount to its IVAmount_.
            rewriteCR_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.已生效, crNos.get(crNo));
        }

        //触发抛账服务
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        um.addBook(new CRIVAmountBook());
        //累计销项金额
        ARAmountData data = um.add(new ARAmountData());
        data.setCusCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        // Positive amounts add to the customer's AR invoiced total; undo posts the same fields
        // negated.
        data.setIvAmount(cdsTranH.getDouble("Amount_"));
        //累计客户对账单开票金额
        CRIVAmountData crIVData = um.add(new CRIVAmountData());
        crIVData.setObjCode(cdsTranH.getString("ObjCode_"));
        crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
        crIVData.setFinishAmount(cdsTranH.getDouble("Amount_"));
        um.execute();

        //更新发票主档状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        //根据参数修改日期为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //记录日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售发票 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Keeps a statement header's invoice-number list and invoiced total in step with one invoice.
     * The list is comma-terminated: confirming "B" on "A," gives "A,B,", and undo removes "B,".
     * The tax argument is the amount added to IVAmount_, negative on undo. The statement is marked
     * 已开发票 when Amount_ and IVAmount_, read at precision -2, are equal, and 未开发票 otherwise.
     * Example: Amount_ 300 with IVAmount_ 200 plus 100 becomes 已开发票; undo back to 200 returns it
     * to 未开发票.
     */
    private void rewriteCR_H_InvoiceNo(IHandle handle, String crNo, String manageNo, TBStatusEnum status, double tax) throws TBNoNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "crbillh");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", crNo).build();
        query.open();
        // A statement number that no longer has a header throws, which aborts the surrounding
        // status change before commit.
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
        if (query.getDouble("Amount_", -2) == query.getDouble("IVAmount_", -2)) {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.已开发票);
        } else {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.未开发票);
        }

        query.post();
    }

    /**
     * Voids an invoice, given the recycle permission. Already voided or final invoices are
     * refused, so only drafts and invoices sent for approval can be voided. Only the header status
     * changes; statements and books are not touched.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceExecuteException, DataValidateException, TBNoNotFindException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        DataValidateException.stopRun(Lang.as("您没有销售发票作废权限，不允许作废！"), !ps.isRecycle());
        this.openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售发票 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Returns confirmed invoice lines for a statement, each filled with the invoice number of its
     * header when that header is confirmed. CRNo_ may carry a line number after a dash: "CR001-3"
     * filters CRNo_ CR001 and CRIt_ 3, while a value without a dash filters the whole statement.
     */
    public DataSet getIVDetailByCR(IHandle handle, DataRow headIn) throws IOException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_b");
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        String crNo = headIn.getString("CRNo_");
        if (headIn.hasValue("CRNo_")) {
            if (crNo.contains("-")) {
                // With more than one dash, only the first two parts of the split are used.
                String[] split = crNo.split("-");
                where.eq("CRNo_", split[0]);
                where.eq("CRIt_", split[1]);
            } else {
                where.eq("CRNo_", crNo);
            }
        }
        where.eq("Final_", true).build();
        query.openReadonly();
        MysqlQuery queryH = new MysqlQuery(handle);
        // Runs one header query per line. InvoiceNo_ stays unchanged for lines whose header is not
        // in 已生效 status.
        while (query.fetch()) {
            queryH.clear();
            queryH.add("select * from  %s", "t_invoice_h");
            queryH.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", query.getString("TBNo_"))
                    .eq("Status_", TBStatusEnum.已生效).build();
            queryH.openReadonly();
            if (!queryH.eof()) {
                query.setValue("InvoiceNo_", queryH.getString("InvoiceNo_"));
            }
        }
        return query.disableStorage().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "客户代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！"),
    })
    public DataSet selectDetailCR(IHandle handle, DataRow headIn) throws TBNotSupportException, ServiceExecuteException {
        String cusCode = headIn.getString("ObjCode_");
        FastDate tbDateFrom = headIn.getFastDate("TBDate_From");
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");
        DataSet dataOut = new DataSet();
        MysqlQuery dsCR = new MysqlQuery(handle);
        dsCR.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,SrcTB_,b.Remark_,b.ARStatus_,");
        dsCR.add("(b.Amount_-b.IVAmount_) as Amount_,b.IVNo_,b.TaxAmount_,b.ARNo_,ar.TBDate_ as ARDate_");
        dsCR.add("from %s h", "crbillh");
        dsCR.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        dsCR.add("inner join %s ar on b.CorpNo_=ar.CorpNo_ and b.ARNo_=ar.TBNo_", "ARCashH");
        SqlWhere where = dsCR.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("ar.TBDate_", tbDateFrom, tbDateTo);
        where.neq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账)
                .eq("ar.Status_", TBStatusEnum.已生效);
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or().like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.eq("h.CusCode_", cusCode).eq("b.Final_", 1);
        //是否传入合并的账单明细
        if (headIn.hasValue("tbNos")) {
            // tbNos is backtick-separated, for example "CR001`CR002", and limits the result to
            // those statements.
            List<String> tbNos = Arrays.asList(headIn.getString("tbNos").split("`"));
            where.in("h.TBNo_", tbNos);
        }
        where.build();
        dsCR.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        dsCR.add("order by ar.TBDate_,h.TBNo_,b.It_");
        dsCR.openReadonly();
        // Groups source numbers by source type into a quoted, comma-separated list. For example,
        // BC rows with A1 and A2 give "A1","A2", which is spliced into SQL in buildIvSql.
        // distinct() compares whole rows, so a source number used by several statement lines
        // appears more than once.
        Map<String, String> srcNoMap = dsCR.records().stream().distinct()
                .collect(Collectors.groupingBy(item -> item.getString("SrcTB_"), Collectors.mapping(item -> String.format("\"%s\"", quoteText(item.getString("SrcNo_"))), Collectors.joining(","))));

        for (String tb : srcNoMap.keySet()) {
            // Each loader appends rows to dataOut; source types not listed here add no rows.
            switch (TBType.of(tb)) {
                case BC -> this.getARTranB1B(handle, dataOut, dsCR, srcNoMap.get(tb), headIn);
                case BE, AG, AI -> this.getARTranB2B(handle, dataOut, dsCR, srcNoMap.get(tb), tb, headIn);
                case RA, RB -> this.getARAPDeptB(handle, dataOut, dsCR, srcNoMap.get(tb), tb, headIn);
                case TC -> this.getArrangeCarTC(handle, dataOut, dsCR, srcNoMap.get(tb), headIn);
                default -> {
                }
            }
        }

        //剔除已经开票的部分数据
        List<String> list = EntityQuery.findMany(handle, InvoiceEntityH.class, sqlWhere -> sqlWhere.eq("ObjCode_", cusCode)
                .neq("Status_", TBStatusEnum.已作废)
        ).stream().map(InvoiceEntityH::getTBNo_).toList();

        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceEntityB.class, sqlWhere -> {
                sqlWhere.in("TBNo_", list);
            }).forEach(item -> {
                // Matches on statement number and line plus source number and line; locate finds
                // the first such row, so each invoice line removes at most one candidate.
                if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCRNo_(), item.getCRIt_(), item.getSrcNo_(), item.getSrcIt_())) {
                    dataOut.delete();
                }
            });
        }
        dataOut.setSort("TBDate_", "TBNo_", "It_", "SrcNo_", "SrcIt_");
        return dataOut.setState(1);
    }

    /**
     * Escapes a value for use inside a double-quoted SQL string by doubling backslashes and
     * quotes, so a"b becomes a""b. null becomes the empty string.
     */
    private static String quoteText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("\"", "\"\"");
    }

    /**
     * Adds APDeptB lines of the given RA or RB documents that still have an amount to invoice. The
     * remainder is |OriAmount_| - |invoiced|; it is positive for RA and negated for RB. Example:
     * OriAmount_ -500 with -200 invoiced leaves 300, which becomes -300 for RB.
     */
    private void getARAPDeptB(IHandle handle, DataSet dataOut, MysqlQuery dsCR, String tbNos, String tb, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);

        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }
        where.build();
        cdsTmp.openReadonly();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            // Skips lines that are fully invoiced and lines whose document is not on a selected
            // statement; a successful locate leaves dsCR on the matching statement line.
            if (amount <= 0 || !dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            // The statement row is copied second, so TBNo_, It_ and the other shared fields come
            // from the statement. Its source line is aliased SrcIt2_, so it does not overwrite the
            // SrcIt_ set above.
            dataOut.copyRecord(dsCR.current());
            dataOut.setValue("Amount_", TBType.RA.name().equals(tb) ? amount : -amount);
        }
    }

    /**
     * Adds one row per transport document that is on a statement, using route data from a plugin.
     * It returns without rows when the list is empty or no plugin is present. tbNos arrives in the
     * quoted list form, so the quotes are stripped before splitting on commas.
     */
    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, DataRow headIn) {
        //得到数组
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs)) {
            return;
        }
        //获取插件
        Optional<SvrCPInvoiceApply.Plugin_SvrCPInvoiceApply_getArrangeCarTC> getArrangeCarTC =
                PluginFactory.getPlugin(handle, SvrCPInvoiceApply.Plugin_SvrCPInvoiceApply_getArrangeCarTC.class);
        if (getArrangeCarTC.isEmpty()) {
            return;
        }
        //获取运输单详情
        DataSet ds = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);
        for (String tbNo : tbs) {
            // Documents missing from the statement result are skipped; locate otherwise positions
            // dsCR on the line copied below.
            if (!dsCR.locate("SrcNo_", tbNo)) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(dsCR.current());
            //运输类型为整单，所以默认SrcIt为1及唯一商品
            dataOut.setValue("SrcIt_", 1);
            // Route fields are filled only when the plugin returned rows and one matches this
            // document; otherwise the row keeps the statement's values.
            if (!ds.eof() && ds.locate("tb_no_", tbNo)) {
                //仓库地址-装卸货点
                dataOut.setValue("Desc_", ds.getString("load_unload_point_"));
                //数量单位
                dataOut.setValue("Unit_", ds.getString("unit_"));
                //数量
                dataOut.setValue("Num_", ds.getDouble("num_"));
                //原币单价
                dataOut.setValue("OriUP_", ds.getDouble("cargo_price_"));
            }
            //品名前加上物流运单标识
            String subject = dataOut.getString("Subject_");
            // Prefixes the statement subject with a logistics-waybill label, so such rows are
            // recognisable on the invoice.
            dataOut.setValue("Subject_", String.format(Lang.as("单据：物流运单；%s"), subject));
        }
    }

    /**
     * Adds TranB2B lines of retail (BE), sales-return (AG) or retail-return (AI) documents that
     * still have an amount to invoice. Each row gets a fixed subject; the amount is positive for
     * BE and negative for the returns. The remainder uses absolute values, as in getARAPDeptB.
     */
    private void getARTranB2B(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, String tb, DataRow headIn) throws TBNotSupportException {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranB2B");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);

        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }
        where.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0 || !dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            //来源单号
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            //来源行号
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCR.current());
            if (dsCR.getInt("SrcIt2_") != 0) {
                if (!dsCR.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    dataOut.delete();
                    continue;
                }
                dataOut.setValue("It_", dsCR.getInt("It_"));
                dataOut.setValue("Remark_", dsCR.getString("Remark_"));
            }
            switch (TBType.of(tb)) {
                case BE -> {
                    dataOut.setValue("Subject_", Lang.as("商品零售"));
                    dataOut.setValue("Amount_", amount);
                }
                case AG -> {
                    dataOut.setValue("Subject_", Lang.as("商品销售退货"));
                    dataOut.setValue("Amount_", -amount);
                }
                case AI -> {
                    dataOut.setValue("Subject_", Lang.as("商品零售退货"));
                    dataOut.setValue("Amount_", -amount);
                }
                // Any other type throws TBNotSupportException; the caller only routes BE, AG and
                // AI here.
                default ->
                        throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Adds TranB1B sales lines (BC) with a remaining amount of OriAmount_ minus invoiced, without
     * absolute values. Lines carrying an AdjustNo_ are folded into an already appended row with
     * the same source number and part code instead of forming their own row.
     */
    private void getARTranB1B(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_,v.SrcIt_");
        cdsTmp.add("from %s b", "TranB1B");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);

        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }
        where.build();

        cdsTmp.openReadonly();
        MysqlQuery ds = new MysqlQuery(handle);
        // Holds the invoiced sums per source line without the source-table join, so a whole
        // document's invoiced amount can be found by SrcNo_ below.
        ds.add(ivSql).openReadonly();
        while (cdsTmp.fetch()) {
            // The fold applies only when a row for the same document and part was appended earlier
            // in this loop. Example: a row of 100 plus an adjustment of -20 becomes 80.
            if (cdsTmp.current().hasValue("AdjustNo_") && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + cdsTmp.getDouble("OriAmount_"));
                continue;
            }

            if (dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                double amount = cdsTmp.getDouble("OriAmount_") - cdsTmp.getDouble("IVAmount_");
                // Besides fully invoiced lines, this skips a line that has no invoice of its own
                // when the first invoiced group found for its document equals the line's amount.
                // Example: line OriAmount_ 200 and a document-level invoice sum of 200 skips the
                // line.
                if (amount <= 0 || (Utils.isEmpty(cdsTmp.getString("SrcIt_")) && cdsTmp.getDouble("IVAmount_") == 0
                        && ds.locate("SrcNo_", cdsTmp.getString("TBNo_"))
                        && cdsTmp.getDouble("OriAmount_") == ds.getDouble("IVAmount_"))) {
                    continue;
                }
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                // Here the statement row is copied after the source row and before SrcNo_/SrcIt_,
                // and Amount_ is overwritten below, so the statement's remaining amount does not
                // survive.
                dataOut.copyRecord(dsCR.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                // Same line-level rule as in getARTranB2B: with a nonzero SrcIt2_, only source
                // lines named by a statement line are kept.
                if (dsCR.getInt("SrcIt2_") != 0) {
                    if (!dsCR.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                        dataOut.delete();
                        continue;
                    }
                    dataOut.setValue("It_", dsCR.getInt("It_"));
                    dataOut.setValue("Remark_", dsCR.getString("Remark_"));
                }
                dataOut.setValue("Amount_", amount);
                dataOut.setValue("Subject_", Lang.as("商品销售"));
            }
        }
    }

    /**
     * 构建发票的SQL语句
     *
     * @param corpNo： 帐套号
     * @param tbNos：  来源单号
     * @return SQL文本
     */
    private String buildIvSql(String corpNo, String tbNos) {
        // Sums confirmed invoice line amounts per source document and line, for the corp and the
        // already quoted list of numbers; the callers left-join this result as v.
        SqlText ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,sum(Amount_) as IVAmount_ from %s", "t_invoice_b");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", quoteText(corpNo), tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");
        return ivSql.text();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCR(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        DataValidateException.stopRun(Lang.as("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！"), DitengCommon.isServiceCenter(handle));

        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceEntityH> head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            EntityMany<InvoiceEntityB> body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
            DataSet dsB = body.dataSet();
            double tax = 0;
            // The header's tax rate splits each gross amount, the same way importCR does.
            double taxRate = head.get().getTaxRate_();
            // 将取得的应收帐款，写入到销项单身内
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            data.first();
            while (data.fetch()) {
                // 同一张应收账单的同一项目只能开一次票
                if (!dsB.locate("CRNo_;CRIt_;SrcNo_;SrcIt_", data.getString("TBNo_"), data.getInt("It_"),
                        data.getString("SrcNo_"), data.getString("SrcIt_"))) {
                    body.insert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(body.size() + 1);
                        item.setSrcNo_(data.getString("SrcNo_"));
                        item.setSrcTB_(data.getString("SrcTB_"));
                        item.setSrcIt_(data.getInt("SrcIt_"));
                        item.setRemark_(data.getString("Remark_"));
                        item.setAmount_(data.getDouble("Amount_"));
                        item.setCRNo_(data.getString("TBNo_"));
                        item.setCRIt_(data.getInt("It_"));
                        item.setFinal_(false);
                        item.setTax_(Utils.roundTo(data.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));
                        // A row without PartCode_ becomes a service-type line with an empty part
                        // code; with a part code it becomes a goods-type line.
                        if (Utils.isEmpty(data.getString("PartCode_"))) {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.服务型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            //商品零售明细没有
                            item.setPartCode_("");
                            item.setDesc_(data.getString("Desc_"));
                        } else {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.商品型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setDesc_(data.getString("Desc_"));
                            item.setPartCode_(data.getString("PartCode_"));
                        }

                        item.setUnit_(data.getString("Unit_"));
                        item.setSpec_(data.getString("Spec_"));

                        item.setTag1_(data.getString("Tag1_"));
                        item.setTag2_(data.getString("Tag2_"));
                        item.setTag3_(data.getString("Tag3_"));
                    });

                    // Reads Tax_ from dsB's current row right after the insert to add it to the
                    // running tax.
                    tax += dsB.getDouble("Tax_");
                }
            }
            double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
            // The copy exists because a lambda may only capture effectively final locals, and tax
            // changes inside the loop.
            double tmp = tax;
            head.update(item -> {
                item.setAmount_(amount);
                item.setTax_(item.getTax_() + tmp);
            });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbNo");
        EntityOne<InvoiceEntityH> head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
        EntityMany<InvoiceEntityB> body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

        List<InvoiceEntityB> invoices = new ArrayList<>();
        double taxRate = head.get().getTaxRate_();
        while (dataIn.fetch()) {
            InvoiceEntityB invoice = new InvoiceEntityB();
            invoice.setTBNo_(tbNo);
            invoice.setIt_(body.size() + 1);
            invoice.setSubject_(dataIn.getString("Subject_"));
            invoice.setUnit_(dataIn.getString("Unit_"));
            invoice.setAmount_(dataIn.getDouble("Amount_"));
            invoice.setNum_(dataIn.getDouble("Num_"));
            // A zero quantity gives a unit price of 0 instead of dividing by zero.
            invoice.setOriUP_(dataIn.getDouble("Num_") == 0 ? 0 : dataIn.getDouble("Amount_") / dataIn.getDouble("Num_"));
            invoice.setTax_(Utils.roundTo(dataIn.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));

            invoices.add(invoice);
        }
        body.insert(invoices);
        // Unlike importCR and importDetailCR, both totals are rebuilt here from every line, so the
        // header tax does not depend on its earlier value.
        double amount = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        double tax = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Tax_")).sum();
        head.update(item -> {
            item.setAmount_(amount);
            item.setTax_(tax);
        });

        return new DataSet().setOk();
    }

}

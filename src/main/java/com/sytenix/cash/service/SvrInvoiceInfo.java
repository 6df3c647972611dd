/*
 * Manages invoice documents, each a header row in t_invoice_h with numbered body lines: it
 * searches, creates, loads and edits them, adds lines, and builds a monthly output-versus-input
 * summary. The header's Amount_ and Tax_ are running totals of its lines, which modify, appendBody
 * and createVRVP each keep in step as lines change. A header in status 已生效 blocks modify and
 * appendBody, while updateFlowH_B returns any other document to 未生效 after updating its workflow.
 * createVPList checks each invoice application, builds a VP invoice for it through createVRVP, and
 * writes the new number back onto the application.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.InvoiceApplyHEntity;
import com.sytenix.accounting.entity.InvoiceEntityB;
import com.sytenix.accounting.entity.InvoiceEntityH;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;

/**
 * Spring singleton whose only state is the two injected caches used by download to fill in display
 * names.
 */
@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-04")
public class SvrInvoiceInfo implements IService {
    /**
     * Supplies the company short name that download shows as CorpName_.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns the user codes in UpdateUser_ and AppUser_ into display names for download.
     */
    @Autowired
    private UserList userList;

    /**
     * Headers are always limited to the caller's company. Every other filter is added only when
     * its key in headIn has a value, and SaleCode_ and BuyCode_ both match ObjCode_, so giving
     * both requires the two codes to be equal.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException, ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,TB_,Tax_");
        query.add("from %s", "t_invoice_h");
        // addWhere binds the query to headIn, so the single-argument eq calls below compare TBNo_
        // and InvoiceNo_ against headIn's values for those keys.
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("TBNo_").eq("InvoiceNo_");
        if (headIn.hasValue("TB_"))
            where.eq("TB_", headIn.getString("TB_"));
        if (headIn.hasValue("SaleCode_"))
            where.eq("ObjCode_", headIn.getString("SaleCode_"));
        if (headIn.hasValue("BuyCode_"))
            where.eq("ObjCode_", headIn.getString("BuyCode_"));
        if (headIn.hasValue("Status_")) {
            // Status_ of -2 means "everything except voided": getInt gives -2, which is below the
            // 未生效 ordinal, so the else branch adds Status_ <> 已作废. Any other value below that
            // ordinal adds no status filter.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else {
                if ("-2".equals(headIn.getString("Status_")))
                    where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // The search text is matched anywhere in Remark_, IFNo_ or ManageNo_, with the three likes
        // OR-ed together and AND-ed onto the other filters.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();
        while (query.fetch()) {
            // Only documents in 已送签 get CheckRecord, the workflow audit trail with <br> turned
            // into &nbsp;. A failed call throws and ends the search.
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", query.getString("TBNo_"))).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return query.setState(1);
    }

    @DataValidate(value = "ObjName_", message = "对象简称不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // The number is taken before the existence check, so a clash with a stored header stops
        // the insert with a WorkingException instead of overwriting that header.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
        // 插入开票表头内容
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_h");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.open();
        if (!query.eof())
            throw new WorkingException(String.format(Lang.as("发票 %s 已存在，请重新新增！"), tbNo));
        query.append();

        // Only these fields come from the caller. Amount_ and Tax_ are not set here and stay unset
        // until lines are added through appendBody or modify.
        String[] feilds = new String[]{"ObjCode_", "ObjName_", "TaxRate_", "Remark_", "InvoiceNo_", "TB_", "IFNo_"};
        query.current().copyValues(headIn, feilds);
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TBDate_", new FastDate());
        query.setValue("TBNo_", tbNo);
        query.setValue("CorpNo_", handle.getCorpNo());
        // Every new header starts as 未生效 and not final, with the creating user recorded as both
        // updater and applicant.
        query.setValue("Status_", TBStatusEnum.未生效);
        query.setValue("Final_", false);
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("AppUser_", handle.getUserCode());
        query.post();
        // 返回结果
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException {
        String tbNo = headIn.getString("TBNo_");
        // disableStorage is applied before ObjName_, CorpName_, UpdateName_ and AppName_ are set
        // on this row, since those are display values for the reply.
        DataRow head = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage().current();

        DataSet dataOut = EntityMany.open(handle, InvoiceEntityB.class, tbNo).dataSet().disableStorage();
        // A CP header names a customer in ObjCode_, and any other type names a supplier, which
        // decides where a missing name is looked up.
        boolean isCP = TBType.CP.name().equals(head.getString("TB_"));

        // 未保存对象名称时，按客户或供应商代码补全
        if (!head.hasValue("ObjName_")) {
            String objName = "";
            if (isCP) {
                var cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
                // The code is passed as the fallback argument of getOrDefault, so the lookup can
                // still give a value when ObjCode_ is not in the customer batch.
                objName = cl.getOrDefault(CusInfoEntity::getName_, head.getString("ObjCode_"));
            } else {
                var sl = EntityQuery.findBatch(handle, SupInfoEntity.class);
                objName = sl.getOrDefault(SupInfoEntity::getName_, head.getString("ObjCode_"));
            }
            head.setValue("ObjName_", objName);
        }

        var shortName = ourInfoList.getShortName(handle.getCorpNo());
        head.setValue("CorpName_", shortName);

        head.setValue("UpdateName_", userList.getName(head.getString("UpdateUser_")));

        head.setValue("AppName_", userList.getName(head.getString("AppUser_")));

        dataOut.head().copyValues(head);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        // 取出表头数据，准备更新至 h 单据
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        var entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var h = entityH.get();

        var entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));
        }

        // 补充表头数据
        DataRow row = new DataRow();
        // Only headIn values whose names are header fields are copied, and h is rebuilt from them,
        // so the Amount_ and Tax_ the caller sends are overwritten below by the line totals.
        row.copyValues(headIn, entityH.current().fields());
        h = row.asEntity(InvoiceEntityH.class);

        // 删除不存在的 b 单据
        entityB.deleteIf((item) -> !dataIn.locate("It_", item.getIt_()));

        // A two-slot array lets the lambda add up totals, because a captured local variable must
        // be effectively final. Slot 0 holds amount and slot 1 holds tax; lines of 100/13 and
        // 50/6.5 give a header Amount_ of 150 and Tax_ of 19.5.
        double[] amounts = new double[]{0, 0};
        // 更新已存在的 b 单据
        entityB.updateAll((item) -> {
            // locate moves dataIn's cursor onto the matching row, which the reads below depend on.
            // Every line left after deleteIf has a match here.
            if (dataIn.locate("It_", item.getIt_())) {
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setTax_(dataIn.getDouble("Tax_"));
                item.setNum_(dataIn.getDouble("Num_"));
                // It_ is reset from findRecNo after deletions, so the stored line numbers follow
                // each line's record position.
                item.setIt_(item.findRecNo());
            }
            amounts[0] += item.getAmount_();
            amounts[1] += item.getTax_();
        });

        h.setAmount_(amounts[0]);
        h.setTax_(amounts[1]);
        entityH.post(h);

        DataSet dataOut = entityB.dataSet().disableStorage();
        dataOut.head().copyValues(entityH.current());
        return dataOut.setState(1);
    }


    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet appendBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        //更新主表
        String tbNo = headIn.getString("TBNo_");
        var entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var h = entityH.get();
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new WorkingException(Lang.as("已生效的单据不可以进行修改新增！"));
        }

        // 插入表身
        var entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        var b = entityB.newEntity();
        b.setTBNo_(tbNo);
        b.setIt_(entityB.size() + 1);
        // The source link is copied only when SrcNo_ is given, and CPIt_ and CPNo_ are stored in
        // the CR fields.
        if (headIn.hasValue("SrcNo_")) {
            b.setSrcNo_(headIn.getString("SrcNo_"));
            b.setCRIt_(headIn.getInt("CPIt_"));
            b.setCRNo_(headIn.getString("CPNo_"));
        }
        b.setOriUP_(headIn.getDouble("OriUP_"));
        b.setNum_(headIn.getDouble("Num_"));
        b.setAmount_(b.getNum_() * b.getOriUP_());
        b.setSubject_(headIn.getString("Subject_"));
        b.setRemark_(headIn.getString("Remark_"));
        // The amount is treated as tax-inclusive and its tax part is rounded to two decimals: 113
        // at rate 0.13 gives 113 / 1.13 × 0.13 = 13.00.
        double tax = Utils.roundTo(b.getAmount_() / (1 + h.getTaxRate_()) * h.getTaxRate_(), -2);
        b.setTax_(tax);
        b.post();

        //更新主档金额
        h.setAmount_(h.getAmount_() + b.getAmount_());
        h.setTax_(h.getTax_() + b.getTax_());
        h.post();
        return new DataSet().setState(1);
    }

    /**
     * Builds three rows for effective (已生效) invoices in a year-month range: VR totals as 销项, VP
     * totals as 进项, and their difference as 差值. Other TB_ groups are read but not shown.
     */
    public DataSet searchCheck(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TB_,sum(Amount_) as Amount_,sum(Tax_) as Tax_ from %s", "t_invoice_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("date_format(TBDate_, \"%Y%m\")", headIn.getString("YMFrom"), headIn.getString("YMTo"));
        where.eq("Status_", TBStatusEnum.已生效);
        where.build();
        query.add("group by TB_").openReadonly();
        DataSet dataOut = new DataSet();
        DataRow differ = new DataRow();
        differ.setValue("TB_", Lang.as("差值"));
        dataOut.append().setValue("TB_", Lang.as("销项"));
        // A type with no rows in the range leaves its summary row without amounts. The difference
        // is VR minus VP, so 1000 and 600 give 400.
        if (query.locate("TB_", TBType.VR.name())) {
            dataOut.setValue("Amount_", query.getDouble("Amount_"));
            dataOut.setValue("Tax_", query.getDouble("Tax_"));
            differ.setValue("Amount_", query.getDouble("Amount_"));
            differ.setValue("Tax_", query.getDouble("Tax_"));
        }
        dataOut.append().setValue("TB_", Lang.as("进项"));
        if (query.locate("TB_", TBType.VP.name())) {
            dataOut.setValue("Amount_", query.getDouble("Amount_"));
            dataOut.setValue("Tax_", query.getDouble("Tax_"));
            differ.setValue("Amount_", differ.getDouble("Amount_") - query.getDouble("Amount_"));
            differ.setValue("Tax_", differ.getDouble("Tax_") - query.getDouble("Tax_"));
        }

        dataOut.append().copyRecord(differ);
        return dataOut.setState(1).disableStorage();
    }

    /**
     * Sends the workflow update for the document first, then returns a header that is not 已生效 to
     * 未生效, and for VR invoices also sets the linked application back to 已接收.
     */
    public DataSet updateFlowH_B(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException, ServiceExecuteException {
        var headIn = dataIn.head();
        var tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // This call runs before the header is loaded or its status checked, and no transaction is
        // opened in this method.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        //主档撤销至未生效
        var entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var h = entityH.get();
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        h.setStatus_(TBStatusEnum.未生效);
        entityH.post(h);

        //更新发票申请单的关联状态
        if (h.getTB_().equals(TBType.VR.name())) {
            DataRow in = DataRow.of(
                    "IVNo_", tbNo,
                    "ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.已接收
            );
            // A failure in the application service throws here; the header has already been posted
            // as 未生效 by then.
            FinanceServices.SvrCRInvoiceApply.updateApplyStatus.callLocal(handle, in).isOkElseThrow();
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates one header of the requested type with a new IV number, writes one line per dataIn
     * row, and totals them into the header, all in a single transaction; an exception before
     * commit skips the commit.
     */
    public DataSet createVRVP(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        try (Transaction tx = new Transaction(handle)) {

            // 写入表头
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
            TBType tb = TBType.of(head.getString("TB_"));

            var entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            // The number was just generated, so this inserts a fresh header whose totals start at
            // 0 and are built up from the lines in the loop.
            entityH.orElseInsert((item) -> {
                item.setTBDate_(new FastDate());
                item.setTB_(tb.name());
                item.setTBNo_(tbNo);
                item.setObjCode_(head.getString("ObjCode_"));
                item.setObjName_(head.getString("ObjName_"));
                item.setInvoiceNo_(head.getString("InvoiceNo_"));
                item.setAmount_(0);
                item.setStatus_(TBStatusEnum.未生效);
                item.setFinal_(false);
                item.setRemark_(head.getString("Remark_"));
                item.setTax_(0);
                item.setTaxRate_(head.getDouble("TaxRate_"));
                item.setIFNo_(head.getString("IFNo_"));
            });
            var h = entityH.get();
            var entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
            while (dataIn.fetch()) {
                var b = entityB.newEntity();
                b.setPartCode_(dataIn.getString("PartCode_"));
                b.setDesc_(dataIn.getString("Desc_"));
                b.setSpec_(dataIn.getString("Spec_"));

                b.setTBNo_(tbNo);
                // Line numbers are taken from the input as they are, not renumbered.
                b.setIt_(dataIn.getInt("It_"));
                b.setAmount_(dataIn.getDouble("Amount_"));
                b.setSubject_(dataIn.getString("Subject_"));
                b.setRemark_(dataIn.getString("Remark_"));
                b.setNum_(dataIn.getDouble("Num_"));
                b.setOriUP_(dataIn.getDouble("OriUP_"));
                b.setUnit_(dataIn.getString("Unit_"));

                b.setSrcTB_(dataIn.getString("SrcTB_"));
                b.setSrcNo_(dataIn.getString("SrcNo_"));
                b.setSrcIt_(dataIn.getInt("SrcIt_"));

                // VP lines take their counterpart link from CPNo_/CPIt_, while every other type
                // reads CRNo_/CRIt_, though both are stored in the same CR fields.
                if (tb == TBType.VP) {
                    b.setCRNo_(dataIn.getString("CPNo_"));
                    b.setCRIt_(dataIn.getInt("CPIt_"));
                } else {
                    b.setCRNo_(dataIn.getString("CRNo_"));
                    b.setCRIt_(dataIn.getInt("CRIt_"));
                }

                double tax = 0;
                // A supplied Tax_ is used as is; otherwise it is worked out from the tax-inclusive
                // amount with the header rate, as in appendBody.
                if (dataIn.current().hasValue("Tax_")) {
                    tax = dataIn.getDouble("Tax_");
                } else {
                    tax = Utils.roundTo(b.getAmount_() / (1 + h.getTaxRate_()) * h.getTaxRate_(), -2);
                }

                b.setTax_(tax);
                entityB.post(b);
                h.setAmount_(h.getAmount_() + b.getAmount_());
                h.setTax_(h.getTax_() + b.getTax_());
            }
            // The header is posted once, after the loop, so its totals already include every line.
            entityH.post(h);
            tx.commit();

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            return dataOut.setState(1);
        }
    }

    /**
     * dataIn rows carry application numbers. Each one becomes a VP invoice, and all of them share
     * one transaction, so a failed check on any row throws before the commit.
     */
    public DataSet createVPList(IHandle handle, DataSet dataIn) throws DataValidateException {
        var dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 生成开票，返回 TBNo_；同时把发票单号回写到申请单
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");

                // 查找申请单
                var svr = FinanceServices.SvrCPInvoiceApply.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
                // stopRun throws a DataValidateException with the message when its condition is
                // true, which stops the whole batch.
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet ds = svr.dataOut();
                DataValidateException.stopRun(String.format(Lang.as("发票申请单 %s 未生效，请重新选择！"), tbNo)
                        , ds.head().getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                DataValidateException.stopRun(String.format(Lang.as("发票申请单 %s 还未开票，请重新选择！"), tbNo)
                        , ds.head().getInt("ApplyStatus_") != InvoiceApplyHEntity.ApplyStatus.已开票.ordinal());
                // An application that already has IVNo_ was registered before, so this check
                // blocks a second VP for it.
                DataValidateException.stopRun(String.format(Lang.as("发票申请单 %s 已登记过进行发票，请勿重复登记！"), tbNo)
                        , !Utils.isEmpty(ds.head().getString("IVNo_")));

                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(ds.head(), new String[]{"ObjCode_", "ObjName_", "TaxRate_", "Remark_", "InvoiceNo_"});
                dataSet.head().setValue("TB_", TBType.VP.name())
                        .setValue("IFNo_", tbNo);
                // The application's lines become the body rows that createVRVP reads, including
                // the CPNo_/CPIt_ it uses for VP links.
                dataSet.appendDataSet(ds);
                String vpNo = createVRVP(handle, dataSet).head().getString("TBNo_");
                dataOut.append().setValue("TBNo_", vpNo);

                // Writing the new VP number into IVNo_ is what makes the duplicate check above
                // fail for this application on any later call.
                EntityOne<InvoiceApplyHEntity> open = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo);
                open.update((item) -> {
                    item.setIVNo_(vpNo);
                });
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }
}

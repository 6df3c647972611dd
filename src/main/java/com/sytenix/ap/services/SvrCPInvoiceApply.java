/*
 * Manages invoice applications raised against supplier reconciliation (CP) bills. It creates,
 * lists, edits and fills application headers and detail lines, then moves them between draft,
 * effective and voided states. Detail lines come from CP bill lines (selectCP with importCP, or
 * createByCP) or from the source-document lines behind them (selectDetail with importDetailCP).
 * The per-type helpers subtract amounts already claimed by finalized application lines, using
 * buildIvSql. Confirming checks that the bills' lines are settled and, when the platform plugin
 * allows, creates a matching application in the supplier's linked account and messages a supplier
 * user; revoking calls back to that account. The supplier side reports its result through
 * updateApplyStatus, and writes run inside a Transaction that is committed only at the end of each
 * method.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.accounting.entity.InvoiceApplyBEntity;
import com.sytenix.accounting.entity.InvoiceApplyHEntity;
import com.sytenix.accounting.entity.InvoiceEntityB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.my.utils.sender.MVSubscribeSender;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives each injection or lookup a fresh instance; apart from the two injected
 * lists the class keeps no state between calls.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-29")
public class SvrCPInvoiceApply implements IService {
    /**
     * Used only by getSupUserCode, to read the phone number of the supplier's account.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Resolves user codes to display names for download.
     */
    @Autowired
    private UserList userList;

    //========================================查询，开票申请管理===============
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        // The single-argument eq calls take their values from headIn through setDataRow. Every
        // search is limited to the caller's account and to headers whose TB_ is CP, which is the
        // value append and createByCP write.
        SqlWhere where = SqlWhere.create(handle, InvoiceApplyHEntity.class)
                .setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        // 单据日期范围
        where
                .between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("TBNo_")
                .eq("TB_", TBType.CP.name())
                .eq("ObjCode_")
                .eq("InvoiceNo_");
        // 状态查询
        if (headIn.hasValue("ApplyStatus_"))
            where.eq("ApplyStatus_", headIn.getInt("ApplyStatus_"));
        // A Status_ at or above the 未生效 ordinal filters on that exact status. The string -2
        // instead lists every status except voided, and any other lower value adds no status
        // condition.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // The three LIKE conditions are OR-ed inside one AND group, so a row is kept when the text
        // matches its remark, its manage number or its invoice number.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IVNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        EntityMany<InvoiceApplyHEntity> entityH = EntityMany.open(handle, InvoiceApplyHEntity.class, where.build());
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // disableStorage lets ObjName_ be filled in for display without the value being written
        // back to the table.
        var ds = entityH.dataSet().disableStorage();
        while (ds.fetch()) {
            // Looks up the supplier name for each row's ObjCode_ through the batch cache.
            ds.setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getName_, ds.getString("ObjCode_")));
        }
        // State 1 marks success for the caller; every public method here returns its result this
        // way.
        return ds.setState(1);
    }

    //===================================新增，开票申请管理===============
    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, SupNotFindException {
        // Creates an empty draft header for the supplier in ObjCode_ and returns its new number in
        // the result head. Lines are added later by importCP or importDetailCP.
        String supCode = headIn.getString("ObjCode_");

        EntityOne<SupInfoEntity> supOne = EntityOne.open(handle, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode));
        // The number is generated for the EL type, while the header records TB_ as CP.
        // isPresentThrow stops the insert if a header with that number already exists.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.EL);
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("单据 %s 已存在，请重新新增！"), tbNo)));
        double supTaxRate = supOne.get().getTaxRate_();
        double taxRate;
        // Supplier rates of 1 or more are read as percentages and scaled to a fraction rounded to
        // four decimals, so 13 becomes 0.13. Fractions above zero are kept, and zero or negative
        // rates become 0.
        if (supTaxRate >= 1)
            taxRate = Utils.roundTo(supTaxRate / 100, -4);
        else if (supTaxRate > 0)
            taxRate = supTaxRate;
        else
            taxRate = 0;
        // Amount and tax start at zero and are filled in later as lines are imported.
        entityH.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setObjCode_(supCode);
            item.setAmount_(0.00);
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            item.setTaxRate_(taxRate);
            item.setTax_(0.00);
            item.setTB_(TBType.CP.name());
            item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
        });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    //=========================================修改-查询，开票申请管理===============
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // Returns the detail lines as the dataset body, with the header copied into its head. The
        // head also gets display names for the supplier, the last updater and the applicant. Both
        // datasets are detached from storage, so these added fields are not saved.
        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataRow head = entityH.dataSet().disableStorage().current();
        var dataOut = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        head.setValue("ObjName_", cl.getOrDefault(SupInfoEntity::getName_, head.getString("ObjCode_")));
        head.setValue("UpdateName_", userList.getName(head.getString("UpdateUser_")));
        head.setValue("AppName_", userList.getName(head.getString("AppUser_")));
        dataOut.head().copyValues(head);
        return dataOut.setState(1).disableStorage();
    }

    /**
     * Saves header fields and the lines sent in dataIn, matched by It_, and recomputes header
     * Amount_ and Tax_ from the lines that remain. Effective applications are refused.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // Everything below runs in one transaction, so an exception before commit leaves both
        // header and line changes unsaved.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            if (h.getStatus_() == TBStatusEnum.已生效)
                throw new WorkingException(Lang.as("已确认的单据不可以进行修改保存！"));
            // 表头信息
            if (headIn.hasValue("TBDate_"))
                h.setTBDate_(headIn.getFastDate("TBDate_"));
            // ManageNo_, Remark_ and InvoiceNo_ are overwritten even when headIn lacks them,
            // whereas TBDate_ changes only when it is given.
            h.setManageNo_(headIn.getString("ManageNo_"));
            h.setRemark_(headIn.getString("Remark_"));
            h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
            // 表体信息

            entityB.deleteIf(item -> {  // 本表存在，DataIn中无此数据，进行删除
                // Each stored line whose It_ is not among the dataIn rows is deleted, so the
                // client must send every line it wants to keep.
                return !dataIn.locate("It_", item.getIt_());
            });
            // 更新明细，并汇总金额与税额
            var total = new double[]{0, 0};
            entityB.updateAll(item -> {
                // locate moves dataIn's cursor to the matching row, so the getters that follow
                // read that row's values.
                if (dataIn.locate("It_", item.getIt_())) {
                    item.setAmount_(dataIn.getDouble("Amount_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setSubject_(dataIn.getString("Subject_"));
                    item.setTax_(dataIn.getDouble("Tax_"));
                    item.setIt_(item.findRecNo()); // 将 It_ 设置为记录序号
                }
                // The totals take in every remaining line.
                total[0] += item.getAmount_();
                total[1] += item.getTax_();
            });

            h.setAmount_(total[0]);
            h.setTax_(total[1]);
            entityH.post(h);
            DataSet dataOut = entityB.dataSet().disableStorage();
            // The output carries the updated lines and, in its head, the saved header values.
            dataOut.head().copyValues(entityH.current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Lists the supplier's finalized CP bill lines dated up to TBDate_To that still have an
     * uninvoiced remainder and are not claimed by a live application. It then drops the lines
     * already held in application IFNo_.
     */
    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("ObjCode_");
        String ifNo = headIn.getString("IFNo_");
        // 拼入SQL前转义
        String safeSupCode = supCode.replace("\\", "\\\\").replace("'", "''");
        // 查询账单信息
        MysqlQuery query = new MysqlQuery(handle);
        // Amount_ is returned as the bill line's remainder, Amount_ minus IVAmount_; a line of 500
        // with 200 already invoiced offers 300.
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        // The WHERE clause built from this object must be appended before the raw fragments below,
        // which begin with "and" and extend it.
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .lte("h.TBDate_", headIn.getFastDate("TBDate_To"))
                .eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);
        where.build();
        // Excludes bill lines already referenced through CPNo_ and CPIt_ by any application of
        // this supplier that is neither voided nor rejected. A rejected application therefore
        // frees its lines for a new request.
        query.add("and not exists(select ih.TBNo_ from %s ih", "t_invoice_applyh");
        query.add("inner join %s ib on ih.CorpNo_=ib.CorpNo_ and ih.TBNo_=ib.TBNo_", "t_invoice_applyb");
        query.add("where ih.CorpNo_='%s' and ih.ObjCode_='%s' and ih.Status_<>%s",
                handle.getCorpNo(), safeSupCode, TBStatusEnum.已作废.ordinal());
        query.add("and ApplyStatus_<>%s and ib.CPNo_=b.TBNo_ and ib.CPIt_=b.It_)",
                InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal());
        // Fully invoiced lines, where IVAmount_ has reached Amount_, are left out.
        query.add("and b.IVAmount_<b.Amount_");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();

        // Lines already held in IFNo_ are deleted from the result. locate finds the first row with
        // the same bill number and line, so each stored line removes at most one row.
        EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, ifNo);
        entityB.forEach(item -> {
            if (query.locate("TBNo_;It_", item.getCPNo_(), item.getCPIt_())) {
                query.delete();
            }
        });
        return query.setState(1);
    }

    /**
     * Breaks the supplier's bill lines down to the source-document lines behind them, for an AP
     * payment date range. Source numbers are grouped by document type, and one helper per type
     * appends rows to dataOut. Source lines already referenced by a non-voided application of this
     * supplier are removed at the end.
     */
    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！")
    })
    public DataSet selectDetail(IHandle handle, DataRow headIn) throws TBNotSupportException {
        String supCode = headIn.getString("ObjCode_");
        DataSet dataOut = new DataSet();
        // 查询账单信息
        var query = new MysqlQuery(handle);
        // SrcIt_ is read under the alias SrcIt2_. When the helpers copy a bill row over an output
        // row, this keeps the source line number they have set in SrcIt_ from being overwritten.
        query.add("select h.TBNo_,ap.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_,b.SrcTB_,b.SrcTB_ as TB_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        // Bill lines are joined to their AP payment header through APNo_. The date range and the
        // 已生效 status filter apply to that payment, not to the bill.
        query.add("inner join %s ap on b.CorpNo_=ap.CorpNo_ and b.APNo_=ap.TBNo_", "apcashh");
        var where = query.addWhere();
        where
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("ap.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);
        where.eq("ap.Status_", TBStatusEnum.已生效);
        // The search text matches either the bill number or the source number.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.neq("APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        where.build();
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)"); // 已开票金额须小于对账金额
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        var dsCP = query.openReadonly();
        // 按来源单别获取各来源单据的明细
        Map<String, String> srcNoMap = query.records()
                .stream().distinct().collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                        Collectors.mapping(item -> String.format("\"%s\"", item.getString("SrcNo_")), Collectors.joining(","))));
        // srcNoMap maps each source type to a comma-joined list of double-quoted numbers, such as
        // AA to "A1","A2", which is the form buildIvSql splices into its IN list. Types without a
        // case here produce no detail rows, and neither does TC when its plugin is absent.
        for (String tb : srcNoMap.keySet()) {
            switch (TBType.of(tb)) {
                case PA, PB -> getPAPBDeptB(handle, dataOut, dsCP, srcNoMap.get(tb), tb);
                case AF -> getAPWareAFB(handle, dataOut, dsCP, srcNoMap.get(tb));
                case AA, AB, BG -> getAPTranA2B(handle, dataOut, dsCP, srcNoMap.get(tb), tb);
                case AU -> getAPChargeB(handle, dataOut, dsCP, srcNoMap.get(tb));
                case TC -> getArrangeCarTC(handle, dataOut, dsCP, srcNoMap.get(tb));
            }
        }
        // 剔除已开票的数据
        List<String> list = EntityQuery.findMany(handle, InvoiceApplyHEntity.class, sqlWhere -> sqlWhere.eq("ObjCode_", supCode).neq("Status_", TBStatusEnum.已作废))
                .stream().map(InvoiceApplyHEntity::getTBNo_).toList();
        // Applications are matched only by supplier and non-voided status, so lines held by a
        // rejected application are removed too, unlike in selectCP.
        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceApplyBEntity.class, sqlWhere -> sqlWhere.in("TBNo_", list)).forEach(item -> {
                // A row is removed only when the bill number, bill line, source number and source
                // line all match a stored application line.
                if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCPNo_(), item.getCPIt_(), item.getSrcNo_(), item.getSrcIt_())) {
                    dataOut.delete();
                }
            });
        }
        return dataOut.setState(1);
    }

    /**
     * Appends office-supply receipt lines (type AU) that still have an uninvoiced amount and are
     * cited by a bill row in dsCP. Each output row is the source line overlaid by that bill row,
     * with a fixed goods-receipt subject.
     */
    private void getAPChargeB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,src.It_,c.WareName_ as Desc_,WareSpec_ as Spec_,src.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("OriAmount_,v.IVAmount_ from %s src", "t_office_supply_b");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.ClassCode_=c.ClassCode_", "t_office_supply_class");
        var ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        // IVAmount_ is the total already claimed for each source line by finalized application
        // lines; lines never claimed get no value from the left join.
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            // The remainder compares absolute values, so a return line of -50 with -20 claimed
            // still leaves 30. Zero or negative remainders are skipped.
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            // A successful locate leaves dsCP on the first bill row that cites this source number,
            // and the copy below uses that row.
            if (amount <= 0 || !dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_")))
                continue;
            dataOut.append();
            // The order matters. Source columns are copied first and the source number and line
            // are saved into SrcNo_ and SrcIt_. The bill row is then copied over, replacing shared
            // columns such as TBNo_, It_ and Amount_ with the bill's values.
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCP.current());
            dataOut.setValue("Subject_", Lang.as("物品入库"));
        }
    }

    /**
     * Follows the same flow as getAPChargeB for asset receipt lines (type AF). Names and units
     * come from the ware master, and the subject is a fixed asset-receipt text.
     */
    private void getAPWareAFB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,c.WareName_ as Desc_,src.WareSpec_ as Spec_,c.Unit_,Num_,Price_ as OriUP_,OriAmount_,");
        cdsTmp.add("v.IVAmount_ from %s src", "ware_afb");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.WareCode_=c.WareCode_", "ware_basic");
        var ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0 || !dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_")))
                continue;
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCP.current());
            dataOut.setValue("Subject_", Lang.as("资产进库"));
        }
    }

    /**
     * 查询物流运单数据，由插件提供运单路线信息
     *
     * @param tbNos 以逗号分隔、带双引号的单号列表
     **/
    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        // Quotes are stripped so the numbers can be compared with plain SrcNo_ values and passed
        // to the plugin.
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs)) {
            return;
        }
        // Without the route plugin the method returns early and no TC rows are produced.
        Optional<Plugin_SvrCPInvoiceApply_getArrangeCarTC> getArrangeCarTC = PluginFactory.getPlugin(handle, Plugin_SvrCPInvoiceApply_getArrangeCarTC.class);
        if (getArrangeCarTC.isEmpty()) {
            return;
        }

        DataSet mq = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);

        // Bill rows are grouped by source number, so each bill row that cites a waybill yields its
        // own output row.
        final Map<String, List<DataRow>> dataMap = dsCP.records().stream().collect(Collectors.groupingBy(g -> g.getString("SrcNo_")));
        // tbs is a HashSet, so waybills are appended in hashing order, not in bill order.
        for (String tbNo : tbs) {
            if (!dataMap.containsKey(tbNo)) {
                continue;
            }
            List<DataRow> dataList = dataMap.get(tbNo);
            for (var data : dataList) {
                dataOut.append();
                dataOut.copyRecord(data);
                // Each waybill counts as a single source line, so SrcIt_ is fixed at 1; this is
                // the value that the final removal in selectDetail compares.
                dataOut.setValue("SrcIt_", 1);

                // When the plugin result has a route row for the waybill, its fields fill the
                // description, unit, quantity and unit price; otherwise these fields are not set.
                if (!mq.eof() && mq.locate("tb_no_", tbNo)) {
                    dataOut.setValue("Desc_", mq.getString("load_unload_point_"));
                    dataOut.setValue("Unit_", mq.getString("unit_"));
                    dataOut.setValue("Num_", mq.getDouble("num_"));
                    dataOut.setValue("OriUP_", mq.getDouble("unit_price_"));
                }

                String subject = dataOut.getString("Subject_");
                // The bill's own subject is kept after a waybill prefix.
                dataOut.setValue("Subject_", String.format(Lang.as("单据：物流运单；%s"), subject));
            }
        }
    }

    /**
     * 部门费用单据明细
     */
    private void getPAPBDeptB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb) {
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");
        var ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0 || !dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_")))
                continue;
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCP.current());
            // The output Amount_ is replaced by the source line's own remainder: positive for PA
            // and negated for PB, so 80 becomes -80 for PB.
            dataOut.setValue("Amount_", TBType.PA.name().equals(tb) ? amount : -amount);
        }
    }

    /**
     * Handles purchase receipts (AA), direct receipts (AB) and returns (BG). Unlike the other
     * helpers, it sets Amount_ to the source line's remainder and folds adjustment lines into the
     * row already emitted for the same part.
     */
    private void getAPTranA2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb) throws TBNotSupportException {
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranA2B");
        var ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0)
                continue;
            // A line that carries AdjustNo_, and whose document and part already have an output
            // row, is merged into that row. The amount becomes the stored amount plus this line's
            // raw OriAmount_, with the sign undone for BG because BG is stored negative. For AA, a
            // row of 100 and an adjustment of -10 give 90.
            if (cdsTmp.current().hasValue("AdjustNo_") && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                amount = (TBType.BG.name().equals(tb) ? -dataOut.getDouble("Amount_") : dataOut.getDouble("Amount_")) + cdsTmp.getDouble("OriAmount_");
            } else if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                // Locating again on both document and source line (SrcIt2_) takes the exact bill
                // line's It_ and remark. The first locate may have matched another line of the
                // same document.
                if (dsCP.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    dataOut.setValue("It_", dsCP.getInt("It_"));
                    dataOut.setValue("Remark_", dsCP.getString("Remark_"));
                }
            }
            // The switch writes to dataOut's current row, whether merged or new, and BG amounts
            // are stored negative. selectDetail passes in only AA, AB and BG; any other type
            // throws.
            switch (TBType.of(tb)) {
                case AA -> {    // 进货单
                    dataOut.setValue("Subject_", Lang.as("商品采购进货"));
                    dataOut.setValue("Amount_", amount);
                }
                case AB -> {    // 直接进货单
                    dataOut.setValue("Subject_", Lang.as("商品直接进货"));
                    dataOut.setValue("Amount_", amount);
                }
                case BG -> {    // 退货单
                    dataOut.setValue("Subject_", Lang.as("进货退回单"));
                    dataOut.setValue("Amount_", -amount);
                }
                default -> throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Builds a subquery that totals Amount_ per source document and line over the account's
     * finalized application lines. tbNos must already be a comma list of quoted numbers, as
     * selectDetail builds it, because it is inserted into IN(...) as given.
     */
    private String buildIvSql(String corpNo, String tbNos) {
        var ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,sum(Amount_) as IVAmount_ from %s", "t_invoice_applyb");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", corpNo, tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");
        return ivSql.text();
    }

    /**
     * Adds the bill lines chosen by the client, sent as JSON in SelectSource, to an application
     * and skips lines whose bill number and line are already present. Header Amount_ is reset to
     * the sum of all lines. New lines get zero tax and header Tax_ is left unchanged.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            while (data.fetch()) {
                String cpNo = data.getString("TBNo_");
                int cpIt = data.getInt("It_");
                // Duplicates are judged by CPNo_ and CPIt_ only, so importing the same selection
                // twice adds nothing the second time.
                boolean isPresent = entityB.stream().anyMatch(b -> b.getCPNo_().equals(cpNo) && b.getCPIt_().equals(cpIt));
                if (!isPresent) {
                    var b = entityB.newEntity();
                    b.setCorpNo_(handle.getCorpNo());
                    b.setTBNo_(tbNo);
                    // New line numbers continue from the current line count.
                    b.setIt_(entityB.size() + 1);
                    b.setSrcTB_(data.getString("SrcTB_"));
                    b.setSrcNo_(data.getString("SrcNo_"));
                    b.setSubject_(data.getString("Subject_"));
                    b.setRemark_(data.getString("Remark_"));
                    b.setAmount_(data.getDouble("Amount_"));
                    b.setCPNo_(cpNo);
                    b.setCPIt_(cpIt);
                    b.setFinal_(false);
                    b.setTax_(0D);
                    entityB.post(b);
                }
            }

            double sum = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();
            // 自动填充表头值
            h.setAmount_(sum);
            entityH.post(h);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Adds selected source-document lines, as listed by selectDetail, to an application. Each new
     * line's tax is computed from the supplier's rate. Direct-receipt (AB) and return (BG) lines
     * are linked to the matching documents in the supplier's linked account, and the header totals
     * are rebuilt.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        // The supplier code is read from the key supCode, not from ObjCode_.
        String supCode = headIn.getString("supCode");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new WorkingException(Lang.as("供应商代码不存在，请核查！")));
            double taxRate = supInfo.getTaxRate_();
            // A rate of 1 or more is read as a percentage, so 13 becomes 0.13; smaller values are
            // used as given.
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
            // 按来源单别归集来源单号
            Map<String, List<String>> map = data.records().stream()
                    .distinct()
                    .collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                            Collectors.mapping(item -> item.getString("SrcNo_"), Collectors.toList())));
            // 获取供应商开票数据
            DataSet supBC = new DataSet();
            DataSet supAG = new DataSet();
            // 采购进货明细
            EntityMany<Trana2b> searchSupBC = new EntityMany<>(handle, Trana2b.class);
            // Each source type is a single map key, so each remote lookup runs at most once per
            // call.
            for (String tb : map.keySet()) {
                switch (TBType.of(tb)) {
                    case BG -> {    // 进货退回单
                        // Return numbers are sent to the supplier's account, reached through its
                        // VineCorp_ link. The reply rows, read later by CusBGNo_ and CusBGIt_, are
                        // collected in supAG.
                        DataSet dataOut = TradeServices.TAppTranAG.searchAGAndCR
                                .callRemote(new RemoteToken(handle, supInfo.getVineCorp_()),
                                DataRow.of("BGNos", String.join(",", map.get(tb)))).dataOut();
                        if (!dataOut.eof()) {
                            supAG.appendDataSet(dataOut);
                        }
                    }
                    case AB -> {    // 直接进货单
                        // For AB, searchSupBC fills supBC and returns the local receipt lines used
                        // below to find each line's supplier document. Without AB, the empty
                        // entity set makes that lookup find nothing.
                        searchSupBC = searchSupBC(handle, supInfo, map.get(tb), supBC);
                    }
                }
            }
            var dataSet = searchSupBC.dataSet();
            // The selection was already read by the stream above, so the cursor is moved back to
            // the first row before the second pass.
            data.first();
            while (data.fetch()) {
                String cpNo = data.getString("TBNo_");
                int cpIt = data.getInt("It_");
                String srcNo = data.getString("SrcNo_");
                int srcIt = data.getInt("SrcIt_");
                // One bill line may map to several source lines, so duplicates are judged on bill
                // number and line together with source number and line.
                boolean isPresent = entityB.stream().anyMatch(b -> b.getCPNo_().equals(cpNo)
                        && b.getCPIt_().equals(cpIt)
                        && b.getSrcNo_().equals(srcNo)
                        && b.getSrcIt_().equals(srcIt));
                if (!isPresent) {
                    var b = entityB.newEntity();
                    b.setCorpNo_(handle.getCorpNo());
                    b.setTBNo_(tbNo);
                    b.setIt_(entityB.size() + 1);
                    b.setSrcTB_(data.getString("SrcTB_"));
                    b.setSrcNo_(srcNo);
                    b.setSrcIt_(srcIt);
                    b.setSubject_(data.getString("Subject_"));
                    b.setRemark_(data.getString("Remark_"));
                    b.setAmount_(data.getDouble("Amount_"));
                    // Amount_ includes tax, and the tax part is amount / (1 + rate) * rate rounded
                    // to two decimals; 113 at 0.13 gives 13.00.
                    b.setTax_(Utils.roundTo(data.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));
                    b.setCPNo_(cpNo);
                    b.setCPIt_(cpIt);
                    b.setFinal_(false);
                    b.setNum_(data.getDouble("Num_"));
                    b.setOriUP_(data.getDouble("OriUP_"));
                    b.setSpec_(data.getString("Spec_"));
                    b.setUnit_(data.getString("Unit_"));
                    b.setPartCode_(data.getString("PartCode_"));
                    b.setDesc_(data.getString("Desc_"));
                    // Lines without a part code are typed as service lines, and lines with one as
                    // goods lines.
                    b.setInvoiceType_(Utils.isEmpty(data.getString("PartCode_")) ? InvoiceEntityB.InvoiceBTypeEnum.服务型 : InvoiceEntityB.InvoiceBTypeEnum.商品型);

                    // 赋值供应商单据 如果单据查询到了，即调用供应商系统
                    if (dataSet.locate("TBNo_;It_", srcNo, srcIt)) {
                        String supBCNo = dataSet.getString("SupBCNo_");
                        if (supBC.locate("TBNo_", supBCNo)) {
                            b.setCRNo_(supBC.getString("CRNo_"));
                            b.setCRIt_(supBC.getInt("CRIt_"));
                        }
                        b.setSupSrcNo_(supBCNo);
                        b.setSupSrcIt_(dataSet.getInt("SupBCIt_"));
                    }
                    // A matching return line from supAG sets the supplier source fields,
                    // overriding any set above. It fills CRNo_ and CRIt_ only when none were found
                    // yet.
                    if (supAG.locate("CusBGNo_;CusBGIt_", srcNo, srcIt)) {
                        if (Utils.isEmpty(b.getCRNo_())) {
                            b.setCRNo_(supAG.getString("CRNo_"));
                            b.setCRIt_(supAG.getInt("CRIt_"));
                        }
                        b.setSupSrcNo_(supAG.getString("TBNo_"));
                        b.setSupSrcIt_(supAG.getInt("It_"));
                    }
                    entityB.post(b);
                }
            }
            // Header amount and tax are rebuilt from every line, old and new.
            double sum = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();
            double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
            // 自动填充表头值
            h.setAmount_(sum);
            h.setTax_(tax);
            entityH.post(h);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Loads the local receipt lines for SrcNos and throws when none exist. It then asks the
     * supplier's account for the distinct supplier-side documents they reference and appends the
     * reply to the caller's supBC.
     */
    private EntityMany<Trana2b> searchSupBC(IHandle handle, SupInfoEntity supInfo, List<String> SrcNos, DataSet supBC) throws WorkingException {
        var openB = EntityMany
                .open(handle, Trana2b.class, (Consumer<SqlWhere>) where -> where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", SrcNos))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单据%s不存在请核查！"), SrcNos)));
        String supBCNos = openB.stream()
                .filter(item -> !Utils.isEmpty(item.getSupBCNo_()))
                .map(Trana2b::getSupBCNo_).distinct()
                .collect(Collectors.joining(","));
        // When no line references a supplier document, the remote call is skipped and supBC stays
        // unchanged.
        if (!Utils.isEmpty(supBCNos)) {
            DataSet dataOut = TradeServices.TAppTranBC.searchBCAndCR
                    .callRemote(new RemoteToken(handle, supInfo.getVineCorp_()), DataRow.of("BCNos", supBCNos)).dataOut();
            if (!dataOut.eof()) {
                supBC.appendDataSet(dataOut);
            }
        }
        return openB;
    }

    /**
     * Sends the target Status_ to the matching transition: 未生效 revokes, 已生效 confirms and 已作废
     * voids. The permission check runs first, outside the transaction.
     */
    @DataValidate(value = "TBNo_", message = "单据号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException, CorpNotFindException {
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        verifyPassport(handle, status);
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            boolean result;
            switch (status) {
                case 未生效 -> result = updateStatus0(handle, entityH, entityB, tbNo);
                case 已生效 -> result = updateStatus1(handle, entityH, entityB, tbNo);
                case 已作废 -> result = updateStatus3(handle, entityH, entityB, tbNo);
                default ->
                        throw new WorkingException(Lang.as("错误的调用方式，") + "NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            // Listeners run inside the transaction before commit, so an exception from any of them
            // discards the local status change.
            if (result) {
                // 通知所有状态变更扩展
                ApplicationContext context = SpringBean.context();
                // Each Spring bean that implements SvrCPInvoiceApply_Interface receives the
                // application number and the new status.
                var ifInterfaces = context.getBeansOfType(SvrCPInvoiceApply_Interface.class).values();
                for (var ifInterface : ifInterfaces) {
                    ifInterface.execute(handle, tbNo, status);
                }
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Checks the caller's rights on the acc.ap.manage entry: the cancel right for 未生效, the finish
     * right for 已生效 and the recycle right for 已作废. Other statuses throw. stopRun raises the
     * message, which names the action twice, when the right is missing.
     */
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case 未生效 -> {
                permission = ps.isCancel();
                msg = Lang.as("撤销");
            }
            case 已生效 -> {
                permission = ps.isFinish();
                msg = Lang.as("生效");
            }
            case 已作废 -> {
                permission = ps.isRecycle();
                msg = Lang.as("作废");
            }
            default ->
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status.ordinal()));
        }
        DataValidateException.stopRun(String.format(Lang.as("您没有发票申请管理的%s权限，不允许%s！"), msg, msg), !permission);
    }

    //=============================撤销，由已生效变为未生效====================
    private boolean updateStatus0(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH, EntityMany<InvoiceApplyBEntity> entityB, String tbNo) throws DataException {
        // Revokes an effective application back to draft. Headers that are already draft or voided
        // are refused, and ApplyStatus_ must still be 未接收.
        var h = entityH.get();
        if (h.getStatus_() == TBStatusEnum.未生效)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (h.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), h.getUpdateDate_(), h.getUpdateUser_()));

        InvoiceApplyHEntity.ApplyStatus applyStatus = entityH.get().getApplyStatus_();
        if (applyStatus != InvoiceApplyHEntity.ApplyStatus.未接收) {
            throw new WorkingException(String.format(Lang.as("申请单 %s 当前申请状态为 %s，不允许撤销！"), tbNo, applyStatus.name()));
        }
        String supCode = h.getObjCode_();
        // Only an enabled supplier record is accepted; a disabled one throws SupNotFindException.
        SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class, (Consumer<SqlWhere>) where -> where
                        .eq("Code_", supCode)
                        .eq("Disable_", false))
                .isEmptyThrow(() -> new SupNotFindException(supCode)).get();
        String supCorpNo = supInfo.getVineCorp_();
        // 调用对端放弃开票信息
        Optional<Plugin_SvrCPInvoiceApply_PlatformUtils> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrCPInvoiceApply_PlatformUtils.class);
        // The supplier's account is contacted when no platform plugin is installed or the plugin
        // reports online goods for this supplier. In that case a missing VineCorp_ link throws.
        if (pluginsOne.isEmpty() || pluginsOne.get().isOnlineGoods(handle, h.getObjCode_())) {
            if (Utils.isEmpty(supCorpNo)) {
                throw new WorkingException(String.format(Lang.as("未与供应商 %s 建立互联关系！"), supInfo.getShortName_()));
            }
            // The supplier side is asked to drop its copy, found by ManageNo_ equal to this
            // number. A failed reply throws before any local change, so nothing is committed.
            FinanceServices.SvrCRInvoiceApply.updateStatus.callRemote(new RemoteToken(handle, supCorpNo), DataRow.of("ManageNo_", tbNo)).isOkElseThrow();
        }

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });

        // Lines lose their final flag too, so buildIvSql stops counting them as invoiced.
        entityB.updateAll(item -> item.setFinal_(false));

        // 写入操作日志
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的发票申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    //========================================确认，由草稿变为生效====================
    private boolean updateStatus1(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH, EntityMany<InvoiceApplyBEntity> entityB, String tbNo) throws DataException {
        // Confirms a draft. It refuses headers that are already effective or final, checks that
        // the bill lines behind the details are settled, notifies the supplier, then marks the
        // header and lines final.
        var caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_()) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        }
        // 检测账单的付款状态
        Map<String, List<String>> collect = entityB.stream().filter(t-> Utils.isNotEmpty(t.getCPNo_()) && Utils.isNotEmpty(t.getSrcNo_()))
                .collect(Collectors.groupingBy(t->t.getCPNo_(), Collectors.mapping(t->t.getSrcNo_(), Collectors.toList())));
        // collect groups source numbers by bill number for lines that have both. The check reports
        // each bill line, and each line whose APStatus_ is neither 已冲账 nor 自动冲账 adds its source
        // number to list.
        List<String> list = new ArrayList<>();
        // 将结果组成对应的关系(未付款的)
        FinanceTools.checkCPBillState(handle, collect, t->{
            if(t.getAPStatus_() != CPBillBEntity.APStatusEnum.已冲账 && t.getAPStatus_() != CPBillBEntity.APStatusEnum.自动冲账){
                list.add(t.getSrcNo_());
            }
        });
        // Any unsettled source number blocks confirmation, and all of them are named in one
        // message, joined with a full-width comma.
        if (!Utils.isEmpty(list)){
            throw new DataValidateException(String.format(Lang.as("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！"), handle.getCorpNo(), tbNo, String.join("，", list)));
        }

        // The line dataset is passed writable to sendMsg, which appends it to the remote request.
        DataSet dsB = entityB.dataSet().setReadonly(false);
        Optional<Plugin_SvrCPInvoiceApply_PlatformUtils> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrCPInvoiceApply_PlatformUtils.class);
        // The supplier is contacted by the same plugin rule used when revoking.
        if (pluginsOne.isEmpty() || pluginsOne.get().isOnlineGoods(handle, caH.getObjCode_())) {
            // 给供应商发消息，提示有新待收的发票
            sendMsg(handle, caH, dsB);
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        // Final lines are the ones buildIvSql counts as already invoiced.
        entityB.updateAll(item -> item.setFinal_(true));
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的发票申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Creates the matching application in the supplier's linked account through createIFByCP. It
     * then messages a supplier user with the amount, date, remark and a link to the created
     * document.
     */
    private void sendMsg(IHandle handle, InvoiceApplyHEntity caH, DataSet dsB) throws DataException {
        String supCode = caH.getObjCode_();
        SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class, (Consumer<SqlWhere>) where -> where
                        .eq("Code_", supCode)
                        .eq("Disable_", false))
                .isEmptyThrow(() -> new SupNotFindException(supCode)).get();
        String supCorpNo = supInfo.getVineCorp_();
        if (Utils.isEmpty(supCorpNo)) {
            throw new WorkingException(Lang.as("未与供应商 %s 建立互联关系！"), supInfo.getShortName_());
        }
        // 取得供应商接收消息的用户
        String supUserCode = getSupUserCode(handle, supCorpNo, supInfo.getMobile_());
        RemoteToken remoteToken = new RemoteToken(handle, supCorpNo);
        remoteToken.getSession().setProperty("user_code", "99900101");    //管理员Code_
        // The request head identifies this account and gives this application as ManageNo_, and
        // the rows are its lines. getHeadOutElseThrow below throws on a failed reply, which stops
        // confirmation before the local status changes.
        DataSet in = new DataSet();
        in.head().setValue("CusCorpNo_", handle.getCorpNo());
        in.head().setValue("ManageNo_", caH.getTBNo_());
        in.appendDataSet(dsB);
        // 在供应商端创建对应的开票申请单
        DataRow headOut = FinanceServices.SvrCRInvoiceApply.createIFByCP.callRemote(remoteToken, in)
                .getHeadOutElseThrow();

        //发消息
        String tbNo = headOut.getString("TBNo_");
        // TBNo_ and CusName_ come from the supplier's reply; the number builds the link and the
        // name goes into the subject.
        String cusName = headOut.getString("CusName_");
        String remark = caH.getRemark_();
        // The remark is HTML-escaped because it is placed into HTML message content, and an empty
        // remark shows placeholder text.
        remark = Utils.isEmpty(remark) ? Lang.as("（空）") : escapeHtml(remark);
        String subject = String.format(Lang.as("您有一份来自客户 %s 的发票申请待接收!"), cusName);
        String content = String.format("%s%s，%s%s，%s%s。<br/><a href='FrmCRInvoiceApply.detail?tbNo=%s'>%s</a>",
                Lang.as("金额："), caH.getAmount_(), Lang.as("申请日期："), caH.getTBDate_(), Lang.as("备注："), remark, escapeHtml(tbNo), Lang.as("点击查看"));
        // The message is sent only when a supplier user was found; otherwise confirmation goes on
        // without it.
        if (!Utils.isEmpty(supUserCode)) {
            new MVSubscribeSender(supUserCode, subject, content).send(handle);
        }
    }

    /**
     * Replaces the five HTML-special characters &, <, >, double quote and single quote with
     * entities, so a<b becomes a&lt;b. null is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Finds a user in the supplier's account by phone through the CSP user API, trying the
     * supplier record's mobile first and then the account's own phone. A failed or empty lookup on
     * the mobile returns an empty code at once. The account phone is therefore tried only when the
     * mobile is empty or the found user has no code.
     */
    private String getSupUserCode(IHandle handle, String supCorpNo, String mobile) throws ServiceExecuteException, CorpNotFindException {
        String supUserCode = "";
        if (!Utils.isEmpty(mobile)) {
            // 获取上游操作员的Code_
            DataSet user = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle, DataRow.of("CorpNo_", supCorpNo, "Mobile_", mobile).toDataSet());
            if (user.isFail() || user.eof()) {
                return "";
            }
            supUserCode = user.getString("Code_");
        }
        // 手机号为空时，改用供应商帐套的联系电话获取上游操作员的Code_
        if (Utils.isEmpty(supUserCode)) {
            // An unknown supplier account number throws CorpNotFindException.
            OurInfoEntity supCorp = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
            mobile = supCorp.getTel_();
            DataSet user = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle, DataRow.of("CorpNo_", supCorpNo, "Mobile_", mobile).toDataSet());
            if (user.isFail() || user.eof()) {
                return "";
            }
            supUserCode = user.getString("Code_");
        }
        return supUserCode;
    }

    //========================================作废，由草稿变为已作废==============
    private boolean updateStatus3(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH, EntityMany<InvoiceApplyBEntity> entityB, String tbNo) throws WorkingException, TBNoNotFindException, DataValidateException {
        // Voids a draft; voided or final headers are refused. Only the header changes, and lines
        // keep their flags.
        var caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (caH.getFinal_()) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        // 写入操作日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的发票申请单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }
    //=======================================供应商方操作-=修改发票申请状态（未接收、已开票、已拒绝）===================
    public DataSet updateApplyStatus(IHandle handle, DataSet dataIn) throws DataException {
        // Applies a status reported from the supplier side, identified by ManageNo_ as this
        // application's number. A rejection stores the reason in Remark_. Any other status stores
        // the invoice number and tax rate, takes line taxes from dataIn by It_ and sums them into
        // header Tax_. Header Amount_ is not changed.
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("ManageNo_");
        boolean isCancel = headIn.getBoolean("isCancel");
        InvoiceApplyHEntity.ApplyStatus applyStatus = headIn.getEnum("ApplyStatus_",
                InvoiceApplyHEntity.ApplyStatus.class);
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            var h = entityH.get();
            // The previous status is kept for the change message.
            InvoiceApplyHEntity.ApplyStatus oldStatus = h.getApplyStatus_();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            h.setApplyStatus_(applyStatus);
            if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                h.setRemark_(headIn.getString("Remark_"));
                entityH.post(h);
            } else {
                // 更新发票号、税率与明细税额
                h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
                h.setTaxRate_(headIn.getDouble("TaxRate_"));
                entityB.updateAll(item -> {
                    if (dataIn.locate("It_", item.getIt_())) {
                        item.setTax_(dataIn.getDouble("Tax_"));
                    }
                });
                double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
                h.setTax_(tax);
                entityH.post(h);
            }
            // isCancel suppresses the message to the applicant, and the status change is committed
            // either way.
            if (!isCancel) {
                // 发消息给客户
                UIUrl tbNoUrl = new UIUrl();
                tbNoUrl.setSite("FrmCPInvoiceApply.modify");
                tbNoUrl.putParam("tbNo", tbNo);
                tbNoUrl.setText(Lang.as("点击查看"));
                String content = "";
                if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                    // The number and remark are escaped because they go into HTML content beside
                    // the link.
                    content = String.format(Lang.as("发票申请单 %s 已被上游拒绝，拒绝原因为：%s。%s请重新申请！%s"), escapeHtml(tbNo), escapeHtml(h.getRemark_()), "<br/>", tbNoUrl.toString());
                } else {
                    content = String.format(Lang.as("发票申请单 %s 申请状态由 %s 变更为 %s。%s%s"), tbNo, oldStatus.name(), applyStatus.name(), "<br/>", tbNoUrl.toString());
                }
                // The notice goes to the user recorded as the applicant in AppUser_.
                new MVSubscribeSender(h.getAppUser_(), Lang.as("发票申请状态变更通知！"), content).send(handle);
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * Extension point that updateStatus calls after each successful transition, while the
     * transaction is still open.
     */
    public interface SvrCPInvoiceApply_Interface {
        void execute(IHandle handle, String tbNo, TBStatusEnum status) throws ServiceExecuteException, DataValidateException;
    }

    /**
     * Supplies waybill route data to getArrangeCarTC. The result rows are read through the fields
     * tb_no_, load_unload_point_, unit_, num_ and unit_price_.
     */
    public interface Plugin_SvrCPInvoiceApply_getArrangeCarTC extends Plugin
    {
        /**
         * 查询运单路线
         */
        DataSet getArrangeCarTC_getRoute(IHandle handle, Set<String> tbs);
    }

    /**
     * Decides for each supplier whether revoking and confirming contact the supplier's account.
     * True means contact it, and with no plugin installed the account is always contacted.
     */
    public interface Plugin_SvrCPInvoiceApply_PlatformUtils extends Plugin {
        boolean isOnlineGoods(IHandle handle, String objCode) throws ServiceExecuteException;
    }

    /**
     * Used by createByCP on waybill (TC) lines to fill the new line from the bill's subject, in
     * place of the plain copy of Subject_ and Remark_.
     */
    public interface Plugin_SvrCPInvoiceApply_initSubjectByTC extends Plugin {
        void initSubjectByTC(IHandle handle, InvoiceApplyBEntity b, SupInfoEntity supInfo, String subject);
    }

    /**
     * Creates a draft application directly from the bill rows in dataIn, one line per row. It
     * first refuses a bill that already appears in any non-voided application the supplier has not
     * rejected.
     */
    public DataSet createByCP(IHandle handle, DataSet dataIn) throws SupNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String cpNo = headIn.getString("CPNo_");
        // 拼入SQL前转义
        String safeCpNo = cpNo.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct h.TBNo_,h.ApplyStatus_,Status_ from %s h", "t_invoice_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_applyb");
        query.add("where h.CorpNo_='%s' and b.CPNo_='%s'", handle.getCorpNo(), safeCpNo);
        query.add("and h.Status_<>%s", TBStatusEnum.已作废.ordinal());
        query.openReadonly();
        // Rejected applications do not block, and the first blocking one throws with a link to it.
        while (query.fetch()) {
            if (query.getInt("ApplyStatus_") != InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal()) {
                var url = new UIUrl();
                url.setSite("FrmCPInvoiceApply.modify");
                url.putParam("tbNo", query.getString("TBNo_"));
                url.setText(query.getString("TBNo_"));
                throw new DataValidateException(
                        String.format(Lang.as("对账单 %s 已抛转申请单 %s，不允许重复申请！"), cpNo, url.toString()));
            }
        }
        Optional<Plugin_SvrCPInvoiceApply_initSubjectByTC> getArrangeCarTC = PluginFactory.getPlugin(handle, Plugin_SvrCPInvoiceApply_initSubjectByTC.class);

        try (Transaction tx = new Transaction(handle)) {
            String supCode = headIn.getString("ObjCode_");
            EntityOne<SupInfoEntity> supOne = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new SupNotFindException(supCode));
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.EL);
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("单据 %s 已存在，请重新新增！"), tbNo)));
            double supTaxRate = supOne.get().getTaxRate_();
            // The rate conversion here keeps values below 1 as given, zero and negative ones
            // included.
            double taxRate = supTaxRate >= 1 ? Utils.roundTo(supTaxRate / 100, -4) : supTaxRate;
            // Amount_ starts at zero, and each line's amount and tax are added to the header as
            // the lines are posted.
            entityH.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBDate_(new FastDate());
                item.setTBNo_(tbNo);
                item.setObjCode_(supCode);
                item.setAmount_(0.00);
                item.setStatus_(TBStatusEnum.未生效);
                item.setFinal_(false);
                item.setTaxRate_(taxRate);
                item.setTB_(TBType.CP.name());
                item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
            });
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            // Every dataIn row becomes a new line numbered after the current count; rows are not
            // checked for duplicates here.
            dataIn.first();
            while (dataIn.fetch()) {
                var b = entityB.newEntity();
                TBType srcTb = TBType.of(dataIn.getString("SrcTB_"));
                b.setSrcTB_(dataIn.getString("SrcTB_"));
                b.setTBNo_(tbNo);
                b.setIt_(entityB.size() + 1);
                b.setSrcNo_(dataIn.getString("SrcNo_"));
                // CPNo_ and CPIt_ record the bill row's TBNo_ and It_, which selectCP and the
                // duplicate check above use to find claimed lines.
                b.setCPIt_(dataIn.getInt("It_"));
                b.setCPNo_(dataIn.getString("TBNo_"));
                b.setAmount_(dataIn.getDouble("Amount_"));
                // Line tax is taken from the bill's TaxAmount_ as given, not recomputed from the
                // rate.
                b.setTax_(dataIn.getDouble("TaxAmount_"));
                // Waybill rows go to the plugin when one is installed, and in that case Subject_
                // and Remark_ are not copied from dataIn.
                if(srcTb == TBType.TC && getArrangeCarTC.isPresent()){
                    getArrangeCarTC.get().initSubjectByTC(handle, b, supOne.get(),dataIn.getString("Subject_"));
                } else {
                    b.setSubject_(dataIn.getString("Subject_"));
                    b.setRemark_(dataIn.getString("Remark_"));
                }
                entityB.post(b);
                h.setAmount_(h.getAmount_() + b.getAmount_());
                h.setTax_(h.getTax_() + b.getTax_());
            }

            entityH.post(h);
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            return dataOut.setState(1);
        }
    }
}

/*
 * Manages customer invoice application documents: a header row plus body lines that share one
 * TBNo_. createIFByCP builds a document from lines sent for a customer company, maps the
 * customer's part codes to our own parts and totals the amounts and tax. search, download and
 * modify list, read and edit these documents. updateStatus voids a document by its ManageNo_, and
 * updateApplyStatus changes the apply status, recomputes totals from the lines and pushes the
 * result to the customer company's remote service through sendMsg and getCusUserCode. createVR
 * copies a document into invoice information through local FinanceServices calls, and the nested
 * plugin interface supplies document numbers and extra lines for adjustment documents.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.accounting.entity.InvoiceApplyBEntity;
import com.sytenix.accounting.entity.InvoiceApplyHEntity;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.Part_cus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * 客户发票申请
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-18")
public class SvrCRInvoiceApply implements IService {

    /**
     * Company directory, used to resolve a company number to its entity (its pay short name and
     * phone) and to throw CorpNotFindException when the number is unknown.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Resolves user codes to display names for the UpdateName_ and AppName_ fields returned by
     * download.
     */
    @Autowired
    private UserList userList;

    /**
     * Filters headers by the caller's company, by a TBDate_From..TBDate_To range, and by exact
     * matches on the other headIn fields bound through setDataRow; TB_ is always forced to CR.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        SqlWhere where = SqlWhere.create(handle, InvoiceApplyHEntity.class).setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("TBNo_").eq("TB_", TBType.CR.name()).eq("ObjCode_").eq("InvoiceNo_");
        where.eq("ApplyStatus_");
        // Status_ values at or above the ordinal of 未生效 match exactly, "-2" means every status
        // except 已作废, and any other lower value adds no status filter at all.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else {
                if ("-2".equals(headIn.getString("Status_"))) {
                    where.neq("Status_", TBStatusEnum.已作废);
                }
            }
        }
        // One search text is matched anywhere inside Remark_, ManageNo_, IVNo_ or TBNo_, joined by
        // OR inside a single AND group.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).
                    or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).
                    or().like("IVNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).
                    or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        EntityMany<InvoiceApplyHEntity> entityH = EntityMany.open(handle, InvoiceApplyHEntity.class, where.build());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        DataSet ds = entityH.dataSet().disableStorage();
        while (ds.fetch()) {
            // ObjName_ is a display-only column, looked up for each row in a batch customer cache
            // keyed by ObjCode_.
            ds.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, ds.getString("ObjCode_")));
        }
        return ds.setState(1);
    }

    /**
     * 生成发票接收单
     *
     * @param handle
     * @param dataIn 详情信息
     * @return 单号
     */
    public DataSet createIFByCP(IHandle handle, DataSet dataIn) throws WorkingException, CorpNotFindException {
        // Every insert below runs in one transaction that is committed only at the end, so an
        // exception at any earlier step leaves nothing committed.
        try (Transaction tx = new Transaction(handle)) {
            //公司检查及客户检查
            String cusCorp = dataIn.head().getString("CusCorpNo_");
            // The incoming company must exist in the company directory, and one of our customer
            // records must point to it through VineCorp_; otherwise the call fails before any
            // number is allocated.
            OurInfoEntity our = ourInfoList.get(cusCorp).orElseThrow(() -> new CorpNotFindException(cusCorp));
            EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, where -> where
                    .eq("VineCorp_", cusCorp)).isEmptyThrow(() -> new WorkingException(String.format(
                    Lang.as("未与客户公司 %s 建立互联关系！"), our.getPayShortName_())));

            //新增单头
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.EL);
            //检查单号
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("单据 %s 已存在，请重新新增！"), tbNo)));
            // The header starts with Amount_ and Tax_ at zero and the customer's tax rate. Normal
            // lines add to these totals in the loop, and the header is posted only after all lines
            // are posted.
            entityH.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBDate_(new FastDate());
                item.setTBNo_(tbNo);
                item.setObjCode_(cusOne.get().getCode_());
                item.setAmount_(0D);
                item.setStatus_(TBStatusEnum.已生效);
                item.setFinal_(true);
                item.setTaxRate_(cusOne.get().getTaxRate_());
                item.setTax_(0D);
                item.setTB_(TBType.CR.name());
                item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
                item.setManageNo_(dataIn.head().getString("ManageNo_"));
            });
            InvoiceApplyHEntity h = entityH.get();

            //新增单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            DataSet supPart = new DataSet();
            // Returns the Part_cus rows that map customer part codes to our part codes, and fills
            // supPart with the matching PartinfoEntity rows. Both stay empty when nothing maps.
            DataSet query = searchSupPart(handle, dataIn, cusCorp, cusOne, supPart);
            double taxRate = cusOne.get().getTaxRate_();
            // The customer tax rate may be stored as a percentage. A value of 1 or more is divided
            // by 100 and rounded to four decimals, so 13 becomes 0.13, while 0.13 is used as is.
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
            // Keeps the adjustment source numbers already posted, so that several incoming lines
            // with the same such number produce only one line.
            Set<String> srcNoSet = new HashSet<>();
            while (dataIn.fetch()) {
                // Each incoming row becomes a new body line. Clearing UID_ makes it post as an
                // insert under the new TBNo_ instead of pointing at the sender's record.
                InvoiceApplyBEntity b = dataIn.current().asEntity(InvoiceApplyBEntity.class);
                b.setUID_(null);
                b.setCorpNo_(handle.getCorpNo());
                b.setTBNo_(tbNo);
                b.setFinal_(true);
                // The eof check skips the lookup when no mapping rows exist. A line takes our part
                // code, description and spec only when both lookups succeed; otherwise it keeps
                // the incoming values.
                if (!query.eof() && query.locate("CusPart_", dataIn.getString("PartCode_")) && supPart.locate("Code_", query.getString("PartCode_"))) {
                    b.setPartCode_(supPart.getString("Code_"));
                    b.setDesc_(supPart.getString("Desc_"));
                    b.setSpec_(supPart.getString("Spec_"));
                }
                //特殊单据生成源单号为调差单
                String srcNo = b.getSrcNo_();
                // Lines whose source number passes checkTC are posted as placeholders with zero
                // quantity, amount and tax. They never add to the header totals.
                if (FinanceTools2.checkTC(srcNo)) {
                    if (srcNoSet.contains(srcNo)) {
                        continue;
                    }
                    Optional<Plugin_SvrCRInvoiceApply_TBNo> applyTbNo =
                            PluginFactory.getPlugin(handle, Plugin_SvrCRInvoiceApply_TBNo.class);
                    if (applyTbNo.isPresent()) {
                        // Without the plugin, SrcNo_ keeps the incoming adjustment number and
                        // SrcIt_ is left as received.
                        b.setSrcNo_(applyTbNo.get().getTBNo(handle, srcNo));
                        b.setSrcIt_(1);
                    }
                    b.setDesc_("");
                    b.setNum_(0D);
                    b.setUnit_("");
                    b.setOriUP_(0D);
                    b.setSubject_("");
                    b.setAmount_(0D);
                    b.setTax_(0D);
                    b.setRemark_("");
                    srcNoSet.add(srcNo);
                    entityB.post(b);
                } else {
                    // Normal lines use the sender's source number and line as their own source
                    // reference.
                    b.setSrcNo_(b.getSupSrcNo_());
                    b.setSrcIt_(b.getSupSrcIt_());
                    if (!Utils.isEmpty(b.getSupSrcNo_())) {
                        // The first two characters of the source number select the subject: BC
                        // gives the goods sales subject and AG gives the goods return subject.
                        // Other types keep the incoming subject.
                        switch (TBType.of(b.getSupSrcNo_().substring(0, 2))) {
                            case BC:
                                b.setSubject_(Lang.as("商品销售"));
                                break;
                            case AG:
                                b.setSubject_(Lang.as("商品退回单"));
                                break;
                        }
                    }
                    // Tax is taken out of a tax-inclusive amount and rounded to two decimals. For
                    // example, 113 at a rate of 0.13 gives 113 / 1.13 × 0.13 = 13.00.
                    b.setTax_(Utils.roundTo((dataIn.getDouble("Amount_") / (1 + taxRate) * taxRate), -2));
                    entityB.post(b);
                    h.setAmount_(h.getAmount_() + b.getAmount_());
                    h.setTax_(h.getTax_() + b.getTax_());
                }
            }
            // The header is posted once, with the totals accumulated from the non-adjustment
            // lines.
            entityH.post(h);
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            dataOut.head().setValue("CusName_", cusOne.get().getShortName_());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Runs two queries: customer part codes go to Part_cus rows for this customer company and
     * customer code, and the resulting PartCode_ values go to part master rows, which are appended
     * into supPart.
     */
    private DataSet searchSupPart(IHandle handle, DataSet dataIn, String cusCorp,
                                  EntityOne<CusInfoEntity> cusOne, DataSet supPart) {
        List<String> cusPartList = dataIn.records().stream().map(item -> item.getString("PartCode_"))
                .collect(Collectors.toList());
        DataSet dsPart = new DataSet();
        if (Utils.isEmpty(cusPartList)) {
            // With no incoming lines, an empty mapping is returned and supPart is left untouched.
            return dsPart;
        }
        dsPart = EntityQuery.findDataSet(handle, Part_cus.class, where -> where.eq("CusCorpNo_", cusCorp).
                eq("CusCode_", cusOne.get().getCode_()).in("CusPart_", cusPartList));
        List<String> partCodeList = dsPart.records().stream().map(item -> item.getString("PartCode_"))
                .collect(Collectors.toList());
        if (Utils.isEmpty(partCodeList)) {
            // When no customer part maps, the empty mapping is returned and supPart stays empty,
            // so every line keeps its incoming part data.
            return dsPart;
        }
        DataSet ds = EntityQuery.findDataSet(handle, PartinfoEntity.class, where -> where.in("Code_", partCodeList));
        supPart.appendDataSet(ds);
        return dsPart;
    }

    /**
     * 通过单号下载发票信息
     *
     * @param handle 上下文
     * @param headIn 单号
     * @return 申请单详情
     * @throws TBNoNotFindException
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceApplyHEntity> entityH =
                EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // The header row is taken from a dataset detached from storage, so the display names set
        // below go only into the output.
        DataRow head = entityH.dataSet().disableStorage().current();
        DataSet dataOut = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        head.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, head.getString("ObjCode_")));
        head.setValue("UpdateName_", userList.getName(head.getString("UpdateUser_")));
        head.setValue("AppName_", userList.getName(head.getString("AppUser_")));
        // The output is the body lines, with the enriched header copied into their head.
        dataOut.head().copyValues(head);
        return dataOut.setState(1).disableStorage();
    }

    /**
     * 修改
     *
     * @param handle 上下文
     * @param dataIn 修改的内容
     * @return 单据详情
     * @throws TBNoNotFindException 单号不存在异常
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH =
                    EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            if (headIn.hasValue("TBDate_")) {
                h.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            h.setManageNo_(headIn.getString("ManageNo_"));
            h.setRemark_(headIn.getString("Remark_"));
            h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
            // Body lines whose It_ is absent from the incoming rows are deleted, so the caller
            // must send every line it wants to keep.
            entityB.deleteIf(item -> !dataIn.locate("It_", item.getIt_()));
            double[] amounts = new double[]{0D, 0D};
            // Matched lines take the edited amount, tax, subject and remark, and It_ is renumbered
            // to the record position. The array holds the running totals because the lambda cannot
            // reassign locals.
            entityB.updateAll(item -> {
                if (dataIn.locate("It_", item.getIt_())) {
                    item.setAmount_(dataIn.getDouble("Amount_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setSubject_(dataIn.getString("Subject_"));
                    item.setTax_(dataIn.getDouble("Tax_"));
                    item.setIt_(item.findRecNo());
                }
                amounts[0] = amounts[0] + item.getAmount_();
                amounts[1] = amounts[1] + item.getTax_();
            });
            // Header totals are rebuilt from the lines that remain, not from the old header
            // values.
            h.setAmount_(amounts[0]);
            h.setTax_(amounts[1]);
            entityH.post(h);
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 更新申请单单据状态
     *
     * @param handle 上下文
     * @param headIn 管理编号
     * @return 响应结果
     * @throws DataException 信息异常
     */
    @DataValidate(value = "ManageNo_", message = "管理编号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String manageNo = headIn.getString("ManageNo_");
        // Only a header that is in effect with this ManageNo_ is considered. When none exists, the
        // call reports success and changes nothing.
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, query -> {
            query.eq("ManageNo_", manageNo).eq("Status_", TBStatusEnum.已生效);
        });
        if (entityH.isEmpty()) {
            return new DataSet().setState(1);
        }
        InvoiceApplyHEntity h = entityH.get();
        // A void is refused once the application has left the 未接收 stage, and the message names the
        // current stage.
        if (h.getApplyStatus_() != InvoiceApplyHEntity.ApplyStatus.未接收) {
            throw new WorkingException(String.format(Lang.as("申请单 %s 当前进度为 %s 不允许撤销！"),
                    h.getManageNo_(), h.getApplyStatus_().name()));
        }
        // Voiding marks the header 已作废 and clears Final_ on the header and on every body line,
        // then records a history entry under the current user's name.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, h.getTBNo_());
        entityB.updateAll(item -> item.setFinal_(false));

        String tempStr = String.format(Lang.as("%s 作废了生效状态的发票接收单 %s"), handle.getSession().getUserName(),
                h.getTBNo_());
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setState(1);
    }

    /**
     * 确认单据信息
     *
     * @param handle 上下文
     * @param headIn 单号
     * @return 响应结果
     * @throws DataException 异常
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet updateApplyStatus(IHandle handle, DataRow headIn) throws DataException {
        //开启通用事务
        String tbNo = headIn.getString("TBNo_");
        // isCancel is not used locally. It is only forwarded to the customer company in sendMsg.
        boolean isCancel = headIn.getBoolean("isCancel");
        InvoiceApplyHEntity.ApplyStatus applyStatus = (InvoiceApplyHEntity.ApplyStatus)
                headIn.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo);
            // A missing document is treated as success and nothing is changed.
            if (entityH.isEmpty()) {
                return new DataSet().setState(1);
            }
            InvoiceApplyHEntity h = entityH.get();
            InvoiceApplyHEntity.ApplyStatus oldStatus = h.getApplyStatus_();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            // The new apply status is always stored. A rejection also voids the document, clears
            // Final_ on all lines and saves the caller's remark.
            h.setApplyStatus_(applyStatus);
            //若当前的状态为已拒绝，则将总单的状态设置为作废和除名
            if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                h.setStatus_(TBStatusEnum.已作废);
                h.setFinal_(false);
                h.setRemark_(headIn.getString("Remark_"));
                entityB.updateAll(item -> item.setFinal_(false));
            }

            //若存在插件，则由插件检查并补充调差单
            Optional<Plugin_SvrCRInvoiceApply_TBNo> applyTbNo = PluginFactory.getPlugin(handle, Plugin_SvrCRInvoiceApply_TBNo.class);
            // When the document is accepted and no IVNo_ is supplied, the plugin may add
            // adjustment lines to entityB before the totals below are summed.
            if (!headIn.hasValue("IVNo_") && applyStatus == InvoiceApplyHEntity.ApplyStatus.已接收 && applyTbNo.isPresent()) {
                applyTbNo.get().checkAndAddCR(handle, h.getTBNo_(), h.getTaxRate_(), entityB);
            }
            // Header tax and amount are recomputed from all current body lines, so any lines added
            // by the plugin are included.
            double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
            double amount = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();

            h.setTax_(tax);
            h.setAmount_(amount);
            entityH.post(h);
            // Moving from 审核中 to 审核中 returns without calling commit and without notifying the
            // customer company.
            if (oldStatus == InvoiceApplyHEntity.ApplyStatus.审核中 && applyStatus == InvoiceApplyHEntity.ApplyStatus.审核中) {
                return new DataSet().setState(1);
            }
            // The remote notification runs before commit, so if the remote call throws, commit is
            // never reached.
            sendMsg(handle, h, isCancel, entityB.dataSet().disableStorage());
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Sends the header, the isCancel flag and all body lines to the customer company's
     * SvrCPInvoiceApply.updateApplyStatus, as the user found by getCusUserCode.
     */
    private void sendMsg(IHandle handle, InvoiceApplyHEntity caH, boolean isCancel, DataSet dsB) throws
            DataException, CorpNotFindException {
        String cusCode = caH.getObjCode_();
        // The customer must exist, be enabled and be linked to a company through VineCorp_;
        // otherwise an exception is thrown.
        CusInfoEntity cusInfo = EntityOne
                .open(handle, CusInfoEntity.class, where -> where.eq("Code_", cusCode).eq("Disable_", false))
                .isEmptyThrow(() -> new CusNotFindException(cusCode)).get();
        //获取客户对应的公司
        String cusCorpNo = cusInfo.getVineCorp_();
        if (Utils.isEmpty(cusCorpNo)) {
            throw new WorkingException(String.format(Lang.as("未与客户 %s 建立互联关系！"), cusInfo.getShortName_()));
        }
        //获取客户对应的人员编码
        String mobile = cusInfo.getMobile_();
        String cusUserCode = getCusUserCode(handle, cusCorpNo, mobile);
        // When no user can be found in the customer company, the notification is skipped without
        // an error.
        if (Utils.isEmpty(cusUserCode)) {
            return;
        }
        //开始请求客户远程
        RemoteToken remoteToken = new RemoteToken(handle, cusCorpNo);
        // The remote session acts as the resolved customer-company user.
        remoteToken.getSession().setProperty("user_code", cusUserCode);

        DataSet dsIn = new DataSet();
        dsIn.head().loadFromEntity(caH);
        dsIn.head().setValue("isCancel", isCancel);
        dsIn.appendDataSet(dsB);
        // isOkElseThrow turns a failed remote reply into an exception for updateApplyStatus.
        FinanceServices.SvrCPInvoiceApply.updateApplyStatus.callRemote(remoteToken, dsIn).isOkElseThrow();
    }

    /**
     * Resolves a user in the customer company in two tries: first by the customer record's
     * Mobile_, then by the company's Tel_. It returns an empty string when both lookups fail or
     * return no row.
     */
    private String getCusUserCode(IHandle handle, String cusCorpNo, String mobile)
            throws ServiceExecuteException, CorpNotFindException {
        String cusUserCode = "";
        //先获取业务人员电话
        //通过客户的公司及业务员的电话获取到对应的用户编号
        if (!Utils.isEmpty(mobile)) {
            DataSet user = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle,
                    DataRow.of("CorpNo_", cusCorpNo, "Mobile_", mobile).toDataSet());
            if (!user.isFail() && !user.eof()) {
                cusUserCode = user.getString("Code_");
            }
        }

        //若未发现配置的用户，则获取对方公司的联系电话，再请求远程获取人员
        if (Utils.isEmpty(cusUserCode)) {
            // The fallback needs the customer company in the company directory and throws
            // CorpNotFindException when it is missing.
            OurInfoEntity supCorp = ourInfoList.get(cusCorpNo).orElseThrow(() -> new CorpNotFindException(cusCorpNo));
            mobile = supCorp.getTel_();
            DataSet user = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle,
                    DataRow.of("CorpNo_", cusCorpNo, "Mobile_", mobile).toDataSet());
            if (user.isFail() || user.eof()) {
                return "";
            }
            cusUserCode = user.getString("Code_");
        }
        return cusUserCode;
    }

    /**
     * 总单确认 生成发票信息单
     *
     * @param handle 上下文
     * @param headIn 单号信息
     * @return 单头信息
     */
    @DataValidate(value = "TBNo_", message = "单据号不允许为空！")
    public DataSet createVR(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceApplyHEntity> entityH =
                EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // The header is copied into a detached row, and its TB_ is set to VR so the invoice
        // information service creates a VR document.
        DataRow head = entityH.dataSet().disableStorage().current();
        head.setValue("TB_", TBType.VR.name());
        // append returns the new header, whose TBNo_ is the new invoice document number. That
        // header is copied into the body's head so appendBody attaches the lines to it.
        head = FinanceServices.SvrInvoiceInfo.append.callLocal(handle, head).getHeadOutElseThrow();
        DataSet body = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        body.head().copyValues(head);
        FinanceServices.SvrInvoiceInfo.appendBody.callLocal(handle, body).isOkElseThrow();
        DataSet dataSet = new DataSet();
        // The caller receives the new invoice document number, not the application's number.
        dataSet.head().setValue("TBNo_", head.getString("TBNo_"));
        return dataSet.setState(1);
    }

    /**
     * 插件接口
     */
    public interface Plugin_SvrCRInvoiceApply_TBNo extends Plugin {

        /**
         * Returns the number that replaces an adjustment source number on the placeholder line
         * written by createIFByCP.
         */
        String getTBNo(IHandle handle, String srcNo);

        /**
         * Called when a document is accepted without IVNo_. It may add lines to entityB, whose tax
         * and amount updateApplyStatus then includes in the header totals.
         */
        void checkAndAddCR(IHandle handle, String tbNo, double taxRate,
                           EntityMany<InvoiceApplyBEntity> entityB) throws DataValidateException;
    }
}

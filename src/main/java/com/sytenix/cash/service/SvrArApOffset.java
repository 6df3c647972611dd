/*
 * Manages receivable/payable offset documents, each made of a header (object code, offset code,
 * offset type, total amount, status) and body lines that each point at one statement line through
 * cr_no_ and cr_it_. search lists headers, download returns one document, save writes the header
 * and body inside a transaction, and deleteBody removes one line and renumbers the rest.
 * updateStatus checks permissions and then confirms, cancels or voids the document. Confirming
 * checks each statement line's remaining balance and creates two confirmed fee documents, whose
 * numbers are stored on every body line; cancelling voids those fee documents again. After the
 * status transaction closes, the new state goes to the accounting queue, and selectCR/selectCP
 * list the statement lines that can still be picked.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.entity.ArApOffsetBEntity;
import site.diteng.common.ar.entity.ArApOffsetHEntity;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

@Component
@LastModified(main = "王明", name = "刘强", date = "2024-03-28")
public class SvrArApOffset implements IService {

    /**
     * Turns user codes into display names for search and download.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrArApOffset.class);
    }

    // 列表查询
    public DataSet search(IHandle handle, DataRow headIn) {
        // setDataRow makes the eq conditions read tb_no_ and offset_type_ from headIn. Whenever
        // dateFrom is given, dateTo is used as the upper bound of the between.
        SqlWhere where = SqlWhere.create(handle, ArApOffsetHEntity.class);
        where.setDataRow(headIn).eq("tb_no_").eq("offset_type_"); // 类型
        if (headIn.hasValue("dateFrom")) // 单据日期
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        // A status_ above -2 is matched exactly, so -1, 0 and 1 each select one state. Exactly -2
        // means "every state above -1", so drafts and confirmed documents but not voided ones. Any
        // value below -2 adds no status condition at all.
        if (headIn.hasValue("status_")) { //单据状态
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.gt("status_", -1);
        }
        if (headIn.hasValue("SearchText_"))
            where.like("tb_no_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);// 查询条件
        // The result is detached from storage before user and party names are written into it row
        // by row below.
        DataSet ds = EntityMany.open(handle, ArApOffsetHEntity.class, where.build()).dataSet().disableStorage();
        // 填充客户或者供应商名称
        BatchCache<CusInfoEntity> cus =  EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup =  EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (ds.fetch()) {
            // 填充制单人姓名
            String createUser = ds.getString("create_user_");
            // create_user_ is overwritten in place, so the returned rows carry the user's name,
            // not the code.
            ds.setValue("create_user_", userList.getName(createUser));
            String offsetName = "";
            String objName = "";
            // The party kind is chosen by code prefix: codes starting with "C" are looked up as
            // customers and any other code as a supplier. The same rule is applied to offset_code_
            // below.
            if (ds.getString("obj_code_").startsWith("C")) {
                objName = cus.getOrDefault(CusInfoEntity::getShortName_, ds.getString("obj_code_"));
            } else {
                objName = sup.getOrDefault(SupInfoEntity::getShortName_, ds.getString("obj_code_"));
            }
            if (ds.getString("offset_code_").startsWith("C")) {
                offsetName = cus.getOrDefault(CusInfoEntity::getShortName_, ds.getString("offset_code_"));
            } else {
                offsetName = sup.getOrDefault(SupInfoEntity::getShortName_, ds.getString("offset_code_"));
            }
            ds.setValue("obj_name_", objName);
            ds.setValue("offset_name_", offsetName);
        }
        return ds.setOk();
    }

    // 下载单头和单身资料
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        // A missing header stops the download with a DataQueryException that names the document
        // number.
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        DataSet dsB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo).dataSet().disableStorage();
        // The header values are copied into the body dataset's head, so the caller gets the header
        // and the lines in a single DataSet.
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();

        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);

        // The offset type is read as an enum here. Further down it decides which cache resolves
        // offset_code_.
        ArApOffsetHEntity.OffsetType type = head.getEnum("offset_type_", ArApOffsetHEntity.OffsetType.class);
        // 创建者姓名
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", userList.getName(createUser));
        String updateUser = head.getString("update_user_");       // 更新者姓名
        dsB.head().setValue("update_name_", userList.getName(updateUser));

        // Unlike search, the object name is chosen by the document type: RP resolves obj_code_ as
        // a customer, and every other type resolves it as a supplier.
        if (head.getString("tb_").equals(TBType.RP.name())) {
            dsB.head().setValue("obj_name_", cus.getOrDefault(CusInfoEntity::getShortName_, head.getString("obj_code_")));
        } else {
            dsB.head().setValue("obj_name_", sup.getOrDefault(SupInfoEntity::getShortName_, head.getString("obj_code_")));
        }

        // 默认的转让对象名称   offset_name_
        String offsetName = "";
        // Both offset types that end on the receivable side resolve offset_code_ as a customer;
        // the other two types resolve it as a supplier.
        if (type == ArApOffsetHEntity.OffsetType.应收冲应收 || type == ArApOffsetHEntity.OffsetType.应付冲应收) {
            offsetName = cus.getOrDefault(CusInfoEntity::getShortName_, head.getString("offset_code_"));
        } else {
            offsetName = sup.getOrDefault(SupInfoEntity::getShortName_, head.getString("offset_code_"));
        }
        dsB.head().setValue("offset_name_", offsetName);
        return dsB.setState(1);
    }

    // 删除单身资料
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        // it_ is the 1-based line number to remove. If it matches no line, the body is only
        // renumbered and the total is recomputed.
        int it = headIn.getInt("it_");
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        final EntityMany<ArApOffsetBEntity> entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
        // 删除对应的单身项次资料
        entityB.deleteIf(item1 -> (item1.getIt_()) == it);
        // 重新规整表体数据
        entityB.updateAll(item1 -> {
            item1.setIt_(item1.findRecNo());
        });
        // 更新单头总金额
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();
        ArApOffsetHEntity item = entityH.get();
        item.setAmount_(totalAmount);
        item.post();
        return new DataSet().setOk();
    }

    /**
     * @Description 保存应收应付转账单
     * @param handle
     * @param dataIn
     * @return DataSet
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The whole save runs in one transaction; any exception before commit leaves the header
        // and body unwritten.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Final_ here comes from the caller's head, not from the stored document.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            // 获取保存数据源信息
            TBType tb = TBType.of(headIn.getString("tb_"));
            String tbNo = headIn.getString("tb_no_");
            // 生成单据编号
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(handle, tb);
            }
            EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
            EntityMany<ArApOffsetBEntity> entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);

            // 解析单头 head
            ArApOffsetHEntity h = entityH.get();
            // For an existing header, only headIn values for the stored header's field list are
            // copied, and the result replaces the loaded entity object.
            if (entityH.isPresent()) {
                DataRow row = new DataRow();
                row.copyValues(headIn, entityH.dataSet().fields());
                h = row.asEntity(ArApOffsetHEntity.class);
            } else {
                // A new header starts with amount 0 and Final_ false; the real total is set after
                // the body loop.
                h = new ArApOffsetHEntity();
                h.setTb_no_(tbNo).setTb_date_(headIn.getFastDate("tb_date_")); // 单据日期
                h.setTb_(tb.name()).setObj_code_(headIn.getString("obj_code_")); // 单据类型
                h.setAmount_(0d).setOffset_code_(headIn.getString("offset_code_")); // 冲账对象
                h.setOffset_type_(headIn.getInt("offset_type_")); // 冲账分类
                h.setFinal_(false).setRemark_(headIn.getString("remark_")); // 备注
            }
            // Binds the newly built entity to entityH before it is posted through entityH.
            h.setEntityHome(entityH);
            // 本次冲账超过500笔报错
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn.size() > 500);

            // 解析单身 body
            double amount = 0;
            // The body dataset is opened writable here because the loop below edits or appends
            // rows.
            SqlQuery dsB = entityB.dataSet().setReadonly(false);
            // The input is rewound before being walked row by row.
            dataIn.first();
            while (dataIn.fetch()) {
                // Input row N is matched to the stored line with it_ = N: a match is edited, and
                // no match appends a new line. cr_no_ and cr_it_ are set only on append, so saving
                // again never changes which statement line an existing body line points at.
                if (dsB.locate("it_", dataIn.recNo())) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("tb_no_", tbNo);
                    dsB.setValue("corp_no_", handle.getCorpNo());
                    dsB.setValue("it_", dataIn.recNo());
                    dsB.setValue("cr_no_", dataIn.getString("cr_no_")); // 对账单号
                    dsB.setValue("cr_it_", dataIn.getString("cr_it_")); // 对账单it
                    dsB.setValue("final_", false);
                }
                dsB.setValue("subject_", dataIn.getString("subject_"));
                dsB.setValue("remark_", dataIn.getString("remark_"));
                dsB.setValue("amount_", dataIn.getDouble("amount_"));
                // version_ grows by one on every save of a line; an appended line starts from the
                // empty version value.
                dsB.setValue("version_", dsB.getInt("version_") + 1);
                dsB.post();
                // The header total is the plain sum of input amounts, e.g. 100 and -30 give 70.
                // Its sign later decides the fee document types and the sign of their lines.
                amount += dataIn.getDouble("amount_");
            }
            // 表头记录累计金额
            h.setAmount_(amount);
            entityH.post(h);

            // The returned dataset holds the saved body lines, with the saved header copied into
            // its head.
            DataSet dataOut = entityB.dataSet().disableStorage(); // 返回单据
            dataOut.head().copyValues(entityH.dataSet().current()); // 返回单头
            tx.commit();
            return dataOut.setState(1);
        }
    }



    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {

        String tbNo = headIn.getString("tb_no_");         // 单据编号
        int status = headIn.getInt("status_");  // 状态

        // The header must exist before any permission check or transaction starts.
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        EntityMany<ArApOffsetBEntity> entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);

        try (Transaction tx = new Transaction(handle)) {
            // 验证操作权限
            verifyPassport(handle, status, entityH.get().getTb_());
            // 根据不同的状态的更新不同的状态 因为传进来的单据的分类型不同，要做区别处理
            boolean result = switch (status) {
                // -1 voids the document, 0 cancels a confirmed one back to draft, and 1 confirms a
                // draft. Each helper either returns true or throws, and a throw leaves the
                // transaction uncommitted.
                case -1 -> updateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> updateStatus0(handle, entityH, entityB, tbNo);
                case 1 -> updateStatus1(handle, entityH, entityB, tbNo);
                default ->
                        throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            };
            if (result)
                tx.commit();
        }
        // 将单据状态变更发送至财务抛转队列
        ArApOffsetHEntity arAp = entityH.get();
        TBType tbType = TBType.of(arAp.getTb_());
        ITransferAcc bean = ITransferAcc.getBean(tbType);
        // A message is queued only if the document type has a transfer bean and the document has
        // at least one body line.
        if (bean != null && entityB.isPresent()) {
            AcSourceDataEntity.TbStateEnum tse = switch (status) {
                case -1 -> AcSourceDataEntity.TbStateEnum.作废; // 作废
                case 0 -> AcSourceDataEntity.TbStateEnum.草稿; // 取消生效（草稿）
                case 1 -> AcSourceDataEntity.TbStateEnum.生效; // 生效
                default -> throw new DataValidateException("Unexpected value: " + status);
            };

            // The header's document date decides which accounting date the queued state change
            // carries.
            bean.sendToAccQueue(handle, tbNo, arAp.getTb_date_().toFastDate(), tbType, tse);
        }
        return new DataSet().setOk();
    }

    /**
     * @Description 更新状态0
     * @param handle
     * @param entityH
     * @param entityB
     * @param tbNo
     * @return boolean
     */
    private boolean updateStatus0(IHandle handle, EntityOne<ArApOffsetHEntity> entityH, EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws Exception {
        ArApOffsetHEntity caH = entityH.get();
        // 判定状态值
        if (caH.getStatus_() == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        } else if (caH.getStatus_() == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), caH.getUpdate_time_(), caH.getUpdate_user_()));
        }
        // 修改至未生效需要验证
        TAppACLockedSet.checkFinancialColse(handle, caH.getTb_date_().format("yyyyMM"));
        // 检测是否已抛转至财务
        TBType tbType = TBType.of(caH.getTb_());
        ITransferAcc bean = ITransferAcc.getBean(tbType);
        // A document already transferred to accounting cannot be cancelled.
        if (bean != null && bean.isToAcc(handle, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        SqlQuery dsB = entityB.dataSet().setReadonly(false);
        // Confirming writes the same out_no_/in_no_ pair to every line, so the pair is read from
        // the current line only. Each fee document goes to unconfirmed first and then to voided,
        // because it was confirmed when created.
        if (!dsB.eof()) {
            // 更新生成的费用单据的状态 先改为未生效状态再作废
            String outNo = dsB.getString("out_no_");
            DataRow in = DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", outNo, "isAsync", true);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
            in.setValue("Status_", TBStatusEnum.已作废);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();

            String inNo = dsB.getString("in_no_");
            in.setValue("Status_", TBStatusEnum.未生效).setValue("TBNo_", inNo);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
            in.setValue("Status_", TBStatusEnum.已作废);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
        }
        // Every line loses its fee document links and its final flag, and its version is bumped.
        while (dsB.fetch()) {
            dsB.edit().setValue("final_", false)
                    .setValue("out_no_", "").setValue("in_no_", "")
                    .setValue("version_", dsB.getInt("version_") + 1).post();
        }

        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // Only RP is labelled as a receivable transfer document; every other type is logged as a
        // payable one.
        String tableName = caH.getTb_().equals(TBType.RP.name()) ? Lang.as("应收转账单") : Lang.as("应付转账单");
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的%s %s"), handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * @Description 更新状态1
     * @param handle
     * @param entityH
     * @param entityB
     * @param tbNo
     * @return boolean
     */
    private boolean updateStatus1(IHandle handle, EntityOne<ArApOffsetHEntity> entityH, EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws Exception {
        ArApOffsetHEntity caH = entityH.get();

        // 判定是否是草稿
        if (caH.getStatus_() == 1 || caH.getFinal_())
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        else if (caH.getStatus_() == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许确认！"), caH.getUpdate_time_(), caH.getUpdate_user_()));

        // 检查会计期间是否已结账
        TAppACLockedSet.checkFinancialColse(handle, caH.getTb_date_().format("yyyyMM"));

        // 校验金额
        boolean isRP = caH.getTb_().equals(TBType.RP.name());
        // caH 单据类型： 应收转账单 || 应付转账单
        SqlQuery dsB = entityB.dataSet().setReadonly(false);
        MysqlQuery ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            String crNo = dsB.getString("cr_no_");
            String crIt = dsB.getString("cr_it_");
            // 对账单的未转额
            ds.clear();
            // For one statement line, this returns its remaining amount (Amount_ - BillAmount_)
            // and the sum of all offset amounts pointing at it.
            ds.add("select b.Amount_-b.BillAmount_ as CRAmount_,sum(o.amount_) as amount");
            ds.add("from %s b", isRP ? "crbillb" : "cpbillb");
            ds.add("inner join %s o on b.CorpNo_=o.corp_no_", "t_arap_offsetb");
            ds.add("and b.TBNo_=o.cr_no_ and b.It_=o.cr_it_");
            ds.add("where CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", handle.getCorpNo(), escapeSql(crNo),
                    escapeSql(crIt));
            // The summed offsets are every confirmed offset line plus this document's own lines,
            // which are still unconfirmed at this point.
            ds.add("and (o.final_=1 or (o.tb_no_='%s'))", escapeSql(tbNo)).openReadonly();
            // Absolute values are compared. For example, remaining 500 against 300 already
            // confirmed plus 250 on this document gives 500 - 550 < 0, and confirmation stops.
            if (!ds.eof() && Math.abs(ds.getDouble("CRAmount_")) - Math.abs(ds.getDouble("amount")) < 0) {
                // 如果 对账单的金额小于 对账单关联表记录的金额，就不能进行冲账，抛转异常。
                throw new DataValidateException(String.format(Lang.as("对账单 %s-%s 金额不足冲转，请检查！"), crNo, crIt));
            }
        }

        // offset_type_ is used as the enum ordinal. A stored value outside the enum's range fails
        // with ArrayIndexOutOfBoundsException before the switch.
        ArApOffsetHEntity.OffsetType type = ArApOffsetHEntity.OffsetType.values()[caH.getOffset_type_()];
        TBType tb1, tb2;
        // 分类移动的类型
        switch (type) {
            case 应收冲应收:
                tb1 = (caH.getAmount_() < 0) ? TBType.RA : TBType.RB;
                tb2 = (caH.getAmount_() < 0) ? TBType.RB : TBType.RA;
                break;
            case 应收冲应付:
                tb1 = (caH.getAmount_() < 0) ? TBType.RA : TBType.RB;
                tb2 = (caH.getAmount_() < 0) ? TBType.PA : TBType.PB;
                break;
            case 应付冲应付:
                tb1 = (caH.getAmount_() < 0) ? TBType.PA : TBType.PB;
                tb2 = (caH.getAmount_() < 0) ? TBType.PB : TBType.PA;
                break;
            case 应付冲应收:
                tb1 = (caH.getAmount_() < 0) ? TBType.PA : TBType.PB;
                tb2 = (caH.getAmount_() < 0) ? TBType.RA : TBType.RB;
                break;
            default:
                throw new IllegalArgumentException(Lang.as("不存在的单据类别: ") + type);
        }
        // Both fee documents are built from the same body lines and header amount: first for
        // obj_code_ with tb1, then for offset_code_ with tb2.
        String rbNo = createTB(handle, dsB, caH.getObj_code_(), caH.getTb_date_(), caH.getAmount_(), tb1);
        String inNo = createTB(handle, dsB, caH.getOffset_code_(), caH.getTb_date_(), caH.getAmount_(), tb2);

        dsB.first();
        // Every line records both fee document numbers and becomes final. updateStatus0 later
        // reads these two numbers back to void the fee documents.
        while (dsB.fetch()) {
            dsB.edit().setValue("out_no_", rbNo)
                    .setValue("in_no_", inNo)
                    .setValue("final_", true)
                    .setValue("version_", dsB.getInt("version_") + 1).post();
        }

        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        String tableName = isRP ? Lang.as("应收转账单") : Lang.as("应付转账单");
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的%s %s"), handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * @Description 创建单据
     * @param handle 用户信息
     * @param dsB 单身资料
     * @param code 往来对象代码
     * @param tbDate 单据日期
     * @param amount 总金额
     * @param tb TB类型
     * @return String 返回单据编号
     */
    private String createTB(IHandle handle, DataSet dsB, String code, Datetime tbDate, double amount, TBType tb) throws CusNotFindException, ServiceExecuteException, SupNotFindException {
        // The head and one row per body line form the input for the fee document append service.
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        head.setValue("DueDate_", new FastDate());
        // The current user's code is the default sales code; RA and RB replace it with the
        // customer's own sales code.
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        // DeptCode_ carries the party code (customer or supplier).
        head.setValue("DeptCode_", code);
        head.setValue("AppUser_", handle.getUserCode());
        // The rate is 1 and the currency CNY unless the FrmCurrencyRate menu is ordered, in which
        // case the party's currency replaces CNY.
        head.setValue("ExRate_", 1);
        head.setValue("Currency_", "CNY");
        head.setValue("TB_", tb.name());
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("AppDate_", new Datetime().toString());
        head.setValue("Final_", false);
        head.setValue("IsArAPOffset_", true);
        // RA and PB post to ACC_4100_1020, RB and PA post to ACC_5100_1030, and any other type
        // posts to ACC_4100_1000. RA and RB always need a customer record and throw
        // CusNotFindException without one. PA and PB look up the supplier only when the currency
        // menu is on.
        switch (tb) {
            case RA:
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
                head.setValue("AccName_", Lang.as("营业费用-主营业外支出"));
                CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, code)
                        .orElseThrow(() -> new CusNotFindException(code));
                // IsBE_ is true whenever the customer's sales mode is non-zero.
                head.setValue("IsBE_", 0 != entity.getSalesMode_());
                String salesCode = entity.getSalesCode_();
                head.setValue("SalesCode_", salesCode);
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    head.setValue("Currency_", entity.getCurrency_());
                }
                break;
            case RB:
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_5100_1030());
                head.setValue("AccName_", Lang.as("营业收入-主营业外收入"));
                entity = EntityQuery.findOne(handle, CusInfoEntity.class, code)
                        .orElseThrow(() -> new CusNotFindException(code));
                head.setValue("IsBE_", 0 != entity.getSalesMode_());
                salesCode = entity.getSalesCode_();
                head.setValue("SalesCode_", salesCode);
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    head.setValue("Currency_", entity.getCurrency_());
                }
                break;
            case PA:
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_5100_1030());
                head.setValue("AccName_", Lang.as("营业收入-主营业外收入"));
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, code)
                            .orElseThrow(() -> new SupNotFindException(code));
                    head.setValue("Currency_", supInfo.getCurrency_());
                }
                break;
            case PB:
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
                head.setValue("AccName_", Lang.as("营业费用-主营业外支出"));
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, code)
                            .orElseThrow(() -> new SupNotFindException(code));
                    head.setValue("Currency_", supInfo.getCurrency_());
                }
                break;
            default:
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1000());
                head.setValue("AccName_", Lang.as("营业费用-未分类"));
                break;
        }
        // Each created fee document gets a fresh update key.
        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("UpdateDate_", new Datetime().toString());
        head.setValue("TBDate_", tbDate);
        head.setValue("OriAmount_", 0);

        dsB.first();
        while (dsB.fetch()) {
            dataIn.append().setValue("Subject_", dsB.getString("subject_"))
                    .setValue("OriAmount_", (dsB.getDouble("amount_") * (amount < 0 ? -1 : 1)))
                    .setValue("Remark_", dsB.getString("remark_"))
                    .setValue("Final_", false);
        }

        // An append failure throws here; on success, the new document number is read from the
        // returned head.
        DataRow headOut = FinanceServices.TAppTranFY.append.callLocal(handle, dataIn).getHeadOutElseThrow();
        String tbNo = headOut.getString("TBNo_");

        // The fee document is confirmed right after it is created, which is why cancelling has to
        // unconfirm it before voiding it.
        DataRow in = DataRow.of("Status_", TBStatusEnum.已生效, "TBNo_", tbNo, "isAsync", true);
        FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
        return tbNo;
    }

    // 作废单据
    private boolean updateStatus3(IHandle handle, EntityOne<ArApOffsetHEntity> entityH,
                                  EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws DataException {
        ArApOffsetHEntity caH = entityH.get();
        // Only drafts can be voided: a voided document cannot be voided again, and a final one
        // must be cancelled first. For that reason no fee documents need handling here.
        if (caH.getStatus_() == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        } else if (caH.getFinal_())//已生效单据不允许直接作废
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });

        String tableName = caH.getTb_().equals(TBType.RP.name()) ? Lang.as("应收转账单") : Lang.as("应付转账单");
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的%s %s"), handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    // 验证权限
    private void verifyPassport(IHandle handle, int status, String tb) throws DataValidateException {
        PassportRecord ps;
        // RP documents check the receivable manage permission, and every other type checks the
        // payable one.
        if (tb.equals(TBType.RP.name())) { // 判断单据属性
            ps = new PassportRecord(handle, "acc.ar.manage");
        } else {
            ps = new PassportRecord(handle, "acc.ap.manage");
        }
        String msg = "";
        boolean permission = false;
        // Voiding needs the recycle right, cancelling the cancel right and confirming the finish
        // right. Any other status leaves permission false, so stopRun always throws.
        switch (status) {
            case -1: {
                permission = ps.isRecycle();
                msg = Lang.as("作废");
                break;
            }
            case 0: {
                permission = ps.isCancel();
                msg = Lang.as("撤销");
                break;
            }
            case 1: {
                permission = ps.isFinish();
                msg = Lang.as("生效");
                break;
            }
        }
        String tbStr = tb.equals(TBType.RP.name()) ? Lang.as("应收转账单") : Lang.as("应付转账单");
        // The action word fills both the permission name and the refused action in the message.
        DataValidateException.stopRun(String.format(Lang.as("您没有%s的%s权限，不允许%s！"), tbStr, msg, msg), !permission);
    }

    @DataValidate(value = "CusCode_", message = "客户代码不允许为空！")
    public DataSet selectCR(IHandle handle, DataRow headIn) {
        String offsetNo = headIn.getString("offset_no_"); // 转账单号
        String cusCode = headIn.getString("CusCode_");
        // 获取对账单日期之前的记录
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // The Amount_ column returned is the line's remaining amount, not its original amount.
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.ManageNo_,b.SrcTB_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere where = cdsTmp.addWhere();
        // 查询条件
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.DueDate_", dueDate).eq("h.CusCode_", cusCode).eq("h.Final_", 1);
        // 已核销的不需要显示出来
        where.eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);

        // When isPositive is set, only lines with a remaining amount above zero are kept.
        if (headIn.getBoolean("isPositive")) {
            where.gt("b.Amount_-b.BillAmount_", 0);
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        // The search text may match either the remark or the ManageNo_ field.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 排除已转账的对账单
        cdsTmp.add("and not exists(select ar.TBNo_ from %s ar", "ARCashH");
        cdsTmp.add("inner join %s ab on ar.CorpNo_=ab.CorpNo_ and ar.TBNo_=ab.TBNo_", "ARCashB");
        cdsTmp.add("where ar.CorpNo_='%s' and ar.ObjCode_='%s' and ar.Status_=%s", handle.getCorpNo(),
                escapeSql(cusCode), TBStatusEnum.未生效.ordinal()).add("and ab.CRNo_=b.TBNo_ and ab.CRIt_=b.It_)");
        cdsTmp.add("order by b.TBNo_,b.It_");
        // Rows are edited and deleted below only to shape the result, so storage is disabled
        // before the loop.
        cdsTmp.openReadonly().disableStorage();
        // 判断应收转账单是否生效 扣除转账金额
        MysqlQuery query8 = new MysqlQuery(handle);
        // For each statement line, this sums the RP offset amounts against it: lines of the offset
        // document being edited (offset_no_) while it is a draft or confirmed, plus confirmed
        // lines of any document.
        while (cdsTmp.fetch()) {
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            query8.clear();
            query8.add("select sum(b.amount_) as amount_ from %s h", "t_arap_offseth");
            query8.add("inner join %s b on h.corp_no_=b.corp_no_", "t_arap_offsetb");
            query8.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and tb_='%s'", handle.getCorpNo(), TBType.RP.name());
            query8.add("and ((b.tb_no_='%s' and b.cr_no_='%s' and b.cr_it_=%s", escapeSql(offsetNo), escapeSql(tbNo), it);
            query8.add("and h.status_ in (0, 1)) or (b.cr_no_='%s' and b.cr_it_=%s and b.final_=1))", escapeSql(tbNo), it);
            query8.openReadonly();
            if (!query8.eof()) {
                // The shown amount is the absolute remaining minus the absolute claimed, e.g. 500
                // - 200 = 300. A remaining of -500 with -200 claimed also shows 300, so the sign
                // is not kept.
                double amount = Math.abs(cdsTmp.getDouble("Amount_")) - Math.abs(query8.getDouble("amount_"));
                // 如果记录已经超出了金额范围 就不在显示
                if (amount <= 0) {
                    // A line with nothing left to offset (0 or less) is removed from the result.
                    cdsTmp.delete();
                    continue;
                }
                cdsTmp.setValue("Amount_", amount); // 应收金额
                // TBName_ is the title of the statement line's source document type.
                cdsTmp.setValue("TBName_", TBType.of(cdsTmp.getString("SrcTB_")).title()); // 单据类型
            }
        }
        return cdsTmp.setState(1);
    }

    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String offsetNo = headIn.getString("offset_no_"); // 转账单号
        String supCode = headIn.getString("SupCode_");
        // 获取对账单日期之前的记录
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        // Mirrors selectCR for suppliers: it reads cpbillh/cpbillb, requires final headers, and
        // keeps lines in the pending-offset payable status.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.ManageNo_,b.SrcTB_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        // 查询条件
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.DueDate_", dueDate).eq("h.SupCode_", supCode).eq("h.Final_", 1);
        // 已核销的不需要显示出来
        where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);

        if (headIn.getBoolean("isPositive")) {
            where.gt("b.Amount_-b.BillAmount_", 0);
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 排除已转账的对账单
        cdsTmp.add("and not exists(select ar.TBNo_ from %s ar", "APCashH");
        cdsTmp.add("inner join %s ab on ar.CorpNo_=ab.CorpNo_ and ar.TBNo_=ab.TBNo_", "APCashB");
        cdsTmp.add("where ar.CorpNo_='%s' and ar.ObjCode_='%s' and ar.Status_=%s", handle.getCorpNo(),
                escapeSql(supCode), TBStatusEnum.未生效.ordinal()).add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();
        // 判断应付转账单是否生效 扣除转账金额
        MysqlQuery query8 = new MysqlQuery(handle);
        while (cdsTmp.fetch()) {
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            query8.clear();
            query8.add("select sum(b.amount_) as amount_ from %s h", "t_arap_offseth");
            query8.add("inner join %s b on h.corp_no_=b.corp_no_", "t_arap_offsetb");
            // Payable offsets are summed under type PR, while other methods treat every non-RP
            // document as payable.
            query8.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and tb_='%s'", handle.getCorpNo(), TBType.PR.name());
            query8.add("and ((b.tb_no_='%s' and b.cr_no_='%s' and b.cr_it_=%s", escapeSql(offsetNo), escapeSql(tbNo), it);
            query8.add("and h.status_ in (0, 1)) or (b.cr_no_='%s' and b.cr_it_=%s and b.final_=1))", escapeSql(tbNo), it);
            query8.openReadonly();
            if (!query8.eof()) {
                // This is the same rule as selectCR: for example, remaining 800 with 800 claimed
                // gives 0, and the line is dropped.
                double amount = Math.abs(cdsTmp.getDouble("Amount_")) - Math.abs(query8.getDouble("amount_"));
                // 如果记录已经超出了金额范围 就不在显示
                if (amount <= 0) {
                    cdsTmp.delete();
                    continue;
                }
                cdsTmp.setValue("Amount_", amount); // 应付金额
                cdsTmp.setValue("TBName_", TBType.of(cdsTmp.getString("SrcTB_")).title()); // 单据类型
            }
        }
        return cdsTmp.setState(1);
    }

    /**
     * Backslashes are doubled first and single quotes second, e.g. O'a\b becomes O''a\\b. A null
     * input returns null, which String.format prints as the text null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}

/*
 * Manages bank adjustment documents. Each document is a header row keyed by tb_no_ plus numbered
 * body lines that name a field with its old and new value. save creates or edits a document while
 * it is not effective, download and search read documents back with creator and updater names
 * filled in, and deleteBody removes one line. updateStatus moves a document between not effective,
 * effective and voided after checking acc.teller permissions; confirming also hands the header and
 * lines to BankChangeExecute. change goes straight to BankChangeExecute and returns the document
 * number it reports.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.cash.entity.BankAdjustBEntity;
import com.sytenix.cash.entity.BankAdjustHEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.other.CurrencyRate;

@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
@Scope("prototype")
@Component
public class SvrBankAdjust extends CustomService {

    /**
     * Turns the user codes in created_user_ and update_user_ into display names for download and
     * search.
     */
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Returns one document's lines as a data set whose head holds the header columns plus
     * create_name_ and update_name_. Each line also gets change_field_name_, resolved from the
     * header's src_tb_ and type_ and the line's own change_field_. A tb_no_ with no header throws
     * TBNoNotFindException.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        String tbNo = headIn.getString("tb_no_");

        EntityOne<BankAdjustHEntity> entityH = EntityOne.open(handle, BankAdjustHEntity.class, tbNo);
        entityH.isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dsB = EntityMany.open(handle, BankAdjustBEntity.class, tbNo).dataSet()
                .disableStorage();
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();

        String createUser = head.getString("created_user_");
        head.setValue("create_name_", userList.getName(createUser));
        String updateUser = head.getString("update_user_");
        head.setValue("update_name_", userList.getName(updateUser));

        dsB.first();
        while (dsB.fetch()) {
            dsB.setValue("change_field_name_", IChange.getChangeFieldName(head.getString("src_tb_"), dsB.getString("change_field_"), head.getEnum("type_", ChangeFactory.ChangeTypeEnum.class)));
        }
        return dsB.setState(1);
    }

    /**
     * Builds the header query from headIn. tb_no_, bank_name_ and created_user_ are equality
     * filters set through the where bound to headIn. dateFrom opens a date range that ends at
     * dateTo. bank_change_ limits src_tb_ to the document types listed by that BankChangeEnum
     * value.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, BankAdjustHEntity.class).setDataRow(headIn);
        where.eq("tb_no_");
        if (headIn.hasValue("dateFrom")) {
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        where.eq("bank_name_").eq("created_user_");
        if (headIn.hasValue("bank_change_")) {
            where.in("src_tb_", headIn.getEnum("bank_change_", BankChangeExecute.BankChangeEnum.class).getTbList());
        }
        // status_ above -2 filters on that exact status, for example 0. Exactly -2 means any
        // status except voided. A value below -2 adds no status filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.neq("status_", TBStatusEnum.已作废);
        }
        // searchText_ is ANDed in as one group: remark_ like the text, or tb_no_ equal to it, or
        // bank_name_ like it.
        if (headIn.hasValue("searchText_")) {
            where.AND().like("remark_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("tb_no_", headIn.getString("searchText_"))
                    .or().like("bank_name_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All);
        }
        // Rows come back ordered by document number, then date.
        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        DataSet ds = EntityMany.open(handle, BankAdjustHEntity.class, sql).dataSet().disableStorage();
        while (ds.fetch()) {
            String createUser = ds.getString("created_user_");
            ds.setValue("create_name_", userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", userList.getName(updateUser));
        }
        return ds.setState(1);
    }

    /**
     * Creates or edits a document that is not yet effective, inside one transaction. It returns
     * the document's lines with the header values on the head. An unknown tb_ makes
     * TBType.ofElseThrow throw before anything is read.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException, TBNotSupportException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));

            // 检验前端数据
            if (headIn.getBoolean("final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            // 判断前端数据是否一次性添加太多
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // 判断单号
            String tbNo = headIn.getString("tb_no_");
            // An empty tb_no_ means a new document, so a number is generated for the type given in
            // tb_.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, tbType);

            // The bank is looked up by bank_code_ when present, otherwise by bank_name_. Its
            // stored name, not the incoming one, becomes bank_name_, and only on a new header.
            EntityOne<BankInfoEntity> bankOne = EntityOne.open(handle, BankInfoEntity.class, (SqlWhere where) -> {
                if (headIn.hasValue("bank_code_")) {
                    where.eq("Code_", headIn.getString("bank_code_"));
                } else {
                    where.eq("Name_", headIn.getString("bank_name_"));
                }
            });

            EntityOne<BankAdjustHEntity> entityH = EntityOne.open(handle, BankAdjustHEntity.class, tbNo);
            // An existing header that is already effective cannot be edited, even when the
            // caller's final_ flag was false.
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"),
                    entityH.isPresent() && entityH.get().getStatus_() == TBStatusEnum.已生效.ordinal());
            BankAdjustHEntity hEntity = new BankAdjustHEntity();
            // For an existing header only remark_ changes; date, type and bank stay as first
            // saved.
            if (entityH.isPresent()) {
                hEntity = entityH.get();
                hEntity.setRemark_(headIn.getString("remark_"));
            } else {
                hEntity.setTb_no_(tbNo);
                hEntity.setTb_(tbType.name());
                hEntity.setTb_date_(headIn.getFastDate("tb_date_"));
                // New headers start not effective, the only status deleteBody accepts.
                hEntity.setStatus_(TBStatusEnum.未生效.ordinal());
                hEntity.setBank_name_(bankOne.get().getName_());
                hEntity.setRemark_(headIn.getString("remark_"));
            }


            // 更新数据
            EntityMany<BankAdjustBEntity> entityB = EntityMany.open(handle, BankAdjustBEntity.class, tbNo);
            // New lines are collected here and inserted in a single call after the loop.
            List<BankAdjustBEntity> items = new ArrayList<>();
            DataSet dsB = entityB.dataSet();
            while (dataIn.fetch()) {
                BankAdjustBEntity item = new BankAdjustBEntity();
                // An incoming line updates the stored line with the same it_, but only when the
                // incoming line carries it_. For example, an incoming line with it_ 3 updates
                // stored line 3 wherever it stands in the request. Lines without it_ are always
                // appended.
                if (dsB.locate("it_", dataIn.getInt("it_")) && dataIn.current().hasValue("it_")) {
                    // recNo after locate is 1-based, hence the minus one to reach the entity
                    // index. The stored change_field_ of an updated line is kept; only subject,
                    // values and final_ are rewritten.
                    item = entityB.get(dsB.recNo() - 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    entityB.post(item);
                } else {
                    item.setTb_no_(tbNo);
                    // New numbers continue after the stored lines and the lines already queued.
                    // With 3 stored lines, the first new line gets 4 and the second gets 5.
                    // Updating existing lines does not shift this count.
                    item.setIt_(entityB.dataSet().size() + items.size() + 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    // A line added by FrmBankAdjust.appendBody brings its amount as amount_, and changes Amount_.
                    item.setChange_field_(dataIn.current().hasValue("amount_") ? "Amount_" : dataIn.getString("change_field_"));
                    item.setNew_value_(dataIn.current().hasValue("amount_") ? dataIn.getString("amount_") : dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    items.add(item);
                }
            }
            // insert is skipped when every incoming line matched a stored one.
            if (items.size() > 0) {
                entityB.insert(items);
            }
            entityH.post(hEntity);
            entityB.dataSet().setReadonly(false);
            // The returned body data set carries the saved header on its head, like download but
            // without the user names.
            entityB.dataSet().head().copyValues(entityH.dataSet().current());
            tx.commit();
            return entityB.dataSet().setState(1);
        }
    }

    /**
     * Deletes the line whose it_ matches and renumbers the rest. It is refused unless the header
     * is not effective, which blocks both effective and voided documents. An unknown tb_no_ throws
     * TBNoNotFindException.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");

        EntityOne<BankAdjustHEntity> entityH = EntityOne.open(handle, BankAdjustHEntity.class, tbNo);
        entityH.isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataValidateException.stopRun(Lang.as("单据已生效或已作废，不允许删除！"),
                entityH.get().getStatus_() != TBStatusEnum.未生效.ordinal());

        EntityMany<BankAdjustBEntity> entityB = EntityMany.open(handle, BankAdjustBEntity.class, tbNo);
        // After the line is removed, the remaining lines are renumbered to their record positions
        // so it_ stays 1..n. For example, deleting line 2 of 1,2,3 leaves 1,2.
        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        BankAdjustHEntity item = entityH.get();
        item.post();
        return new DataSet().setOk();
    }

    /**
     * Dispatches on the requested status_: not effective reverts, effective confirms, voided
     * voids, and any other status is rejected. Each helper either throws or returns true, and the
     * commit follows only a true result. A failed check therefore leaves the transaction
     * uncommitted.
     */
    @DataValidate(value = "tb_no_", message = "银行变更单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<BankAdjustHEntity> entityH = EntityOne.open(handle, BankAdjustHEntity.class, tbNo);
            entityH.isEmptyThrow(() -> new DataQueryException(Lang.as("找不到银行变更单 %s"), tbNo));
            EntityMany<BankAdjustBEntity> entityB = EntityMany.open(handle, BankAdjustBEntity.class, tbNo);
            boolean result;
            switch (status) {
                case 未生效 -> result = updateStatus0(handle, entityH, entityB, headIn);
                case 已生效 -> result = updateStatus2(handle, entityH, entityB, headIn);
                case 已作废 -> result = updateStatus3(handle, entityH, entityB, tbNo);
                default -> throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.name());
            }
            if (result) {
                tx.commit();
            }
        }
        return new DataSet().setOk();
    }

    /**
     * Reverting is refused for a document already not effective or voided, and needs the cancel
     * right on acc.teller. The header status and final_ flag are reset, and every line gets final_
     * false.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<BankAdjustHEntity> entityH, EntityMany<BankAdjustBEntity> entityB, DataRow headIn) throws DataException {
        BankAdjustHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        DataValidateException.stopRun(Lang.as("不可重复撤销单据！"), caH.getStatus_() == TBStatusEnum.未生效.ordinal());
        DataValidateException.stopRun(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), caH.getUpdate_time_(), caH.getUpdate_user_()), caH.getStatus_() == TBStatusEnum.已作废.ordinal());

        PassportRecord ps = new PassportRecord(handle, "acc.teller");

        DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销！"), tb.title()), !ps.isCancel());

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效.ordinal());
            item.setFinal_(false);

        });
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        return true;
    }

    /**
     * Confirming is refused when the header is already effective or final_. It needs the finish
     * right on acc.teller and at least one line. Header and lines are flagged final before
     * BankChangeExecute.change receives the header row and the line data set. All of this runs in
     * the caller's transaction, so if change throws, nothing is committed.
     */
    private boolean updateStatus2(IHandle handle, EntityOne<BankAdjustHEntity> entityH, EntityMany<BankAdjustBEntity> entityB, DataRow headIn) throws DataException {
        BankAdjustHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), caH.getStatus_() == TBStatusEnum.已生效.ordinal() || caH.getFinal_());

        PassportRecord ps = new PassportRecord(handle, "acc.teller");

        DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"), tb.title()), !ps.isFinish());

        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.size() == 0);

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });

        ChangeFactory change = new BankChangeExecute();
        change.change(handle, entityH.current(), entityB.dataSet());
        return true;
    }

    /**
     * Voiding is refused for a final_ document, so an effective one must be reverted first. It
     * also needs the recycle right on acc.teller. Only the header changes; lines keep their final_
     * flag.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<BankAdjustHEntity> entityH, EntityMany<BankAdjustBEntity> entityB, String tbNo) throws DataValidateException {
        BankAdjustHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"), caH.getStatus_() == TBStatusEnum.已作废.ordinal());

        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), caH.getFinal_());
        PassportRecord ps = new PassportRecord(handle, "acc.teller");

        DataValidateException.stopRun(String.format(Lang.as("您没有%s作废权限，不允许作废！"), tb.title()), !ps.isRecycle());

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废.ordinal());
            item.setFinal_(false);
        });

        return true;
    }

    /**
     * tbNo and changeReason must be present. BankChangeExecute is initialised from headIn and
     * inserts the change. The result carries only the document number it reports, as tbNo on the
     * head.
     */
    @DataValidates({
            @DataValidate(value = "tbNo",message = "单号不允许为空！"),
            @DataValidate(value = "changeReason",message = "变更原因不允许为空！")
    })
    public DataSet change(IHandle handle, DataRow headIn) throws DataException {
        ChangeFactory change = new BankChangeExecute();
        change.init(handle, headIn);
        change.insertChange();
        // 结束
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo", change.getTbNo());
        return dataSet.setState(1);
    }
}

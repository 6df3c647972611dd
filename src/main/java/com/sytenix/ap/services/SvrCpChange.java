/*
 * Serves the payable change document: a head row with numbered lines, each line holding a subject
 * with its old and new values. download and search read documents and add user names and
 * change-field labels for display. save creates or updates a draft head and merges incoming lines,
 * and deleteBody removes one line and renumbers the rest. updateStatus moves a document between
 * 未生效, 已生效 and 已作废 inside one transaction. Only the move to 已生效 runs the ChangeFactory from
 * newChange() against the head and lines, and change() starts a change through the same factory
 * from raw input.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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
import com.sytenix.ap.entity.CpChangeBEntity;
import com.sytenix.ap.entity.CpChangeHEntity;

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
import site.diteng.common.cash.other.CurrencyRate;

/**
 * 应付变更服务
 */
@Component
@Scope("prototype")
public class SvrCpChange extends CustomService {
    /**
     * Turns the created_user_ and update_user_ codes into the create_name_ and update_name_
     * display values in download and search.
     */
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;

    /** The change head entity (its table); the AR change documents name their own. */
    protected Class<CpChangeHEntity> headClass() {
        // download, search, deleteBody and updateStatus open their head entity through this
        // method, while save still builds CpChangeHEntity objects directly.
        return CpChangeHEntity.class;
    }

    /**
     * Line entity, keyed by the document number and opened by the same methods that use headClass.
     */
    protected Class<CpChangeBEntity> bodyClass() {
        return CpChangeBEntity.class;
    }

    /**
     * Supplies the ChangeFactory used both when a document takes effect in updateStatus2 and by
     * change(). Each call returns a new instance.
     */
    protected ChangeFactory newChange() {
        return new CpChangeExecute();
    }

    /**
     * 下载变更单单头及单身，并补充用户名称与变更栏位名称
     *
     * @param handle 上下文对象
     * @param headIn 输入参数
     * @return 返回单身，单头信息在 head 中
     * @throws TBNoNotFindException 数据不存在
     */
    @DataValidate(value = "tb_no_", name = "\u5355\u636e\u7f16\u53f7", message = "%s\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        String tbNo = headIn.getString("tb_no_");
        // A missing head throws TBNoNotFindException before any line is read.
        var entityH = EntityOne.open(handle, headClass(), tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dsB = EntityMany.open(handle, bodyClass(), tbNo).dataSet().disableStorage();
        // Copies the head's fields into the head of the line DataSet, so the caller gets head and
        // lines in one result.
        dsB.head().copyValues(entityH.dataSet().current());

        DataRow head = dsB.head();
        String createUser = head.getString("created_user_");
        head.setValue("create_name_", this.userList.getName(createUser));
        String updateUser = head.getString("update_user_");
        head.setValue("update_name_", this.userList.getName(updateUser));

        // Rewinds the cursor so the fetch loop visits every line from the first.
        dsB.first();
        while (dsB.fetch()) {
            // The label depends on the head's src_tb_ and type_ together with each line's
            // change_field_, so the same field code can get different names under different heads.
            String changeField = IChange.getChangeFieldName(head.getString("src_tb_"), dsB.getString("change_field_"),
                    head.getEnum("type_", ChangeFactory.ChangeTypeEnum.class));
            dsB.setValue("change_field_name_", changeField);
        }
        return dsB.setState(1);
    }

    /**
     * 查询变更单头
     *
     * @param handle 上下文对象
     * @param headIn 输入参数
     * @return 返回 DataSet
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, headClass()).setDataRow(headIn);
        where.eq("tb_no_");

        // A date range applies only when dateFrom is given, and dateTo is then read as its end.
        if (headIn.hasValue("dateFrom"))
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));

        where.eq("created_user_");

        // status_ has three cases: a value above -2 must match exactly, -2 means any status except
        // 已作废, and a value below -2 adds no status filter. For example, -2 keeps both 未生效 and 已生效
        // documents.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else if (headIn.getInt("status_") == -2) {
                where.neq("status_", TBStatusEnum.已作废);
            }
        }

        // searchText
        if (headIn.hasValue("searchText_")) {
            where.AND().like("remark_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or().eq("tb_no_", headIn.getString("searchText_"));
        }
        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        // Returns heads only, without lines. Each matched head gets its creator and updater names
        // in the loop below.
        var ds = EntityMany.open(handle, headClass(), sql).dataSet().disableStorage();
        while (ds.fetch()) {
            String createUser = ds.getString("created_user_");
            ds.setValue("create_name_", this.userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", this.userList.getName(updateUser));
        }
        return ds.setState(1);
    }

    /**
     * 保存数据
     *
     * @param handle 上下文对象
     * @param dataIn 输入参数
     * @return 返回
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException, TBNotSupportException {
        // The head and line writes below commit together at the end; an exception before
        // tx.commit() means no commit happens.
        try (Transaction tx = new Transaction(handle)) {

            DataRow headIn = dataIn.head();
            // The document type must be a known TBType, otherwise ofElseThrow throws before
            // anything is written.
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));

            // An input head flagged final_ is refused outright, so effective data cannot be
            // written through save.
            if (headIn.getBoolean("final_"))
                throw new DataValidateException(Lang.as("\u8c03\u7528\u9519\u8bef\uff0c\u4e0d\u80fd\u4fdd\u5b58\u5df2\u751f\u6548\u7684\u6570\u636e\uff01"));

            // 单身记录最多保存500笔
            DataValidateException.stopRun(Lang.as("\u5355\u8eab\u8bb0\u5f55\u8d85\u8fc7500\u7b14\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58\uff0c\u8bf7\u60a8\u5206\u591a\u5f20\u5355\u636e\u4fdd\u5b58\uff01"), dataIn.size() > 500);
            String tbNo = headIn.getString("tb_no_");
            // An empty tb_no_ marks a new document, and a fresh number is generated for its type.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, tbType);


            // 单头写入
            var entityH = EntityOne.open(handle, headClass(), tbNo);
            CpChangeHEntity hEntity = new CpChangeHEntity();
            // For an existing document only remark_ is taken from the input, and its date, type
            // and status stay as stored. A new head starts as 未生效 with the input tb_date_.
            if (entityH.isPresent()) {
                hEntity = entityH.get();
                hEntity.setRemark_(headIn.getString("remark_"));
            } else {
                hEntity.setTb_no_(tbNo);
                hEntity.setTb_(tbType.name());
                hEntity.setTb_date_(headIn.getFastDate("tb_date_"));
                hEntity.setStatus_(TBStatusEnum.未生效.ordinal());
                hEntity.setRemark_(headIn.getString("remark_"));
            }

            // 单身、子表写入
            var entityB = EntityMany.open(handle, bodyClass(), tbNo);
            List<CpChangeBEntity> items = new ArrayList<>();
            DataSet dsB = entityB.dataSet();
            while (dataIn.fetch()) {
                CpChangeBEntity item = new CpChangeBEntity();
                // An incoming row updates a stored line only when it carries it_ and a stored
                // line's it_ equals the incoming row's it_. Every other row becomes a new
                // line. Either way final_ is reset to false.
                if (dataIn.current().hasValue("it_") && dsB.locate("it_", dataIn.getInt("it_"))) {
                    // locate has moved dsB's cursor to the matching stored line, and recNo() minus
                    // one gives that line's index for entityB.get.
                    item = entityB.get(dsB.recNo() - 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    entityB.post(item);
                } else {
                    item.setTb_no_(tbNo);
                    // A new line is numbered after the stored lines and the new ones before it.
                    item.setIt_(entityB.dataSet().size() + items.size() + 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    items.add(item);
                }
            }
            // New lines go in as one batch, after all incoming rows have been matched.
            if (items.size() > 0)
                entityB.insert(items);
            entityH.post(hEntity);
            entityB.dataSet().setReadonly(false);
            // The returned DataSet carries the saved lines plus the head's values in its head. It
            // is made writable first so copyValues can fill that head.
            entityB.dataSet().head().copyValues(entityH.dataSet().current());
            tx.commit();
            return entityB.dataSet().setState(1);
        }
    }

    /**
     * 删除单身
     *
     * @param handle 上下文对象
     * @param headIn 输入参数
     * @return DataSet
     * @throws TBNoNotFindException 数据不存在
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        // The head must exist, otherwise TBNoNotFindException is thrown before any line is
        // touched.
        var entityH = EntityOne.open(handle, headClass(), tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        var entityB = EntityMany.open(handle, bodyClass(), tbNo);
        // Removes every line whose it_ equals the input it_. If none match, nothing is removed and
        // the renumbering below still runs.
        entityB.deleteIf(detail -> detail.getIt_().intValue() == it);
        entityB.updateAll(detail -> {
            detail.setIt_(detail.findRecNo());
        });


        // Posts the head after the line changes. These steps run without the Transaction that save
        // and updateStatus use.
        CpChangeHEntity item = entityH.get();
        item.post();
        return new DataSet().setOk();
    }

    /**
     * 更新单据状态
     *
     * @param handle 上下文对象
     * @param headIn 输入参数
     * @return 返回
     */
    @DataValidate(value = "tb_no_", message = "\u5e94\u6536\u53d8\u66f4\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // status_ picks the handler: 未生效 reverts, 已生效 confirms and applies the change, and 已作废
        // voids. Any other status throws.
        TBStatusEnum newStatus = headIn.getEnum("status_", TBStatusEnum.class);
        boolean result;
        try (Transaction tx = new Transaction(handle)) {
            var entityH = EntityOne.open(handle, headClass(), tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5e94\u6536\u53d8\u66f4 %s"), tbNo));
            var entityB = EntityMany.open(handle, bodyClass(), tbNo);
            switch (newStatus) {
                case 未生效:
                    result = updateStatus0(handle, entityH, entityB, headIn);
                    break;
                case 已生效:
                    result = updateStatus2(handle, entityH, entityB, headIn);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("\u9519\u8bef\u7684\u8c03\u7528\u65b9\u5f0f\uff0cNewStatus = ") + newStatus.name());
            }
            // Each handler returns true or throws on a failed check, so the commit happens only
            // when the whole move succeeded.
            if (result)
                tx.commit();
        }
        return new DataSet().setOk();
    }

    private boolean updateStatus0(IHandle handle, EntityOne<CpChangeHEntity> entityH,
                                  EntityMany<CpChangeBEntity> entityB, DataRow headIn) throws DataException {
        // Reverting is refused when the document is already 未生效 or is 已作废. The second message
        // shows update_time_ and update_user_.
        CpChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        // 检查是否重复撤销
        DataValidateException.stopRun(Lang.as("\u4e0d\u53ef\u91cd\u590d\u64a4\u9500\u5355\u636e\uff01"), caH.getStatus_() == TBStatusEnum.未生效.ordinal());

        // 检查单据状态
        String msg = String.format(Lang.as("\u6b64\u5355\u636e\u5df2\u4e8e %s \u88ab %s \u4f5c\u5e9f\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u64a4\u9500\uff01"), caH.getUpdate_time_(), caH.getUpdate_user_());
        DataValidateException.stopRun(msg, caH.getStatus_() == TBStatusEnum.已作废.ordinal());

        // 检查当前用户权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        msg = String.format(Lang.as("\u60a8\u6ca1\u6709%s\u64a4\u9500\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff01"), tb.title());
        // Requires the cancel right on "acc.teller", and the refusal message names the document
        // type's title.
        DataValidateException.stopRun(msg, !ps.isCancel());

        // Clears final_ on the head and every line. updateStatus3 refuses any head with final_
        // set, so this is what lets a reverted document be voided.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效.ordinal());
            item.setFinal_(false);
        });
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        return true;
    }

    private boolean updateStatus2(IHandle handle, EntityOne<CpChangeHEntity> entityH,
                                  EntityMany<CpChangeBEntity> entityB, DataRow headIn) throws DataException {
        // Confirming is refused when the head is already 已生效 or already has final_ set.
        CpChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());

        // 判断单据状态
        DataValidateException.stopRun(Lang.as("\u4e0d\u53ef\u4ee5\u91cd\u590d\u786e\u8ba4\u5355\u636e\uff01"),
                caH.getStatus_() == TBStatusEnum.已生效.ordinal() || caH.getFinal_());

        // 检查当前用户权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        String msg = String.format(Lang.as("\u60a8\u6ca1\u6709%s\u751f\u6548\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01"), tb.title());
        // Requires the finish right on "acc.teller".
        DataValidateException.stopRun(msg, !ps.isFinish());

        // 判断单身明细
        DataValidateException.stopRun(Lang.as("\u5355\u8eab\u8bb0\u5f55\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u5355\u636e\uff01"), entityB.size() == 0);

        // 将数据更新到数据库中
        entityH.update(item -> {
            // Head and lines are marked final before the change runs, so the change logic reads
            // the already updated rows.
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });

        ChangeFactory change = newChange();
        // An exception thrown here leaves updateStatus before its commit, so the new status and
        // final_ flags are not committed either.
        change.change(handle, entityH.current(), entityB.dataSet());
        return true;
    }

    private boolean updateStatus3(IHandle handle, EntityOne<CpChangeHEntity> entityH,
                                  EntityMany<CpChangeBEntity> entityB, String tbNo) throws DataValidateException {
        // Voiding is refused when the head is already 已作废 or has final_ set, so an effective
        // document must first be reverted to 未生效.
        CpChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());

        // 判断单据状态
        DataValidateException.stopRun(Lang.as("\u4e0d\u53ef\u4ee5\u91cd\u590d\u4f5c\u5e9f\u5355\u636e\uff01"), caH.getStatus_() == TBStatusEnum.已作废.ordinal());

        // 判断单据是否生效
        DataValidateException.stopRun(Lang.as("\u60a8\u4e0d\u53ef\u4ee5\u76f4\u63a5\u4f5c\u5e9f\u5df2\u751f\u6548\u7684\u5355\u636e\uff01"), caH.getFinal_());

        // 检查当前用户权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        String msg = String.format(Lang.as("\u60a8\u6ca1\u6709%s\u4f5c\u5e9f\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u4f5c\u5e9f\uff01"), tb.title());
        // Requires the recycle right on "acc.teller".
        DataValidateException.stopRun(msg, !ps.isRecycle());

        // Only the head changes; the lines keep their final_ flags.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废.ordinal());
            item.setFinal_(false);
        });
        return true;
    }

    @DataValidates({@DataValidate(value = "tbNo", message = "\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), @DataValidate(value = "changeReason", message = "\u53d8\u66f4\u539f\u56e0\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")})
    public DataSet change(IHandle handle, DataRow headIn) throws DataException {
        // The annotations require tbNo and changeReason in headIn. The factory reads the input in
        // init and writes the change in insertChange, and its getTbNo value is returned as tbNo in
        // the result head.
        ChangeFactory change = newChange();
        change.init(handle, headIn);
        change.insertChange();
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo", change.getTbNo());
        return dataSet.setState(1);
    }

}

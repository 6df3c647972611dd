/*
 * Manages "BmChange" documents, each made of a header (BmChangeHEntity) and numbered body lines
 * (BmChangeBEntity). It loads, searches, saves and deletes single lines, and moves a document
 * between not effective, effective and voided. It also starts a new change through
 * BmChangeExecute. save and updateStatus run inside a Transaction, and updateStatus hands each
 * target status to a private helper that validates and writes inside that transaction. Becoming
 * effective marks the header and every line final, then lets BmChangeExecute apply the lines.
 * download and search turn user codes into display names through the injected userList.
 */
package com.sytenix.cash.service;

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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.accounting.other.change.ChangeFactory;
import com.sytenix.accounting.other.change.IChange;
import com.sytenix.cash.entity.BmChangeBEntity;
import com.sytenix.cash.entity.BmChangeHEntity;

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

@Component
@Scope("prototype")
public class SvrBmChange implements IService {

    /**
     * User-code to display-name lookup used to fill create_name_ and update_name_.
     */
    @Autowired
    private UserList userList;

    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        // 获得 tb_no_
        String tbNo = headIn.getString("tb_no_");
        // The header is loaded first, so an unknown tb_no_ fails with TBNoNotFindException before
        // any body lines are read.
        EntityOne<BmChangeHEntity> entityH = EntityOne.open(handle, BmChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dsB = EntityMany.open(handle, BmChangeBEntity.class, tbNo)
                .dataSet().disableStorage();

        // 拷贝头部信息
        dsB.head().copyValues(entityH.dataSet().current());

        // 添加 create_name_、update_name_
        DataRow head = dsB.head();
        String createUser = head.getString("created_user_");
        head.setValue("create_name_", userList.getName(createUser));
        String updateUser = head.getString("update_user_");
        head.setValue("update_name_", userList.getName(updateUser));

        dsB.first();
        // change_field_name_ combines the header's src_tb_ and type_ with each line's
        // change_field_, giving a readable name per changed field.
        while (dsB.fetch()) {
            // 添加 change_field_name_
            dsB.setValue("change_field_name_", IChange.getChangeFieldName(head.getString("src_tb_"),
                    dsB.getString("change_field_"), head.getEnum("type_", ChangeFactory.ChangeTypeEnum.class)));
        }
        return dsB.setState(1);
    }

    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        // setDataRow lets the one-argument eq calls for tb_no_ and created_user_ take their values
        // from headIn.
        SqlWhere where = SqlWhere.create(handle, BmChangeHEntity.class).setDataRow(headIn);
        where.eq("tb_no_");
        // dateTo is read only when dateFrom is present, and the two bound the range together.
        if (headIn.hasValue("dateFrom")) {
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        where.eq("created_user_");
        // A status_ above -2 is matched exactly, so -1 selects status -1 only. Exactly -2 selects
        // every status except voided, and anything below -2 adds no status filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else if (headIn.getInt("status_") == -2) {
                where.neq("status_", TBStatusEnum.已作废);
            }
        }
        // A search text matches either a remark_ containing it or a tb_no_ equal to it.
        if (headIn.hasValue("searchText_")) {
            where.AND().like("remark_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or().eq(
                "tb_no_", headIn.getString("searchText_"));
        }
        // 制作查询sql
        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        // 开启查询语句
        DataSet ds = EntityMany.open(handle, BmChangeHEntity.class, sql)
                .dataSet().disableStorage();

        // 设定 create_name_ + update_name_
        while (ds.fetch()) {
            String createUser = ds.getString("created_user_");
            ds.setValue("create_name_", userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", userList.getName(updateUser));
        }
        // 返回查询结果
        return ds.setState(1);
    }

    /**
     * Saves a header and its lines in one transaction: existing lines are updated in place, new
     * lines are inserted in a batch, and the merged lines are returned with the header copied into
     * the head.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException, TBNotSupportException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // 检查单据类型
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));
            // 检查单据是否已生效
            if (headIn.getBoolean("final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            // 检查单据明细是否超过500笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            // 检查单据编号是否符合要求，若为空：生成新单号
            String tbNo = headIn.getString("tb_no_");
            // An empty tb_no_ gets a fresh number for the document type. A non-empty number that
            // is not stored yet is created below under that same number.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(handle, tbType);
            }

            // 加载主档表
            EntityOne<BmChangeHEntity> entityH = EntityOne.open(handle, BmChangeHEntity.class, tbNo);
            BmChangeHEntity hEntity = new BmChangeHEntity();
            // For an existing header only remark_ changes; tb_, tb_date_ and status_ keep their
            // stored values.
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

            // 加载身档
            EntityMany<BmChangeBEntity> entityB = EntityMany.open(handle, BmChangeBEntity.class, tbNo);
            List<BmChangeBEntity> items = new ArrayList<>();
            DataSet dsB = entityB.dataSet();
            while (dataIn.fetch()) {
                BmChangeBEntity item = new BmChangeBEntity();
                // An input row updates the stored line with the same it_ only when the input row
                // carries it_. Otherwise it is queued as a new line.
                if (dsB.locate("it_", dataIn.getInt("it_")) && dataIn.current().hasValue("it_")) {
                    // recNo is taken as 1-based while entityB.get is indexed from 0, hence the
                    // minus one.
                    item = entityB.get(dsB.recNo() - 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                } else {
                    item.setTb_no_(tbNo);
                    // New line numbers continue after the stored lines and the lines already
                    // queued. With 3 stored lines and 2 queued, this line gets 3 + 2 + 1 = 6.
                    item.setIt_(entityB.dataSet().size() + items.size() + 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    items.add(item);
                    // Queued lines skip the per-item post and are inserted together after the
                    // loop.
                    continue;
                }
                entityB.post(item);
            }
            // 新增项
            if (items.size() > 0) {
                entityB.insert(items);
            }
            // The header is posted after its lines, still inside the same transaction.
            entityH.post(hEntity);

            // The result dataset is made writable here so the header values can be copied into its
            // head before it is returned.
            entityB.dataSet().setReadonly(false);
            entityB.dataSet().head().copyValues(entityH.dataSet().current());
            tx.commit();
            return entityB.dataSet().setState(1);
        }
    }

    public DataSet deleteBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");

        // 载入主档
        EntityOne<BmChangeHEntity> entityH = EntityOne.open(handle, BmChangeHEntity.class,
                        tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        // 删除身档
        EntityMany<BmChangeBEntity> entityB = EntityMany.open(handle, BmChangeBEntity.class, tbNo);
        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // 保存主档
        BmChangeHEntity item = entityH.get();
        item.post();
        return new DataSet().setOk();
    }

    @DataValidate(value = "tb_no_", message = "应收变更单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // Only 未生效, 已生效 and 已作废 are accepted as targets; any other status throws in the default
        // branch.
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        // 调用私有方法更新状态
        try (Transaction tx = new Transaction(handle)) {
            // 载入主表
            EntityOne<BmChangeHEntity> entityH = EntityOne.open(handle, BmChangeHEntity.class, tbNo)
                    .isEmptyThrow(() ->
                            new DataQueryException(Lang.as("找不到应收变更 %s"), tbNo));
            // 载入身表
            EntityMany<BmChangeBEntity> entityB = EntityMany.open(handle, BmChangeBEntity.class, tbNo);

            // Every helper shown returns true or throws. When one throws, commit is skipped and
            // none of its writes are committed.
            boolean result;
            switch (status) {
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
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.name());
            }

            if (result) {
                tx.commit();
            }
        }
        return new DataSet().setOk();
    }

    // 单据状态为未生效
    private boolean updateStatus0(IHandle handle, EntityOne<BmChangeHEntity> entityH,
                                  EntityMany<BmChangeBEntity> entityB, DataRow headIn) throws DataException {
        // Undoing is refused when the document is already not effective or has been voided, and it
        // needs cancel rights on "acc.teller". The header status goes back to not effective, and
        // the header and every line lose their final flag.
        BmChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        // 检查单据是否能够撤销
        DataValidateException.stopRun(Lang.as("不可重复撤销单据！"),
                caH.getStatus_() == TBStatusEnum.未生效.ordinal());
        // The message names when and by whom the document was voided, taken from the header's last
        // update.
        DataValidateException.stopRun(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                        caH.getUpdate_time_(), caH.getUpdate_user_()),
                caH.getStatus_() == TBStatusEnum.已作废.ordinal());

        // 检查操作人员是否有撤销权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销！"),
                tb.title()), !ps.isCancel());

        // 更新单据状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效.ordinal());
            item.setFinal_(false);
        });
        entityB.updateAll(item -> item.setFinal_(false));

        return true;
    }

    // 单据状态为已生效
    private boolean updateStatus2(IHandle handle, EntityOne<BmChangeHEntity> entityH,
                                  EntityMany<BmChangeBEntity> entityB, DataRow headIn) throws DataException {

        // Confirming is refused when the header is already effective or already final. It also
        // needs finish rights on "acc.teller" and at least one body line.
        BmChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        // 检查是否可以重复生效
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                caH.getStatus_() == TBStatusEnum.已生效.ordinal() || caH.getFinal_());

        // 检查操作人员是否有生效权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效！"),
                tb.title()), !ps.isFinish());


        // 检查单身记录是否有1笔
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), entityB.size() == 0);

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });
        entityB.updateAll(item -> item.setFinal_(true));
        // The change is applied after the header and lines are flagged, and still inside the
        // caller's transaction, so a failure here stops the commit.
        ChangeFactory change = new BmChangeExecute();
        change.change(handle, entityH.current(), entityB.dataSet());

        return true;
    }

    // 单据状态为已作废
    private boolean updateStatus3(IHandle handle, EntityOne<BmChangeHEntity> entityH,
                                  EntityMany<BmChangeBEntity> entityB, String tbNo) throws DataValidateException {
        // Voiding is refused for a document already voided or final, and needs recycle rights on
        // "acc.teller". Only the header is updated; the lines are left as they are.
        BmChangeHEntity caH = entityH.get();
        TBType tb = TBType.of(caH.getTb_());
        // 检查是否可以重复作废
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"),
                caH.getStatus_() == TBStatusEnum.已作废.ordinal());
        // 不能作废已确认的单据
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), caH.getFinal_());

        // 检查操作人员是否有作废权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s作废权限，不允许作废！"),
                tb.title()), !ps.isRecycle());
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废.ordinal());
            item.setFinal_(false);
        });

        return true;
    }

    @DataValidates({@DataValidate(value = "tbNo", message = "单号不允许为空！"),
            @DataValidate(value = "changeReason", message = "变更原因不允许为空！")})
    public DataSet change(IHandle handle, DataRow headIn) throws DataException {
        // BmChangeExecute is initialised from headIn, where tbNo and changeReason are required,
        // and then inserts the change. The number it reports afterwards is returned in the head as
        // tbNo.
        ChangeFactory change = new BmChangeExecute();
        change.init(handle, headIn);
        change.insertChange();
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo", change.getTbNo());
        return dataSet.setState(1);
    }
}

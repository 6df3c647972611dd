/*
 * Records a field-level change to a business document and applies it. init must run first: it
 * reads the document number and reason and parses the newData and oldData JSON into two DataSets.
 * execute picks an IChangeSource by the number's first two characters and lets it prepare and
 * validate. Inside one transaction it then writes the change header and lines, bumps the document
 * version and runs side effects, and the source's callback runs only after commit. Only the head
 * rows of the two sets are compared.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.accounting.entity.ChangebEntity;
import com.sytenix.accounting.entity.ChangehEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class ChangeExecute {
    //业务受体
    private IHandle handle;
    //单据号
    private String tbNo;
    //变更原因
    private String changeReason;

    private DataSet newSet;

    private DataSet oldSet;

    public void init(IHandle handle, DataRow headIn) {
        this.handle = handle;
        this.tbNo = headIn.getString("TBNo_");
        this.changeReason = headIn.getString("ChangeReason_");
        this.newSet = new DataSet().setJson(headIn.getString("newData"));
        this.oldSet = new DataSet().setJson(headIn.getString("oldData"));
    }

    public void execute() throws DataException {
        // The first two characters of the document number form the table code for the bean-name
        // suffix lookup, so tbNo must hold at least two characters.
        IChangeSource iChangeSource = IChangeSource.getIChangeSource(this.tbNo.substring(0, 2));
        iChangeSource.createData(handle, tbNo);
        //校验
        iChangeSource.check(this.handle, this.tbNo, this.newSet);
        // An exception before commit leaves the transaction closed without committing, so no
        // change lines, version bump or side effects are committed.
        try (Transaction tx = new Transaction(this.handle)) {
            boolean insertBool = insertChangeb(iChangeSource);
            // False means no field of the new head differs from the old head.
            if (!insertBool) {
                throw new DataValidateException(Lang.as("变更失败：无变更数据！"));
            }
            iChangeSource.updateVerion(this.newSet);
            iChangeSource.changethandle(this.handle, newSet, oldSet);
            tx.commit();
        }
        // This runs outside the transaction, so a failure here cannot undo the committed change.
        iChangeSource.callback(this.handle, newSet, oldSet);
    }

    /**
     * 插入变更头表及身表
     */
    public boolean insertChangeb(IChangeSource iChangeSource) throws DataValidateException {
        // The change number is the document number, an underscore, the source's version and a
        // literal 1. For number AB001 and version 2 it is AB001_21.
        String versionNo = this.tbNo + "_" + iChangeSource.verion() + "1";

        EntityOne<ChangehEntity> changehOne = EntityOne.open(this.handle, ChangehEntity.class, versionNo);
        // Only one change header may exist per change number. A rerun while the version is
        // unchanged fails here before anything is written.
        if (changehOne.isPresent()) {
            throw new DataValidateException(String.format(Lang.as("变更单 %s已存在，无法变更！"), versionNo));
        }

        //变更身表
        EntityMany<ChangebEntity> changebMany = EntityMany.open(this.handle, ChangebEntity.class, versionNo);
        //待插入的变更身表记录
        List<ChangebEntity> changebList = new ArrayList<>();
        //变更行
        int it = 1;
        //新数据
        DataRow newData = this.newSet.head();
        // Line numbers start at 1 and advance once per differing field.
        it = increase(newData.items(), changebList, this.oldSet.head(), versionNo, it);
        // Nothing has been written yet, so returning false leaves the database untouched.
        if (changebList.size() == 0) {
            return false;
        }

        // The header is inserted only after at least one difference was found, and it is marked
        // status 1 and final.
        changehOne.orElseInsert(item -> {
            item.setTb_(this.tbNo.substring(0, 2));
            item.setTb_no_(versionNo);
            item.setTb_date_(new FastDate());
            item.setObj_code_(iChangeSource.getObjCode());
            item.setStatus_(1);
            item.setFinal_(true);
        });

        changebMany.insert(changebList);
        return true;
    }

    private int increase(Map<String, Object> items, List<ChangebEntity> changebList, DataRow data, String versionNo, int it) throws DataValidateException {
        // Only keys present in the new head are examined, so fields found only in the old row
        // produce no line. Values are compared against the old value's string form and cast to
        // String.
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            if (!entry.getValue().equals(data.getString(entry.getKey()))) {
                if ("TBDate_".equals(entry.getKey())) {
                    // Dates are compared as year-month integers against next month's. A date in
                    // the current month or earlier passes; one in next month or later is rejected.
                    if (Integer.parseInt(new FastDate((String) entry.getValue()).getYearMonth()) >= Integer.parseInt(new FastDate().inc(Datetime.DateType.Month, 1).getYearMonth())) {
                        throw new DataValidateException(Lang.as("变更对账日期不允许大于当前年月！"));
                    }
                }
                ChangebEntity entity = new ChangebEntity();
                entity.setTb_no_(versionNo);
                entity.setIt_(it);
                entity.setChange_field_(entry.getKey());
                entity.setNew_value_((String) entry.getValue());
                entity.setOld_value_(data.getString(entry.getKey()));
                entity.setReason_(this.changeReason);
                changebList.add(entity);
                ++it;
            }
        }

        // Returns the next free line number, one past the last line added.
        return it;
    }


    public IHandle getHandle() {
        return handle;
    }

    public void setHandle(IHandle handle) {
        this.handle = handle;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getChangeReason() {
        return changeReason;
    }

    public void setChangeReason(String changeReason) {
        this.changeReason = changeReason;
    }

    public DataSet getNewSet() {
        return newSet;
    }

    public void setNewSet(DataSet newSet) {
        this.newSet = newSet;
    }

    public DataSet getOldSet() {
        return oldSet;
    }

    public void setOldSet(DataSet oldSet) {
        this.oldSet = oldSet;
    }
}

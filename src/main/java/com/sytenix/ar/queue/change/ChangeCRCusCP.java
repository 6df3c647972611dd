/*
 * Handles cpbillh/cpbillb statements for a change request that lists source document numbers
 * (tcNos). groupTBNo finds the final statements that contain a listed source, and changeAll tells
 * whether a statement is made up only of listed sources. splitTBNo moves the matching body rows to
 * a newly numbered statement whose header is cloned from the original, then shifts the moved
 * totals from the old header to the new one. Each moved source is recorded through the inherited
 * putOldValue, putArApValue and putNewValue calls, and is pointed at the new number through its
 * BillSource bean.
 */
package com.sytenix.ar.queue.change;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ar.services.BillSource;

@Component
@LastModified(main = "张三", name = "王五", date = "2024-04-28")
public class ChangeCRCusCP extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        // Source numbers are de-duplicated so each appears once in the IN clause; a request with
        // no tcNos returns an empty list before any query runs.
        List<String> list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();

        if (Utils.isEmpty(list)) {
            return new ArrayList<>();
        }
        // Only body rows flagged Final_ match, so a statement holding a listed source only in
        // non-final rows is not returned; distinct keeps a statement containing several listed
        // sources to one entry.
        Set<CPBillBEntity> set = EntityQuery.findMany(handle, CPBillBEntity.class,
                where-> where.in("SrcNo_",list).eq("Final_",true));
        return set.stream().map(CPBillBEntity::getTBNo_).distinct().toList();
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws DataValidateException, WorkingException {

        // The original header stays on the tbNo record, because its current row is both cloned
        // into the new header and edited at the end.
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "cpbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        // The generated number is checked against cpbillh, and the split aborts with
        // DataValidateException before any body row changes if a header with that number already
        // exists.
        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.CP);

        MysqlQuery newQueryH = new MysqlQuery(handle);
        newQueryH.add("select * from %s", "cpbillh");
        newQueryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        if (!newQueryH.eof()) {
            throw new DataValidateException(String.format(Lang.as("结账单 %s 已存在，请重新新增！"), newTBNo));
        }

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "cpbillb");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        var list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();
        // i is the It_ given to moved rows, numbering them 1, 2, 3 in fetch order on the new
        // statement; rows left behind keep their existing It_ values.
        int i = 1;
        while (queryB.fetch()) {
            String srcNo = queryB.getString("SrcNo_");
            if (list.contains(srcNo)) {
                // The old statement number and APNo_ are recorded before the row is re-keyed.
                putOldValue(srcNo, queryH.getString("TBNo_"));
                putArApValue(srcNo, queryB.getString("APNo_"));

                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                queryB.setValue("It_", i);
                queryB.post();

                // The bean is found by the row's SrcTB_ suffix (SrcTB_ "AB" resolves
                // "billSourceAB") and writes newTBNo back onto the source document with the
                // effective status.
                BillSource obj = SpringBean.get("billSource" + queryB.getString("SrcTB_"), BillSource.class);
                obj.writeBillNo(handle, newTBNo, srcNo, TBStatusEnum.已生效);

                putNewValue(srcNo, newTBNo, i);
                i++;
            }
        }
        // This must run after the loop: records() still holds every fetched row, and only the
        // re-keyed ones carry newTBNo, so slots 0, 1 and 2 get the moved Amount_, BillAmount_ and
        // NotAmount_; if nothing moved, all three stay 0.
        double[] sum = queryB.records().stream()
                .filter(t -> newTBNo.equals(t.getString("TBNo_")))
                .reduce(new double[3],
                        (array, row) -> {
                            array[0] += row.getDouble("Amount_");
                            array[1] += row.getDouble("BillAmount_");
                            array[2] += row.getDouble("NotAmount_");
                            return array;
                        },
                        (t, u) -> {
                            t[0] += u[0];
                            t[1] += u[1];
                            t[2] += u[2];
                            return t;
                        });

        // UID_ is dropped from the copied values so the inserted header gets its own key; the
        // number, the totals and the update and approval user and time are then overwritten, and
        // every other field matches the original.
        DataRow current = queryH.current();
        newQueryH.append();
        newQueryH.current().copyValues(current);
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);

        newQueryH.setValue("Amount_",  Utils.roundTo(sum[0], -2));
        newQueryH.setValue("BillAmount_",  Utils.roundTo(sum[1], -2));
        newQueryH.setValue("NotAmount_",  Utils.roundTo(sum[2], -2));
        newQueryH.setValue("UpdateUser_", handle.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", handle.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();

        // Original Amount_ 300 with moved rows of 100 and 50 leaves 150 here and puts 150 on the
        // new header.
        queryH.edit();
        queryH.setValue("Amount_",  Utils.roundTo(queryH.getDouble("Amount_") - sum[0], -2));
        queryH.setValue("BillAmount_",  Utils.roundTo(queryH.getDouble("BillAmount_") - sum[1], -2));
        queryH.setValue("NotAmount_",  Utils.roundTo(queryH.getDouble("NotAmount_") - sum[2], -2));
        queryH.setValue("UpdateUser_", handle.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.post();
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
    }

    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        return QFConversionDetailEntity.ExecuteType.应付对账单;
    }

    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();
        // An empty body also gives true, since allMatch on an empty stream is true.
        return EntityQuery.findMany(handle, CPBillBEntity.class, tbNo).stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}

/*
 * Splits crbillh/crbillb statements for a change request that moves selected source documents to
 * another customer. The split works the same way as the cpbillh handler, but the new header gets
 * the request's target customer code and each moved row's ARNo_ is recorded. groupTBNo runs no
 * query and returns the request's own crNo as the single statement to process. wholeOrderChange
 * rewrites the customer on the existing header without moving rows. changeAll reports whether
 * every body row of a statement belongs to a listed source.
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

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.services.BillSource;

@Component
@LastModified(main = "张三", name = "王五", date = "2024-04-28")
public class ChangeCRCusCR extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        // The list is fixed-size and holds exactly one element, which is null if the request has
        // no crNo.
        return Arrays.asList(entity.getCrNo());
    }

    /**  新建一张属于目标客户的应收对账单，并将选中来源单据对应的明细转移到新单，其余字段保持不变
     * @param tbNo 原单号
     */
    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "crbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        // A newly generated number that already exists in crbillh stops the split with
        // DataValidateException before any body row is edited.
        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.CR);

        MysqlQuery newQueryH = new MysqlQuery(handle);
        newQueryH.add("select * from %s", "crbillh");
        newQueryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        if (!newQueryH.eof()) {
            throw new DataValidateException(String.format(Lang.as("结账单 %s 已存在，请重新新增！"), newTBNo));
        }

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "crbillb");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        var list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();
        // it numbers moved rows 1, 2, 3 on the new statement in fetch order; rows that stay keep
        // their old It_ values.
        int it = 1;
        while (queryB.fetch()) {
            var srcNo = queryB.getString("SrcNo_");
            if (list.contains(srcNo)) {
                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                queryB.setValue("It_", it);
                queryB.post();

                // queryH still sits on the original header, so the old value recorded is tbNo;
                // ARNo_ is not touched by the edit above, so reading it after post gives the
                // original value.
                putOldValue(srcNo, queryH.getString("TBNo_"));
                putArApValue(srcNo, queryB.getString("ARNo_"));

                putNewValue(srcNo, newTBNo, it);

                // The bean name is "billSource" plus the row's SrcTB_, and it stamps newTBNo onto
                // that source document with the effective status.
                var obj = SpringBean.get("billSource" + queryB.getString("SrcTB_"), BillSource.class);
                obj.writeBillNo(handle, newTBNo, queryB.getString("SrcNo_"), TBStatusEnum.已生效);
                it++;
            }
        }
        // Sums only rows now carrying newTBNo, so slots 0, 1 and 2 hold the moved Amount_,
        // BillAmount_ and NotAmount_; if no row matched, all three are 0.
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

        DataRow current = queryH.current();
        newQueryH.append();
        newQueryH.current().copyValues(current);
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);
        // Besides the new number and key, the customer is the only copied header field replaced
        // with request data.
        newQueryH.setValue("CusCode_", entity.getTargetCusCode());

        newQueryH.setValue("Amount_",  Utils.roundTo(sum[0], -2));
        newQueryH.setValue("BillAmount_",  Utils.roundTo(sum[1], -2));
        newQueryH.setValue("NotAmount_",  Utils.roundTo(sum[2], -2));
        newQueryH.setValue("UpdateUser_", handle.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", handle.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();


        // Subtracting the moved sums keeps the two headers adding up to the original, up to
        // rounding: Amount_ 500 minus 200 moved leaves 300.
        queryH.edit();
        queryH.setValue("Amount_",  Utils.roundTo(queryH.getDouble("Amount_") - sum[0], -2));
        queryH.setValue("BillAmount_",  Utils.roundTo(queryH.getDouble("BillAmount_") - sum[1], -2));
        queryH.setValue("NotAmount_",  Utils.roundTo(queryH.getDouble("NotAmount_") - sum[2], -2));
        queryH.setValue("UpdateUser_", handle.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.post();
    }

    /**
     * 整单变更客户只需修改原单客户与目标客户一致，不用转移
     */
    @Override
    public void wholeOrderChange(IHandle handle, String tcNo, QueueChangeCRCusData entity) {
        // Only CusCode_ changes; body rows, numbering and totals stay as they are.
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "crbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tcNo).build();
        queryH.open();
        queryH.edit();
        queryH.setValue("CusCode_", entity.getTargetCusCode());
        queryH.post();
    }

    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        return QFConversionDetailEntity.ExecuteType.应收对账单;
    }

    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream()
                .map(QueueChangeCRCusData.TcNoEntity::getTcNo)
                .distinct()
                .toList();
        // Returns true when every body row's SrcNo_ is listed, including when the statement has no
        // body rows at all.
        return EntityQuery.findMany(handle, CRBillBEntity.class, tbNo).stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}

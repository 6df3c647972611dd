/*
 * Collects the document rows shown under one summary item into a caller-supplied DataSet. append
 * copies the document number, date, amount and optional remarks from a source row, then fills an
 * object code and name chosen by document type: customer, supplier, values copied from the source,
 * or department code. Customer and supplier names come from batch caches loaded on first use and
 * reused for later rows.
 */
package com.sytenix.accounting.reports.today;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope gives each request its own instance, so the caches and dataset are not shared.
 */
@Component
@Scope("prototype")
public class TTodayDetailRecord extends CustomService {
    private DataSet dataset;
    /**
     * Loaded lazily on first need and kept for later appends on this instance.
     */
    private BatchCache<SupInfoEntity> supList = null;
    private BatchCache<CusInfoEntity> cusList = null;

    public void append(DataSet cdsSource, double amount) throws DataException {
        // Zero amounts are dropped, so callers may pass any component without checking it first.
        if (amount == 0)
            return;
        // dataSet()追加记录
        String strTB = cdsSource.getString("TB_");
        dataSet().append();
        dataSet().setValue("TB_", strTB);
        dataSet().setValue("TBNo_", cdsSource.getString("TBNo_"));
        dataSet().setValue("TBDate_", cdsSource.getFastDate("TBDate_"));
        dataSet().setValue("Value_", amount);
        // Optional columns: the purchase-return query selects Remark_ but not PayRemark_, so only
        // Remark_ is copied there.
        if (cdsSource.fields().exists("Remark_"))
            dataSet().setValue("Remark_", cdsSource.getString("Remark_"));
        if (cdsSource.fields().exists("PayRemark_"))
            dataSet().setValue("PayRemark_", cdsSource.getString("PayRemark_"));
        // 客户编号及简称
        boolean cusType = strTB.equals(TBType.BC.name()) //
                || strTB.equals(TBType.BE.name()) //
                || strTB.equals(TBType.AG.name()) //
                || strTB.equals(TBType.AI.name());
        // Customer documents take the code from CusCode_ and the name from the customer short
        // name.
        if (cusType) {
            dataSet().setValue("ObjCode_", cdsSource.getString("CusCode_"));
            if (cusList == null)
                cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataSet().setValue("ObjName_", //
                    cusList.getOrDefault(CusInfoEntity::getShortName_, cdsSource.getString("CusCode_")));
        }
        // 供应商编号及简称
        boolean supType = strTB.equals(TBType.AA.name()) //
                || strTB.equals(TBType.AB.name()) //
                || strTB.equals(TBType.BG.name());
        // Supplier documents read SupCode_, so their source query must select that column.
        if (supType) {
            dataSet().setValue("ObjCode_", cdsSource.getString("SupCode_"));
            if (supList == null)
                supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataSet().setValue("ObjName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, cdsSource.getString("SupCode_")));
        }
        // 其它项目
        boolean otherType = strTB.equals(TBType.AR.name()) //
                || strTB.equals(TBType.AP.name());
        // For these types the source row already carries both code and name.
        if (otherType) {
            dataSet().setValue("ObjCode_", cdsSource.getString("ObjCode_"));
            dataSet().setValue("ObjName_", cdsSource.getString("ObjName_"));
        }
        // 部门
        boolean deptType = strTB.equals(TBType.PA.name()) //
                || strTB.equals(TBType.PB.name()) //
                || strTB.equals(TBType.RA.name()) //
                || strTB.equals(TBType.RB.name()) //
                || strTB.equals(TBType.FY.name());
        if (deptType) {
            dataSet().setValue("ObjCode_", cdsSource.getString("DeptCode_"));
            // PA and PB resolve DeptCode_ against suppliers, RA and RB against customers, and FY
            // against departments.
            if (strTB.equals(TBType.PA.name()) || strTB.equals(TBType.PB.name())) {
                if (supList == null) {
                    supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                }
                dataSet().setValue("ObjName_", supList.getOrDefault(SupInfoEntity::getShortName_,
                        cdsSource.getString("DeptCode_")));
            } else if (strTB.equals(TBType.RA.name()) || strTB.equals(TBType.RB.name())) {
                if (cusList == null) {
                    cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                }
                dataSet().setValue("ObjName_", //
                        cusList.getOrDefault(CusInfoEntity::getShortName_, cdsSource.getString("DeptCode_")));
            } else {
                // This department cache is fetched on every FY append and not kept in a field.
                BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsSource.getString("DeptCode_"));
                dataSet().setValue("ObjName_", deptName);
            }
        }
        // Types in none of the lists still get a row, but without ObjCode_ or ObjName_.
        dataSet().post();
    }

    public DataSet dataSet() {
        return dataset;
    }

    /**
     * Must be called before append, since every write goes through this dataset.
     */
    public void setDataset(DataSet dataset) {
        this.dataset = dataset;
    }
}

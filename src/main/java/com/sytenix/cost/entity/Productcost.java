/*
 * Maps the standard cost of one product for a company and month. It holds material, labor, make
 * and other unit costs, their stored total, a calculate-and-report mode, a labor and overhead
 * calculation method and an abnormal-level flag. The two lifecycle hooks share the audit fields.
 * onInsertPost fills company, the calculating user and date, and the updating user and date from
 * the handle. onUpdatePost refreshes only the updating pair, so AppUser_ and AppDate_ keep their
 * insert-time values unless a caller sets them directly.
 */
package com.sytenix.cost.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

/**
 * Unlike the detail table, this key is backed by a unique index on the same three columns. A
 * second row for one company, month and part code is therefore rejected at the index level.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "PartCode_" }, corpNo = true)
@Table(name = "ProductCost", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_ProductCost_)", columnList = "CorpNo_,YM_,PartCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("商品标准成本表")
public class Productcost extends CustomEntity {

    // Three modes: calculate and include in reports, calculate without including in reports, and
    // do not calculate. No code in this class reads the mode; callers decide what each constant
    // triggers.
    public enum IsCalEnum {
        计算纳入报表, 计算不纳入报表, 不计算;
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司帐套", length = 10, nullable = false)
    private String CorpNo_;

    // The month is an Integer here, matching StockAccTotalEntity but not the String ym_ of
    // ProductCostDetailEntity.
    @Column(name = "成本年月", length = 11, nullable = false)
    private Integer YM_;

    @Column(name = "材料类别", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer BomLevel_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "材料成本：", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double MaterialUP_;

    @Column(name = "人工成本", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double LaborUP_;

    @Column(name = "制费成本", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double MakeUP_;

    @Column(name = "其他成本", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OtherUP_;

    // 此项为实体栏位是为了提升查询便利性
    @Column(name = "合计成本：TotalUP_其值 = 材料成本+工费成本，设置为实体栏位是为了提升查询便利性", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double TotalUP_;

    @Column(name = "是否计算", length = 11, nullable = false)
    @Describe(def = "0")
    private IsCalEnum IsCal_;

    // The constants of this type are declared on DeptEntity, so product cost rows and department
    // records share one set of calculation methods.
    @Column(name = "工费计算方式", length = 11, nullable = false)
    @Describe(def = "0")
    private DeptEntity.CalTypeEnum CalType_;

    // The flag is a non-null Boolean in a one-character column, so every insert needs an explicit
    // true or false.
    @Column(name = "异常阶次", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean ErrorLevel_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

    // onInsertPost fills this with the handle's user code. Any other user, such as the one who
    // scheduled a calculation, must be set explicitly after that hook. onUpdatePost never changes
    // it.
    @Column(name = "取当前手动计算人员，若为预约计算，则取预约人员；", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "当前计算日期", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    // The parent hook runs first. Then company is forced to the handle's corp number, and both
    // user fields get the same user code. Each timestamp is a separate new Datetime, so AppDate_
    // and UpdateDate_ may differ by a few milliseconds on one insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    // Refreshes only the update audit pair, so each framework update records who last changed the
    // row and when. Company, AppUser_ and AppDate_ keep their existing values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        YM_ = yM_;
    }

    public Integer getBomLevel_() {
        return BomLevel_;
    }

    public void setBomLevel_(Integer bomLevel_) {
        BomLevel_ = bomLevel_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Double getMaterialUP_() {
        return MaterialUP_;
    }

    public void setMaterialUP_(Double materialUP_) {
        MaterialUP_ = materialUP_;
    }

    public Double getLaborUP_() {
        return LaborUP_;
    }

    public void setLaborUP_(Double laborUP_) {
        LaborUP_ = laborUP_;
    }

    public Double getMakeUP_() {
        return MakeUP_;
    }

    public void setMakeUP_(Double makeUP_) {
        MakeUP_ = makeUP_;
    }

    public Double getOtherUP_() {
        return OtherUP_;
    }

    public void setOtherUP_(Double otherUP_) {
        OtherUP_ = otherUP_;
    }

    public Double getTotalUP_() {
        return TotalUP_;
    }

    public void setTotalUP_(Double totalUP_) {
        TotalUP_ = totalUP_;
    }

    public IsCalEnum getIsCal_() {
        return IsCal_;
    }

    public void setIsCal_(IsCalEnum isCal_) {
        IsCal_ = isCal_;
    }

    public DeptEntity.CalTypeEnum getCalType_() {
        return CalType_;
    }

    public void setCalType_(DeptEntity.CalTypeEnum calType_) {
        CalType_ = calType_;
    }

    public Boolean getErrorLevel_() {
        return ErrorLevel_;
    }

    public void setErrorLevel_(Boolean errorLevel_) {
        ErrorLevel_ = errorLevel_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}

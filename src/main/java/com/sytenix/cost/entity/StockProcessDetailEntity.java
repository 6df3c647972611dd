/*
 * Maps one row of the manufacturing-cost allocation detail table t_stock_process_detail. For a
 * document number and line within a company and year-month, a row records the order line, process,
 * part, department and calculation type. It also records the completed quantity, processing price
 * and share points, plus the labor, manufacturing and other cost allocated to that row. Besides
 * accessors there are two hooks: onInsertPost stamps company, creator and updater, and
 * onUpdatePost restamps only the updater, each after its superclass hook. Index2_ makes document
 * number and line unique per company and year-month, while Index1_ serves lookups by order line
 * and allows several rows for one order line.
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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "tb_no_", "it_"}, corpNo = true)
@Table(name = StockProcessDetailEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index2_", columnList = "corp_no_,ym_,tb_no_,it_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,ym_,ord_no_,ord_it_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("制费分摊明细表")
public class StockProcessDetailEntity extends CustomEntity {
    public static final String Table = "t_stock_process_detail";

    // Generated surrogate key behind the unique PRIMARY index, separate from the four-field
    // business key.
    @Id
    @GeneratedValue
    //主键UID
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;
    // Primitive int, unlike the other numeric fields, so an unset year-month reads as 0 rather
    // than null and getYm_ can never return null.
    @Column(name = "年月", length = 11, nullable = false)
    private int ym_;
    @Column(name = "单号", length = 20, nullable = false)
    private String tb_no_;
    @Column(name = "单序", length = 11, nullable = false)
    private Integer it_;
    @Column(name = "订单单号", length = 20, nullable = false)
    private String ord_no_;
    // Order line number; paired with ord_no_, it forms the non-unique Index1_ lookup.
    @Column(name = "订单单序", length = 10, nullable = false)
    private Integer ord_it_;
    @Column(name = "制程代码", length = 10, nullable = false)
    private String proc_code_;
    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;
    @Column(name = "部门代码", length = 10, nullable = false)
    private String dept_code_;
    // Typed as the calculation-type enum declared on DeptEntity, so only that enum's constants can
    // be held here.
    @Column(name = "计算方式", length = 11, nullable = false)
    private DeptEntity.CalTypeEnum cal_type_;
    // Quantity, price, share points and the three allocated costs all use precision 18 and scale 4
    // (up to 14 integer digits, e.g. 9999.1234 fits) with a @Describe default of 0.0000.
    @Column(name = "完工数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double num_;
    @Column(name = "加工报价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double proc_price_;
    @Column(name = "分摊点数", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double share_num_;
    // Only labor, manufacturing and other costs are allocated per row; there is no material
    // column, unlike the four-category summary entity.
    @Column(name = "分摊工费", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double labor_cost_;
    @Column(name = "分摊制费", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double make_cost_;
    @Column(name = "分摊其他费用", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double other_cost_;
    // Both hooks write the update fields, so a freshly inserted row already carries its creator as
    // last updater.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String created_user_;
    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime created_time_;
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // Sets creator and updater from the same handle user code but calls new Datetime() twice, so
    // created_time_ and update_time_ can differ by the moment between the two calls.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreated_user_(handle.getUserCode());
        this.setCreated_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // The update stamp is applied after super returns, so it overrides anything set earlier on
        // those two fields. The created fields are left untouched and keep the original creator
        // and time.
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    // Returns 0 for a row whose year-month was never set.
    public int getYm_() {
        return ym_;
    }

    public void setYm_(int ym_) {
        this.ym_ = ym_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getOrd_no_() {
        return ord_no_;
    }

    public void setOrd_no_(String ord_no_) {
        this.ord_no_ = ord_no_;
    }

    public Integer getOrd_it_() {
        return ord_it_;
    }

    public void setOrd_it_(Integer ord_it_) {
        this.ord_it_ = ord_it_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public DeptEntity.CalTypeEnum getCal_type_() {
        return cal_type_;
    }

    public void setCal_type_(DeptEntity.CalTypeEnum cal_type_) {
        this.cal_type_ = cal_type_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getProc_price_() {
        return proc_price_;
    }

    public void setProc_price_(Double proc_price_) {
        this.proc_price_ = proc_price_;
    }

    public Double getShare_num_() {
        return share_num_;
    }

    public void setShare_num_(Double share_num_) {
        this.share_num_ = share_num_;
    }

    public Double getLabor_cost_() {
        return labor_cost_;
    }

    public void setLabor_cost_(Double labor_cost_) {
        this.labor_cost_ = labor_cost_;
    }

    public Double getMake_cost_() {
        return make_cost_;
    }

    public void setMake_cost_(Double make_cost_) {
        this.make_cost_ = make_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreated_user_() {
        return created_user_;
    }

    public void setCreated_user_(String created_user_) {
        this.created_user_ = created_user_;
    }

    public Datetime getCreated_time_() {
        return created_time_;
    }

    public void setCreated_time_(Datetime created_time_) {
        this.created_time_ = created_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    // Assigning the version by hand changes the value the optimistic check is based on.
    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}

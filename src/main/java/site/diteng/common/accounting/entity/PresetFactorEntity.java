/*
 * Maps ac_preset_factor: for each company and code_, a named preset with a preset_code_ and twelve
 * Boolean flags, factor_bank_ through factor_tb_. PresetTargetEntity rows carry the same
 * preset_code_ field and hold a value column for every one of these flags; the single class flag
 * there becomes three values, class1 to class3. The unique IX_key on corp_no_ and code_ backs the
 * EntityKey, so a key lookup finds at most one row.
 */
package site.diteng.common.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = PresetFactorEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,code_", unique = true) })
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PresetFactorEntity extends CustomEntity {
    public static final String TABLE = "ac_preset_factor";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // code_, not preset_code_, is the unique key within a company. Nothing in this class ties the
    // two together.
    @Column(name = "代码", length = 30)
    private String code_;

    @Column(name = "预设名称", length = 80)
    private String preset_name_;

    // Each flag is a Boolean wrapper stored in a one-character column. Null is possible besides
    // true and false, so reading a flag as a condition needs a null check first.
    @Column(name = "因子银行", length = 1)
    private Boolean factor_bank_;

    @Column(name = "因子车辆", length = 1)
    private Boolean factor_car_;

    @Column(name = "因子费用类型", length = 1)
    private Boolean factor_charge_type_;

    // One flag covers the class factor, while PresetTargetEntity keeps three values for it,
    // class1_value_ to class3_value_.
    @Column(name = "因子类别", length = 1)
    private Boolean factor_class_;

    // Its matching value in PresetTargetEntity, cost_value_, is an Integer rather than a String.
    @Column(name = "因子成本", length = 1)
    private Boolean factor_cost_;

    @Column(name = "因子客户", length = 1)
    private Boolean factor_cus_;

    @Column(name = "因子部门", length = 1)
    private Boolean factor_dept_;

    @Column(name = "因子收款人", length = 1)
    private Boolean factor_payee_;

    @Column(name = "因子收货", length = 1)
    private Boolean factor_receive_;

    @Column(name = "因子供应商", length = 1)
    private Boolean factor_sup_;

    @Column(name = "因子供应商分组", length = 1)
    private Boolean factor_sup_group_;

    @Column(name = "因子单别", length = 1)
    private Boolean factor_tb_;

    // A plain column here, but it is part of PresetTargetEntity's unique key, so target rows
    // sharing a preset_code_ belong to the same preset code.
    @Column(name = "预设代码", length = 30)
    private String preset_code_;

    // Three cost kinds. No field in this class is typed with this enum, and
    // PresetTargetEntity.cost_value_ is an Integer.
    public enum CostEnum {
        材料费用, 人工费用, 制造费用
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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getPreset_name_() {
        return preset_name_;
    }

    public void setPreset_name_(String preset_name_) {
        this.preset_name_ = preset_name_;
    }

    public Boolean getFactor_bank_() {
        return factor_bank_;
    }

    public void setFactor_bank_(Boolean factor_bank_) {
        this.factor_bank_ = factor_bank_;
    }

    public Boolean getFactor_car_() {
        return factor_car_;
    }

    public void setFactor_car_(Boolean factor_car_) {
        this.factor_car_ = factor_car_;
    }

    public Boolean getFactor_charge_type_() {
        return factor_charge_type_;
    }

    public void setFactor_charge_type_(Boolean factor_charge_type_) {
        this.factor_charge_type_ = factor_charge_type_;
    }

    public Boolean getFactor_class_() {
        return factor_class_;
    }

    public void setFactor_class_(Boolean factor_class_) {
        this.factor_class_ = factor_class_;
    }

    public Boolean getFactor_cost_() {
        return factor_cost_;
    }

    public void setFactor_cost_(Boolean factor_cost_) {
        this.factor_cost_ = factor_cost_;
    }

    public Boolean getFactor_cus_() {
        return factor_cus_;
    }

    public void setFactor_cus_(Boolean factor_cus_) {
        this.factor_cus_ = factor_cus_;
    }

    public Boolean getFactor_dept_() {
        return factor_dept_;
    }

    public void setFactor_dept_(Boolean factor_dept_) {
        this.factor_dept_ = factor_dept_;
    }

    public Boolean getFactor_payee_() {
        return factor_payee_;
    }

    public void setFactor_payee_(Boolean factor_payee_) {
        this.factor_payee_ = factor_payee_;
    }

    public Boolean getFactor_receive_() {
        return factor_receive_;
    }

    public void setFactor_receive_(Boolean factor_receive_) {
        this.factor_receive_ = factor_receive_;
    }

    public Boolean getFactor_sup_() {
        return factor_sup_;
    }

    public void setFactor_sup_(Boolean factor_sup_) {
        this.factor_sup_ = factor_sup_;
    }

    public Boolean getFactor_sup_group_() {
        return factor_sup_group_;
    }

    public void setFactor_sup_group_(Boolean factor_sup_group_) {
        this.factor_sup_group_ = factor_sup_group_;
    }

    public Boolean getFactor_tb_() {
        return factor_tb_;
    }

    public void setFactor_tb_(Boolean factor_tb_) {
        this.factor_tb_ = factor_tb_;
    }

    public String getPreset_code_() {
        return preset_code_;
    }

    public void setPreset_code_(String preset_code_) {
        this.preset_code_ = preset_code_;
    }
}

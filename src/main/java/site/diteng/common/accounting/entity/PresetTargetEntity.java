/*
 * Maps ac_preset_target: for a company and a preset_code_, one combination of thirteen factor
 * values is paired with acc_code_, item_code_ and obj_code_. The factor values are tb, class1 to
 * class3, cus, dept, bank, sup, receive, cost, car, payee and charge type. corp_no_, preset_code_
 * and those thirteen values make up both the unique IX_key and the EntityKey, so each combination
 * appears at most once. sup_group_value_, preset_name_ and the three code columns stay outside the
 * key. The value columns line up with the factor_ flags of PresetFactorEntity.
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
@Table(name = PresetTargetEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,preset_code_,tb_value_,class1_value_,class2_value_,class3_value_,"
                + "cus_value_,dept_value_,bank_value_,sup_value_,receive_value_,cost_value_,car_value_,payee_value_,"
                + "charge_type_value_", unique = true) })
@EntityKey(fields = { "corp_no_", "preset_code_", "tb_value_", "class1_value_", "class2_value_", "class3_value_",
        "cus_value_", "dept_value_", "bank_value_", "sup_value_", "receive_value_", "cost_value_", "car_value_",
        "payee_value_", "charge_type_value_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class PresetTargetEntity extends CustomEntity {
    public static final String TABLE = "ac_preset_target";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "预设代码", length = 30)
    private String preset_code_;

    // cost_value_ and car_value_ are Integers, unlike the other value columns, which are Strings
    // of up to 50 characters.
    @Column(name = "成本值", length = 11)
    private Integer cost_value_;

    @Column(name = "科目代码", length = 30)
    private String acc_code_;

    @Column(name = "银行值", length = 50)
    private String bank_value_;

    @Column(name = "类别1值", length = 50)
    private String class1_value_;

    @Column(name = "类别2值", length = 50)
    private String class2_value_;

    @Column(name = "类别3值", length = 50)
    private String class3_value_;

    @Column(name = "客户值", length = 50)
    private String cus_value_;

    @Column(name = "部门值", length = 50)
    private String dept_value_;

    // acc_code_, item_code_ and obj_code_ are outside the key. Changing them updates what an
    // existing combination points to rather than making a new row.
    @Column(name = "项目代码", length = 30)
    private String item_code_;

    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    @Column(name = "预设名称", length = 80)
    private String preset_name_;

    @Column(name = "收货值", length = 50)
    private String receive_value_;

    @Column(name = "供应商值", length = 50)
    private String sup_value_;

    @Column(name = "单别值", length = 50)
    private String tb_value_;

    @Column(name = "车辆值", length = 11)
    private Integer car_value_;

    @Column(name = "费用类型值", length = 50)
    private String charge_type_value_;

    @Column(name = "收款人值", length = 50)
    private String payee_value_;

    // Outside the unique key, so two rows that differ only in this value collide on IX_key.
    @Column(name = "供应商分组值", length = 50)
    private String sup_group_value_;

    // Two car types. car_value_ is an Integer, and nothing in this class converts between it and
    // this enum.
    public enum CarTypeEnum {
        货车, 轿车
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

    public String getPreset_code_() {
        return preset_code_;
    }

    public void setPreset_code_(String preset_code_) {
        this.preset_code_ = preset_code_;
    }

    public Integer getCost_value_() {
        return cost_value_;
    }

    public void setCost_value_(Integer cost_value_) {
        this.cost_value_ = cost_value_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
    }

    public String getBank_value_() {
        return bank_value_;
    }

    public void setBank_value_(String bank_value_) {
        this.bank_value_ = bank_value_;
    }

    public String getClass1_value_() {
        return class1_value_;
    }

    public void setClass1_value_(String class1_value_) {
        this.class1_value_ = class1_value_;
    }

    public String getClass2_value_() {
        return class2_value_;
    }

    public void setClass2_value_(String class2_value_) {
        this.class2_value_ = class2_value_;
    }

    public String getClass3_value_() {
        return class3_value_;
    }

    public void setClass3_value_(String class3_value_) {
        this.class3_value_ = class3_value_;
    }

    public String getCus_value_() {
        return cus_value_;
    }

    public void setCus_value_(String cus_value_) {
        this.cus_value_ = cus_value_;
    }

    public String getDept_value_() {
        return dept_value_;
    }

    public void setDept_value_(String dept_value_) {
        this.dept_value_ = dept_value_;
    }

    public String getItem_code_() {
        return item_code_;
    }

    public void setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getPreset_name_() {
        return preset_name_;
    }

    public void setPreset_name_(String preset_name_) {
        this.preset_name_ = preset_name_;
    }

    public String getReceive_value_() {
        return receive_value_;
    }

    public void setReceive_value_(String receive_value_) {
        this.receive_value_ = receive_value_;
    }

    public String getSup_value_() {
        return sup_value_;
    }

    public void setSup_value_(String sup_value_) {
        this.sup_value_ = sup_value_;
    }

    public String getTb_value_() {
        return tb_value_;
    }

    public void setTb_value_(String tb_value_) {
        this.tb_value_ = tb_value_;
    }

    public Integer getCar_value_() {
        return car_value_;
    }

    public void setCar_value_(Integer car_value_) {
        this.car_value_ = car_value_;
    }

    public String getCharge_type_value_() {
        return charge_type_value_;
    }

    public void setCharge_type_value_(String charge_type_value_) {
        this.charge_type_value_ = charge_type_value_;
    }

    public String getPayee_value_() {
        return payee_value_;
    }

    public void setPayee_value_(String payee_value_) {
        this.payee_value_ = payee_value_;
    }

    public String getSup_group_value_() {
        return sup_group_value_;
    }

    public void setSup_group_value_(String sup_group_value_) {
        this.sup_group_value_ = sup_group_value_;
    }
}

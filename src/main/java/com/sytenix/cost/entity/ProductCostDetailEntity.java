/*
 * Maps one row of the standard-cost detail table. Each row ties a finished part, in one company
 * and cost month, to one material with its BOM level, process, grade and quantity. It also holds
 * the material, labor, make and other cost figures and a total. Callers fill values through plain
 * setters, and only two places add logic: onInsertPost stamps company, creating user and creation
 * time from the handle, and setMaterial_remark_ trims remarks to the column width. There is no
 * update hook, so the creator fields are written only on insert, while the version field carries
 * JPA optimistic locking.
 */
package com.sytenix.cost.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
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

/**
 * The entity key is company, month and finished part, but the secondary index over those same
 * three columns is not marked unique. Nothing in these annotations therefore stops several rows
 * from sharing that triple.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "part_code_" }, corpNo = true)
@Table(name = ProductCostDetailEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_ym_part)", columnList = "corp_no_,ym_,part_code_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("标准成本明细表")
public class ProductCostDetailEntity extends CustomEntity {

	// The @Table annotation above reads the table name from this constant, so it is the single
	// place the physical table name is written in this class.
	public static final String Table = "t_product_cost_detail";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;

	// The cost month is kept as text here, while Productcost and StockAccTotalEntity store their
	// month as an Integer. Any comparison or join across these tables needs a conversion.
	@Column(name = "成本年月", length = 10, nullable = false)
	private String ym_;

	@Column(name = "成品", length = 18, nullable = false)
	private String part_code_;

	@Column(name = "材料", length = 18, nullable = false)
	private String material_code_;

	@Column(name = "材料阶次", length = 11, nullable = false)
	private Integer bom_level_;

	@Column(name = "制程代码", length = 10, nullable = false)
	private String proc_code_;

	@Column(name = "等级", length = 11, nullable = false)
	private Integer grade_;

	@Column(name = "数量", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double num_;

	@Column(name = "标准材料", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double material_cost_;

	@Column(name = "标准人工", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double labor_cost_;

	@Column(name = "标准制费", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double make_cost_;

	@Column(name = "其他成本", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double other_cost_;

	// Nothing in this class derives the total from the material, labor, make and other costs.
	// Whoever changes one of those parts must also set this value to keep the row consistent.
	@Column(name = "合计", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double total_cost_;

	@Column(name = "领料制程", length = 10)
	private String material_proc_code_;

	@Column(name = "领料备注", length = 100)
	private String material_remark_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
	private Datetime create_time_;

	// JPA @Version makes this the optimistic-lock counter, so an update that carries a stale
	// version is expected to fail rather than overwrite a newer row.
	@Column(name = "版本号", length = 11, nullable = false)
	@Version
	private Integer version_;

	// Runs the parent hook first, then overwrites company, creator and creation time from the
	// handle. Any values a caller set in these three fields beforehand are discarded, so the
	// handle must carry the right corp number and user code.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_user_(handle.getUserCode());
		this.setCreate_time_(new Datetime());
	}

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	public String getYm_() {
		return ym_;
	}

	public void setYm_(String ym_) {
		this.ym_ = ym_;
	}

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public String getMaterial_code_() {
		return material_code_;
	}

	public void setMaterial_code_(String material_code_) {
		this.material_code_ = material_code_;
	}

	public Integer getBom_level_() {
		return bom_level_;
	}

	public void setBom_level_(Integer bom_level_) {
		this.bom_level_ = bom_level_;
	}

	public String getProc_code_() {
		return proc_code_;
	}

	public void setProc_code_(String proc_code_) {
		this.proc_code_ = proc_code_;
	}

	public Integer getGrade_() {
		return grade_;
	}

	public void setGrade_(Integer grade_) {
		this.grade_ = grade_;
	}

	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public Double getMaterial_cost_() {
		return material_cost_;
	}

	public void setMaterial_cost_(Double material_cost_) {
		this.material_cost_ = material_cost_;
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

	public Double getTotal_cost_() {
		return total_cost_;
	}

	public void setTotal_cost_(Double total_cost_) {
		this.total_cost_ = total_cost_;
	}

	public String getMaterial_proc_code_() {
		return material_proc_code_;
	}

	public void setMaterial_proc_code_(String material_proc_code_) {
		this.material_proc_code_ = material_proc_code_;
	}

	public String getMaterial_remark_() {
		return material_remark_;
	}

	public void setMaterial_remark_(String material_remark_) {
		// Trims to the 100-character column width: a 150-character remark keeps only characters 0
		// to 99, and a value of 100 characters or fewer is stored unchanged. The check is skipped
		// whenever Utils.isEmpty is true, and the length counts Java chars.
		if (!Utils.isEmpty(material_remark_) && material_remark_.length() > 100) {
			material_remark_ = material_remark_.substring(0, 100);
		}
		this.material_remark_ = material_remark_;
	}

	public String getCreate_user_() {
		return create_user_;
	}

	public void setCreate_user_(String create_user_) {
		this.create_user_ = create_user_;
	}

	public Datetime getCreate_time_() {
		return create_time_;
	}

	public void setCreate_time_(Datetime create_time_) {
		this.create_time_ = create_time_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}

}

/*
 * Maps one row of the MySQL table wareh. The row is a document header: company, document kind and
 * number, date, supplier, department, keeper, category, status, confirmed flag, total amount, and
 * who created and last changed it and when. The class is registered both as a Spring component and
 * as a JPA entity, and it extends CustomEntity. It holds no logic beyond plain getters and
 * setters. None of them check values, so the nullable=false limits and the unique keys are
 * enforced only by the database when a row is written.
 */
package com.sytenix.pa.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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

/**
 * The unique index on CorpNo_ plus TBNo_ makes a document number unique within one company only,
 * so two companies may reuse the same number. The TBDate_ index leads with CorpNo_ and then date
 * and kind, which suits queries that always filter by company first.
 */
@Component
@Entity
@Table(name = "wareh", indexes = { 
		@Index(name = "PRIMARY",columnList = "UID_", unique = true) //主键 
		, @Index(name = "IX_CorpNo_",columnList = "CorpNo_,TBNo_", unique = true) //单据信息唯一键
		, @Index(name = "IX_TBDate_",columnList = "CorpNo_,TBDate_,TB_") //单据日期索引
		, @Index(name = "IX_DeptCode_",columnList = "CorpNo_,DeptCode_") //部门代码索引
		})
@SqlServer(type = SqlServerType.Mysql)
@Description("器具单据表头")
public class Wareh extends CustomEntity {

	/**
	 * 主键UID
	 */
	@Id
	@GeneratedValue
	@Column(name = "主键", length = 19, nullable = false)
	private Long UID_;

	/**
	 * 公司别
	 */
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	
	/**
	 * 单别
	 */
	@Column(name = "单别", length = 4, nullable = false)
	private String TB_;
	
	/**
	 * 单据编号
	 */
	@Column(name = "单据编号", length = 20, nullable = false)
	private String TBNo_;
	
	/**
	 * 单据日期
	 */
	@Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
	private Datetime TBDate_;
	
	/**
	 * 供应商名称(进库单使用)
	 */
	@Column(name = "供应商名称(进库单使用)", length = 30)
	private String SupName_;
	
	/**
	 * 部门代码
	 */
	@Column(name = "部门代码", length = 30)
	private String DeptCode_;
	
	/**
	 * 保管人
	 */
	@Column(name = "保管人", length = 20)
	private String SalesName_;
	
	/**
	 * 类别(0.杂项费用1.制造费用2.管理费用3.销售费用-出库单使用)
	 */
	@Column(name = "类别(0.杂项费用1.制造费用2.管理费用3.销售费用-出库单使用)", length = 11)
	private Integer Type_;
	
	/**
	 * 备注
	 */
	@Column(name = "备注", length = 100)
	private String Remark_;
	
	/**
	 * 单据状态（-1作废0草稿1生效）
	 */
	@Column(name = "单据状态(-1作废0草稿1生效)", length = 11, nullable = false)
	private Integer Status_;
	
	/**
	 * 确认否
	 */
	@Column(name = "确认否", length = 1, nullable = false)
	private Boolean Final_;
	
	/**
	 * 总金额
	 */
	@Column(name = "总金额", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double TOriAmount_;
	
	/**
	 * 更新人员
	 */
	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;
	
	/**
	 * 更新日期
	 */
	@Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
	private Datetime UpdateDate_;
	
	/**
	 * 建档人员
	 */
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	
	/**
	 * 建档日期
	 */
	@Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
	private Datetime AppDate_;

	// UID_ is filled by @GeneratedValue, so code that creates a header does not need to pick a key
	// itself.
	public Long getUID_() {
		return UID_;
	}

	public void setUID_(Long uID_) {
		UID_ = uID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getTB_() {
		return TB_;
	}

	public void setTB_(String tB_) {
		TB_ = tB_;
	}

	public String getTBNo_() {
		return TBNo_;
	}

	public void setTBNo_(String tBNo_) {
		TBNo_ = tBNo_;
	}

	public Datetime getTBDate_() {
		return TBDate_;
	}

	public void setTBDate_(Datetime tBDate_) {
		TBDate_ = tBDate_;
	}

	public String getSupName_() {
		return SupName_;
	}

	public void setSupName_(String supName_) {
		SupName_ = supName_;
	}

	public String getDeptCode_() {
		return DeptCode_;
	}

	public void setDeptCode_(String deptCode_) {
		DeptCode_ = deptCode_;
	}

	public String getSalesName_() {
		return SalesName_;
	}

	public void setSalesName_(String salesName_) {
		SalesName_ = salesName_;
	}

	public Integer getType_() {
		return Type_;
	}

	// By its column text, Type_ is meant to be 0 to 3 and to apply to outbound documents only. The
	// setter accepts any Integer, including null.
	public void setType_(Integer type_) {
		Type_ = type_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public Integer getStatus_() {
		return Status_;
	}

	// The documented values are -1 for void, 0 for draft and 1 for effective. Nothing here rejects
	// other numbers, and a null only fails when the row is written, because the column is declared
	// not null.
	public void setStatus_(Integer status_) {
		Status_ = status_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	// Final_ is a boxed Boolean, so the getter returns null until it is set, even though the
	// column forbids null. Callers that unbox it directly should set it first.
	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}

	public Double getTOriAmount_() {
		return TOriAmount_;
	}

	// The column keeps 18 digits with 4 decimals and defaults to 0.0000 through @Describe. A
	// Double with more decimal places than that will not come back unchanged after it is stored.
	public void setTOriAmount_(Double tOriAmount_) {
		TOriAmount_ = tOriAmount_;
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

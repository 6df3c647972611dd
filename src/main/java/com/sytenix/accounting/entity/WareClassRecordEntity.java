/*
 * Maps the ware_class_record table, where each row is one asset class of one company, unique on
 * company plus class code. The row holds the class's display name, four account codes, a remark, a
 * usage state and audit stamps. The insert and update hooks fill the company and audit fields from
 * the session handle, so callers only set the business fields. The fixed-asset account getter
 * returns an Optional, while the other account getters return the raw value.
 */
package com.sytenix.accounting.entity;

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

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The key fields match the unique ix_CorpNo_Code_ index, so a class code may repeat across
 * companies but not within one.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "ware_class_record", indexes = { //
		@Index(name = "PRIMARY", columnList = "UID_", unique = true), //
		@Index(name = "ix_CorpNo_Code_", columnList = "CorpNo_,Code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "资产类别维护")
public class WareClassRecordEntity extends CustomEntity {
	// Same name as in @Table, for code that needs the table name as a string.
	public static final String Table = "ware_class_record";
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 19, nullable = false)
	private Long UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "类别代码", length = 20, nullable = false)
	private String Code_;
	@Column(name = "类别名称", length = 20, nullable = false)
	private String ClassName_;
	@Column(name = "累计折旧科目代码", length = 30)
	private String CrAccCode_;
	@Column(name = "折旧费用科目代码", length = 30)
	private String DrAccCode_;
	@Column(name = "固定资产科目代码", length = 30)
	private String FAAccCode_;
	@Column(name = "减值准备科目代码", length = 30)
	private String MrAccCode_;
	// Neither hook fills ClassName_ or Remark_, so callers must set them before saving because
	// both columns are non-null.
	@Column(name = "备注", length = 100, nullable = false)
	private String Remark_;
	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;
	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime UpdateDate_;
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	@Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
	private Datetime AppDate_;
	// The constants are declared in the 0/1/2 order given in the column name, so keep that order;
	// the default "1" is 使用中 by that order.
	@Column(name = "使用状态(0未使用,1使用中,2已停用)", length = 11)
	@Describe(def = "1")
	public WareClassRecordUsedEnum Used_;

	// 物品处于什么状态：0=未使用，1=使用，2=停用
	public static enum WareClassRecordUsedEnum {
		未使用, // 0
		使用中, // 1
		已停用; // 2
	}

	// Runs after the parent insert hook and overwrites CorpNo_ with the session company, so any
	// value a caller set is discarded. The creation and update stamps come from separate Datetime
	// instances, so they can differ slightly.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		setCorpNo_(handle.getCorpNo());
		setUpdateDate_(new Datetime());
		setUpdateUser_(handle.getUserCode());
		setAppDate_(new Datetime());
		setAppUser_(handle.getUserCode());
	}

	// Refreshes only the update stamps; the company and creation stamps keep their insert values.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		setUpdateDate_(new Datetime());
		setUpdateUser_(handle.getUserCode());
	}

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

	public String getCode_() {
		return Code_;
	}

	public void setCode_(String code_) {
		Code_ = code_;
	}

	public String getClassName_() {
		return ClassName_;
	}

	public void setClassName_(String className_) {
		ClassName_ = className_;
	}

	public String getCrAccCode_() {
		return CrAccCode_;
	}

	public void setCrAccCode_(String crAccCode_) {
		CrAccCode_ = crAccCode_;
	}

	public String getDrAccCode_() {
		return DrAccCode_;
	}

	public void setDrAccCode_(String drAccCode_) {
		DrAccCode_ = drAccCode_;
	}

	public String getMrAccCode_() {
		return MrAccCode_;
	}

	public void setMrAccCode_(String mrAccCode_) {
		MrAccCode_ = mrAccCode_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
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

	public WareClassRecordUsedEnum getUsed_() {
		return Used_;
	}

	public void setUsed_(WareClassRecordUsedEnum used_) {
		Used_ = used_;
	}

	// The column is nullable, so an unset account gives Optional.empty() rather than null.
	public Optional<String> getFAAccCode_() {
		return Optional.ofNullable(FAAccCode_);
	}

	public void setFAAccCode_(String fAAccCode_) {
		FAAccCode_ = fAAccCode_;
	}
}

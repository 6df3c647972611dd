/*
 * Maps one row of the second-level account balance table. Each row is keyed per company by
 * accounting year-month and account code, and Redis caching is declared on that key. A row holds
 * an opening balance, debit and credit totals, a profit-and-loss carry-over amount and a closing
 * balance. Nothing here derives one amount from another, so callers must keep them consistent. The
 * insert and update hooks both stamp the current user, the current time and a fresh GUID, so each
 * write through the entity leaves a new update key.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" },corpNo = true, cache = CacheLevelEnum.Redis)
@Table(name = "AC_Amount2", indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "IX_AC_Amount2_0", columnList = "CorpNo_,YM_,AccCode_", unique = true),
		@Index(name = "IX_AC_Amount2_1", columnList = "CorpNo_,YM_,ParentCode_") 

})
@SqlServer(type = SqlServerType.Mysql)
@Description("二级科目余额表")
public class AcAmount2Entity extends CustomEntity {
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;
	@Column(name = "帐套编号", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "会计年月", length = 10, nullable = false)
	private String YM_;
	// Parent account code; several rows in the same month may share it, which is why its index is
	// not unique.
	@Column(name = "科目类别", length = 30, nullable = false)
	private String ParentCode_; 
	@Column(name = "会计科目", length = 30, nullable = false)
	private String AccCode_;  
	@Column(name = "期初余额", precision = 18, scale = 4, nullable = false)
	private Double InitAmount_;
	@Column(name = "借方发生额", precision = 18, scale = 4, nullable = false)
	private Double DrAmount_;
	@Column(name = "贷方发生额", precision = 18, scale = 4, nullable = false)
	private Double CrAmount_;
	@Column(name = "损益结转额", precision = 18, scale = 4, nullable = false)
	private Double ProfitAmount_;
	@Column(name = "期末余额", precision = 18, scale = 4, nullable = false)
	private Double EndAmount_;
	@Column(name = "修改人员", length = 10, nullable = false)
	private String UpdateUser_;
	@Column(name = "修改日期", nullable = false, columnDefinition = "datetime")
	private Datetime UpdateDate_;
	// Length 38 leaves room for the GUID string from Utils.newGuid(), which is replaced on every
	// insert and update.
	@Column(name = "更新ID", length = 38, nullable = false)
	private String UpdateKey_;

	@Override
	public void onInsertPost(IHandle handle) {
		// The base hook runs first, so the audit values set below come last and replace any the
		// caller supplied.
		super.onInsertPost(handle); 
		this.setUpdateUser_(handle.getUserCode());
		this.setUpdateDate_(new Datetime());
		// A new GUID on each insert lets readers tell one write of the row from another even when
		// the timestamps match.
		this.setUpdateKey_(Utils.newGuid());  
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Stamps the same way as on insert, so the row's user, date and key reflect its latest
		// write through the entity.
		super.onUpdatePost(handle); 
		this.setUpdateUser_(handle.getUserCode());
		this.setUpdateDate_(new Datetime());
		this.setUpdateKey_(Utils.newGuid());  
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

	public String getYM_() {
		return YM_;
	}

	public void setYM_(String yM_) {
		YM_ = yM_;
	}

	public String getParentCode_() {
		return ParentCode_;
	}

	public void setParentCode_(String parentCode_) {
		ParentCode_ = parentCode_;
	}

	public String getAccCode_() {
		return AccCode_;
	}

	public void setAccCode_(String accCode_) {
		AccCode_ = accCode_;
	}

	public Double getInitAmount_() {
		return InitAmount_;
	}

	public void setInitAmount_(Double initAmount_) {
		InitAmount_ = initAmount_;
	}

	public Double getDrAmount_() {
		return DrAmount_;
	}

	public void setDrAmount_(Double drAmount_) {
		DrAmount_ = drAmount_;
	}

	public Double getCrAmount_() {
		return CrAmount_;
	}

	public void setCrAmount_(Double crAmount_) {
		CrAmount_ = crAmount_;
	}

	public Double getProfitAmount_() {
		return ProfitAmount_;
	}

	public void setProfitAmount_(Double profitAmount_) {
		ProfitAmount_ = profitAmount_;
	}

	public Double getEndAmount_() {
		return EndAmount_;
	}

	public void setEndAmount_(Double endAmount_) {
		EndAmount_ = endAmount_;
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

	public String getUpdateKey_() {
		return UpdateKey_;
	}

	public void setUpdateKey_(String updateKey_) {
		UpdateKey_ = updateKey_;
	}
	
}

/*
 * Maps one line of a business change document. Per company and document number, each numbered line
 * records a changed field, its old and new values and a reason. The insert hook replaces the
 * company with the current session's company, so any value the caller set is overwritten. There is
 * no update hook, so the company stays as it was first written.
 */
package com.sytenix.accounting.entity;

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

@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = ChangebEntity.Table, indexes = {
	@Index(name = "PRIMARY", columnList = "UID_", unique = true),
	@Index(name = "index1_", columnList = "corp_no_,tb_no_,it_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("业务变更单身")
public class ChangebEntity extends CustomEntity {
	public static final String Table = "t_change_b";
	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;
	
	@Column(name = "单据编号", length = 20, nullable = false)
	private String tb_no_;

	@Column(name = "序", length = 11, nullable = false)
	private Integer it_;
	
	@Column(name = "变更字段", length = 20, nullable = false)
	private String change_field_;

	// Old and new values are kept as text of up to 100 characters, whatever the type of the
	// changed field.
	@Column(name = "旧值", length = 100, nullable = false)
	private String old_value_;
	
	@Column(name = "新值", length = 100, nullable = false)
	private String new_value_;
	
	@Column(name = "变更原因", length = 100, nullable = false)
	private String reason_;
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// Runs after the base hook, so the session company wins over any value set earlier.
		this.setCorp_no_(handle.getCorpNo());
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
	public String getChange_field_() {
		return change_field_;
	}
	public void setChange_field_(String change_field_) {
		this.change_field_ = change_field_;
	}
	public String getOld_value_() {
		return old_value_;
	}
	public void setOld_value_(String old_value_) {
		this.old_value_ = old_value_;
	}
	public String getNew_value_() {
		return new_value_;
	}
	public void setNew_value_(String new_value_) {
		this.new_value_ = new_value_;
	}
	public String getReason_() {
		return reason_;
	}
	public void setReason_(String reason_) {
		this.reason_ = reason_;
	}


}

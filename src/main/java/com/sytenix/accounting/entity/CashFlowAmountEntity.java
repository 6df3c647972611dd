/*
 * Maps one monthly cash-flow amount: per company, a year-month and a cash-flow code carry one
 * amount and a remark. There are no insert or update hooks. Every field, including the non-null
 * remark, must be filled by the caller.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.Describe;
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

//现金流量月度金额
@Component
@Entity
@EntityKey(fields = {"CorpNo_","YM_","Code_" },corpNo = true)
@Table(name = CashFlowAmountEntity.Table_Cash_Flow_Amount , indexes = {
	@Index(name = "PRIMARY", columnList = "UID_", unique = true), 
	@Index(name = "IX_Cash_Flow_report_1", columnList = "CorpNo_,YM_,Code_") })
@SqlServer(type = SqlServerType.Mysql)
public class CashFlowAmountEntity extends CustomEntity {
	public	static final String Table_Cash_Flow_Amount = "t_cash_flow_amount";
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "年月", length = 10, nullable = false)
	private String YM_;
	// Up to 10 characters, the same length as the code column of the cash-flow settings table.
	@Column(name = "现金流量代码", length = 10, nullable = false)
	private String Code_;
	// A primitive double, so an unset amount is 0.0 in Java rather than null, which matches the
	// 0.0000 column default.
	@Column(name = "金额", precision = 18 , scale = 4, nullable = false)
	@Describe(def=("0.0000"))
	private double Amount_;
	@Column(name = "备注", length = 200, nullable = false)
	private String Remark_;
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
	public String getCode_() {
		return Code_;
	}
	public void setCode_(String code_) {
		Code_ = code_;
	}
	public double getAmount_() {
		return Amount_;
	}
	public void setAmount_(double amount_) {
		Amount_ = amount_;
	}
	public String getRemark_() {
		return Remark_;
	}
	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}
	
}

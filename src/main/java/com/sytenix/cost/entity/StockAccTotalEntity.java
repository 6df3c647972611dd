/*
 * Maps a cost-allocation summary row for one line of a document. It is keyed by company, document
 * number and line sequence, and holds the month, part, quantity and the material, labor and make
 * amounts. Each row also tracks its carry-over state through AccNoEnum and the voucher number that
 * results. onInsertPost fills company and both the creator and updater audit pairs from the
 * handle, and onUpdatePost refreshes only the updater pair. The version field gives JPA optimistic
 * locking.
 */
package com.sytenix.cost.entity;

import cn.cerc.db.core.Datetime;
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

/**
 * The unique index matches the entity key exactly, so each document line can appear at most once
 * per company.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = StockAccTotalEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,tb_no_,it_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("成本分摊汇总表")
public class StockAccTotalEntity extends CustomEntity {

	public static final String Table = "t_stock_acc_total";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;

	// The Integer month matches Productcost.YM_ but not the String month of the detail table.
	@Column(name = "年月", length = 11, nullable = false)
	private Integer ym_;

	@Column(name = "单据编号", length = 20, nullable = false)
	private String tb_no_;

	@Column(name = "单序", length = 11, nullable = false)
	private Integer it_;

	@Column(name = "料号", length = 18, nullable = false)
	private String part_code_;

	@Column(name = "数量", precision = 18, scale = 4, nullable = false)
	private Double num_;

	@Column(name = "材料金额", precision = 18, scale = 4, nullable = false)
	private Double amount_;

	@Column(name = "工费金额", precision = 18, scale = 4, nullable = false)
	private Double work_amount_;

	@Column(name = "制费金额", precision = 18, scale = 4, nullable = false)
	private Double make_amount_;

	// This column is not nullable, yet no code in this class gives it a starting value. An insert
	// must therefore assign one of the AccNoEnum states.
	@Column(name = "结转否", length = 11, nullable = false)
	private AccNoEnum to_acc_;

	// The voucher number is the only nullable business field, so a row that has not been carried
	// over can simply lack one.
	@Column(name = "凭证单号", length = 20)
	private String ac_no_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新日期", columnDefinition = "datetime", nullable = false)
	private Datetime update_time_;

	@Column(name = "建档人员", length = 10, nullable = false)
	private String created_user_;

	@Column(name = "建档日期", columnDefinition = "datetime", nullable = false)
	private Datetime created_time_;

	// JPA @Version makes this the optimistic-lock counter. A save based on an outdated copy of the
	// row is expected to fail instead of silently replacing newer amounts or state.
	@Column(name = "版本号", length = 11, nullable = false)
	@Version
	private Integer version_;

	// Four carry-over states: not carried over, carried over, in progress and failed. Nothing in
	// this class moves a row between them; callers set the state through setTo_acc_.
	public enum AccNoEnum {
		未结转, 已结转, 结转中, 结转失败

	}

	// After the parent hook, company is overwritten and the same user code goes into both the
	// creator and the updater fields. A fresh row therefore shows the creator as its last updater,
	// and the two timestamps come from separate Datetime calls.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreated_user_(handle.getUserCode());
		this.setCreated_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	// Only the updater pair is refreshed, so created_user_, created_time_ and corp_no_ keep their
	// insert-time values across every update.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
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

	public Integer getYm_() {
		return ym_;
	}

	public void setYm_(Integer ym_) {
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

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public Double getAmount_() {
		return amount_;
	}

	public void setAmount_(Double amount_) {
		this.amount_ = amount_;
	}

	public Double getWork_amount_() {
		return work_amount_;
	}

	public void setWork_amount_(Double work_amount_) {
		this.work_amount_ = work_amount_;
	}

	public Double getMake_amount_() {
		return make_amount_;
	}

	public void setMake_amount_(Double make_amount_) {
		this.make_amount_ = make_amount_;
	}

	public AccNoEnum getTo_acc_() {
		return to_acc_;
	}

	public void setTo_acc_(AccNoEnum to_acc_) {
		this.to_acc_ = to_acc_;
	}

	public String getAc_no_() {
		return ac_no_;
	}

	public void setAc_no_(String ac_no_) {
		this.ac_no_ = ac_no_;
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

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}

}

/*
 * Maps one cash-flow report line setting per company and code: its row, sequence, name, direction,
 * subtotal formula and level. Rows are cached in Redis by company and code. The insert hook stamps
 * both the creator and the modifier with the current user and time. The update hook refreshes only
 * the modifier, leaving the creation data as first written. Both hooks replace a null level with
 * 0, and a second index on company and sequence supports queries that filter or sort by It_.
 */
package com.sytenix.accounting.entity;

import cn.cerc.db.core.CacheLevelEnum;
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

import org.springframework.stereotype.Component;

//现金流量报表速算公式设置
@Component
@Entity
@EntityKey(fields = {"CorpNo_","Code_" },corpNo = true, cache = CacheLevelEnum.Redis)
@Table(name = CashFlowEntity.Table_Cash_Flow , indexes = {	
	@Index(name = "PRIMARY", columnList = "UID_", unique = true), 
	@Index(name = "IX_Cash_Flow_1", columnList = "CorpNo_,Code_"), 
	@Index(name = "IX_Cash_Flow_2", columnList = "CorpNo_,It_") })
@SqlServer(type = SqlServerType.Mysql)
public class CashFlowEntity extends CustomEntity {
	public	static final String Table_Cash_Flow = "t_cash_flow";
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "现金流量代码", length = 10, nullable = false)
	private String Code_;
	@Column(name = "列号", length = 11, nullable = false)
	private Integer RowNo_;
	@Column(name = "序", length = 11, nullable = false)
	private Integer It_;
	@Column(name = "现金流量名称", length = 10, nullable = false)
	private String Name_;
	// Holds one of the three CollectBranchEnum values; the column is non-null, so each row must be
	// given one.
	@Column(name = "收/支" , length = 10 , nullable = false)
	private CollectBranchEnum CollectBranch_;
	// Limited to 50 characters, much shorter than the 255 allowed for balance-sheet formulas.
	@Column(name = "现金流量小计公式", length = 50, nullable = false)
	private String CashFormula_;
	@Column(name = "备注", length = 200, nullable = false)
	private String Remark_;
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	@Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
	private Datetime AppDate_;
	@Column(name = "修改人员", length = 10, nullable = false)
	private String UpdateUser_; 
	@Column(name = "修改日期", nullable = false, columnDefinition = "datetime")
	private Datetime UpdateDate_;
	@Column(name = "层级", length = 11, nullable = false)
	private Integer Level_;
	// The three constants are Chinese identifiers that stand for receipt, payment and other.
	public enum CollectBranchEnum{
		收入,
		支出,
		其他
	}
	@Override
	public void onInsertPost(IHandle handle) {
		// The base hook runs first, then the creator and modifier fields are set, so these values
		// replace any the caller set.
		super.onInsertPost(handle);
		this.setAppDate_(new Datetime());
		this.setAppUser_(handle.getUserCode());
		this.setUpdateDate_( new Datetime());
		this.setUpdateUser_( handle.getUserCode() );
		// Only a null level is replaced; an explicit level of any value is kept.
		if(this.Level_ == null) {
			this.setLevel_(0);//默认为0级
		}
	}
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		// Only the modifier fields change on update; AppUser_ and AppDate_ keep their insert
		// values.
		this.setUpdateDate_( new Datetime());
		this.setUpdateUser_( handle.getUserCode() );
		// The same default applies on update, so a row whose level was cleared to null still saves
		// with 0.
		if(this.Level_ == null) {
			this.setLevel_(0);//默认为0级
		}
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
	public String getCode_() {
		return Code_;
	}
	public void setCode_(String code_) {
		Code_ = code_;
	}
	public Integer getRowNo_() {
		return RowNo_;
	}
	public void setRowNo_(Integer rowNo_) {
		RowNo_ = rowNo_;
	}
	public Integer getIt_() {
		return It_;
	}
	public void setIt_(Integer it_) {
		It_ = it_;
	}
	public String getName_() {
		return Name_;
	}
	public void setName_(String name_) {
		Name_ = name_;
	}
	public CollectBranchEnum getCollectBranch_() {
		return CollectBranch_;
	}
	public void setCollectBranch_(CollectBranchEnum collectBranch_) {
		CollectBranch_ = collectBranch_;
	}
	public String getCashFormula_() {
		return CashFormula_;
	}
	public void setCashFormula_(String cashFormula_) {
		CashFormula_ = cashFormula_;
	}
	public String getRemark_() {
		return Remark_;
	}
	public void setRemark_(String remark_) {
		Remark_ = remark_;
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
	public Integer getLevel_() {
		return Level_;
	}
	public void setLevel_(Integer level_) {
		Level_ = level_;
	}
}

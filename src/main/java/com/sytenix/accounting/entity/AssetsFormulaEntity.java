/*
 * Maps one balance-sheet formula setting: for a company, a row number and an account name carry a
 * formula string, a type, a sequence, a display flag and a level. The insert hook stamps both the
 * creator and the modifier with the current user and time. The update hook refreshes only the
 * modifier fields, so creation data survives edits. Both hooks replace a null level with 0.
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

import org.springframework.stereotype.Component;

//资产负债表公式设置表
@Component
@Entity
@EntityKey(fields = {"CorpNo_","RowNo_","AccName_"},corpNo = true)
@Table(name = AssetsFormulaEntity.Table_Assets_Formula, indexes = {
	@Index(name = "PRIMARY", columnList = "UID_", unique = true), 
	@Index(name = "IX_Assets_Formula_1", columnList = "CorpNo_,RowNo_") })
@SqlServer(type = SqlServerType.Mysql)
public class AssetsFormulaEntity  extends CustomEntity {
	// Public so other code can name the physical table without repeating the literal; the @Table
	// annotation reads it too.
	public	static final String Table_Assets_Formula = "t_assets_liabilities_formula";
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "列号", length = 11, nullable = false)
	private Integer RowNo_;
	@Column(name = "序", length = 11, nullable = false)
	private Integer It_;
	@Column(name = "会计科目名称", length = 20, nullable = false)
	private String AccName_;
	@Column(name = "科目类别", length = 11, nullable = false)
	private Integer Type_;
	// Stored as text of up to 255 characters; nothing here parses or checks the formula.
	@Column(name = "资产负债表公式", length = 255, nullable = false)
	private String Formula_;
	// A primitive boolean, so a new entity starts as false in Java, which matches the bit-zero
	// column default declared in @Describe.
	@Column(name = "是否显示", length = 1)
	@Describe(def = "b'0'")
	private boolean Display_;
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
	
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// Creator and modifier get the same user, and two separate Datetime objects taken moments
		// apart.
		this.setAppDate_(new Datetime());
		this.setAppUser_(handle.getUserCode());
		this.setUpdateDate_( new Datetime());
		this.setUpdateUser_( handle.getUserCode() );
		// Reads the field directly; a level the caller set is kept, and only null becomes 0.
		if(this.Level_ == null) {
			this.setLevel_(0);//默认为0级
		}
	}
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		// The creator fields are left alone here, so an update never rewrites who created the row
		// or when.
		this.setUpdateDate_( new Datetime());
		this.setUpdateUser_( handle.getUserCode() );
		// Repeated on update so that a row whose level is null still saves with 0.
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
	public String getAccName_() {
		return AccName_;
	}
	public void setAccName_(String accName_) {
		AccName_ = accName_;
	}
	public Integer getType_() {
		return Type_;
	}
	public void setType_(Integer type_) {
		Type_ = type_;
	}
	public String getFormula_() {
		return Formula_;
	}
	public void setFormula_(String formula_) {
		Formula_ = formula_;
	}
	public boolean isDisplay_() {
		return Display_;
	}
	public void setDisplay_(boolean display_) {
		Display_ = display_;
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

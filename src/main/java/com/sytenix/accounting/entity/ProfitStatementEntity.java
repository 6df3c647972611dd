/*
 * Maps one line of a profit statement layout to the MySQL table t_profit_statement through JPA
 * annotations, with each row carrying a row number, an item name and a formula string for one
 * company. The entity key is CorpNo_, RowNo_ and Name_, with corpNo = true. The two overridden
 * CustomEntity hooks stamp audit fields from the calling handle's user code and the current time.
 * Both hooks also default Level_ to 0 when it is null. The remaining members are plain accessors.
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

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "RowNo_", "Name_" }, corpNo = true)
@Table(name = ProfitStatementEntity.Table_Profit_Statement, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "IX_Profit_Statement_1", columnList = "CorpNo_,RowNo_") })
@SqlServer(type = SqlServerType.Mysql)
public class ProfitStatementEntity extends CustomEntity {
	
	// Public constant so the @Table annotation and other code can refer to the same table name.
	public static final String Table_Profit_Statement = "t_profit_statement";

    // Value is produced by @GeneratedValue, so it stays null on a new instance until the row is
    // stored.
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

    @Column(name = "项目名称", length = 20, nullable = false)
    private String Name_;

    @Column(name = "计算公式", length = 255, nullable = false)
    private String Formula_;

    // A primitive boolean, so an unset value is false, which matches the column default b'0'.
    @Column(name = "是否显示", length = 1)
    @Describe(def = "b'0'")
    private boolean Display_;

    @Column(name = "计算公式", length = 200, nullable = false)
    private String Remark_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "修改人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "修改日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // Declared as Integer, so it can be null in memory even though the column is non-null. Both
    // hooks below replace null with 0.
    @Column(name = "层级", length = 11, nullable = false)
    private Integer Level_;

    // Calls super first, then fills both creation and update fields from the same user code. The
    // two new Datetime() calls are separate and may differ slightly.
    @Override
    public void onInsertPost(IHandle self) {
        super.onInsertPost(self);
        this.setAppDate_(new Datetime());
        this.setAppUser_(self.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(self.getUserCode());
        if (Level_ == null)
            setLevel_(0);
    }

    // Touches only the update fields, so AppUser_ and AppDate_ keep the values written at insert.
    @Override
    public void onUpdatePost(IHandle self) {
        super.onUpdatePost(self);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(self.getUserCode());
        if (Level_ == null)
            setLevel_(0);
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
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

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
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

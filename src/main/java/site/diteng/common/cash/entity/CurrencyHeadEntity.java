/*
 * Maps table currencyh, the currencies of a corp, to an entity. Each currency has a code, a name,
 * a new exchange rate, decimal places, disabled and default flags, and a remark. Code_ is unique
 * within a corp through the IX_key index and the EntityKey. CurrencyRate reads this same table by
 * column name and caches the result per corp. After any row here changes, CurrencyRate.del has to
 * be called for that corp, or the old values stay in use.
 */
package site.diteng.common.cash.entity;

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

@Component
@Entity
@Table(name = CurrencyHeadEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_,Code_", unique = true) })
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CurrencyHeadEntity extends CustomEntity {
    public static final String TABLE = "currencyh";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String CorpNo_;

    @Column(name = "代码", length = 30)
    private String Code_;

    // Declared with four decimals, so a finer rate loses its extra digits once stored.
    @Column(name = "新汇率", precision = 18, scale = 4)
    private Double NewRate_;

    // Number of decimals for amounts in this currency. CurrencyRate.formatAmount rounds to it, so
    // with Point_ 2 an amount of 12.345 is rounded to two decimals. A code not found in the cache
    // falls back to 2.
    @Column(name = "小数位", length = 11)
    private Integer Point_;

    // CurrencyRate skips a disabled row when it loads the table. The currency then drops out of
    // its lists, and formatAmount treats that code as unknown and uses 2 decimals.
    @Column(name = "停用", length = 1)
    private Boolean Disable_;

    @Column(name = "名称", length = 80)
    private String Name_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // CurrencyRate takes the first enabled row with this flag, in Code_ order, as the corp's
    // default. With no such row it falls back to CNY, so two flagged rows leave the later code
    // unused as default.
    @Column(name = "默认", length = 1)
    private Boolean Default_;

    // The accessors only read and write their field, with no check, so nulls pass through.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Double getNewRate_() {
        return NewRate_;
    }

    public void setNewRate_(Double NewRate_) {
        this.NewRate_ = NewRate_;
    }

    public Integer getPoint_() {
        return Point_;
    }

    public void setPoint_(Integer Point_) {
        this.Point_ = Point_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getDefault_() {
        return Default_;
    }

    public void setDefault_(Boolean Default_) {
        this.Default_ = Default_;
    }
}

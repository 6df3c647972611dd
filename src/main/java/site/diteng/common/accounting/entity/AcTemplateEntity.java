/*
 * Maps one row of ac_template: a line numbered by it_ under a company and source class. Each line
 * names account, cash, item and object codes, two amount fields, a summary, a group and two
 * Boolean flags. Both the IX_key index and EntityKey use corp_no_, source_class_ and it_, so each
 * source class holds a set of lines with distinct numbers. Most fields match those of
 * AcTranDraftEntity, which is keyed the same way plus tb_no_. Here, though, cr_amount_ and
 * dr_amount_ are text of up to 50 characters, while the draft holds them as numbers. Only getters
 * and setters are present.
 */
package site.diteng.common.accounting.entity;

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
@Table(name = AcTemplateEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,source_class_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "source_class_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AcTemplateEntity extends CustomEntity {
    public static final String TABLE = "ac_template";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "来源类别", length = 50)
    private String source_class_;

    @Column(name = "科目代码", length = 30)
    private String acc_code_;

    @Column(name = "资金代码", length = 30)
    private String cash_code_;

    @Column(name = "项目代码", length = 30)
    private String item_code_;

    @Column(name = "对象代码", length = 30)
    private String obj_code_;

    // cr_amount_ and dr_amount_ are strings, and nothing here parses or validates them. A caller
    // that needs a number has to convert the text itself, and an empty or non-numeric value is
    // stored exactly as given.
    @Column(name = "应收单金额", length = 50)
    private String cr_amount_;

    @Column(name = "借方金额", length = 50)
    private String dr_amount_;

    // fixed_detail_ and transfer_detail_ are Boolean objects, so each can be null as well as true
    // or false. Test for null before unboxing either into a boolean.
    @Column(name = "固定明细", length = 1)
    private Boolean fixed_detail_;

    @Column(name = "摘要", length = 255)
    private String subject_;

    // temp_group_ is outside the key, so several lines of one source class may carry the same
    // group value.
    @Column(name = "temp_group", length = 50)
    private String temp_group_;

    @Column(name = "转移明细", length = 1)
    private Boolean transfer_detail_;

    // it_ completes the key, so two lines of the same company and source class cannot share a
    // number. This class gives the number no other meaning.
    @Column(name = "单序", length = 11)
    private Integer it_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getSource_class_() {
        return source_class_;
    }

    public void setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
    }

    public String getCash_code_() {
        return cash_code_;
    }

    public void setCash_code_(String cash_code_) {
        this.cash_code_ = cash_code_;
    }

    public String getItem_code_() {
        return item_code_;
    }

    public void setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getCr_amount_() {
        return cr_amount_;
    }

    public void setCr_amount_(String cr_amount_) {
        this.cr_amount_ = cr_amount_;
    }

    public String getDr_amount_() {
        return dr_amount_;
    }

    public void setDr_amount_(String dr_amount_) {
        this.dr_amount_ = dr_amount_;
    }

    public Boolean getFixed_detail_() {
        return fixed_detail_;
    }

    public void setFixed_detail_(Boolean fixed_detail_) {
        this.fixed_detail_ = fixed_detail_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }

    public String getTemp_group_() {
        return temp_group_;
    }

    public void setTemp_group_(String temp_group_) {
        this.temp_group_ = temp_group_;
    }

    public Boolean getTransfer_detail_() {
        return transfer_detail_;
    }

    public void setTransfer_detail_(Boolean transfer_detail_) {
        this.transfer_detail_ = transfer_detail_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }
}

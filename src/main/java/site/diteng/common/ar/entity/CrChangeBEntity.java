package site.diteng.common.ar.entity;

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
@Table(name = CrChangeBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class CrChangeBEntity extends CustomEntity {
    public static final String TABLE = "cr_change_b";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "单据编号", length = 30)
    private String tb_no_;

    @Column(name = "单序", length = 11)
    private Integer it_;

    @Column(name = "变更字段", length = 50)
    private String change_field_;

    @Column(name = "确认否", length = 1)
    private Boolean final_;

    @Column(name = "新值", length = 50)
    private String new_value_;

    @Column(name = "原值", length = 50)
    private String old_value_;

    @Column(name = "摘要", length = 255)
    private String subject_;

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

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getNew_value_() {
        return new_value_;
    }

    public void setNew_value_(String new_value_) {
        this.new_value_ = new_value_;
    }

    public String getOld_value_() {
        return old_value_;
    }

    public void setOld_value_(String old_value_) {
        this.old_value_ = old_value_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }
}

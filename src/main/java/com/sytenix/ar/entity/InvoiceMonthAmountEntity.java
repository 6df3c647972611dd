package com.sytenix.ar.entity;

import java.util.List;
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
@Table(name = InvoiceMonthAmountEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "CorpNo_", unique = true) })
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class InvoiceMonthAmountEntity extends CustomEntity {
    public static final String TABLE = "t_invoice_month_amount";
    // Source bill types of payables/receivables lines that take part in invoice registration.
    public static final List<String> listCP = List.of("AB", "AD", "AF", "BG");
    public static final List<String> listCR = List.of("BC", "AG", "AI", "BE");

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司编号", length = 10)
    private String CorpNo_;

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
}

/*
 * Holds one row of t_bank_api_logs as a plain mutable entity with one getter and setter per
 * column: a command sent to a bank platform, the request and response text, and a status code with
 * its description. Each row is identified by company and business number. @EntityKey and the
 * unique IX_key index both use that pair. UID_ is a generated surrogate key that callers do not
 * use for lookups.
 */
package com.sytenix.cash.entity;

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
@Table(name = BankApiLogsEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,biz_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "biz_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class BankApiLogsEntity extends CustomEntity {
    public static final String TABLE = "t_bank_api_logs";

    // Surrogate key generated by the persistence layer, not set by callers, with its own unique
    // index named PRIMARY.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "业务编号", length = 30)
    private String biz_no_;

    @Column(name = "命令", length = 50)
    private String command_;

    // Stored as an Integer. The BankPlatform enum below is declared separately, and nothing in
    // this class converts between the two.
    @Column(name = "平台", length = 11)
    private Integer platform_;

    // A business number separate from biz_no_. Unlike biz_no_, it is not part of the unique key,
    // so many rows may carry the same value here.
    @Column(name = "查询业务编号", length = 30)
    private String query_biz_no_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // Both request_ and response_ are limited to 255 characters by their column length, like the
    // other long text columns here.
    @Column(name = "请求", length = 255)
    private String request_;

    @Column(name = "响应", length = 255)
    private String response_;

    @Column(name = "状态", length = 50)
    private String status_;

    @Column(name = "状态品名", length = 255)
    private String status_desc_;

    // Enum with a single constant. This class does not use it for any field, since platform_ is an
    // Integer.
    public enum BankPlatform {
        海峡银行
    }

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

    public String getBiz_no_() {
        return biz_no_;
    }

    public void setBiz_no_(String biz_no_) {
        this.biz_no_ = biz_no_;
    }

    public String getCommand_() {
        return command_;
    }

    public void setCommand_(String command_) {
        this.command_ = command_;
    }

    public Integer getPlatform_() {
        return platform_;
    }

    public void setPlatform_(Integer platform_) {
        this.platform_ = platform_;
    }

    public String getQuery_biz_no_() {
        return query_biz_no_;
    }

    public void setQuery_biz_no_(String query_biz_no_) {
        this.query_biz_no_ = query_biz_no_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getRequest_() {
        return request_;
    }

    public void setRequest_(String request_) {
        this.request_ = request_;
    }

    public String getResponse_() {
        return response_;
    }

    public void setResponse_(String response_) {
        this.response_ = response_;
    }

    public String getStatus_() {
        return status_;
    }

    public void setStatus_(String status_) {
        this.status_ = status_;
    }

    public String getStatus_desc_() {
        return status_desc_;
    }

    public void setStatus_desc_(String status_desc_) {
        this.status_desc_ = status_desc_;
    }
}

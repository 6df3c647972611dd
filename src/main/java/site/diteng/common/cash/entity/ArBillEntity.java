/*
 * Maps one row of table t_ar_bill, a receivable bill kept per corp and bill number, to an entity.
 * Each column has a plain getter and setter. The unique IX_key index and the EntityKey annotation
 * both name corp_no_ and tb_number_, so a corp can hold a given bill number only once, while UID_
 * is a generated surrogate key. Amounts are Double and dates are the framework's Datetime, so any
 * of them can stay null until set. The two nested enums give the fixed values of the bill's type
 * and of its process mode.
 */
package site.diteng.common.cash.entity;

import cn.cerc.db.core.Datetime;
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
import site.diteng.common.cash.entity.ArBillEntity.BillTypeEnum;
import site.diteng.common.cash.entity.ArBillEntity.ProcesaModeEnum;

/**
 * Spring registers the class as a component, and the JPA and framework annotations tie it to a
 * MySQL table. The index list and EntityKey must keep naming the same fields, corp_no_ then
 * tb_number_, so the unique constraint and the key the framework looks rows up by stay in
 * agreement.
 */
@Component
@Entity
@Table(name = ArBillEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,tb_number_", unique = true) })
@EntityKey(fields = { "corp_no_", "tb_number_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class ArBillEntity extends CustomEntity {
    // The Table annotation reads the table name from this constant, and being public it lets other
    // code build queries against the same name.
    public static final String TABLE = "t_ar_bill";

    // GeneratedValue with no strategy leaves the choice of generator to the persistence layer, so
    // a new entity carries null here until that layer assigns a value.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Unique only together with corp_no_: the same number may exist in two corps, but a second row
    // with the same corp and number is refused by IX_key.
    @Column(name = "单别号码", length = 50)
    private String tb_number_;

    // Holds a ProcesaModeEnum constant, or null for a row whose mode was never set.
    @Column(name = "处理模式", length = 11)
    private ProcesaModeEnum process_mode_;

    @Column(name = "出票人", length = 50)
    private String drawer_;

    // Amount columns are declared with 18 digits, 4 of them after the point, so a value such as
    // 1.23456 held in the Double does not keep its fifth decimal once stored in such a column.
    @Column(name = "处理金额", precision = 18, scale = 4)
    private Double process_amount_;

    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "成本", precision = 18, scale = 4)
    private Double cost_;

    @Column(name = "背书人", length = 50)
    private String endorser_;

    @Column(name = "利息", precision = 18, scale = 4)
    private Double interest_;

    // Holds a BillTypeEnum constant, or null when unset.
    @Column(name = "对账类型", length = 11)
    private BillTypeEnum bill_type_;

    // Declared like the amounts, so a rate such as 7.12345 keeps only four decimals once stored.
    @Column(name = "汇兑汇率", precision = 18, scale = 4)
    private Double exchange_rate_;

    @Column(name = "结算代码", length = 30)
    private String settle_code_;

    @Column(name = "凭证编号", length = 30)
    private String acc_no_;

    @Column(name = "应收编号", length = 30)
    private String ar_no_;

    // columnDefinition datetime makes the column hold a time of day as well as the date; the same
    // holds for the other Datetime fields below.
    @Column(name = "处理日期", columnDefinition = "datetime")
    private Datetime process_date_;

    @Column(name = "收货日期", columnDefinition = "datetime")
    private Datetime receive_date_;

    @Column(name = "备注", length = 255)
    private String remark_;

    @Column(name = "摘要", length = 255)
    private String subject_;

    @Column(name = "开始日期", columnDefinition = "datetime")
    private Datetime begin_date_;

    @Column(name = "付款人", length = 50)
    private String drawee_;

    @Column(name = "背书人金额", precision = 18, scale = 4)
    private Double endorser_amount_;

    @Column(name = "到期日期", columnDefinition = "datetime")
    private Datetime expire_date_;

    @Column(name = "结算", length = 50)
    private String settle_;

    @Column(name = "成本代码", length = 30)
    private String cost_code_;

    @Column(name = "利息代码", length = 30)
    private String interest_code_;

    @Column(name = "佣金", length = 50)
    private String brokerage_;

    @Column(name = "币别", length = 50)
    private String currency_;

    @Column(name = "被背书人", length = 50)
    private String endorsee_;

    @Column(name = "应付编号", length = 30)
    private String ap_no_;

    // Bill types: bank acceptance bill and commercial acceptance bill. Stored rows depend on these
    // constants, whether they are persisted by name or by position. New constants therefore belong
    // at the end, and existing ones should not be renamed or reordered.
    public enum BillTypeEnum {
        银行承兑汇票, 商业承兑汇票
    }

    // Process modes: not processed, settled and endorsed. Reordering or renaming these needs the
    // same care as for BillTypeEnum.
    public enum ProcesaModeEnum {
        未处理, 结算, 背书
    }

    // The accessors below only read and write their field, with no check and no default, so null
    // passes through in both directions.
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

    public String getTb_number_() {
        return tb_number_;
    }

    public void setTb_number_(String tb_number_) {
        this.tb_number_ = tb_number_;
    }

    // A caller that calls methods on the returned value must first handle null, since a row may
    // have no mode.
    public ProcesaModeEnum getProcess_mode_() {
        return process_mode_;
    }

    public void setProcess_mode_(ProcesaModeEnum process_mode_) {
        this.process_mode_ = process_mode_;
    }

    public String getDrawer_() {
        return drawer_;
    }

    public void setDrawer_(String drawer_) {
        this.drawer_ = drawer_;
    }

    public Double getProcess_amount_() {
        return process_amount_;
    }

    public void setProcess_amount_(Double process_amount_) {
        this.process_amount_ = process_amount_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Double getCost_() {
        return cost_;
    }

    public void setCost_(Double cost_) {
        this.cost_ = cost_;
    }

    public String getEndorser_() {
        return endorser_;
    }

    public void setEndorser_(String endorser_) {
        this.endorser_ = endorser_;
    }

    public Double getInterest_() {
        return interest_;
    }

    public void setInterest_(Double interest_) {
        this.interest_ = interest_;
    }

    public BillTypeEnum getBill_type_() {
        return bill_type_;
    }

    public void setBill_type_(BillTypeEnum bill_type_) {
        this.bill_type_ = bill_type_;
    }

    public Double getExchange_rate_() {
        return exchange_rate_;
    }

    public void setExchange_rate_(Double exchange_rate_) {
        this.exchange_rate_ = exchange_rate_;
    }

    public String getSettle_code_() {
        return settle_code_;
    }

    public void setSettle_code_(String settle_code_) {
        this.settle_code_ = settle_code_;
    }

    public String getAcc_no_() {
        return acc_no_;
    }

    public void setAcc_no_(String acc_no_) {
        this.acc_no_ = acc_no_;
    }

    public String getAr_no_() {
        return ar_no_;
    }

    public void setAr_no_(String ar_no_) {
        this.ar_no_ = ar_no_;
    }

    public Datetime getProcess_date_() {
        return process_date_;
    }

    public void setProcess_date_(Datetime process_date_) {
        this.process_date_ = process_date_;
    }

    public Datetime getReceive_date_() {
        return receive_date_;
    }

    public void setReceive_date_(Datetime receive_date_) {
        this.receive_date_ = receive_date_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }

    public Datetime getBegin_date_() {
        return begin_date_;
    }

    public void setBegin_date_(Datetime begin_date_) {
        this.begin_date_ = begin_date_;
    }

    public String getDrawee_() {
        return drawee_;
    }

    public void setDrawee_(String drawee_) {
        this.drawee_ = drawee_;
    }

    public Double getEndorser_amount_() {
        return endorser_amount_;
    }

    public void setEndorser_amount_(Double endorser_amount_) {
        this.endorser_amount_ = endorser_amount_;
    }

    public Datetime getExpire_date_() {
        return expire_date_;
    }

    public void setExpire_date_(Datetime expire_date_) {
        this.expire_date_ = expire_date_;
    }

    public String getSettle_() {
        return settle_;
    }

    public void setSettle_(String settle_) {
        this.settle_ = settle_;
    }

    public String getCost_code_() {
        return cost_code_;
    }

    public void setCost_code_(String cost_code_) {
        this.cost_code_ = cost_code_;
    }

    public String getInterest_code_() {
        return interest_code_;
    }

    public void setInterest_code_(String interest_code_) {
        this.interest_code_ = interest_code_;
    }

    public String getBrokerage_() {
        return brokerage_;
    }

    public void setBrokerage_(String brokerage_) {
        this.brokerage_ = brokerage_;
    }

    public String getCurrency_() {
        return currency_;
    }

    public void setCurrency_(String currency_) {
        this.currency_ = currency_;
    }

    public String getEndorsee_() {
        return endorsee_;
    }

    public void setEndorsee_(String endorsee_) {
        this.endorsee_ = endorsee_;
    }

    public String getAp_no_() {
        return ap_no_;
    }

    public void setAp_no_(String ap_no_) {
        this.ap_no_ = ap_no_;
    }
}

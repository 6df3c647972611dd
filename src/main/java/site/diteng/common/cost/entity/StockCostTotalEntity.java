/*
 * Maps one row of t_stock_cost_total on MySQL, stored per company and Ym_. Each row carries
 * Amount_, Stock_ and Inup_ with three Init_ fields beside them, plus Adjust_amount_, WAP_,
 * Part_code_ and Cw_code_. There are fifteen Amount_/Num_ pairs named by two-letter suffixes, and
 * the Acc_no_ and To_acc_ fields. Every method is a getter or setter; nothing is derived, summed
 * or defaulted, so each total holds exactly what the caller wrote, or null.
 */
package site.diteng.common.cost.entity;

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
@Table(name = StockCostTotalEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,Ym_") })
@EntityKey(fields = { "corp_no_", "Ym_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class StockCostTotalEntity extends CustomEntity {
    // The @Table annotation reads this constant, so the table name is changed in one place.
    public static final String TABLE = "t_stock_cost_total";

    // The PRIMARY index on this generated id is the only uniqueness the table declares.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // The field is spelled corp_no_, but its accessors are getCorpNo_ and setCorpNo_. The index
    // and @EntityKey strings name the field, not the accessors, so renaming the field means
    // editing those strings as well.
    @Column(name = "公司别", length = 10)
    private String corp_no_;

    // Ym_ is capitalised here while the adjust entity uses ym_. The key strings above must match
    // this exact spelling.
    @Column(name = "年月", length = 50)
    private String Ym_;

    // Amount_, Stock_ and Inup_ are set independently, and no setter recalculates one from the
    // others, so changing one leaves the other two as they were.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "库存", precision = 18, scale = 4)
    private Double Stock_;

    @Column(name = "入库单价", precision = 18, scale = 4)
    private Double Inup_;

    // Adjust_amount_ is stored as given; nothing in this class reads StockCostAdjustEntity rows or
    // sums them into it.
    @Column(name = "调整金额", precision = 18, scale = 4)
    private Double Adjust_amount_;

    // Every two-letter suffix used for an Amount_ field (AB, AD, AE, AG, AI, AL, AM, AO, BA, BC,
    // BE, BG, BI, BO, BR) also has a matching Num_ field, fifteen pairs in all. Each is a separate
    // nullable Double with precision 18 and scale 4, and none is totalled here.
    @Column(name = "金额AE", precision = 18, scale = 4)
    private Double Amount_AE_;

    @Column(name = "金额AL", precision = 18, scale = 4)
    private Double Amount_AL_;

    @Column(name = "仓别", length = 30)
    private String Cw_code_;

    // The three Init_ fields sit beside Amount_, Stock_ and Inup_ but are written only through
    // their own setters; nothing copies values between the two sets.
    @Column(name = "期初金额", precision = 18, scale = 4)
    private Double Init_amount_;

    @Column(name = "期初入库单价", precision = 18, scale = 4)
    private Double Init_inup_;

    @Column(name = "期初库存", precision = 18, scale = 4)
    private Double Init_stock_;

    @Column(name = "数量AE", precision = 18, scale = 4)
    private Double Num_AE_;

    @Column(name = "数量AL", precision = 18, scale = 4)
    private Double Num_AL_;

    @Column(name = "商品编号", length = 30)
    private String Part_code_;

    // WAP_ is another independent nullable Double; no method computes it from the amount and
    // quantity fields.
    @Column(name = "WAP", precision = 18, scale = 4)
    private Double WAP_;

    // Acc_no_ and To_acc_ are set separately, and nothing here ties the Integer To_acc_ to whether
    // Acc_no_ is filled.
    @Column(name = "凭证编号", length = 30)
    private String Acc_no_;

    @Column(name = "金额AB", precision = 18, scale = 4)
    private Double Amount_AB_;

    @Column(name = "金额AD", precision = 18, scale = 4)
    private Double Amount_AD_;

    @Column(name = "金额AG", precision = 18, scale = 4)
    private Double Amount_AG_;

    @Column(name = "金额AI", precision = 18, scale = 4)
    private Double Amount_AI_;

    @Column(name = "金额AM", precision = 18, scale = 4)
    private Double Amount_AM_;

    @Column(name = "金额AO", precision = 18, scale = 4)
    private Double Amount_AO_;

    @Column(name = "金额BA", precision = 18, scale = 4)
    private Double Amount_BA_;

    @Column(name = "金额BC", precision = 18, scale = 4)
    private Double Amount_BC_;

    // The column label of this field breaks the letter pattern of its neighbours, but the field,
    // getter and setter keep the BE suffix, so code should use the BE names.
    @Column(name = "金额承兑", precision = 18, scale = 4)
    private Double Amount_BE_;

    @Column(name = "金额BG", precision = 18, scale = 4)
    private Double Amount_BG_;

    @Column(name = "金额BI", precision = 18, scale = 4)
    private Double Amount_BI_;

    @Column(name = "金额BO", precision = 18, scale = 4)
    private Double Amount_BO_;

    @Column(name = "金额BR", precision = 18, scale = 4)
    private Double Amount_BR_;

    @Column(name = "数量AB", precision = 18, scale = 4)
    private Double Num_AB_;

    @Column(name = "数量AD", precision = 18, scale = 4)
    private Double Num_AD_;

    @Column(name = "数量AG", precision = 18, scale = 4)
    private Double Num_AG_;

    @Column(name = "数量AI", precision = 18, scale = 4)
    private Double Num_AI_;

    @Column(name = "数量AM", precision = 18, scale = 4)
    private Double Num_AM_;

    @Column(name = "数量AO", precision = 18, scale = 4)
    private Double Num_AO_;

    @Column(name = "数量BA", precision = 18, scale = 4)
    private Double Num_BA_;

    @Column(name = "数量BC", precision = 18, scale = 4)
    private Double Num_BC_;

    // The same label difference applies to Num_BE_; its accessors still use the BE suffix.
    @Column(name = "数量承兑", precision = 18, scale = 4)
    private Double Num_BE_;

    @Column(name = "数量BG", precision = 18, scale = 4)
    private Double Num_BG_;

    @Column(name = "数量BI", precision = 18, scale = 4)
    private Double Num_BI_;

    @Column(name = "数量BO", precision = 18, scale = 4)
    private Double Num_BO_;

    @Column(name = "数量BR", precision = 18, scale = 4)
    private Double Num_BR_;

    // To_acc_ is an Integer with no default, so a row that was never marked carries null rather
    // than 0.
    @Column(name = "转凭证否", length = 11)
    private Integer To_acc_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    // This accessor returns the corp_no_ field despite its CorpNo_ spelling.
    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.corp_no_ = CorpNo_;
    }

    public String getYm_() {
        return Ym_;
    }

    public void setYm_(String Ym_) {
        this.Ym_ = Ym_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }

    public Double getInup_() {
        return Inup_;
    }

    public void setInup_(Double Inup_) {
        this.Inup_ = Inup_;
    }

    public Double getAdjust_amount_() {
        return Adjust_amount_;
    }

    public void setAdjust_amount_(Double Adjust_amount_) {
        this.Adjust_amount_ = Adjust_amount_;
    }

    public Double getAmount_AE_() {
        return Amount_AE_;
    }

    public void setAmount_AE_(Double Amount_AE_) {
        this.Amount_AE_ = Amount_AE_;
    }

    public Double getAmount_AL_() {
        return Amount_AL_;
    }

    public void setAmount_AL_(Double Amount_AL_) {
        this.Amount_AL_ = Amount_AL_;
    }

    public String getCw_code_() {
        return Cw_code_;
    }

    public void setCw_code_(String Cw_code_) {
        this.Cw_code_ = Cw_code_;
    }

    public Double getInit_amount_() {
        return Init_amount_;
    }

    public void setInit_amount_(Double Init_amount_) {
        this.Init_amount_ = Init_amount_;
    }

    public Double getInit_inup_() {
        return Init_inup_;
    }

    public void setInit_inup_(Double Init_inup_) {
        this.Init_inup_ = Init_inup_;
    }

    public Double getInit_stock_() {
        return Init_stock_;
    }

    public void setInit_stock_(Double Init_stock_) {
        this.Init_stock_ = Init_stock_;
    }

    public Double getNum_AE_() {
        return Num_AE_;
    }

    public void setNum_AE_(Double Num_AE_) {
        this.Num_AE_ = Num_AE_;
    }

    public Double getNum_AL_() {
        return Num_AL_;
    }

    public void setNum_AL_(Double Num_AL_) {
        this.Num_AL_ = Num_AL_;
    }

    public String getPart_code_() {
        return Part_code_;
    }

    public void setPart_code_(String Part_code_) {
        this.Part_code_ = Part_code_;
    }

    public Double getWAP_() {
        return WAP_;
    }

    public void setWAP_(Double WAP_) {
        this.WAP_ = WAP_;
    }

    public String getAcc_no_() {
        return Acc_no_;
    }

    public void setAcc_no_(String Acc_no_) {
        this.Acc_no_ = Acc_no_;
    }

    public Double getAmount_AB_() {
        return Amount_AB_;
    }

    public void setAmount_AB_(Double Amount_AB_) {
        this.Amount_AB_ = Amount_AB_;
    }

    public Double getAmount_AD_() {
        return Amount_AD_;
    }

    public void setAmount_AD_(Double Amount_AD_) {
        this.Amount_AD_ = Amount_AD_;
    }

    public Double getAmount_AG_() {
        return Amount_AG_;
    }

    public void setAmount_AG_(Double Amount_AG_) {
        this.Amount_AG_ = Amount_AG_;
    }

    public Double getAmount_AI_() {
        return Amount_AI_;
    }

    public void setAmount_AI_(Double Amount_AI_) {
        this.Amount_AI_ = Amount_AI_;
    }

    public Double getAmount_AM_() {
        return Amount_AM_;
    }

    public void setAmount_AM_(Double Amount_AM_) {
        this.Amount_AM_ = Amount_AM_;
    }

    public Double getAmount_AO_() {
        return Amount_AO_;
    }

    public void setAmount_AO_(Double Amount_AO_) {
        this.Amount_AO_ = Amount_AO_;
    }

    public Double getAmount_BA_() {
        return Amount_BA_;
    }

    public void setAmount_BA_(Double Amount_BA_) {
        this.Amount_BA_ = Amount_BA_;
    }

    public Double getAmount_BC_() {
        return Amount_BC_;
    }

    public void setAmount_BC_(Double Amount_BC_) {
        this.Amount_BC_ = Amount_BC_;
    }

    public Double getAmount_BE_() {
        return Amount_BE_;
    }

    public void setAmount_BE_(Double Amount_BE_) {
        this.Amount_BE_ = Amount_BE_;
    }

    public Double getAmount_BG_() {
        return Amount_BG_;
    }

    public void setAmount_BG_(Double Amount_BG_) {
        this.Amount_BG_ = Amount_BG_;
    }

    public Double getAmount_BI_() {
        return Amount_BI_;
    }

    public void setAmount_BI_(Double Amount_BI_) {
        this.Amount_BI_ = Amount_BI_;
    }

    public Double getAmount_BO_() {
        return Amount_BO_;
    }

    public void setAmount_BO_(Double Amount_BO_) {
        this.Amount_BO_ = Amount_BO_;
    }

    public Double getAmount_BR_() {
        return Amount_BR_;
    }

    public void setAmount_BR_(Double Amount_BR_) {
        this.Amount_BR_ = Amount_BR_;
    }

    public Double getNum_AB_() {
        return Num_AB_;
    }

    public void setNum_AB_(Double Num_AB_) {
        this.Num_AB_ = Num_AB_;
    }

    public Double getNum_AD_() {
        return Num_AD_;
    }

    public void setNum_AD_(Double Num_AD_) {
        this.Num_AD_ = Num_AD_;
    }

    public Double getNum_AG_() {
        return Num_AG_;
    }

    public void setNum_AG_(Double Num_AG_) {
        this.Num_AG_ = Num_AG_;
    }

    public Double getNum_AI_() {
        return Num_AI_;
    }

    public void setNum_AI_(Double Num_AI_) {
        this.Num_AI_ = Num_AI_;
    }

    public Double getNum_AM_() {
        return Num_AM_;
    }

    public void setNum_AM_(Double Num_AM_) {
        this.Num_AM_ = Num_AM_;
    }

    public Double getNum_AO_() {
        return Num_AO_;
    }

    public void setNum_AO_(Double Num_AO_) {
        this.Num_AO_ = Num_AO_;
    }

    public Double getNum_BA_() {
        return Num_BA_;
    }

    public void setNum_BA_(Double Num_BA_) {
        this.Num_BA_ = Num_BA_;
    }

    public Double getNum_BC_() {
        return Num_BC_;
    }

    public void setNum_BC_(Double Num_BC_) {
        this.Num_BC_ = Num_BC_;
    }

    public Double getNum_BE_() {
        return Num_BE_;
    }

    public void setNum_BE_(Double Num_BE_) {
        this.Num_BE_ = Num_BE_;
    }

    public Double getNum_BG_() {
        return Num_BG_;
    }

    public void setNum_BG_(Double Num_BG_) {
        this.Num_BG_ = Num_BG_;
    }

    public Double getNum_BI_() {
        return Num_BI_;
    }

    public void setNum_BI_(Double Num_BI_) {
        this.Num_BI_ = Num_BI_;
    }

    public Double getNum_BO_() {
        return Num_BO_;
    }

    public void setNum_BO_(Double Num_BO_) {
        this.Num_BO_ = Num_BO_;
    }

    public Double getNum_BR_() {
        return Num_BR_;
    }

    public void setNum_BR_(Double Num_BR_) {
        this.Num_BR_ = Num_BR_;
    }

    public Integer getTo_acc_() {
        return To_acc_;
    }

    public void setTo_acc_(Integer To_acc_) {
        this.To_acc_ = To_acc_;
    }
}

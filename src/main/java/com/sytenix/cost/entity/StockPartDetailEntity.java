/*
 * Maps one row of table t_stock_part_detail: a per-company, per-period cost record for one order
 * line (tb_no_ plus it_), with the department and part codes, production and stock-in quantities,
 * a standard cost and sixteen cost amounts. The fields are read and written only through the plain
 * getters and setters. The single behaviour is onInsertPost, which lets the CustomEntity base run
 * its insert hook and then stamps the company, creator and creation time from the handle. The
 * combination corp_no_, ym_, tb_no_, it_ is declared both as the entity key and as a unique index,
 * so it identifies a row apart from the generated UID_.
 */
package com.sytenix.cost.entity;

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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The EntityKey fields and the unique Index1_ list the same four columns in the same order; change
 * both together, or lookups by key and the database's uniqueness rule will disagree.
 */
@Component
@Entity
@EntityKey
(fields = {"corp_no_", "ym_","tb_no_", "it_"}, corpNo = true)
@Table(name=StockPartDetailEntity.Table, indexes = {
        @Index(name="PRIMARY", columnList="UID_", unique=true),
        @Index(name="Index1_",columnList = "corp_no_,ym_,tb_no_,it_", unique=true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("在制产品成本明细表")
public class StockPartDetailEntity extends CustomEntity {

	// Referenced by the @Table annotation above, so code can name the table through this constant
	// rather than a string literal.
	public static final String Table = "t_stock_part_detail";

	// Database-generated surrogate key, backed by its own unique PRIMARY index; business lookups
	// go through the four key columns instead.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;

	// Whatever a caller sets here before insert is replaced in onInsertPost by the handle's
	// company code.
	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;

	// Stored as a string of up to 10 characters, while StockPartInitEntity holds its ym_ as an
	// Integer; convert when matching rows across the two tables.
	@Column(name = "年月", length = 10, nullable = false)
	private String ym_;

	@Column(name = "部门代码", length = 28, nullable = false)
	private String dept_code_;

	// Together with it_, names the order line; a second row for the same company, period, order
	// number and sequence breaks the unique Index1_.
	@Column(name = "订单单号", length = 20, nullable = false)
	private String tb_no_;

	@Column(name = "订单单序", length = 11, nullable = false)
	private Integer it_;

	@Column(name = "生产料号", length = 18, nullable = false)
	private String part_code_;

	// The cost amounts form a four-by-four grid: init_, in_, out_ and end_ stages, each split into
	// material, labor, make and other. All sixteen share precision 18, scale 4 and a declared def
	// of 0.0000.
	@Column(name = "期初材料", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double init_material_cost_;

	@Column(name = "期初人工", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double init_labor_cost_;

	@Column(name = "期初制费", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double init_make_cost_;

	@Column(name = "期初其他", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double init_other_cost_;

	@Column(name = "转入材料", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double in_material_cost_;

	@Column(name = "转入人工", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double in_labor_cost_;

	@Column(name = "转入制费", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double in_make_cost_;

	@Column(name = "转入其他", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double in_other_cost_;

	@Column(name = "转出材料", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double out_material_cost_;

	@Column(name = "转出人工", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double out_labor_cost_;

	@Column(name = "转出制费", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double out_make_cost_;

	@Column(name = "转出其他", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double out_other_cost_;

	@Column(name = "期末材料", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double end_material_cost_;

	@Column(name = "期末人工", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double end_labor_cost_;

	@Column(name = "期末制费", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double end_make_cost_;

	@Column(name = "期末其他", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double end_other_cost_;

	// A non-null Integer with a declared def of 0, unlike the decimal columns around it.
	@Column(name = "生产结案", length = 10, nullable = false)
	@Describe(def = "0")
	private Integer finish_;

	// Quantities use the same precision 18, scale 4 as the cost amounts.
	@Column(name = "生产数量", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double make_num_;

	@Column(name = "入库数量", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double in_num_;

	@Column(name = "标准成本", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double standard_cost_;

	// Filled by onInsertPost from the handle's user code; nothing in this class changes it after
	// insert.
	@Column(name = "建档人员", length = 10, nullable = false)
	private String created_user_;

	@Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
	private Datetime created_time_;

	// The Jakarta Persistence optimistic-lock version column for this row.
	@Column(name = "版本号", length = 11, nullable = false)
	@Version
	private Integer version_;

	// Calls the base hook first, then sets the three audit and company fields, so these values win
	// over anything the base hook or the caller put there.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// Ties every newly inserted row to the handle's company, which is also the first column of
		// the unique key.
		this.setCorp_no_(handle.getCorpNo());
		this.setCreated_user_(handle.getUserCode());
		// Each insert gets a freshly constructed Datetime, and the hook never reads any earlier
		// value.
		this.setCreated_time_(new Datetime());
	}

	// Plain accessors with no checks; a null or out-of-range value is stored as given and only the
	// database enforces nullable = false and the column sizes.
	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	public String getYm_() {
		return ym_;
	}

	public void setYm_(String ym_) {
		this.ym_ = ym_;
	}

	public String getDept_code_() {
		return dept_code_;
	}

	public void setDept_code_(String dept_code_) {
		this.dept_code_ = dept_code_;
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

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	// The cost accessors expose each bucket separately; no method here totals them or checks that
	// stages agree.
	public Double getInit_material_cost_() {
		return init_material_cost_;
	}

	public void setInit_material_cost_(Double init_material_cost_) {
		this.init_material_cost_ = init_material_cost_;
	}

	public Double getInit_labor_cost_() {
		return init_labor_cost_;
	}

	public void setInit_labor_cost_(Double init_labor_cost_) {
		this.init_labor_cost_ = init_labor_cost_;
	}

	public Double getInit_make_cost_() {
		return init_make_cost_;
	}

	public void setInit_make_cost_(Double init_make_cost_) {
		this.init_make_cost_ = init_make_cost_;
	}

	public Double getInit_other_cost_() {
		return init_other_cost_;
	}

	public void setInit_other_cost_(Double init_other_cost_) {
		this.init_other_cost_ = init_other_cost_;
	}

	public Double getIn_material_cost_() {
		return in_material_cost_;
	}

	public void setIn_material_cost_(Double in_material_cost_) {
		this.in_material_cost_ = in_material_cost_;
	}

	public Double getIn_labor_cost_() {
		return in_labor_cost_;
	}

	public void setIn_labor_cost_(Double in_labor_cost_) {
		this.in_labor_cost_ = in_labor_cost_;
	}

	public Double getIn_make_cost_() {
		return in_make_cost_;
	}

	public void setIn_make_cost_(Double in_make_cost_) {
		this.in_make_cost_ = in_make_cost_;
	}

	public Double getIn_other_cost_() {
		return in_other_cost_;
	}

	public void setIn_other_cost_(Double in_other_cost_) {
		this.in_other_cost_ = in_other_cost_;
	}

	public Double getOut_material_cost_() {
		return out_material_cost_;
	}

	public void setOut_material_cost_(Double out_material_cost_) {
		this.out_material_cost_ = out_material_cost_;
	}

	public Double getOut_labor_cost_() {
		return out_labor_cost_;
	}

	public void setOut_labor_cost_(Double out_labor_cost_) {
		this.out_labor_cost_ = out_labor_cost_;
	}

	public Double getOut_make_cost_() {
		return out_make_cost_;
	}

	public void setOut_make_cost_(Double out_make_cost_) {
		this.out_make_cost_ = out_make_cost_;
	}

	public Double getOut_other_cost_() {
		return out_other_cost_;
	}

	public void setOut_other_cost_(Double out_other_cost_) {
		this.out_other_cost_ = out_other_cost_;
	}

	public Double getEnd_material_cost_() {
		return end_material_cost_;
	}

	public void setEnd_material_cost_(Double end_material_cost_) {
		this.end_material_cost_ = end_material_cost_;
	}

	public Double getEnd_labor_cost_() {
		return end_labor_cost_;
	}

	public void setEnd_labor_cost_(Double end_labor_cost_) {
		this.end_labor_cost_ = end_labor_cost_;
	}

	public Double getEnd_make_cost_() {
		return end_make_cost_;
	}

	public void setEnd_make_cost_(Double end_make_cost_) {
		this.end_make_cost_ = end_make_cost_;
	}

	public Double getEnd_other_cost_() {
		return end_other_cost_;
	}

	public void setEnd_other_cost_(Double end_other_cost_) {
		this.end_other_cost_ = end_other_cost_;
	}

	// finish_ is an Integer, not a boolean, so callers compare it by value.
	public Integer getFinish_() {
		return finish_;
	}

	public void setFinish_(Integer finish_) {
		this.finish_ = finish_;
	}

	public Double getMake_num_() {
		return make_num_;
	}

	public void setMake_num_(Double make_num_) {
		this.make_num_ = make_num_;
	}

	public Double getIn_num_() {
		return in_num_;
	}

	public void setIn_num_(Double in_num_) {
		this.in_num_ = in_num_;
	}

	public Double getStandard_cost_() {
		return standard_cost_;
	}

	public void setStandard_cost_(Double standard_cost_) {
		this.standard_cost_ = standard_cost_;
	}

	public String getCreated_user_() {
		return created_user_;
	}

	public void setCreated_user_(String created_user_) {
		this.created_user_ = created_user_;
	}

	public Datetime getCreated_time_() {
		return created_time_;
	}

	public void setCreated_time_(Datetime created_time_) {
		this.created_time_ = created_time_;
	}

	// Setting version_ by hand changes the value the persistence layer uses for its
	// optimistic-lock check on the next update.
	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}
}

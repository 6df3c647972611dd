/*
 * Holds the values a retail-return voucher is built from: account codes, accounting object codes
 * and amounts, on top of the fields inherited from FunctionData.
 * QueueAccSourceAI_Default.functionData fills one instance per return from the header and body
 * datasets. Its getFields builds a fresh, empty instance only to call gatherFieldDescriptions on
 * it. Every field is a boxed String or Double with a plain getter and setter, so any of them stays
 * null until it is set.
 */
package com.sytenix.accounting.queue.transfer.ai;

import site.diteng.common.accounting.queue.transfer.Data;
import site.diteng.common.accounting.queue.transfer.FunctionData;

public class FunctionAIData extends FunctionData {
	@Data(describe = "客户科目")
	private String accCodeCus;
	@Data(describe = "客户对象")
	private String cusObjCode;
	@Data(describe = "银行科目")
	private String accCodeBank;
	@Data(describe = "银行对象")
	private String bankObjCode;
	/**
	 * Both tax and taxRate are read from the return header, but only tax appears in the template
	 * expressions; taxRate is stored without being used by them.
	 */
	@Data(describe = "税金")
	private Double tax;
	@Data(describe = "税率")
	private Double taxRate;
	@Data(describe = "金额")
	private Double toriAmount;
	@Data(describe = "毛利")
	private Double profit;

	private String accCodeFast;
	private String fastObjCode;
	private String accCodeCash;
	private String cashObjCode;
	/**
	 * The bank, cash and fast amounts are copied from BankAmount_, CashAmount_ and FastAmount_; no
	 * template expression shown refers to them.
	 */
	private Double bankAmount;
	private Double cashAmount;
	private Double fastAmount;

	public String getAccCodeCus() {
		return accCodeCus;
	}

	public void setAccCodeCus(String accCodeCus) {
		this.accCodeCus = accCodeCus;
	}

	public String getCusObjCode() {
		return cusObjCode;
	}

	public void setCusObjCode(String cusObjCode) {
		this.cusObjCode = cusObjCode;
	}

	public String getAccCodeBank() {
		return accCodeBank;
	}

	public void setAccCodeBank(String accCodeBank) {
		this.accCodeBank = accCodeBank;
	}

	public String getBankObjCode() {
		return bankObjCode;
	}

	public void setBankObjCode(String bankObjCode) {
		this.bankObjCode = bankObjCode;
	}

	public Double getToriAmount() {
		return toriAmount;
	}

	public void setToriAmount(Double toriAmount) {
		this.toriAmount = toriAmount;
	}

	public Double getProfit() {
		return profit;
	}

	public void setProfit(Double profit) {
		this.profit = profit;
	}

	public String getAccCodeFast() {
		return accCodeFast;
	}

	public void setAccCodeFast(String accCodeFast) {
		this.accCodeFast = accCodeFast;
	}

	public String getFastObjCode() {
		return fastObjCode;
	}

	public void setFastObjCode(String fastObjCode) {
		this.fastObjCode = fastObjCode;
	}

	public String getAccCodeCash() {
		return accCodeCash;
	}

	public void setAccCodeCash(String accCodeCash) {
		this.accCodeCash = accCodeCash;
	}

	public String getCashObjCode() {
		return cashObjCode;
	}

	public void setCashObjCode(String cashObjCode) {
		this.cashObjCode = cashObjCode;
	}

	public Double getBankAmount() {
		return bankAmount;
	}

	public void setBankAmount(Double bankAmount) {
		this.bankAmount = bankAmount;
	}

	public Double getCashAmount() {
		return cashAmount;
	}

	public void setCashAmount(Double cashAmount) {
		this.cashAmount = cashAmount;
	}

	public Double getFastAmount() {
		return fastAmount;
	}

	public void setFastAmount(Double fastAmount) {
		this.fastAmount = fastAmount;
	}

	public Double getTax() {
		return tax;
	}

	public void setTax(Double tax) {
		this.tax = tax;
	}

	public Double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}
}

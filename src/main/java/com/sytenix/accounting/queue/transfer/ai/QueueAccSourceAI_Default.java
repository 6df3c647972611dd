/*
 * Turns a retail return into the inputs for a queued business voucher. tableHead and tableBoby
 * load the return's header and body rows by document number. functionData and presetFactorData map
 * those rows into value objects, and getTemplate gives the debit and credit lines whose brace
 * placeholders name FunctionAIData fields. After posting, rewriteBusinessStatus writes the
 * transfer flag and voucher number back to the header, which TransferAccAI and TransferAccAICR
 * later read.
 */
package com.sytenix.accounting.queue.transfer.ai;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.queue.AccTranTemplate;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;

/**
 * Registered as a Spring bean, so the TransferAcc classes can fetch it with SpringBean.get by its
 * class.
 */
@Component
@Description("零售退货单生成待抛转业务凭证队列")
public class QueueAccSourceAI_Default extends QueueAccSource {
	private static final Logger log = LoggerFactory.getLogger(QueueAccSourceAI_Default.class);

	public String getCode() {
		return "AI-Default";
	}

	public String getGroup() {
		return Lang.as("零售退货单");
	}

	@Override
	public String getTitle() {
		return Lang.as("零售退货单");
	}

	@Override
	public TBType getTB() {
		return TBType.AI;
	}

	/**
	 * Reports CR as the receipt/payment type, while getTB reports AI as the document type.
	 */
	@Override
	public String getCRCP() {
	    return TBType.CR.name();
	}

	@Override
	public Map<String, String> getFields() {
		// The descriptions come from an empty instance, so they depend only on the FunctionAIData
		// fields and never on any return's data.
		return new FunctionAIData().gatherFieldDescriptions();
	}

	/**
	 * Debits the customer account and credits tax and the 5100_1030 account. Every amount is
	 * negated, so this return posts opposite to a sale. For toriAmount 100 and tax 13 the last
	 * expression reads "=-100+13".
	 */
	public List<AccTranTemplate> getTemplate(IHandle handle) {
		List<AccTranTemplate> items = new ArrayList<>();
		String title = getTitle();
		// 借方
		items.add(AccTranTemplate.of(title, "{accCodeCus}", "-{toriAmount}", "", ""));
		// 贷方
		items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_2221_02_ROOT(), "", "=-{tax}", ""));
		// Balances the entry: with toriAmount 100 and tax 13, the debit is -100 and the credits
		// are -13 and -87, and -13 + -87 = -100.
		items.add(AccTranTemplate.of(title, AccBaseFactory.get(handle).ACC_5100_1030(), "", "=-{toriAmount}+{tax}", ""));
		return items;
	}

	public FunctionData functionData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
		FunctionAIData functionData = new FunctionAIData();
		functionData.setTbNo(cdsTranH.getString("TBNo_"));
		functionData.setTbDate(cdsTranH.getFastDate("TBDate_"));
		// Remark_ fills both subject and remark, and Amount_ fills both amount and amountHead.
		functionData.setSubject(cdsTranH.getString("Remark_"));
		functionData.setRemark(cdsTranH.getString("Remark_"));
		functionData.setAmount(cdsTranH.getDouble("Amount_"));
		functionData.setObjCode(cdsTranH.getString("CusCode_"));
		functionData.setAmountHead(cdsTranH.getDouble("Amount_"));
		// cdsTranB is read at its current row, so the body amount comes from whichever row the
		// caller has positioned on.
		functionData.setAmountBody(cdsTranB.getDouble("OriAmount_"));

		// Starts from empty strings so a return without a fast corporation ends up with "" rather
		// than null in these two fields.
		functionData.setAccCodeFast("");
		functionData.setFastObjCode("");

		// All lookups share one try. If any of them throws, the catch blanks the customer, cash
		// and bank pairs together, including any that were already set. The fast pair is not reset
		// there.
		try {
			if (Utils.isNotEmpty(cdsTranH.getString("FastCorpNo_"))) {
				functionData.setAccCodeFast(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("FastCorpNo_")));
				functionData.setFastObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("FastCorpNo_")));
			}
			functionData.setAccCodeCus(TAppCusInfo.GetAccCode(handle, cdsTranH.getString("CusCode_")));
			functionData.setCusObjCode(TAppCusInfo.GetObjCode(handle, cdsTranH.getString("CusCode_")));
			// Passing an empty bank name gives the cash account and object, while the bank pair
			// below uses the header's BankName_.
			functionData.setAccCodeCash(FinanceTools.getBankAccCode(handle, ""));
			functionData.setCashObjCode(FinanceTools.getBankObjCode(handle, ""));
			functionData.setAccCodeBank(FinanceTools.getBankAccCode(handle, cdsTranH.getString("BankName_")));
			functionData.setBankObjCode(FinanceTools.getBankObjCode(handle, cdsTranH.getString("BankName_")));
		} catch (DataValidateException | CusNotFindException e) {
			functionData.setAccCodeCus("");
			functionData.setCusObjCode("");
			functionData.setAccCodeCash("");
			functionData.setCashObjCode("");
			functionData.setAccCodeBank("");
			functionData.setBankObjCode("");
			log.error("{} -> error {}", cdsTranH, e.getMessage(), e);
		}

		// These amounts are set after the try, so a failed account lookup leaves them filled.
		functionData.setToriAmount(cdsTranH.getDouble("TOriAmount_"));
		functionData.setFastAmount(cdsTranH.getDouble("FastAmount_"));
		functionData.setCashAmount(cdsTranH.getDouble("CashAmount_"));
		functionData.setBankAmount(cdsTranH.getDouble("BankAmount_"));
		functionData.setProfit(cdsTranH.getDouble("Profit_"));
		functionData.setTax(cdsTranH.getDouble("Tax_"));
		functionData.setTaxRate(cdsTranH.getDouble("TaxRate_"));

		return functionData;
	}

	public PresetFactorData presetFactorData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) {
		PresetFactorData presetFactorData = new PresetFactorData();
		// Always "AI", because getTB is fixed to TBType.AI.
		presetFactorData.setTbValue(this.getTB().name());
		presetFactorData.setCusValue(cdsTranH.getString("CusCode_"));
		presetFactorData.setBankValue(cdsTranH.getString("BankName_"));
		presetFactorData.setAmountHead(cdsTranH.getDouble("TOriAmount_"));
		presetFactorData.setAmountBody(cdsTranB.getDouble("OriAmount_"));
		return presetFactorData;
	}

	public DataSet tableHead(IHandle handle, String tbNo) {
		EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
		return b2hOne.dataSet();
	}

	public DataSet tableBoby(IHandle handle, String tbNo) {
		EntityMany<Tranb2b> b2bMany = EntityMany.open(handle, Tranb2b.class, tbNo);
		return b2bMany.dataSet();
	}

	public boolean isAutomaticTransferDefault() {
		return false;
	}

	/**
	 * Does nothing when no header exists for tbNo. A toAcc of 1 is what the isToAccAR methods test
	 * for.
	 */
	public void rewriteBusinessStatus(IHandle handle, String tbNo, int toAcc, String toAccNo) {
		EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
		if (b2hOne.isPresent()) {
			b2hOne.update(item -> {
				item.setToAcc_(toAcc);
				item.setToAccNo_(toAccNo);
			});
		}
	}
}

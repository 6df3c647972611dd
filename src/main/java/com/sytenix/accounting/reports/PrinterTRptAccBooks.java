/*
 * Builds print data for one accounting voucher. It downloads the voucher named by TBNo_ through
 * TAppAccBook.download, rewrites the head and body fields of that same DataSet into display text,
 * and returns it under the voucher report class.
 */
package com.sytenix.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.FinanceServices;

@Component
public class PrinterTRptAccBooks implements IRemotePrinter {
	@Override
	public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException, ServiceExecuteException {
		String TBNo_ = head.getString("TBNo_");
		DataSet dataOut = FinanceServices.TAppAccBook.download.callLocal(handle, DataRow.of("TBNo_", TBNo_)).elseThrow();

		// The year-month string is sliced as four year characters and then two period characters.
		// For example, "202403" gives year 2024 and period 03.
		String yearMonth = dataOut.head().getDatetime("TBDate_").getYearMonth();
		String year = yearMonth.substring(0,4);
		String month = yearMonth.substring(4,6);
		String time = String.format(Lang.as("%s年第%s期"), year, month);
		dataOut.head().setValue("Time", time);

		// The pattern groups thousands and keeps at most two decimals without padding, so 12345.5
		// prints as "12,345.5" and 100 prints as "100".
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
		BigDecimal HcrAmount = dataOut.head().getBigDecimal("CrAmount_");
		BigDecimal HdrAmount = dataOut.head().getBigDecimal("DrAmount_");
		dataOut.head().setValue("CrAmount_", decimalFormat.format(HcrAmount));
		dataOut.head().setValue("DrAmount_", decimalFormat.format(HdrAmount));

		// The amount in words is built from the BigDecimal read before the head field was
		// overwritten with text. This is why the reads above must come before the setValue calls.
		String MoneyToChinese = MoneyConvertToChinese.convert(Double.parseDouble(String.valueOf(HcrAmount)));
		dataOut.head().setValue("MoneyToChinese",MoneyToChinese);


		// Body rows are formatted in place, so after this loop CrAmount_ and DrAmount_ hold
		// formatted strings rather than numbers.
		while (dataOut.fetch()) {
			BigDecimal amount1 = dataOut.getBigDecimal("CrAmount_");
			BigDecimal amount2 = dataOut.getBigDecimal("DrAmount_");

			String crAmount = decimalFormat.format(amount1);
			String drAmount = decimalFormat.format(amount2);

			dataOut.setValue("CrAmount_", crAmount);
			dataOut.setValue("DrAmount_", drAmount);

			//合并科目名和辅助名
			dataOut.setValue("ItemNameAndObjName", String.format("%s%s",dataOut.getString("ItemName_"), dataOut.getString("ObjName_")));
		}
		return dataOut;
	}

	@Override
	public String getRptClass() {
		return "TRptAccBooks";
	}

	@Override
	public String getRptName() {
		return Lang.as("会计凭证");
	}
}

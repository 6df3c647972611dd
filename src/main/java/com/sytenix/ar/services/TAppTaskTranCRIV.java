/*
 * Rebuilds the monthly output-invoice summary and carries it forward to the current month. The
 * handle and request are passed in explicitly rather than held by the service. Recalculation
 * replays collection-bill detail lines and sales invoices through a ResetManager into the invoice
 * book, starting no earlier than the opening month.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ar.services.book.ARInvoiceH;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;

@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-03")
public class TAppTaskTranCRIV implements IService {

	private static final Logger log = LoggerFactory.getLogger(TAppTaskTranCRIV.class);

	// 重算应收发票汇总	
	public boolean calHistoryCRIV(IHandle handle, DataSet dataIn) throws Exception {
		DataRow headIn = dataIn.head();
		String ym = headIn.getString("ym_");
		// The month is read from the ym_ field, and stopRun aborts the call when it is empty.
		DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

		// 算出期初年月
		String initYM = AccInitYearMonth.getYearMonth(handle);
		// Here a missing opening month is an error, while calARYM treats it as nothing to do.
		DataValidateException.stopRun(Lang.as("期初年月不允许为空"), Utils.isEmpty(initYM));

		// With an opening month of 202306, a request for 202301 starts at 202306 instead.
		if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
			ym = initYM;
		}
		ResetManager bm = new ResetManager(handle);
		bm.setDateRange(new Datetime(ym), new Datetime(), true);
		// 销项总账账单子表
		bm.addSource(new CRBillB());

		// 销售发票
		bm.addSource(new ARInvoiceH());

		// 增加账标
		bm.addBook(new CRIVTaskAmountBook());
		// The ResetManager runs only after its source and book are registered.
		bm.execute();

		String msg = Lang.as("销项发票汇总回算执行成功");
		HistoryLevel.Month3.append(handle, msg);
		return true;
	}

	// 结转资料
	public boolean carryForwardCRIV(IHandle handle, DataSet dataIn) {
		log.debug("正在处理corpNo: {}", handle.getCorpNo());
		//上个月
		String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
		//当前月份
		String yearMonth = new Datetime().getYearMonth();

		BatchScript bs = new BatchScript(handle);
		// Carries each object's CR end_amount_ from the previous month into the current month's
		// opening and closing amounts, with add and finish set to zero. The existence check
		// matches on obj_code_ alone, since this table has no currency column.
		bs.add("insert into %s(corp_no_,ym_,tb_,obj_code_,", "t_invoice_month_amount");
		bs.add("init_amount_,add_amount_,finish_amount_,end_amount_)");
		bs.add("select corp_no_,%s,'%s',obj_code_,end_amount_,0,0,end_amount_", yearMonth, TBType.CR.name());
		bs.add("from %s t ", "t_invoice_month_amount");
		bs.add("where t.corp_no_='%s' and t.ym_=%s and t.tb_='%s'", handle.getCorpNo(), proirMonth, TBType.CR.name());
		bs.add("and not exists(select * from %s ", "t_invoice_month_amount");
		bs.add("where corp_no_='%s' and tb_='%s' and obj_code_=t.obj_code_ and ym_=%s)", handle.getCorpNo(), TBType.CR.name(), yearMonth);
		bs.exec();

		return true;
	}
}

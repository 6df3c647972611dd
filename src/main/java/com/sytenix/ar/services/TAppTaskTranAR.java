/*
 * Rebuilds receivable balances and carries them forward from one month to the next. calARYM clamps
 * the requested month to the opening accounting month. It then has a ResetManager replay sales,
 * return, cash, deduction, collection-bill and invoice documents, plus any plugin-supplied
 * sources, into the AR, AS and member books. The three carryForward methods each copy the previous
 * month's closing balances into the current month's opening rows. They insert only rows that are
 * not already there, so a second run in the same month adds nothing.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.ap.services.book.APDeptH;
import com.sytenix.ar.services.book.ARCashH;
import com.sytenix.ar.services.book.ARInvoiceH;
import com.sytenix.ar.services.book.ARTaskAmountBook;
import com.sytenix.ar.services.book.ASTaskAmountBook;
import com.sytenix.ar.services.book.TranB2H;
import com.sytenix.ar.services.book.VipTaskAmountBook;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cargo.services.ArrangeCarAR;
import site.diteng.common.ord.services.book.TranB1H;

@LastModified(name = "王小明", date = "2023-10-18")
@Component
@Scope("prototype")
public class TAppTaskTranAR extends CustomService {

	private static final Logger log = LoggerFactory.getLogger(TAppTaskTranAR.class);
	@Autowired
	private ServerConfig serverConfig;

	// 重算应收账期
	public boolean calARYM() throws Exception {
		// The month comes from the YM field of the request head, and stopRun aborts the call when
		// it is empty.
		DataRow headIn = this.dataIn().head();
		String ym = headIn.getString("YM");
		DataValidateException.stopRun(Lang.as("回算年月不允许为空"), Utils.isEmpty(ym));

		// 算出期初年月
		String initYM = AccInitYearMonth.getYearMonth(this);
		// Without a configured opening month there is nothing to recalculate against, so the call
		// reports success without touching any book.
		if (Utils.isEmpty(initYM))
			return true;

		// Months are compared as yyyyMM integers, so a request for 202301 with an opening month of
		// 202306 is moved up to 202306; recalculation never starts before the opening month.
		if (Integer.parseInt(ym) < Integer.parseInt(initYM)) {
			ym = initYM;
		}
		ResetManager bm = new ResetManager(this);
		// The recalculation runs from the chosen month up to the current moment.
		bm.setDateRange(new Datetime(ym), new Datetime(), true);
		bm.setInitMonth(initYM);
		// 销售记录
		bm.addSource(new TranB1H());
		// 销售退货
		bm.addSource(new TranB2H());
		// 现金收款
		bm.addSource(new ARCashH());
		// 供货方扣款
		bm.addSource(new APDeptH());
		// 托收单资料
		bm.addSource(new CRBillH());
		// 销售发票
		bm.addSource(new ARInvoiceH());
		// 送货单服务费

		if (serverConfig.isFplOriginal()) {
			// Delivery-order service fees count as a receivable source only when this server
			// configuration flag is on.
			bm.addSource(new ArrangeCarAR());
		}

		// Each registered plugin receives the same ResetManager before the books are added, so
		// extra sources join this run.
		List<Plugin_TAppTaskTranAR_calARYM> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTaskTranAR_calARYM.class);
		pluginsList.forEach(t-> t.addSource(bm));
		
		// 增加账标
		bm.addBook(new ARTaskAmountBook());
		
		//新增应收子分账
		bm.addBook(new ASTaskAmountBook());
		// 新增会员分账
		bm.addBook(new VipTaskAmountBook());
		// Execution must come last, after every source and book is registered.
		bm.execute();
		
		String msg = Lang.as("应收账款回算执行成功");
		HistoryLevel.Month3.append(this, msg);
		return true;
	}
	
	//期初应收账款
	public boolean carryForwardAR() {
		
		log.debug("正在处理corpNo: {}", this.getCorpNo());
		//上个月
		String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
		//当前月份
		String yearMonth = new Datetime().getYearMonth();

		BatchScript bs = new BatchScript(this);
		// For each object and currency, the previous month's EndAmount_ becomes both InitAmount_
		// and EndAmount_ of the current month, with all movement columns zero. The months come
		// from the system clock, so each run copies the month before the run into the month of the
		// run.
		bs.add("insert into %s(CorpNo_,YM_,TB_,ObjCode_,Currency_,", "ARAPamount");
		bs.add("InitAmount_,AddAmount_,BackAmount_,ActualAmount_,AdjAmount_,EndAmount_)");
		bs.add("select CorpNo_,%s,'%s',ObjCode_,Currency_,EndAmount_,0,0,0,0,EndAmount_", yearMonth, TBType.AR.name());
		bs.add("from %s t ", "ARAPamount");
		bs.add("where t.CorpNo_='%s' and t.YM_=%s and t.TB_='AR'", this.getCorpNo(), proirMonth);
		// This existence check keeps the insert from duplicating rows for an object and currency
		// that already have a current-month AR row.
		bs.add("and not exists(select * from %s ", "ARAPamount");
		bs.add("where CorpNo_='%s' and TB_='AR' and ObjCode_=t.ObjCode_ and Currency_=t.Currency_ and YM_=%s)", this.getCorpNo(), yearMonth);
		bs.exec();
		
		return true;
	}

	//期初应收子分账
	public boolean carryForwardAS() {
		
		log.debug("正在处理corpNo: {}", this.getCorpNo());
		//上个月
		String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
		//当前月份
		String yearMonth = new Datetime().getYearMonth();
		
		BatchScript bs = new BatchScript(this);
		bs.add("insert into %s(CorpNo_,YM_,TB_,ObjCode_,Currency_,", "ARAPamount");
		bs.add("InitAmount_,AddAmount_,BackAmount_,ActualAmount_,AdjAmount_,EndAmount_)");
		// The same carry-forward as the AR rows, but for rows of book type AS.
		bs.add("select CorpNo_,%s,'%s',ObjCode_,Currency_,EndAmount_,0,0,0,0,EndAmount_", yearMonth, "AS");
		bs.add("from %s t ", "ARAPamount");
		bs.add("where t.CorpNo_='%s' and t.YM_=%s and t.TB_='AS'", this.getCorpNo(), proirMonth);
		bs.add("and not exists(select * from %s ", "ARAPamount");
		bs.add("where CorpNo_='%s' and TB_='AS' and ObjCode_=t.ObjCode_ and Currency_=t.Currency_ and YM_=%s)", this.getCorpNo(), yearMonth);
		bs.exec();
		
		return true;
	}

	//销售类型期初
	public boolean carryForwardObjType() {
	
		log.info("正在处理：{}", this.getCorpNo());
		String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
		String yearMonth = new Datetime().getYearMonth();

		BatchScript bs = new BatchScript(this);
		bs.add("insert into %s(CorpNo_,YM_,ObjType_,Currency_,", "objtypeamount");
		bs.add("InitAmount_,AddAmount_,BackAmount_,ActualAmount_,AdjAmount_,EndAmount_)");
		// The objtypeamount table is keyed by ObjType_ and Currency_ and has no TB_ column, so
		// every type is carried forward in one insert.
		bs.add("select CorpNo_,%s,ObjType_,Currency_,EndAmount_,0,0,0,0,EndAmount_", yearMonth);
		bs.add("from %s t ", "objtypeamount");
		bs.add("where t.CorpNo_='%s' and t.YM_='%s'", this.getCorpNo(), proirMonth);
		bs.add("and not exists(select * from %s ", "objtypeamount");
		bs.add("where CorpNo_='%s' and ObjType_=t.ObjType_ and Currency_=t.Currency_ and YM_=%s)", this.getCorpNo(), yearMonth);
		bs.exec();
		
		return true;
	}
	
	/**
	 * Implementations are found through PluginFactory during calARYM and can register their own
	 * sources on the shared ResetManager.
	 */
	public interface Plugin_TAppTaskTranAR_calARYM extends Plugin {
		void addSource(ResetManager bm);
	}
}

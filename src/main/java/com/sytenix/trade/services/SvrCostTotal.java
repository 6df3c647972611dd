/*
 * Serves the monthly stock cost accounting screen. search reads the company's per-part cost totals
 * joined with part details, adds the month's voucher number and a pending-posting flag to the
 * result head, then works out labour, charge and other amounts and a cost variance rate for each
 * row, optionally dropping rows by variance band. costCalculate checks the month against business
 * closing and the initial cost date, then queues the calculation to run in the background and
 * messages the user. createAC checks that the month is given, not yet transferred and locked for
 * business, then queues a voucher keyed by "FT" plus the month.
 */
package com.sytenix.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.Aclockedset;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.cost.entity.StockCostTotalEntity;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.trade.entity.InitCostEntity;
import site.diteng.common.trade.entity.ProjectCostEntity;
import site.diteng.common.trade.queue.QueueCostTotal;
import site.diteng.common.trade.queue.data.CostTotalData;

@Component
public class SvrCostTotal implements IService {

    /**
     * 成本核算_查询列表
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Reads t_stock_cost_total rows joined with PartInfo on company and part code; because it
        // is an inner join, totals with no matching part record never appear.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,t.init_stock_,");
        ds.add("t.init_inup_,t.init_amount_,t.num_AB_,t.amount_AB_,t.num_BC_,t.amount_BC_,t.num_BE_,");
        ds.add("t.amount_BE_,t.num_BG_,t.amount_BG_,t.cost_amount_BG_,t.num_AG_,t.amount_AG_,t.cost_amount_AG_,");
        ds.add("t.num_AI_,t.amount_AI_,t.cost_amount_AI_,t.num_AO_,t.amount_AO_,t.num_BO_,t.amount_BO_,p.Brand_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.num_AE_,t.amount_AE_,t.adjust_amount_,");
        ds.add("t.num_AL_,t.amount_AL_,t.num_BR_,t.amount_BR_,t.num_AH_,t.amount_AH_,t.acc_no_");
        ds.add("from %s t", "t_stock_cost_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        // The one keyword is matched against part code, description or spec; the three OR'd likes
        // sit in their own sub-condition joined by AND to the other filters.
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // A class path such as "A->B" filters only Class1_ and Class2_; each extra level
            // narrows the result further.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1) where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2) where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_")) where.eq("p.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("ym_")) where.eq("t.ym_", headIn.getString("ym_"));
        where.build();
        ds.openReadonly();

        // 读取本月成本汇总的凭证单号
        EntityOne<StockCostTotalEntity> entityOne = EntityOne.open(handle, StockCostTotalEntity.class,
                w -> w.eq("ym_", headIn.getString("ym_"))
                        .sqlText().setMaximum(1));
        // The head gets an empty acc_no_ when the month has no cost summary record.
        ds.head().setValue("acc_no_", entityOne.isEmpty() ? "" : entityOne.get().getAcc_no_());

        // 检查是否待过账
        ITransferAcc bean = ITransferAcc.getBean(TBType.FT);
        if (bean != null) {
            // The business number is the enum name followed by the month, so ym "202401" gives
            // "FT202401"; createAC builds the same key.
            String tbNo = TBType.FT.name() + headIn.getString("ym_");
            TransferAccData transferAccData = bean.aransferAccData(handle, tbNo);
            String sourceClass = transferAccData.getSourceClass();
            Optional<AcSourceDataEntity> acSourceData = FinanceTools.getAcSourceData(handle, sourceClass, tbNo);
            // wait_to_acc_ is true when source data exists for that number; it is never set when
            // no transfer bean is found.
            ds.head().setValue("wait_to_acc_", acSourceData.isPresent());
        }

        //计算人工费、制费、其他费
        EntityOne<ProjectCostEntity> entityProject = EntityOne.open(handle, ProjectCostEntity.class, headIn.getString("ym_"));
        ProjectCostEntity entity = entityProject.get();
        // Decimal places for the derived amounts come from the company's cost calculation setting.
        int pointUP = CostCalMethod.getPoint(handle);
        while (ds.fetch()) {
            double amount = ds.getDouble("amount_");
            if (entityProject.isPresent()) {
                // Each fee is the project ratio times the row amount, for example a work ratio of
                // 0.2 on an amount of 1000 gives 200.
                ds.setValue("work_amount_", Utils.roundTo(entity.getWork_ratio_() * amount, pointUP));
                ds.setValue("charge_amount_", Utils.roundTo(entity.getCharge_ratio_() * amount, pointUP));
                ds.setValue("other_amount_", Utils.roundTo(entity.getOther_ratio_() * amount, pointUP));
            }

            //核算成本价差
            double inup = ds.getDouble("inup_");
            double initInup = ds.getDouble("init_inup_");
            // The rate is the absolute percentage change from initial to current unit price, so
            // both 12 and 8 against 10 give 20.
            double costVarianceRate = Math.abs(Utils.roundTo((inup - initInup) / initInup * 100, -2));
            ds.setValue("cost_variance_rate_", costVarianceRate);

            //过滤成本价差
            if (headIn.hasValue("variance_rate_")) {
                // Filter code: 0 keeps rows with a rate of 10 or less, 1 keeps rows above 10 up to 30,
                // and 2 keeps rows above 30. Every other row is dropped from the result.
                int varianceRate = headIn.getInt("variance_rate_");
                //成本价差：小于等于10
                boolean bool1 = varianceRate == 0 && costVarianceRate > 10;

                //成本价差：11到30之间
                boolean bool2 = varianceRate == 1 && (costVarianceRate <= 10 || costVarianceRate > 30);

                //成本价差：大于30
                boolean bool3 = varianceRate == 2 && costVarianceRate <= 30;

                // For example, filter 1 with a rate of 35 sets bool2 and the row is deleted during
                // the fetch loop.
                if (bool1 || bool2 || bool3) {
                    ds.delete();
                }
            }
        }
        // State 1 tells the caller the query succeeded.
        return ds.setState(1);
    }

    /**
     * 成本核算_按钮：成本计算
     */
    public DataSet costCalculate(IHandle handle, DataRow headIn) throws DataValidateException, UserNotFindException {
        String ym = headIn.getString("ym_");
        // The month's first day is compared with the initial cost date below.
        Datetime startTime = new Datetime(ym).toMonthBof();
        // Runs before the initial-cost check and the queueing, so anything it raises stops the
        // calculation before it is queued.
        TAppACLockedSet.checkBusinessColse(handle, ym);
        // 读取期初成本记录
        EntityOne<InitCostEntity> entityInit = EntityOne.open(handle, InitCostEntity.class, where -> {
            where.sqlText().setMaximum(1);
        });
        if (entityInit.isPresent()) {
            Datetime initDate = entityInit.get().getTb_date_();
            // A negative month difference means the month starts before the initial cost date, for
            // example month 2023-02 against an initial date in 2023-03.
            if (startTime.subtract(Datetime.DateType.Month, initDate) < 0) {
                throw new DataValidateException(String.format(Lang.as("计算年月 %s 小于期初日期 %s，无法计算"), ym, initDate));
            }
        }
        //发布成本计算队列
        SpringBean.get(QueueCostTotal.class).appendToLocal(handle, new CostTotalData(ym, false));
        // The user is told up front that a further message will follow once the calculation
        // finishes.
        new MVDefaultSender(handle.getUserCode(), Lang.as("成本计算"), Lang.as("已开始进行成本计算，计算完成后，系统会自动发消息给您")).send(handle);
        return new DataSet().setState(1);
    }

    /**
     * 成本核算_按钮：生成待过账凭证
     */
    public DataSet createAC(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // 检查年月不可为空
        final String ym = headIn.getString("ym_");
        // stopRun throws when its condition is true, so an empty month ends the call here.
        DataValidateException.stopRun(Lang.as("年月为空，无法生成凭证！"), Utils.isEmpty(ym));
        // 本月已抛转至财务则不允许再生成
        ITransferAcc bean = ITransferAcc.getBean(TBType.FT);
        // A month already transferred to finance cannot get another voucher.
        if (bean != null && bean.isToAcc(handle, ym)) {
            throw new DataValidateException(Lang.as("本月已抛转至财务，不允许执行此操作！"));
        }
        // 检查业务是否已经关帐，未关帐不允许生成凭证
        EntityOne<Aclockedset> aclockOne = EntityOne.open(handle, Aclockedset.class, ym);
        // A missing lock record counts the same as an unlocked one, and the message links to the
        // lock settings page.
        DataValidateException.stopRun(
                String.format(Lang.as("%s 业务未关账，请在 %s系统关账设置%s 关账后再生成待抛转凭证！"), ym, "<a href='TFrmACLockedSet'>", "</a>"),
                aclockOne.isEmpty() || !aclockOne.get().getLocked_());

        // 凭证关联业务单号
        String tbNo = TBType.FT.name() + ym;
        if (bean != null) {
            // The voucher is dated on the month's last day and queued in the effective state; with
            // no bean, nothing is sent but the call still reports success.
            bean.sendToAccQueue(handle, tbNo, new Datetime(ym).toMonthEof().toFastDate(), TBType.FT,
                    AcSourceDataEntity.TbStateEnum.生效);
        }
        return new DataSet().setOk();
    }
}

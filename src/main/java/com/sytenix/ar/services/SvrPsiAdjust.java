/*
 * Manages price adjustment documents, each a header row plus body lines, on the customer side when
 * tb_ is GR and on the supplier side otherwise. search and download read documents and fill in
 * display names, while save and deleteBody keep the body lines and the header total in step.
 * updateStatus checks the user's permission and then moves a document between draft (0), effective
 * (1) and void (-1). Making a document effective appends an adjustment line to the source document
 * named by each body line, adds the amount to that source header and pushes the change into the
 * receivable or payable bill and its amount book. Cancelling removes that line and subtracts the
 * amount again.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.ar.entity.PsiAdjustBEntity;
import com.sytenix.ar.entity.PsiAdjustHEntity;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.entity.CPBillBEntity;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

@Component
public class SvrPsiAdjust implements IService {
    /**
     * Used only when the FrmCurrencyRate menu is ordered, to format source header amounts in the
     * document currency and in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Turns the user codes stored on rows into display names for search and download.
     */
    @Autowired
    private UserList userList;

    /**
     * Runs ServiceSign.buildSourceCode for this class; none of the service methods call it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrPsiAdjust.class);
    }

    /**
     * Builds the header filter from headIn. The eq calls without a value appear to read the
     * same-named fields from the row passed to setDataRow. Header rows are returned ordered by
     * document number and date, with names filled in.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, PsiAdjustHEntity.class).setDataRow(headIn);
        where.eq("tb_no_");
        // dateTo is read only when dateFrom has a value, so the range needs both ends.
        if (headIn.hasValue("dateFrom")) {
            where.between("tb_date_", headIn.getFastDate("dateFrom"),
                    headIn.getFastDate("dateTo"));
        }
        where.eq("obj_code_").eq("app_user_")
                .eq("tb_").eq("create_user_");
        // A status above -2 matches exactly. -2 means any status greater than -1, which covers
        // draft and effective but leaves out void. Values below -2 add no status filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.gt("status_", -1);
        }
        // Adds an AND group of two LIKE conditions joined by OR, so the search text matches either
        // remark_ or manage_no_.
        if (headIn.hasValue("searchText_")) {
            where.AND().like("remark_", headIn.getString("searchText_")).or()
                    .like("manage_no_", headIn.getString("searchText_"));
        }
        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        // disableStorage keeps the name columns written below in the returned data only, not in
        // the table.
        DataSet ds = EntityMany.open(handle, PsiAdjustHEntity.class, sql).dataSet().disableStorage();
        String tb = headIn.getString("tb_");
        BatchCache<CusInfoEntity> cus = null;
        BatchCache<SupInfoEntity> sup = null;
        // Only one cache is built: customers when tb_ is GR, suppliers in every other case,
        // including an empty tb_. The loop below relies on the same test to pick the non-null
        // cache.
        if (TBType.GR.name().equals(tb)) {
            cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        } else
            sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (ds.fetch()) {
            String objName = ds.getString("obj_code_");
            if (TBType.GR.name().equals(tb)) {
                // getOrDefault falls back to the code itself, so an object with no cached short
                // name shows its code.
                objName = cus.getOrDefault(CusInfoEntity::getShortName_, objName);
            } else
                objName = sup.getOrDefault(SupInfoEntity::getShortName_, objName);
            ds.setValue("obj_name_", objName);
            String salesCode = ds.getString("sales_code_");
            ds.setValue("sales_name_", userList.getName(salesCode));
            String createUser = ds.getString("create_user_");
            // create_user_ and update_user_ are overwritten in place with names, whereas download
            // writes names into separate create_name_ and update_name_ fields.
            ds.setValue("create_user_", userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_user_", userList.getName(updateUser));
        }
        return ds.setState(1);
    }

    /**
     * Returns the body lines of one document, with the header copied into the dataset head. It
     * throws TBNoNotFindException when the header does not exist.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(handle, PsiAdjustHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dsB = EntityMany.open(handle, PsiAdjustBEntity.class, tbNo).dataSet().disableStorage();
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();
        // tb_ is read from the stored header rather than from headIn. Any value other than GR
        // resolves the name against suppliers.
        TBType tb = TBType.of(head.getString("tb_"));
        if (tb == TBType.GR) {
            BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
            dsB.head().setValue("obj_name_", cus.getOrDefault(CusInfoEntity::getShortName_, head.getString("obj_code_")));
        } else {
            BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
            dsB.head().setValue("obj_name_", sup.getOrDefault(SupInfoEntity::getShortName_, head.getString("obj_code_")));
        }
        String salesCode = head.getString("sales_code_");
        dsB.head().setValue("sales_name_", userList.getName(salesCode));
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", userList.getName(createUser));
        String updateUser = head.getString("update_user_");
        dsB.head().setValue("update_name_", userList.getName(updateUser));
        return dsB.setState(1);
    }

    /**
     * Deletes the body line whose it_ matches headIn, renumbers the rest and recomputes the header
     * totals.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(handle, PsiAdjustHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<PsiAdjustBEntity> entityB = EntityMany.open(handle, PsiAdjustBEntity.class, tbNo);
        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));
        double amount = entityB.stream().mapToDouble(row -> {
            return row.getAmount_();
        }).sum();
        PsiAdjustHEntity item = entityH.get();
        // The header remark becomes the comma-joined non-empty remarks of the remaining lines. It
        // becomes empty when none remain.
        String remark = entityB.stream().filter(i -> !Utils.isEmpty(i.getRemark_())).map(i -> i.getRemark_()).collect(Collectors.joining(","));
        item.setRemark_(remark);
        item.setAmount_(amount);
        // The tax rate comes from the caller, not the stored header. Tax is the tax part of a
        // tax-inclusive amount: with amount 113 and rate 0.13, 113 / 1.13 * 0.13 = 13.00.
        Double taxRate = headIn.getDouble("tax_rate_");
        item.setTax_(Utils.roundTo(item.getAmount_() / (1 + taxRate) * taxRate, -2));
        item.post();
        return new DataSet().setOk();
    }

    /**
     * Creates or rewrites a draft document and its body lines inside one transaction. Body line
     * it_ values follow the order of the incoming rows.
     */
    public DataSet save(IHandle handle, DataSet dataIn)
            throws DataValidateException, WorkingException, TBNotSupportException {
        try (Transaction tx = new Transaction(handle)) {
            // 传入的单头内容
            DataRow headIn = dataIn.head();
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));
            // Only drafts may be saved. An incoming header flagged final_ is rejected before
            // anything is written.
            if (headIn.getBoolean("final_"))
                throw new WorkingException(
                        Lang.as("调用错误，不能保存已生效的数据！"));
            // Rejects more than 500 body lines.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            // 单号初始化
            String tbNo = headIn.getString("tb_no_");
            // An empty document number means a new document, so a number is generated for tbType.
            // A null tb_no_ does not equal the empty string and is used as it is.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, tbType);
            Double taxRate = headIn.getDouble("tax_rate_");
            // Same tax-inclusive formula as deleteBody, using the incoming amount_ and tax_rate_.
            // It is needed for new headers and may replace the tax of existing ones.
            double tax = Utils.roundTo(headIn.getDouble("amount_") / (1 + taxRate) * taxRate, -2);

            EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(handle, PsiAdjustHEntity.class, tbNo);
            MysqlQuery dsB = new MysqlQuery(handle);
            // The body table is opened directly so lines can be located and edited by it_ while
            // the loop below runs.
            dsB.add("select * from %s", "t_psi_adjust_b");
            dsB.addWhere().eq("corp_no_", handle.getCorpNo())
                    .eq("tb_no_", tbNo)
                    .build();
            dsB.open();
            PsiAdjustHEntity h = entityH.get();
            // For an existing document every header field present in headIn is copied over the
            // stored values. When the incoming tax_ equals the stored tax, the user did not change
            // it, so the recomputed tax replaces it. A tax the user edited is kept.
            if (entityH.isPresent()) {
                DataRow row = new DataRow();
                row.copyValues(headIn, entityH.dataSet().fields());
                if (row.getDouble("tax_") == h.getTax_()) {
                    row.setValue("tax_", tax);
                }
                h = row.asEntity(PsiAdjustHEntity.class);
            } else {
                // A new header starts with amount 0 and not final. The amount is set from the body
                // lines further down.
                h = new PsiAdjustHEntity();
                h.setTb_no_(tbNo).setTb_date_(headIn.getFastDate("tb_date_"));
                h.setTb_(tbType.name()).setObj_code_(headIn.getString("obj_code_"));
                h.setAmount_(0.00).setFinal_(false).setRemark_(headIn.getString("remark_"));
                h.setTax_(tax).setTax_rate_(taxRate).setSales_code_(headIn.getString("sales_code_"));
                h.setCurrency_(headIn.getString("currency_")).setEx_rate_(headIn.getDouble("ex_rate_"));
                h.setManage_no_(headIn.getString("manage_no_"));
            }
            String[] copyField = {"tb_no_", "part_code_", "desc_", "spec_", "src_no_", "src_it_", "remark_"};
            double amount = 0;
            // first() before the fetch loop makes sure every incoming row is visited, whatever the
            // cursor position was.
            dataIn.first();
            while (dataIn.fetch()) {
                // An existing stored line with it_ equal to the incoming record number is edited.
                // Otherwise a line is appended and gets its document number and corp number.
                if (dsB.locate("it_", dataIn.recNo())) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("tb_no_", tbNo);
                    dsB.setValue("corp_no_", handle.getCorpNo());
                }
                dsB.current().copyValues(dataIn.current(), copyField);
                // buildSubject must run before amount_ is overwritten, because it compares the
                // stored amount with the incoming one.
                buildSubject(dsB, dataIn, tbType == TBType.GR);
                // version_ is increased on every save of a line. A newly appended line starts from
                // whatever getInt returns for the empty field.
                dsB.setValue("version_", dsB.getInt("version_") + 1);
                dsB.setValue("amount_", dataIn.getDouble("amount_"));
                dsB.setValue("it_", dataIn.recNo());
                dsB.setValue("acc_code_", dataIn.getString("acc_code_"));
                dsB.setValue("final_", false);
                dsB.post();
                amount += dataIn.getDouble("amount_");
            }
            // The remark is joined from every stored body line, not only the saved ones. It
            // replaces the header remark only when at least one line has a remark.
            String remark = dsB.records().stream().filter(i -> i.hasValue("remark_")).map(i -> i.getString("remark_")).collect(Collectors.joining(","));
            if (!Utils.isEmpty(remark))
                h.setRemark_(remark);
            h.setAmount_(amount);
            entityH.post(h);
            // Copies the saved header into the head of the returned body dataset so the caller
            // gets both back in one result.
            dsB.head().copyValues(entityH.dataSet().current());
            tx.commit();
            return dsB.setState(1);
        }
    }

    /**
     * Sets the subject of the stored line src from the incoming row tar. When the incoming subject
     * equals the stored one but the amount changed, the subject is regenerated. For example, on
     * the customer side an amount of -50 gives "销售调整单：减少金额 -50.0", and a positive amount says 增加
     * instead.
     */
    private void buildSubject(MysqlQuery src, DataSet tar, boolean isGR) {
        String name = isGR ? Lang.as("销售调整单") : Lang.as("进货调整单");
        if (src.getString("subject_").equals(tar.getString("subject_"))) {
            if (src.getDouble("amount_") != tar.getDouble("amount_")) {
                String changeStr = tar.getDouble("amount_") > 0 ? Lang.as("增加") : Lang.as("减少");
                src.setValue("subject_", String.format(Lang.as("%s：%s金额 %s"), name, changeStr, tar.getDouble("amount_")));
            } else
                src.setValue("subject_", tar.getString("subject_"));

        } else
            src.setValue("subject_", tar.getString("subject_"));
    }

    /**
     * Each case commits only after its helper returns. All three helpers return true or throw.
     * verifyPassport runs first, and a status other than -1, 0 or 1 has no permission there. That
     * raises DataValidateException before the default branch is reached.
     */
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {
        String tbNo = headIn.getString("tb_no_");
        final int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<PsiAdjustHEntity> entityH = EntityOne.open(handle, PsiAdjustHEntity.class, tbNo);
            entityH.isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<PsiAdjustBEntity> entityB = EntityMany.open(handle, PsiAdjustBEntity.class, tbNo);
            verifyPassport(handle, status, entityH.get().getTb_());
            switch (status) {
                case -1: //作废
                    if (updateStatus3(handle, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                case 0: //撤销单据
                    if (updateStatus0(handle, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                case 1: //確認生效
                    if (updateStatus1(handle, entityH, entityB, tbNo))
                        tx.commit();
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            return new DataSet().setState(1);
        }
    }

    /**
     * Takes an effective document back to draft. It refuses a document that is already a draft,
     * one that is void, or one already used in moving weighted cost. Each body line's effect on
     * its source document is undone before the header is marked draft.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<PsiAdjustHEntity> entityH, EntityMany<PsiAdjustBEntity> entityB, String tbNo)
            throws DataException {
        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        if (caH.getStatus_() == 0)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (caH.getStatus_() == -1)
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), caH.getUpdate_time_(), caH.getUpdate_user_()));
        if (caH.getTo_cost_()) {
            throw new WorkingException(Lang.as("此单已进行移动成本加权价计算，不允许撤销！"));
        }
        MysqlQuery query = new MysqlQuery(handle);
        // The query object is shared by every cancelSrcTB call, which clears it before each
        // statement.
        for (PsiAdjustBEntity b : entityB) {
            cancelSrcTB(handle, query, b, tb);
            b.setFinal_(false);
            b.post();
        }
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        String form = tb.equals(TBType.GR.name()) ? Lang.as("销售调整单") : Lang.as("进货调整单");
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的%s %s"), handle.getSession().getUserName(),
                form, tbNo);
        // Records who cancelled which document in the one-year history log.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Reverses effectSrcTB for one body line. The GR side works on the TranB1 tables and the other
     * side on TranA2. Values are escaped before they go into the quoted SQL literals.
     */
    private void cancelSrcTB(IHandle handle, MysqlQuery query, PsiAdjustBEntity b, String tb) throws DataException {
        String tableHSrc = tb.equals(TBType.GR.name()) ? "TranB1H" : "TranA2H"; //对应的原始单头
        String tableBSrc = tb.equals(TBType.GR.name()) ? "TranB1B" : "TranA2B"; //对应的原始单身
        query.clear();
        query.add("select UID_ from %s", tableBSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlValue(b.getSrc_no_()));
        query.add("and PartCode_='%s'and AdjustNo_='%s'", escapeSqlValue(b.getPart_code_()),
                escapeSqlValue(b.getTb_no_()));
        // Removes the source body line that effectSrcTB appended, matched by source number, part
        // code and AdjustNo_. If it is missing, nothing is deleted and the header is still
        // adjusted.
        query.open();
        if (!query.eof())
            query.delete();
        query.clear();
        query.add("select * from %s", tableHSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlValue(b.getSrc_no_()));
        query.open();
        if (query.eof())
            throw new WorkingException(String.format(Lang.as("找不到单据 %s, 请检查！"), b.getSrc_no_()));
        query.edit();
        // Subtracts this line's amount from the source header. With the currency menu, Amount_ is
        // formatted in the header currency and TOriAmount_ is Amount_ times ExRate_ in the default
        // currency. Without it, both get the raw value.
        double amount = query.getDouble("Amount_") - b.getAmount_();
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate") == false) {
            query.setValue("Amount_", amount);
            query.setValue("TOriAmount_", amount);
        } else {
            query.setValue("Amount_", currencyRate.formatAmount(handle, query.getString("Currency_"), amount));
            query.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * query.getDouble("ExRate_")));
        }
        query.setValue("BoxAmount_", query.getDouble("Amount_"));
        Double taxRate = query.getDouble("TaxRate_");
        // Header tax is recomputed from TOriAmount_ and stored as text with at most two decimals.
        // For example, 226 at rate 0.13 gives 26.
        String tax = Utils.formatFloat("0.##", query.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
        query.setValue("Tax_", tax);
        query.post();
        // After the source header is posted, its new Amount_ is pushed into the matching
        // receivable or payable bill line.
        if (tb.equals(TBType.GR.name())) {
            runARAmountBook(handle, query);
        } else {
            runAPAmountBook(handle, query);
        }
    }

    /**
     * Makes a draft effective. It refuses documents dated in a later month than the current one,
     * and documents that are already effective or final. Every body line must find its source
     * line, or the whole call throws.
     */
    private boolean updateStatus1(IHandle handle, EntityOne<PsiAdjustHEntity> entityH, EntityMany<PsiAdjustBEntity> entityB, String tbNo)
            throws DataException {
        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        if (caH.getTb_date_().toMonthBof().after(new Datetime().toMonthBof()))
            throw new WorkingException(
                    String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), caH.getTb_date_().toFastDate()));
        if (caH.getStatus_() == 1 || caH.getFinal_())
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        MysqlQuery query = new MysqlQuery(handle);
        for (PsiAdjustBEntity b : entityB) {
            effectSrcTB(handle, query, b, tb);
            b.setFinal_(true);
            b.post();
        }
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        String form = tb.equals(TBType.GR.name()) ? Lang.as("销售调整单") : Lang.as("进货调整单");
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的%s %s"), handle.getSession().getUserName(),
                form, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Applies one adjustment line to its source document. Its source line is found by src_it_, a
     * new body line carrying the adjustment is appended, and the source header amount and tax are
     * raised.
     */
    private void effectSrcTB(IHandle handle, MysqlQuery query, PsiAdjustBEntity b, String tb) throws DataException {
        String tableHSrc = tb.equals(TBType.GR.name()) ? "TranB1H" : "TranA2H";
        String tableBSrc = tb.equals(TBType.GR.name()) ? "TranB1B" : "TranA2B";
        query.clear();
        query.add("select * from %s", tableBSrc);
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlValue(b.getSrc_no_()));
        query.open();
        if (!query.eof() && query.locate("It_", b.getSrc_it_())) {
            DataRow src = query.current();
            // Sums OriAmount_ of the existing adjustment lines in the source document for the same
            // part. The check below keeps the source amount from going negative. For example, an
            // original 100 with earlier adjustments of -30 and this line at -80 gives -10, which
            // is rejected.
            double sumAdjAmount = query.records().stream().filter(i -> i.hasValue("AdjustNo_") && i.getString("PartCode_").equals(b.getPart_code_())).mapToDouble(i -> i.getDouble("OriAmount_")).sum();
            if (src.getDouble("OriAmount_") + (sumAdjAmount + b.getAmount_()) < 0)
                throw new WorkingException(
                        String.format(Lang.as("单据 %s-%s，金额不足以调整！"), b.getSrc_no_(), b.getIt_()));
            // The appended line copies identity and unit fields from the located source line.
            // CostUP_ is copied only on the GR side. The line carries only the adjustment amount,
            // with quantity, price, rate and discount set to zero.
            query.append();
            List<String> copyfields = Stream.of("CorpNo_", "TBNo_", "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_",
                    "UPControl_", "Final_", "SpareNum_", "UpdateKey_").collect(Collectors.toList());
            if (tb.equals(TBType.GR.name())) {
                copyfields.add("CostUP_");
            }
            query.copyRecord(src, copyfields.toArray(new String[0]));
            query.setValue("AdjustNo_", b.getTb_no_());
            query.setValue("OriAmount_", b.getAmount_());
            UIUrl url = new UIUrl();
            // The remark embeds a link to this adjustment document, built from tb in the page
            // name, followed by its subject and remark.
            url.setSite("FrmTran%s.modify", tb).setText(b.getTb_no_());
            url.putParam("tbNo", b.getTb_no_()).setTarget("_blank");
            String remark = String.format(Lang.as("调整单：%s，%s，备注：%s"), url.toString(), b.getSubject_(), b.getRemark_());
            query.setValue("Remark_", remark);
            // After append, size() includes the new row, so It_ becomes the new record count.
            query.setValue("It_", query.size());
            query.setValue("Num_", 0).setValue("OriUP_", 0).setValue("Num1_", 0);
            query.setValue("Rate1_", 0).setValue("Discount_", 0);
            query.post();
            // The query is reused for the header, which discards the body rows just posted.
            query.clear();
            query.add("select * from %s", tableHSrc);
            query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlValue(b.getSrc_no_()));
            query.open();
            if (query.eof())
                throw new WorkingException(String.format(Lang.as("找不到单据 %s, 请检查！"), b.getSrc_no_()));
            query.edit();
            double amount = query.getDouble("Amount_") + b.getAmount_();
            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate") == false) {
                query.setValue("Amount_", amount);
                query.setValue("TOriAmount_", amount);
            } else {
                query.setValue("Amount_", currencyRate.formatAmount(handle, query.getString("Currency_"), amount));
                query.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), amount * query.getDouble("ExRate_")));
            }
            query.setValue("BoxAmount_", query.getDouble("Amount_"));
            Double taxRate = query.getDouble("TaxRate_");
            String tax = Utils.formatFloat("0.##", query.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            query.setValue("Tax_", tax);
            query.post();
            if (tb.equals(TBType.GR.name())) {
                runARAmountBook(handle, query);
            } else {
                runAPAmountBook(handle, query);
            }
            // Returning here marks success. Reaching the throw below means the source document or
            // its src_it_ line was not found.
            return;
        }
        throw new WorkingException(String.format(Lang.as("找不到单据 %s-%s, 请检查！"), b.getSrc_no_(), b.getIt_()));
    }

    /**
     * Updates the payable bill line whose source is this document. It rewrites the line amount
     * from the source header's new Amount_ and carries the difference into the bill header and the
     * payable amount book for the bill date's month. It returns quietly when no bill line exists,
     * and throws when the line is already settled or invoiced.
     */
    private void runAPAmountBook(IHandle handle, MysqlQuery queryH) throws DataException {
        String tb = queryH.getString("TB_");
        String billNo = queryH.getString("BillNo_");
        String tbNo = queryH.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "cpbillh");
        dsH.add(" where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), billNo, tbNo);
        dsH.open();
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "cpbillb");
        dsB.add(" where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", handle.getCorpNo(), billNo, tbNo);
        dsB.open();
        if (dsB.eof()) return;
        if (dsB.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class)
                == CPBillBEntity.APStatusEnum.已冲账) {
            throw new WorkingException(String.format(Lang.as("已冲账不允许修改, 请撤销付款单据 %s 之后，再进行修改！"), dsB.getString("APNo_")));
        }
        if (dsB.getDouble("IVAmount_") != 0) {
            throw new WorkingException(String.format(Lang.as("%s 已开票 不允许调整！"), dsB.getString("SrcNo_")));
        }
        dsB.edit();
        // With tb AB, the whole amount goes to AddAmount_ and stays positive. Any other tb puts it
        // in ReduceAmount_ and makes the line amount negative.
        dsB.setValue("AB".equals(tb) ? "ReduceAmount_" : "AddAmount_", 0);
        dsB.setValue("AB".equals(tb) ? "AddAmount_" : "ReduceAmount_", queryH.getDouble("Amount_"));
        double oldBillAmount = dsB.getDouble("Amount_");
        dsB.setValue("Amount_", queryH.getDouble("Amount_") * ("AB".equals(tb) ? 1 : -1));
        dsB.post();
        // Only the change is booked. For example, an AB bill line of 100 whose source header is
        // now 80 becomes 80, giving a difference of -20 that is added to the header and the book.
        double difference = dsB.getDouble("Amount_") - oldBillAmount;
        dsH.edit();
        dsH.setValue("Amount_", dsH.getDouble("Amount_") + difference);
        dsH.post();
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        APAmountData data = um.add(new APAmountData());
        data.setObjCode(dsH.getString("SupCode_"));
        data.setDate(dsH.getFastDate("TBDate_"));
        data.setCurrency(dsH.getString("Currency_"));
        data.setAddAmount(difference);
        data.setBillAmount(difference);
        um.execute();
    }

    /**
     * Mirrors runAPAmountBook for receivable bills. tb BC adds the amount and other values reduce
     * it, and the difference goes to the receivable amount book under the bill's customer.
     */
    private void runARAmountBook(IHandle handle, MysqlQuery queryH) throws DataException {
        String tb = queryH.getString("TB_");
        String billNo = queryH.getString("BillNo_");
        String tbNo = queryH.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "crbillh");
        dsH.add(" where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), billNo, tbNo);
        dsH.open();
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "crbillb");
        dsB.add(" where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", handle.getCorpNo(), billNo, tbNo);
        dsB.open();
        if (dsB.eof()) return;
        if (dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账) {
            throw new WorkingException(String.format(Lang.as("已冲账不允许修改, 请撤销收款单据 %s 之后，再进行修改！"), dsB.getString("ARNo_")));
        }
        if (dsB.getDouble("IVAmount_") != 0) {
            throw new WorkingException(String.format(Lang.as("%s 已开票 不允许调整！"), dsB.getString("SrcNo_")));
        }
        dsB.edit();
        dsB.setValue("BC".equals(tb) ? "ReduceAmount_" : "AddAmount_", 0);
        dsB.setValue("BC".equals(tb) ? "AddAmount_" : "ReduceAmount_", queryH.getDouble("Amount_"));
        double oldBillAmount = dsB.getDouble("Amount_");
        dsB.setValue("Amount_", queryH.getDouble("Amount_") * ("BC".equals(tb) ? 1 : -1));
        dsB.post();
        double difference = dsB.getDouble("Amount_") - oldBillAmount;
        dsH.edit();
        dsH.setValue("Amount_", dsH.getDouble("Amount_") + difference);
        dsH.post();
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(dsH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new ARAmountBook());
        ARAmountData data = um.add(new ARAmountData());
        data.setCusCode(dsH.getString("CusCode_"));
        data.setDate(dsH.getFastDate("TBDate_"));
        data.setCurrency(dsH.getString("Currency_"));
        data.setAddAmount(difference);
        data.setBillAmount(difference);
        um.execute();
    }

    /**
     * Voids a draft. It refuses documents that are already void and any final document. Source
     * documents are not touched, because a draft never changed them.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<PsiAdjustHEntity> entityH,
               EntityMany<PsiAdjustBEntity> entityB, String tbNo)
            throws WorkingException, SupNotFindException, ServiceExecuteException,
            CusNotFindException, TBNoNotFindException, DataValidateException {
        PsiAdjustHEntity caH = entityH.get();
        String tb = caH.getTb_();
        if (caH.getStatus_() == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        if (caH.getFinal_())
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });
        String form = tb.equals(TBType.GR.name()) ? Lang.as("销售调整单") : Lang.as("进货调整单");
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的%s %s"), handle.getSession().getUserName(),
                form, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Picks the passport record by side and the right for the target status: recycle for -1,
     * cancel for 0 and finish for 1. Any other status leaves the right false, so the check always
     * stops it.
     */
    private void verifyPassport(IHandle handle, int status, String tb) throws DataValidateException {
        boolean isGR = tb.equals(TBType.GR.name());
        PassportRecord ps = new PassportRecord(handle, isGR ? "purchase.stock.in" : "sell.stock.out.wholesale");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case -1:
                permission = ps.isRecycle();
                msg = Lang.as("作废");
                break;
            case 0:
                permission = ps.isCancel();
                msg = Lang.as("撤销");
                break;
            case 1:
                permission = ps.isFinish();
                msg = Lang.as("生效");
                break;
        }
        String str = tb.equals(TBType.GR.name()) ? Lang.as("销售调整单") : Lang.as("进货调整单");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s的%s权限，不允许%s！"), str, msg, msg), !permission);
    }

    /**
     * Lists effective source document lines for the object that can still take an adjustment. This
     * covers lines with a bill number, SpareNum_ 0, a bill line that is waiting to be settled and
     * not invoiced, and no AdjustNo_ yet. OriAmount_ is reduced by negative adjustments already
     * recorded.
     */
    @DataValidate(value = "obj_code_", message = "对象代码不允许为空！")
    public DataSet selectSrc(IHandle handle, DataRow headIn) {
        String adjNo = headIn.getString("adjNo");
        String tb = headIn.getString("tb_");
        boolean isGR = "GR".equals(tb);
        String hTable = isGR ? "TranB1H" : "TranA2H"; //对应的原始单头
        String bTable = isGR ? "TranB1B" : "TranA2B"; //对应的原始单身
        String cbTable = isGR ? "crbillb" : "cpbillb"; //对应收付账单身
        String objCode = headIn.getString("obj_code_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add(
                "select b.PartCode_,b.Desc_,b.Spec_,b.OriAmount_,b.Num_,b.TBNo_,b.It_,cb.TBNo_ as BillNo_");
        cdsTmp.add("from %s h", hTable);
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", bTable);
        // The bill body join needs both the header's bill number and a bill line whose source is
        // that header, so source documents without such a line are left out.
        cdsTmp.add("inner join %s cb on h.CorpNo_=cb.CorpNo_ and h.BillNo_=cb.TBNo_ and cb.SrcNo_=h.TBNo_", cbTable);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("dateFrom"))
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"),
                    headIn.getFastDate("dateTo"));
        where.eq("h.TB_", isGR ? "BC" : "AB");
        where.eq("cb.SrcTB_", isGR ? "BC" : "AB");
        if (headIn.hasValue("BillNo_"))
            where.eq("h.BillNo_", headIn.getString("BillNo_"));
        where.eq(isGR ? "h.CusCode_" : "h.SupCode_", objCode);
        where.eq("h.Status_", TBStatusEnum.已生效.ordinal()).build();
        // These conditions are added as raw text after the built where clause, so they join it
        // with AND.
        cdsTmp.add("and (h.BillNo_ is not null and h.BillNo_<>'') and b.SpareNum_=0");
        if (isGR) {
            cdsTmp.add("and cb.ARStatus_=%d", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
        } else {
            cdsTmp.add("and cb.APStatus_=%d", CPBillBEntity.APStatusEnum.待冲账.ordinal());
        }
        cdsTmp.add("and cb.IVAmount_=0");
        cdsTmp.add("and (b.AdjustNo_ is null or b.AdjustNo_='')");
        cdsTmp.add("order by h.TBDate_ desc,b.It_ asc");
        cdsTmp.openReadonly();
        MysqlQuery query9 = new MysqlQuery(handle);
        while (cdsTmp.fetch()) {
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            // 汇总此来源明细已有的调整金额
            query9.clear();
            // For each candidate line, this sums adjustment amounts on the same source line from
            // adjNo while that document is draft or effective, plus those from any final
            // adjustment.
            query9.add("select sum(b.amount_) as amount_ from %s h", "t_psi_adjust_h");
            query9.add("inner join %s b on h.corp_no_=b.corp_no_", "t_psi_adjust_b");
            query9.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s'", handle.getCorpNo());
            query9.add("and ((b.tb_no_='%s' and b.src_no_='%s' and b.src_it_=%s", escapeSqlValue(adjNo),
                    escapeSqlValue(tbNo), it);
            query9.add("and h.status_ in (0, 1)) or (b.src_no_='%s' and b.src_it_=%s and b.final_=1))",
                    escapeSqlValue(tbNo), it);
            query9.openReadonly();
            // Only a negative total changes the row. For example, OriAmount_ 100 with -40 already
            // adjusted shows 60, and with -100 the row is dropped. Positive totals leave
            // OriAmount_ as it is.
            if (!query9.eof() && query9.getDouble("amount_") < 0) {
                // 扣除负数调整后可用金额不大于0时，排除此明细
                double amount = cdsTmp.getDouble("OriAmount_") + query9.getDouble("amount_");
                if (amount <= 0) {
                    cdsTmp.delete();
                    continue;
                }
                cdsTmp.setValue("OriAmount_", amount);
            }
        }
        return cdsTmp.setOk();
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a single-quoted SQL literal.
     * For example, O'Neil becomes O''Neil. A null input is returned as null.
     */
    private static String escapeSqlValue(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}

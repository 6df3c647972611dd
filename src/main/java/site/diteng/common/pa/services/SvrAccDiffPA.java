package site.diteng.common.pa.services;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;
import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.utils.FinanceTools;

/**
 * Fixed assets against the general ledger (the service of the layout of FrmAccDiffPA): at the end of the month
 * YearMonth (this month when not given), the original value of the assets in use (posted to the fixed asset
 * account, ACC_1100_ROOT) and their accumulated depreciation (the opening one of the card and the confirmed
 * monthly shares, by the depreciation account of the asset's class) against the balance of those accounts in
 * the ledger (AC_Amount2.EndAmount_ of the month), with the difference.
 */
@Permission("ware.base.manage")
@Description("固定资产与总账对账")
@Component
@Scope("prototype")
public class SvrAccDiffPA implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        String ym = headIn.hasValue("YearMonth") ? headIn.getString("YearMonth") : new Datetime().getYearMonth();
        Datetime monthEnd = new Datetime(ym).toMonthEof();

        // the assets in use at the end of the month, and the depreciation shares confirmed by then
        MysqlQuery assets = new MysqlQuery(handle);
        assets.add("select wi.AssetNo_,wi.OriginalValue_,wi.OriginalInc_,wi.OriginalDec_,wi.ScrapDate_,");
        assets.add("wi.OriginalDeprecationAmount_,wc.CrAccCode_ from ware_info wi");
        assets.add("inner join ware_class wc on wi.CorpNo_=wc.CorpNo_ and wi.ClassCode_=wc.ClassCode_");
        assets.addWhere().eq("wi.CorpNo_", handle.getCorpNo()).lte("wi.InDate_", monthEnd).build();
        assets.openReadonly();
        MysqlQuery shares = new MysqlQuery(handle);
        shares.add("select AssetNo_,CrAccCode_,sum(Amount_) as Amount_ from ware_share_detail");
        shares.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Status_", 1).lte("YearMonth_", ym).build();
        shares.add("group by AssetNo_,CrAccCode_");
        shares.openReadonly();

        String faAcc = AccBaseFactory.get(handle).ACC_1100_ROOT();
        double original = 0;
        Map<String, Double> deprecation = new LinkedHashMap<>();
        Set<String> inUse = new HashSet<>();
        while (assets.fetch()) {
            Datetime scrap = assets.getDatetime("ScrapDate_");
            if (!scrap.isEmpty() && scrap.compareTo(monthEnd) <= 0)
                continue;
            // OriginalValue_ already carries the recorded increases and decreases
            original += assets.getDouble("OriginalValue_");
            deprecation.merge(assets.getString("CrAccCode_"), assets.getDouble("OriginalDeprecationAmount_"), Double::sum);
            inUse.add(assets.getString("AssetNo_"));
        }
        while (shares.fetch()) {
            if (inUse.contains(shares.getString("AssetNo_")))
                deprecation.merge(shares.getString("CrAccCode_"), shares.getDouble("Amount_"), Double::sum);
        }

        DataSet dataOut = new DataSet();
        append(handle, dataOut, ym, Lang.as("原值"), faAcc, original);
        deprecation.forEach((acc, amount) -> append(handle, dataOut, ym, Lang.as("累计折旧"), acc, amount));
        return dataOut.setOk();
    }

    private void append(IHandle handle, DataSet dataOut, String ym, String kind, String accCode, double amount) {
        MysqlQuery book = new MysqlQuery(handle);
        book.add("select EndAmount_ from AC_Amount2");
        book.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("AccCode_", accCode).build();
        book.openReadonly();
        double accAmount = book.eof() ? 0 : book.getDouble("EndAmount_");
        dataOut.append();
        dataOut.setValue("Kind_", kind);
        dataOut.setValue("AccCode_", accCode);
        dataOut.setValue("AccName_", Utils.isEmpty(accCode) ? "" : FinanceTools.GetAccName(handle, accCode));
        dataOut.setValue("WareAmount_", Utils.roundTo(amount, -2));
        dataOut.setValue("AccAmount_", Utils.roundTo(accAmount, -2));
        dataOut.setValue("DiffAmount_", Utils.roundTo(amount - accAmount, -2));
    }
}

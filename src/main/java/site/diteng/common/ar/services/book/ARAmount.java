package site.diteng.common.ar.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.TBType;

/**
 * What a retail document (TranB2H row) adds to or takes back from the receivable of its customer: a retail
 * sale (BE) adds its amount, a return (AG, AI and the others) takes it back. A document collected by
 * another company (FastCorpNo_) counts with the collected amount.
 */
public class ARAmount {
    private final double oriAmount;
    private final double backAmount;

    public ARAmount(MysqlQuery ds, DataRow headIn) {
        double amount = ds.getString("FastCorpNo_").isEmpty() ? ds.getDouble("TOriAmount_")
                : ds.getDouble("FastAmount_");
        if (TBType.BE.name().equals(ds.getString("TB_"))) {
            oriAmount = amount;
            backAmount = 0;
        } else {
            oriAmount = 0;
            backAmount = amount;
        }
    }

    public double getOriAmount() {
        return oriAmount;
    }

    public double getBackAmount() {
        return backAmount;
    }
}

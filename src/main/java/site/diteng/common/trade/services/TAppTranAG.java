package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.my.services.TranStatusService;

/**
 * Sales returns (AG, table TranB2H): status after sign-off.
 */
@Component
@Scope("prototype")
public class TAppTranAG extends TranStatusService {

    public boolean update_status() {
        return updateStatus("TranB2H", false);
    }

    /**
     * The lines of the returns whose customer document (TranB2H.ManageNo_) is one of BGNos (comma separated):
     * CusBGNo_/CusBGIt_ that document and line, with CRNo_/CRIt_ the receivable statement line (crbillb) that took them.
     */
    public boolean searchAGAndCR() {
        String nos = dataIn().head().getString("BGNos");
        if (Utils.isEmpty(nos))
            return true;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,h.ManageNo_ as CusBGNo_,b.It_ as CusBGIt_,c.TBNo_ as CRNo_,c.It_ as CRIt_ from TranB2B b");
        query.add("inner join TranB2H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.add("left join crbillb c on c.CorpNo_=b.CorpNo_ and c.SrcNo_=b.TBNo_");
        query.addWhere().eq("b.CorpNo_", getCorpNo()).in("h.ManageNo_", List.of(nos.split(","))).build();
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}

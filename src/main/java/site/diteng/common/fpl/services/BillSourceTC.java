package site.diteng.common.fpl.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.services.BillSource;

/**
 * Waybills (p_arrange_car) as statement source TC: offered through SvrCPArrangeCar and SvrCRArrangeCar, so
 * they add no rows to the general source lists; a statement writes its number back on the waybill's payable
 * (CP statement) or receivable (CR statement) side.
 */
@Component
public class BillSourceTC implements BillSource {

    @Override
    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        return ArrangeCarQuery.open(handle, true, null, null, null, srcNo, ArrangeCarQuery.Billed.ALL);
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        String field = billNo.startsWith(TBType.CP.name()) ? "bill_cp_no_" : "bill_cr_no_";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select UID_,%s from %s", field, "p_arrange_car");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", srcNo).build();
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue(field, status == TBStatusEnum.已生效 ? billNo : "");
            ds.post();
        }
    }
}

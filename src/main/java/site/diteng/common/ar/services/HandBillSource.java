package site.diteng.common.ar.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * The source of statement lines typed by hand (SrcTB_ empty, so bean {@code billSource}): no document lies
 * behind them, nothing is listed and no statement number is written back.
 */
@Component("billSource")
public class HandBillSource implements BillSource {

    @Override
    public BillType billType() {
        return null;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        return new DataSet();
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
    }

}

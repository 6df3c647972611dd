/*
 * Registers QR code content. It derives a 16-character code from a GUID, inserts a row with the
 * corp, class, name, data and long-term flag, and returns the code wrapped in a ServiceSign. The
 * corp defaults to the caller's corp.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.csp.api.ApiQRCode;

/**
 * 二维码登记：每个二维码一个代码（code_），扫码地址为 对外地址/i.代码
 */
@Component
public class CspQRCode implements ApiQRCode {

    @Override
    public ServiceSign create(IHandle handle, DataRow headIn) {
        // Separators are removed and the first 16 letters and digits are kept as the code.
        String code = Utils.newGuid().replaceAll("[^0-9A-Za-z]", "").substring(0, 16);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", UserTable.QRCODES);
        query.addWhere().eq("Code_", code).build();
        query.open();
        query.append();
        query.setValue("Code_", code);
        query.setValue("CorpNo_", headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo());
        query.setValue("Class_", headIn.getString("Class_"));
        query.setValue("Name_", headIn.getString("Name_"));
        query.setValue("Data_", headIn.getString("Data_"));
        query.setValue("IsLong_", headIn.getBoolean("IsLong_"));
        query.setValue("CreateTime_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("code_", code);
        // The code goes both into a row and into the head, so callers can read it from either.
        dataOut.head().setValue("code_", code);
        return ServiceSign.of(dataOut.setOk());
    }

}

package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/**
 * 二维码
 */
public interface ApiQRCode {

    /**
     * 登记二维码内容（Class_、Name_、Data_、IsLong_），结果 code_
     */
    ServiceSign create(IHandle handle, DataRow headIn);

}

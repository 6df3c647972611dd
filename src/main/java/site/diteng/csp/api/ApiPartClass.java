package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 商品大类
 */
public interface ApiPartClass {

    /**
     * @return 帐套商品资料中的大类：Class1_
     */
    DataSet getClass1(IHandle handle);

}

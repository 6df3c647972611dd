/*
 * Contract for document types that ChangeExecute can change. ChangeExecute first calls createData
 * and check. It calls verion while building the change number, then updateVerion and changethandle
 * inside one transaction, and callback after commit. The static lookup picks the implementation
 * among Spring beans by name suffix.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;

import java.util.Map;
import java.util.Optional;

import site.diteng.common.admin.other.exception.WorkingException;

@LastModified(main = "张三", name = "王五", date = "2024-04-11")
public interface IChangeSource {

    /**
     * Called before check with the full document number; ChangeExecute does not inspect its
     * outcome.
     */
    void createData(IHandle handle, String tbNo);

    /**
     * 正式执行变更前的校验
     */
    void check(IHandle handle, String tbNo, DataSet newSet) throws WorkingException, DataException;

    /**
     * 更新业务单据的版本号
     */
    void updateVerion(DataSet newSet);

    /**
     * 变更发生的其他业务处理，如变更财务科目或金额导致的其他业务的处理
     * @throws DataException
     */
    void changethandle(IHandle handle, DataSet newSet, DataSet oldSet) throws DataException;

    /**
     * 返回版本号
     */
    int verion();

    /**
     * 获取业务单据编号
     */
    String getObjCode();

    /**
     * 获取业务单据名称
     */
    String getObjName(IHandle handle, String objCode);

    /**
     * 获取 变更字段 的 变更名称
     *
     * @param changeField 变更字段
     * @return 变更名称
     */
    default String getChangeName(String changeField){
        return "";
    }

    /*-- 以下静态方法不允许继承及重写 */

    /**
     * 根据表代码获取实现业务类，规范：Bean 名称须以大写的 tb 结尾
     */
    static IChangeSource getIChangeSource(String tb) throws WorkingException {
        // Unlike IChange's lookup, an empty code throws WorkingException; a code with no matching
        // bean returns null.
        if (Utils.isEmpty(tb))
            throw new WorkingException(Lang.as("获取IChangeSource 异常： 单别不允许为空！"));

        Map<String, IChangeSource> beans = SpringBean.context().getBeansOfType(IChangeSource.class);
        if (beans.isEmpty())
            return null;

        // Same suffix rule as IChange: the first bean name in map order that ends with the
        // upper-cased code wins.
        Optional<String> beanName = beans.keySet().stream().filter(name -> name.endsWith(tb.toUpperCase())).findFirst();
        return beanName.isEmpty() ? null : beans.get(beanName.get());
    }

    /**
     * 变更成功后回调
     */
    void callback(IHandle handle, DataSet newSet, DataSet oldSet) throws DataException;
}

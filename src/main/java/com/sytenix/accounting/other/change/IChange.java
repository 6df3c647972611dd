/*
 * Contract for per-document-type change handlers. ChangeFactory.change calls check, then change
 * and changethandle inside one transaction. Implementations also supply field names, editable
 * fields and empty-value rules, keyed by header or body. The static methods find the
 * implementation among Spring beans by name suffix.
 */
package com.sytenix.accounting.other.change;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import site.diteng.common.admin.other.exception.WorkingException;

public interface IChange {
    /**
     * 正式执行变更前的校验
     */
    void check(IHandle handle, DataRow head, DataSet body) throws WorkingException, DataException;
    
    /**
     * 对头、身表作变更，头表仅允许变更可编辑字段，身表仅允许增行和删行
     */
    void change(IHandle handle,DataRow head, DataSet body);
    
    /**
     * 变更发生的其他业务处理，如变更财务科目或金额导致的其他业务的处理
     * @throws DataException 
     */
    void changethandle(IHandle handle,DataRow head, DataSet body) throws DataException;
    
    /**
     * 获取标题
     */
    String getChangeName(String changeField, ChangeFactory.ChangeTypeEnum type);
    
    /**
     * 可变更的字段
     */
    List<String> changeField(ChangeFactory.ChangeTypeEnum type);

    /**
     * 验证某字段是否允许为空
     */
    void notEmptyField(String tb, String field, ChangeFactory.ChangeTypeEnum type) throws DataValidateException;
    
    
    
    /*
     * -- 以下静态方法不允许继承及重写
     */

    /**
     * 根据表代码获取实现业务类，规范：Bean 名称须以大写的 tb 结尾
     */
    static IChange getIChangeSource(String tb) throws DataValidateException {
        // An empty code throws, while an unknown code returns null.
        if (Utils.isEmpty(tb))
            throw new DataValidateException(Lang.as("获取IChangeSource 异常： 单别不允许为空！"));

        Map<String, IChange> beans = SpringBean.context().getBeansOfType(IChange.class);
        if (beans.isEmpty())
            return null;

        // Upper-cases tb and takes the first bean name ending with it in the map's iteration
        // order. Code ab matches a bean named ChangeAB, and also any other name ending in AB.
        Optional<String> beanName = beans.keySet().stream().filter(name -> name.endsWith(tb.toUpperCase())).findFirst();
        return beanName.isEmpty() ? null : beans.get(beanName.get());
    }

    /**
     * Returns null when no implementation matches, otherwise the implementation's title for the
     * field.
     */
    static String getChangeFieldName(String tb, String changeField, ChangeFactory.ChangeTypeEnum type) throws DataException, DataValidateException {
        IChange impl = getIChangeSource(tb);
        if(impl == null){
            return null;
        }
        return impl.getChangeName(changeField, type);
    }

}

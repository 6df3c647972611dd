package com.sytenix.ar.queue.change;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

import com.sytenix.ar.entity.QFConversionDetailEntity;
import com.sytenix.ar.queue.change.impl.IChangeCRCusExecute;
import com.sytenix.ar.queue.data.ChangeResult;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;

/**
 * Runs a customer change of a receivable statement: the statement first, then the receipts of its
 * lines, then the payable statements, then the plugins that change the source documents. Each step
 * ends with a result; a failed step does not stop the next ones.
 */
public class ChangeCRCusExecute {
    private static final Logger log = LoggerFactory.getLogger(ChangeCRCusExecute.class);
    private final IHandle handle;
    private final QueueChangeCRCusData entity;
    private final List<ChangeCRCus> changes = new ArrayList<>();
    private final List<ChangeResult> results = new ArrayList<>();

    public ChangeCRCusExecute(IHandle handle, QueueChangeCRCusData entity) {
        this.handle = handle;
        this.entity = entity;
    }

    public void createChange() {
        ChangeCRCus cr = create(ChangeCRCusCR.class);
        ChangeCRCus ar = create(ChangeCRCusAR.class);
        ar.setSupChangeCRCus(cr);
        ChangeCRCus cp = create(ChangeCRCusCP.class);
        changes.add(cr);
        changes.add(ar);
        changes.add(cp);
    }

    public void execute() {
        for (ChangeCRCus change : changes) {
            ChangeResult result = new ChangeResult();
            result.setExecuteType(change.getType());
            try {
                change.change(handle, entity);
                result.setStateEnum(QFConversionDetailEntity.StateEnum.执行成功);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                result.setStateEnum(QFConversionDetailEntity.StateEnum.执行失败);
                result.setRemark(e.getMessage());
            }
            results.add(result);
        }
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return;
        for (IChangeCRCusExecute plugin : context.getBeansOfType(IChangeCRCusExecute.class).values()) {
            try {
                plugin.changeSrc(handle, entity);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    public List<ChangeResult> getResults() {
        return results;
    }

    private <T extends ChangeCRCus> T create(Class<T> clazz) {
        ApplicationContext context = SpringBean.context();
        if (context != null)
            return context.getAutowireCapableBeanFactory().createBean(clazz);
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

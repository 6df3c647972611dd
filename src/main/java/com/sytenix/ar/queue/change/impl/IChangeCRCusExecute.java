package com.sytenix.ar.queue.change.impl;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

import com.sytenix.ar.queue.data.QueueChangeCRCusData;

/**
 * Each implementation checks a queued customer change for one crNo, then changes the source
 * document; either step stops the task by throwing DataException.
 */
public interface IChangeCRCusExecute {

    /**
     * 任务执行前检查
     * @param handle 处理句柄
     * @param queueBody 队列详情
     */
    void check(IHandle handle, QueueChangeCRCusData queueBody) throws DataException;

    /**
     * 修改源头单
     * @param handle 处理句柄
     * @param queueBody 队列详情
     */
    void changeSrc(IHandle handle, QueueChangeCRCusData queueBody) throws DataException;
}

package com.sytenix.ar.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.List;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.services.BillSource;

/**
 * Moves a batch of receivable source bills to the pending-transfer state; each record carries its
 * own bill type.
 */
public interface ConvertTreatThrowChange {
     /**
     * 用于应收的批量转化待抛状态
     * @param handle - 业务处理句柄
     * @param tbNoList - 单据列表
     * @param billType - 单据类别
     * @return - 转换结果
     * @throws WorkingException - 转单异常
     */
    DataSet convertTreatThrowChange(IHandle handle, List<ConvertTreatThrowRecord> tbNoList, BillSource.BillType billType) throws WorkingException;
}

/*
 * Switches a batch of documents to the pending-transfer status (待抛转), one call per document type.
 * Records are grouped by tb, and each group goes to the Spring bean named "billSource" plus that
 * tb. For example, (AB, 1), (AB, 2), (BC, 3) sends [1, 2] to billSourceAB and [3] to billSourceBC.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;

@Component
public class ConvertTreatThrowChangeImpl implements ConvertTreatThrowChange {

    @Override
    public DataSet convertTreatThrowChange(IHandle handle, List<ConvertTreatThrowRecord> tbNoList, BillSource.BillType billType) throws WorkingException {
        // groupingBy throws NullPointerException for a null tb, before any status changes.
        Map<String, List<String>> tbGrouping
                = tbNoList.stream().collect(Collectors.groupingBy(ConvertTreatThrowRecord::getTb,
                Collectors.mapping(ConvertTreatThrowRecord::getTbNo, Collectors.toList())));

        for (Map.Entry<String, List<String>> entry : tbGrouping.entrySet()) {
            BillSource bean = SpringBean.get("billSource" + entry.getKey(), BillSource.class);
            bean.changeTBStatus(handle, entry.getValue(), ToBillTypeEnum.待抛转, billType);
        }
        return new DataSet().setOk();
    }

}

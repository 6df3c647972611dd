/*
 * Handles a queued request to resend documents already in the ITransferAcc source table to
 * accounting. execute drops empty entries from the requested document types and selects the
 * company's rows of those types within the optional date bounds. For each row it picks a transfer
 * bean, first by the request's TBType when one is set and found, otherwise by the row's own type
 * alone. Rows with no bean are logged and skipped; the rest go to sendToAccQueue with their stored
 * number, date, type and state.
 */
package com.sytenix.accounting.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.accounting.queue.data.HistoryTBCarryEntity;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.other.TBType;

/**
 * 历史单据结转：把所选单别、日期区间内的单据重新送入凭证来源表（ac_source_data），
 * 由各单别的抛转定义（TransferAcc + 单别）按单据当前状态刷新其待抛转状态
 */
@Component
public class QueueHistoryTBCarry extends AbstractObjectQueue<HistoryTBCarryEntity> {
    private static final Logger log = LoggerFactory.getLogger(QueueHistoryTBCarry.class);

    @Override
    public Class<HistoryTBCarryEntity> getClazz() {
        return HistoryTBCarryEntity.class;
    }

    @Override
    public boolean execute(IHandle handle, HistoryTBCarryEntity data, MessageProps props) throws Exception {
        // A null list counts as empty; with no type left, execute returns true without querying.
        String[] tbs = data.getTbs() == null ? new String[0]
                : Arrays.stream(data.getTbs()).filter(Utils::isNotEmpty).toArray(String[]::new);
        if (tbs.length == 0)
            return true;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select tb_,tb_no_,tb_date_,tb_state_ from %s", ITransferAcc.Table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).in("tb_", Arrays.asList(tbs));
        // Each date bound is optional and inclusive; with neither, every date of the chosen types
        // is taken.
        if (data.getTb_date_from() != null)
            where.gte("tb_date_", data.getTb_date_from());
        if (data.getTb_date_to() != null)
            where.lte("tb_date_", data.getTb_date_to());
        where.build();
        query.open();
        while (query.fetch()) {
            TBType tb = TBType.of(query.getString("tb_"));
            ITransferAcc transfer = null;
            // TBType.NULL is treated like no type at all, so only the per-type bean is looked up.
            if (data.getTbType() != null && data.getTbType() != TBType.NULL)
                transfer = ITransferAcc.getBean(tb, data.getTbType());
            if (transfer == null)
                transfer = ITransferAcc.getBean(tb);
            if (transfer == null) {
                log.warn("{} 没有抛转定义，略过 {}", tb, query.getString("tb_no_"));
                continue;
            }
            // A row whose tb_state_ gives no enum value is sent as 生效.
            AcSourceDataEntity.TbStateEnum state = query.getEnum("tb_state_", AcSourceDataEntity.TbStateEnum.class);
            if (state == null)
                state = AcSourceDataEntity.TbStateEnum.生效;
            // Each row is sent separately, so a failure partway leaves earlier rows already
            // queued.
            transfer.sendToAccQueue(handle, query.getString("tb_no_"), query.getFastDate("tb_date_"), tb, state);
        }
        return true;
    }
}

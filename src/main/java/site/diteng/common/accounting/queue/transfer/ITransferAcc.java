package site.diteng.common.accounting.queue.transfer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.ApplicationContext;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.mode.AccTransferModeExecute;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.sign.FinanceServices;

/**
 * Transfer of a business document type to the books, one bean a type named TransferAcc + TB (and
 * TransferAcc + TB + CR/CP for the receivable and payable side). sendToAccQueue leaves the document
 * in the voucher source table (ac_source_data), where the voucher source of the type turns it into a
 * draft voucher.
 */
public interface ITransferAcc {
    String BeanPrefix = "TransferAcc";
    String Table = "ac_source_data";

    static ITransferAcc getBean(TBType tb) {
        return getBean(BeanPrefix + tb.name());
    }

    static ITransferAcc getBean(TBType tb, TBType billType) {
        return getBean(BeanPrefix + tb.name() + billType.name());
    }

    private static ITransferAcc getBean(String beanName) {
        ApplicationContext context = SpringBean.context();
        if (context == null || !context.containsBean(beanName))
            return null;
        return context.getBean(beanName, ITransferAcc.class);
    }

    TransferAccData aransferAccData(IHandle handle, String tbNo);

    /**
     * Whether the document was already transferred to the books.
     */
    default boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        return false;
    }

    /**
     * Whether the document's payable side was already transferred.
     */
    default boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        return false;
    }

    /**
     * Whether the document's receivable side was already transferred.
     */
    default boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        return false;
    }

    /**
     * Stores (or refreshes) the document in the voucher source table with the state of the document,
     * its amount and, in data_, its template group, state and the values the details page shows
     * (tbNo, tbDate, subject, amount); a document not yet transferred waits there (待抛转) for its
     * voucher, which is made at once when its source transfers automatically (自动抛转).
     */
    default void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb,
            AcSourceDataEntity.TbStateEnum tbState) throws WorkingException {
        TransferAccData data = aransferAccData(handle, tbNo);
        // null: the module does not post to the books (ledger control off), nothing to transfer
        if (data == null)
            return;
        if (data.getSourceClass() == null)
            throw new WorkingException("%s 没有设置凭证来源", tb.name());
        ApplicationContext context = SpringBean.context();
        QueueAccSource source = context != null && context.containsBean(data.getSourceClass())
                ? context.getBean(data.getSourceClass(), QueueAccSource.class) : null;
        AccTransferModeExecute execute = new AccTransferModeExecute();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("source_class_", data.getSourceClass()).eq("src_no_", tbNo);
        where.build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("source_class_", data.getSourceClass());
            query.setValue("src_no_", tbNo);
            query.setValue("acc_no_", "");
            query.setValue("state_", tbState == AcSourceDataEntity.TbStateEnum.生效
                    ? AcSourceDataEntity.StateEnum.待抛转.ordinal()
                    : AcSourceDataEntity.StateEnum.不需要抛转.ordinal());
        } else {
            query.edit();
            if (tbState != AcSourceDataEntity.TbStateEnum.生效 && "".equals(query.getString("acc_no_")))
                query.setValue("state_", AcSourceDataEntity.StateEnum.不需要抛转.ordinal());
            else if (tbState == AcSourceDataEntity.TbStateEnum.生效 && "".equals(query.getString("acc_no_")))
                query.setValue("state_", AcSourceDataEntity.StateEnum.待抛转.ordinal());
        }
        query.setValue("tb_no_", tbNo);
        query.setValue("tb_", tb.name());
        query.setValue("tb_date_", tbDate);
        query.setValue("tb_state_", tbState.ordinal());
        query.setValue("subject_", String.format("%s %s", tb.title(), tbNo));
        DataRow msg = new DataRow();
        try {
            msg.setJson(query.getString("data_"));
        } catch (IllegalArgumentException e) {
            msg = new DataRow();
        }
        msg.setValue("tempGroup", data.getTempGroup());
        msg.setValue("tb_state_", tbState.ordinal());
        if (source != null) {
            execute.createData(handle, source, tbNo);
            FunctionData document = execute.functionData();
            if (document != null) {
                msg.setValue("tbNo", document.getTbNo());
                msg.setValue("tbDate", document.getTbDate());
                msg.setValue("subject", document.getSubject());
                msg.setValue("amount", document.getAmount());
                query.setValue("amount_", document.getAmount());
            }
        }
        query.setValue("data_", msg.json());
        query.post();

        // a confirmed document not yet in a voucher gets its draft voucher from the template
        if (source != null && tbState == AcSourceDataEntity.TbStateEnum.生效 && "".equals(query.getString("acc_no_"))) {
            execute.createAccTemplate(data.getSourceClass(), data.getTempGroup());
            execute.refresh(msg);
            if (source.isAutomaticTransfer(handle)) {
                DataSet dataIn = new DataSet();
                dataIn.append().setValue("source_class_", data.getSourceClass()).setValue("tb_no_", tbNo)
                        .setValue("tb_date_", tbDate);
                FinanceServices.SvrTBToACC.createAcc.callLocal(handle, dataIn);
            }
        }
    }
}

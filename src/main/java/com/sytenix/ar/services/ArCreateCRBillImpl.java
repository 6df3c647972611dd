/*
 * Creates and activates a receivable statement for one business bill in a single transaction. It
 * resolves a BillSource bean from the bill type and fetches the source row, retrying once after
 * ten seconds when nothing is found. It stops early when the bill already carries a statement
 * number, or when a final statement row already exists; in the latter case it relinks the bill
 * when the absolute amounts match. Otherwise it appends a statement header and then reopens it. It
 * then adds the body from the source row, activates it through updateStatus1, and, unless the bill
 * is AR, readies the receivable. After the commit every detail row is queued to accounting as
 * effective, and the customer and card Redis keys are dropped.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.DataValidateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.ArAppendRecord;
import site.diteng.common.ar.services.ArCRBillAppendBodyRecord;
import site.diteng.common.ar.services.ArCRBillUpdateStatus1;
import site.diteng.common.ar.services.ArCreateCRBill;
import site.diteng.common.ar.services.BillSource;

@Component
public class ArCreateCRBillImpl implements ArCreateCRBill {
    private static final Logger log = LoggerFactory.getLogger(ArCreateCRBillImpl.class);

    @Override
    public DataSet createCRBill(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        boolean isAsync = headIn.getBoolean("isAsync");
        String srcNo = headIn.getString("TBNo_");
        String cusCode = headIn.getString("CusCode_");
        ToBillTypeEnum toBill = headIn.getEnum("ToBill_", ToBillTypeEnum.class);
        String tb = headIn.getString("TB_");
        // The default is written into the caller's row and copied into the body data further down.
        if (!headIn.hasValue("CreateType_")) {
            headIn.setValue("CreateType_", CreateBillEnum.随单生成);
        }

        DataRow data = new DataRow();

        // 业务单据生成应收单，若有赊帐则生成应收帐款
        try (Transaction tx = new Transaction(handle)) {
            // The bean name is "billSource" followed by TB_, so TB_ RA looks up billSourceRA.
            BillSource obj = SpringBean.get("billSource" + tb, BillSource.class);
            DataSet arS = obj.getOneSource(handle, srcNo);

            // A null result falls back to arSource, queried by customer, bill date, currency and
            // ToBill_.
            if (arS == null) { // 若没有排程生成对账单，则直接生成对账单
                arS = obj.arSource(handle, cusCode, null, headIn.getFastDate("TBDate_"), headIn.getString("Currency_"), toBill);
            }

            // The sleep happens while the transaction is open. An interrupt is only printed, and
            // the retry still runs, this time through getOneSource only; null or empty again means
            // a log entry and an OK result with nothing created.
            if (arS.eof()) {
                // 竞争状态下，防止其它微服的事物还没有提交成功，否则后按的事物无法查询到请求下的订单号
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                arS = obj.getOneSource(handle, srcNo);
                if (arS == null || arS.eof()) {
                    log.error("没有查到公司别{}-{}对应信息，无法生成对账单", handle.getCorpNo(), srcNo);
                    return new DataSet().setOk();
                }
            }

            // The set can hold several bills; this moves the cursor to srcNo, and later reads
            // through arS.current() use that row.
            if (!arS.locate("TBNo_", srcNo)) {
                throw new DataValidateException(Lang.as("未查到原始单据信息，无法生成应收对账单"));
            }

            // The bill is already linked, so the method returns OK without creating anything and
            // without committing.
            if (!Utils.isEmpty(arS.getString("BillNo_"))) {
                log.warn("公司别{}-{}已生成对账单{}，不允许再次生成对账单", handle.getCorpNo(), srcNo, arS.getString("BillNo_"));
                return new DataSet().setOk();
            }

            // 判断该单据是否已生成对账单,且金额相等
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "crbillb");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SrcNo_", srcNo).eq("Final_", true).build();
            query.open();

            // A final statement row already exists. Differing absolute amounts throw; equal ones,
            // for example 100 and -100, only relink the bill and commit, with no accounting
            // messages and no Redis cleanup.
            if (!query.eof()) {
                if (Math.abs(query.getDouble("Amount_")) != Math.abs(arS.getDouble("Amount_"))) {
                    throw new DataValidateException(String.format(Lang.as("业务单 %s 还存在有效的应收对账单，不允许再次生成"), srcNo));
                }
                obj.writeBillNo(handle, query.getString("TBNo_"), srcNo, TBStatusEnum.已生效);
                tx.commit();
                return new DataSet().setOk();
            }

            ArAppendRecord appendData = new ArAppendRecord(headIn);
            // The new statement number is read from the head row that append returns.
            String billNo = new SvrTranCRBill_append().append(handle, appendData).head().getString("TBNo_");

            //创建完之后再次打开需要的数据集
            openTranDetail(handle, dsH, dsB, billNo);

            // The body data starts as a full copy of the source row; the fields set below override
            // it, and CardNo_ is taken from ObjCode_.
            data.copyValues(arS.current());
            data.setValue("Currency_", dsH.getString("Currency_"));
            data.setValue("CusCode_", cusCode);
            data.setValue("CRNo_", billNo);
            data.setValue("DueDate_", dsH.getFastDate("DueDate_"));
            data.setValue("CreateType_", headIn.getEnum("CreateType_", CreateBillEnum.class));
            data.setValue("SalesCode_", headIn.getString("SalesCode_"));
            data.setValue("CardNo_", arS.getString("ObjCode_"));

            ArCRBillAppendBodyRecord appendBodyData = new ArCRBillAppendBodyRecord(data);
            new SvrTranCRBill_appendBody().appendBody(handle, dsH, dsB, appendBodyData);

            // 对账单自动生效
            ArCRBillUpdateStatus1 crData = new ArCRBillUpdateStatus1(DataRow.of("TBNo_", billNo, "isAsync", isAsync));
            new SvrTranCRBill_updateStatus1().updateStatus1(handle, dsH, dsB, crData);

            // 增加应收帐款 --- 若是应收帐款则不加
            if (!tb.equals(TBType.AR.name())) {
                // The last flag is true only when the request itself carries CRNo_.
                new SvrTranCRBill_readyAR().readyAR(handle, dsH, dsB, data, headIn.hasValue("CRNo_"));
            }
            tx.commit();
        }
        // 发送账务系统
        dsB.first();
        while (dsB.fetch()) {
            TBType tbType = TBType.of(dsB.getString("SrcTB_"));
            ITransferAcc bean = ITransferAcc.getBean(tbType, TBType.CR);
            if (bean != null)
                bean.sendToAccQueue(handle, dsB.getString("SrcNo_"), dsH.getFastDate("TBDate_"), tbType, AcSourceDataEntity.TbStateEnum.生效);
        }

        // Keys have the form corp-customer-source, and also corp-card-source when the source row
        // supplied a card number.
        Redis.delete(String.join("-", handle.getCorpNo(), cusCode, srcNo));
        if (data.hasValue("CardNo_"))
            Redis.delete(String.join("-", handle.getCorpNo(), data.getString("CardNo_"), srcNo));
        return new DataSet().setState(1);
    }

    /**
     * Throws when the statement header is missing; an empty detail set is accepted.
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws DataValidateException {
        dsH.clear();
        dsH.add("select * from %s", "crbillh");
        SqlWhere where = dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        dsH.open();

        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }

        dsB.clear();
        dsB.add("select * from %s", "crbillb");
        SqlWhere where2 = dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        where2.build();
        dsB.open();
    }
}

/*
 * Reads one summed row per customer for the month from ARAPamount, then walks them against the
 * month's t_cus_ar_bill rows, which are opened once for the whole corp. Each customer is matched
 * by cus_code_ with locate, then edited or appended and posted on its own.
 */
package site.diteng.common.ar.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.diteng.common.ar.queue.data.CusARBillData;

/**
 * Builds the customer receivable statements of a month (t_cus_ar_bill) from the AR balances (ARAPamount,
 * TB_ AR and AS): the opening, what went out (sales less returns and adjustments) and what came in
 * (receipts). A statement already sent keeps its figures; customers with nothing are left out.
 */
@Component
public class QueueCreateCusARBill extends AbstractObjectQueue<CusARBillData> {

    @Override
    public Class<CusARBillData> getClazz() {
        return CusARBillData.class;
    }

    @Override
    public boolean execute(IHandle handle, CusARBillData data, MessageProps props) {
        String corpNo = data.getCorpNo();
        MysqlQuery amount = new MysqlQuery(handle);
        amount.add("select ObjCode_,sum(InitAmount_) as InitAmount_,");
        amount.add("sum(AddAmount_-BackAmount_+AdjAmount_) as OutAmount_,sum(ActualAmount_) as InAmount_");
        amount.add("from %s", "ARAPamount");
        // The group by is on ObjCode_ only, so a customer with both AR and AS rows, or rows in
        // several currencies, gets them summed into one figure.
        amount.addWhere().eq("CorpNo_", corpNo).eq("YM_", data.getYm()).in("TB_", java.util.List.of("AR", "AS")).build();
        amount.add("group by ObjCode_");
        amount.openReadonly();

        MysqlQuery bill = new MysqlQuery(handle);
        bill.add("select * from %s", "t_cus_ar_bill");
        bill.addWhere().eq("corp_no_", corpNo).eq("ym_", data.getYm()).build();
        bill.open();
        while (amount.fetch()) {
            // The three sums are rounded to two decimals before the all-zero test below.
            double init = Utils.roundTo(amount.getDouble("InitAmount_"), -2);
            double out = Utils.roundTo(amount.getDouble("OutAmount_"), -2);
            double in = Utils.roundTo(amount.getDouble("InAmount_"), -2);
            String cusCode = amount.getString("ObjCode_");
            // A statement with a send_date_ is skipped, so its figures stay as they were sent; an
            // unsent one is refreshed in place.
            if (bill.locate("cus_code_", cusCode)) {
                if (bill.current().hasValue("send_date_"))
                    continue;
                bill.edit();
            } else {
                // The zero test applies only to new rows; an existing unsent row is still
                // overwritten, even with zeros.
                if (init == 0 && out == 0 && in == 0)
                    continue;
                bill.append();
                bill.setValue("corp_no_", corpNo);
                bill.setValue("ym_", data.getYm());
                bill.setValue("cus_code_", cusCode);
                bill.setValue("child_corp_no_", corpNo);
                bill.setValue("reply_status_", 0);
                bill.setValue("create_user_", handle.getUserCode());
                bill.setValue("create_time_", new Datetime());
            }
            bill.setValue("init_amount_", init);
            bill.setValue("out_amount_", out);
            bill.setValue("in_amount_", in);
            // Closing balance is opening plus out minus in, e.g. 100.00 + 250.00 - 80.00 = 270.00.
            bill.setValue("total_amount_", Utils.roundTo(init + out - in, -2));
            bill.post();
        }
        // Reports success in every case; statement rows whose customer has no ARAPamount row for
        // the month are left as they are.
        return true;
    }

}

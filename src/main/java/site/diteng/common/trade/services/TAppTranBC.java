/*
 * Answers sales (BC) service calls, reading inputs from the head of dataIn and writing results to
 * dataOut. updateStatus1 hands the sales head table to the inherited status update. download
 * returns one head and its lines. searchBCAndCR joins the lines of several documents to receivable
 * statement lines. Search2 puts purchase rows and rows from up to two sales tables into one
 * dataset with a shared column set, then adds user names to every row. Every query shown here is
 * limited to the caller's CorpNo_.
 */
package site.diteng.common.trade.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.services.TranStatusService;

/**
 * Sales (BC, tables TranB1H/TranB1B): status after sign-off, a document, the lines of several with the
 * receivables (ARCashB) that took them, and the profit list of a period.
 */
@Component
@Scope("prototype")
public class TAppTranBC extends TranStatusService {

    /**
     * Delegates to the inherited updateStatus with the sales head table TranB1H and false as the
     * second argument.
     */
    public boolean updateStatus1() {
        return updateStatus("TranB1H", false);
    }

    /** The document TBNo_: head in the head of dataOut, lines as its rows. */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        // stopRun throws when its condition is true, so an empty TBNo_ ends the call with
        // DataValidateException before any query runs.
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from TranB1H");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // An unknown number returns through fail with the message, and dataOut gets no head values
        // or rows.
        if (head.eof())
            return fail(String.format(Lang.as("单据%s不存在请核查！"), tbNo));
        // Head values come from the single matching row, and the lines then follow as rows in It_
        // order.
        dataOut().head().copyValues(head.current());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from TranB1B");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        dataOut().appendDataSet(body);
        dataOut().first();
        return true;
    }

    /** The lines of the documents BCNos (comma separated), with CRNo_/CRIt_ the receivable statement line that took them. */
    public boolean searchBCAndCR() {
        String nos = dataIn().head().getString("BCNos");
        // An empty or missing BCNos returns true with no rows and runs no query.
        if (Utils.isEmpty(nos))
            return true;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,c.TBNo_ as CRNo_,c.It_ as CRIt_ from TranB1B b");
        // The left join keeps lines that no statement line took, with CRNo_/CRIt_ null. It matches
        // on document number alone, so a document taken by two crbillb rows repeats each line: for
        // example, 3 lines and 2 statement rows give 6 rows.
        query.add("left join crbillb c on c.CorpNo_=b.CorpNo_ and c.SrcNo_=b.TBNo_");
        // The list is split on commas exactly as given, and the values are not trimmed.
        query.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", List.of(nos.split(","))).build();
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /**
     * Posted purchases (chkIn, TranA2H), sales (chkOutBC, TranB1H) and retail sales (chkOutBE, TranB2H) of
     * TBDate_From..TBDate_To: Amount3 purchase, Amount1 sales, Amount2 received, Amount4 paid, Diff cash.
     */
    public boolean Search2() {
        DataRow head = dataIn().head();
        // From is widened to the start of its day and To to the end of its day, so a range of one
        // day covers that whole day.
        Datetime from = head.getDatetime("TBDate_From").toDayStart();
        Datetime to = head.getDatetime("TBDate_To").toDayEnd();
        // Each checked source appends to the same dataOut, so the rows come as purchases, then BC,
        // then BE. An unchecked flag adds nothing.
        if (head.getBoolean("chkIn")) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.TBDate_,h.TBNo_,h.TB_,h.SupCode_ as ObjCode_,s.ShortName_ as ObjName,h.PayType_,");
            // Purchase rows fill only Amount3 and Amount4, and the sales columns are zero so that
            // every source has the same columns. Diff is the negated cash paid: CashAmount_ 200
            // gives -200, and null gives 0.
            query.add("h.TOriAmount_ as Amount3,0 as Amount1,0 as Profit_,0 as Amount2,h.CashAmount_ as Amount4,");
            query.add("-ifnull(h.CashAmount_,0) as Diff,h.AppUser_,h.UpdateUser_ from TranA2H h");
            query.add("left join supinfo s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_");
            query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "AB").eq("h.Status_", 1)
                    .between("h.TBDate_", from, to).build();
            query.openReadonly();
            dataOut().appendDataSet(query);
        }
        if (head.getBoolean("chkOutBC"))
            searchSales("TranB1H", "BC", from, to);
        if (head.getBoolean("chkOutBE"))
            searchSales("TranB2H", "BE", from, to);
        // A second pass over all appended rows adds display names from the user cache for the
        // creating and the updating user codes.
        UserList users = SpringBean.get(UserList.class);
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("AppUserName", users.getName( dataOut().getString("AppUser_")));
            dataOut().setValue("UpdateUserName", users.getName(dataOut().getString("UpdateUser_")));
        }
        // The cursor goes back to the first row for the caller after the fetch loop ran past the
        // end.
        dataOut().first();
        return true;
    }

    /**
     * Shared by the BC and BE branches: only the table and the document type change, and the
     * columns match the purchase query.
     */
    private void searchSales(String table, String tb, Datetime from, Datetime to) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_ as ObjCode_,c.ShortName_ as ObjName,h.PayType_,");
        // Sales rows put the total in Amount1 and the cash received in Amount2 and Diff. Profit_
        // and Diff become 0 when null, while Amount2 stays null.
        query.add("0 as Amount3,h.TOriAmount_ as Amount1,ifnull(h.Profit_,0) as Profit_,h.CashAmount_ as Amount2,0 as Amount4,");
        query.add("ifnull(h.CashAmount_,0) as Diff,h.AppUser_,h.UpdateUser_ from %s h", table);
        query.add("left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", tb).eq("h.Status_", 1).between("h.TBDate_", from, to)
                .build();
        query.openReadonly();
        dataOut().appendDataSet(query);
    }
}

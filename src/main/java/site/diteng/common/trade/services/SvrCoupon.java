/*
 * Read-only queries over the CusCoupon table, limited to the current company. searchCusCoupon
 * groups rows by customer and sums added minus used rebate. It joins the customer and salesperson
 * names and adds the customer's receivable end balance through a subquery. couponUseDetail lists
 * one customer's movements. Both append the query rows to dataOut and move to its first record.
 */
package site.diteng.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.core.CustomService;

/**
 * Customer rebates (table CusCoupon, one row a document that adds or uses rebate): the balance of each
 * customer with its receivable (ARAPamount of the latest month), and the movements of one customer.
 */
@Component
@Scope("prototype")
public class SvrCoupon extends CustomService {
    public static final String Table = "CusCoupon";

    /** Customers with a rebate, filtered by CusCode_, SalesCode_, SearchText_ (code or name). */
    public boolean searchCusCoupon() {
        DataRow head = dataIn().head();
        // The company number is quoted here because it is pasted into the raw subquery and join
        // text, which the SqlWhere builder below does not cover.
        String corpNo = SqlWhere.quote(getCorpNo());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select c.CusCode_,i.ShortName_,i.SalesCode_,u.Name_ as SalesName_,");
        // ifnull makes a null on either side count as zero, e.g. AddAmount_ 100 with UseAmount_
        // null adds 100 to the balance.
        query.add("sum(ifnull(c.AddAmount_,0)-ifnull(c.UseAmount_,0)) as CouponAmount_,");
        query.add("(select sum(a.EndAmount_) from ARAPamount a where a.CorpNo_=%s and a.ObjCode_=c.CusCode_ and a.TB_='AR'", corpNo);
        // The inner max(YM_) is taken per customer, so EndAmount_ is the end balance of that
        // customer's own latest AR month. It is null when the customer has no AR row.
        query.add("and a.YM_=(select max(m.YM_) from ARAPamount m where m.CorpNo_=a.CorpNo_ and m.ObjCode_=a.ObjCode_ and m.TB_='AR'))");
        query.add("as EndAmount_ from %s c", Table);
        query.add("left join cusinfo i on i.CorpNo_=c.CorpNo_ and i.Code_=c.CusCode_");
        // SalesName_ comes out null when the salesperson code is empty or has no user in this
        // company.
        query.add("left join sys_user u on u.Code_=i.SalesCode_ and u.CorpNo_=%s", corpNo);
        SqlWhere where = query.addWhere().eq("c.CorpNo_", getCorpNo());
        if (!Utils.isEmpty(head.getString("CusCode_")))
            where.eq("c.CusCode_", head.getString("CusCode_"));
        if (!Utils.isEmpty(head.getString("SalesCode_")))
            where.eq("i.SalesCode_", head.getString("SalesCode_"));
        String text = head.getString("SearchText_");
        // The text is wrapped in % on both sides, so it matches anywhere in the code or short
        // name, e.g. "A1" finds "XA12".
        if (!Utils.isEmpty(text))
            where.add(String.format("(c.CusCode_ like %s or i.ShortName_ like %s)", SqlWhere.quote("%" + text + "%"),
                    SqlWhere.quote("%" + text + "%")));
        where.build();
        // The joined name columns are grouped too, so each customer still yields one row.
        query.add("group by c.CusCode_,i.ShortName_,i.SalesCode_,u.Name_ order by c.CusCode_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** The rebate movements of the customer CusCode_, by date. */
    public boolean couponUseDetail() {
        String cusCode = dataIn().head().getString("CusCode_");
        // Without a customer code the service fails before any query runs.
        if (Utils.isEmpty(cusCode))
            return fail(Lang.as("客户代码不允许为空！"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TBNo_,TBDate_,Subject_,AddAmount_,UseAmount_,Remark_ from %s", Table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.add("order by TBDate_,TBNo_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}

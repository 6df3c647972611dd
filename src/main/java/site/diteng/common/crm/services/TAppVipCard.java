package site.diteng.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Member cards of the corp's retail customers (table vipcard).
 */
@Component
@Scope("prototype")
public class TAppVipCard extends CustomService {

    /**
     * The card Code_ in the head of dataOut, with its customer's short name as CusName_; refused when
     * the card does not exist.
     */
    public boolean Download() {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select v.*,c.ShortName_ as CusName_ from %s v", "vipcard");
        query.add("left join %s c on c.CorpNo_=v.CorpNo_ and c.Code_=v.CusCode_", "cusinfo");
        query.addWhere().eq("v.CorpNo_", getCorpNo()).eq("v.Code_", code).build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("会员卡 %s 不存在"), code));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * The cards matching Code_, CusCode_, Level_, Status_ (-2: every card but the stopped ones) and
     * SearchText_ (code, name or phone), at most MaxRecord_ of them, as the lines of dataOut.
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select v.*,c.ShortName_ as CusName_ from %s v", "vipcard");
        query.add("left join %s c on c.CorpNo_=v.CorpNo_ and c.Code_=v.CusCode_", "cusinfo");
        SqlWhere where = query.addWhere();
        where.eq("v.CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("v.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("CusCode_"))
            where.eq("v.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Level_"))
            where.eq("v.Level_", headIn.getInt("Level_"));
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status == -2)
                where.neq("v.Status_", 2);
            else
                where.eq("v.Status_", status);
        }
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("v.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Name_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Phone_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by v.Code_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }
}

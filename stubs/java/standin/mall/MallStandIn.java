package standin.mall;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stands in for the mall points API (the member points server the simple bookkeeping posts to through
 * SytenixMall, setting mall.url). It keeps each member's points in the table mall_points (corp, mobile,
 * name, balance) and answers {result, message, data} as the callers read it:
 * <ul>
 * <li>POST .../integral/change (corpNo, mobile, integral, operate add|subtract, remark): changes the
 * balance; adding to an unknown mobile makes the member; taking more than the balance is refused.</li>
 * <li>POST .../user/info (corpNo, mobile): data is the member as DataSet JSON (head: name, balance), or
 * absent when the mobile is no member.</li>
 * </ul>
 * Served by the program under /mall/*.
 */
public class MallStandIn extends HttpServlet {
    private static final String Table = "mall_points";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        String corpNo = req.getParameter("corpNo");
        String mobile = req.getParameter("mobile");
        SimpleSession session = new SimpleSession(corpNo == null ? "" : corpNo, "mall");
        try {
            if (Utils.isEmpty(corpNo) || Utils.isEmpty(mobile)) {
                out.put("result", false);
                out.put("message", "corpNo and mobile are required");
            } else if (path.endsWith("/integral/change")) {
                change(new Handle(session), corpNo, mobile, req, out);
            } else if (path.endsWith("/user/info")) {
                info(new Handle(session), corpNo, mobile, out);
            } else {
                out.put("result", false);
                out.put("message", "unknown path " + path);
            }
        } finally {
            session.close();
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().print(new ObjectMapper().writeValueAsString(out));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPost(req, resp);
    }

    private MysqlQuery open(Handle handle, String corpNo, String mobile) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", corpNo).eq("mobile_", mobile);
        where.build();
        query.open();
        return query;
    }

    private void change(Handle handle, String corpNo, String mobile, HttpServletRequest req,
            Map<String, Object> out) {
        double integral = Utils.strToDoubleDef(req.getParameter("integral"), 0);
        String operate = req.getParameter("operate");
        boolean add = "add".equals(operate);
        if (!add && !"subtract".equals(operate)) {
            out.put("result", false);
            out.put("message", "operate must be add or subtract");
            return;
        }
        MysqlQuery query = open(handle, corpNo, mobile);
        double balance = query.eof() ? 0 : query.getDouble("balance_");
        if (!add && balance < integral) {
            out.put("result", false);
            out.put("message", String.format("积分不足：可用 %s，需扣 %s", balance, integral));
            return;
        }
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", corpNo);
            query.setValue("mobile_", mobile);
            query.setValue("name_", mobile);
        } else {
            query.edit();
        }
        query.setValue("balance_", add ? balance + integral : balance - integral);
        query.setValue("remark_", req.getParameter("remark"));
        query.post();
        out.put("result", true);
        out.put("message", "");
    }

    private void info(Handle handle, String corpNo, String mobile, Map<String, Object> out) {
        MysqlQuery query = open(handle, corpNo, mobile);
        out.put("result", true);
        out.put("message", "");
        if (query.eof())
            return;
        DataSet data = new DataSet();
        data.head().setValue("name", query.getString("name_"));
        data.head().setValue("mobile", mobile);
        data.head().setValue("balance", query.getDouble("balance_"));
        out.put("data", data.json());
    }
}

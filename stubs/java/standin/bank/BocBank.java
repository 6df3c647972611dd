package standin.bank;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stands in for the boc bank's corporate server (part of {@link BankStandIn}): answers the sign-in
 * ({@code signin}: any non-empty password opens a session, whose token lasts 15 minutes) and the quick
 * payment ({@code quickship}: needs a live token, pays from the payer's account, refuses a repeated instruction
 * id), with the codes of com.sytenix.cash.api.boc.BocReturnCode.
 */
class BocBank {
    private static final long TOKEN_MILLIS = 15 * 60 * 1000L;
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();

    static String answer(Element root) throws SQLException {
        Element head = root.element("head");
        String trncod = head.elementText("trncod");
        Element trans = root.element("trans");
        Map<String, String> in = new LinkedHashMap<>();
        if (trans != null && !trans.elements().isEmpty())
            for (Element item : trans.elements().get(0).elements())
                in.put(item.getName(), item.getText());
        Map<String, String> out = new LinkedHashMap<>();
        String token = "";
        String code;
        String msg;
        if ("signin".equals(trncod)) {
            if (in.getOrDefault("password", "").isEmpty()) {
                code = "B002";
                msg = "签到失败：密码不正确";
            } else {
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, System.currentTimeMillis() + TOKEN_MILLIS);
                code = "B001";
                msg = "签到成功";
            }
        } else if ("quickship".equals(trncod)) {
            String insid = in.getOrDefault("insid", "");
            out.put("insid", insid);
            Long expire = tokens.get(head.elementText("token"));
            if (expire == null || expire < System.currentTimeMillis()) {
                code = "B004";
                msg = "会话令牌无效或已过期";
            } else if (insid.isEmpty() || exists(insid)) {
                code = "B005";
                msg = "交易流水号重复";
            } else {
                String[] result = BankStandIn.transfer("boc", insid, in.getOrDefault("fractacn", ""),
                        in.getOrDefault("toactn", ""), in.get("toname"), in.get("pydamt"), in.get("useinf"),
                        !"7".equals(in.get("crdtyp")));
                switch (result[0]) {
                case "000000", "EB0001" -> {
                    code = "B001";
                    msg = "交易已受理";
                }
                case "B2E0042" -> {
                    code = "B003";
                    msg = result[1];
                }
                default -> {
                    code = "B006";
                    msg = result[1];
                }
                }
            }
        } else {
            code = "B999";
            msg = "不支持的交易码 " + trncod;
        }
        Document xml = DocumentHelper.createDocument();
        xml.setXMLEncoding("UTF-8");
        Element reply = xml.addElement("bocb2e");
        Element replyHead = reply.addElement("head");
        for (String key : new String[] { "termid", "trnid", "custid", "cusopr", "trncod" })
            replyHead.addElement(key).setText(head.elementText(key) == null ? "" : head.elementText(key));
        replyHead.addElement("token").setText(token);
        Element rs = reply.addElement("trans").addElement("trn-" + trncod + "-rs");
        Element status = rs.addElement("status");
        status.addElement("rspcod").setText(code);
        status.addElement("rspmsg").setText(msg);
        out.forEach((k, v) -> rs.addElement(k).setText(v));
        return xml.asXML();
    }

    private static boolean exists(String insid) throws SQLException {
        try (Connection conn = BankStandIn.connect(); PreparedStatement ps = conn
                .prepareStatement("select 1 from standin_bank_transfer where bank_='boc' and biz_no_=? and code_ in ('000000','EB0001')")) {
            ps.setString(1, insid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}

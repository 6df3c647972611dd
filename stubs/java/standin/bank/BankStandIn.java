package standin.bank;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Stands in for the banks' corporate (bank-to-enterprise) servers that the bank API clients talk to:
 * the haixia bank XML of com.sytenix.cash.api.haixia (posted to {@code <host>/<TrsCode>.do}, root
 * {@code Message}) and the boc XML of com.sytenix.cash.api.boc (root {@code bocb2e}). It keeps the
 * accounts' balances in table {@code standin_bank_account} and every transfer in
 * {@code standin_bank_transfer}; an account not seen before opens with the balance of the setting
 * {@code bank.standin.opening} (default 1000000). Started by the program when {@code bank.standin.port}
 * is set; the clients reach it at the setting {@code bank.url}.
 */
public class BankStandIn {
    private static final Logger log = LoggerFactory.getLogger(BankStandIn.class);
    private static HttpServer server;

    /** Starts the stand-in when bank.standin.port is set; gives its port, or 0 when not started. */
    public static synchronized int startIfSet() throws IOException {
        String port = ServerConfig.getProperty("bank.standin.port", "");
        if (port.isEmpty())
            return 0;
        return start(Integer.parseInt(port));
    }

    /** Starts the stand-in on the port (0: a free one) and gives the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BankStandIn::handle);
            server.start();
            log.info("bank stand-in listening at http://127.0.0.1:{}/", server.getAddress().getPort());
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = reader.read(new StringReader(body)).getRootElement();
            if ("bocb2e".equals(root.getName()))
                answer = BocBank.answer(root);
            else
                answer = haixia(root);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            answer = haixiaReply("", "", "9999", String.valueOf(e.getMessage()), null);
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // ---- haixia bank ----

    private static String haixia(Element message) throws SQLException {
        Element head = message.element("Head");
        String trsCode = head.elementText("TrsCode");
        String jnlNo = head.elementText("ERPJnlNo");
        Element body = message.element("Body");
        Map<String, String> items = new LinkedHashMap<>();
        Element list = body == null ? null : body.element("List");
        Element map = list == null ? null : list.element("Map");
        if (map != null)
            for (Element item : map.elements())
                items.put(item.getName(), item.getText());
        Map<String, String> out = new LinkedHashMap<>();
        switch (trsCode == null ? "" : trsCode) {
        case "B2EOneActBalQry": {
            String acNo = items.getOrDefault("AcNo", "");
            if (acNo.isEmpty())
                return haixiaReply(trsCode, jnlNo, "B2E0022", "值不能为空", null);
            out.put("AcNo", acNo);
            // The currency is always CNY here, whatever the account; a bank's server reports the
            // account's own currency.
            out.put("Currency", "CNY");
            out.put("Balance", balance(acNo).toPlainString());
            out.put("ReturnCode", "000000");
            out.put("ReturnMsg", "交易成功");
            return haixiaReply(trsCode, jnlNo, "000000", "交易成功", out);
        }
        case "B2EBankInnerTransfer":
        case "B2ECrossBankTransfer":
        case "B2EBankTransfer": {
            String payer = items.getOrDefault("PayerAcNo", "");
            String payee = items.getOrDefault("PayeeAcNo", "");
            String[] result = transfer("haixia", jnlNo, payer, payee, items.get("PayeeAcName"), items.get("Amount"),
                    items.get("Remark"), !"B2EBankInnerTransfer".equals(trsCode));
            out.put("ReturnCode", result[0]);
            out.put("ReturnMsg", result[1]);
            out.put("ERPJnlNo", jnlNo);
            return haixiaReply(trsCode, jnlNo, "000000", "交易成功", out);
        }
        case "B2EOneTrsStateQry": {
            String hisNo = body == null ? "" : body.elementText("HisERPJnlNo");
            if (hisNo == null || hisNo.isEmpty())
                return haixiaReply(trsCode, jnlNo, "B2E001", "待查询的交易的ERP交易流水号为空", null);
            try (Connection conn = connect();
                    PreparedStatement ps = conn.prepareStatement(
                            "select * from standin_bank_transfer where biz_no_=? and bank_='haixia'")) {
                ps.setString(1, hisNo);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        return haixiaReply(trsCode, jnlNo, "B2E0023", "无记录", null);
                    // an accepted transfer has been carried out by the time anyone asks
                    String code = "EB0001".equals(rs.getString("code_")) ? "000000" : rs.getString("code_");
                    out.put("HisERPJnlNo", hisNo);
                    out.put("PayerAcNo", rs.getString("payer_"));
                    out.put("PayeeAcNo", rs.getString("payee_"));
                    out.put("Amount", rs.getBigDecimal("amount_").toPlainString());
                    out.put("ReturnCode", code);
                    out.put("ReturnMsg", "000000".equals(code) ? "交易成功" : rs.getString("message_"));
                    return haixiaReply(trsCode, jnlNo, "000000", "交易成功", out);
                }
            }
        }
        default:
            return haixiaReply(trsCode, jnlNo, "9999", "不支持的交易码 " + trsCode, null);
        }
    }

    private static String haixiaReply(String trsCode, String jnlNo, String code, String msg, Map<String, String> items) {
        Document xml = DocumentHelper.createDocument();
        xml.setXMLEncoding("UTF-8");
        Element message = xml.addElement("Message");
        Element head = message.addElement("Head");
        head.addElement("TrsCode").setText(trsCode == null ? "" : trsCode);
        head.addElement("ERPJnlNo").setText(jnlNo == null ? "" : jnlNo);
        head.addElement("IBSReturnCode").setText(code);
        head.addElement("IBSReturnMsg").setText(msg);
        Element body = message.addElement("Body");
        if (items != null) {
            Element map = body.addElement("List").addElement("Map");
            items.forEach((k, v) -> map.addElement(k).setText(v == null ? "" : v));
        }
        return xml.asXML();
    }

    // ---- accounts and transfers, shared by both banks ----

    /**
     * Carries out a transfer: checks it, takes the amount from the payer and, when the payee is an account
     * of this bank, gives it to the payee; records it either way. Gives {code, message}: "000000" done,
     * "EB0001" accepted (another bank's payee), or the refusal's code.
     */
    static synchronized String[] transfer(String bank, String bizNo, String payer, String payee, String payeeName,
            String amountText, String remark, boolean crossBank) throws SQLException {
        String[] result;
        BigDecimal amount = null;
        try {
            amount = new BigDecimal(amountText == null ? "" : amountText.trim());
        } catch (NumberFormatException e) {
            // refused below
        }
        if (payer.isEmpty() || payee.isEmpty())
            result = new String[] { "B2E0022", "值不能为空" };
        else if (amount == null || amount.signum() <= 0)
            result = new String[] { "B2E0030", "请输入有效金额" };
        else if (payer.equals(payee))
            result = new String[] { "B2E0029", "转入方账号不能等于转出方账号" };
        else if (balance(payer).compareTo(amount) < 0)
            result = new String[] { "B2E0042", "付款账户余额不足" };
        else {
            addBalance(payer, amount.negate());
            if (!crossBank)
                addBalance(payee, amount);
            result = crossBank ? new String[] { "EB0001", "银行已受理" } : new String[] { "000000", "交易成功" };
        }
        // A business number that is already recorded is neither refused nor checked in this stub,
        // so a repeated request moves the money again and adds a second row. A bank's server
        // refuses a repeated serial number.
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
                "insert into standin_bank_transfer (bank_,biz_no_,payer_,payee_,payee_name_,amount_,remark_,code_,message_,time_) values (?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, bank);
            ps.setString(2, bizNo == null || bizNo.isEmpty() ? UUID.randomUUID().toString() : bizNo);
            ps.setString(3, payer);
            ps.setString(4, payee);
            ps.setString(5, payeeName);
            ps.setBigDecimal(6, amount == null ? BigDecimal.ZERO : amount);
            ps.setString(7, remark);
            ps.setString(8, result[0]);
            ps.setString(9, result[1]);
            ps.setString(10, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.executeUpdate();
        }
        log.info("bank stand-in ({}): {} -> {} {} : {}", bank, payer, payee, amountText, result[1]);
        return result;
    }

    /** The account's balance; an account not seen before is opened with the opening balance. */
    static synchronized BigDecimal balance(String acNo) throws SQLException {
        try (Connection conn = connect()) {
            try (PreparedStatement ps = conn.prepareStatement("select balance_ from standin_bank_account where ac_no_=?")) {
                ps.setString(1, acNo);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return rs.getBigDecimal(1);
                }
            }
            BigDecimal opening = new BigDecimal(ServerConfig.getProperty("bank.standin.opening", "1000000"));
            try (PreparedStatement ps = conn.prepareStatement("insert into standin_bank_account (ac_no_,balance_) values (?,?)")) {
                ps.setString(1, acNo);
                ps.setBigDecimal(2, opening);
                ps.executeUpdate();
            }
            return opening;
        }
    }

    private static void addBalance(String acNo, BigDecimal amount) throws SQLException {
        balance(acNo);
        try (Connection conn = connect();
                PreparedStatement ps = conn.prepareStatement("update standin_bank_account set balance_=balance_+? where ac_no_=?")) {
            ps.setBigDecimal(1, amount);
            ps.setString(2, acNo);
            ps.executeUpdate();
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                ServerConfig.getProperty("db.url", MysqlServer.DEFAULT_URL),
                ServerConfig.getProperty("db.user", "root"), ServerConfig.getProperty("db.password", ""));
    }
}

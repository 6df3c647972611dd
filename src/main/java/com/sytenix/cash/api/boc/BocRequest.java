package com.sytenix.cash.api.boc;

import cn.cerc.db.core.Curl;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request to the boc bank: the XML message {@code bocb2e} with its head (terminal, request id, customer,
 * operator, transaction code, session token) and the transaction's fields, posted to the bank's host; the
 * answer carries status/rspcod and rspmsg, the token, and the transaction's own fields.
 */
public abstract class BocRequest {
    private static final Logger log = LoggerFactory.getLogger(BocRequest.class);
    private final String host;
    private final String termid;
    private final String trnid;
    private final String custid;
    private final String cusopr;
    private final String token;

    /** status/rspcod and status/rspmsg of an answer */
    public record Status(String rspcod, String rspmsg) {
    }

    /** An answer: its status, the session token (sign-in) and the transaction's own answer. */
    public record Response(Status status, String token, Object bizResponse) {
    }

    protected BocRequest(String host, String termid, String trnid, String custid, String cusopr, String token) {
        this.host = host;
        this.termid = termid;
        this.trnid = trnid;
        this.custid = custid;
        this.cusopr = cusopr;
        this.token = token;
    }

    /** The transaction code of the request (head/trncod). */
    protected abstract String trncod();

    /** The transaction's fields, in order. */
    protected abstract Map<String, String> fields();

    protected String toXml() {
        Document xml = DocumentHelper.createDocument();
        xml.setXMLEncoding("UTF-8");
        Element root = xml.addElement("bocb2e");
        Element head = root.addElement("head");
        head.addElement("termid").setText(value(termid));
        head.addElement("trnid").setText(value(trnid));
        head.addElement("custid").setText(value(custid));
        head.addElement("cusopr").setText(value(cusopr));
        head.addElement("trncod").setText(trncod());
        head.addElement("token").setText(value(token));
        Element rq = root.addElement("trans").addElement("trn-" + trncod() + "-rq");
        fields().forEach((key, value) -> rq.addElement(key).setText(value(value)));
        return xml.asXML();
    }

    /**
     * Posts the request; the fields of the answer's transaction are given to {@link #readBiz}. A reply that
     * can't be read gives status B999 with the reason.
     */
    protected Response send() {
        String request = toXml();
        log.info("中国银行请求: trncod={}, trnid={}", trncod(), trnid);
        try {
            String response = new Curl().doPost(host, request);
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = reader.read(new StringReader(response)).getRootElement();
            Element head = root.element("head");
            Element trans = root.element("trans");
            Element rs = trans == null || trans.elements().isEmpty() ? null : trans.elements().get(0);
            Element st = rs == null ? null : rs.element("status");
            if (st == null)
                return new Response(new Status(BocReturnCode.B999.name(), BocReturnCode.B999.getMessage()), null, null);
            Status status = new Status(st.elementText("rspcod"), st.elementText("rspmsg"));
            log.info("中国银行响应: trncod={}, rspcod={}", trncod(), status.rspcod());
            Map<String, String> items = new LinkedHashMap<>();
            for (Element item : rs.elements())
                if (item != st)
                    items.put(item.getName(), item.getText());
            return new Response(status, head == null ? null : head.elementText("token"), readBiz(status, items));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Response(new Status(BocReturnCode.B999.name(), e.getMessage()), null, null);
        }
    }

    /** The transaction's own answer built from its fields; none by default. */
    protected Object readBiz(Status status, Map<String, String> items) {
        return null;
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }
}

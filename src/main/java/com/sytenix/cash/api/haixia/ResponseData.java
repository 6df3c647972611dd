/*
 * Parses the bank's XML reply into a result code, a message and a flat map of the children of
 * Body/List/Map. It also keeps the raw text and the request serial number. decode fills the object
 * in place and returns it. CustomBank.doPost calls it once, and each command class then calls
 * setBizNo.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.Lang;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ResponseData {
    private static final Logger log = LoggerFactory.getLogger(ResponseData.class);
    private String resultCode;
    private String resultMessage;
    private Map<String, String> items = new HashMap<>();
    private String data;
    private String bizNo;

    public ResponseData() {
    }

    public ResponseData decode(String xmlData) throws DocumentException {
        // The raw text is stored first, so getData returns it even when parsing fails afterwards.
        this.data = xmlData;
        // 禁止 DOCTYPE，避免解析外部实体
        SAXReader reader = new SAXReader();
        try {
            // If the parser rejects this feature, decode fails with DocumentException, and doPost
            // turns that into the result message.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        Document xml = reader.read(new StringReader(xmlData));
        Element message = xml.getRootElement();
        // A root other than Message leaves resultCode null, sets a fixed message and keeps the
        // items empty.
        if (!"Message".equals(message.getName())) {
            this.resultMessage = Lang.as("数据格式不正确");
            log.warn("数据格式不正确");
            return this;
        }
        // Head, IBSReturnCode and IBSReturnMsg are read without null checks, so the reply must
        // contain all three.
        Element head = message.element("Head");
        Element IBSReturnCode = head.element("IBSReturnCode");
        this.resultCode = IBSReturnCode.getText();
        Element IBSReturnMsg = head.element("IBSReturnMsg");
        this.resultMessage = IBSReturnMsg.getText();

        Element body = message.element("Body");
        Element list = body.element("List");
        // A reply without List keeps the code and message but has no items; both are logged
        // instead.
        if (list == null) {
            log.warn(IBSReturnCode.getText());
            log.warn(IBSReturnMsg.getText());
            return this;
        }
        // Only the first Map and its direct children are read, and a repeated tag name keeps the
        // last value.
        Element map = list.element("Map");
        if (map != null) {
            for (Element element : map.elements())
                items.put(element.getName(), element.getText());
        }
        return this;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public String getItem(String key) {
        return items.get(key);
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getData() {
        return data;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }
}

/*
 * Holds one request to the bank and renders it as XML. The constructor fixes the command and a
 * serial number. Callers then add key/value items and, for the status query, the original date and
 * serial number. toString builds a Message whose Head holds the command code, the current
 * timestamp and the serial number, and whose Body holds the items under List/Map.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RequestData {
    private BankCommand command;
    private Datetime transferDate;
    private String bizNo;
    private String queryBizNo;
    private String prePassword;
    /**
     * The element order in the XML follows HashMap iteration, not the order of the put calls.
     */
    private Map<String, String> items = new HashMap<>();

    public RequestData(BankCommand command) {
        this.command = command;
        // The serial number joins, as text, the command code, the current milliseconds and
        // Utils.random(4), for example "B2EOneActBalQry" then "1658110767739" then the suffix.
        this.bizNo = command.getCode() + System.currentTimeMillis() + Utils.random(4);
    }

    public BankCommand getCommand() {
        return command;
    }

    @Override
    public String toString() {
        Document xml = DocumentHelper.createDocument();
        xml.setXMLEncoding("UTF-8");
        Element message = xml.addElement("Message");

        Element head = message.addElement("Head");
        head.addElement("TrsCode").setText(command.getCode());
        // The timestamp is taken on each call, so two renderings of one request differ here.
        head.addElement("ERPTrsTimestamp").setText(new Datetime().toString());
        head.addElement("ERPJnlNo").setText(bizNo);

        Element body = message.addElement("Body");
        // With no items, Body gets no List element at all.
        if (items.size() > 0) {
            Element list = body.addElement("List");
            Element map = list.addElement("Map");
            items.forEach((key, value) -> map.addElement(key).setText(value));
        }

        // Only the status query adds HisERPJnlNo and TrsDate directly under Body. A missing
        // transferDate throws here at rendering time, not when the request is built.
        if (command.equals(BankCommand.单笔交易状态查询)) {
            if (this.transferDate == null)
                throw new RuntimeException(Lang.as("交易日期不允许为空"));
            // 原银企直连ERP交易流水号
            body.addElement("HisERPJnlNo").setText(queryBizNo);
            // 原交易日期  yyyyMMdd
            body.addElement("TrsDate").setText(transferDate.format("yyyyMMdd"));
        }
        return xml.asXML();
    }

    /**
     * Returns this so that puts can be chained, and a repeated key replaces the earlier value.
     */
    public RequestData put(String key, String value) {
        items.put(key, value);
        return this;
    }

    /**
     * Returns null for a key never put, which is what doPost logs as the remark for a balance
     * query.
     */
    public String get(String key) {
        return items.get(key);
    }

    public Datetime getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(Datetime transferDate) {
        this.transferDate = transferDate;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public String getQueryBizNo() {
        return queryBizNo;
    }

    public void setQueryBizNo(String queryBizNo) {
        this.queryBizNo = queryBizNo;
    }

    public String getPrePassword() {
        return prePassword;
    }

    public void setPrePassword(String prePassword) {
        this.prePassword = prePassword;
    }
}

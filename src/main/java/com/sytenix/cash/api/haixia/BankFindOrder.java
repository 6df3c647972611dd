/*
 * Looks up the state of an earlier transaction by the serial number it was sent with. find builds
 * a 单笔交易状态查询 request that carries the original date and serial number, and posts it through
 * CustomBank.doPost.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据原交易流水号查询原交易信息
 */
public class BankFindOrder extends CustomBank {
    private static final Logger log = LoggerFactory.getLogger(BankFindOrder.class);

    public ResponseData find(String preHost, Datetime transferDate, String bizNo, String prePassword) {
        try {
            RequestData req = new RequestData(BankCommand.单笔交易状态查询);
            // The date is required, because RequestData.toString throws for this command when it
            // is null, and that exception is not caught here.
            req.setTransferDate(transferDate);
            req.setQueryBizNo(bizNo);
            req.setPrePassword(prePassword);
            ResponseData resp = this.doPost(preHost, req);
            // The reply is tagged with the fresh serial number of this query, while the looked-up
            // number stays in the request's queryBizNo.
            resp.setBizNo(req.getBizNo());
            return resp;
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static void main(String[] args) {
        BankFindOrder bank = new BankFindOrder();
        ResponseData resp = bank.find(ServerConfig.getProperty("bank.url", "http://127.0.0.1:8099/eweb/"), new Datetime("2022/07/18"),
                "B2ECrossBankTransfer16581107677392", "your-password");
        System.out.println(resp.getData());
    }
}

/*
 * Reads the balance of one account. getAmount sends a 余额查询 request with the account number and an
 * empty sub-account and currency, then parses the Balance item of the reply as a double. A missing
 * Balance and a value that does not parse both give 0, the same value as an empty account.
 */
package com.sytenix.cash.api.haixia;

import cn.cerc.db.core.ServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBankBalance extends CustomBank {
    private static final Logger log = LoggerFactory.getLogger(QueryBankBalance.class);

    public double getAmount(String preHost, String acc, String prePassword) {
        try {
            RequestData req = new RequestData(BankCommand.余额查询);
            req.put("AcNo", acc);
            req.put("SubAcSeq", "");
            req.put("Currency", "");
            req.setPrePassword(prePassword);
            ResponseData resp = this.doPost(preHost, req);
            resp.setBizNo(req.getBizNo());
            // Balance comes from Body/List/Map, and a reply without List, or one that failed to
            // parse, leaves the items empty.
            String balance = resp.getItems().get("Balance");
            if (balance == null) {
                log.error("Balance missing in bank reply");
                return 0D;
            }
            // Text such as "1234.56" parses; anything else throws NumberFormatException, which is
            // caught below.
            return Double.parseDouble(balance);
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
            return 0D;
        }
    }

    public static void main(String[] args) {
        QueryBankBalance bank = new QueryBankBalance();
        double amount = bank.getAmount(ServerConfig.getProperty("bank.url", "http://127.0.0.1:8099/eweb/"), "100000000000001", "");
        System.out.println(amount);
    }
}

/*
 * Builds and posts one quickship payment request: the setters fill an insertion-ordered map,
 * fields() puts insid ahead of them, and request() hands the result to BocRequest.send, which
 * wraps it in a trn-quickship-rq element. The token given to the constructor goes into the head
 * unchanged, and readBiz turns the answer into a QuickShipRs.
 */
package com.sytenix.cash.api.boc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 中国银行 快捷代付: pays one payee from the corp's account; the bank answers with the instruction id (insid)
 * it accepted and its status.
 */
public class QuickShip {

    /** The answer of a payment: the instruction id and its status. */
    public record QuickShipRs(String insid, BocRequest.Status status) {
    }

    public static class QuickShipRequest extends BocRequest {
        private final String insid;
        private final Map<String, String> items = new LinkedHashMap<>();

        /**
         * insid sits between cusopr and token here, while in the base constructor token follows
         * cusopr directly, so these two adjacent String arguments are easy to swap.
         */
        public QuickShipRequest(String host, String termid, String trnid, String custid, String cusopr, String insid,
                String token) {
            super(host, termid, trnid, custid, cusopr, token);
            this.insid = insid;
        }

        /**
         * A key set twice keeps its first position and takes the latest value; a field never set
         * is left out of the XML entirely, while one set to null is sent as an empty element.
         */
        private QuickShipRequest set(String key, String value) {
            items.put(key, value);
            return this;
        }

        /** 转出户名 */
        public QuickShipRequest setFrActnam(String value) {
            return set("fractnam", value);
        }

        /** 转出账户 */
        public QuickShipRequest setFrActacn(String value) {
            return set("fractacn", value);
        }

        /** 转入账户 */
        public QuickShipRequest setToactn(String value) {
            return set("toactn", value);
        }

        /** 转入户名 */
        public QuickShipRequest setToname(String value) {
            return set("toname", value);
        }

        /** 付款币种 */
        public QuickShipRequest setPydcur(String value) {
            return set("pydcur", value);
        }

        /** 付款金额 */
        public QuickShipRequest setPydamt(String value) {
            return set("pydamt", value);
        }

        /** 转入方证件类型 */
        public QuickShipRequest setToidtp(String value) {
            return set("toidtp", value);
        }

        /** 转入行名 */
        public QuickShipRequest setTobank(String value) {
            return set("tobank", value);
        }

        /** 收款人证件号 */
        public QuickShipRequest setToidet(String value) {
            return set("toidet", value);
        }

        /** 收款笔币种 */
        public QuickShipRequest setPybcur(String value) {
            return set("pybcur", value);
        }

        /** 收款笔数 */
        public QuickShipRequest setPybnum(String value) {
            return set("pybnum", value);
        }

        /** 收款笔总金额 */
        public QuickShipRequest setPybamt(String value) {
            return set("pybamt", value);
        }

        /** 卡类别: 7 a card of this bank, 6 of another bank */
        public QuickShipRequest setCrdtyp(String value) {
            return set("crdtyp", value);
        }

        /** 最终收款人信息 */
        public QuickShipRequest setFurinfo(String value) {
            return set("furinfo", value);
        }

        /** 交易明细 */
        public QuickShipRequest setUseinf(String value) {
            return set("useinf", value);
        }

        /** 转账日期 yyyyMMdd */
        public QuickShipRequest setTrfdate(String value) {
            return set("trfdate", value);
        }

        @Override
        protected String trncod() {
            return "quickship";
        }

        @Override
        protected Map<String, String> fields() {
            // insid is put first, so it always leads the trn-quickship-rq element; the other
            // fields follow in the order their setters were first called.
            Map<String, String> result = new LinkedHashMap<>();
            result.put("insid", insid);
            result.putAll(items);
            return result;
        }

        @Override
        protected Object readBiz(Status status, Map<String, String> fields) {
            // An answer without an insid element falls back to the request's own insid, while an
            // empty insid element yields an empty string; on the B999 paths of send this method is
            // not reached, so bizResponse is null there.
            return new QuickShipRs(fields.getOrDefault("insid", insid), status);
        }

        public Response request() {
            return send();
        }
    }
}

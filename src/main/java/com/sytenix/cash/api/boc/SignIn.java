/*
 * Posts a signin request whose head carries an empty token, since null goes to the base
 * constructor and is rendered as empty text; the session token comes back in the answer's head.
 */
package com.sytenix.cash.api.boc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 中国银行 签到: opens a session of the customer's operator; the answer's token goes with the later requests.
 */
public class SignIn {

    public static class SignInRequest extends BocRequest {
        private String password;

        public SignInRequest(String host, String termid, String trnid, String custid, String cusopr) {
            super(host, termid, trnid, custid, cusopr, null);
        }

        public SignInRequest setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        protected String trncod() {
            return "signin";
        }

        @Override
        protected Map<String, String> fields() {
            Map<String, String> items = new LinkedHashMap<>();
            // An unset password is still sent, as an empty password element.
            items.put("password", password);
            return items;
        }

        public Response request() {
            return send();
        }
    }
}

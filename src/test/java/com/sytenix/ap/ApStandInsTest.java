package com.sytenix.ap;

import static com.sytenix.TestServer.update;
import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.TestServer;
import com.sytenix.ap.services.TranAPLocker;
import com.sytenix.cash.api.haixia.QueryBankBalance;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.FinanceServices;
import standin.bank.BankStandIn;
import standin.billing.PaidMenus;

/**
 * AP jobs that reach outside servers, through their stand-ins: a payment slip paid through the bank API
 * (TAppTranAP.payAP) against the bank stand-in, which the code calls only for the account set 222003 on a
 * master server (setting server.master), with the paying account's bank API config entered on the bank
 * account page; the exchange rate of the optional currency menu, which billing answers unpaid.
 */
class ApStandInsTest {
    private static final String CORP = "222003";
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestServer.context();
        // the account set and its user are kept by the product's corp administration: entered as it would
        update("insert ignore into sys_corp(CorpNo_,ShortName_,Name_) values(?,'对接公司','银行对接有限公司')", CORP);
        update("insert ignore into sys_user(CorpNo_,Code_,Name_,Password_,SuperUser_,Enabled_) "
                + "values(?,'admin','系统管理员',SHA2('admin123',256),1,1)", CORP);
        client = TestServer.client();
        TestServer.signIn(client, CORP, "admin", "admin123");
    }

    @Test
    void paymentSlipPaidThroughTheBank() throws Exception {
        String bankUrl = "http://127.0.0.1:" + BankStandIn.start(0) + "/eweb/";
        String payer = "62" + Utils.getNumRandom(12);
        String payee = "62" + Utils.getNumRandom(12);
        // the paying account, with its bank API config as the bank page's config form sends it
        TestServer.post(client, "/forms/TFrmBankInfo.append", Map.of("opera", "append", "Name_", "海峡基本户",
                "Type_", "0", "AccountNo_", payer, "AccountName_", "银行对接有限公司", "ConfigClass_", "BankConfigImpl",
                "ConfigContent_", "{\"prefixHost\":\"" + bankUrl + "\",\"automatic\":\"true\",\"dealType\":\"2\"}"));
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,TaxRate_,Disable_,PayDays_,ApDay_,"
                + "SupAccountBank_,SupAccountNo_) values(?,?,'闽江物流','闽江物流',?,13,0,30,0,'海峡银行',?)", CORP, "S" + payee,
                "CNY", payee);
        Handle handle = new Handle(TestServer.session(CORP));
        DataSet slip = new DataSet();
        slip.head().copyValues(DataRow.of("TBNo_", "", "ObjCode_", "S" + payee, "ObjName_", "闽江物流", "BankName_", "海峡基本户",
                "Currency_", "CNY", "ExRate_", 1, "SupAccountBank_", "海峡银行", "SupAccountNo_", payee,
                "SupPayeeName_", "闽江物流"));
        slip.append().setValue("Subject_", "运费").setValue("Amount_", 120).setValue("BillAmount_", 120)
                .setValue("BankNo_", payee);
        ServiceSign saved = FinanceServices.TAppTranAP.save.callLocal(handle, slip);
        assertTrue(saved.isOk(), saved.message());
        String apNo = saved.dataOut().head().getString("TBNo_");
        new TranAPLocker(CORP, apNo).unlock(); // a lock left by another database's slip of that number

        String before = System.setProperty("server.master", "true");
        try {
            String page = TestServer.post(client, "/forms/TFrmPaidAP.payAP", Map.of("tbNo", apNo, "password", "pw",
                    "bankName", "海峡基本户")).body();
            assertTrue(page.contains(apNo + " 付款申请提交成功"), page);
        } finally {
            System.setProperty("server.master", before == null ? "false" : before);
        }
        // the bank kept the transfer and the balances; the slip line keeps the bank's number and state
        double opening = Double.parseDouble(ServerConfig.getProperty("bank.standin.opening", "1000000"));
        assertEquals(opening - 120, new QueryBankBalance().getAmount(bankUrl, payer, "pw"));
        assertEquals("120.00", value("select balance_ - ? from standin_bank_account where ac_no_=?", opening, payee));
        String bizNo = value("select biz_no_ from standin_bank_transfer where payer_=? and payee_=? and amount_=120",
                payer, payee);
        assertEquals(bizNo, value("select BankTradeNo_ from APCashB where CorpNo_=? and TBNo_=?", CORP, apNo));
        assertEquals("2", value("select TradeStatus_ from APCashB where CorpNo_=? and TBNo_=?", CORP, apNo), "交易成功");
    }

    @Test
    void exchangeRateOnlyWithTheCurrencyMenuBought() throws Exception {
        HttpClient admin = TestServer.signedIn();
        String sup = "S" + Utils.getNumRandom(8);
        update("insert into supinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,Disable_) values(?,?,'远洋','远洋贸易','CNY',0)",
                TestServer.CORP_NO, sup);
        String currency = "U" + Utils.getNumRandom(6);
        update("insert into currencyh(CorpNo_,Code_,Name_,NewRate_) values(?,?,'美元',7.1)", TestServer.CORP_NO, currency);
        String path = "/forms/FrmAPCashApply.getAppendData?currency=" + currency + "&supCode=" + sup;
        String unpaid = TestServer.get(admin, path).body();
        assertTrue(unpaid.contains("\"result\":true") && !unpaid.contains("ExRate_"), unpaid);
        PaidMenus.setPaid(true); // test code only: the corp has bought the menu
        try {
            String paid = TestServer.get(admin, path).body();
            assertTrue(paid.contains("\"ExRate_\":7.1"), paid);
        } finally {
            PaidMenus.setPaid(false);
        }
    }
}

package com.sytenix.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.accounting.config.BankConfig;
import com.sytenix.cash.api.boc.BocReturnCode;
import com.sytenix.cash.api.boc.QuickShip;
import com.sytenix.cash.api.boc.SignIn;
import com.sytenix.cash.api.haixia.BankTransfer1;
import com.sytenix.cash.api.haixia.BankTransfer2;
import com.sytenix.cash.api.haixia.ResponseData;
import com.sytenix.cash.api.haixia.ReturnCodeEnum;
import com.sytenix.cash.entity.Apcashb;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.my.other.sms.NotifyHistory;
import site.diteng.common.my.other.sms.NotifyVerifyCode;

@Component
@Scope("prototype")
@LastModified(main= "张三", name="张三", date="2024-04-29")
public class TAppTranAP extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private ISystemTable systemTable;

    @Description("发送验证码（用于付款单付款）")
    @DataValidate(value = "phone", message = "手机号码不允许为空")
    public DataSet sendVerifyCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        String phone = Utils.safeString(headIn.getString("phone"));

        // 验证码有效时间
        // 生成验证码并设置到Redis缓存中
        String verifyCode;
        // The code is stored per phone for 300 seconds. While it exists a new request is refused,
        // even if the earlier SMS failed to send.
        try (Jedis redis = JedisFactory.getJedis()) {
            Integer keyTimeout = 300;
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, phone);
            String value = redis.get(key);
            if (!Utils.isEmpty(value)) {
                log.info("{} buff verifyCode exists", phone);
                throw new DataValidateException(Lang.as("验证码5分钟内有效，请检查您的手机短信。"));
            } else {
                verifyCode = Utils.getNumRandom(6); // 生成随机的6位数验证码
                log.info("{} new verifyCode generated", phone);
                redis.setex(key, keyTimeout, verifyCode);
            }
        }

        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode); // 创建短信验证码通知对象
        if (obj.send(systemTable.getManageBook(), phone)) {
            // 记录发送日志
            NotifyHistory.append(handle, handle.getUserCode(), phone, obj.getTemplateText());
        } else {
            throw new DataValidateException(String.format(Lang.as("验证码发送失败：%s"), obj.getMessage()));
        }

        phone = Utils.confused(phone, 3, 4); // 隐私保护
        String message = String.format(Lang.as("已将验证码发送至手机 %s"), phone);
        // Only development servers echo the code in the reply, since there the SMS may not be
        // received.
        if (serverConfig.isServerDevelop()) { // 测试环境直接返回验证码
            message = String.format(Lang.as("%s（测试版本，验证码：%s）"), message, verifyCode);
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Message_", message);
        return dataOut.setState(1);
    }

    // 付款申请，校验验证码是否正确
    private void checkVerifyCode(String secretMobile, String verifyCode) throws DataValidateException {
        // The key must be built from the same phone text used in sendVerifyCode. A wrong code
        // leaves the key in place so the user can retry until it expires.
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, secretMobile);
            String buffVerify = redis.get(key);
            DataValidateException.stopRun(Lang.as("您的验证码已过期，请重新获取！"), Utils.isEmpty(buffVerify));
            DataValidateException.stopRun(Lang.as("您的验证码输入错误，请重新输入！"), !verifyCode.equals(buffVerify));
            // Deleting after a match makes each code single-use.
            redis.del(key);
        }
    }

    /**
     * 执行付款
     *
     * @param tbNo        付款单编号
     * @param prePassword 密钥
     * @return 执行结果
     * @throws DataValidateException    数据验证异常
     * @throws WorkingException         工作异常
     * @throws TBNoNotFindException     NO号未找到异常
     * @throws ServiceExecuteException  服务执行异常
     * @throws CorpNotFindException 公司未找到异常
     */
    private boolean bankPay(String tbNo, String prePassword, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException, WorkingException, TBNoNotFindException, ServiceExecuteException, CorpNotFindException {
        String paymentBank = cdsTranH.getString("BankName_");
        BankInfoEntity entity = EntityOne
                .open(this, BankInfoEntity.class,
                        (SqlWhere where) -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format(Lang.as("%s 付款银行信息不存在"), paymentBank)));

        BankConfigInfoEntity config = EntityOne
                .open(this, BankConfigInfoEntity.class,
                        (SqlWhere where) -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format(Lang.as("%s 付款银行信息配置不存在"), paymentBank))
                );
        // The target type comes from the bean named in the config. Parse errors and a class that
        // is not a BankConfig both end in the same "not correct" error.
        Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class).getClass();
        BankConfig bankConfig = null;
        try {
            bankConfig = (BankConfig) JsonTool.fromJson(config.getConfigContent_(), configClass);
        } catch (Exception e) {
            throw new DataValidateException(String.format(Lang.as("%s 付款银行信息配置不正确"), paymentBank));
        }

        // Payment needs both automatic mode and a configured deal type.
        if (!(bankConfig.isAutomatic() && bankConfig.getDealType() != BankInfoEntity.DealType.未配置)) {
            throw new DataValidateException(String.format(Lang.as("%s 不是对接银行或未配置对接信息，请手工处理转账"), paymentBank));
        }

        // 检查是否已经有交易发出
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            int it = cdsTranB.getInt("It_");
            // TradeStatus_ holds the ordinal of Apcashb.TradeStatus, so reordering that enum
            // changes what every stored row means. Any line still in 受理中 or already 交易成功 blocks a
            // second payment of this bill; failed lines do not.
            if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 银行交易受理中，不允许再次发起付款申请"), it));
            } else if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 银行交易已成功，不允许再次发起付款申请"), it));
            }
        }

        // 仅指定帐套且为当前帐套时才继续自动转账
        boolean isZy = "222003".equals(cdsTranH.getString("CorpNo_")) && (cdsTranH.getString("CorpNo_").equals(getCorpNo()));
        // For any other account set this returns true without calling a bank, so the caller sees
        // success with no transfer made.
        if (!isZy) {
            return true;
        }

        // 计算单头付款金额
        double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);

        // 计算单身冲账金额汇总
        double totalBillAmount = cdsTranB.records().stream()
                .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
        totalBillAmount = Utils.roundTo(totalBillAmount, -2);

        // 判断实付与输入金额：
        if (totalBillAmount != totalAmount) {
            throw new DataValidateException(String.format(Lang.as("单身冲账金额汇总 %s 与单头付款金额不一致 %s"), totalBillAmount, totalAmount));
        }
        // 判断是否具备转账条件
        if (totalAmount <= 0) {
            throw new DataValidateException(String.format(Lang.as("%s 付款单转账金额必须为正数"), tbNo));
        }

        // Distinct non-empty body card numbers; repeats of one card collapse, and blank cards are
        // ignored. If every card is blank the set is empty and the check at 207 rejects the bill.
        Set<String> bodyBanks = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String bankCard = cdsTranB.getString("BankNo_");
            if (!Utils.isEmpty(bankCard)) {
                bodyBanks.add(bankCard);
            }
        }
        if (bodyBanks.size() > 1) {
            throw new DataValidateException(Lang.as("付款单身出现多张银行卡，不允许多卡同时发起转账"));
        }

        String bankCard = cdsTranH.getString("SupAccountNo_"); // 收款银行账号
        if (Utils.isEmpty(bankCard)) {
            throw new DataValidateException(Lang.as("供应商银行卡号 不允许为空"));
        }
        if (!bodyBanks.stream().anyMatch(item -> item.equals(bankCard))) {
            throw new DataValidateException(Lang.as("单身、单头银行卡号不一致，不满足转账支付条件"));
        }

        // 收款银行
        String bankName = cdsTranH.getString("SupAccountBank_");
        if (Utils.isEmpty(bankName)) {
            throw new DataValidateException(Lang.as("供应商开户银行 不允许为空"));
        }

        // 银行卡户名
        String bankUser = cdsTranH.getString("SupPayeeName_");
        if (Utils.isEmpty(bankUser)) {
            throw new DataValidateException(Lang.as("供应商银行户名 不允许为空"));
        }

        // 银行接口是正式服务接口，测试环境不会进入此通道进行调用，杜绝调用错误！
        if (!serverConfig.isServerMaster()) {
            log.warn("非正式环境不允许调用银行接口");
            dataOut().setMessage(Lang.as("非正式环境不允许调用银行接口"));
            return false;
        }

        // 根据不同的银行进行转账处理
        switch (bankConfig.getDealType()) {
            case 海峡银行:
                ResponseData transfer;
                // The same-bank transfer is chosen only when the supplier bank name equals the
                // Lang.as text exactly.
                if (Lang.as("海峡银行").equals(bankName)) {
                    transfer = new BankTransfer1(entity.getAccountNo_(), entity.getAccountName_(), bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo, prePassword);
                    String bizNo = transfer.getBizNo();
                    Datetime time = new Datetime();
                    String msg = (String) transfer.getItems().get("ReturnMsg");
                    // Only body rows with this bill and this card are updated, so rows with a
                    // blank BankNo_ keep their old trade fields.
                    EntityMany.open(this, Apcashb.class, (SqlWhere where) -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll((item) -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                    });
                } else {
                    transfer = new BankTransfer2(entity.getAccountNo_(), entity.getAccountName_(), bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo, prePassword);
                    String bizNo = transfer.getBizNo();
                    Datetime time = new Datetime();
                    String msg = (String) transfer.getItems().get("ReturnMsg");
                    EntityMany.open(this, Apcashb.class, (SqlWhere where) -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll((item) -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                        // Only the other-bank path sets 待处理 here; both paths then get their final
                        // status from the return code below.
                        item.setTradeStatus_(Apcashb.TradeStatus.待处理.ordinal());
                    });
                }

                // 交易成功 and 交易成功1 mark success, 银行已受理 marks 受理中 (which blocks retries through the
                // check above), and any other code marks failure, which allows a retry.
                ReturnCodeEnum returnCode = ReturnCodeEnum.getEnum((String) transfer.getItems().get("ReturnCode"));
                switch (returnCode) {
                    case 交易成功, 交易成功1:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.交易成功.ordinal()));
                        break;
                    case 银行已受理:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal()));
                        break;
                    default:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll((item) -> item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal()));
                }
                log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount, returnCode.name());
                break;
            case 中国银行:
            	// 判断是否需要登录?
            	String key = String.join(":", "boc", bankConfig.getTerminateId(), bankConfig.getCustomerId(), bankConfig.getOperatorId());
            	String token;
            	try(Jedis redis = JedisFactory.getJedis()) {
            		token = redis.get(key);
            	}
            	if(Utils.isEmpty(token)) {
            		// Each bank request carries a new random 10-digit number.
            		var signInRequest = new SignIn.SignInRequest(bankConfig.getPrefixHost(), bankConfig.getTerminateId(), Utils.getNumRandom(10), 
            					bankConfig.getCustomerId(), bankConfig.getOperatorId());
            		signInRequest.setPassword(prePassword);
            		var response = signInRequest.request();
            		if(response.status().rspcod().equals(BocReturnCode.B001.name())) {
            			token = response.token();
            			try(Jedis redis = JedisFactory.getJedis()) {
            				redis.setex(key, 780, token);
                    	}
            		}
            	}
            	// 发起转帐交易
            	String insid = String.join("", this.getCorpNo(), tbNo);
            	if(insid.length() > 32) {
            		insid = insid.substring(0, 32);
            	}       	
            	var ship = new QuickShip.QuickShipRequest(bankConfig.getPrefixHost(), bankConfig.getTerminateId(), Utils.getNumRandom(10), 
            					bankConfig.getCustomerId(), bankConfig.getOperatorId(), insid, token);
            	ship.setFrActnam(entity.getAccountName_()) // 转出户名
            		.setFrActacn(entity.getAccountNo_()); // 转出账户
            	String idNum = "";
            	
            	// 检查是否呈链数据
            	OurInfoEntity ourinfo = ourInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
            	// Only account sets whose Original_ is FPL can pay through this bank; all others
            	// get the error at 371.
            	if(ourinfo.getOriginal_().ordinal() == Original.FPL.ordinal()) {
            		MysqlQuery query = new MysqlQuery(this);
            		query.add("select * from %s", "p_payee_register");
                	query.addWhere()
                		.eq("payee_name_", bankUser)
                		.eq("bank_card_", bankCard)
                	.build();
                	query.open();
                	if(query.eof()) {
                		throw new DataValidateException(String.format(Lang.as("未查找到 %s 的身份证号"), bankUser));
                	}
            		// The payee's ID number comes from the first p_payee_register row matching
            		// both name and card; no row or an empty value stops the payment.
            		idNum = query.getString("identity_card_");
            		if(Utils.isEmpty(idNum)) {
            			throw new DataValidateException(String.format(Lang.as("未查找到 %s 的身份证号"), bankUser));
            		}
        			ship.setToactn(bankCard) // 转入账户 :收款人银行卡号
                	.setToname(bankUser) // 转入户名 :收款人姓名
                	.setPydcur("CNY") // 付款币种 :CNY
                	.setPydamt(String.valueOf(totalAmount)) // 付款金额 :单位元
                	.setToidtp("01") // 转入方证件类型
                	.setTobank(bankName) // 转入行名
                	.setToidet(idNum);// 收款人证件号
        			ship.setPybcur("CNY") // 收款笔币种 :CNY
                	.setPybnum("1") // 收款笔数 :统一报1笔
                	.setPybamt(String.valueOf(totalAmount)); // 收款笔总金额 :单位元
                	// The card type depends only on whether the supplier bank name contains the
                	// Lang.as text for 中国银行.
                	if(bankName.contains(Lang.as("中国银行"))) {
                		ship.setCrdtyp("7"); // 卡类别
                	} else {
                		ship.setCrdtyp("6");
                	}
        			
                	ship.setFurinfo("EH") // 最终收款人信息
                	.setUseinf(String.join(" ", Lang.as("运费"), tbNo)); // 交易明细
                	// The transfer date is the server's current date.
                	ship.setTrfdate(new FastDate().format("yyyyMMdd")); // 转账日期 :yyyyMMdd
                	
                	var response = ship.request();
                	var rs = (QuickShip.QuickShipRs)response.bizResponse();
                	// Only a non-null business response with status B001 counts as accepted; the
                	// rows then store the bank's insid and move to 受理中.
                	if(rs != null && response.status().rspcod().equals(BocReturnCode.B001.name())) {
                		EntityMany.open(this,Apcashb.class, where -> {
    	            		where.eq("TBNo_", tbNo)
    	            			.eq("BankNo_", bankCard);
    	            	}).updateAll(item -> {
    	            		item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
    	            		item.setBankTradeNo_(rs.insid());
    	            		item.setTradeTime_(new Datetime());
    	            		item.setTradeInfo_(rs.status().rspmsg());
    	            	});
                	} else {
                		EntityMany.open(this,Apcashb.class, where -> {
    	            		where.eq("TBNo_", tbNo)
    	            			.eq("BankNo_", bankCard);
                		}).updateAll(item -> {
                			item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                			item.setTradeTime_(new Datetime());
    	            		item.setTradeInfo_(response.status().rspmsg());
                		});
                	}
                	log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount, response.status().rspmsg());
            	} else {
            		throw new DataValidateException(Lang.as("目前仅支持呈链"));
            	}
        }
        // true only means the request was made; the bank outcome is recorded in the Apcashb rows.
        return true;
    }
}

/*
 * Manages monthly customer receivable statements held in t_cus_ar_bill, where one month and
 * customer can have several rows, each tagged with a child corp. search lists per-customer totals,
 * and sendBill notifies group customers and stamps send dates. download and downloadBCDetails
 * build the statement header and its detail ledger, replyMessage records replies and signatures,
 * and decisive clears them. Every method computes the receivable total as init + out - in, rounded
 * to two decimals. reply_msg_ is stored as "message;timestamp" by replyMessage and split apart
 * again when read. downloadBCDetails runs getCusARDetail locally for its own corp, or remotely for
 * child corps.
 */
package com.sytenix.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.core.UrlRecord;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.TranARWorkFlowUser;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.CusARBillEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

// 应收对帐单
@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-01")
public class SvrCusARBill implements IService {
    /**
     * Supplies corp short names for the notification text and for the CorpName_ columns.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns user codes, such as salespeople and reviewers, into display names.
     */
    @Autowired
    private UserList userList;

    // 查找
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ym_,cus_code_,send_date_,create_time_,reply_status_,reply_msg_,reply_type_,sign_,");
        query.add("sum(init_amount_) as init_amount_,sum(in_amount_) as in_amount_,sum(out_amount_) as out_amount_,");
        query.add("sum(expire_amount_) as expire_amount_,sum(not_expire_amount_) as not_expire_amount_,reply_amount_,");
        query.add("business_sign_,review_user_,acc_sign_,remark_,remark2_,remark3_,create_user_");
        query.add("from %s", "t_cus_ar_bill");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // Each filter is added only when its key has a value, so an empty headIn lists every bill
        // row of the current corp.
        if (headIn.hasValue("ym_"))
            where.eq("ym_", headIn.getString("ym_"));
        if (headIn.hasValue("cus_code_"))
            where.eq("cus_code_", headIn.getString("cus_code_"));
        if (headIn.hasValue("isReply_"))
            where.eq("reply_status_", headIn.getInt("isReply_"));
        if (headIn.hasValue("isSend_"))
            where.isNull("send_date_", !headIn.getBoolean("isSend_"));
        if (headIn.hasValue("reply_type_"))
            where.eq("reply_type_", headIn.getInt("reply_type_"));
        where.build();
        // Grouping by customer alone means each sum covers every matching row for that customer,
        // including several months when ym_ is not given.
        query.add("group by cus_code_");
        if (headIn.hasValue("total_amount_")) {
            if (Utils.isNotNumeric(headIn.getString("total_amount_")))
                throw new DataValidateException(Lang.as("合计应收请输入数字"));
            // Keeps only customers whose absolute total meets the threshold; for example, init 100
            // + out 50 - in 30 = 120 passes a total_amount_ of 100.
            query.add("having abs(sum(init_amount_)+sum(out_amount_)-sum(in_amount_))>=%s", headIn.getDouble("total_amount_"));
        }
        DataSet data = query.openReadonly();
        // 缓存所有 CusCode
        Set<String> cusCodes = data.records().stream().map(item -> item.getString("cus_code_")).collect(Collectors.toSet());
        // When no customer matched, an empty successful DataSet is returned before the customer
        // and user lookups run.
        if (Utils.isEmpty(cusCodes)) {
            return new DataSet().setOk();
        }
        // 读取所有客户资料
        BatchCache<CusInfoEntity> cusMap = EntityQuery.findBatch(handle, CusInfoEntity.class);
        DataSet userData = CspServer.target(ApiUserInfo.class).listUsers(handle, new DataSet());
        Set<String> code = null;
        // code ends up holding the requested SalesCode_ only when a listed user has that Code_; if
        // none does, the set is empty and no sales filter is applied below.
        if (headIn.hasValue("SalesCode_")) {
            // 先根据业务员代码查所有用户代码
            code = userData.records().stream().filter(item -> item.getString("Code_").equals(headIn.getString("SalesCode_")))
                    .map(item -> item.getString("Code_")).collect(Collectors.toSet());
        }
        DataSet dataOut = new DataSet();
        // At most 500 rows are returned unless MaxRecord_ is given.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500;
        while (data.fetch()) {
            String cusCode = data.getString("cus_code_");
            // 取得客户业务员代码
            String salesCode = cusMap.getOrDefault(CusInfoEntity::getSalesCode_, cusCode);
            // The sales filter runs before the size check, so skipped customers do not count
            // toward maxRecord.
            if (code != null && !Utils.isEmpty(code) && !code.contains(salesCode))
                continue;
            if (dataOut.size() >= maxRecord)
                break;
            dataOut.append();
            dataOut.copyRecord(data.current());
            // The numeric reply type is replaced by its enum constant name for display.
            if (dataOut.current().hasValue("reply_type_"))
                dataOut.setValue("reply_type_", dataOut.getEnum("reply_type_", CusARBillEntity.ReplyTypeEnum.class).name());
            dataOut.setValue("SalesCode_", salesCode);
            // 获取客户简称
            dataOut.setValue("ShortName_", cusMap.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            // 获取业务员名称
            dataOut.setValue("SalesName_", userList.getName(salesCode));
            // 处理主管审核
            dataOut.setValue("review_name_", userList.getName(dataOut.getString("review_user_")));
            // 计算合计应收
            dataOut.setValue("total_amount_", Utils.roundTo(dataOut.getDouble("init_amount_") + dataOut.getDouble("out_amount_") - dataOut.getDouble("in_amount_"), -2));
            // 计算回签相差金额
            dataOut.setValue("diff_amount_", Utils.roundTo(dataOut.getDouble("reply_amount_") - dataOut.getDouble("total_amount_"), -2));
            // 若回签金额为 0，不展示
            dataOut.setValue("reply_amount_", dataOut.getDouble("reply_amount_") == 0 ? "" : dataOut.getString("reply_amount_"));
            // 拆分对账信息和日期
            String msg = dataOut.getString("reply_msg_");
            if (!Utils.isEmpty(msg)) {
                // Because split drops trailing empty parts, "text;" yields one element, while ";T"
                // yields "" and "T".
                String[] arr = msg.split(";");
                // An empty message part leaves only the timestamp, so ";T" is shown as "T".
                if (Utils.isEmpty(arr[0])) {
                    dataOut.setValue("reply_msg_", arr.length > 1 ? arr[1] : "");
                    continue;
                }
                // 将对账信息用换行拼在一起
                dataOut.setValue("reply_msg_", msg.replace(";", "<br/>"));
            }
        }
        return dataOut.setOk();
    }

    // 发送对账单
    public boolean sendBill(IHandle handle, DataRow headIn) throws UserNotFindException {
        // An empty YM_ marks a scheduled run that targets the previous month.
        String ym = headIn.getString("YM_");
        boolean isTask = false;

        if (Utils.isEmpty(ym)) {
            ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
            isTask = true;
        }
        String yearMonth = ym;
        EntityMany<CusARBillEntity> entityMany;
        // A scheduled run takes that month's rows with no reply type, whatever their send date. A
        // manual run takes unsent rows, optionally limited to a comma-separated list of customer
        // codes.
        if (isTask)
            entityMany = EntityMany.open(handle, CusARBillEntity.class,
                    where -> where.eq("ym_", yearMonth).eq("reply_type_", null));
        else
            entityMany = EntityMany.open(handle, CusARBillEntity.class,
                    where -> {
                        where.eq("ym_", yearMonth).AND().eq("send_date_", "").or().eq("send_date_", null);
                        if (headIn.hasValue("cus_code_"))
                            where.in("cus_code_", Arrays.asList(headIn.getString("cus_code_").split(",")));
                    });
        // 判断是否有数据
        if (entityMany.isEmpty())
            return true;

        // 获取客户对应的集团
        MysqlQuery dsCus = new MysqlQuery(handle);
        // Loads only enabled customers with SalesMode_ 0 and a non-empty VineCorp_, because only
        // these receive a notification.
        dsCus.add("select Code_,VineCorp_ from %s", "cusinfo");
        dsCus.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", 0) // 启用
                .eq("SalesMode_", 0)
                .neq("VineCorp_", null).neq("VineCorp_", "") // 有集团
                .build();
        dsCus.openReadonly();

        String corpName = ourInfoList.getName(handle.getCorpNo());
        // Remembers which customers were already notified in this run.
        Set<String> cusSet = new HashSet<>();
        // 循环发送数据
        for (CusARBillEntity entity : entityMany) {
            // A customer with several child-corp rows gets one message; the remaining rows only
            // receive a send date.
            if (cusSet.contains(entity.getCus_code_())) {
                entity.setSend_date_(new Datetime());
                entityMany.post(entity);
                continue;
            }

            // Rows whose customer is not in dsCus get neither a message nor a send date, so they
            // stay unsent.
            if (dsCus.locate("Code_", entity.getCus_code_())) {
                cusSet.add(entity.getCus_code_());
                // 获取客户对应的集团和负责人
                String code = UserTool.getFirstUserCode(handle, dsCus.getString("VineCorp_"), true);
                // The link carries corpNo, ym and cusCode so the recipient opens this exact
                // statement.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmARCashApplyDetail");
                url.putParam("corpNo", handle.getCorpNo());
                url.putParam("ym", String.valueOf(entity.getYm_()));
                url.putParam("cusCode", entity.getCus_code_());

                // 发送对账单通知
                String site = String.format("<a href='%s'>%s</a>", url.getUrl(), Lang.as("点此查看并回复"));
                String msg = String.format(Lang.as("您的上游 %s 给您发来了 %s 的对账单，请及时确认并进行回复！%s%s"), corpName, entity.getYm_(), "<br/>", site);
                new MVDefaultSender(code, Lang.as("应收账款对账单"), msg).send(handle);
                // The send date is written only after the message has been sent.
                entity.setSend_date_(new Datetime());
                entityMany.post(entity);
            }
        }
        // Returns true whenever it completes, including when no rows matched.
        return true;
    }

    // 下载对账单
    @DataValidates({@DataValidate(value = "ym_", name = "对账年月"), @DataValidate(value = "cus_code_", name = "客户代码")})
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        // Loads every child-corp row for the month and customer, and fails when there is none.
        DataSet cdsTmp = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("找不到该数据！")))
                .dataSet()
                .disableStorage();
        // 带出所有列字段
        cdsTmp.head().copyValues(cdsTmp.current());

        // 获取客户对应的简称和业务员名称
        Optional<CusInfoEntity> cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
        // Falls back to the customer code as the name when no customer record exists.
        String cusName = cusCode;
        String salesName = "";
        if (!cusInfo.isEmpty()) {
            CusInfoEntity cusInfoEntity = cusInfo.get();
            cusName = cusInfoEntity.getShortName_();
            salesName = userList.getName(cusInfoEntity.getSalesCode_());

            // 处理客户的主管审核
            String entrustCode = cusInfoEntity.getEntrustCode_();
            // When no reviewer is stored, the customer's entrust code supplies one from
            // entrust_cus_info as the sales code of its first row.
            if (Utils.isEmpty(cdsTmp.getString("review_user_")) && !Utils.isEmpty(entrustCode)) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select sales_code_ from %s", "entrust_cus_info");
                ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", entrustCode).build();
                ds.open();
                if (!ds.eof()) {
                    cdsTmp.head().setValue("review_user_", ds.getString("sales_code_"));
                }
            }
            // 设置主管名称
            if (!Utils.isEmpty(cdsTmp.head().getString("review_user_")))
                cdsTmp.head().setValue("review_name_", userList.getName(cdsTmp.head().getString("review_user_")));
        }
        cdsTmp.head().setValue("ShortName_", cusName).setValue("SalesName_", salesName);

        double totalAmount = 0;
        // Rewinds the cursor so the loop walks every row.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 设置集团简称
            cdsTmp.setValue("CorpName_", ourInfoList.getName(cdsTmp.getString("child_corp_no_")));
            // 设置合计应收金额
            cdsTmp.setValue("total_amount_", Utils.roundTo(cdsTmp.getDouble("init_amount_") + cdsTmp.getDouble("out_amount_") - cdsTmp.getDouble("in_amount_"), -2));
            // The grand total is the sum of the per-row totals; for example, 120 and 80.5 give
            // 200.5.
            totalAmount = totalAmount + cdsTmp.getDouble("total_amount_");
        }
        totalAmount = Utils.roundTo(totalAmount, -2);    // 合计应收金额

        // 回复金额：未签名则自动写入合计金额
        if (Utils.isEmpty(cdsTmp.getString("sign_")))
            cdsTmp.head().setValue("reply_amount_", totalAmount);
        cdsTmp.head().setValue("TotalAmount", totalAmount);
        // Rewinds so reply_msg_ is read from the first row.
        cdsTmp.first();
        // 对账回复和日期拆分
        if (!Utils.isEmpty(cdsTmp.getString("reply_msg_"))) {
            // Splits the "message;timestamp" value written by replyMessage; for example, "ok;T"
            // gives reply_msg_ "ok" and reply_date_ "T".
            String[] arr = cdsTmp.getString("reply_msg_").split(";");
            cdsTmp.head().setValue("reply_msg_", arr[0]);
            cdsTmp.head().setValue("reply_date_", arr.length > 1 ? arr[1] : "");
        }
        return cdsTmp.setOk();
    }

    // 下载对账明细
    @DataValidates({@DataValidate(value = "ym_", name = "对账年月"), @DataValidate(value = "cus_code_", name = "客户代码")})
    public DataSet downloadBCDetails(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        // The month bounds of ym limit the detail lines fetched for each corp.
        String beginDate = new Datetime(ym).toMonthBof().getDate();
        String endDate = new Datetime(ym).toMonthEof().getDate();
        EntityMany<CusARBillEntity> entityMany = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(Lang.as("找不到该数据！")));

        DataSet dataOut = new DataSet();
        // 统一应收
        double initAmount = entityMany.stream().mapToDouble(item -> item.getInit_amount_()).sum();
        dataOut.append();
        dataOut.setValue("TBDate_", "");
        dataOut.setValue("SrcNo_", String.format(Lang.as("历史统一应收，%s前："), ym));
        dataOut.setValue("Amount_", initAmount);

        // Each row adds that corp's detail lines followed by a subtotal line.
        for (CusARBillEntity entity : entityMany) {
            DataSet ds;
            // 判断是否是本集团
            if (handle.getCorpNo().equals(entity.getChild_corp_no_())) {
                ds = FinanceServices.SvrCusARBill.getCusARDetail.callLocal(handle, DataRow.of("CusCode_", cusCode, "Date_From", beginDate, "Date_To", endDate)).dataOut();
                while (ds.fetch()) {
                    ds.setValue("CorpName_", ourInfoList.getName(handle.getCorpNo()));
                }
            } else {
                // 获取下属公司对应的客户代码
                MysqlQuery dsCon = new MysqlQuery(handle);
                dsCon.add("select net_cus_code_ from %s", "contrast_cus");
                dsCon.addWhere().eq("corp_no_", handle.getCorpNo())
                        .eq("net_corp_no_", entity.getChild_corp_no_())
                        .eq("cus_code_", cusCode)
                        .build();
                dsCon.openReadonly();
                // The remote call runs in the child corp's context through RemoteToken.
                ds = FinanceServices.SvrCusARBill.getCusARDetail.callRemote(new RemoteToken(handle, entity.getChild_corp_no_()), DataRow.of("CusCode_", dsCon.getString("net_cus_code_"), "Date_From", beginDate, "Date_To", endDate)).dataOut();
                while (ds.fetch()) {
                    ds.setValue("CorpName_", ourInfoList.getName(entity.getChild_corp_no_()));
                }
            }
            dataOut.appendDataSet(ds);

            // 计算当前集团的应收合计金额
            double total = ds.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            // Moves to the end so the subtotal row follows the lines just appended.
            dataOut.last();
            dataOut.append();
            dataOut.setValue("TBDate_", "");
            dataOut.setValue("SrcNo_", Lang.as("合计："));
            dataOut.setValue("Amount_", total);
        }
        return dataOut.setOk();
    }

    // 回复对账单
    @DataValidate(value = "reply_type_", name = "回复")
    public boolean replyMessage(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException, DataValidateException {
        // These checks run before anything is loaded or written.
        DataValidateException.stopRun(Lang.as("回复类别不能为空！"), !headIn.hasValue("reply_type_"));
        DataValidateException.stopRun(Lang.as("回签金额不能为空！"), !headIn.hasValue("reply_amount_"));
        DataValidateException.stopRun(Lang.as("回签金额必须是数字！"), !Utils.isNumeric(headIn.getString("reply_amount_")));
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        boolean isCus = headIn.getBoolean("IsCus");

        CusARBillEntity.ReplyTypeEnum type = headIn.getEnum("reply_type_", CusARBillEntity.ReplyTypeEnum.class);
        double amount = headIn.getDouble("reply_amount_");
        String msg = headIn.getString("reply_msg_");
        String sign = headIn.getString("Signature_");
        String businessSign = headIn.getString("Business_sign_");
        String accSign = headIn.getString("Acc_sign_");

        // 账款核对有误，对账出入说明必填
        DataValidateException.stopRun(Lang.as("账款核对有误，对账出入说明不能为空！"),
                type == CusARBillEntity.ReplyTypeEnum.本期账款核对有误 && Utils.isEmpty(msg));

        EntityMany<CusARBillEntity> entityMany = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到该数据！"))));

        // Uses the same total rule as download, so the amount the customer saw there passes the
        // check below.
        double totalAmount = Utils.roundTo(entityMany.stream().mapToDouble(item -> item.getInit_amount_() + item.getOut_amount_() - item.getIn_amount_()).sum(), -2);    // 合计应收金额
        // A reply of "本期账款核对正确" needs an amount exactly equal to the rounded total; 120 passes
        // against 120.00, while 119.99 fails.
        DataValidateException.stopRun(Lang.as("账款核对正确，回签金额应与合计应收金额需一致！"),
                type == CusARBillEntity.ReplyTypeEnum.本期账款核对正确 && (totalAmount != amount));

        // 手写签名 判断是否有业务代签
        DataValidateException.stopRun(Lang.as("手写签名失败 原因：已被业务代签！"),
                !Utils.isEmpty(sign) && !Utils.isEmpty(entityMany.get(0).getBusiness_sign_()));

        // A business signature needs its explanation in remark_.
        DataValidateException.stopRun(Lang.as("业务代签说明不允许为空！"),
                !Utils.isEmpty(businessSign) && Utils.isEmpty(headIn.getString("remark_")));

        // A reviewer needs its explanation in remark2_.
        DataValidateException.stopRun(Lang.as("主管审核说明不允许为空！"),
                !Utils.isEmpty(headIn.getString("review_user_")) && Utils.isEmpty(headIn.getString("remark2_")));

        // A finance sign-off is checked against the configured workflow user only when one is set;
        // otherwise anyone may sign it.
        if (!Utils.isEmpty(accSign)) {
            // 判断是否为本人或代理人签名
            String value = TranARWorkFlowUser.value(handle);
            if (!Utils.isEmpty(value)) {
                String proxyUser = WorkflowConfig.getProxyUser(handle, value);
                // The current user must equal the configured user or appear in that user's proxy
                // text.
                if (!value.equals(handle.getUserCode()) && !proxyUser.contains(handle.getUserCode())) {
                    throw new DataValidateException(Lang.as("财务复核签名需要财务人员进行，不允许其它人员进行签名"));
                }
            }
            // 判断是否填写说明
            if(Utils.isEmpty(headIn.getString("remark3_"))) {
                throw new DataValidateException(Lang.as("财务复核说明不允许为空！"));
            }
        }
        // Stores the message and the current time joined by ";", the format that search and
        // download split apart.
        String msg_date = String.format("%s;%s", msg, new Datetime());
        // All rows of the statement receive the same reply.
        entityMany.updateAll(item -> {
            // 更新回复说明及日期
            item.setReply_msg_(msg_date);
            // 更新回复信息
            item.setReply_type_(type);
            item.setReply_amount_(amount);
            // Status steps are applied in order, so the last given wins; a signature sent together
            // with accSign ends as "财务复核".
            if (!Utils.isEmpty(sign)){
                item.setSign_(sign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.已回复);
            }

            if (!Utils.isEmpty(businessSign)){
                item.setBusiness_sign_(businessSign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.业务代签);
            }

            if (!Utils.isEmpty(headIn.getString("review_user_"))){
                item.setReview_user_(headIn.getString("review_user_"));
                item.setRemark2_(headIn.getString("remark2_"));
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.主管审核);
            }

            if (!Utils.isEmpty(accSign)){
                item.setRemark3_(headIn.getString("remark3_"));
                item.setAcc_sign_(accSign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.财务复核);
            }

            // 非客户回复时才更新业务代签说明
            if (!isCus){
                item.setRemark_(headIn.getString("remark_"));
            }
        });

        // 客户更新回签时通知销售
        if (isCus) {
            String amount1 = String.format(Lang.as("金额：%s"), headIn.getString("reply_amount_"));
            String msg1 = String.format(Lang.as("对账出入说明：%s"), msg_date);
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select SalesCode_ from %s", "CusSales");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).build();
            mq.openReadonly();
            while (mq.fetch()) {
                String salesCode = mq.getString("SalesCode_");
                new MVDefaultSender(salesCode, Lang.as("客户对账单回复："), String.join(";<br/>", type.name(), amount1, msg1)).send(handle);
            }
        }
        // Returns true once the update and any notifications are done.
        return true;
    }

    // 清除回复信息
    @DataValidates({@DataValidate(value = "ym_", name = "对账年月"), @DataValidate(value = "cus_code_", name = "客户代码")})
    public boolean decisive(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        // Fails when the statement has no rows for the month and customer.
        EntityMany<CusARBillEntity> entityH = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到该数据！"))));

        // Resets sign, type, amount, business signature and message, and sets the status to "未回复".
        // Reviewer, finance fields and send date stay as they are.
        entityH.updateAll(item -> {
            item.setSign_("");
            item.setReply_type_(null);
            item.setReply_amount_(0.0);
            item.setBusiness_sign_("");
            item.setReply_status_(CusARBillEntity.ReplyStatusEnum.未回复);
            item.setReply_msg_("");
        });
        return true;
    }

    // 取得客户当月应收金额及未到期金额
    public DataSet getCusARAmount(IHandle handle, DataRow headIn) {
        // Returns the month's receivable figures for one customer, with the unexpired amount
        // placed in the head.
        String ym = headIn.getString("YM_");
        String objCode = headIn.getString("ObjCode_");

        MysqlQuery dsAR = new MysqlQuery(handle);
        // OutAmount is additions minus returns plus adjustments, and InAmount is the actual amount
        // received.
        dsAR.add(
                "select ObjCode_,AddAmount_-BackAmount_+AdjAmount_ as OutAmount,ActualAmount_ as InAmount," +
                        "EndAmount_");
        dsAR.add("from %s", "ARAPamount");
        dsAR.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("ObjCode_", objCode)
                .eq("TB_", TBType.AR.name())
                .build();
        dsAR.openReadonly();

        // 计算未到期金额
        MysqlQuery ds = new MysqlQuery(handle);
        // Unexpired means the unbilled remainder of effective receivable lines still waiting for
        // write-off that fall due on or after the month's last day.
        ds.add("select sum(b.Amount_-b.BillAmount_) as Amount from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", objCode)
                .gte("h.DueDate_", new Datetime(ym).toMonthEof().getDate())
                .eq("h.Status_", TBStatusEnum.已生效).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账)
                .build();
        ds.open();
        // The sum is placed in the head under Amount, next to the AR rows.
        dsAR.head().setValue("Amount", ds.getDouble("Amount"));
        return dsAR.setOk();
    }

    /**
     * Lists effective receivable lines for CusCode_ dated between Date_From and Date_To, in date
     * order. downloadBCDetails calls it locally or in a child corp.
     */
    public DataSet getCusARDetail(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,b.Amount_,b.SrcNo_ from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"))
                .eq("h.CusCode_", headIn.getString("CusCode_"))
                .eq("h.Status_", TBStatusEnum.已生效)
                .build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCusARBill.class);
    }
}

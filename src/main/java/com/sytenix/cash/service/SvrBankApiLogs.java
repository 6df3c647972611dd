/*
 * Records bank API calls as log rows keyed by biz_no_, storing the platform, query number, request
 * and response text, command, status, status description and remark taken from headIn.
 */
package com.sytenix.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.cash.entity.BankApiLogsEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrBankApiLogs implements IService {

    /**
     * Inserts a log row only when none exists for biz_no_. A repeated biz_no_ leaves the stored
     * row unchanged and still returns true. query_biz_no_ and remark_ are copied but are not among
     * the required fields.
     */
    @Description(value = "添加日志")
    @DataValidates({
            //这里的message是校验了然后报的错误 name是经过中文翻译后的数据栏位
            @DataValidate(value = "platform_", name = "平台"),
            @DataValidate(value = "biz_no_", name = "流水号"),
            @DataValidate(value = "request_", name = "请求报文"),
            @DataValidate(value = "response_", name = "响应报文"),
            @DataValidate(value = "command_", name = "操作"),
            @DataValidate(value = "status_", name = "响应状态"),
            @DataValidate(value = "status_desc_", name = "响应状态"),
    })
    public boolean append(IHandle handle, DataRow headIn) {
        EntityOne.open(handle, BankApiLogsEntity.class, headIn.getString("biz_no_"))
                .orElseInsert(item -> {
                    item.setPlatform_(headIn.getInt("platform_"));
                    item.setBiz_no_(headIn.getString("biz_no_"));
                    item.setQuery_biz_no_(headIn.getString("query_biz_no_"));
                    item.setRequest_(headIn.getString("request_"));
                    item.setResponse_(headIn.getString("response_"));
                    item.setCommand_(headIn.getString("command_"));
                    item.setStatus_(headIn.getString("status_"));
                    item.setStatus_desc_(headIn.getString("status_desc_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        return true;
    }


    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrBankApiLogs.class);
    }
}

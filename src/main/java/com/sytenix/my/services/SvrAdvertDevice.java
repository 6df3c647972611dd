/*
 * Manages display-board devices stored in s_advert_device, plus the link from each device to its
 * board content. Content records are read and updated through the SvrAdvertContent service. A
 * device that calls getPlayList while unknown registers itself as 未使用, bound to its session token,
 * and gets an empty list. After an operator sets it to 使用中 with an advert_no_ through modify,
 * later calls return that content body. updateBind ties a device to the current corp and a
 * long-lived authorize token, creating the content header and the device row when absent.
 * getDeviceBindToken reports whether a device's stored token still maps to a live user.
 */
package com.sytenix.my.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.AdvertContentHEntity;
import site.diteng.common.admin.entity.AdvertDeviceEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiAdvertDevice;
import site.diteng.csp.api.ApiCurrentUser;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;

/**
 * 管理屏设备
 */

@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2023-10-12")
public class SvrAdvertDevice implements IService, ApiAdvertDevice {

    /**
     * The three token states written to head field token_status_ by getDeviceBindToken; each
     * reply's message is the constant's name.
     */
    enum BindTokenStatus {
        看板设备未绑定Token,
        看板设备绑定Token有效,
        看板设备绑定Token失效
    }

    /**
     * Calls ServiceSign.buildSourceCode for this class; none of the service methods invoke it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrAdvertDevice.class);
    }

    @Description("查询看板设备列表")
    @Override
    public DataSet search(IHandle handle, DataRow dataIn) throws DataValidateException, ServiceExecuteException {
        // Lists the current corp's devices only, since corp_no_ is always in the where clause
        // while the other filters are optional.
        MysqlQuery query = new MysqlQuery(handle);

        query.add("select * from %s", "s_advert_device");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // location_ and device_name_ are matched with like using LinkOptionEnum.All, while status_
        // must match exactly.
        if (dataIn.hasValue("location_")) {
            where.like("location_", dataIn.getString("location_"), SqlWhere.LinkOptionEnum.All);
        }
        if (dataIn.hasValue("device_name_")) {
            where.like("device_name_", dataIn.getString("device_name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (dataIn.hasValue("status_")) {
            where.eq("status_", dataIn.getString("status_"));
        }
        where.build();

        query.add("order by location_, device_name_, last_boot_time_ desc");
        DataSet dataOut = query.openReadonly();
        // All content headers are loaded once and searched with locate for each device row, not
        // fetched per device.
        DataSet svr = AdminServices.SvrAdvertContent.searchByUncond.callLocal(handle, new DataRow()).elseThrow();
        while (dataOut.fetch()) {
            // advert_name_ starts as the advert number and is replaced only if a content header
            // with that number is found; for example, a device pointing at a deleted content A001
            // shows "A001".
            dataOut.setValue("advert_name_", dataOut.getString("advert_no_"));
            if (svr.locate("advert_no_", dataOut.getString("advert_no_"))) {
                dataOut.setValue("advert_name_", svr.getString("advert_name_"));
            }
        }
        return dataOut.setState(1);
    }

    @Description("新增看板设备")
    @Override
    @DataValidates({@DataValidate(value = "status_", name = "状态"),
            @DataValidate(value = "location_", name = "所在位置"),
            @DataValidate(value = "device_no_", name = "设备编号"),
            @DataValidate(value = "device_name_", name = "设备名称")})
    public boolean append(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException {
        // advert_no_ is not validated and may be empty, meaning the device has no content
        // assigned.
        String deviceNo = dataIn.getString("device_no_");
        String advertNo = dataIn.getString("advert_no_");

        //查询设备编号是否已经存在
        EntityOne.open(handle, AdvertDeviceEntity.class, deviceNo)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("【%s】设备编号已经存在，不允许重复登记"), deviceNo)))
                .orElseInsert(item -> {
                    item.setStatus_(dataIn.getEnum("status_", UsedEnum.class));
                    item.setDevice_no_(deviceNo);
                    item.setAdvert_no_(advertNo);
                    item.setLocation_(dataIn.getString("location_"));
                    // Starts with an empty bind token, so getDeviceBindToken reports the device as
                    // unbound until a token is written.
                    item.setBind_token_("");
                    item.setDevice_name_(dataIn.getString("device_name_"));
                });
        return true;
    }

    @Description("获取看板设备详情")
    @Override
    @DataValidate(value = "device_no_", name = "设备编号")
    public DataSet download(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException, WorkingException {
        DataSet dataSet = new DataSet();
        String deviceNo = dataIn.getString("device_no_");
        // When the device is missing, the message-only dataset is returned without setOk.
        EntityOne<AdvertDeviceEntity> entityOne = EntityOne.open(handle, AdvertDeviceEntity.class, deviceNo);
        if (entityOne.isEmpty()) {
            return dataSet.setMessage(String.format(Lang.as("%s 看板设备不存在"), deviceNo));
        }
        dataSet = entityOne.dataSet();
        String advert = dataSet.getString("advert_no_");
        // The content name is added only when content is assigned; a dangling advert_no_ returns
        // the device row with an error message and no ok state.
        if (!Utils.isEmpty(advert)) {
            EntityOne<AdvertContentHEntity> entityOne2 = EntityOne.open(handle, AdvertContentHEntity.class, advert);
            if (entityOne2.isEmpty()) {
                return dataSet.setMessage(String.format(Lang.as("%s 看板内容不存在"), advert));
            }
            AdvertContentHEntity content = entityOne2.get();
            // The entity dataset is made writable before the display-only advert_no__name value is
            // added.
            dataSet.setReadonly(false);
            dataSet.setValue("advert_no__name", content.getAdvert_name_());
        }
        return dataSet.setOk();
    }

    @Description("修改看板设备")
    @Override
    @DataValidates({@DataValidate(value = "status_", name = "状态"),
            @DataValidate(value = "location_", name = "所在位置"),
            @DataValidate(value = "device_no_", name = "设备编号"),
            @DataValidate(value = "device_name_", name = "设备名称")})
    public boolean modify(IHandle handle, DataRow dataIn) throws DataException, ServiceExecuteException {
        // The device update and the content link are done inside one transaction and committed
        // only after both succeed.
        try (Transaction tx = new Transaction(handle)) {
            String deviceNo = dataIn.getString("device_no_");
            String advertNo = dataIn.getString("advert_no_");
            // The scale must lie in 0 < x <= 1; for example, 0.5 and 1 pass while 0 and 1.2 are
            // rejected before anything is written.
            double scale = dataIn.getDouble("scale_");
            if (scale <= 0 || scale > 1) {
                throw new DataValidateException(Lang.as("缩放比例的区间是 0 < x <= 1"));
            }

            EntityOne.open(handle, AdvertDeviceEntity.class, deviceNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 设备不存在"), deviceNo)))
                    .update(item -> {
                        item.setStatus_(dataIn.getEnum("status_", UsedEnum.class));
                        item.setDevice_no_(deviceNo);
                        item.setScale_(scale);
                        item.setAdvert_no_(advertNo);
                        item.setLocation_(dataIn.getString("location_"));
                        // bind_token_ and remark_ are replaced with whatever the input holds, so
                        // an edit form must send the current token to keep it.
                        item.setBind_token_(dataIn.getString("bind_token_"));
                        item.setDevice_name_(dataIn.getString("device_name_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });

            // When content is assigned, the content side is told this device number too; a failure
            // there throws and skips the commit.
            if (!Utils.isEmpty(advertNo)) {
                AdminServices.SvrAdvertContent.updateDeviceNo.callLocal(handle,
                        DataRow.of("advert_no_", advertNo, "device_no_", deviceNo)).elseThrow();
            }

            tx.commit();
        }
        return true;
    }

    @Description("根据设备编号获取看板内容")
    @Override
    @DataValidate(value = "device_no_", name = "设备编号")
    public DataSet getPlayList(IHandle handle, DataRow dataIn) throws ServiceExecuteException {
        // Called by the board device itself, so an unknown device number registers the device
        // rather than failing.
        String deviceNo = dataIn.getString("device_no_");
        EntityOne<AdvertDeviceEntity> entity = EntityOne.open(handle, AdvertDeviceEntity.class, (SqlWhere where) -> {
            where.eq("device_no_", deviceNo);
        });

        if (entity.isEmpty()) {
            // 登记设备
            entity.orElseInsert(item -> {
                item.setAdvert_no_("");
                item.setLocation_(Lang.as("未知"));
                item.setDevice_no_(deviceNo);
                item.setDevice_name_(Lang.as("新添加设备"));
                item.setStatus_(UsedEnum.未使用);
                item.setBind_token_(handle.getSession().getToken());
            });
            return new DataSet().disableStorage().setState(1);
        } else {
            // 更新设备启动时间
            entity.update(item -> {
                // Each call by a known device records its last boot time, even when no content is
                // returned.
                item.setLast_boot_time_(new Datetime());
            });
        }

        // Devices not 使用中 get an empty list, so an operator must both enable the device and assign
        // content before anything plays.
        if (UsedEnum.使用中 != entity.get().getStatus_()) {
            return new DataSet().disableStorage().setState(1);
        }
        DataSet dataOut2 = AdminServices.SvrAdvertContent.getAdvertContentBody
                .callLocal(handle, DataRow.of("advert_no_", entity.get().getAdvert_no_())).elseThrow();
        return dataOut2.disableStorage().setState(1);
    }

    /**
     * 获取需要判断内容
     *
     * @param handle       会话句柄
     * @param dataIn       device_no_
     * @return 看板内容，表头含 device_status_ 与 advert_no_
     * @throws ServiceExecuteException 服务执行异常
     */
    @Description("获取需要判断内容")
    @Override
    public DataSet getIsDevice(IHandle handle, DataRow dataIn) throws ServiceExecuteException {
        // Unlike getPlayList, an unknown device is not registered; the caller gets a message-only
        // dataset.
        EntityOne<AdvertDeviceEntity> entity = EntityOne.open(handle, AdvertDeviceEntity.class, dataIn.getString("device_no_"));
        if (entity.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("%s 看板设备不存在"), dataIn.getString("device_no_")));
        }
        // Returns the full content body for the device's advert number, with the device status and
        // advert number added to the head so the caller can decide what to show.
        DataSet dataOut = AdminServices.SvrAdvertContent.getAdvertContentBodyAll.callLocal(handle, DataRow.of("advert_no_", entity.get().getAdvert_no_())).elseThrow().disableStorage();
        dataOut.head().setValue("device_status_", entity.get().getStatus_());
        dataOut.head().setValue("advert_no_", entity.get().getAdvert_no_());
        return dataOut.setState(1);
    }

    /**
     * 根据硬件设备码查询是否已绑定token
     *
     * @param handle       会话句柄
     * @param dataIn       device_no_
     * @return 状态
     */
    @Description("根据硬件设备码查询是否已绑定token")
    @Permission("guest")
    @Override
    public DataSet getDeviceBindToken(IHandle handle, DataRow dataIn) throws ServiceExecuteException {
        // Declared with guest permission, so the reply carries only a status, plus the token when
        // it is valid.
        DataSet dataOut = new DataSet();
        String deviceNo = dataIn.getString("device_no_");
        SqlText sqlText = new SqlText(SqlServerType.Mysql);
        sqlText.add("select * from %s", "s_advert_device");
        sqlText.addWhere().eq("device_no_", deviceNo).build();
        EntityOne<AdvertDeviceEntity> advertDevice = EntityOne.open(handle, AdvertDeviceEntity.class, sqlText);
        AdvertDeviceEntity advertDeviceEntity = advertDevice.get();
        if (advertDevice.isEmpty()) {
            dataOut.head().setValue("token_status_", BindTokenStatus.看板设备未绑定Token);
            return dataOut.setMessage(BindTokenStatus.看板设备未绑定Token.name()).setOk();
        } else {
            // An existing device with an empty bind_token_ counts as unbound, just like a missing
            // device.
            if (Utils.isEmpty(advertDeviceEntity.getBind_token_())) {
                dataOut.head().setValue("token_status_", BindTokenStatus.看板设备未绑定Token);
                return dataOut.setMessage(BindTokenStatus.看板设备未绑定Token.name()).setOk();
            }
        }

        ApiCurrentUser service = CspServer.target(ApiCurrentUser.class);
        // The stored token is checked by asking ApiCurrentUser which user it belongs to.
        DataSet currentUser = service.getByToken(handle, DataRow.of("LoginID_", advertDeviceEntity.getBind_token_()).toDataSet());
        // A failed lookup returns the invalid status with the remote message and without setOk,
        // unlike the other outcomes.
        if (currentUser.isFail()) {
            dataOut.head().setValue("token_status_", BindTokenStatus.看板设备绑定Token失效);
            return dataOut.setMessage(currentUser.message());
        }

        if (currentUser.eof()) {
            dataOut.head().setValue("token_status_", BindTokenStatus.看板设备绑定Token失效);
            return dataOut.setMessage(BindTokenStatus.看板设备绑定Token失效.name()).setOk();
        } else {
            // A token with no user row or with Viability_ of 0 or less is invalid; for example,
            // Viability_ 1 reaches the valid branch.
            if (currentUser.getInt("Viability_") <= 0) {
                dataOut.head().setValue("token_status_", BindTokenStatus.看板设备绑定Token失效);
                return dataOut.setMessage(BindTokenStatus.看板设备绑定Token失效.name()).setOk();
            }
        }

        // Only the valid state returns the token itself in head field token_.
        dataOut.head().setValue("token_status_", BindTokenStatus.看板设备绑定Token有效).setValue("token_", advertDeviceEntity.getBind_token_());
        return dataOut.setMessage(BindTokenStatus.看板设备绑定Token有效.name()).setOk();
    }

    /**
     * 通过设备标识变更当前设备的绑定公司别和摘要内容
     *
     * @param handle 会话句柄
     * @param dataIn 表头含 device_no_、summary_、advert_name_、type_
     */
    @Description("变更当前设备的绑定公司别和摘要内容")
    @Override
    public DataSet updateBind(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        DataSet dataSet = new DataSet();
        // Each of the four required head fields is checked in turn; the first one missing ends the
        // call with its message and no ok state.
        if (!headIn.hasValue("device_no_")) {
            return dataSet.setMessage(Lang.as("设备编号不能为空！"));
        }
        if (!headIn.hasValue("summary_")) {
            return dataSet.setMessage(Lang.as("摘要内容不能为空！"));
        }
        if (!headIn.hasValue("advert_name_")) {
            return dataSet.setMessage(Lang.as("看板名称不能为空！"));
        }
        if (!headIn.hasValue("type_")) {
            return dataSet.setMessage(Lang.as("内容类型不能为空！"));
        }
        String deviceNo = headIn.getString("device_no_");
        AdvertContentHEntity.AdvertContentType type = headIn.getEnum("type_", AdvertContentHEntity.AdvertContentType.class);
        // For 配置方案 the summary is stored as given; otherwise it is prefixed with corp and
        // industry, so corp "C01", industry "X" and summary "main" give "C01-X/main".
        String summary = type == AdvertContentHEntity.AdvertContentType.配置方案 ? headIn.getString("summary_") : String.format("%s-%s/%s", handle.getCorpNo(), SpringBean.get(ServerConfig.class).getIndustry(), headIn.getString("summary_"));
        String advertName = headIn.getString("advert_name_");
        // Looks for a token already issued to the current user under the fixed machine code that
        // is also used when requesting a new one below.
        MysqlQuery verify = new MysqlQuery(handle);
        verify.add("select Token_ from %s", "t_authorize_token");
        verify.add("where UserCode_='%s' and MachineCode_='%s'", handle.getUserCode(), "ebdc2753ab7f4a7ca97b08ba2959cb8f");
        SqlQuery accountData = verify.openReadonly();

        // 当前用户尚无看板授权令牌时申请一个
        String longToken = "";
        // With no such token, one is requested through ApiOurInfo.appendERPToken with Permissions_
        // "admin#4"; a failed request ends the call with its message before any record is written.
        if (accountData.eof()) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("CorpNo_", handle.getCorpNo());
            dataRow.setValue("UserCode_", handle.getUserCode());
            dataRow.setValue("Computer_", Lang.as("看板"));
            dataRow.setValue("MachineCode_", "ebdc2753ab7f4a7ca97b08ba2959cb8f");
            dataRow.setValue("Permissions_", "admin#4");
            DataSet svr2 = CspServer.target(ApiOurInfo.class).appendERPToken(handle, dataRow.toDataSet());
            if (svr2.isFail()) {
                return dataSet.setMessage(svr2.message());
            }
            longToken = svr2.head().getString("Token_");
        } else {
            longToken = accountData.getString("Token_");
        }

        // A content number is obtained before the lookup but is used only if a content header or
        // device has to be inserted.
        String advertNo = SpringBean.get(SvrAdvertContent.class).getAdvertNo(handle, headIn);
        // 看板内容H
        EntityOne.open(handle, AdvertContentHEntity.Index_DeviceId.class, deviceNo)
                .update(item -> {
                    item.setSummary_(summary);
                    item.setCorp_no_(handle.getCorpNo());
                    item.setAdvert_name_(advertName);
                    item.setType_(type);
                })
                .orElseInsert(item -> {
                    item.setAdvert_no_(advertNo);
                    item.setAdvert_name_(advertName);
                    item.setDevice_no_(deviceNo);
                    item.setStatus_(AdvertContentHEntity.AdvertContentStatus.生效中);
                    item.setSummary_(summary);
                    item.setType_(type);
                    item.setSystem_(true);
                });

        // 看板设备
        String token = longToken;
        // An existing device only moves to the current corp and the new token, keeping its status
        // and content; a new device is inserted as 使用中 and linked to the content number from
        // above.
        EntityOne.open(handle, AdvertDeviceEntity.Index_Device.class, deviceNo)
                .update(item -> {
                    item.setCorp_no_(handle.getCorpNo());
                    item.setBind_token_(token);
                })
                .orElseInsert(item -> {
                    item.setStatus_(UsedEnum.使用中);
                    item.setDevice_no_(deviceNo);
                    item.setAdvert_no_(advertNo);
                    item.setLocation_(Lang.as("未知"));
                    item.setDevice_name_(Lang.as("新添加设备"));
                    item.setBind_token_(token);
                });

        return dataSet.setOk();
    }
}

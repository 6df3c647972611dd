/*
 * Provides service methods for content records: a head table with name, type, status and system
 * flag, and body rows numbered by it_ and ordered by sort_. The list methods query head rows with
 * different filters. The head and body write methods check for duplicates and derive new numbers
 * from max-plus-one queries. registerDevice gets or creates a token through the CSP server API,
 * then inserts or updates the device record that binds a device to a content number.
 * modifyDataCard and updateDataCardSort treat body rows whose content_ is a menu code as data
 * cards; they toggle these rows and renumber them.
 */
package com.sytenix.my.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.AdvertContentBEntity;
import site.diteng.common.admin.entity.AdvertContentHEntity;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentStatus;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentType;
import site.diteng.common.admin.entity.AdvertDeviceEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.MenuList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance for each lookup of this bean; the two
 * autowired caches are injected into every instance.
 */
@Component
@Scope("prototype")
public class SvrAdvertContent implements IService {
    /**
     * Used only by download, to turn the create_user_ and update_user_ codes into display names.
     */
    @Autowired
    private UserList userList;
    /**
     * Checks menu codes in the data-card methods; a code whose get result is empty counts as
     * unknown and stops the call.
     */
    @Autowired
    private MenuList menuList;

    /**
     * Only passes this class to ServiceSign.buildSourceCode; no service method calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrAdvertContent.class);
    }

    /**
     * 查询看板内容列表
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws ServiceExecuteException
     */
    @Description("查询看板内容列表")
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        // A filter is added only for input fields that hold a value, so an empty headIn lists
        // every head row of the default system_ group.
        DataSet dataOut = EntityMany.open(handle, AdvertContentHEntity.class, where -> {
            if (headIn.hasValue("advert_no_")) {
                where.eq("advert_no_", headIn.getString("advert_no_"));
            }
            if (headIn.hasValue("advert_name_")) {
                where.like("advert_name_", headIn.getString("advert_name_"));
            }
            if (headIn.hasValue("type_")) {
                where.eq("type_", headIn.getEnum("type_", AdvertContentType.class));
            }
            if (headIn.hasValue("status_")) {
                where.eq("status_", headIn.getString("status_"));
            }
            // system_ is always constrained: with no input value the query compares against the
            // string "0", so system rows appear only when the caller asks for them.
            String system = "0";
            if (headIn.hasValue("system_")) {
                system = headIn.getString("system_");
            }
            where.eq("system_", system);
        }).dataSet().disableStorage();
        // elseThrow raises if the local device search fails, so the whole search fails rather than
        // returning rows without names.
        DataSet svr = AdminServices.SvrAdvertDevice.search.callLocal(handle).elseThrow();

        while (dataOut.fetch()) {
            // Falls back to the device number as the name, so rows with no matching device still
            // show something; locate moves the cursor of svr, not of dataOut.
            dataOut.setValue("device_name_", dataOut.getString("device_no_"));
            if (svr.locate("device_no_", dataOut.getString("device_no_"))) {
                dataOut.setValue("device_name_", svr.getString("device_name_"));
            }
        }
        // Sorting runs after the name fill-in loop, so the loop visits rows in query order.
        dataOut.setSort("advert_name_", "summary_");
        return dataOut.setState(1);
    }

    /**
     * 查询看板内容列表(无看板不带clientId时显示的列表)
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws ServiceExecuteException
     */
    @Description("查询看板内容列表(无看板不带clientId时显示的列表)")
    public DataSet kanbanList(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        // Unlike search, this list has no system_ filter and keeps only rows whose status equals
        // the ordinal of 生效中.
        DataSet dataOut = EntityMany.open(handle, AdvertContentHEntity.class, where -> {
            where.eq("status_", AdvertContentStatus.生效中.ordinal());
            if (headIn.hasValue("advert_name_")) {
                where.like("advert_name_", headIn.getString("advert_name_"));
            }
        }).dataSet().disableStorage();
        // Loads every body row and keys it by advert_no_; the map serves only as a test of whether
        // a content number has any body row.
        EntityMany<AdvertContentBEntity> entity = EntityMany.open(handle, AdvertContentBEntity.class);
        LinkedHashMap<String, AdvertContentBEntity> map = entity.map(item -> item.getAdvert_no_());
        while (dataOut.fetch()) {
            // Drops 广告 rows that have no body rows; rows of any other type stay even when they
            // have no body.
            if (AdvertContentType.广告 == dataOut.getEnum("type_", AdvertContentType.class) && map.get(dataOut.getString("advert_no_")) == null) {
                // Deleting inside the fetch loop removes the current row from the returned list.
                dataOut.delete();
            }
        }
        dataOut.setSort("advert_name_", "summary_");
        return dataOut.setState(1);
    }

    /**
     * 查询看板内容列表(无条件)
     * @param handle
     * @param headIn
     * @return
     */
    @Description("查询看板内容列表(无条件)")
    public DataSet searchByUncond(IHandle handle, DataRow headIn){
        // Applies no filter at all, so inactive and system rows are included.
        DataSet dataOut = EntityMany.open( handle, AdvertContentHEntity.class).dataSet().disableStorage();
        return dataOut.setState(1);
    }

    /**
     * 新增看板内容
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    @Description("新增看板内容")
    @DataValidate(value = "advert_name_", name = "看板名称")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        DataSet dataOut = new DataSet();
        // The name check, the summary check and the insert share one transaction; any throw leaves
        // the block before commit.
        try (Transaction tx = new Transaction(handle)) {
            // The number is generated before validation, so a rejected request still runs the max
            // query.
            String advertNo = getAdvertNo(handle,headIn);
            String advertName = headIn.getString("advert_name_");
            // The name must be unique only within the same system_ value, with the same "0"
            // default as search.
            EntityOne.open(handle, AdvertContentHEntity.class, where -> {
                where.eq("advert_name_", advertName);
                String system = "0";
                if (headIn.hasValue("system_")) {
                    system = headIn.getString("system_");
                }
                where.eq("system_", system);
            }).isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】看板名称已经存在，不允许重复登记"),advertName)));
            // For the 看板 type a summary is required; stopRun throws when its condition is true.
            if(AdvertContentType.看板 == headIn.getEnum("type_", AdvertContentType.class)) {
                DataValidateException.stopRun(Lang.as("内容类型为【看板】时\"摘要\"不允许为空"), !headIn.hasValue("summary_"));
            }
            // If another row already holds the generated number, the call throws and asks the user
            // to retry instead of overwriting it.
            AdvertContentHEntity insert = EntityOne
                    .open(handle, AdvertContentHEntity.class,advertNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】看板编号已经存在，不允许重复登记，请重试"),advertNo)))
                    .orElseInsert(item -> {
                        item.setAdvert_no_(advertNo);
                        item.setAdvert_name_(advertName);
                        // New records start as 未生效 with system_ false whatever the input says, so
                        // they stay out of kanbanList and getAdvertContentList until modify
                        // changes the status.
                        item.setStatus_(AdvertContentStatus.未生效);
                        item.setSummary_(headIn.getString("summary_"));
                        item.setRemark_(headIn.getString("remark_"));
                        item.setType_(headIn.getEnum("type_", AdvertContentType.class));
                        item.setSystem_(false);
                    });
            tx.commit();
            // The output row is filled from the inserted entity after commit, so the caller gets
            // the generated advert_no_.
            dataOut.append().current().loadFromEntity(insert);
        }
        return dataOut.setOk();
    }

    /**
     * 获取看板内容详情
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws ServiceExecuteException
     * @throws WorkingException
     */
    @Description("获取看板内容详情")
    @DataValidate(value = "advert_no_", name = "看板内容编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        String advertNo = headIn.getString("advert_no_");
        // Throws when the head record is missing; the head dataset supplies the values copied into
        // the output head below.
        DataSet dataH = EntityOne.open(handle, AdvertContentHEntity.class,advertNo).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s-记录不存在"), advertNo))).dataSet().disableStorage();
        // The current name goes back to the client as old_advert_name_, which modify requires so
        // that it can tell whether the name changed.
        dataH.setValue("old_advert_name_", dataH.getString("advert_name_"));
        dataH.setValue("create_name_", this.userList.getName(dataH.getString("create_user_")));
        dataH.setValue("update_name_", this.userList.getName(dataH.getString("update_user_")));
        // Body rows of the record form the output body, and the head fields plus the derived names
        // form its head.
        DataSet dataOut = EntityMany.open(handle, AdvertContentBEntity.class, advertNo).dataSet().disableStorage();
        dataOut.head().copyValues(dataH.current());
        dataOut.setSort("sort_", "summary_");
        return dataOut.setState(1);
    }

    /**
     * 修改看板内容
     * @param handle
     * @param headIn
     * @throws DataValidateException
     * @throws WorkingException
     */
    @Description("修改看板内容")
    @DataValidates({@DataValidate(value = "status_", name = "状态"), @DataValidate(value = "advert_name_", name = "看板名称")
            , @DataValidate(value = "advert_no_", name = "看板内容编号"), @DataValidate(value = "old_advert_name_", name = "原看板名称")})
    public boolean modify(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String advertNo = headIn.getString("advert_no_");
            String advertName = headIn.getString("advert_name_");
            // The name check runs only when the name changed, and unlike append it does not filter
            // system_, so a row with that name in any system group blocks the change.
            if (!headIn.getString("old_advert_name_").equals(advertName)) {
                EntityOne.open(handle, AdvertContentHEntity.class, where -> {
                    where.eq("advert_name_", advertName);
                }).isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】看板名称已经存在，修改失败"),advertName)));
            }
            // Same summary rule as append, checked again because the type can change here.
            if(AdvertContentType.看板 == headIn.getEnum("type_", AdvertContentType.class)) {
                DataValidateException.stopRun(Lang.as("内容类型为【看板】时\"摘要\"不允许为空"), !headIn.hasValue("summary_"));
            }
            // Overwrites remark, summary, name, play interval, type and status from the input;
            // device_no_ and system_ keep their stored values.
            EntityOne.open(handle, AdvertContentHEntity.class,advertNo).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s-记录不存在"), advertNo))).update(item -> {
                item.setRemark_(headIn.getString("remark_"));
                item.setSummary_(headIn.getString("summary_"));
                item.setAdvert_name_(headIn.getString("advert_name_"));
                item.setPlay_interval_(headIn.getInt("play_interval_"));
                item.setType_(headIn.getEnum("type_", AdvertContentType.class));
                item.setStatus_(headIn.getEnum("status_", AdvertContentStatus.class));
            });
            tx.commit();
        }
        // Any failure surfaces as an exception, so a return always yields true.
        return true;
    }

    /**
     * 查询已生效的看板内容列表
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    @Description("查询已生效的看板内容列表")
    public DataSet getAdvertContentList(IHandle handle, DataRow headIn) throws DataValidateException {
        // Keeps only active, non-system rows, optionally narrowed by name.
        DataSet dataSet = EntityMany.open(handle, AdvertContentHEntity.class, where -> {
            where.eq("status_", AdvertContentStatus.生效中.ordinal());
            if (headIn.hasValue("advert_name_")) {
                where.like("advert_name_", headIn.getString("advert_name_"));
            }
            where.eq("system_", false);
        }).dataSet().disableStorage();
        return dataSet.setState(1);
    }

    /**
     * 更新当前绑定设备编号
     * @param handle
     * @param headIn
     * @return
     * @throws WorkingException
     */
    @Description("更新当前绑定设备编号")
    @DataValidates({@DataValidate(value = "advert_no_", name = "看板内容编号"), @DataValidate(value = "device_no_", name = "看板设备编号")})
    public boolean updateDeviceNo(IHandle handle, DataRow headIn) throws WorkingException {
        // Runs without a transaction and changes only device_no_, after checking that the record
        // exists.
        String advertNo = headIn.getString("advert_no_");
        EntityOne.open(handle, AdvertContentHEntity.class,advertNo).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("【%s】看板内容不存在，修改失败"),advertNo)))
                .update(item -> item.setDevice_no_(headIn.getString("device_no_")));
        return true;
    }

    /**
     * 查询已生效的看板内容(查不到返回空)
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    @Description("查询已生效的看板内容(查不到返回空)")
    public DataSet getAdvertContentBody(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only an active, non-system record is returned; a missing, inactive or system record
        // gives the same empty dataset with state 1.
        String advertNo = headIn.getString("advert_no_");
        EntityOne<AdvertContentHEntity> entity = EntityOne.open(handle, AdvertContentHEntity.class, where -> {
            where.eq("advert_no_", advertNo);
            where.eq("status_", AdvertContentStatus.生效中.ordinal());
            where.eq("system_", false);
        });
        if (entity.isEmpty()) {
            return new DataSet().setState(1);
        }
        // Body rows sorted by sort_ form the output body, and the head record's fields are copied
        // into the output head.
        DataSet dataOut = EntityMany.open( handle, AdvertContentBEntity.class,advertNo).dataSet().disableStorage();
        dataOut.setSort("sort_");
        dataOut.head().copyValues(entity.dataSet().current());
        return dataOut.setState(1);
    }

    /**
     * 查询所有的看板内容(查不到返回空)
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     */
    @Description("查询所有的看板内容(查不到返回空)")
    public DataSet getAdvertContentBodyAll(IHandle handle, DataRow headIn) throws DataValidateException {
        // Same as getAdvertContentBody but with no status or system_ filter, so any existing
        // record returns its body.
        String advertNo = headIn.getString("advert_no_");
        EntityOne<AdvertContentHEntity> entity = EntityOne.open(handle, AdvertContentHEntity.class, where -> {
            where.eq("advert_no_", advertNo);
        });
        if (entity.isEmpty()) {
            return new DataSet().setState(1);
        }
        DataSet dataOut = EntityMany.open( handle, AdvertContentBEntity.class,advertNo).dataSet().disableStorage();
        dataOut.setSort("sort_");
        dataOut.head().copyValues(entity.dataSet().current());
        return dataOut.setState(1);
    }

    /**
     * 查询 userCode 的看板token，绑定设备，并绑定看板内容 advertNo
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceExecuteException
     * @throws WorkingException
     */
    @Description("查询 userCode 的看板token，绑定设备，并绑定看板内容 advertNo")
    @DataValidates({@DataValidate(value = "advert_no_", name = "看板内容编号"), @DataValidate(value = "user_code_", name = "授权用户代码")
            , @DataValidate(value = "device_no_", name = "看板设备编号"), @DataValidate(value = "device_name_", name = "看板设备名称")})
    public boolean registerDevice(IHandle handle, DataRow headIn) throws ServiceExecuteException, WorkingException {
        String userCode = headIn.getString("user_code_");
        String advertNo = headIn.getString("advert_no_");
        String deviceNo = headIn.getString("device_no_");
        String deviceName = headIn.getString("device_name_");
        // The token is held in an AtomicReference because the insert lambda below needs an
        // effectively final holder for a value set inside branches.
        AtomicReference<String> token = new AtomicReference<>();

        // The token lookup runs before the transaction starts and is keyed by company, device
        // number as machine code, and user code.
        DataSet getToken = CspServer.target(ApiOurInfo.class).downloadERPToken(handle, DataRow.of(
                "CorpNo_",handle.getCorpNo(),
                "MachineCode_", deviceNo,
                "UserCode_", userCode
        ).toDataSet());

        try (Transaction tx = new Transaction(handle)) {
            // No token row means a new token is created with fixed permissions and labels; a
            // response whose head has no Token_ aborts before any device write.
            if (getToken.eof()) {
                DataRow param = new DataRow();
                param.setValue("CorpNo_", handle.getCorpNo());
                param.setValue("UserCode_", userCode);
                param.setValue("MachineCode_", deviceNo);
                param.setValue("Computer_", Lang.as("看板"));
                param.setValue("Permissions_", "admin#4");
                param.setValue("Remark_", Lang.as("帐号管理员扫码生成看板token"));
                DataSet appendToken = CspServer.target(ApiOurInfo.class).appendERPToken(handle, param.toDataSet());
                if (!appendToken.head().hasValue("Token_")) {
                    throw new WorkingException(Lang.as("授权用户Token生成异常，请联系管理员处理"));
                }
                token.set(appendToken.head().getString("Token_"));
            } else {
                // An existing token row with an empty token is also treated as a failure.
                token.set(getToken.getString("Token_"));
                if (Utils.isEmpty(token.get())) {
                    throw new WorkingException(Lang.as("授权用户Token获取异常，请联系管理员处理"));
                }
            }
            // The device record is keyed by device number, so registering the same device again
            // rebinds it instead of adding a row.
            EntityOne<AdvertDeviceEntity> device = EntityOne.open(handle, AdvertDeviceEntity.class, deviceNo);
            if (device.isEmpty()) {
                // A new device gets status in use, a placeholder location, and the name from the
                // input.
                device.orElseInsert(item -> {
                    item.setStatus_(UsedEnum.使用中);
                    item.setDevice_no_(deviceNo);
                    item.setAdvert_no_(advertNo);
                    item.setLocation_(Lang.as("未知位置"));
                    item.setBind_token_(token.get());
                    item.setDevice_name_(deviceName);
                });
            } else {
                // An existing device keeps its name and location; only the content number, token
                // and status change, and post writes them.
                AdvertDeviceEntity deviceEntity = device.get();
                deviceEntity.setAdvert_no_(advertNo);
                deviceEntity.setBind_token_(token.get());
                deviceEntity.setStatus_(UsedEnum.使用中);
                deviceEntity.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 获取看板内容详情-身
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    @Description("获取看板内容详情-身")
    @DataValidates({@DataValidate(value = "it_", name = "序"), @DataValidate(value = "advert_no_", name = "看板内容编号")})
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Body rows are keyed by content number plus it_.
        String advertNo = headIn.getString("advert_no_");
        String it = headIn.getString("it_");
        DataSet dataOut = EntityOne.open(handle, AdvertContentBEntity.class, advertNo, it).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s-%s-记录不存在"), advertNo, it)))
                .dataSet().disableStorage();
        return dataOut.setState(1);
    }

    /**
     * 新增看板内容-身
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    @Description("新增看板内容-身")
    @DataValidate(value = "advert_no_", name = "看板内容编号")
    public boolean appendBody(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // it_ comes from getIt, one past the largest it_ for this content number; the existence
        // check below rejects the number if another row already took it.
        String advertNo = headIn.getString("advert_no_");
        String it = getIt(handle,headIn);
        EntityOne.open(handle, AdvertContentBEntity.class, advertNo, it)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s-%s】看板内容身已经存在，不允许重复登记，请重试"), advertNo,it)))
                .orElseInsert(item -> {
                    item.setAdvert_no_(advertNo);
                    // getIt returns a numeric string, so this parse succeeds for the values it
                    // produces.
                    item.setIt_(Integer.valueOf(it));
                    item.setPic_(headIn.getString("pic_"));
                    item.setVideo_(headIn.getString("video_"));
                    item.setSummary_(headIn.getString("summary_"));
                    item.setContent_(headIn.getString("content_"));
                    item.setMedia_nature_(headIn.getInt("media_nature_"));
                    // sort_ is computed inside the insert, one past the largest sort_ of the same
                    // content number.
                    item.setSort_(Integer.valueOf(getSort(handle,headIn)));
                });
        return true;
    }

    /**
     * 修改看板内容-身
     * @param handle
     * @param headIn
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    @Description("修改看板内容-身")
    @DataValidates({@DataValidate(value = "it_", name = "序"), @DataValidate(value = "advert_no_", name = "看板内容编号")})
    public boolean modifyBody(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // it_ only locates the row and is never changed; sort_ is written as given, so keeping the
        // order consistent is left to the caller.
        String it = headIn.getString("it_");
        String advertNo = headIn.getString("advert_no_");
        EntityOne.open(handle, AdvertContentBEntity.class, advertNo, it)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("【%s-%s】看板内容身不存在，修改失败"),advertNo,it)))
                .update(item -> {
                    item.setSort_(headIn.getInt("sort_"));
                    item.setPic_(headIn.getString("pic_"));
                    item.setVideo_(headIn.getString("video_"));
                    item.setSummary_(headIn.getString("summary_"));
                    item.setContent_(headIn.getString("content_"));
                    item.setMedia_nature_(headIn.getInt("media_nature_"));
                });
        return true;
    }

    /**
     * Numbers continue from the company's largest stored advert_no_ plus one; for example a
     * maximum of 1234500007 gives 1234500008. Only a company with no numbers gets today's yyyyMMdd
     * followed by 00001.
     */
    public String getAdvertNo(IHandle handle,DataRow headIn) {
        String carNo = new Datetime().format("yyyyMMdd");
        MysqlQuery query = new MysqlQuery(handle);
        // The table name is placed into the SQL text by format; the company filter is added as a
        // where condition.
        query.add("select max(advert_no_) as max_advert_no_ from %s", "s_advert_content_h");
        SqlWhere cond = query.addWhere();
        cond.eq("corp_no_", handle.getCorpNo());
        cond.build();
        query.open();
        // max() returns one row even when nothing matches, so the empty check is what detects a
        // company with no records; getLong requires the stored number to be numeric.
        if (!query.eof() && !Utils.isEmpty(query.getString("max_advert_no_"))) {
            Long result = query.getLong("max_advert_no_") + 1;
            return String.valueOf(result);
        }

        return carNo + "00001";
    }

    /**
     * 获取当前it_最大值加一
     * @param handle
     * @param headIn
     * @return
     */
    private String getIt(IHandle handle,DataRow headIn){

        // Returns one past the largest it_ for this company and content number, for example 3
        // gives "4", and "1" when there are no rows.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(it_) as max_it_ from %s", "s_advert_content_b");
        SqlWhere cond = query.addWhere();
        cond.eq("corp_no_", handle.getCorpNo());
        cond.eq("advert_no_",headIn.getString("advert_no_"));
        cond.build();
        query.open();
        if (!query.eof() && !Utils.isEmpty(query.getString("max_it_"))) {
            Long result = query.getLong("max_it_") + 1;
            return String.valueOf(result);
        }else{
            return "1";
        }
    }

    /**
     * 获取当前sort_最大值加一
     * @param handle
     * @param headIn
     * @return
     */
    private String getSort(IHandle handle,DataRow headIn){

        // Same rule as getIt applied to sort_: a largest sort_ of 5 gives "6", and no rows give
        // "1".
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(sort_) as max_sort_ from %s", "s_advert_content_b");
        SqlWhere cond = query.addWhere();
        cond.eq("corp_no_", handle.getCorpNo());
        cond.eq("advert_no_",headIn.getString("advert_no_"));
        cond.build();
        query.open();
        if (!query.eof() && !Utils.isEmpty(query.getString("max_sort_"))) {
            Long result = query.getLong("max_sort_") + 1;
            return String.valueOf(result);
        }else{
            return "1";
        }
    }

    /**
     * 修改数据元素配置
     * @param handle
     * @param headIn
     * @return {@link boolean}
     */
    @Description("修改数据元素配置")
    @DataValidate(value = "advert_no_", name = "看板内容编号")
    public boolean modifyDataCard(IHandle handle, DataRow headIn) throws DataValidateException {
        // 查找数据
        String advertNo = headIn.getString("advert_no_");
        // An empty or unknown menu code stops the call before any query.
        String menu = headIn.getString("menu_code_");
        // 判断菜单代码对应的数据元素是否存在
        DataValidateException.stopRun(String.format(Lang.as("不存在菜单代码为%s的数据元素！"), menu), menuList.get(menu).isEmpty());
        // 默认设置子项个数+1
        Set<AdvertContentBEntity> query = EntityQuery.findMany(handle, AdvertContentBEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo()).eq("advert_no_", advertNo);
        });
        // The card row is found by content_ equal to the menu code; the body rows counted above
        // are read before any insert.
        EntityOne<AdvertContentBEntity> entity = EntityOne.open(handle, AdvertContentBEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo()).eq("advert_no_", advertNo).eq("content_", menu);
        });
        // 没有则新增数据
        if (entity.isEmpty()) {
            // Toggles the card: an absent card is inserted with only number, content, it_ and
            // sort_ set, and an existing card is deleted.
            entity.orElseInsert(item -> {
                item.setAdvert_no_(advertNo);
                item.setContent_(menu);
                // A new card gets it_ one past the largest existing it_, and sort_ one past the
                // current row count. For example, three rows numbered 1 to 3 give it_ and sort_ of 4.
                item.setIt_(Integer.valueOf(getIt(handle, headIn)));
                item.setSort_(query.size() + 1);
            });
        } else {
            // 否则删除
            entity.delete();
        }
        // Failures surface as exceptions, so a return always yields true.
        return true;
    }

    /**
     * 修改配置方案中数据元素的排序
     */
    @Description("修改配置方案中数据元素的排序")
    @DataValidates({@DataValidate(value = "advert_no_", name = "看板内容编号"), @DataValidate(value = "menus_", name = "数据元素")})
    public boolean updateDataCardSort(IHandle handle, DataRow dataIn) throws DataValidateException {
        // 数据解析
        String advertNo = dataIn.getString("advert_no_");
        // Menu codes arrive as one comma-separated string in the order the cards should take.
        String[] menus = dataIn.getString("menus_").split(",");
        // Maps each code to its zero-based position, for example "A,B,C" gives A=0, B=1 and C=2;
        // Collectors.toMap throws IllegalStateException if a code appears twice.
        Map<String, Integer> menuMap = IntStream.range(0, menus.length).boxed().collect(Collectors.toMap(i -> menus[i], i -> i));
        // 判断输入的menu是否存在
        Optional<String> emptyMenu = menuMap.keySet().stream().filter(menu -> menuList.get(menu).isEmpty()).findFirst();
        // The first unknown code aborts the call before any row is changed.
        if (emptyMenu.isPresent()) {
            throw new DataValidateException(String.format(Lang.as("不存在菜单代码为%s的数据元素！"), emptyMenu.get()));
        }
        // 取出配置中的数据
        EntityMany<AdvertContentBEntity> entity = EntityMany.open(handle, AdvertContentBEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo()).eq("advert_no_", advertNo);
        });
        // it_ and sort_ are both set to the zero-based position of the row's content_ code, unlike
        // getIt and getSort, which start at 1.
        entity.updateAll(item -> {
            item.setIt_(menuMap.get(item.getContent_()));
            item.setSort_(menuMap.get(item.getContent_()));
        });
        return true;
    }
}

/*
 * Serves expense categories and per-user access to them through service methods that each take a
 * handle and a request row or set. search creates the default category through init when the table
 * has no rows, then filters the list. append and init both derive the next code from the current
 * row count, while download and modify look a category up by Code_. downloadPermission and
 * savePermission read and rewrite the permission rows of one category. searchChargeTypeAuthorize
 * lists the categories that are visible to all or granted to the current user.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import com.sytenix.charge.entity.ChargePermissionEntity;
import com.sytenix.charge.entity.ChargeTypeEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a Spring component so the UserList field is injected; of these methods only
 * download uses that field.
 */
@Component
@LastModified(name = "林安", date = "2024-01-26")
//费用编码 Code_  格式为 F + 001  <br>
//费用名称 Name_  <br>
//是否系统类型 IsSpecialType_ <br>
//是否禁用 Used_ <br>
//是否可见（做权限控制使用） IsVisible_ <br>
//备注 Remark_ <br>
public class SvrChargeType implements IService {

    /**
     * Resolves user codes to display names for the AppName_ and UpdateName_ columns.
     */
    @Autowired
    private UserList userList;

    /**
     * Runs ServiceSign.buildSourceCode on this class and takes no part in serving requests.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeType.class);
    }

    /**
     * Returns categories sorted by Code_, filtered by Used_ when it is given and by SearchText_
     * against code, name or remark.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        //判断当前的数据是否为空，如果为空，则执行初始化操作
        EntityMany<ChargeTypeEntity> many = EntityMany.open(handle, ChargeTypeEntity.class, sql -> {
            // One row is enough to tell whether the table is empty, so the probe reads at most
            // one.
            sql.sqlText().setMaximum(1);
        });
        // An empty table gets the default category before the real query runs, so that row exists
        // when the list is read.
        if (many.isEmpty()) {
            SvrChargeType.init(handle);
        }
        //开始查询数据
        DataSet dataOut = EntityMany.open(handle, ChargeTypeEntity.class, sql -> {
            if (headIn.hasValue("Used_")) {
                sql.eq("Used_", headIn.getInt("Used_"));
            }
            if (headIn.hasValue("SearchText_")) {
                sql.AND()
                        .like("Code_", headIn.getString("SearchText_"))
                        .or().like("Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet();
        dataOut.disableStorage();
        dataOut.setSort(new String[]{"Code_"});
        return dataOut.setState(1);
    }

    //初始化动作
    public static String init(IHandle handle) {
        //初始化默认的费用
        String defaultChargeName = SpringBean.get(ChargeTypeEntity.class).defaultChargeName();
        // Looks up the category whose name equals the configured default name; when none exists
        // one is inserted, and either way its code is returned.
        EntityOne<ChargeTypeEntity> one = EntityOne.open(handle, ChargeTypeEntity.class,
                sql -> sql.eq("Name_", defaultChargeName));
        return one.orElseInsert(en -> {
            //获取录入的顺序
            int size = EntityMany.open(handle, ChargeTypeEntity.class).dataSet().size();
            // The code is the row count plus one, zero-padded to three digits: with 4 existing
            // rows it becomes F005, and with 1000 rows it becomes F1001, since %03d only sets a
            // minimum width.
            String code = "F" + String.format("%03d", size + 1);
            en.setName_(defaultChargeName);
            en.setCode_(code);
            en.setRemark_(Lang.as("默认费用类别"));
            // A new default row starts visible and in use, and is not a system type.
            en.setIsVisible_(true);
            en.setIsSpecialType_(false);
            en.setUsed_(ChargeTypeEntity.ChargeTypeUsedEnum.使用中);
        }).getCode_();
    }

    @DataValidate(value = "Name_", name = "类别名称")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        //获取录入的顺序
        int size = EntityMany.open(handle, ChargeTypeEntity.class).dataSet().size();
        // Same derivation as init: with 12 rows the new code is F013.
        String code = "F" + String.format("%03d", size + 1);
        //开始保存数据
        try (Transaction tx = new Transaction(handle)) {
            // Inside the transaction the code is checked first: an existing row with that code
            // raises WorkingException, otherwise a new row is inserted with IsSpecialType_ false,
            // and the commit runs only when no exception escapes.
            EntityOne.open(handle, ChargeTypeEntity.class, code)
                    .isPresentThrow(() -> new WorkingException(
                            String.format(Lang.as("【%s】类别代码已经存在，不允许重复登记，请重试"), code)))
                    .orElseInsert(en -> {
                        en.setName_(headIn.getString("Name_"));
                        en.setCode_(code);
                        en.setRemark_(headIn.getString("Remark_"));
                        en.setIsVisible_(headIn.getBoolean("IsVisible_"));
                        en.setIsSpecialType_(false);
                    });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    @DataValidate(value = "Code_", name = "类别代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Loads one category by Code_ and fails with WorkingException when it is absent.
        DataSet dataOut = EntityOne.open(handle, ChargeTypeEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 类别代码不存在"), headIn.getString("Code_"))))
                .dataSet();
        dataOut.disableStorage();
        // Adds display names for the creator and the last updater, resolved from their user codes.
        dataOut.setValue("AppName_", userList.getName(dataOut.getString("AppUser_")));
        dataOut.setValue("UpdateName_", userList.getName(dataOut.getString("UpdateUser_")));
        return dataOut.setState(1);
    }

    @DataValidate(value = "Code_", name = "类别代码")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Updates the name, remark, Used_ and visibility of an existing category; the code and
        // IsSpecialType_ keep their stored values, and the updated row is returned.
        return EntityOne.open(handle, ChargeTypeEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 类别代码不存在"), headIn.getString("Code_"))))
                .update(en -> {
                    en.setName_(headIn.getString("Name_"));
                    en.setRemark_(headIn.getString("Remark_"));
                    en.setUsed_(headIn.getEnum("Used_", ChargeTypeEntity.ChargeTypeUsedEnum.class));
                    en.setIsVisible_(headIn.getBoolean("IsVisible_"));
                })
                .dataSet().setState(1);
    }

    @DataValidate(value = "ExpenseCode_", message = "费用类别代码不允许为空！")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) throws WorkingException {
        //登录本公司可以看到的人员清单
        DataSet dataOut = EntityMany.open(handle, ChargePermissionEntity.class,
                        sql -> sql.eq("ExpenseCode_", headIn.getString("ExpenseCode_"))).dataSet()
                .disableStorage();
        // Fetches enabled users from the CSP service; a failed reply becomes a WorkingException
        // carrying its message.
        DataSet ds = CspServer.target(ApiUserInfo.class).userList(handle,
                DataRow.of("Enabled_", "1").toDataSet());
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }
        BatchCache<DeptEntity> batch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Each enabled user ends up with a row: an existing permission row is marked Status_ true,
        // and a user without one gets an appended row with Status_ false, so the caller sees
        // granted and not-granted users together.
        for (ds.first(); ds.fetch(); ) {

            //如果当前权限表中有此人，则设置为已允许
            if (!dataOut.locate("UserCode_", ds.getString("Code_"))) {
                dataOut.append();
                dataOut.setValue("UserCode_", ds.getString("Code_"));
                dataOut.setValue("Status_", false);
            } else {
                dataOut.setValue("Status_", true);
            }

            //显示扩展内容
            dataOut.setValue("UserName", ds.getString("Name_"));
            dataOut.setValue("Code_", ds.getString("Code_"));
            dataOut.setValue("DeptCode_", ds.getString("DeptCode_"));
            // Department names are read through a batch cache of DeptEntity keyed by DeptCode_.
            dataOut.setValue("DeptName_", batch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
        }
        // Sorted by department, then by user code.
        dataOut.setSort(new String[]{"DeptCode_", "Code_"});
        return dataOut.setState(1);
    }

    @DataValidate(value = "ExpenseCode_", message = "费用类别代码不允许为空！")
    public DataSet savePermission(IHandle handle, DataSet dataIn) {
        String expenseCode = dataIn.head().getString("ExpenseCode_");
        //先把原有数据读出来
        EntityMany<ChargePermissionEntity> many = EntityMany.open(handle, ChargePermissionEntity.class);
        // dsView holds the permission rows of all categories; it serves below as the lookup for
        // whether a user-and-category pair already exists.
        DataSet dsView = many.dataSet();
        // Only this category's rows, used to find grants that the request no longer lists.
        DataSet dataEntity = EntityMany.open(handle, ChargePermissionEntity.class,
                sql -> sql.eq("ExpenseCode_", dataIn.head().getString("ExpenseCode_")))
                .dataSet().disableStorage();
        //以传入数据为主，删除已经移除的项次
        while (dataEntity.fetch()) {
            // A stored user missing from the request loses the grant: the row for that user and
            // this category is deleted.
            if (!dataIn.locate("UserCode_", dataEntity.getString("UserCode_"))) {
                many.deleteIf(
                        item -> item.getUserCode_().equals(dataEntity.getString("UserCode_"))
                                && item.getExpenseCode_().equals(expenseCode)
                );
            }
        }
        //增加新增项
        while (dataIn.fetch()) {
            String userCode = dataIn.getString("UserCode_");
            // Users granted before the call are left untouched, and only missing pairs are
            // inserted.
            boolean exists = dsView.locate("UserCode_;ExpenseCode_", userCode, expenseCode);
            if (!exists) {
                many.insert(item -> {
                    item.setUserCode_(userCode);
                    item.setExpenseCode_(expenseCode);
                });
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Lists the categories the current user may pick: Used_ is 0 or 1, and the category is either
     * visible to all or granted to this user through a permission row, ordered by code.
     */
    public DataSet searchChargeTypeAuthorize(IHandle handle, DataRow headIn) {
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select ct.Code_,ct.Name_,ct.Remark_ from %s ct", "t_charge_type");

        SqlWhere sqlWhere = sql.addWhere();
        sqlWhere.eq("ct.CorpNo_", handle.getCorpNo());
        // SearchText_ is matched against code, name and remark of the category.
        if (headIn.hasValue("SearchText_")) {
            sqlWhere.AND().like("ct.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ct.Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ct.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        sqlWhere.in("ct.Used_", List.of(0, 1));
        // build writes the WHERE clause collected so far; it must come before the raw clause
        // appended next, which starts with and and depends on that clause being present.
        sqlWhere.build();
        // The exists subquery lets a hidden category through when the current user has a
        // permission row for it in this corp.
        sql.add("and (ct.IsVisible_=1 or exists(select ExpenseCode_ from %s", "t_charge_permission");
        sql.add("where CorpNo_='%s' and UserCode_='%s'", handle.getCorpNo(), handle.getUserCode());
        sql.add("and ExpenseCode_=ct.code_))");
        sql.add("order by ct.Code_");
        sql.openReadonly();
        return sql.setState(1);
    }
}

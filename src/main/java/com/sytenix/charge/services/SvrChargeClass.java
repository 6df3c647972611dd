package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;

/**
 * Office-item classes (t_office_supply_class): the category names, one class by its code, and the classes
 * a user may pick for a purchase request (visible to all, or granted to one of the user's departments in
 * t_office_supply_permission).
 */
@Description("物品类别")
@Component
public class SvrChargeClass implements IService {

    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeClass.class);
    }

    /** The category names in use (ClassName_), each once. */
    public DataSet getClassName(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Disable_", false);
        f.byParam("ClassName_ <> ''");
        f.add("select distinct ClassName_ from %s", "t_office_supply_class");
        f.setOrderText("order by ClassName_");
        return f.openReadonly().setOk();
    }

    /** One class by ClassCode_, with its unit, warehouse and whether it is kept per serial number. */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String classCode = headIn.getString("ClassCode_");
        DataValidateException.stopRun(Lang.as("物品类别代码不允许为空！"), Utils.isEmpty(classCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_office_supply_class");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ClassCode_", classCode).build();
        query.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("物品类别 %s 不存在！"), classCode), query.eof());
        DataSet dataOut = new DataSet();
        dataOut.append().copyRecord(query.current());
        return dataOut.setOk();
    }

    /**
     * The enabled classes the user may request, filtered by category (ClassName_) and name (WareName_),
     * with their stock, the quantity in use and what is left (UnUseNum).
     */
    public DataSet searchByFC(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("w.CorpNo_", handle.getCorpNo());
        f.byField("w.Disable_", false);
        if (headIn.hasValue("ClassName_"))
            f.byField("w.ClassName_", headIn.getString("ClassName_"));
        if (headIn.hasValue("WareName_"))
            f.byLink(new String[]{"w.WareName_"}, headIn.getString("WareName_"));

        StringBuilder depts = new StringBuilder();
        String userDeptCode = userList.get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_).orElse("");
        if (!Utils.isEmpty(userDeptCode))
            depts.append("'").append(Utils.safeString(userDeptCode)).append("',");
        DataSet dataOutDept = EntityMany.open(handle, DeptUserPermissionEntity.class, handle.getUserCode()).dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch())
            depts.append("'").append(Utils.safeString(dataOutDept.getString("LinkDeptCode_"))).append("',");
        if (depts.length() == 0) {
            f.byParam("w.IsVisible_ = 1");
        } else {
            f.byParam(String.format(
                    "(w.IsVisible_ = 1 or exists(select * from %s where CorpNo_='%s' and DeptCode_ in (%s) and ClassCode_=w.ClassCode_))",
                    "t_office_supply_permission", Utils.safeString(handle.getCorpNo()),
                    depts.substring(0, depts.length() - 1)));
        }
        f.add("select w.ClassCode_,w.ClassName_,w.WareName_,w.Unit_,w.CWCode_,w.Stock_,w.UseNum_,w.IsSerialNumber_,w.Remark_");
        f.add("from %s w", "t_office_supply_class");
        f.setOrderText("order by w.ClassName_,w.It_,w.ClassCode_");
        DataSet dataOut = f.openReadonly();
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("UnUseNum", dataOut.getDouble("Stock_") - dataOut.getDouble("UseNum_"));
        return dataOut.setOk();
    }

}

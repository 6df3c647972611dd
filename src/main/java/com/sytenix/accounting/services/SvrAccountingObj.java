/*
 * Manages the caller corporation's accounting objects: it searches them and creates them, either
 * bound to a customer, supplier, bank, department or employee record or standing alone, and it
 * edits them. The source tables point at objects through their ObjCode_ column. The append methods
 * write that column when they create an object, and search reads it back to label each object with
 * its source record. Every creation numbers new codes by taking the highest existing numeric
 * suffix plus one, written as "O" followed by at least three digits.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.AccountingObjEntity.ObjTypeEnum;
import site.diteng.common.accounting.entity.AccountingObjEntity.ObjUsedEnum;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@LastModified(name = "陈明", date = "2023-12-01")
public class SvrAccountingObj implements IService {

    /**
     * Returns the corporation's objects matching the optional code_, SearchText_, used_ and
     * obj_type_ filters, each with an added obj_type_name_ label.
     */
    public DataSet search(IHandle handle, DataRow handIn) {
        SqlWhere where = SqlWhere.create(AccountingObjEntity.class);
        where.eq("corp_no_", handle.getCorpNo());
        if (handIn.hasValue("code_")) {
            where.eq("code_", handIn.getString("code_"));
        }
        // SearchText_ is like-matched against both code_ and name_, so one text box finds objects
        // by either.
        if (handIn.hasValue("SearchText_")) {
            where.AND().like("code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (handIn.hasValue("used_")) {
            where.eq("used_", handIn.getInt("used_"));
        }
        if (handIn.hasValue("obj_type_")) {
            where.eq("obj_type_", handIn.getInt("obj_type_"));
        }
        SqlText build = where.build();
        // Each source type is loaded into a map keyed by its ObjCode_; records with an empty
        // ObjCode_ are not linked to any object and are left out. If two records share an
        // ObjCode_, the later one put wins.
        Map<String, CusInfoEntity> cusMap = new HashMap<>();
        var cusOpen = EntityMany.open(handle, CusInfoEntity.class);
        cusOpen.forEach(item -> {
            if (!Utils.isEmpty(item.getObjCode_())) {
                cusMap.put(item.getObjCode_(), item);
            }
        });

        Map<String, SupInfoEntity> supMap = new HashMap<>();
        var supOpen = EntityMany.open(handle, SupInfoEntity.class);
        supOpen.forEach(item -> {
            if (!Utils.isEmpty(item.getObjCode_())) {
                supMap.put(item.getObjCode_(), item);
            }
        });

        Map<String, BankInfoEntity> bankMap = new HashMap<>();
        var bankOpen = EntityMany.open(handle, BankInfoEntity.class);
        bankOpen.forEach(item -> {
            if (!Utils.isEmpty(item.getObjCode_())) {
                bankMap.put(item.getObjCode_(), item);
            }
        });

        Map<String, DeptEntity> deptMap = new HashMap<>();
        var deptOpen = EntityMany.open(handle, DeptEntity.class);
        deptOpen.forEach(item -> {
            if (!Utils.isEmpty(item.getObjCode_())) {
                deptMap.put(item.getObjCode_(), item);
            }
        });

        Map<String, PhrEntity> hrManMap = new HashMap<>();
        var hrOpen = EntityMany.open(handle, PhrEntity.class);
        hrOpen.forEach(item -> {
            if (!Utils.isEmpty(item.getObjCode_())) {
                hrManMap.put(item.getObjCode_(), item);
            }
        });

        DataSet dateSet = EntityMany.open(handle, AccountingObjEntity.class, build).dataSet();
        // The fetched rows must be writable, because obj_type_name_ is filled in on each row
        // below.
        dateSet.setReadonly(false);
        while (dateSet.fetch()) {
            ObjTypeEnum objType = dateSet.getEnum("obj_type_", ObjTypeEnum.class);
            String objTypeName = objType.name();
            // The label defaults to the bare type name and is replaced only when a linked source
            // record is found. For example, a 客户 object whose code maps to customer code C001
            // named N becomes "客户/N(C001)".
            dateSet.setValue("obj_type_name_", objTypeName);
            if (ObjTypeEnum.客户 == objType) {
                CusInfoEntity cusInfo = cusMap.get(dateSet.getString("code_"));
                if (cusInfo != null) {
                    dateSet.setValue("obj_type_name_", String.format("%s/%s(%s)", objTypeName, cusInfo.getName_(), cusInfo.getCode_()));
                }
            } else if (ObjTypeEnum.供应商 == objType) {
                SupInfoEntity supInfo = supMap.get(dateSet.getString("code_"));
                if (supInfo != null) {
                    dateSet.setValue("obj_type_name_", String.format("%s/%s(%s)", objTypeName, supInfo.getName_(), supInfo.getCode_()));
                }
            } else if (ObjTypeEnum.银行 == objType) {
                BankInfoEntity bankInfo = bankMap.get(dateSet.getString("code_"));
                if (bankInfo != null) {
                    dateSet.setValue("obj_type_name_", String.format("%s/%s(%s)", objTypeName, bankInfo.getName_(), bankInfo.getCode_()));
                }
            } else if (ObjTypeEnum.部门 == objType) {
                DeptEntity dept = deptMap.get(dateSet.getString("code_"));
                if (dept != null) {
                    dateSet.setValue("obj_type_name_", String.format("%s/%s(%s)", objTypeName, dept.getName_(), dept.getCode_()));
                }
            } else if (ObjTypeEnum.员工 == objType) {
                PhrEntity hr = hrManMap.get(dateSet.getString("code_"));
                if (hr != null) {
                    dateSet.setValue("obj_type_name_", String.format("%s/%s(%s)", objTypeName, hr.getName_(), hr.getCode_()));
                }
            }
        }

        return dateSet.setState(1);
    }

    /**
     * Creates one object and binds it to the source record named by code_; code_ here is the
     * source record's code, not the new object's code.
     */
    @DataValidates(value = {
            @DataValidate(value = "code_", message = "对象代码不允许为空！"),
            @DataValidate(value = "name_", message = "对象名称不允许为空！")
    })
    public DataSet append(IHandle handle, DataRow handIn) throws DataQueryException, DataValidateException {
        String code = handIn.getString("code_");
        String name = handIn.getString("name_");
        int maxCode = 1;
        MysqlQuery query = new MysqlQuery(handle);
        // Sorting on the numeric part after the first character, rather than on the text, puts
        // O1000 above O999. Only the top row is read.
        query.add("select code_ from %s where corp_no_='%s' order by cast(substring(code_, 2) as unsigned) desc",
                "ac_accounting_obj", handle.getCorpNo());
        query.setMaximum(1);
        query.open();
        if (!query.eof()) {
            String codeMax = query.getString("code_");
            // Example: a highest code of O012 gives 13, which formats to O013; with no objects the
            // code is O001. A suffix that is not digits makes Integer.parseInt throw
            // NumberFormatException.
            maxCode = Integer.parseInt(codeMax.substring(1)) + 1;
        }
        String codeMax = "O" + String.format("%03d", maxCode);
        ObjTypeEnum objType = handIn.getEnum("obj_type_", ObjTypeEnum.class);
        // For customers and suppliers the object takes the source record's name and ignores the
        // name sent in; a missing record aborts with DataQueryException. Other types keep the name
        // from handIn.
        if (objType == ObjTypeEnum.客户) {
            var entityCus = EntityOne.open(handle, CusInfoEntity.class, code).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("客户代码 %s 对应的客户不存在！"), code)));
            name = entityCus.get().getName_();
        }

        if (objType == ObjTypeEnum.供应商) {
            var entitySup = EntityOne.open(handle, SupInfoEntity.class, code).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("厂商代码 %s 对应的供应商不存在！"), code)));
            name = entitySup.get().getName_();
        }

        // The lambda below needs an effectively final copy, because name may be reassigned above.
        String objName = name;
        DataSet data = new DataSet();
        // The object insert and the ObjCode_ write on the source row share this transaction, and
        // commit is reached only when both succeed.
        try (Transaction tx = new Transaction(handle)) {
            // Fails if the generated code is already taken, so the source row is never linked to
            // another object's code.
            var entity = EntityOne.open(handle, AccountingObjEntity.class, codeMax);
            if (!entity.isEmpty()) {
                throw new DataQueryException(String.format(Lang.as("对象代码：%s 已存在，无法新增！"), codeMax));
            }
            entity.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setCode_(codeMax);
                item.setName_(objName);
                item.setObj_type_(objType);
                item.setUsed_(ObjUsedEnum.使用中);
                item.setRemark_(handIn.getString("remark_"));
            });
            data = entity.dataSet();
            // The type chooses the source table, and the row is looked up by CorpNo_ and the code_
            // from handIn.
            String table = this.getTable(objType);
            MysqlQuery sql = new MysqlQuery(handle);
            sql.add("select * from %s", table);
            SqlWhere where = sql.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("Code_", code);
            where.build();
            sql.open();
            // A source record that already carries an ObjCode_ is refused, so each record binds to
            // at most one object. The object inserted above has not been committed at this point.
            if (sql.current().hasValue("ObjCode_")) {
                throw new DataValidateException(String.format(Lang.as("%s 已创建对象代码 不允许再次创建！"), name));
            }

            sql.edit();
            sql.setValue("ObjCode_", codeMax);
            sql.post();

            // The returned head row is made writable and filled with the source record's fields,
            // so the caller gets the new object and its source together.
            data.head().setReadonly(false);
            data.head().copyValues(sql.current());
            tx.commit();
        }

        return data.setState(1);
    }

    @DataValidate(value = "name_", message = "对象名称不允许为空！")
    public DataSet appendFill(IHandle handle, DataRow handIn) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(handle);
        // The whole list is read, not just one row, because locate searches every object's name
        // for a duplicate.
        query.add("select code_,name_ from %s where corp_no_='%s' order by cast(substring(code_, 2) as unsigned) desc",
                "ac_accounting_obj", handle.getCorpNo());
        query.openReadonly();
        if (query.locate("name_", handIn.getString("name_"))) {
            throw new DataQueryException(String.format(Lang.as("对象名称：%s 已存在，无法新增！"), handIn.getString("name_")));
        }
        int maxCode = 1;
        // Uses the same numbering as append, taken from the current row of the list sorted by
        // descending code.
        if (!query.eof()) {
            String codeMax = query.getString("code_");
            maxCode = Integer.parseInt(codeMax.substring(1)) + 1;
        }
        String codeMax = "O" + String.format("%03d", maxCode);

        ObjTypeEnum objType = handIn.getEnum("obj_type_", ObjTypeEnum.class);
        EntityOne<AccountingObjEntity> entity = EntityOne.open(handle, AccountingObjEntity.class, codeMax);
        if (!entity.isEmpty()) {
            throw new DataQueryException(String.format(Lang.as("对象代码：%s 已存在，无法新增！"), codeMax));
        }
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(codeMax);
            item.setName_(handIn.getString("name_"));
            item.setObj_type_(objType);
            item.setUsed_(ObjUsedEnum.使用中);
            item.setRemark_(handIn.getString("remark_"));
        });
        return new DataSet().setState(1);
    }

    @DataValidate(value = "type_", message = "类型不允许为空！")
    public DataSet appendAll(IHandle handle, DataRow handIn) {
        ObjTypeEnum objType = handIn.getEnum("type_", ObjTypeEnum.class);
        String table = this.getTable(objType);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery accObj = new MysqlQuery(handle);
            accObj.add("select code_ from %s where corp_no_='%s' order by cast(substring(code_, 2) as unsigned) desc",
                    "ac_accounting_obj", handle.getCorpNo());
            accObj.setMaximum(1);
            accObj.openReadonly();
            // The next free number is worked out once, and each new row then takes the next one in
            // turn. Example: with O012 the highest and three unlinked rows, they get O013, O014
            // and O015.
            int maxCode = 1;
            if (!accObj.eof()) {
                String codeMax = accObj.getString("code_");
                maxCode = Integer.parseInt(codeMax.substring(1)) + 1;
            }
            MysqlQuery typeQuery = new MysqlQuery(handle);
            // Null and empty ObjCode_ both count as unlinked, the same test search uses when it
            // skips records.
            typeQuery.add("select * from %s where CorpNo_ = '%s' and (ObjCode_  is null or ObjCode_='')", table, handle.getCorpNo());
            typeQuery.open();
            List<AccountingObjEntity> objList = new ArrayList<>();
            while (typeQuery.fetch()) {
                String code = "O" + String.format("%03d", maxCode);
                AccountingObjEntity item = new AccountingObjEntity();
                item.setCorp_no_(handle.getCorpNo());
                item.setCode_(code);
                item.setName_(typeQuery.getString("Name_"));
                item.setObj_type_(objType);
                item.setUsed_(ObjUsedEnum.使用中);
                item.setRemark_("");
                objList.add(item);
                // Each source row gets its code as it is fetched, while the objects are collected
                // and inserted in one batch after the loop. Both happen in the same transaction.
                typeQuery.edit();
                typeQuery.setValue("ObjCode_", code);
                typeQuery.post();
                maxCode++;
            }
            var entityMany = EntityMany.open(handle, AccountingObjEntity.class);
            entityMany.insert(objList);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Maps an object type to the source table that stores its ObjCode_; any other value, including
     * null, gives an empty string.
     */
    private String getTable(ObjTypeEnum objType) {
        String table = "";
        if (ObjTypeEnum.客户 == objType) {
            table = "cusinfo";
        } else if (ObjTypeEnum.员工 == objType) {
            table = "p_hr";
        } else if (ObjTypeEnum.供应商 == objType) {
            table = "supinfo";
        } else if (ObjTypeEnum.银行 == objType) {
            table = "scmbank";
        } else if (ObjTypeEnum.部门 == objType) {
            table = "dept";
        }
        return table;
    }

    @DataValidate(value = "code_", message = "对象代码不允许为空")
    public DataSet modify(IHandle handle, DataRow handIn) throws DataQueryException {
        String code = handIn.getString("code_");
        String name = handIn.getString("name_");
        ObjUsedEnum used = handIn.getEnum("used_", ObjUsedEnum.class);
        String remark = handIn.getString("remark_");
        var entity = EntityOne.open(handle, AccountingObjEntity.class, code);
        // An unknown code aborts with DataQueryException instead of inserting a new object.
        if (entity.isEmpty()) {
            throw new DataQueryException(String.format(Lang.as("对象代码：%s 不存在 无法进行修改"), code));
        }
        entity.update(item -> {
            item.setName_(name);
            item.setUsed_(used);
            item.setRemark_(remark);
        });
        // Returns the updated object's row.
        return entity.dataSet().setState(1);
    }
}

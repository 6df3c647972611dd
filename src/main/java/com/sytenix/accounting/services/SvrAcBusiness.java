/*
 * Lists and edits business-module settings stored as AcBusinessEntity rows. search applies
 * optional text, enable and code filters. When no filter is given and nothing is stored,
 * initAccCodeList seeds one enabled row per public field of BusinessModuleImpl, and search returns
 * those rows. modify changes a module's name and enabled flag and records the year-month whenever
 * the module is enabled.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.entity.AcBusinessEntity;
import site.diteng.common.accounting.entity.BusinessModule;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrAcBusiness implements IService {

    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        EntityMany<AcBusinessEntity> arBusinessOne = EntityMany.open(handle, AcBusinessEntity.class, where -> {
            // SearchText_ is matched against either the module code or the module name.
            if (handIn.hasValue("SearchText_")) {
                where.AND().like("module_code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("module_name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }

            if (handIn.hasValue("enable_")) {
                where.eq("enable_", handIn.getBoolean("enable_"));
            }

            if (handIn.hasValue("module_code_")) {
                where.eq("module_code_", handIn.getString("module_code_"));
            }
        });

        // Seeding happens only for an unfiltered empty result, because an empty result under a
        // filter does not mean the table is empty.
        if (arBusinessOne.isEmpty() && !handIn.hasValue("SearchText_")
                && !handIn.hasValue("enable_") && !handIn.hasValue("module_code_")) {
            arBusinessOne = this.initAccCodeList(handle);
        }

        return arBusinessOne.dataSet().setState(1);
    }

    @DataValidate(value = "module_code_", message = "模组代码不允许为空！")
    public DataSet modify(IHandle handle, DataRow handIn) throws WorkingException {
        // The code is the entity key; a code with no stored row throws instead of creating one.
        var code = handIn.getString("module_code_");
        EntityOne<AcBusinessEntity> entityOne = EntityOne.open(handle, AcBusinessEntity.class, code);
        if (entityOne.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("模组代码：%s 不存在，无法修改！"), code));
        }
        entityOne.update(item -> {
            item.setModule_name_(handIn.getString("module_name_"));
            item.setEnable_(handIn.getBoolean("enable_"));
            //如果是启用就要记录启用时间
            if (handIn.getBoolean("enable_")) {
                // Every save with enable_ true restamps the current year-month, while a save with
                // enable_ false keeps the old enable_ym_.
                item.setEnable_ym_(Integer.parseInt(new Datetime().getYearMonth()));
            }
        });

        return new DataSet().setState(1);
    }

    private static Logger log = LoggerFactory.getLogger(SvrAcBusiness.class);

    /**
     * Synchronized and rechecked on entry, so a caller that waited on the lock finds the rows the
     * first caller inserted and returns them rather than inserting a second set.
     */
    private synchronized EntityMany<AcBusinessEntity> initAccCodeList(IHandle handle) {
        // 初始化默认资料
        EntityMany<AcBusinessEntity> arBusinessOne = EntityMany.open(handle, AcBusinessEntity.class);
        if (!arBusinessOne.isEmpty()) {
            return arBusinessOne;
        }
        // 取默认模组代码
        Field[] bmFields = BusinessModuleImpl.class.getFields();
        // 取账套开账期别年月
        String yearMonth = AccGeneralInitYearMonth.getYearMonth(handle);
        // With no opening year-month configured, the current year-month becomes each module's
        // start.
        if (Utils.isEmpty(yearMonth)) {
            yearMonth = new Datetime().getYearMonth();
        }
        int ym = Integer.parseInt(yearMonth);

        List<AcBusinessEntity> list = new ArrayList<>();
        for (var bmfield : bmFields) {
            try {
                // For a static field the argument to get is ignored. A non-static field raises
                // IllegalArgumentException, which is logged below, and that field is skipped.
                BusinessModule bm = (BusinessModule) bmfield.get(BusinessModule.class);
                AcBusinessEntity item = new AcBusinessEntity();
                item.setModule_code_(bm.getModule_code_());
                item.setModule_name_(bm.getModule_name_());
                item.setOrder_(bm.getOrder());
                item.setEnable_(true);
                // 默认从系统开账期别开始启用
                item.setEnable_ym_(ym);
                list.add(item);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                log.error(e.getMessage(), e);
            }

        }
        // All collected modules are inserted in one call, then the same entity is handed back to
        // search.
        arBusinessOne.insert(list);
        return arBusinessOne;
    }
}

/*
 * Records fixed-asset check entries and turns each entry into a chain of linked finance documents.
 * append resolves or creates the department, supplier and asset class record, checks the three
 * account codes, posts a WareCheckEntity row and then runs wareCheckFinal on it inside the same
 * transaction. wareCheckFinal walks the chosen check rows and calls createClass, which stores
 * ClassCode_ back on the row. It then builds FB, DC, AF and BD documents in that order, each
 * citing the previous document's TBNo_ and It_. search lists check rows with codes shown as
 * readable names, and clearCheckData lets a super user delete the corporation's asset data.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.WareClassRecordEntity;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareCheckEntity;
import com.sytenix.pa.entity.WareClassEntity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.WareClassDefaultCRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultDRAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultFAAcc;
import site.diteng.common.admin.services.options.corp.WareClassDefaultMRAcc;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.common.pa.entity.DeprecationMethodEnum;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;

/**
 * Spring component whose service methods each take the caller's IHandle plus an input DataRow and
 * return a DataSet set to state 1 on success. The handle's corporation number scopes the queries.
 */
@Component
@LastModified(main = "王五", name = "王五", date = "2024-03-13")
public class SvrWareCheck implements IService {
    /**
     * Shared user cache. search turns user codes into names with it, and clearCheckData reads the
     * caller's super-user flag from it.
     */
    @Autowired
    private UserList userList;

    /**
     * Only asks ServiceSign to generate source for this class; it plays no part in the service
     * calls.
     */
    public static void main(String[] args) {
        // 生成当前类的源代码
        ServiceSign.buildSourceCode(SvrWareCheck.class);
    }

    /**
     * Builds a filter from whichever of ClassName_, WareName_, DeptCode_ and SearchText_ headIn
     * carries, always limited to the caller's corporation. It loads the matching check rows and
     * replaces code columns with readable names. With no filter fields set, it returns every check
     * row of the corporation.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, WareCheckEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());

        // bind ties the cell to its field name, so key() below reuses "ClassName_" as the column
        // name. Only a non-empty value adds a condition.
        DataCell className = headIn.bind("ClassName_");
        if (className.hasValue()) {
            where.eq(className.key(), className.getString());
        }

        // WareName_ is matched with LIKE using LinkOptionEnum.All, while ClassName_ and DeptCode_
        // need an exact match.
        DataCell wareName = headIn.bind("WareName_");
        if (wareName.hasValue()) {
            where.like(wareName.key(), wareName.getString(), SqlWhere.LinkOptionEnum.All);
        }

        DataCell deptCode = headIn.bind("DeptCode_");
        if (deptCode.hasValue()) {
            where.eq(deptCode.key(), deptCode.getString());
        }

        // SearchText_ adds an AND group whose two branches are ORed. A row qualifies when its
        // WareSpec_ or its Remark_ equals the text exactly; this is not a partial match.
        DataCell searchText = headIn.bind("SearchText_");
        if (searchText.hasValue()) {
            where.AND()
                    .eq("WareSpec_", searchText.getString())
                    .or()
                    .eq("Remark_", searchText.getString());
        }

        SqlText sqlText = where.build();
        EntityMany<WareCheckEntity> entity = EntityMany.open(handle, WareCheckEntity.class, sqlText);
        // The loop below overwrites AssetType_, UseStatus_ and DeprecationMethod_ with display
        // names, so the returned rows hold text where the table holds codes. Storage is disabled
        // on the set before that happens.
        DataSet dataOut = entity.dataSet().disableStorage();

        // Department and employee names come from batch caches built once here, not from a query
        // per row.
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> hr = EntityQuery.findBatch(handle, PhrEntity.class);

        while (dataOut.fetch()) {
            // The TypeSet maps are keyed by the code as text, so an AssetType_ of 1 is looked up
            // under "1". The name replaces the number in the same column.
            dataOut.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dataOut.getInt("AssetType_"))));
            dataOut.setValue("UseStatus_", AssetStatus.getName(dataOut.getInt("UseStatus_")));
            dataOut.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dataOut.getInt("DeprecationMethod_"))));

            // UpdateName_ and AppName_ are extra columns filled from the user cache using the
            // stored user codes.
            String updateCode = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", userList.getName(updateCode));

            String appCode = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", userList.getName(appCode));

            // UserCode_ is resolved against the employee cache, not the user cache; DeptCode_ is
            // resolved against departments.
            dataOut.setValue("UserName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            dataOut.setValue("DeptName_", dept.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
        }
        return dataOut.setState(1);
    }

    /**
     * The framework checks these four fields before append runs and rejects the call with the
     * message, with %s replaced by the label. The department is given as DeptName, the same key
     * append reads, and is a name, not a code.
     */
    @DataValidates({
            @DataValidate(value = "ClassName_", name = "资产类别", message = "%s不允许为空!"),
            @DataValidate(value = "WareName_", name = "资产名称", message = "%s不允许为空!"),
            @DataValidate(value = "DeptName", name = "部门", message = "%s不允许为空!"),
            @DataValidate(value = "Supplier_", name = "供应商", message = "%s不允许为空!"),
    })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Everything below runs in one transaction. tx.commit is reached only after every step has
        // succeeded, including the whole wareCheckFinal chain. Any exception leaves the block
        // without committing.
        try (Transaction tx = new Transaction(handle)) {
            String deptCode = "";
            String supCode = "";

            // 部门
            String deptName = headIn.getString("DeptName");
            // 供应商
            String supplier = headIn.getString("Supplier_");

            // The department is matched by name. With several matches the first is used. With
            // none, a new department is added through the department service and its returned
            // Code_ is used.
            EntityMany<DeptEntity> deptEntity = EntityMany.open(handle, DeptEntity.class, where -> where.eq("Name_", deptName));
            if (deptEntity.isEmpty()) {
                ServiceSign svr = PdmServices.TAppDept.Append.callLocal(handle, DataRow.of("Name_", deptName));
                if (svr.isFail()) {
                    throw new DataQueryException(Lang.as("获取部门代码为空！"));
                }
                deptCode = svr.dataOut().head().getString("Code_");
            } else {
                deptCode = deptEntity.get(0).getCode_();
            }

            // The supplier matches on either its short name or its full name. A missing supplier
            // is created with both names set to the input text, and a failed creation aborts with
            // the service message.
            EntityOne<SupInfoEntity> supEntity = EntityOne.open(handle, SupInfoEntity.class, where -> where.AND().eq("ShortName_", supplier).or().eq("Name_", supplier));
            if (supEntity.isEmpty()) {
                ServiceSign svr = ScmServices.TAppSupInfo.Append.callLocal(handle, DataRow.of("ShortName_", supplier, "Name_", supplier));
                if (svr.isFail()) {
                    throw new DataQueryException(Lang.as("获取供应商代码失败，失败原因：%s"), svr.message());

                }
                supCode = svr.dataOut().head().getString("Code_");
            } else {
                supCode = supEntity.get().getCode_();
            }

            // Each account code comes from headIn when given, otherwise from the corporation's
            // default option. The three codes are checked together just below.
            String drAccCode = headIn.hasValue("DrAccCode_") ? headIn.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle);//折旧费用科目
            String crAccCode = headIn.hasValue("CrAccCode_") ? headIn.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle);//累计折旧科目
            String faAccCode = headIn.hasValue("FAAccCode_") ? headIn.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle);//固定资产科目

            if (Utils.isEmpty(crAccCode) || Utils.isEmpty(drAccCode) || Utils.isEmpty(faAccCode)) {
                throw new DataValidateException(Lang.as("固定资产科目、累计折旧科目、折旧费用科目都不能为空，可以在系统参数设置中设置默认科目代码"));
            }

            // One query fetches whichever of the three codes exist. Each code is then checked on
            // its own, so a missing fixed-asset code is reported before the other two.
            List<String> accList = EntityQuery.findMany(handle, Acctype2Entity.class, where -> where.in("Code_", Arrays.asList(crAccCode, drAccCode, faAccCode))).stream().map(m -> m.getCode_()).collect(Collectors.toList());
            DataValidateException.stopRun(Lang.as("固定资产科目代码不存在，导入失败"), !accList.contains(faAccCode));
            DataValidateException.stopRun(Lang.as("累计折旧科目代码不存在，导入失败"), !accList.contains(crAccCode));
            DataValidateException.stopRun(Lang.as("折旧费用科目代码不存在，导入失败"), !accList.contains(drAccCode));

            // Collects the parent codes of accounts whose PCode_ is one of the three. A code that
            // appears here has child accounts, so it is not a bottom-level account. For example,
            // if account 160101 has PCode_ 1601 and faAccCode is 1601, the call stops.
            List<String> pList = EntityQuery.findMany(handle, Acctype2Entity.class, where -> where.in("PCode_", Arrays.asList(crAccCode, drAccCode, faAccCode))).stream().map(m -> m.getPCode_()).collect(Collectors.toList());
            DataValidateException.stopRun(Lang.as("固定资产科目代码不是底阶科目代码，导入失败"), pList.contains(faAccCode));
            DataValidateException.stopRun(Lang.as("累计折旧科目代码不是底阶科目代码，导入失败"), pList.contains(crAccCode));
            DataValidateException.stopRun(Lang.as("折旧费用科目代码不是底阶科目代码，导入失败"), pList.contains(drAccCode));

            // 这里要判断是否存在类别，如果存在就直接修改类别相关参数，如果不存在就添加类别
            EntityOne<WareClassRecordEntity> classRecordEntity = EntityOne.open(handle, WareClassRecordEntity.class, where -> where.eq("ClassName_", headIn.getString("ClassName_")));
            String code = "";
            if (classRecordEntity.isEmpty()) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("ClassName_", headIn.getString("ClassName_"));
                dataRow.setValue("DrAccCode_", drAccCode);
                dataRow.setValue("CrAccCode_", crAccCode);
                dataRow.setValue("FAAccCode_", faAccCode);
                // MrAccCode_ has no input field, so it always takes the corporation default.
                dataRow.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));

                ServiceSign svr = FinanceServices.SvrWareClassRecord.append.callLocal(handle, dataRow);
                if (svr.isFail()) {
                    throw new DataValidateException(Lang.as("无法添加新资产类别！"));
                }
                code = svr.dataOut().getString("Code_");
            } else {
                code = classRecordEntity.get().getCode_();
                DataRow dataRow = new DataRow();
                dataRow.setValue("Code_", code);
                dataRow.setValue("ClassName_", headIn.getString("ClassName_"));
                dataRow.setValue("DrAccCode_", drAccCode);
                dataRow.setValue("CrAccCode_", crAccCode);
                dataRow.setValue("FAAccCode_", faAccCode);
                dataRow.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
                // Used_ is copied from the stored record so that the modify call keeps it
                // unchanged.
                dataRow.setValue("Used_", classRecordEntity.get().getUsed_());
                ServiceSign svr = FinanceServices.SvrWareClassRecord.modify.callLocal(handle, dataRow);
                if (svr.isFail()) {
                    throw new DataValidateException(Lang.as("无法修改资产类别！"));
                }
            }

            // Quantity is checked only after department, supplier and class record have been
            // written. A value of 0 or below throws, and the transaction is then left without a
            // commit.
            double num = headIn.getDouble("Num_");
            if (num <= 0) {
                throw new DataValidateException(String.format(Lang.as("数量%s不正确！"), num));
            }

            EntityMany<WareCheckEntity> sql = EntityMany.open(handle, WareCheckEntity.class);
            // newEntity starts a row in this EntityMany; the setters below fill it and post stores
            // it.
            WareCheckEntity entity = sql.newEntity();
            entity.setYear_(headIn.getString("Year_"));
            entity.setBetween_(headIn.getString("Between_"));
            entity.setActionTime_(headIn.getFastDate("ActionTime_"));
            entity.setAssetNo_(headIn.getString("AssetNo_"));
            entity.setCode_(code);
            entity.setClassName_(headIn.getString("ClassName_"));
            entity.setWareName_(headIn.getString("WareName_"));
            entity.setWareSpec_(headIn.getString("WareSpec_"));
            entity.setUnit_(headIn.getString("Unit_"));
            entity.setDeptCode_(deptCode);
            entity.setSupCode_(supCode);
            // Asset type, depreciation method and use status ignore the input. They are fixed to
            // the 固定资产 key, the 平均折旧 code and the 可领用 ordinal.
            entity.setAssetType_(AssetTypeEnum.固定资产.getKey());
            // Action_ text is compared with the translated labels. "购入" gives 0, "出售" gives 1, and
            // any other text, including empty, gives 2.
            entity.setAction_(Lang.as("购入").equals(headIn.getString("Action_")) ? 0 : Lang.as("出售").equals(headIn.getString("Action_")) ? 1 : 2);
            // Money fields go through Utils.roundTo with -2, which keeps two decimals, so 12.341
            // becomes 12.34. createFB later treats this Price_ as the total amount of the row.
            entity.setPrice_(Utils.roundTo(headIn.getDouble("Price_"), -2));
            entity.setNum_(num);
            entity.setProducer_(headIn.getString("Producer_"));
            entity.setProducerArea_(headIn.getString("ProducerArea_"));
            entity.setSupplier_(headIn.getString("Supplier_"));
            entity.setDocumentStaff_(headIn.getString("DocumentStaff_"));
            entity.setVerify_(headIn.getString("Verify_"));
            entity.setAccessEquip_(headIn.getString("AccessEquip_"));
            entity.setWorkUnit_(headIn.getString("WorkUnit_"));
            entity.setEconomicUse_(headIn.getString("EconomicUse_"));
            entity.setLocation_(headIn.getString("Location_"));
            entity.setInDate_(headIn.getFastDate("InDate_"));
            entity.setRate_(headIn.getDouble("Rate_"));
            entity.setOriginalValue_(Utils.roundTo(headIn.getDouble("OriginalValue_"), -2));
            entity.setOriginalChange_(Utils.roundTo(headIn.getDouble("OriginalChange_"), -2));
            entity.setReadyDec_(headIn.getDouble("ReadyDec_"));
            entity.setReadyDecChange_(headIn.getDouble("ReadyDecChange_"));
            entity.setDeprecationMethod_(DeprecationMethodEnum.平均折旧.getCode());
            entity.setUseStatus_(AssetStatus.可领用.ordinal());
            entity.setBuyDeprecationTotal_(headIn.getDouble("BuyDeprecationTotal_"));
            entity.setTotalDeprecationMonth_(headIn.getDouble("TotalDeprecationMonth_"));
            entity.setDeprecationMonth_(headIn.getDouble("DeprecationMonth_"));
            entity.setNetSalvage_(Utils.roundTo(headIn.getDouble("NetSalvage_"), -2));
            entity.setOriginalDeprecationAmount_(Utils.roundTo(headIn.getDouble("OriginalDeprecationAmount_"), -2));
            entity.setDeprecationChange_(headIn.getDouble("DeprecationChange_"));
            entity.setCrAccCode_(crAccCode);
            entity.setDrAccCode_(drAccCode);
            entity.setFAAccCode_(faAccCode);
            // CheckDate_ falls back to today's date through new FastDate() when headIn has none.
            entity.setCheckDate_(headIn.hasValue("CheckDate_") ? headIn.getFastDate("CheckDate_") : new FastDate());
            entity.setRemark_(headIn.getString("Remark_"));

            sql.post(entity);
            // The new row's UID_ is passed as the uids value, so the document chain runs for this
            // row inside the same transaction, before commit.
            wareCheckFinal(handle, DataRow.of("uids", sql.dataSet().current().getValue("UID_")));
            tx.commit();
            return sql.dataSet().disableStorage().setState(1);
        }
    }

    /**
     * Processes the check rows whose UID_ is in headIn's uids. For each row it fills a missing
     * depreciation method and creates or updates the ware class. When the row has a positive Num_,
     * a DeptCode_ and a SupCode_, it also creates FB, DC and AF documents, plus a BD document if
     * UserCode_ is set. Other rows get only the class step. Any failed service call throws and
     * ends the loop.
     */
    public DataSet wareCheckFinal(IHandle handle, DataRow headIn) throws DataValidateException {
        String uids = headIn.getString("uids");
        SqlQuery ds = EntityMany.open(handle, WareCheckEntity.class, where -> where.in("UID_", uids)).dataSet();
        // The loaded rows are made writable because this loop and createClass write
        // DeprecationMethod_ and ClassCode_ into the current row. The document builders then read
        // those values. Nothing here posts the edits back.
        ds.setReadonly(false);
        while (ds.fetch()) {
            DataRow current = ds.current();
            if (!current.hasValue("DeprecationMethod_")) {
                Map<String, String> dm = TypeSet.getDeprecationMethod();
                // Takes the first key the deprecation method map yields as the default.
                current.setValue("DeprecationMethod_", dm.keySet().toArray()[0]);
            }

            // 添加资产类别
            this.createClass(handle, current);

            // 判断条件
            int num = current.getInt("Num_");
            boolean hasDept = current.hasValue("DeptCode_");
            boolean hasSup = current.hasValue("SupCode_");
            // The order matters. DC is built from the downloaded FB data, AF from the downloaded
            // DC data, and BD cites the FB number and line.
            if (num > 0 && hasDept && hasSup) {
                // 单据创建顺序：FB→DC→AF→BD
                // FB
                DataSet dsFB = this.createFB(handle, current);
                // DC
                DataSet dsDC = this.createDC(handle, current, dsFB);
                // AF
                this.createAF(handle, current, dsDC);
                // BD
                boolean hasUser = current.hasValue("UserCode_");
                // Without a UserCode_, the row stops after AF and the loop moves on to the next
                // row.
                if (!hasUser) {
                    continue;
                }
                this.createBD(handle, current, dsFB.getString("TBNo_"), dsFB.getInt("It_"));
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Loads the FB line by number and line and creates an empty BD header. It then writes one BD
     * line per unit, saves the lines and closes the document with Status_ 1. The unit count is
     * UseNum_ when positive, else Num_. With UseNum_ 0 and Num_ 3 it writes three lines, each with
     * Num_ 1 and OriAmount_ equal to that line's Price_.
     */
    private void createBD(IHandle handle, DataRow dr, String fbNo, int fbIt) throws DataValidateException {
        // 下载采购单
        ServiceSign svr1 = FinanceServices.SvrWareTranBD.downloadFB.callLocal(handle,
                DataRow.of("TBNo_", fbNo, "It_", fbIt));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        DataSet dsFB = svr1.dataOut();

        // 生成领用单头部
        ServiceSign svr2 = FinanceServices.SvrWareTranBD.append.callLocal(handle);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }
        // The header number returned by append is the number under which modify saves the lines
        // below.
        String bdNo = svr2.dataOut().head().getString("TBNo_");
        boolean hasNum = dr.getDouble("UseNum_") > 0;
        double num = hasNum ? dr.getDouble("UseNum_") : dr.getDouble("Num_");
        DataSet dataBD = new DataSet();
        dataBD.head().setValue("TBNo_", bdNo);
        dataBD.head().setValue("UserCode_", dr.getString("UserCode_"));
        // TBDate_ is set on the head from UseDate_, and on each line only when UseDate_ has a
        // value.
        dataBD.head().setValue("TBDate_", dr.getFastDate("UseDate_"));
        dataBD.head().setValue("DeptCode_", dr.getString("DeptCode_"));

        // 生成领用单身部
        for (int i = 1; i <= num; i++) {
            // Each pass points dsFB at record i, so the i-th BD line takes its spec, unit, asset
            // number and price from the i-th FB record. WareCode_ and Remark_ come from the FB
            // head instead.
            dsFB.setRecNo(i);
            dataBD.append();
            dataBD.setValue("CorpNo_", handle.getCorpNo()); // 账套号
            dataBD.setValue("TBNo_", bdNo); // 单别单号
            dataBD.setValue("It_", dataBD.recNo()); // 行号
            dataBD.setValue("ClassCode_", dr.getString("ClassCode_")); // 资产类别
            dataBD.setValue("WareCode_", dsFB.head().getString("WareCode_")); // 资产编号
            dataBD.setValue("WareSpec_", dsFB.getString("WareSpec_")); // 规格型号
            dataBD.setValue("Unit_", dsFB.getString("Unit_")); // 单位
            dataBD.setValue("DeprecationMethod_", dr.getString("DeprecationMethod_")); // 折旧方式
            dataBD.setValue("AssetType_", dr.getInt("AssetType_")); // 资产类型
            dataBD.setValue("AssetNo_", dsFB.getString("AssetNo_")); // 资产号
            dataBD.setValue("Num_", 1); // 数量
            dataBD.setValue("Price_", dsFB.getDouble("Price_")); // 价格
            dataBD.setValue("OriAmount_", 1 * dsFB.getDouble("Price_")); // 金额
            dataBD.setValue("Remark_", dsFB.head().getString("Remark_")); // 备注
            dataBD.setValue("Final_", false); // 是否定案

            if (dr.hasValue("UseDate_")) {
                dataBD.setValue("TBDate_", dr.getFastDate("UseDate_"));
            }

            // 查阅来源
            dataBD.setValue("FBNo_", fbNo);
            // FBNo_ and FBIt_ on every line point back to the single FB line passed in.
            dataBD.setValue("FBIt_", fbIt);
        }

        // modify saves the header fields and the lines under bdNo. Only after it succeeds is
        // Status_ set to 1 and update_status called to close the document.
        ServiceSign svr3 = FinanceServices.SvrWareTranBD.modify.callLocal(handle, dataBD);
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }

        dataBD.head().setValue("Status_", 1); // 结单状态
        ServiceSign svr4 = FinanceServices.SvrWareTranBD.update_status.callLocal(handle, dataBD.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
    }

    /**
     * Appends an AF header for the row's supplier and writes one line from the current DC record.
     * The header is marked IsInit_ and carries the check date, the opening accumulated
     * depreciation and the net salvage from the check row. It is then saved, closed with Status_ 1
     * and downloaded again.
     */
    private DataSet createAF(IHandle handle, DataRow dr, DataSet dc) throws DataValidateException {
        ServiceSign svr1 = FinanceServices.SvrWareTranAF.append.callLocal(handle,
                DataRow.of("SupCode_", dr.getString("SupCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String afNo = svr1.dataOut().head().getString("TBNo_");

        DataSet dataAF = new DataSet();
        dataAF.head().setValue("TBNo_", afNo);
        dataAF.head().setValue("Remark_", dr.getString("Remark_")); // 根据清点文档备注
        dataAF.head().setValue("DeptCode_", dr.getString("DeptCode_")); // 部门代码
        dataAF.head().setValue("CheckDate_", dr.getFastDate("CheckDate_")); // 清点日期
        dataAF.head().setValue("OriginalDeprecationAmount_", dr.getDouble("OriginalDeprecationAmount_")); // 期初累计折旧
        dataAF.head().setValue("NetSalvage_", dr.getDouble("NetSalvage_")); // 预计净残值
        dataAF.head().setValue("IsInit_", true);

        dataAF.append();
        dataAF.setValue("TBNo_", afNo);
        dataAF.setValue("It_", dataAF.recNo());
        dataAF.setValue("ClassCode_", dc.getString("ClassCode_"));
        dataAF.setValue("InDate_", dr.getFastDate("InDate_"));
        dataAF.setValue("WareCode_", dc.getString("WareCode_"));
        dataAF.setValue("WareSpec_", dc.getString("WareSpec_"));
        dataAF.setValue("Unit_", dc.getString("Unit_"));
        dataAF.setValue("AssetType_", dr.getInt("AssetType_"));
        dataAF.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));
        dataAF.setValue("Num_", dc.getDouble("Num_"));
        dataAF.setValue("Price_", dc.getDouble("Price_"));
        dataAF.setValue("OriAmount_", dc.getDouble("OriAmount_"));
        dataAF.setValue("Final_", false);
        dataAF.setValue("Remark_", dr.getString("Remark_"));
        // 查阅来源
        dataAF.setValue("DCNo_", dc.getString("TBNo_"));
        dataAF.setValue("DCIt_", dc.getInt("It_"));

        ServiceSign svr2 = FinanceServices.SvrWareTranAF.modify.callLocal(handle, dataAF);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }

        dataAF.head().setValue("Status_", 1); // 结单
        ServiceSign svr3 = FinanceServices.SvrWareTranAF.update_status.callLocal(handle, dataAF.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }

        // The caller receives this downloaded copy taken after closing, not dataAF itself.
        ServiceSign svr4 = FinanceServices.SvrWareTranAF.download.callLocal(handle, dataAF.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        return svr4.dataOut();
    }

    /**
     * Follows the same pattern as createAF: append a header for the supplier, write one line,
     * modify, close with Status_ 1 and download. The line takes class, ware code, spec, unit,
     * price and amount from the FB data and links back through FBNo_ and FBIt_.
     */
    private DataSet createDC(IHandle handle, DataRow dr, DataSet fb) throws DataValidateException {
        ServiceSign svr1 = FinanceServices.SvrWareTranDC.append.callLocal(handle,
                DataRow.of("SupCode_", dr.getString("SupCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String dcNo = svr1.dataOut().head().getString("TBNo_");

        DataSet dataDC = new DataSet();
        dataDC.head().setValue("TBNo_", dcNo);
        dataDC.head().setValue("Remark_", dr.getString("Remark_")); // 根据清点文档备注

        dataDC.append();
        dataDC.setValue("CorpNo_", handle.getCorpNo()); // 账套号
        dataDC.setValue("TBNo_", dcNo); // 单别单号
        dataDC.setValue("It_", dataDC.recNo()); // 行号
        dataDC.setValue("ClassCode_", fb.getString("ClassCode_")); // 资产类别
        dataDC.setValue("WareCode_", fb.getString("WareCode_")); // 资产编号
        dataDC.setValue("WareSpec_", fb.getString("WareSpec_")); // 规格型号

        dataDC.setValue("Unit_", fb.getString("Unit_")); // 单位
        dataDC.setValue("AssetType_", dr.getInt("AssetType_")); // 资产类型
        dataDC.setValue("DeprecationMethod_", dr.getString("DeprecationMethod_")); // 折旧方式
        // Quantity is what remains open on the FB line. Num_ 5 with BuyNum_ 2 gives 3; with
        // BuyNum_ 0 it gives the full 5.
        dataDC.setValue("Num_", fb.getDouble("Num_") - fb.getDouble("BuyNum_")); // 数量
        dataDC.setValue("Price_", fb.getDouble("Price_")); // 价格
        dataDC.setValue("OriAmount_", fb.getDouble("OriAmount_")); // 金额
        dataDC.setValue("Final_", false); // 是否定案
        dataDC.setValue("Remark_", dr.getString("Remark_")); // 备注

        // 查阅来源
        dataDC.setValue("FBNo_", fb.getString("TBNo_"));
        dataDC.setValue("FBIt_", fb.getInt("It_"));

        ServiceSign svr2 = FinanceServices.SvrWareTranDC.modify.callLocal(handle, dataDC);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }

        dataDC.head().setValue("Status_", 1); // 结单
        ServiceSign svr3 = FinanceServices.SvrWareTranDC.update_status.callLocal(handle, dataDC.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }
        ServiceSign svr4 = FinanceServices.SvrWareTranDC.download.callLocal(handle, dataDC.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        return svr4.dataOut();
    }

    /**
     * Starts the chain. It appends an FB header for the row's department and writes one line from
     * the check row. It then saves the line, closes the document with Status_ 1 and returns the
     * downloaded FB data, whose TBNo_ and It_ the later steps cite.
     */
    private DataSet createFB(IHandle handle, DataRow dr) throws DataValidateException {
        ServiceSign svr1 = FinanceServices.SvrWareTranFB.append.callLocal(handle,
                DataRow.of("DeptCode_", dr.getString("DeptCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");

        DataSet dsFB = new DataSet();
        dsFB.head().setValue("TBNo_", tbNo);
        dsFB.head().setValue("Remark_", dr.getString("Remark_")); // 根据清点文档备注

        dsFB.append();
        dsFB.setValue("TBNo_", tbNo); // 单号
        dsFB.setValue("It_", dsFB.recNo()); // 行号
        // This is the ClassCode_ that createClass has just stored on the row, so createClass must
        // run before this method.
        dsFB.setValue("ClassCode_", dr.getString("ClassCode_")); // 资产类别
        dsFB.setValue("Unit_", dr.getString("Unit_")); // 单位
        dsFB.setValue("WareSpec_", dr.getString("WareSpec_")); // 规格型号
        dsFB.setValue("Num_", dr.getDouble("Num_")); // 数量
        // The check row's Price_ is treated as a total amount and becomes OriAmount_ below. The
        // unit price is that total divided by Num_, so Price_ 1000 with Num_ 3 gives 333.33.
        // wareCheckFinal calls this only after its Num_ > 0 check.
        dsFB.setValue("Price_", Utils.roundTo(dr.getDouble("Price_") / dr.getDouble("Num_"), -2)); // 单位价格 = 金额 / 数量
        dsFB.setValue("Final_", false); // 定案状态
        dsFB.setValue("Remark_", dr.getString("Remark_")); // 备注
        dsFB.setValue("OriAmount_", dr.getDouble("Price_"));

        ServiceSign svr2 = FinanceServices.SvrWareTranFB.modify.callLocal(handle, dsFB);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }

        dsFB.head().setValue("Status_", 1); // 结单
        ServiceSign svr3 = FinanceServices.SvrWareTranFB.update_status.callLocal(handle, dsFB.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }
        ServiceSign svr4 = FinanceServices.SvrWareTranFB.download.callLocal(handle, dsFB.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        return svr4.dataOut();
    }


    /**
     * Finds the ware class by corporation, ClassName_ and WareName_. It appends the class when
     * missing and modifies it otherwise, sending the same fields in both cases. The resulting
     * ClassCode_ is then written onto dr for the document builders.
     */
    private void createClass(IHandle handle, DataRow dr) throws DataValidateException {
        SqlWhere where = SqlWhere.create(WareClassEntity.class);
        where.eq("CorpNo_", handle.getCorpNo())
                .eq("ClassName_", dr.getValue("ClassName_"))
                .eq("WareName_", dr.getValue("WareName_"));
        SqlText build = where.build();
        EntityOne<WareClassEntity> entity = EntityOne.open(handle, WareClassEntity.class, build);
        String classCode = "";
        if (entity.isEmpty()) {
            // 添加新资产类别
            DataRow headIn = new DataRow();
            headIn.copyValues(dr, "Code_", "ClassName_", "WareName_", "Unit_", "AssetType_",
                    "DeptCode_", "OriginalDeprecationAmount_", "Producer_", "Supplier_",
                    "ProducerArea_", "DocumentStaff_", "AccessEquip_", "WorkUnit_", "EconomicUse_",
                    "Location_", "Rate_", "Verify_", "Remark_");
            // Salvage share of the price: NetSalvage_ 500 with Price_ 10000 gives 0.05.
            headIn.setValue("SalvageValuePercent_", dr.getDouble("NetSalvage_") / dr.getDouble("Price_"));
            // Each account code uses the row's own value when present and the corporation default
            // otherwise, the same rule append applies.
            headIn.setValue("DrAccCode_", dr.hasValue("DrAccCode_") ? dr.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle));//折旧费用科目
            headIn.setValue("CrAccCode_", dr.hasValue("CrAccCode_") ? dr.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle));//累计折旧科目
            headIn.setValue("FAAccCode_", dr.hasValue("FAAccCode_") ? dr.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle));//固定资产科目
            headIn.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
            // ServiceLife_ is filled from TotalDeprecationMonth_.
            headIn.setValue("ServiceLife_", dr.getDouble("TotalDeprecationMonth_"));
            headIn.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));

            ServiceSign svr = FinanceServices.SvrWareClass.append.callLocal(handle, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            DataRow headOut = svr.dataOut().head();
            // A new class takes the ClassCode_ returned by the append service.
            classCode = headOut.getString("ClassCode_");
        } else {
            // 修改资产类别
            classCode = entity.dataSet().getString("ClassCode_");
            DataRow headIn = new DataRow();
            headIn.copyValues(dr, "Code_", "ClassName_", "WareName_", "Unit_", "AssetType_",
                    "DeptCode_", "OriginalDeprecationAmount_", "Producer_", "Supplier_",
                    "ProducerArea_", "DocumentStaff_", "AccessEquip_", "WorkUnit_", "EconomicUse_",
                    "Location_", "Rate_", "Verify_", "Remark_");
            headIn.setValue("ClassCode_", classCode);
            headIn.setValue("SalvageValuePercent_", dr.getDouble("NetSalvage_") / dr.getDouble("Price_"));
            headIn.setValue("DrAccCode_", dr.hasValue("DrAccCode_") ? dr.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle));//折旧费用科目
            headIn.setValue("CrAccCode_", dr.hasValue("CrAccCode_") ? dr.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle));//累计折旧科目
            headIn.setValue("FAAccCode_", dr.hasValue("FAAccCode_") ? dr.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle));//固定资产科目
            headIn.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
            headIn.setValue("ServiceLife_", dr.getDouble("TotalDeprecationMonth_"));
            headIn.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));

            ServiceSign svr = FinanceServices.SvrWareClass.modify.callLocal(handle, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
        }
        // Written back onto the row so that createFB and createBD can read ClassCode_ from it.
        dr.setValue("ClassCode_", classCode);
    }


    /**
     * Deletes the caller's corporation's rows from all listed ware tables in one transaction, and
     * only for a super user.
     */
    public DataSet clearCheckData(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, UserNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            // 校验是否为超级用户
            UserInfoEntity user = userList.get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            boolean superUser = user.getSuperUser_();
            DataValidateException.stopRun(Lang.as("你不是超级用户，没有权限进行此操作！"), !superUser);

            // 清空单据 清空台账
            List<String> DBList = Arrays.asList("ware_fbh",
                    "ware_fbb",
                    "ware_bdh",
                    "ware_bdb",
                    "ware_dch",
                    "ware_dcb",
                    "ware_ajh",
                    "ware_ajb",
                    "ware_bfh",
                    "ware_bfb",
                    "ware_afh",
                    "ware_afb",
                    "ware_check",
                    "ware_share_detail",
                    "ware_share_total",
                    "ware_month_to_acc",
                    "ware_info_logs",
                    "ware_info",
                    "ware_class",
                    "ware_basic",
                    "ware_class_record");
            // Each table gets a delete filtered on the corporation. The statements are collected,
            // run together by exec and then committed.
            BatchScript script = new BatchScript(handle);
            for (String list : DBList) {
                script.add("delete from %s where CorpNo_='%s';", list, handle.getCorpNo());
            }
            // These two tables name the corporation column corp_no_ instead of CorpNo_, so they
            // are added outside the loop.
            script.add("delete from %s where corp_no_='%s';", "ware_pzh", handle.getCorpNo());
            script.add("delete from %s where corp_no_='%s';", "ware_pzb", handle.getCorpNo());
            script.exec();
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}

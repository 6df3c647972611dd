/*
 * Serves department asset screens. search lists a department's assets with this month's share
 * amount and with department, user and class names, and puts salvage-value totals in the head.
 * scrap marks a non-fixed asset as scrapped at once and logs the action through SvrWareInfoLogs.
 * getWareDept returns one asset's department and class details, and getWareDeptReport adds a QR
 * code that links to the asset's detail page. search and scrap read dataIn() and write dataOut(),
 * while the other two take a handle and a head row and return a DataSet.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.accounting.entity.WareClassRecordEntity;
import com.sytenix.pa.entity.AssetStatus;
import com.sytenix.pa.entity.WareClassEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pa.entity.AssetTypeEnum;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

// 部门资产的查询、报废及二维码生成
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-04")
public class SvrWareDept extends CustomService {

    /**
     * Resolves each row's UserCode_ to a user name in search.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareDept.class);
    }

    /**
     * 查询出该部门所有的固定资产 前端传入的值 DeptCode_: 部门代码 UseStatus_: 使用状态（在用/报废）
     */
    public boolean search() throws DataValidateException {

        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("部门代码不允许为空"), !headIn.hasValue("DeptCode_"));
        String deptCode = headIn.getString("DeptCode_");

        // The left join sums ware_share_detail Amount_ per asset for the current year-month only,
        // so an asset with no share rows this month gets no Amount_ from the join.
        BuildQuery query = new BuildQuery(this);
        query.add("select io.*,tl.Amount_ from %s io", "ware_info");
        query.add("left join (select AssetNo_,YearMonth_,CorpNo_,sum(Amount_) as Amount_");
        query.add("from %s where CorpNo_='%s' and YearMonth_='%s'", "ware_share_detail", this.getCorpNo(),
                new FastDate().getYearMonth());
        query.add("group by AssetNo_,YearMonth_,CorpNo_) tl on tl.CorpNo_=io.CorpNo_ and tl.AssetNo_=io.AssetNo_");
        query.byField("io.CorpNo_", this.getCorpNo());
        query.byField("io.DeptCode_", deptCode);
        // AssetType_ is read as a boolean and filtered on only when supplied.
        if (headIn.hasValue("AssetType_"))
            query.byField("io.AssetType_", headIn.getBoolean("AssetType_"));

        if (headIn.hasValue("UseStatus_")) {
            // Status 1 means in use: every status ordinal below 已报废, covering both depreciating
            // and not-yet-depreciating assets; any other value selects only scrapped assets.
            if (headIn.getInt("UseStatus_") == 1) // 在用（包含折旧和尚未折旧的）
                query.byParam(String.format("io.UseStatus_<%d", AssetStatus.已报废.ordinal()));
            else // 已报废的
                query.byField("io.UseStatus_", AssetStatus.已报废.ordinal());
        }
        // byLink matches SearchText_ against the four listed columns together.
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"io.AssetNo_", "io.WareCode_", "io.ClassCode_", "io.UserCode_"},
                    headIn.getString("SearchText_"));
        query.open();
        DataSet dataOut = this.dataOut().appendDataSet(query.dataSet());

        // 根据前端返回的部门代码，将部门名称加到返回的数据中
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Both caches are created once before the loop and looked up with getOrDefault for each
        // row.
        BatchCache<WareClassEntity> wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);

        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            String userCode = dataOut.getString("UserCode_");
            dataOut.setValue("UserName_", userList.getName(userCode));
            dataOut.setValue("WareName_", wareBatch.getOrDefault(WareClassEntity::getClassName_,
                    dataOut.getString("ClassCode_")));
        }

        // The totals cover every asset of the department in ware_info and ignore the AssetType_,
        // UseStatus_ and SearchText_ filters used for the list; statuses 0 and 1 count as usable
        // and 2 as scrapped.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(SalvageValue_) as TotalAmount,");
        ds.add("sum(if(UseStatus_=0 or UseStatus_=1,SalvageValue_,0)) as usableTotalAssets,");
        ds.add("sum(if(UseStatus_=2,SalvageValue_,0)) as scrapTotalAssets");
        ds.add("from %s", "ware_info");
        ds.add("where CorpNo_='%s' and DeptCode_='%s'", this.getCorpNo(), Utils.safeString(deptCode));
        ds.open();
        // Each total is rounded with Utils.roundTo(..., -2) to two decimals, so 1234.567 becomes
        // 1234.57.
        dataOut.head().setValue("totalAssets", Utils.roundTo(ds.getDouble("TotalAmount"), -2));
        dataOut.head().setValue("usableTotalAssets", Utils.roundTo(ds.getDouble("usableTotalAssets"), -2));
        dataOut.head().setValue("scrapTotalAssets", Utils.roundTo(ds.getDouble("scrapTotalAssets"), -2));
        return true;
    }

    /**
     * 部门内资产报废，自动生效，也无单号将部门内的资产报废 前端传入值 DeptCode_:部门编码 AssetNo_:资产编码
     */
    public boolean scrap() throws DataValidateException {
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun(Lang.as("AssetNo_ 不允许为空"), !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        DataValidateException.stopRun(Lang.as("DeptCode_ 不允许为空"), !headIn.hasValue("DeptCode_"));
        String deptCode = headIn.getString("DeptCode_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "ware_info");
        cdsTmp.add("where CorpNo_='%s' and AssetNo_='%s'", this.getCorpNo(), Utils.safeString(assetNo));
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("资产编号不存在"), cdsTmp.eof());

        int assetType = cdsTmp.getInt("AssetType_");
        // 固定资产不允许在此直接报废
        DataValidateException.stopRun(Lang.as("固定资产不允许直接设置已消耗"), assetType == AssetTypeEnum.固定资产.getKey());

        // 查询该资产在部门内的已报废状态，若该资产已报废，则进行报错
        int status = cdsTmp.getInt("UseStatus_");
        DataValidateException.stopRun(Lang.as("已报废的资产不允许重复设置"), status == AssetStatus.已报废.ordinal());

        // Besides the status, the asset is reassigned: DeptCode_ takes the requested department
        // and UserCode_ the current user, so an asset scrapped from another department moves
        // there.
        cdsTmp.edit(); // 将部门内的固定资产报废
        cdsTmp.setValue("DeptCode_", deptCode);
        cdsTmp.setValue("UserCode_", this.getUserCode());
        cdsTmp.setValue("ScrapDate_", new Datetime());
        cdsTmp.setValue("UseStatus_", AssetStatus.已报废.ordinal()); // 设置已报废状态
        // The post comes before the log is saved, so a failure while saving the log still leaves
        // the asset scrapped.
        cdsTmp.post();

        // 记录操作记录
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(this.getUserCode())
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setRemark(Lang.as("部门费用资产报废，无关联的报废单"))
                .save();

        return true;
    }

    /**
     * 根据固定资产编号，获取该资产的部门、类别等信息并返回给前端 前端传入的值：AssetNo_：固定资产编号
     */
    @DataValidate(value = "AssetNo_", message = "资产编号不允许为空")
    public DataSet getWareDept(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        String assetNo = headIn.getString("AssetNo_");

        BuildQuery query = new BuildQuery(handle);
        query.add("select ClassCode_,WareCode_,WareSpec_,AssetNo_,Unit_,DeptCode_,InDate_,TotalDeprecationMonth_,DeprecationMonth_,OutDate_ from %s ", "ware_info");
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("AssetNo_", assetNo);
        query.open();
        // The rows go into this service's own dataOut(), which is also the set returned.
        DataSet dataOut = this.dataOut().appendDataSet(query.dataSet());

        // 根据前端返回的部门代码，将部门名称加到返回的数据中
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WareClassEntity> wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(handle, WareClassRecordEntity.class);
        // Names are set on the current row only, with no loop over the rows.
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
        dataOut.setValue("DeptName_", deptName);
        // ClassName_ is a two-step lookup: ClassCode_ finds the ware_class row, whose Code_ is the
        // category code, and that code finds ClassName_ in ware_class_record.
        dataOut.setValue("ClassName_",
                wareClassBatch.getOrDefault(WareClassRecordEntity::getClassName_,
                        wareBatch.getOrDefault(WareClassEntity::getCode_, dataOut.getString("ClassCode_"))));
        dataOut.setValue("WareName_",
                wareBatch.getOrDefault(WareClassEntity::getWareName_, dataOut.getString("ClassCode_")));

        return dataOut.setState(1);
    }

    /**
     * 根据固定资产编号获取资产信息，并生成该资产的二维码 前端传入的值：AssetNo_：固定资产编号
     */
    public DataSet getWareDeptReport(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        // Reuses getWareDept for the asset row, then adds the QR code to that same set.
        DataSet dataOut = this.getWareDept(handle, headIn);

        // 生成跳转到服务端的链接
        String code = UrlRecord.builder("FrmWareDeptInfo.detail").put("AssetNo_", headIn.getString("AssetNo_"))
                .build().getUrl();
        // The QR payload is JSON holding the detail URL under actual_url_ and the asset number;
        // the asset number is also the QR record's Code_.
        DataRow data = DataRow.of("actual_url_", code, "AssetNo_", headIn.getString("AssetNo_"));
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setCode_(headIn.getString("AssetNo_"));
        qrEntity.setName_(Lang.as("固定资产二维码"));
        qrEntity.setIsLong_(true);
        qrEntity.setClass_("FrmWareDeptInfo");

        DataRow qrHeadIn = new DataRow();
        qrHeadIn.loadFromEntity(qrEntity);

        // The QR record is created through the remote ApiQRCode service, and elseThrow turns a
        // failed call into an exception, so no code_ is returned then.
        DataSet dataSet = CspServer.target(ApiQRCode.class)
                .create(handle, qrHeadIn).elseThrow();

        // The code_ from the service response is added to the asset row for the front end.
        dataOut.setValue("code_", dataSet.getString("code_"));
        return dataOut.setState(1);
    }
}

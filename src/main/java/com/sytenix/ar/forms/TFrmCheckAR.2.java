package com.sytenix.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    @Autowired
    private UserList userList;

    public interface Plugin_TFrmCheckAR_execute extends Plugin {
        //查询子公司
        Map<String, String> getChildCorpNos(IHandle handle);
        DataSet getChildCusCode(IHandle handle, String netCorpNo, String netCusCode);
    }

    /**
     * Queries one branch corp for receivables and relabels its rows with local customer codes.
     * headIn is modified in place.
     */
    private DataSet searchSingleChild(List<Plugin_TFrmCheckAR_execute> pluginsList, DataRow headIn, String remoteCorpNo) throws ServiceExecuteException {
        DataSet cusData = null;
        // Only the first plugin is consulted. With no plugin, cusData stays null and the exception
        // below is thrown.
        for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
            //查询代码信息
            cusData = plugin.getChildCusCode(this, remoteCorpNo, "");
            break;
        }

        if (cusData == null) {
            throw new ServiceExecuteException(Lang.as("代码有误，请通知平台客服"));
        }

        // The salesperson is cleared before the remote call and filtered locally afterwards, since
        // the branch's salesperson codes are not the local ones.
        String salesCode = headIn.getString("SalesCode_");
        if (!Utils.isEmpty(salesCode)) {
            headIn.setValue("SalesCode_", "");
        }

        if (headIn.hasValue("CusCode_")) {
            // A local code with no branch mapping is sent unchanged.
            String netCusCode = cusData.records().stream()
                            .filter(item -> item.getString("cus_code_").equals(headIn.getString("CusCode_")))
                            .map(item -> item.getString("net_cus_code_"))
                            .findFirst().orElse(headIn.getString("CusCode_"));
            headIn.setValue("CusCodes_", netCusCode);
            headIn.setValue("CusCode_", netCusCode);
        } else {
            headIn.setValue("CusCodes_", cusData.records().stream().map(item -> item.getString("net_cus_code_"))
                    .collect(Collectors.joining(",")));
        }

        DataSet dataOut = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorpNo), headIn).elseThrow();

        final BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            // Branch customer codes are mapped back to local codes, and the local customer entity
            // then supplies the name and salesperson. Unmapped rows keep the branch code and the
            // branch values.
            if (cusData.locate("net_cus_code_", dataOut.getString("Code_"))) {
                dataOut.setValue("Code_", cusData.getString("cus_code_"));
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", userList.getName(dataOut.getString("SalesCode_")));
            }

            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                dataOut.delete();
            }
        }

        return dataOut;
    }

    /**
     * Queries every branch corp and merges the rows into one row per local customer. headIn is
     * modified in place on each pass.
     */
    private DataSet searchTotalChild(List<Plugin_TFrmCheckAR_execute> pluginsList, Map<String, String> childCorpNos, DataRow headIn) throws ServiceExecuteException {
        DataSet allData = new DataSet();

        // Read once before the loop, because each pass overwrites CusCode_ in headIn with the
        // branch's code, so later passes need the original local code.
        String cusCode = headIn.getString("CusCode_");

        DataSet cusData = null;
        for (Plugin_TFrmCheckAR_execute plugin : pluginsList) {
            //查询代码信息
            cusData = plugin.getChildCusCode(this, "", "");
            break;
        }

        if (cusData == null) {
            throw new ServiceExecuteException(Lang.as("代码有误，请通知平台客服"));
        }

        // The salesperson filter is removed from the remote request, because branches hold their
        // own salesperson codes. It is applied locally after codes are mapped back.
        String salesCode = headIn.getString("SalesCode_");
        if (!Utils.isEmpty(salesCode)) {
            headIn.setValue("SalesCode_", "");
        }
        for (String remoteCorp: childCorpNos.keySet()) {
            // The caller's own corp and the "Total" key are not branches to query, so they are
            // skipped.
            if (remoteCorp.equals(getCorpNo()) || "Total".equals(remoteCorp)) {
                continue;
            }

            if (!Utils.isEmpty(cusCode)) {
                // With a customer filter, a branch that has no mapping for this customer is
                // skipped entirely instead of being queried unfiltered.
                if (!cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)) {
                    continue;
                }

                String netCusCode = cusData.getString("net_cus_code_");

                headIn.setValue("CusCodes_", netCusCode);
                headIn.setValue("CusCode_", netCusCode);
            } else {
                // distinct keeps a branch code that several local customers map to from being sent
                // twice.
                headIn.setValue("CusCodes_", cusData.records().stream().filter(item -> item.getString("net_corp_no_").equals(remoteCorp))
                        .map(item -> item.getString("net_cus_code_"))
                        .distinct()
                        .collect(Collectors.joining(",")));
            }

            final DataSet data = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorp), headIn).elseThrow();

            while (data.fetch()) {
                if (cusData.locate("net_cus_code_;net_corp_no_", data.getString("Code_"), remoteCorp)) {
                    data.setValue("Code_", cusData.getString("cus_code_"));
                }
            }

            allData.appendDataSet(data);
        }

        final DataSet dataOut = new DataSet();

        final BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (allData.fetch()) {
            // Rows from different branches that map to the same local code merge into one row. The
            // first row is copied, and later rows add their amounts into it.
            if (!dataOut.locate("Code_", allData.getString("Code_"))) {
                dataOut.append();
                dataOut.copyRecord(allData.current(), new String[]{});
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("Name_", findBatch.getOrDefault(CusInfoEntity::getName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", userList.getName(dataOut.getString("SalesCode_")));
            } else {
                dataOut.setValue("JanuaryAmount_", dataOut.getDouble("JanuaryAmount_") + allData.getDouble("JanuaryAmount_"));
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitAmount_") + allData.getDouble("InitAmount_"));
                dataOut.setValue("AddAmount_", dataOut.getDouble("AddAmount_") + allData.getDouble("AddAmount_"));
                dataOut.setValue("BackAmount_", dataOut.getDouble("BackAmount_") + allData.getDouble("BackAmount_"));
                dataOut.setValue("AdjAmount_", dataOut.getDouble("AdjAmount_") + allData.getDouble("AdjAmount_"));
                dataOut.setValue("ActualAmount_", dataOut.getDouble("ActualAmount_") + allData.getDouble("ActualAmount_"));
                dataOut.setValue("TaxAmount_", dataOut.getDouble("TaxAmount_") + allData.getDouble("TaxAmount_"));
                dataOut.setValue("BillAmount_", dataOut.getDouble("BillAmount_") + allData.getDouble("BillAmount_"));
                dataOut.setValue("NotIVAmount_", dataOut.getDouble("NotIVAmount_") + allData.getDouble("NotIVAmount_"));
                dataOut.setValue("EndAmount_", dataOut.getDouble("EndAmount_") + allData.getDouble("EndAmount_"));

                // The receivable/prepaid split is recomputed only after a merge. For example, end
                // amounts of 100 and -30 give 70, so ReceAmount becomes 70. A customer seen in one
                // branch keeps the split as returned.
                if (dataOut.getDouble("EndAmount_") > 0) {
                    dataOut.setValue("ReceAmount", dataOut.getDouble("EndAmount_"));
                } else {
                    dataOut.setValue("PrePaidAmount", -dataOut.getDouble("EndAmount_"));
                }

                if (dataOut.getDouble("InitAmount_") > 0) {
                    dataOut.setValue("ReceInitAmount", dataOut.getDouble("InitAmount_"));
                } else {
                    dataOut.setValue("PrePaidInitAmount", -dataOut.getDouble("InitAmount_"));
                }
            }

            // The salesperson filter runs after merging, against the local salesperson looked up
            // by local code.
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                dataOut.delete();
            }
        }

        return dataOut;
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmARManage", Lang.as("应收管理"));
        page.addMenuPath("TFrmCheckAR", Lang.as("应收账款汇总表"));

        page.setOwnerPage("TFrmCheckAR.execute");
        page.setAction("TFrmCheckAR.setExecuteCustomGrid");
        page.call();
        return page;
    }
}

package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.ar.queue.QueueChangeCRCus;
import com.sytenix.ar.queue.data.QueueChangeCRCusData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * Lists the selected customer's increases or decreases within a month range, and shows their
     * total above the list. Phones get a card view and other clients get a grid.
     */
    public IPage showAmountIncurred() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题及返回按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", Lang.as("应收账款汇总表"));
        header.setPageTitle(String.format(Lang.as("本期发生额(%s)"), Lang.as("增加")));

        // 页面说明
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询指定客户的本期发生额（增加或减少）"));

        // The buffer is keyed by user and method, so each user's last customer and months persist
        // between visits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRBill.showAmountIncurred")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code there is nothing to query, so the page is returned with only
            // the message and no search form.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码为空，请重新进入此页面！"));
                return jspPage;
            }
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // An empty start or end month falls back to the current month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            String objType = jspPage.getValue(buff, "objType");

            // 条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search form submits to showRADetail, not back to this method.
            search.action("FrmTranCRBill.showRADetail")
                  .buffer(buff)
                  .dataRow(dataIn)
                  .strict(false);
            // 使用模板
            search.templateId(this.getClass().getSimpleName() + "_showAmountIncurred_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                                                                                     .placeholder("yyyy-MM-dd")
                                                                                     .pattern("\\d{4}-\\d{2}-\\d{2}")
                                                                                     .required(true)));

            // The range always spans whole months: TBDate_From is the first day of ymFrom's month
            // and TBDate_To is the last day of ymTo's month. With both empty, this becomes the
            // first through last day of the current month.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate()).setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // 查询客户信息
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString(Lang.as("客户简称"), "DeptCode__name")
                                     .readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField(Lang.as("客户代码"), "DeptCode_"));
            dataIn.setValue("DeptCode_", cusCode);
            // Code and name are written both to the row and to the buffer, so they survive into
            // later requests that read this buffer.
            search.buffer().setValue("DeptCode_", cusCode);
            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", Lang.as("增加"));
            objTypeMap.put("1", Lang.as("减少"));

            search.addBlock(formStyle.getString(Lang.as("类型"), "ObjType_").toMap(objTypeMap));
            dataIn.setValue("ObjType_", objType);

            search.loadConfig(this);
            // The request is read after the defaults are placed in dataIn, so headIn holds the
            // submitted values wherever readAll supplies them.
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 查询服务
            ServiceSign svr = FinanceServices.SvrTranCRBill.showAmountIncurred.callLocal(this, headIn);
            // On failure, only the service message is shown. Neither the total nor the list is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 列表栏
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // This sums OriAmount_ over every returned row, whatever the selected type. first()
            // rewinds the cursor so no row is missed.
            double totalAmount = 0.00;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("OriAmount_");
            }

            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("总金额")).setValue(totalAmount);

            // 检测是否为手机
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString(Lang.as("业务单号"), "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("对账日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("业务类型"), "TBType_"));
                block11.slot2(chunkStyle.getString(Lang.as("金额"), "OriAmount_"));

                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                block10.slot0(chunkStyle.getRowString(Lang.as("摘要"), "Subject_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps a normal period's rows on one page, so the total above
                // matches what the grid lists.
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                new TBLinkField(grid, Lang.as("对账单号"), "TBNo_", "It_");
                new DateField(grid, Lang.as("对账日期"), "TBDate_", 5);
                new StringField(grid, Lang.as("摘要"), "Subject_", 6);
                new StringField(grid, Lang.as("业务类型"), "TBType_", 5);
                new TBLinkField(grid, Lang.as("业务单号"), "SrcNo_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4).setFormat("#,##0.00");
            }
        }

        return jspPage;
    }

    /**
     * Queues a request to move the checked lines of an effective receivable bill to another
     * customer, then redirects back to that bill with the result message.
     */
    public IPage changeCusCode() {
        String buffKey = "FrmTranCRBill.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String[] checkBoxNames = this.getRequest().getParameterValues("checkBoxName");
            String changeCus = this.getRequest().getParameter("changeCus");
            String changeReason = this.getRequest().getParameter("changeReason");

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("变更失败：对账单号不允许为空！"));
                // Without a bill number there is nothing to return to, so the redirect drops tbNo
                // and only the message is carried over.
                return new RedirectPage(this, UrlRecord.builder(buffKey).build().getUrl());
            }

            RedirectPage page = new RedirectPage(this, UrlRecord.builder(buffKey).put("tbNo", tbNo).build().getUrl());
            try {
                // 校验前提
                DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(changeCus));
                DataValidateException.stopRun(Lang.as("变更原因不允许为空！"), Utils.isEmpty(changeReason));
                DataValidateException.stopRun(Lang.as("需要变更的对账单明细不允许为空！"), Utils.isEmpty(checkBoxNames));

                ServiceSign svr = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet dataOut = svr.dataOut();
                DataRow head = dataOut.head();
                // Only a bill in the effective state may change customer. Any other status aborts
                // the change before a message is built.
                DataValidateException.stopRun(Lang.as("对账单不是生效状态，不允许执行此操作！"), head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                // 从服务中取出原始客户
                String cusCode = head.getString("CusCode_");
                // Moving a bill to the customer it already has is refused. The original customer
                // comes from the service, not from the request.
                DataValidateException.stopRun(Lang.as("客户没有发生变化，不允许执行此操作！"), changeCus.equals(cusCode));

                // 构造并发送消息
                List<QueueChangeCRCusData.TcNoEntity> list = new ArrayList<>();
                for (String item : checkBoxNames) {
                    // Each checked box must carry It_ and SrcNo_ joined by a backtick. An item
                    // with fewer than two parts stops the whole change, and nothing is queued.
                    String[] values = item.split("`");
                    DataValidateException.stopRun(Lang.as("数据格式有误！"), values.length < 2);
                    // Items whose It_ and SrcNo_ pair is not found in the downloaded bill are
                    // skipped without an error, so the queued list holds only lines that really
                    // belong to this bill.
                    if (dataOut.locate("It_;SrcNo_", values[0], values[1])) {
                        QueueChangeCRCusData.TcNoEntity entity = new QueueChangeCRCusData.TcNoEntity();
                        entity.setIt(dataOut.getInt("It_"));
                        entity.setTb(TBType.of(dataOut.getString("SrcTB_")));
                        entity.setTcNo(dataOut.getString("SrcNo_"));
                        list.add(entity);
                    }
                }

                QueueChangeCRCusData data = new QueueChangeCRCusData();
                data.setChangeDate(new FastDate());
                data.setCrNo(tbNo);
                data.setCusCode(cusCode);
                data.setCrDate(head.getFastDate("TBDate_"));
                data.setChangeDate(new FastDate());
                data.setReason(changeReason);
                data.setTargetCusCode(changeCus);
                data.setTcNos(list);

                // The change is only queued here, not applied. That is why the user is told to
                // follow progress in the customer change menu.
                SpringBean.get(QueueChangeCRCus.class).appendToLocal(this, data);
                buff.setValue("msg", Lang.as("应收对账单变更客户中，请在客户变更菜单中查看进度！"));
            } catch (Exception e) {
                buff.setValue("msg", Lang.as("失败原因：").concat(e.getMessage()));
            }
            return page;
        }
    }
    
    /**
     * Lists the customer change records for one receivable bill. Each record links to its content
     * by version and to its target bill.
     */
    public IPage QFConversionInfo() {
        UICustomPage page = new UICustomPage(this);

        // 设置标题（和详情页）
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("应收对账单客户变更记录"));
        header.addLeftMenu("FrmTranCRBill.modify", Lang.as("应收对账单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill.QFConversionInfo")) {

            // 对账单号
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                // The message is stored under the FrmTranCRBill buffer key, the same form the
                // redirect goes to.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill")) {
                    buff2.setValue("msg", Lang.as("应收对账单号不允许为空！"));
                    return new RedirectPage(this, "FrmTranCRBill");
                }
            }

            // 搜索单号
            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_QFConversionInfo_search");
            search.buffer(buff);
            // The search row starts with this bill number. Submitted fields are then read over it.
            search.dataRow(DataRow.of("tb_no_", tbNo));
            search.strict(false);
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrQFConversion.search.callLocal(this, search.dataRow());
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            // 若返回信息为空提示
            if (svr.dataOut().eof() && isPhone()) {
                new UINoData(page.getContent());
            }

            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault gridStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(gridStyle.getIt());
                block1.slot1(gridStyle.getString("", "tb_no_"));
                block1.slot2(gridStyle.getOpera(() -> UrlRecord.builder("FrmTranCRBill.QFConversionDownload")
                                                               .put("tbNo", dataOut.getString("tb_no_"))
                                                               .put("version", dataOut.getString("change_version_"))
                                                               .build()
                                                               .getUrl())
                                                               .text(Lang.as("内容")));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(gridStyle.getRowString(Lang.as("目标单号"), "target_no_")
                                      .url(() -> UrlRecord.builder("FrmTranCRBill.modify")
                                                          .put("tbNo", dataOut.getString("target_no_"))
                                                          .build()
                                                          .getUrl()));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(gridStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
                block2.slot1(gridStyle.getRowString(Lang.as("变更版本"), "change_version_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(gridStyle.getString(Lang.as("原客户"), "cus_name_"));
                block3.slot1(gridStyle.getString(Lang.as("目标客户"), "target_cus_name_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(gridStyle.getRowString(Lang.as("变更原因"), "reason_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(gridStyle.getString(Lang.as("创建人员"), "create_name_"));
                block5.slot1(gridStyle.getString(Lang.as("修改人员"), "update_name_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("对账单号"), "tb_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.QFConversionDownload");
                    url.putParam("tbNo", ds.getString("tb_no_"));
                    url.putParam("version", dataOut.getString("change_version_"));
                });
                new StringField(grid, Lang.as("目标单号"), "target_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", ds.getString("target_no_"));
                });
                new DateField(grid, Lang.as("变更日期"), "tb_date_", 4);
                new StringField(grid, Lang.as("变更版本"), "change_version_", 3);
                new StringField(grid, Lang.as("原客户"), "cus_name_", 4);
                new StringField(grid, Lang.as("目标客户"), "target_cus_name_", 4);
                new StringField(grid, Lang.as("变更原因"), "reason_", 8);
                new StringField(grid, Lang.as("创建人员"), "create_name_", 4);
                new StringField(grid, Lang.as("修改人员"), "update_name_", 4);
            }

            // A pending message is shown once and then cleared, so it does not reappear on the
            // next visit.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

}

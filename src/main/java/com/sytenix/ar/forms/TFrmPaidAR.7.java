package com.sytenix.ar.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel, IFilesUpload {

    private Map<String, DataRow> items = new HashMap<>();

    /**
     * Creates a receipt from the head form data cached in the "TFrmPaidAR.append" buffer and then
     * imports any checked offset documents into it. On success it opens the modify page; every
     * failure goes back to selectCR, with the text left in the buffer's "msg".
     */
    public IPage createAR() {
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {

            // 读取缓存的主档信息
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);

            // 冲账单导入
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            // With no checkbox sent, dataCR stays empty and only the receipt itself is created.
            if (items != null && items.length > 0) {
                double total = 0;
                // Each checked value must be a backtick-joined triple "TBNo`It`amount". A value
                // with fewer than three parts throws ArrayIndexOutOfBoundsException, and an
                // unparsable amount counts as 0.
                for (var item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    total += Utils.strToDoubleDef(item.split("`")[2], 0);
                }
                // The sum is rounded to two decimals before the comparison, so floating-point
                // drift doesn't block an exact match. For example, 0.1 + 0.2 gives
                // 0.30000000000000004, which rounds to 0.3 and passes against an amount of 0.3. An
                // offset total equal to the amount is allowed.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", Lang.as("冲账金额不允许大于收款金额"));
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
            }


            // 若没有tbNo，代表是新增
            String tbNo = getRequest().getParameter("tbNo");
            // A missing or empty tbNo means the cached head has not been saved yet. A given tbNo
            // names an existing receipt, which receives the offsets without being appended again.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                // Both the cached body rows and the head values go into the new record.
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);   //应收
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                // If append fails, nothing is imported, and the cached form data stays in the
                // buffer for the next attempt.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // The number assigned by append is read back so the offset rows are linked to the
                // receipt just saved.
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // 有冲账单时导入到收款单
            if (!dataCR.eof()) {
                // importCR takes the target receipt number from the head field ARNo_.
                dataCR.head().setValue("ARNo_", tbNo);
                var svr = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // The cached form data is cleared only after a successful import. Without offsets,
                // or on failure, it stays in the buffer.
                buff.setValue("formData", "");
            }
            // 转到收款单修改页
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    /* =================查询会员卡=================== */
    public IPage searchVipInfo() throws WorkingException {
        // Lists member cards to attach to the receipt whose number is kept in the
        // "TFrmPaidAR.modify" buffer. Search conditions and messages live in this page's own
        // buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", Lang.as("收款单"));
        header.addLeftMenu("TFrmPaidAR.modify", Lang.as("修改收款单"));
        header.setPageTitle(Lang.as("选择会员卡号"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.searchVipInfo")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Without a receipt number, a chosen card could not be saved, so the page stops
                // here with a message.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的收款单单号！"));
                    return jspPage;
                }
                // A click anywhere on a row follows that row's link whose text is the translated
                // "选择". This must match the label set on the opera column. Clicks on links
                // themselves are left alone.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '%s'){", Lang.as("选择"));
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                // 查询
                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction("TFrmPaidAR.searchVipInfo");
                StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
                fdSearchText.setAutofocus(true);
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                StringField fdCusCode = new StringField(search, Lang.as("零售客户"), "CusCode_");
                // A cusCode held in the buffer prefills the customer field. The buffer is cleared
                // right after, so the preset applies to this load only.
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                OptionField fdStatus = new OptionField(search, Lang.as("使用状态"), "Status_");
                fdStatus.put("-2", Lang.as("全部有效"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));

                OptionField fdLevel = new OptionField(search, Lang.as("会员等级"), "Level_");
                fdLevel.put("", Lang.as("所有等级"));
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));

                StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                search.current().setValue(fdMaxRecord.getField(), 500);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
                String searchText = fdSearchText.getString();

                String cusCode = fdCusCode.getString();
                // -2 means no level filter. The "所有等级" option has an empty value, so it falls back
                // to -2.
                int level = fdLevel.getInt(-2); //-2: 所有等级

                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", fdStatus.getInt(-2)); //-2: 全部有效
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                // Empty conditions are left out of dataIn rather than sent as blanks.
                if (!"".equals(searchText)) {
                    dataIn.setValue("SearchText_", searchText);
                }
                if (!"".equals(cusCode)) {
                    dataIn.setValue("CusCode_", cusCode);
                }
                // Level_ is sent only for a real level, while Status_ above is always sent, with
                // -2 for all valid cards.
                if (level != -2) {
                    dataIn.setValue("Level_", level);
                }
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 查询完毕
                DataSet dataOut = svr.dataOut();

                // 列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var it = new ItField(grid);
                var col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                col1.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchVipInfo");
                });
                var col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                var col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);
                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));
                var col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                var col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                var col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);
                var opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                // Choosing a card passes both the card code and its customer code to setCardNo.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                });

                // 适应手机版
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");

                // 分组按钮
                var section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("客户分组"));
                // If the customer download fails, getCusList throws and the whole page fails.
                for (var str : getCusList()) {
                    var url = section2.addUrl();
                    url.setName(str.getShortName());
                    url.setSite("TFrmP.searchVipInfo");
                    url.putParam("cusCode", str.getCode());
                }
                // A message left by setCardNo on failure is shown once and then blanked.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /* =================修改收款单的会员卡=================== */
    public IPage setCardNo() {
        // Downloads the receipt named in the modify buffer, sets its member card and customer, and
        // saves it. Failures return to the card search with the message in that page's buffer.
        // Success returns to the modify page with a notice in its buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.searchVipInfo")) {

                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    buff2.setValue("msg", Lang.as("缓存出错，找不到要修改的收款单单号！"));
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 下载收款单
                var svr1 = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff2.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 下载完成
                DataSet dataOut = svr1.dataOut();
                String cardNo = getRequest().getParameter("cardNo");
                String cusCode = getRequest().getParameter("cusCode");
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // 设置会员卡
                dataOut.head().setValue("CardNo_", cardNo);
                dataOut.head().setValue("ObjCode_", cusCode);
                // Uses the customer's short name from the batch cache, with the code itself as the
                // fallback.
                dataOut.head().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                // 申请保存
                var svr2 = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff2.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
                }
                // 保存成功
                buff1.setValue("msg", Lang.as("会员信息修改成功，请您注意核查！"));
                return new RedirectPage(this, "TFrmPaidAR.modify");
            }
        }
    }

    // 获取零售客户集合
    private List<CusInfoRecord> getCusList() throws WorkingException {
        // Builds at most 10 enabled retail customers (SalesMode_ 1) for the group links on the
        // search page.
        List<CusInfoRecord> items = new ArrayList<>();
        var svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of(
                "SalesMode_", 1, //零售客户
                "Disable_", false, //开启
                "MaxRecord_", 10 //载入笔数10笔
        ));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

//==========================================================================
//=====================为会员新增应收调整收款单================================
//==========================================================================

    public IPage append2() throws DataValidateException, WorkingException {
        String cardNo = getRequest().getParameter("cardNo");
        // A null or empty cardNo is rejected before any service is called.
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), cardNo == null || "".equals(cardNo));

        //下载默认银行
        LocalService svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        if (!svrBank.exec())
            throw new WorkingException(svrBank.message());
        // The bank name, not a code, is stored in BankName_.
        String defBank = svrBank.dataOut().head().getString("Name_");

        // 根据会员卡号，下载会员表信息
        LocalService svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec())
            throw new WorkingException(svrVip.message());
        // The customer is taken from the card record, not from the request, so the receipt's
        // object always matches the card owner.
        String cusCode = svrVip.dataOut().head().getString("CusCode_");
        String cusName = svrVip.dataOut().head().getString("CusName_");

        // 填写相关数据
        DataRow headIn = new DataRow();
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("ObjCode_", cusCode);
        headIn.setValue("ObjName_", cusName);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("SalesCode_", getUserCode());
        headIn.setValue("Remark_", Lang.as("会员应收调整"));
        headIn.setValue("Subject_", Lang.as("应收调整"));
        headIn.setValue("Offset_", true);     //应收
        headIn.setValue("IsBE_", true);

        //保存收款单
        var svr = FinanceServices.TAppTranAR.save.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        String tbNo = svr.dataOut().head().getString("TBNo_");
        // Opens the receipt under the number that save assigned.
        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
    }

}

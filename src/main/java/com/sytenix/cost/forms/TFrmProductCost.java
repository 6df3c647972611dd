/*
 * Renders the monthly standard product cost screen and its actions. execute builds a search form,
 * shows queue progress instead of data while a standard cost calculation for the chosen month is
 * running, and otherwise lists the search service's rows as cards on phones or a grid on PCs.
 * modify loads one product's cost by month and part code, and saves only the two editable options
 * through the modify service. calStandardCost and repairPartInfoBomLevel start background work,
 * then redirect to execute. Messages travel between requests through a per-user buffer keyed
 * "TFrmProductCost", which execute shows once and then clears.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.sytenix.cost.entity.Productcost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so per-request state on the
 * form is not shared between requests.
 */
@Webform(module = "McProduceCost", name = "标准成本维护", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TFrmProductCost extends CustomForm {

    /**
     * Used only to ask whether a queue group named after the current month's calculation is still
     * in progress.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;
    /**
     * Supplies the icon put into every grid template as "templateConfigImg".
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Order matters: the search row is read before the in-progress check and the service call, and
     * the toolbar links and buffered message come last, so the early returns skip them.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("标准成本维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("每月标准成本维护，用于成本计算"));

        // Same buffer name as calStandardCost and repairPartInfoBomLevel use, so the messages they
        // store are read at the end of this method; try-with-resources closes it on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProductCost")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 默认查询条件
            var current = new DataRow();
            // Defaults are overwritten by whatever readAll finds below, so these apply only when
            // nothing was submitted or buffered.
            current.setValue("MaxRecord", 500);
            // The default month is one month before today, formatted as yyyyMM by getYearMonth.
            current.setValue("YM_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());

            // 产品条件查询
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            // The same row object is later passed to the search service and used to build the
            // queue project name, so its values must be final before those steps.
            search.dataRow(current);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The phone template id is set first and replaced here on PC, so each device keeps its
            // own saved search layout.
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 产品条件查询
            var style = search.defaultStyle();

            // YM_ must be six digits, four for the year then two for the month; MaxRecord is
            // attached to the custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("成本年月"), "YM_")
                            .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog())
                            .required(true),
                    "MaxRecord"
            ));

            search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_"));

            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true));

            // LinkedHashMap keeps insertion order, so options appear as "all" (empty key) then
            // levels 0 to 9; the phone cards and the grid reuse this map to show BomLevel_ as
            // text.
            Map<String, String> levelMap = new LinkedHashMap<>();
            levelMap.put("", Lang.as("全部"));
            levelMap.put("0", Lang.as("非制成品"));
            levelMap.put("1", Lang.as("1阶制成品"));
            levelMap.put("2", Lang.as("2阶制成品"));
            levelMap.put("3", Lang.as("3阶制成品"));
            levelMap.put("4", Lang.as("4阶制成品"));
            levelMap.put("5", Lang.as("5阶制成品"));
            levelMap.put("6", Lang.as("6阶制成品"));
            levelMap.put("7", Lang.as("7阶制成品"));
            levelMap.put("8", Lang.as("8阶制成品"));
            levelMap.put("9", Lang.as("9阶制成品"));
            search.addBlock(style.getString(Lang.as("阶次"), "BomLevel_").toMap(levelMap));

            // The "_addAll" option adds an all choice to the enum list.
            search.addBlock(style.getNumber(Lang.as("计算方式"), "CalType_").toList(DeptEntity.CalTypeEnum.values())).option("_addAll", "true");

            search.addBlock(style.getNumber(Lang.as("是否计算"), "IsCal_").toList(Productcost.IsCalEnum.values())).option("_addAll", "true");

            search.addBlock(style.getBoolean(Lang.as("只查询阶次异常"), "ErrorLevel_"));

            search.loadConfig(this);
            search.strict(false);

            // Fills current from the request; "submit" is the name passed for the submit button.
            search.readAll(this.getRequest(), "submit");

            // 标准成本计算进行中时显示队列进度
            String project = String.format("%s%s(%s)", Lang.as("标准成本计算"), current.getString("YM_"), getCorpNo());
            Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
            if (groupRecordOpt.isPresent()) {
                // While the group is running the progress page replaces the list, so no search is
                // run and no toolbar links are added.
                return SpringBean.get(QueueGroupPage.class).execute(jspPage, groupRecordOpt.get());
            }

            // 调用本地服务查询
            ServiceSign svr = FinanceServices.SvrProductCost.search.callLocal(this, current);
            // On failure the toolbar links are not added and the buffered message stays unread
            // until a later successful load.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Maps PartSource_ codes 0 to 3 to their names; any other code has no entry here.
            var partSourceMap = Map.of(
                    "0", Lang.as("外购"),
                    "1", Lang.as("自制"),
                    "2", Lang.as("委外"),
                    "3", Lang.as("虚拟件")
            );
            // Device check goes through getClient(), while the search form template used
            // isPhone().
            if (this.getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 0.图标、物料编码
                VuiBlock3101 block11 = new VuiBlock3101(chunk);
                block11.slot0(blockStyle.getIt());
                block11.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The lambda reads dataOut's current record when it runs, not when it is defined,
                // and links to modify with that record's month and part code.
                block11.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmProductCost.modify");
                    url.putParam("ym", dataOut.getString("YM_"));
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                // 1.成本年月、阶次
                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                block21.slot0(blockStyle.getString(Lang.as("成本年月"), "YM_"));
                block21.slot1(blockStyle.getString(Lang.as("阶次"), "BomLevel_").toMap(levelMap));

                // 2.单位、材料成本
                VuiBlock2201 block31 = new VuiBlock2201(chunk);
                block31.slot0(blockStyle.getString(Lang.as("单位"), "Unit_"));
                block31.slot1(blockStyle.getNumber(Lang.as("材料成本"), "MaterialUP_"));

                // 3.人工成本、制费成本
                VuiBlock2201 block41 = new VuiBlock2201(chunk);
                block41.slot0(blockStyle.getNumber(Lang.as("人工成本"), "LaborUP_"));
                block41.slot1(blockStyle.getNumber(Lang.as("制费成本"), "MakeUP_"));

                // 4.其他成本、合计成本
                VuiBlock2201 block51 = new VuiBlock2201(chunk);
                block51.slot0(blockStyle.getNumber(Lang.as("其他成本"), "OtherUP_"));
                block51.slot1(blockStyle.getNumber(Lang.as("合计成本"), "TotalUP_"));

                // 5.上月成本、成本差异率
                VuiBlock2201 block61 = new VuiBlock2201(chunk);
                block61.slot0(blockStyle.getNumber(Lang.as("上月成本"), "LastCost_"));
                // Values above 10 are wrapped in bold red; for example 12.5 renders as a red
                // "12.50%", while exactly 10 stays plain "10.00%" because the test is strictly
                // greater.
                block61.slot1(chunkStyle.getCustomString(Lang.as("成本差异率"), "CostRate_", () -> {
                    double costRate = dataOut.getDouble("CostRate_");
                    if (costRate > 10) {
                        // 10%以上红字警示
                        return String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", costRate));
                    } else {
                        return Utils.formatFloat("0.00", costRate) + "%";
                    }
                }));

                // 6.物料来源、是否计算
                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                block7.slot0(blockStyle.getString(Lang.as("物料来源"), "PartSource_").toMap(partSourceMap));
                block7.slot1(blockStyle.getNumber(Lang.as("是否计算"), "IsCal_").toList(Productcost.IsCalEnum.values()));

                // 7.工费计算方式、阶次异常
                VuiBlock2201 block8 = new VuiBlock2201(chunk);
                block8.slot0(blockStyle.getNumber(Lang.as("工费计算方式"), "CalType_").toList(DeptEntity.CalTypeEnum.values()));
                block8.slot1(blockStyle.getBoolean(Lang.as("阶次异常"), "ErrorLevel_"));

            } else {

                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                grid.addBlock(style2.getIt()).display(0);
                grid.addBlock(style2.getString(Lang.as("成本年月"), "YM_", 4).align(AlginEnum.center));
                grid.addBlock(style2.getString(Lang.as("阶次"), "BomLevel_", 5).align(AlginEnum.center).toMap(levelMap));
                grid.addBlock(style3.getDescSpecField(dataOut, Lang.as("品名规格"), "PartCode_"));
                grid.addBlock(style2.getString(Lang.as("单位"), "Unit_", 4).align(AlginEnum.center));
                grid.addBlock(style2.getNumber(Lang.as("材料成本"), "MaterialUP_", 5).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("人工成本"), "LaborUP_", 5).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("制费成本"), "MakeUP_", 5).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("其他成本"), "OtherUP_", 5).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("合计成本"), "TotalUP_", 5).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("上月成本"), "LastCost_", 5).align(AlginEnum.right));
                // Same threshold rule as the phone card: only rates above 10 get the red emphasis.
                grid.addBlock(style3.getCustomString(Lang.as("成本差异率"), "CostRate_", () -> {
                    double costRate = dataOut.getDouble("CostRate_");
                    if (costRate > 10) {
                        return String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", costRate));
                    } else {
                        return Utils.formatFloat("0.00", costRate) + "%";
                    }
                }, 5)).option("align", AlginEnum.right.name());
                grid.addBlock(style2.getString(Lang.as("物料来源"), "PartSource_", 5).align(AlginEnum.center).toMap(partSourceMap));
                grid.addBlock(style2.getNumber(Lang.as("是否计算"), "IsCal_", 6).align(AlginEnum.center).toList(Productcost.IsCalEnum.values()));
                grid.addBlock(style2.getNumber(Lang.as("工费计算方式"), "CalType_", 6).align(AlginEnum.center).toList(DeptEntity.CalTypeEnum.values()));
                grid.addBlock(style2.getBoolean(Lang.as("阶次异常"), "ErrorLevel_", 4));

                // 操作
                grid.addBlock(style3.getCustomString(Lang.as("操作"), "opera", () -> {
                    var url1 = new UrlRecord();
                    url1.setSite("TFrmProductCost.modify");
                    url1.putParam("ym", dataOut.getString("YM_"));
                    url1.putParam("partCode", dataOut.getString("PartCode_"));
                    String format1 = String.format("<a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"));
                    var format2 = "";
                    if(dataOut.getInt("BomLevel_") != 0){
                        var url = new UrlRecord();
                        url.setSite("TWebStandardCost.expandBOM");
                        url.putParam("ym",dataOut.getString("YM_"));
                        url.putParam("partCode",dataOut.getString("PartCode_"));
                        format2 = String.format("<a href='%s'>%s</a>",url.getUrl(),Lang.as("明细"));
                    }
                    return Utils.isEmpty(format2)? format1 :
                            String.format("%s | %s", format1, format2);
                }, 5)).display(0);
                // Every template gets the configuration icon image under the same key.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));

                grid.loadConfig(this);
            }

            // The recalculation link carries the month currently searched, so the calculation
            // targets the month on screen; the repair link takes no parameters.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("更新全部标准成本"));
            url1.setSite("TFrmProductCost.calStandardCost");
            url1.putParam("ym", current.getString("YM_"));

            UrlRecord url2 = section1.addUrl();
            url2.setName(Lang.as("修复异常阶次"));
            url2.setSite("TFrmProductCost.repairPartInfoBomLevel");

            // One-shot message: shown, then cleared so a reload does not show it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Requires both ym and partCode; each missing value returns the page with its own message
     * before any service call.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProductCost", Lang.as("标准成本查询"));
        header.setPageTitle(Lang.as("内容"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改"));

        // A separate buffer name from execute, so the "修改成功" message stored after saving is read
        // by this method after its redirect, not by the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProductCost.modify")) {

            // Read through the buffer; the post-save redirect carries no ym or partCode
            // parameters, so reloading the record after it depends on this lookup.
            var ym = jspPage.getValue(buff, "ym");
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage(Lang.as("成本年月不允许为空！"));
                return jspPage;
            }

            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }

            // Fetches one record by month and part code; only its current row feeds the form.
            ServiceSign svr = FinanceServices.SvrProductCost.download.callLocal(this,
                    DataRow.of(
                            "YM_", ym,
                            "PartCode_", partCode
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow dataRow = svr.dataOut().current();

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataRow);
            form.setAction("TFrmProductCost.modify");

            new StringField(form, Lang.as("成本年月"), "YM_").setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec_").setReadonly(true);
            new StringField(form, Lang.as("单位 "), "Unit_").setReadonly(true);

            // Read-only display of BomLevel_ with eleven labels: non-finished, levels 1 to 9, and
            // the level error label.
            var col1 = new RadioField(form, Lang.as("阶次"), "BomLevel_", 5);
            col1.add(Lang.as("非制成品"), Lang.as("1阶制成品"), Lang.as("2阶制成品"),
                    Lang.as("3阶制成品"), Lang.as("4阶制成品"), Lang.as("5阶制成品"));
            col1.add(Lang.as("6阶制成品"), Lang.as("7阶制成品"), Lang.as("8阶制成品"), Lang.as("9阶制成品"),
                    Lang.as("阶次异常"));
            col1.setReadonly(true);

            new DoubleField(form, Lang.as("材料成本 "), "MaterialUP_").setReadonly(true);
            new DoubleField(form, Lang.as("人工成本 "), "LaborUP_").setReadonly(true);
            new DoubleField(form, Lang.as("制费成本 "), "MakeUP_").setReadonly(true);
            new DoubleField(form, Lang.as("其他费用成本 "), "OtherUP_").setReadonly(true);
            new DoubleField(form, Lang.as("合计成本 "), "TotalUP_").setReadonly(true);

            // Bound to Type_ here, whereas the list shows the same labels from PartSource_.
            var col14 = new RadioField(form, Lang.as("物料来源"), "Type_", 3);
            col14.add(Lang.as("外购"), Lang.as("自制"), Lang.as("委外"), Lang.as("虚拟件"));
            col14.setReadonly(true);

            // IsCal_ and CalType_ are the only fields not set read-only, so they are the values a
            // user can change.
            var fdIsCal = new OptionField(form, Lang.as("是否计算"), "IsCal_");
            fdIsCal.copyValues(Productcost.IsCalEnum.values());

            var fdCalType = new OptionField(form, Lang.as("工费计算方式"), "CalType_");
            fdCalType.copyValues(DeptEntity.CalTypeEnum.values());

            UIFooter footer = jspPage.getFooter();
            // The footer button posts this form back to modify.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            // readAll is non-empty only on a posted form; a plain load skips saving and just shows
            // the record.
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign svr1 = FinanceServices.SvrProductCost.modify.callLocal(this, form.current());
                if (svr1.isFail()) {
                    // On failure the form stays on screen with the service's message and nothing
                    // is written to the buffer.
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
                // Redirect after success so a reload repeats a GET rather than the save, and the
                // buffered message is shown then.
                return new RedirectPage(this, "TFrmProductCost.modify");
            }

            // Unlike execute, the message is read through the page helper rather than straight
            // from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Every path ends in a redirect to the list, whose buffer receives either the missing-month
     * error, the service's failure message or a start confirmation.
     */
    public IPage calStandardCost() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProductCost")) {
            var ym = this.getRequest().getParameter("ym");
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("成本计算年月不允许为空"));
            } else {
                // The service input key is lower-case "ym_", unlike the "YM_" used by search and
                // download.
                ServiceSign svr = FinanceServices.SvrProductCost.calStandardCost
                        .callLocal(this, DataRow.of("ym_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    // Success means the calculation was started; while it runs, execute for that
                    // month shows queue progress instead of the list.
                    buff.setValue("msg", Lang.as("开始计算成功！"));
                }
            }
            return new RedirectPage(this, "TFrmProductCost");
        }
    }

    /**
     * Queues the repair with the requesting user's code in the data head and returns at once
     * without waiting for it to finish.
     */
    public IPage repairPartInfoBomLevel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProductCost")) {
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
            app.dataIn().head().setValue("UserCode_", getUserCode());
            app.setSubject(Lang.as("修复商品基本资料中料品类别"));
            // 投入队列
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg", Lang.as("修复商品基本资料中料品类别 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
            return new RedirectPage(this, "TFrmProductCost");
        }
    }

    /**
     * Passes the function id straight to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

/*
 * Serves a bank-account maintenance page: a filtered list, an add form, an edit form, enable and
 * disable, delete, and choosing the default retail card account, all through calls to the
 * TAppBankInfo services. Per-user MemoryBuffer entries carry state between requests. The
 * "TFrmBankInfo" key holds the list's search values and list messages. The "TFrmBankInfo.modify"
 * key holds the "name" of the account being edited and the messages for the edit page. Control
 * flows append → modify → updateUsed, and each step ends in a redirect back to modify, which finds
 * its account only through the buffered "name". Each bank-config bean can add extra typed fields,
 * built by reflection, whose values travel as JSON in ConfigContent_.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.GridStringField;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;

import com.sytenix.accounting.config.BankConfigImpl;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BEDefaultBankAccount;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring hand out a new form instance on each lookup, so state held on this
 * object is not shared between requests.
 */
@Webform(module = "FrmCashManage", name = "银行资料设置", group = MenuGroupEnum.基本设置)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-02")
public class TFrmBankInfo extends CustomForm {

    /**
     * Fills the currency option list in append and modify, but only when the FrmCurrencyRate menu
     * is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page in three steps. The search form collects filters into a DataRow, the
     * Download service returns the matching accounts, and the rows are drawn as cards on phones or
     * as a grid elsewhere.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("银行基本资料"));

        // The script file has to be on the page before the toolbar link that calls appendAll can
        // run.
        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmBankInfo.append?srcPage=TFrmBankInfo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBankInfo");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TSchAccBook1300")
                .setName(Lang.as("银行存款余额"));
        // Opens the generic option editor for the corp option BEDefaultBankAccount, the same
        // option that setBankAccount writes.
        section.addUrl().setSite("TFrmVineOptions.modify")
                .setName(Lang.as("查看零售默认刷卡银行账户")).putParam("code", "BEDefaultBankAccount");
        section.addUrl()
                .setName(Lang.as("生成对象代码"))
                .setSite("javascript:appendAll('FrmAccountingObj.appendAll', '1')");

        // The search form persists its values under this user/page key, and delete and
        // setBankAccount leave their result "msg" under the same key for the end of this method to
        // show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBankInfo")) {
            DataRow dataRow = new DataRow();
            // Defaulting Used_ to "1" makes a first visit list only active accounts; the "" option
            // below lifts that filter.
            dataRow.setValue("Used_", "1");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmBankInfo");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            int display;
            // On phones the extra filters start hidden, while the desktop lets the user pick them.
            // Each device gets its own template id, so their saved layouts stay apart.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("1", Lang.as("仅有效账户"));
            map.put("", Lang.as("全部账户"));
            search.addBlock(style.getString(Lang.as("状态"), "Used_")
                    .toMap(map)).display(display);
            search.addBlock(style.getBoolean(Lang.as("零售禁用 "), "Disable_"))
                    .display(display);
            // The bank-type filter starts hidden on every device, with an extra "_addAll" option
            // on top of the BankType values.
            search.addBlock(style.getNumber(Lang.as("银行类型"), "Type_").toList(BankInfoEntity.BankType.values()))
                    .option("_addAll", "1").display(ViewDisplay.默认隐藏.ordinal());
            search.loadConfig(this);
            // This runs after all blocks are added; it fills search.dataRow() from the request,
            // and that row then becomes the filter sent to Download.
            search.readAll(getRequest(), "submit");

            // If the download fails, the page returns with only the search form and the service
            // message, and no list.
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(chunkStyle.getIt());
                headBlock.slot1(chunkStyle.getString("", "Name_"));
                // The lambda reads dataOut's current record when called, so each card's edit link
                // carries the Name_ of the row being drawn, for example name=ICBC-01.
                headBlock.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBankInfo.modify");
                    url.putParam("name", dataOut.getString("Name_"));
                    return url.getUrl();
                }));
                VuiBlock3201 bankBlock = new VuiBlock3201(chunk);
                bankBlock.slot0(chunkStyle.getString(Lang.as("开户银行"), "AccountBank_"));
                bankBlock.slot1(chunkStyle.getString(Lang.as("户名"), "AccountName_"));
                bankBlock.slot2(chunkStyle.getNumber(Lang.as("期初余额"), "InitAmount_"));

                VuiBlock3201 accountBlock = new VuiBlock3201(chunk);
                accountBlock.slot0(chunkStyleCommon.getCustomString(Lang.as("默认账户"), "IsDefault_",
                        () -> dataOut.getBoolean("IsDefault_") ? Lang.as("是") : Lang.as("否")));
                accountBlock.slot1(chunkStyleCommon.getCustomString(Lang.as("零售禁用"), "Disable_",
                        () -> dataOut.getBoolean("Disable_") ? Lang.as("是") : Lang.as("否")));
                // Used_ values "0" and "1" both show the in-use label and "2" shows the stopped
                // label, which matches modify, where used == 2 marks a stopped account.
                BlockStringField usedSup = chunkStyle.getString(Lang.as("使用状态"), "Used_");
                usedSup.toMap("0", Lang.as("使用中"));
                usedSup.toMap("1", Lang.as("使用中"));
                usedSup.toMap("2", Lang.as("已停用"));
                accountBlock.slot2(usedSup);

                VuiBlock3201 dealBlock = new VuiBlock3201(chunk);
                dealBlock.slot0(chunkStyleCommon.getCustomString(Lang.as("是否为对接行"), "Automatic_",
                        () -> dataOut.getBoolean("Automatic_") ? Lang.as("是") : Lang.as("否")));
                BlockStringField dealSup = chunkStyle.getString(Lang.as("对接行"), "DealType_");
                // Keys are the enum ordinals as strings, so a stored DealType_ of 0 shows the name
                // of the first DealType constant.
                for (BankInfoEntity.DealType deal : BankInfoEntity.DealType.values()) {
                    dealSup.toMap("" + deal.ordinal(), deal.name());
                }
                dealBlock.slot1(dealSup);
                dealBlock.slot2(chunkStyle.getNumber(Lang.as("银行类型"), "Type_")
                        .toList(BankInfoEntity.BankType.values()));
                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // The desktop grid shows the same columns as the phone cards, plus the optional
                // currency column.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("账户简称"), "Name_", 4)).display(0);
                grid.addBlock(gridStyle.getString(Lang.as("开户银行"), "AccountBank_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("户名"), "AccountName_", 4));
                grid.addBlock(gridStyle.getNumber(Lang.as("期初余额"), "InitAmount_", 4));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("是否为对接行"), "Automatic_",
                        () -> dataOut.getBoolean("Automatic_") ? Lang.as("是") : Lang.as("否"), 4));
                grid.addBlock(gridStyle.getOption(Lang.as("对接行"), "DealType_", 4,
                        BankInfoEntity.DealType.values()));
                // The currency column exists only when the FrmCurrencyRate menu is ordered; append
                // and modify make the same check.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                    grid.addBlock(gridStyle.getString(Lang.as("币别"), "Currency_", 4));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("默认账户"), "IsDefault_",
                        () -> dataOut.getBoolean("IsDefault_") ? Lang.as("是") : Lang.as("否"), 4));
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("零售禁用"), "Disable_",
                        () -> dataOut.getBoolean("Disable_") ? Lang.as("是") : Lang.as("否"), 4));
                GridStringField usedField = gridStyle.getString(Lang.as("使用状态"), "Used_", 4);
                // Map.of gives the same value-to-label mapping as the phone branch: "0" and "1"
                // are in use, and "2" is stopped.
                usedField.toMap(Map.of("0", Lang.as("使用中"), "1", Lang.as("使用中"), "2", Lang.as("已停用")));
                grid.addBlock(usedField);
                grid.addBlock(gridStyle.getNumber(Lang.as("银行类型"), "Type_", 4)
                        .toList(BankInfoEntity.BankType.values()));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 4));
                // The URL callback runs once per rendered row and takes Name_ from dataOut's
                // current record, as the phone card link does.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBankInfo.modify");
                    url.putParam("name", dataOut.getString("Name_"));
                    return url.getUrl();
                }).display(0);
                grid.loadConfig(this);
            }
            // The message is shown once and then cleared from the buffer, so a page refresh does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Builds the add form. With no "opera" parameter it only renders. On submit it requires Name_,
     * gives the new row It_ = getMaxIt(), calls Append, and stores "msg" and "name" under the
     * modify buffer key before redirecting to modify.
     */
    public IPage append() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBankInfo", Lang.as("银行基本资料"));
        header.setPageTitle(Lang.as("添加银行账户"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("银行资料请依实际的管理需求进行建立，银行资料在使用后不允许删除，请认真操作！"));

        // 常用功能
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName(Lang.as("银行存款余额")).setSite("TSchAccBook1300");

        // The modify key is used on purpose: the "name" saved here on success is what modify reads
        // to know which account to load.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo.modify")) {
            jspPage.addScriptCode(html -> html.println("javascript:clearNearHidden();"));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBankInfo.append");
            search.setId("append");
            StringField fdName = new StringField(search, Lang.as("账户简称 "), "Name_");
            fdName.setPlaceholder(Lang.as("请输入正确的账户名称"));

            OptionField fdType = new OptionField(search, Lang.as("银行类型 "), "Type_");
            fdType.copyValues(BankInfoEntity.BankType.values());
            // New accounts default to the ordinal of the 银行 BankType and to an opening balance of
            // 0.0.
            search.current().setValue(fdType.getField(), BankInfoEntity.BankType.银行.ordinal());

            StringField fdInitAmount = new StringField(search, Lang.as("初期余额"), "InitAmount_");
            search.current().setValue(fdInitAmount.getField(), 0.0);

            new StringField(search, Lang.as("开户银行"), "AccountBank_");

            StringField fdAccountNo = new StringField(search, Lang.as("银行帐号 "), "AccountNo_");
            fdAccountNo.setPlaceholder(Lang.as("请输入正确的银行帐号"));
            fdAccountNo.setPattern("\\^[1-9]\\d*|0$\\");

            new StringField(search, Lang.as("户名"), "AccountName_");

            new StringField(search, Lang.as("备注"), "Remark_");

            new BooleanField(search, Lang.as("默认账户"), "IsDefault_");
            new BooleanField(search, Lang.as("开放查询"), "ShareInfo_");
            new BooleanField(search, Lang.as("零售禁用"), "Disable_");

            // ConfigContent_ is hidden; submitConfig fills it with the JSON of the chosen config
            // form right before submitting.
            OptionField fdConfig = new OptionField(search, Lang.as("配置类"), "ConfigClass_");
            StringField fdConfigContent = new StringField(search, Lang.as("配置内容"), "ConfigContent_");
            fdConfigContent.setHidden(true);

            // Beans are keyed by bean name, which becomes both the option value and the id of that
            // bean's hidden form. Each config class must carry @Description, whose value is the
            // option label.
            Map<String, BankConfigImpl> map = SpringBean.context().getBeansOfType(BankConfigImpl.class);
            // The "" option means no configuration, and it matches no config form id, so picking
            // it leaves every config form hidden.
            fdConfig.put("", Lang.as("未配置"));
            new UIDiv(jspPage.getContent()).setCssStyle("margin-top: 16px;");
            map.forEach((configName, config) -> {
                fdConfig.put(configName, config.getClass().getAnnotation(Description.class).value());
            });

            // 每个配置类生成一个隐藏表单，按所选配置类显示
            map.forEach((configName, config) -> {
                // Each config bean gets its own form, hidden at first and marked with class
                // configForm, so the change handler can hide them all and show only the one whose
                // id equals the selected bean name.
                UIFormVertical configForm = new UIFormVertical(jspPage.getContent());
                configForm.setCssStyle("display:none;");
                configForm.setId(configName);
                configForm.setCssClass("configForm");
                // Each declared field of the config class must carry @Column, whose name becomes
                // the label. String fields become text inputs, boolean or Boolean fields become
                // checkboxes, and enum fields become options. Fields of other types get no input.
                Field[] fields = config.getClass().getDeclaredFields();
                for (Field field : fields) {
                    String desc = field.getAnnotation(Column.class).name();
                    String fieldName = field.getName();
                    Class<?> type = field.getType();

                    AbstractField abstractField = null;
                    if (type == String.class) {
                        abstractField = new StringField(configForm, desc, fieldName);
                    } else if (type == boolean.class || type == Boolean.class) {
                        abstractField = new BooleanField(configForm, desc, fieldName);
                    } else if (type.isEnum()) {
                        abstractField = new OptionField(configForm, desc, fieldName)
                                .copyValues((Enum[]) type.getEnumConstants());
                    }

                    if (abstractField != null) {
                        // The role marks each generated field with its owning bean name.
                        abstractField.setRole(configName);
                    }
                }
            });

            // On every change of the config class, all config forms are hidden and only the form
            // whose id matches the new value is shown.
            jspPage.addScriptCode(js -> js.print("""
                    $("#ConfigClass_").change(function(){
                        $("form[class=configForm]").hide();
                        var form =$("#ConfigClass_").val();
                        $("#"+form).show();
                    })
                    """));

            // Turns the selected config form into a name-to-value JSON object in ConfigContent_
            // and then submits the main form by its id "append". jQuery's serializeArray leaves
            // out unchecked checkboxes, so false booleans are simply missing from the JSON.
            jspPage.addScriptFunction(
                    html -> html.print("""
                            function submitConfig(){
                                var form = $("#ConfigClass_").val();
                                var configData = $("#"+form).serializeArray();
                                var obj = {};
                                $.each(configData,function(i,v){
                                    obj[v.name] = v.value;
                                })
                                $("#ConfigContent_").val(JSON.stringify(obj));
                                submitForm('%s')
                            }
                            """, search.getId()));

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                OptionField fdCurrency = new OptionField(search, Lang.as("币别"), "Currency_");
                // loadTo fills the currency options, and its return value becomes the preselected
                // currency.
                search.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
            }

            // This has to follow every field definition, including the optional currency field, so
            // that each field takes its posted value into search.current().
            search.readAll();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitConfig()"));

            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");
            // A request without "opera" is a plain first display, so the blank form is returned
            // before any check runs.
            if (submit == null || "".equals(submit))
                return jspPage;

            if (name == null || "".equals(name)) {
                jspPage.setMessage(Lang.as("账户简称不允许为空！"));
                return jspPage;
            }

            // 将数据传递至后端保存
            DataRow headIn = DataRow.of("It_", getMaxIt());
            headIn.copyValues(search.current());
            ServiceSign svr = PdmServices.TAppBankInfo.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String msg = String.format(Lang.as("银行账户【%s】添加成功!"), name);
            buff.setValue("msg", msg);
            buff.setValue("name", name);
            // The redirect has no query string; modify finds the new account only through the
            // "name" buffered just above.
            return new RedirectPage(this, "TFrmBankInfo.modify");
        }
    }

    /**
     * Edits the account whose name is in the modify buffer. It loads the account with Download,
     * shows audit info, and builds the config fields for that account's own config class, filled
     * from its saved JSON. A stopped account (Used_ 2) is locked on the client and offers only
     * enabling. Other accounts offer save and stop.
     */
    public IPage modify() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBankInfo", Lang.as("银行基本资料"));
        header.setPageTitle(Lang.as("银行资料修改"));

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBankInfo.modify")) {

            jspPage.addScriptCode(html -> html.println("javascript:clearNearHidden();"));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBankInfo.modify");
            search.setId("modify");

            String name = jspPage.getValue(buff, "name");
            // stopRun throws when its condition holds, so reaching modify with no buffered name
            // ends the request with that message.
            DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), "".equals(name));

            ServiceSign svrDownload = PdmServices.TAppBankInfo.Download.callLocal(this,
                    DataRow.of("Name_", name));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            // Only the first record of the download result is edited.
            DataRow record = svrDownload.dataOut().current();
            search.setRecord(record);
            int used = record.getInt("Used_");
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本信息"));
            // Record values go into the HTML link text and href as they are, with no escaping.
            section1.addLine(String.format("%s<a href='UserInfo?code=%s'>%s</a>%s", Lang.as("更新人员："),
                    record.getString("UpdateUser_"), record.getString("UpdateName"),
                    record.getString("UpdateDate_")));
            section1.addLine(String.format("%s<a href='UserInfo?code=%s'>%s</a>%s", Lang.as("建档人员："),
                    record.getString("AppUser_"), record.getString("AppName"),
                    record.getString("AppDate_")));

            // 常用功能
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("银行存款余额")).setSite("TSchAccBook1300");
            // A stopped account cannot be made the default retail card account, so the link
            // appears only when Used_ is not 2.
            if (used != 2) {
                section2.addUrl().setName(Lang.as("设置此银行账户为默认零售刷卡账户"))
                        .setSite(String.format("TFrmBankInfo.setBankAccount?name=%s",
                                record.getString("Name_")));
            }

            // It_ stays editable here; on submit, unparsable text falls back to the next free
            // number.
            StringField it = new StringField(search, Lang.as("显示序号"), "It_");

            StringField fdName = new StringField(search, Lang.as("账户简称"), "Name_");
            fdName.setReadonly(true);

            OptionField fdType = new OptionField(search, Lang.as("银行类型 "), "Type_");
            fdType.copyValues(BankInfoEntity.BankType.values());
            fdType.setReadonly(true);

            new DoubleField(search, Lang.as("期初余额"), "InitAmount_");
            new StringField(search, Lang.as("开户银行"), "AccountBank_");

            StringField fdAccountNo = new StringField(search, Lang.as("银行帐号"), "AccountNo_");
            fdAccountNo.setPlaceholder(Lang.as("请输入正确的银行帐号"));
            fdAccountNo.setPattern("\\^[1-9]\\d*|0$\\");
            new StringField(search, Lang.as("户名"), "AccountName_");
            new StringField(search, Lang.as("备注"), "Remark_");

            new BooleanField(search, Lang.as("默认账户"), "IsDefault_");
            new BooleanField(search, Lang.as("开放查询"), "ShareInfo_");
            new BooleanField(search, Lang.as("零售禁用"), "Disable_");

            OptionField fdConfig = new OptionField(search, Lang.as("配置类"), "ConfigClass_");
            // The config class cannot be changed on this page, which is why only the current
            // class's fields are built below.
            fdConfig.setReadonly(true);
            fdConfig.put("", Lang.as("未配置"));
            StringField fdConfigContent = new StringField(search, Lang.as("配置内容"), "ConfigContent_");
            fdConfigContent.setHidden(true);

            Map<String, BankConfigImpl> map = SpringBean.context().getBeansOfType(BankConfigImpl.class);
            new UIDiv(jspPage.getContent()).setCssStyle("margin-top: 16px;");
            UIFormVertical configForm = new UIFormVertical(jspPage.getContent());
            configForm.setId("config");
            map.forEach((configName, config) -> {
                fdConfig.put(configName, config.getClass().getAnnotation(Description.class).value());
            });
            // 仅为当前记录所用的配置类生成字段
            map.forEach((configName, config) -> {
                // Inside forEach, return skips to the next bean, so only the bean whose name
                // equals the record's ConfigClass_ adds fields. An empty ConfigClass_ adds none.
                if (!configName.equals(record.getString("ConfigClass_")))
                    return;

                Field[] fields = config.getClass().getDeclaredFields();
                for (Field field : fields) {
                    // Labels here come from a field-level @Description and are left empty when it
                    // is missing, so fields need no @Column on this page.
                    Description annotation = field.getAnnotation(Description.class);
                    String desc = "";
                    if (annotation != null) {
                        desc = annotation.value();
                    }
                    String fname = field.getName();
                    Class<?> type = field.getType();

                    AbstractField abstractField = null;
                    if (type == String.class) {
                        abstractField = new StringField(configForm, desc, fname);
                    } else if (type == boolean.class || type == Boolean.class) {
                        abstractField = new BooleanField(configForm, desc, fname);
                    } else if (type.isEnum()) {
                        abstractField = new OptionField(configForm, desc, fname)
                                .copyValues((Enum[]) type.getEnumConstants());
                    }

                    if (abstractField != null) {
                        abstractField.setRole(configName);
                    }
                }
            });

            // This submitConfig serializes the single "config" form, because modify builds only
            // one config form.
            jspPage.addScriptFunction(
                    html -> html.print("""
                            function submitConfig(){
                                var configData = $("#config").serializeArray();
                                var obj = {};
                                $.each(configData,function(i,v){
                                    obj[v.name] = v.value;
                                })
                                $("#ConfigContent_").val(JSON.stringify(obj));
                                submitForm('%s')
                            }
                            """, search.getId()));

            String configContent = record.getString("ConfigContent_");
            if (!Utils.isEmpty(configContent)) {
                // The saved JSON is turned back into a record, so the generated fields show their
                // stored values. Empty content leaves them blank.
                configForm.setRecord(new DataRow().setJson(configContent));
            }

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                OptionField fdCurrency = new OptionField(search, Lang.as("币别"), "Currency_");
                currencyRate.loadTo(this, fdCurrency);
            }

            // Posted values overlay the downloaded record, so a failed save shows the user's input
            // again rather than the stored values.
            search.readAll();
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmBankInfo.updateUsed");
            url.putParam("name", record.getString("Name_"));
            if (used == 2) {
                // For a stopped account, page_main makes every input read-only and disables
                // checkboxes and selects, so the only action left is the enable button.
                jspPage.addScriptCode(html -> {
                    html.println("function page_main() {");
                    html.println("    $(\"input\").attr(\"readonly\", true);");
                    html.println("    $(\"input[type=checkbox]\").attr(\"disabled\", true);");
                    html.println("    $(\"select\").attr(\"disabled\", true);");
                    html.println("}");
                    html.println("page_main();");
                });
                // updateUsed reads this flag: "1" enables the account and "2" stops it.
                url.putParam("used", "1");
                footer.addButton(Lang.as("启用"), url.getUrl());
            } else {
                url.putParam("used", "2");
                footer.addButton(Lang.as("保存"), "javascript:submitConfig()");
                footer.addButton(Lang.as("停用"), url.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // A request without "opera" is just a display of the loaded record.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            // 将数据传递至后端保存
            int it1 = Utils.strToIntDef(it.getString(), getMaxIt());
            DataRow headIn = DataRow.of("It_", it1);
            headIn.copyValues(search.current());
            ServiceSign svrModify = PdmServices.TAppBankInfo.Modify.callLocal(this, headIn);

            if (svrModify.isFail()) {
                jspPage.setMessage(svrModify.message());
                return jspPage;
            }

            msg = String.format(Lang.as("银行账户【%s】修改成功！"), name);
            buff.setValue("msg", msg);
            // The buffered "name" is still set, so the redirect reloads the same account and shows
            // the success message.
            return new RedirectPage(this, "TFrmBankInfo.modify");
        }
    }

    /**
     * Enables or stops the account given by the query parameters that modify builds. The result
     * message goes into the modify buffer, and both outcomes redirect to modify, which shows it.
     * On success the message wording follows used: "2" gives the stopped text and any other value
     * gives the enabled text.
     */
    public IPage updateUsed() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBankInfo.modify")) {
            String name = getRequest().getParameter("name");
            String used = getRequest().getParameter("used");
            ServiceSign svr = PdmServices.TAppBankInfo.updateUsed.callLocal(this,
                    DataRow.of("Name_", name, "Used_", used));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBankInfo.modify");
            }
            buff.setValue("msg", "2".equals(used)
                    ? String.format(Lang.as("银行 %s 已停用"), name)
                    : String.format(Lang.as("银行 %s 已启用"), name));
        }
        return new RedirectPage(this, "TFrmBankInfo.modify");
    }

    /**
     * Deletes the account named in the request and leaves the outcome in the list buffer. A
     * failure or missing name sends the user to modify. On success the target is the list at the
     * buffered page number if one exists, then a local srcPage, and finally the plain list.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBankInfo")) {
            String name = getRequest().getParameter("name");
            if (name == null || "".equals(name)) {
                buff.setValue("msg", Lang.as("要删除的银行名称不存在，请联系客服核查！"));
                return new RedirectPage(this, "TFrmBankInfo.modify");
            }

            ServiceSign svr = PdmServices.TAppBankInfo.Delete.callLocal(this,
                    DataRow.of("Name_", name));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBankInfo.modify");
            }
            buff.setValue("msg", String.format(Lang.as("银行【%s】资料删除成功！"), name));

            // 跳转前一页
            String srcPage = getRequest().getParameter("srcPage");
            String pageno = jspPage.getValue(buff, "pageno");
            if (pageno != null && !"".equals(pageno))
                return new RedirectPage(this, String.format("TFrmBankInfo?pageno=%s", pageno));
            if (srcPage != null && !"".equals(srcPage) && isLocalPage(srcPage))
                return new RedirectPage(this, srcPage);
            return new RedirectPage(this, "TFrmBankInfo");
        }
    }

    /**
     * Saves the corp option whose key comes from the BEDefaultBankAccount bean, with the account
     * name as its value, through the remote options API. The result message goes into the list
     * buffer, and the user is sent back to the list.
     */
    public IPage setBankAccount() {
        String value = getRequest().getParameter("name");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo")) {
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("Code_", Application.getBean(BEDefaultBankAccount.class).getKey());
            headIn.setValue("Name_", Lang.as("登记零售单时，默认银行刷卡账户"));
            headIn.setValue("Value_", value);
            DataSet svr = CspServer.target(ApiVineOptions.class).saveOption(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format(Lang.as("您已将 %s 设置为零售时默认银行刷卡账户！"), value));
            }
        }
        return new RedirectPage(this, "TFrmBankInfo");
    }

    private static boolean isLocalPage(String page) {
        try {
            URI uri = new URI(page);
            // A relative path or bare page name parses with neither a scheme nor an authority, and
            // text that cannot be parsed counts as not local.
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Asks the maxIndex service for the highest It_ and returns one more, for example 7 gives 8.
     * An empty result gives 0, and a failed call throws WorkingException with the service message.
     */
    private int getMaxIt() throws WorkingException {
        int it = 0;
        ServiceSign svr = PdmServices.TAppBankInfo.maxIndex.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        if (!ds.eof())
            it = ds.getInt("It_") + 1;
        return it;
    }

    /**
     * Hands any function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

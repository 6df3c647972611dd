/*
 * Lists expense reimbursement sheets that match a search, shows one sheet's lines and attachments,
 * and turns a chosen sheet into a payment application. execute builds the search form, sends its
 * row to selectSourceToPF, and renders the result as cards on a phone or as a grid on a PC. detail
 * shows a sheet and its attachment files, with a footer button that calls importTB for that sheet
 * number. importTB downloads the sheet, builds a payment application head and lines, saves it, and
 * redirects. The three methods share a per-user MemoryBuffer named after this form, and importTB
 * leaves error messages in it under "msg" for the next page load to display.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.entity.APCashApplyHEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

/**
 * Registers the form under the FrmChargeReimbursed menu; the prototype scope gives each lookup its
 * own instance, and access needs the acc.tran.charge.er permission.
 */
@Webform(module = "FrmChargeManage", name = "报销审核作业", group = MenuGroupEnum.日常操作)
@Submenu(order = 12, parent = "FrmChargeReimbursed", subname = "审核作业")
@Description("通过报销审核作业生成付款申请单")
@Component
@Permission("acc.tran.charge.er")
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-27")
public class FrmERSourceToPF extends CustomForm {

    /**
     * Builds the search form, reads the submitted criteria, queries matching sheets and renders
     * them; if the query fails, only its message is shown and no result form is built.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("费用报销单通过报销审核作业生成付款申请单"));
        section.addLine(Lang.as("只允许选择相同的报销人"));

        // The buffer key (user code plus "FrmERSourceToPF") is the same one importTB and detail
        // open, which is how a message written before a redirect reaches this page;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmERSourceToPF");

            // 创建一个数据行以承载搜索条件
            final DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索
            //@formatter:off
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true)
            );
            //@formatter:on

            int display = ViewDisplay.默认隐藏.ordinal();

            // Phone and PC get different template ids, so the layout config loaded later is kept
            // apart for each; on PC the optional fields become shown-by-choice instead of hidden
            // by default.
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // 报销人
            search.addBlock(style //
                            .getCodeName(Lang.as("报销人"), "HCode_", new String[]{"showWorker"})
                            .placeholder(Lang.as("请点击选择获取员工")))
                    .display(display);

            search.addBlock(style //
                            .getCodeName(Lang.as("供应商简称"), "SupCode_", new String[]{DialogConfig.showSupDialog()})
                            .placeholder(Lang.as("请点击获取供应商")))
                    .display(display);

            // The date range is the only search block forced visible and required, and the pattern
            // only accepts text shaped like yyyy-MM-dd.
            search.addBlock(style.getDateRange(Lang.as("报销日期"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true))
                    .display(ViewDisplay.强制显示.ordinal());

            // Defaults the range to the first and last day of the current month; these values are
            // set before loadConfig and readAll, so the config and request can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());

            // 报销单号
            search.addBlock(style.getString(Lang.as("报销单号"), "TBNo_")).display(display);
            // Defaults the sheet number filter to "ER*", the ER prefix that importTB also writes
            // as the source type.
            search.dataRow().setValue("TBNo_", "ER*");

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The whole search row goes to the service, including the defaults above when the user
            // has not changed them.
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.selectSourceToPF.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // form2 posts to importTB and, further down, carries the full result set as JSON in
            // the hidden selectSource field.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmERSourceToPF.importTB");

            // On a phone, each record becomes a card of slot blocks; otherwise the same fields
            // become grid columns.
            if (this.getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault ssrBlockStyleDefault = chunk.defaultStyle();
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(ssrBlockStyleDefault.getIt());
                // The URL lambda reads the current record of dataOut, so each card links to the
                // modify page of its own sheet number.
                block1.slot1(ssrBlockStyleDefault.getRowString(Lang.as("报销单号"), "TBNo_").url(() -> {
                    String tbNo = dataOut.getString("TBNo_");
                    return UrlRecord.builder("FrmChargeReimbursed.modify").put("tbNo", tbNo).build().getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(ssrBlockStyleDefault.getRowString(Lang.as("报销日期"), "TBDate_"));
                // Formats the amount with "#.##" inside an i tag with role amount, the same markup
                // the PC grid column prints.
                block2.slot1(commonChunkStyle.getCustomRowString(Lang.as("请付金额"), "Amount_", () -> {
                    return String.format("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataOut.getDouble("Amount_")));
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(ssrBlockStyleDefault.getRowString(Lang.as("报销人"), "WorkerName_"));
                block3.slot1(ssrBlockStyleDefault.getRowString(Lang.as("报销部门"), "DeptCodeName_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(ssrBlockStyleDefault.getRowString(Lang.as("收款人"), "ReceiveName_"));
                block4.slot1(ssrBlockStyleDefault.getRowString(Lang.as("收款部门"), "ReceiveDeptName_"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(ssrBlockStyleDefault.getString(Lang.as("管理编号"), "ManageNo_"));
                block6.slot1(ssrBlockStyleDefault.getString(Lang.as("供应商简称"), "SupName_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(ssrBlockStyleDefault.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // Adds the row-number column before the data columns.
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("报销单号"), "TBNo_", 6);
                // Renders the sheet number as a link to the reimbursement modify page, matching
                // the phone card link.
                col1.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    html.println("<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                });

                new StringField(grid, Lang.as("报销日期"), "TBDate_", 6);
                DoubleField col3 = new DoubleField(grid, Lang.as("请付金额"), "Amount_");
                col3.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });

                new StringField(grid, Lang.as("报销人"), "WorkerName_", 3);
                new StringField(grid, Lang.as("报销部门"), "DeptCodeName_", 3);
                new StringField(grid, Lang.as("收款人"), "ReceiveName_", 3);
                new StringField(grid, Lang.as("收款部门"), "ReceiveDeptName_", 3);

                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 3);
                new StringField(grid, Lang.as("供应商简称"), "SupName_", 3);
                new StringField(grid, Lang.as("备注"), "Remark_", 7);

                // The detail link opens this form's detail page with the row's sheet number as the
                // tbNo parameter.
                OperaField col10 = new OperaField(grid);
                col10.setShortName("");
                col10.setValue(Lang.as("明细"));
                col10.createUrl((record, url) -> {
                    url.setSite("FrmERSourceToPF.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
            }

            form.addHidden("selectSource", dataOut.json());

            // A pending message is shown once and then cleared, so it appears only on the first
            // load after it was written.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Converts one reimbursement sheet, named by the tbNo request parameter, into a payment
     * application. Every failure stores a message in this form's buffer and redirects back to the
     * list.
     */
    public IPage importTB() throws ServiceExecuteException, TBNoNotFindException, SupNotFindException,
            WorkingException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF"); //
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {

            String tbNo = getRequest().getParameter("tbNo");

            // The download result holds the sheet head in head() and its lines as records.
            ServiceSign svr1 = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmERSourceToPF");
            }
            DataSet items = svr1.dataOut();

            // The pay type from the sheet head is copied to the new head and later decides whether
            // the payee is the reimburser or the supplier.
            APCashApplyHEntity.PayTypeEnum payType = items.head().getEnum("PayType_", APCashApplyHEntity.PayTypeEnum.class);
            DataSet dsAP = new DataSet();
            DataRow head = dsAP.head();
            // Fixed head values: not final, subject set to expense reimbursement, currency CNY at
            // exchange rate 1.
            head.setValue("Final_", 0);
            head.setValue("Subject_", Lang.as("费用报销"));
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("PayType_", payType);

            // Bank fields come from the personnel record of the sheet's HCode_, so every line gets
            // the same name, account number and bank.
            BatchCache<PhrEntity> phrInfo = EntityQuery.findBatch(this, PhrEntity.class);
            String hCode = items.head().getString("HCode_");
            boolean autoGenerate = items.head().getBoolean("AutoGenerate_");
            // Any line that already has a KPNo_ stops the whole conversion before save is called;
            // lines already appended to the local dsAP are simply dropped.
            while (items.fetch()) {
                if (Utils.isNotEmpty(items.getString("KPNo_"))) {
                    buff.setValue("msg", String.format(Lang.as("%s 存在已生成的付款申请单！"), tbNo));
                    return new RedirectPage(this, "FrmERSourceToPF");
                }
                //明细赋值
                dsAP.append();
                //金额
                dsAP.setValue("Amount_", items.getDouble("Amount_"));

                // AutoGenerate_ on the sheet head decides the line subject: the line's own
                // Subject_ when true, otherwise its expense name.
                if (autoGenerate) {
                    dsAP.setValue("Subject_", items.getString("Subject_"));
                } else {
                    dsAP.setValue("Subject_", items.getString("ExpenseName_"));
                }
                dsAP.setValue("APNo_", items.getString("APNo_"));

                dsAP.setValue("BankAccount_", phrInfo.getOrDefault(PhrEntity::getName_, hCode));
                dsAP.setValue("BankNo_", phrInfo.getOrDefault(PhrEntity::getAccountNo_, hCode));
                dsAP.setValue("BankName_", phrInfo.getOrDefault(PhrEntity::getAccountBank_, hCode));

                // Each line records its source sheet number and the ER type so the payment line
                // points back to the reimbursement.
                dsAP.setValue("SrcNo_", items.getString("TBNo_"));
                dsAP.setValue("SrcTB_", TBType.ER.name());
                dsAP.setValue("Remark_", items.getString("Remark_"));
            }

            // The head amount is copied from the sheet head total, not summed from the lines built
            // above.
            head.setValue("Amount_", items.head().getString("Amount_"));
            head.setValue("OriAmount_", items.head().getString("Amount_"));

            // Personal pay type makes the reimburser the payee object, using the head's HrName_;
            // any other type uses the supplier code and name.
            if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
                head.setValue("ObjCode_", hCode);
                head.setValue("ObjName_", items.head().getString("HrName_"));
            } else {
                head.setValue("ObjCode_", items.head().getString("SupCode_"));
                head.setValue("ObjName_", items.head().getString("SupName_"));
            }
            // The current user is recorded as SalesCode_ on the new application.
            dsAP.head().setValue("SalesCode_", getUserCode());

            ServiceSign svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dsAP);

            // Note that this failure branch reads svr.message(), while the download failure above
            // reads the message from dataOut().
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmERSourceToPF");
            }
            // On success, the message goes into the payment application form's own buffer, and the
            // redirect opens that form on the new number.
            DataRow headOut = svr.getHeadOutElseThrow();
            buff2.setValue("msg", String.format(Lang.as("生成付款申请单：[%s]"), headOut.getString("TBNo_")));
            return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", headOut.getString("TBNo_"));
        }
    }

    /**
     * Shows one reimbursement sheet's lines and, when there are any, its attachments, with an
     * image viewer for the attachment grid.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addCssFile("css/TWebStandardCost.css");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(toolbar);

        header.addLeftMenu("FrmERSourceToPF", Lang.as("报销审核作业"));
        header.setPageTitle(Lang.as("费用报销单明细"));

        // Binds the viewer plugin to grid2 using each image's data-original attribute; clicks on
        // elements with class imgGridClass are stopped so they do not reach the viewer.
        jspPage.addScriptCode(html -> {
            html.println("$('#grid2').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");

            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });

        UIFooter footer = jspPage.getFooter();

        section.addLine(Lang.as("查看当前费用报销单明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmERSourceToPF")) {
            // The sheet number is read through the page helper together with this form's buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // The convert button is added before the empty check, so it is on the page even when
            // no sheet number was found.
            footer.addButton(Lang.as("生成付款申请单"), String.format("FrmERSourceToPF.importTB?tbNo=%s", tbNo));

            // An empty sheet number ends the page with an error message before any service call.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的报销单单号！"));
                return jspPage;
            }

            //传单号到后台去拿数据出来显示
            ServiceSign svr1 = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            MyOss myOss = new MyOss(this);
            // Fetches the attachment list stored under the sheet number; an empty result skips the
            // whole attachment box below.
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setCssClass("procList");
            UILabel lb2 = new UILabel(box);
            lb2.setText(Lang.as("报销明细"));
            DataGrid grid = jspPage.createGrid(box, dataOut);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The large page size keeps every line of the sheet on a single page.
            grid.getPages().setPageSize(10000);
            StringField col1 = new StringField(grid, Lang.as("序"), "It_", 2);
            StringField col2 = new StringField(grid, Lang.as("费用类别"), "ExpenseName_", 3);
            StringField col3 = new StringField(grid, Lang.as("报销金额"), "Amount_", 2);
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Phone rows are grouped into lines: number with expense type, then amount, then
            // remark.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4);
            }

            if (!partFile.eof()) {
                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
                box1.setCssClass("boml1List");
                UILabel lb1 = new UILabel(box1);
                lb1.setText(Lang.as("附件列表"));
                DataGrid grid2 = jspPage.createGrid(box1, partFile);
                grid2.setId("grid2");
                grid2.getPages().setPageSize(1000);

                ItField it = new ItField(grid2);

                StringField col5 = new StringField(grid2, Lang.as("文件名"), "name_", 10);
                col5.setShortName("");
                col5.createUrl((record, url) -> {
                    // On a phone, image files get no link so the viewer handles them; any other
                    // file opens its URL in a new tab.
                    if (this.getClient().isPhone() && FileIcon.isImage(record.getString("url_"))) {
                        url.setSite(null);
                    } else {
                        url.setSite(record.getString("url_"));
                        url.setTarget("_blank");
                    }
                });

                StringField fileType = new StringField(grid2, Lang.as("文件缩略图"), "imageBox", 6);
                // Only non-image files keep class imgGridClass, so only their icon clicks are
                // stopped; images on a phone are shown 2rem high instead of capped at 1.25rem.
                fileType.createText((data, html) -> {
                    String imgGridClass = "imgGridClass";
                    String iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
                    if (FileIcon.isImage(data.getString("url_"))) {
                        imgGridClass = "";
                        if (this.getClient().isPhone()) {
                            iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
                        }
                    }
                    String icon = FileIcon.getIcon(data.getString("url_"));
                    html.print(iconString, icon, imgGridClass);
                });

                DoubleField col6 = new DoubleField(grid2, Lang.as("文件大小"), "size_", 4);
                // size_ is treated as bytes and divided by 1024, so 1536 is shown as 1.5KB.
                col6.createText((record, html) -> html.print(
                        Utils.formatFloat("#.##", record.getDouble("size_") / 1024) + "KB"));

                DateTimeField col7 = null;
                // For the corporation code 222030 the upload time column is not created and col7
                // stays null, which the phone layout checks below.
                if (!"222030".equals(getCorpNo())) {
                    col7 = new DateTimeField(grid2, Lang.as("上传时间"), "create_time_");
                }

                OperaField opera1 = null;
                // The download column exists only on PC and passes the file id, file name, sheet
                // number and both form ids to FrmUploadAnnex.download.
                if (!getClient().isPhone()) {
                    opera1 = new OperaField(grid2);
                    opera1.setShortName("").setValue(Lang.as("下载")).createUrl((record, url) -> {
                        url.setSite("FrmUploadAnnex.download");
                        url.putParam("formId", "FrmERSourceToPF");
                        url.putParam("ERToPFFormId", "FrmERSourceToPF.detail");
                        url.putParam("fileId", record.getString("file_id_"));
                        url.putParam("fileName", record.getString("name_"));
                        url.putParam("tbNo", tbNo);
                    });
                }

                // Phone layout: number, name and download on one line, thumbnail on the next, then
                // size with the upload time when it exists.
                if (getClient().isPhone()) {
                    grid2.addLine().addItem(it, col5, opera1);
                    grid2.addLine().addItem(fileType);

                    PhoneLine line2 = grid2.addLine().addItem(col6).setTable(true);
                    if (col7 != null) {
                        line2.addItem(col7);
                    }
                }
            }

            // As in execute, a pending message is shown once and then cleared from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Routes named function calls through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}

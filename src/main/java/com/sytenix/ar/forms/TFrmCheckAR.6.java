package com.sytenix.ar.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.pdm.forms.CustomGridPage;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm implements SearchBox {

    public IPage uploadFile() {
        // Stores info in a per-user buffer, so later requests that omit the parameter reuse the
        // last info sent.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
            uploadAnnex.addMenuPath("TFrmCheckAR.showTBDetail", Lang.as("对账明细"));
            uploadAnnex.setFormId("TFrmCheckAR");
            // An effectively final copy, required because the lambda below reads it.
            var infoValue = info;
            // keep only files whose number range overlaps the range given in info
            uploadAnnex.dataCallBack(dataSet -> {
                while (dataSet.fetch()) {
                    // Names are split on "_" and parts 1 and 2 are read as the file's range;
                    // upload() builds names as info_name, so "A_100_200_x.pdf" gives 100..200.
                    var fileName = dataSet.current().getString("fileName_").split("_");
                    // Names with two parts or fewer are never deleted; parts 1 and 2 of both the
                    // name and info must parse as integers.
                    if (fileName.length > 2) {
                        var min = Integer.parseInt(fileName[1]);
                        var max = Integer.parseInt(fileName[2]);
                        var minIn = Integer.parseInt(infoValue.split("_")[1]) >= min && Integer.parseInt(infoValue.split("_")[1]) <= max;
                        var maxIn = Integer.parseInt(infoValue.split("_")[2]) >= min && Integer.parseInt(infoValue.split("_")[2]) <= max;
                        // Also true when the info range encloses the whole file range, which minIn
                        // and maxIn alone would miss.
                        var contain = Integer.parseInt(infoValue.split("_")[1]) <= min && Integer.parseInt(infoValue.split("_")[2]) >= max;
                        // With a file range of 100..200, info 150..250 is kept and info 300..400
                        // is deleted.
                        if (!minIn && !maxIn && !contain) {
                            dataSet.delete();
                        }
                    }
                }
            });
            return uploadAnnex.execute();
        }
    }

    public IPage upload() throws FileUploadException, IOException {
        // Uses the same buffer key as uploadFile(), so info saved there reaches this upload too.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
            uploadAnnex.setFormId("TFrmCheckAR");
            var infoValue = info;
            // Prefixes the stored name with info so the filter in uploadFile() can read the range
            // back.
            uploadAnnex.cusFileName(name -> String.format("%s_%s", infoValue, name));
            return uploadAnnex.upload();
        }
    }

    public IPage deleteFile() {
        var uploadAnnex = (FrmUploadAnnex) Application.getBean(this, FrmUploadAnnex.class);
        uploadAnnex.setFormId("TFrmCheckAR");
        return uploadAnnex.deleteFile();
    }

    public IPage exportTBDetail() throws WorkingException {
        String exportAll = getRequest().getParameter("exportAll");
        return new ExportExcelQueue(this)
                .headIn("exportAll", exportAll)
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail");
    }

    public IPage exportTBDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail_214021");
    }

    public IPage setTBDetailCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.showTBDetail", Lang.as("对账明细"));
        page.setOwnerPage("TFrmCheckAR.showTBDetail");
        page.setAction("TFrmCheckAR.setTBDetailCustomGrid");
        List<String> thList = List.of(Lang.as("导出"), Lang.as("打印"));
        // Adds an export checkbox and a print checkbox to each column; both carry the field name
        // and differ only by their role property.
        page.setCusCol(new CustomGridPage.CustomerColumn(thList, (tr, column) -> {
            var export = new UITd(tr);
            var exportInput = new UIInput(export);
            exportInput.setInputType("checkbox");
            exportInput.setValue(column.getField());
            exportInput.setCssProperty("role", "exportField");
            exportInput.setChecked(column.isExportField());

            var print = new UITd(tr);
            var printInput = new UIInput(print);
            printInput.setInputType("checkbox");
            printInput.setValue(column.getField());
            printInput.setCssProperty("role", "printField");
            printInput.setChecked(column.isPrintField());
        }));
        page.call();
        return page;
    }
}

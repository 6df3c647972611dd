/*
 * Serves a phone page for uploading an expense photo. The file is stored through MyOss and
 * recorded with SvrChargeCamera.append. execute renders a multipart form that posts to save. save
 * checks the file1 part, uploads it, and appends a record holding the returned object id, the
 * expense category and a remark. It then redirects to uploadResult, or back to execute when the
 * service fails. The failure message travels through a per-user memory buffer that save and
 * execute share under the key FrmChargeCamera.execute, and execute blanks it after showing it
 * once. modifyImgRemark edits the category and remark for an existing object, and upload stores a
 * file and answers with JSON instead of a page.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIPhone;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.FinanceServices;

@Component
@Webform(module = "my", name = "费用相机", group = MenuGroupEnum.日常操作)
@Permission(value = "users")
@Scope("prototype")
public class FrmChargeCamera extends CustomForm {

    public static final String CHARGE_CAMERA = "charge_camera";

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");
        page.addScriptCode(html -> html.println("hidePhoneToolBar();"));
        UIPhone phone = new UIPhone(page.getContent());

        UIForm form = new UIForm(phone);
        form.setId("form1");
        form.setAction("FrmChargeCamera.save");
        // Multipart encoding is required because save reads every field, including the text ones,
        // through MultipartFiles rather than ordinary request parameters.
        form.setEnctype("multipart/form-data");

        UISpan span = new UISpan(form);
        span.setText(Lang.as("上传费用照片"));

        UIDiv imageDiv = new UIDiv(form).setCssClass("image-editor");

        // The name file1 must match the filter in save, which picks the image by this field name.
        UIInput inp = new UIInput(imageDiv).setName("file1");
        inp.setInputType("file");

        UIDiv imageContent = new UIDiv(imageDiv).setCssClass("imageContent");
        UIDiv uploadBox = new UIDiv(imageContent).setCssClass("uploadBox");
        new UIImage(uploadBox).setId("cropperImg");

        UIDiv defaultImageDiv = new UIDiv(uploadBox).setCssClass("defaultImageDiv");
        defaultImageDiv.setCssProperty("onclick", "uploadQRCode()");
        var imageConfig = SpringBean.get(ImageConfig.class);
        new UIImage(defaultImageDiv).setSrc(imageConfig.FrmQRDedecode_upload());
        new UIDiv(defaultImageDiv).setText(Lang.as("请上传费用照片"));

        var fieldEdit = new UIUl(imageDiv);
        fieldEdit.setCssClass("fieldEdit");
        // The names expenseCode and remark must match the parts that save reads. The category is
        // read-only, so only the showChargeDialog picker fills it.
        new CodeNameField(new UILi(fieldEdit), Lang.as("费用类别"), "expenseCode").setNameField("ExpenseName_").setReadonly(true)
                .setDialog("showChargeDialog");
        new TextAreaField(new UILi(fieldEdit), Lang.as("备注"), "remark");

        var footer = phone.getFooter();
        footer.addButton(Lang.as("重新选择"), "javascript:uploadQRCode();").setCssClass("reSelect");
        footer.addButton(Lang.as("上传"), "javascript:submitCamera();");

        // The buffer key is the same one save writes to, so a stored failure message shows once
        // here and is then set to an empty string.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeCamera.execute")) {
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage execute_phone() {
        return new RedirectPage(this).setUrl("FrmChargeAlbum");
    }

    public IPage save() throws FileUploadException, DataValidateException, IOException, WorkingException {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeCamera.execute")) {
            // 名字为file1的文件上传控件
            List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
            // Only parts named file1 are used. get(0) throws if the request has none.
            List<DiskFileItem> list = uploadFiles.stream().filter(item -> "file1".equals(item.getFieldName())).toList();
            DiskFileItem fileItem = list.get(0);
            // A form-field part or an empty file skips storage and the append call, yet the method
            // still reaches the redirect to uploadResult.
            if (!fileItem.isFormField() && fileItem.getSize() != 0) {
                String fileName = fileItem.getName().toLowerCase();
                // Only names ending in .jpg or .png pass, checked after lowercasing. For example,
                // PHOTO.JPG is accepted, while photo.jpeg raises a DataValidateException.
                if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                } else {
                    throw new DataValidateException(Lang.as("上传失败,请确认上传的文件存在并且类型是图片!"));
                }
                // findFirst().get() throws NoSuchElementException if the request lacks an
                // expenseCode or a remark part.
                String code = uploadFiles.stream().filter(item -> "expenseCode".equals(item.getFieldName())).findFirst().get().getString();
                String remark = uploadFiles.stream().filter(item -> "remark".equals(item.getFieldName())).findFirst().get().getString();
                // The part text is turned back into raw bytes as ISO-8859-1 and then decoded as
                // UTF-8. A remark sent as UTF-8 but read as ISO-8859-1 therefore gets its
                // multibyte characters back.
                remark = new String(remark.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

                MyOss oss = new MyOss(this);
                // upload returns the stored object id, which becomes the record's code value.
                String objectId = oss.upload(fileItem);
                var current = new DataRow();
                current.setValue("code", objectId);
                current.setValue("expenseCode", code);
                current.setValue("remark", remark);
                var svr = FinanceServices.SvrChargeCamera.append.callLocal(this, current);

                if (svr.isFail()) {
                    // The message goes into the buffer because the redirect starts a new request,
                    // and execute reads it from there.
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmChargeCamera.execute");
                }
            }
        }
        return new RedirectPage(this, "FrmChargeCamera.uploadResult");
    }

    /**
     * On first display, the code, size and path request parameters fill hidden fields. When
     * readAll reports a submission, the form row goes to the same append service that save uses,
     * and the page then redirects to uploadResult carrying the code.
     */
    public IPage modifyImgRemark() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");
        header.addLeftMenu("FrmChargeCamera", Lang.as("费用相册"));
        String code = getRequest().getParameter("code");
        String size = getRequest().getParameter("size");
        String fileName = getRequest().getParameter("path");
        UIFormVertical form = page.createForm();
        // 表格内容
        DataRow current = new DataRow();
        current.setValue("code", code);
        current.setValue("fileName", fileName);
        current.setValue("size", size);
        form.setRecord(current);
        // 提交地址
        form.setAction("FrmChargeCamera.modifyImgRemark");
        new StringField(form, Lang.as("文件标识"), "code").setHidden(true);
        new StringField(form, Lang.as("文件大小"), "size").setHidden(true);
        new StringField(form, Lang.as("文件名称"), "fileName").setHidden(true);
        new CodeNameField(form, Lang.as("费用类别"), "expenseCode").setNameField("ExpenseName_").setReadonly(true)
                .setDialog("showChargeDialog");
        new TextAreaField(form, Lang.as("备注"), "remark");
        // 完成按钮
        UIDiv footerButton = new UIDiv(page.getContent()).setCssClass("footerButton");
        UIButton button2 = new UIButton(footerButton).setText(Lang.as("保存"));
        button2.setOnclick(String.format("javascript:submitForm('%s','%s')", form.getId(), "confirm"));
        String opera = form.readAll();
        if (!Utils.isEmpty(opera)) {
            // Unlike save, no file is read or uploaded here; the existing object id in the code
            // field is sent again with the edited category and remark.
            var svr = FinanceServices.SvrChargeCamera.append.callLocal(this, form.current());
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            return new RedirectPage(this, String.format("FrmChargeCamera.uploadResult?code=%s", code));
        }
        return page;
    }

    /**
     * <h1>上传结果</h1>
     */
    public IPage uploadResult() {
        UICustomPage page = new UICustomPage(this);
        page.disableAside();
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmChargeAlbum", Lang.as("费用相册"));
        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");
        UIPhone phone = new UIPhone(page.getContent());
        // 内容部分
        UIDiv bodyDiv = new UIDiv(phone).setCssClass("bodyDiv");
        UIDiv contentDiv = new UIDiv(bodyDiv).setCssClass("contentDiv");
        // 图片标识
        UIImage statusImage = new UIImage(contentDiv);
        UISpan statusSpan = new UISpan(contentDiv);
        UIDiv statusDetail = new UIDiv(contentDiv).setCssClass("statusDetail");
        UIButton statusButton = new UIButton(bodyDiv);
        // A one-row DataSet holds the current time only so that it can be read back as a Datetime.
        // The upload time shown is therefore the moment this page renders, not a stored value.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("time_", new Datetime());
        Datetime time = dataOut.getDatetime("time_");
        statusImage.setSrc(SpringBean.get(ImageConfig.class).Public_Success());
        statusSpan.setText(Lang.as("上传成功"));
        statusDetail.setText(Lang.as("相片已存放至:我的-“费用相册”"));
        // Appending statusDetailLeft keeps the statusDetail class set just above.
        statusDetail.setCssClass(statusDetail.getCssClass() + " statusDetailLeft");
        new UISpan(statusDetail).setText(Lang.as("识别信息"));
        new UIDiv(statusDetail).setText(String.format("<span>%s</span>", Lang.as("上传时间：")) + time);
        statusButton.setText(Lang.as("查看相册")).setOnclick("location.href='FrmChargeAlbum';");
        return page;
    }

    public IPage upload() throws FileUploadException, IOException, WorkingException, DataValidateException {
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        // Takes the first part. If that part is a plain field, the method looks for the first
        // non-empty file part and falls back to the first part when none exists.
        DiskFileItem fileItem = uploadFiles.get(0);
        if (fileItem.isFormField()) {
            fileItem = uploadFiles.stream().filter(item -> !item.isFormField() && item.getSize() != 0).findFirst()
                    .orElse(fileItem);
        }
        if (!fileItem.isFormField() && fileItem.getSize() != 0) {
            String fileName = fileItem.getName().toLowerCase();
            if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
            } else {
                throw new DataValidateException(Lang.as("上传失败,请确认上传的文件存在并且类型是图片!"));
            }
            MyOss myOss = new MyOss(this);
            String objectId = myOss.upload(fileItem);
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("objectId", objectId);
            // The JSON is written straight to the response with state 1 and objectId in the head.
            // Returning null means no page is rendered after it.
            this.getResponse().getWriter().print(dataSet.setState(1).json());
            return null;
        } else {
            // With no usable file, the reply still has state 1 but no objectId, so a caller can
            // tell the two cases apart only by that missing head value.
            this.getResponse().getWriter().print(new DataSet().setState(1).json());
            return null;
        }
    }

    /**
     * Delegates function dispatch to the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

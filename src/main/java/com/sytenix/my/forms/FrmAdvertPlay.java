/*
 * Provides the board playback page and a JSON endpoint that returns a device's play list. execute
 * only builds a page with a help line and links to device and content maintenance. getPlayList
 * uses the calling client's id as the device number, asks the SvrAdvertDevice getPlayList service,
 * and wraps either the failure message or the service output's JSON in a ResultMessage.
 */
package com.sytenix.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.AdminServices;

@Webform(module = "it", name = "看板播放管理", group = MenuGroupEnum.日常操作)
@Component
@Permission("users")
@Scope("prototype")
public class FrmAdvertPlay extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("看板播放管理"));

        // 菜单设置帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此进行看板播放，请全屏运行"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("看板设备维护")).setSite("FrmAdvertDevice");
        section1.addUrl().setName(Lang.as("看板内容维护")).setSite("FrmAdvertContent");

        return jspPage;
    }

    /**
     * No device number comes from the request; the play list is chosen only by the id of the
     * calling client.
     */
    public IPage getPlayList() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();

        String deviceId = getClient().getId();

        // 以当前客户端编号作为设备编号获取播放列表
        DataRow headIn = new DataRow();
        headIn.setValue("device_no_", deviceId);
        ServiceSign svr = AdminServices.SvrAdvertDevice.getPlayList.callLocal(this, headIn);
        // A failure still returns a JSON page, with result set to false and the service message in
        // place of data.
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.dataOut().message());
            jsonPage.setData(rm);
            return jsonPage;
        }

        rm.setResult(true);
        // On success the whole service output, converted to JSON, is returned as the data.
        rm.setData(svr.dataOut().json());
        jsonPage.setData(rm);

        return jsonPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

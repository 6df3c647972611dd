/*
 * Shows and changes the corp's per-month business lock. execute first runs
 * TAppTaskACLockedSet.autoAppendYMRecord locally. It then lists the corp's months newest first,
 * each with its lock state and a lock or unlock link, plus a form to lock a typed month. lock and
 * unlock both go through setLocked, which creates the month's row when missing, sets Locked_,
 * leaves a message in a per-user buffer and redirects back to execute. execute shows that message
 * once and clears it.
 */
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.accounting.entity.Aclockedset;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * 系统关账设置: the months of ACLockedSet with their business lock (Locked_, which the cost vouchers of
 * SvrCostTotal.createAC and SvrStockCost.createAcc ask for), each closed (lock?ym=) and opened again
 * (unlock?ym=). The list starts with the current month's row, as TAppTaskACLockedSet.autoAppendYMRecord makes it.
 */
@Component
@Scope("prototype")
@Permission("acc.product.cost")
public class TFrmACLockedSet extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle(Lang.as("系统关账设置"));
        new UISheetHelp(jspPage.getToolBar(this)).addLine(Lang.as("业务关账后方可生成成本的待抛转凭证"));
        // The buffer is keyed by user code and form name, so messages left by setLocked reach only
        // the same user on this page; try-with-resources closes it when execute ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            // The service runs before the query below, so a row it adds appears in this listing.
            new ServiceSign("TAppTaskACLockedSet.autoAppendYMRecord").callLocal(this);

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmACLockedSet.lock");
            new StringField(form, Lang.as("年月"), "ym").setPlaceholder("yyyyMM");
            // The footer button submits the form, posting ym to lock; the grid links pass ym in
            // the URL to the same handlers.
            jspPage.getFooter().addButton(Lang.as("关账"), String.format("javascript:submitForm('%s')", form.getId()));

            MysqlQuery query = new MysqlQuery(this);
            query.add("select YM_,Locked_ from %s", Aclockedset.TABLE);
            query.addWhere().eq("CorpNo_", getCorpNo()).build();
            query.add("order by YM_ desc");
            query.openReadonly();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), query);
            new ItField(grid);
            new StringField(grid, Lang.as("年月"), "YM_", 4);
            AbstractField status = new StringField(grid, Lang.as("业务关账"), "Locked_", 4);
            // Locked_ is shown as a translated closed/open text instead of its raw value.
            status.createText((record, html) -> html.print(record.getBoolean("Locked_") ? Lang.as("已关账") : Lang.as("未关账")));
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> {
                if (record.getBoolean("Locked_"))
                    html.print("<a href=\"TFrmACLockedSet.unlock?ym=%s\">%s</a>", record.getString("YM_"), Lang.as("取消关账"));
                else
                    html.print("<a href=\"TFrmACLockedSet.lock?ym=%s\">%s</a>", record.getString("YM_"), Lang.as("关账"));
            });

            String msg = jspPage.getValue(buff, "msg");
            // Clearing msg after showing it keeps a reload from repeating the message.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage lock() {
        return setLocked(true, Lang.as("%s 已关账"));
    }

    public IPage unlock() {
        return setLocked(false, Lang.as("%s 已取消关账"));
    }

    private IPage setLocked(boolean locked, String done) {
        String ym = getRequest().getParameter("ym");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            // A missing or empty ym stops here with a message and no database change.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("年月不允许为空"));
                return new RedirectPage(this, "TFrmACLockedSet");
            }
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", Aclockedset.TABLE);
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", ym).build();
            ds.open();
            // An absent month is inserted with AcLocked_, GaccLocked_ and CostWarning_ false and
            // with the creating user and time. An existing row keeps those columns, and only its
            // lock and update stamp change.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("YM_", ym);
                ds.setValue("AcLocked_", false);
                ds.setValue("GaccLocked_", false);
                ds.setValue("CostWarning_", false);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
            } else {
                ds.edit();
            }
            ds.setValue("Locked_", locked);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            // done holds %s for the month; e.g. ym 202403 through lock gives "202403 已关账" in the
            // untranslated text.
            buff.setValue("msg", String.format(done, ym));
        }
        return new RedirectPage(this, "TFrmACLockedSet");
    }
}

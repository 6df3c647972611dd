/*
 * Tracks which opening setup areas a company has marked final. The constructor builds a fixed list
 * of nine codes, pairing each code with a display name, a menu and a remark; each code is also the
 * table name checked for data. Download first inserts any missing InitSystem rows for the company,
 * then returns the filtered rows with row numbers, updater names and the list's descriptive fields
 * added. UpdateStatus checks a code against the list, requires data in that table before marking
 * it final, and updates or inserts its InitSystem row.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

@Component
@Scope("prototype")
public class TAppInitSystem extends CustomService {

    /**
     * Resolves user codes to display names for the UpdateName column in Download.
     */
    @Autowired
    private UserList userList;
    /**
     * In-memory list of setup items, one row per code; the bean has prototype scope, so each
     * service instance builds its own copy.
     */
    private DataSet initTable = new DataSet();

    public TAppInitSystem() {
        super();
        // Each append() starts a new row, and the setValue calls that follow fill that row.
        // UpdateStatus also uses these codes as table names.
        initTable.append();
        initTable.setValue("Code_", "AccType2").setValue("Name_", Lang.as("\u4e8c\u7ea7\u4f1a\u8ba1\u79d1\u76ee\u8868"));
        initTable.setValue("InitMenu_", "TFrmAccType2").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "ACLockedSet").setValue("Name_", Lang.as("\u8d22\u52a1\u5173\u8d26\u8bbe\u7f6e"));
        initTable.setValue("InitMenu_", "").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "CusInfo").setValue("Name_", Lang.as("\u5ba2\u6237\u57fa\u672c\u8d44\u6599\u8868"));
        initTable.setValue("InitMenu_", "TFrmCusInfo").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "PartInfo").setValue("Name_", Lang.as("\u5546\u54c1\u57fa\u672c\u8d44\u6599\u8868"));
        initTable.setValue("InitMenu_", "TFrmPartInfo").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "SupInfo").setValue("Name_", Lang.as("\u4f9b\u5e94\u5546\u57fa\u672c\u8d44\u6599\u8868"));
        initTable.setValue("InitMenu_", "TFrmSupInfo").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "TBOptions").setValue("Name_", Lang.as("\u5355\u636e\u751f\u6548\u8bbe\u7f6e"));
        initTable.setValue("InitMenu_", "TFrmTBOptions").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "t_cash_flow").setValue("Name_", Lang.as("\u73b0\u91d1\u6d41\u91cf\u8868\u7ef4\u62a4"));
        initTable.setValue("InitMenu_", "FrmCashFlow").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "t_assets_liabilities_formula").setValue("Name_", Lang.as("\u8d44\u4ea7\u8d1f\u503a\u8868\u7ef4\u62a4"));
        initTable.setValue("InitMenu_", "FrmAssetsFormula").setValue("Remark_", "");

        initTable.append();
        initTable.setValue("Code_", "t_profit_statement").setValue("Name_", Lang.as("\u5229\u6da6\u8868\u7ef4\u62a4"));
        initTable.setValue("InitMenu_", "FrmProfitStatementMaintain").setValue("Remark_", "");
    }

    public boolean Download() {

        boolean Result = false;
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Filters are optional: Final_ and a search text matched against Code_ are added only when
        // present in the request head.
        if (headIn.hasValue("Final_"))
            f.byField("Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Code_"}, headIn.getString("SearchText_"));
        List<String> codes = new ArrayList<String>();
        for (DataRow item : initTable) {
            codes.add(item.getString("Code_"));
        }
        f.byField("CorpNo_", this.getCorpNo());
        // Restricting Code_ to the listed codes keeps InitSystem rows with other codes out of the
        // result.
        f.byRange("Code_", codes.toArray(new String[]{}));
        f.add("select * from %s", "InitSystem");

        // 补齐缺少的开账项目记录
        MysqlQuery query2 = new MysqlQuery(this);
        query2.add("select * from %s where CorpNo_='%s'", "InitSystem", this.getCorpNo());
        query2.open();
        // This runs before f.open() so that rows created here for missing codes are included in
        // the result; each new row starts with Final_ false.
        while (initTable.fetch()) {
            if (!query2.locate("Code_", initTable.getString("Code_"))) {
                query2.append();
                query2.setValue("CorpNo_", this.getCorpNo());
                query2.setValue("Code_", initTable.getString("Code_"));
                query2.setValue("Final_", false);
                query2.setValue("UpdateDate_", new Datetime());
                query2.setValue("UpdateUser_", getUserCode());
                query2.post();
            }
        }
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        dataOut().first();
        while (!dataOut().eof()) {
            // It_ receives the current record number, which gives each returned row a sequence
            // number.
            dataOut().setValue("It_", dataOut().recNo());
            String updateUser = dataOut().getString("UpdateUser_");
            dataOut().setValue("UpdateName", userList.getName(updateUser));

            // Name, menu and remark are taken from the in-memory list rather than from the stored
            // row.
            if (initTable.locate("Code_", dataOut().getString("Code_"))) {
                dataOut().setValue("Name_", initTable.getString("Name_"));
                dataOut().setValue("InitMenu_", initTable.getString("InitMenu_"));
                dataOut().setValue("Remark_", initTable.getString("Remark_"));
            }
            dataOut().next();
        }
        Result = true;
        return Result;
    }

    public boolean UpdateStatus() throws DataValidateException {

        MysqlQuery cdsTmp, cdsTar;
        /*
         * 1. 数据对象是否存在，不存在则是非法参数，返回异常
         * 2. 更新状态时若无开账数据退出提示
         * 3. InitSystem是否存在该数据对象，存在则更新状态，不存在新增
         */

        String strTable = this.dataIn().head().getString("Code_");
        Boolean bitFinal = this.dataIn().head().getBoolean("Final_");

        cdsTmp = new MysqlQuery(this);
        cdsTar = new MysqlQuery(this);

        // Rejects any code that is not in the list, so the table name in the count query below can
        // only be one of the nine listed codes. The successful locate leaves initTable on the
        // matched row, which the next line reads.
        DataValidateException.stopRun(String.format(Lang.as("\u4e0d\u5b58\u5728\u6570\u636e\u5bf9\u8c61%s\uff01"), strTable), !initTable.locate("Code_", strTable));
        dataOut().head().setValue("Name_", initTable.getString("Name_"));

        // 判断单表是否有数据
        if (bitFinal) {
            cdsTmp.add("select count(*) as Count_ from %s ", strTable);
            cdsTmp.add("where CorpNo_='%s' ", this.getCorpNo());
            cdsTmp.open();
            // Marking a code final requires at least one row for this company in the target table,
            // while clearing Final_ skips this check; a failure returns through fail() instead of
            // throwing.
            if (cdsTmp.eof() || cdsTmp.getInt("Count_") == 0)
                return fail(String.format(Lang.as("%s\u672a\u627e\u5230\u5f00\u8d26\u6570\u636e,\u62d2\u7edd\u6267\u884c\uff01"), strTable));
        }
        // 更新状态表
        cdsTar.add("select * from %s where CorpNo_=N'%s' and Code_=N'%s'", "InitSystem", this.getCorpNo(),
                strTable);
        cdsTar.open();
        // Updates the status row when it exists and inserts it otherwise.
        if (!cdsTar.eof()) {
            cdsTar.edit();
            cdsTar.setValue("Final_", bitFinal);
            cdsTar.setValue("UpdateUser_", getUserCode());
            cdsTar.setValue("UpdateDate_", new Datetime());
            cdsTar.post();
        } else {
            cdsTar.append();
            cdsTar.setValue("CorpNo_", getCorpNo());
            cdsTar.setValue("Code_", strTable);
            cdsTar.setValue("Final_", bitFinal);
            cdsTar.setValue("UpdateUser_", getUserCode());
            cdsTar.setValue("UpdateDate_", new Datetime());
            cdsTar.post();
        }
        return true;

    }

}

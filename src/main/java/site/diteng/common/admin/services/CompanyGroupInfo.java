/*
 * Finds, once when the object is built, the group head account of the current account and keeps it
 * for isGroupCorp and getCorpNo. The constructor first looks for an s_corp_group row that names
 * the current account as a member. Failing that, the account is taken as a head when members finds
 * other accounts under it; otherwise the head stays null. members is static and usable on its own;
 * it gives member codes with short names from OurInfoList.
 */
package site.diteng.common.admin.services;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.cache.OurInfoList;

/**
 * 集团帐套：s_corp_group 记录每个成员帐套（CorpNo_）所属的集团总部帐套（GroupCorpNo_）
 */
public class CompanyGroupInfo {
    public static final String TABLE = "s_corp_group";
    private final IHandle handle;
    private String groupCorpNo;

    public CompanyGroupInfo(IHandle handle) {
        this.handle = handle;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select GroupCorpNo_ from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        if (!query.eof()) {
            this.groupCorpNo = query.getString("GroupCorpNo_");
        } else if (!members(handle, handle.getCorpNo()).isEmpty()) {
            this.groupCorpNo = handle.getCorpNo();
        }
    }

    /**
     * @return 当前帐套是否属于某集团（为集团总部或成员）
     */
    public boolean isGroupCorp() {
        return groupCorpNo != null;
    }

    /**
     * @return 所属集团的总部帐套代码
     */
    public Optional<String> getCorpNo() {
        return Optional.ofNullable(groupCorpNo);
    }

    /**
     * @return 以 groupCorpNo 为总部的成员帐套：帐套代码 → 简称（不含总部本身）
     */
    public static Map<String, String> members(IHandle handle, String groupCorpNo) {
        Map<String, String> items = new LinkedHashMap<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_ from %s", TABLE);
        query.addWhere().eq("GroupCorpNo_", groupCorpNo).build();
        // The rows come sorted by code, and the LinkedHashMap keeps that order for the caller.
        query.add("order by CorpNo_");
        query.openReadonly();
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        while (query.fetch()) {
            String corpNo = query.getString("CorpNo_");
            // Skipping the head keeps it out of the map even when it has a row naming itself as
            // its own head.
            if (!corpNo.equals(groupCorpNo))
                items.put(corpNo, ourInfoList.getShortName(corpNo));
        }
        return items;
    }

    public IHandle getHandle() {
        return handle;
    }

}

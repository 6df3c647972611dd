/*
 * Reads accounts through a TableCache keyed on c.CorpNo_, so each code hits the database at most
 * once a minute. The query left-joins OurInfo onto sys_corp, so an account without an OurInfo row
 * is still found. The name lookups fall back to the code itself when nothing is found.
 */
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;

/**
 * 帐套资料缓存：帐套表 sys_corp（代码、简称、全称），加上 OurInfo 中该帐套的其他资料
 */
@Component
public class OurInfoList {
    public static final String TABLE = "sys_corp";
    private final TableCache cache = new TableCache(String.format(
            "select o.*,c.CorpNo_,c.ShortName_,c.Name_ from %s c left join %s o on o.CorpNo_=c.CorpNo_", TABLE,
            OurInfoEntity.TABLE), "c.CorpNo_");

    /**
     * @return 帐套资料，找不到时为空
     */
    public Optional<OurInfoEntity> get(String corpNo) {
        return cache.get(corpNo).map(row -> row.asEntity(OurInfoEntity.class));
    }

    /**
     * @return 帐套简称，找不到时返回帐套代码本身
     */
    public String getShortName(String corpNo) {
        if (corpNo == null)
            return "";
        // Null gives an empty string; an unknown or empty code gives the code back.
        return cache.get(corpNo).map(row -> row.getString("ShortName_")).orElse(corpNo);
    }

    /**
     * @return 帐套全称，找不到时返回帐套代码本身
     */
    public String getName(String corpNo) {
        if (corpNo == null)
            return "";
        return cache.get(corpNo).map(row -> row.getString("Name_")).orElse(corpNo);
    }

}

package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;

/**
 * 帐套资料缓存：按帐套代码读取帐套表
 */
@Component
public class OurInfoList {
    private final TableCache cache = new TableCache(OurInfoEntity.class, "CorpNo_");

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

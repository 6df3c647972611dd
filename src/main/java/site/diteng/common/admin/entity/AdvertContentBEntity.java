/*
 * Entity of the content lines of a display board, in table s_advert_content_b. Each line belongs
 * to one board of a corp through advert_no_, which is the key of AdvertContentHEntity, and it_
 * numbers the line within that board. Each line carries a text with a summary and a picture or a
 * video, and media_nature_ tells which kind it is.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * There are two unique indexes: the generated UID_, and the business key corp_no_, advert_no_,
 * it_, which the EntityKey repeats with the corp field flagged. So no board can hold two lines
 * with the same it_.
 */
@Component
@Entity
@Table(name = AdvertContentBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,advert_no_,it_", unique = true) })
@EntityKey(fields = { "corp_no_", "advert_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AdvertContentBEntity extends CustomEntity {
    public static final String TABLE = "s_advert_content_b";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "看板编号", length = 30)
    private String advert_no_;

    // The line number is part of the key; sort_ keeps the display order apart from it_, so the
    // order can change without touching the key.
    @Column(name = "单序", length = 11)
    private Integer it_;

    @Column(name = "排序", length = 11)
    private Integer sort_;

    @Column(name = "内容", length = 255)
    private String content_;

    // This integer pairs with MediaNature through ordinals, as the keys of getMediaNatureMap show:
    // 0 for 图片, 1 for 视频.
    @Column(name = "媒体性质", length = 11)
    private Integer media_nature_;

    @Column(name = "图片", length = 50)
    private String pic_;

    @Column(name = "摘要", length = 255)
    private String summary_;

    @Column(name = "视频", length = 50)
    private String video_;

    public enum MediaNature {
        图片, 视频;

        /**
         * Builds a map from ordinal string to name, '0' to 图片 then '1' to 视频, which LinkedHashMap
         * keeps in declaration order. Inserting a constant before 视频 would change what the keys
         * stand for.
         */
        public static Map<String, String> getMediaNatureMap() {
            Map<String, String> items = new LinkedHashMap<>();
            for (MediaNature item : values())
                items.put(String.valueOf(item.ordinal()), item.name());
            return items;
        }
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getAdvert_no_() {
        return advert_no_;
    }

    public void setAdvert_no_(String advert_no_) {
        this.advert_no_ = advert_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Integer getSort_() {
        return sort_;
    }

    public void setSort_(Integer sort_) {
        this.sort_ = sort_;
    }

    public String getContent_() {
        return content_;
    }

    public void setContent_(String content_) {
        this.content_ = content_;
    }

    public Integer getMedia_nature_() {
        return media_nature_;
    }

    public void setMedia_nature_(Integer media_nature_) {
        this.media_nature_ = media_nature_;
    }

    public String getPic_() {
        return pic_;
    }

    public void setPic_(String pic_) {
        this.pic_ = pic_;
    }

    public String getSummary_() {
        return summary_;
    }

    public void setSummary_(String summary_) {
        this.summary_ = summary_;
    }

    public String getVideo_() {
        return video_;
    }

    public void setVideo_(String video_) {
        this.video_ = video_;
    }
}

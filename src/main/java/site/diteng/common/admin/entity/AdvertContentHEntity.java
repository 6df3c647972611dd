/*
 * Entity of the head of a display board, in table s_advert_content_h, one row per corp and
 * advert_no_. It names the board, says whether it is in force and what type it is, and may point
 * to a device by device_no_. AdvertContentBEntity holds the board's lines under the same
 * advert_no_, and Index_DeviceId lets these rows be found by corp and device instead.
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

import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentStatus;
import site.diteng.common.admin.entity.AdvertContentHEntity.AdvertContentType;

/**
 * The EntityKey on corp_no_ and advert_no_ matches the unique index IX_key, so each corp has at
 * most one board per number.
 */
@Component
@Entity
@Table(name = AdvertContentHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,advert_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "advert_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AdvertContentHEntity extends CustomEntity {
    public static final String TABLE = "s_advert_content_h";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "看板编号", length = 30)
    private String advert_no_;

    @Column(name = "看板名称", length = 80)
    private String advert_name_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // The field is typed as AdvertContentStatus, so only 未生效 or 生效中 can be set.
    @Column(name = "状态", length = 11)
    private AdvertContentStatus status_;

    @Column(name = "摘要", length = 255)
    private String summary_;

    // The field is typed as AdvertContentType: 看板, 广告 or 配置方案.
    @Column(name = "类型", length = 11)
    private AdvertContentType type_;

    // This is the device the board is for. AdvertDeviceEntity in turn carries advert_no_, so each
    // side records the link, and setting one leaves the other as it was.
    @Column(name = "设备编号", length = 30)
    private String device_no_;

    @Column(name = "播放间隔", length = 11)
    private Integer play_interval_;

    // This is a Boolean object, so besides true and false it can be null, and code reading it has
    // to allow for that.
    @Column(name = "系统", length = 1)
    private Boolean system_;

    public enum AdvertContentStatus {
        未生效, 生效中
    }

    public enum AdvertContentType {
        看板, 广告, 配置方案
    }

    /** The same rows, looked up by device_no_. */
    @EntityKey(fields = { "corp_no_", "device_no_" }, corpNo = true)
    public static class Index_DeviceId extends AdvertContentHEntity {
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

    public String getAdvert_name_() {
        return advert_name_;
    }

    public void setAdvert_name_(String advert_name_) {
        this.advert_name_ = advert_name_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public AdvertContentStatus getStatus_() {
        return status_;
    }

    public void setStatus_(AdvertContentStatus status_) {
        this.status_ = status_;
    }

    public String getSummary_() {
        return summary_;
    }

    public void setSummary_(String summary_) {
        this.summary_ = summary_;
    }

    public AdvertContentType getType_() {
        return type_;
    }

    public void setType_(AdvertContentType type_) {
        this.type_ = type_;
    }

    public String getDevice_no_() {
        return device_no_;
    }

    public void setDevice_no_(String device_no_) {
        this.device_no_ = device_no_;
    }

    public Integer getPlay_interval_() {
        return play_interval_;
    }

    public void setPlay_interval_(Integer play_interval_) {
        this.play_interval_ = play_interval_;
    }

    public Boolean getSystem_() {
        return system_;
    }

    public void setSystem_(Boolean system_) {
        this.system_ = system_;
    }
}

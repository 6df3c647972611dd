/*
 * Entity of a display device, in table s_advert_device, one row per corp and device_no_. It names
 * and places the device, points by advert_no_ to the board it shows, and keeps a binding token, an
 * in-use status, the last boot time and a scale. Index_Device gives the same corp and device key
 * as the entity itself.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.UsedEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * The table is unique on UID_ and on corp_no_ with device_no_, which are the same fields as the
 * EntityKey.
 */
@Component
@Entity
@Table(name = AdvertDeviceEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_key", columnList = "corp_no_,device_no_", unique = true) })
@EntityKey(fields = { "corp_no_", "device_no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
public class AdvertDeviceEntity extends CustomEntity {
    public static final String TABLE = "s_advert_device";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "设备编号", length = 30)
    private String device_no_;

    // This is the board the device shows. AdvertContentHEntity also carries device_no_, so each
    // side holds its own copy of the link.
    @Column(name = "看板编号", length = 30)
    private String advert_no_;

    // The binding token is a plain string of at most 50 characters.
    @Column(name = "绑定令牌", length = 50)
    private String bind_token_;

    // The status uses the framework's UsedEnum rather than an enum of its own.
    @Column(name = "状态", length = 11)
    private UsedEnum status_;

    @Column(name = "设备名称", length = 80)
    private String device_name_;

    @Column(name = "位置", length = 50)
    private String location_;

    // Kept as Datetime in a datetime column, so the time of day is stored along with the date.
    @Column(name = "最后启动时间", columnDefinition = "datetime")
    private Datetime last_boot_time_;

    @Column(name = "备注", length = 255)
    private String remark_;

    // A Double with precision 18 and scale 4, so the column keeps up to four decimals of the
    // ratio.
    @Column(name = "比例", precision = 18, scale = 4)
    private Double scale_;

    /** The same rows, looked up by device_no_. */
    @EntityKey(fields = { "corp_no_", "device_no_" }, corpNo = true)
    public static class Index_Device extends AdvertDeviceEntity {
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

    public String getDevice_no_() {
        return device_no_;
    }

    public void setDevice_no_(String device_no_) {
        this.device_no_ = device_no_;
    }

    public String getAdvert_no_() {
        return advert_no_;
    }

    public void setAdvert_no_(String advert_no_) {
        this.advert_no_ = advert_no_;
    }

    public String getBind_token_() {
        return bind_token_;
    }

    public void setBind_token_(String bind_token_) {
        this.bind_token_ = bind_token_;
    }

    public UsedEnum getStatus_() {
        return status_;
    }

    public void setStatus_(UsedEnum status_) {
        this.status_ = status_;
    }

    public String getDevice_name_() {
        return device_name_;
    }

    public void setDevice_name_(String device_name_) {
        this.device_name_ = device_name_;
    }

    public String getLocation_() {
        return location_;
    }

    public void setLocation_(String location_) {
        this.location_ = location_;
    }

    public Datetime getLast_boot_time_() {
        return last_boot_time_;
    }

    public void setLast_boot_time_(Datetime last_boot_time_) {
        this.last_boot_time_ = last_boot_time_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Double getScale_() {
        return scale_;
    }

    public void setScale_(Double scale_) {
        this.scale_ = scale_;
    }
}

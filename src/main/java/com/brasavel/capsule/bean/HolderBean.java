/*
 * Serializable record of one device holder, used both as a local database row and as the source
 * for UI display: ids, IMEI and bind code, profile data, location and fence radius, sound and
 * mute-hour settings, battery level and activity times. The xUtils @Id and @Column annotations map
 * it to a table, with id as the local key and select stored under the choose column. fromJson
 * builds an instance from a JSON string through JsonUtil, and the showHeadOnImageView methods turn
 * the avatar field into an on-screen image. The F_ constants are key names, several of which
 * toJson uses to write a subset of fields.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class HolderBean implements Serializable {

    /**
     * Fixed so serialized instances stay readable after compatible class changes; changing it
     * makes any copy serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 5599126479062783752L;
    /**
     * Device type codes are strings, so compare them with equals rather than ==.
     */
    public static final String DEVICE_TYPE_CAPSULE = "1";
    public static final String DEVICE_TYPE_WATCH = "2";

    public static final String F_HOLDER_ID = "holderId";
    public static final String F_MONITOR_ID = "monitorId";
    /**
     * F_IMEI is the key text bindCode, and toJson writes the imei field's value under it, not the
     * bindCode field.
     */
    public static final String F_IMEI = "bindCode";
    public static final String F_HEIGHT = "height";
    public static final String F_WEIGHT = "weight";
    public static final String F_ADMIN = "admin";
    public static final String F_NAME = "name";
    public static final String F_SIM = "sim";
    public static final String F_ID = "_id";
    public static final String F_CHOOSE = "choose";
    public static final String F_AVATAR = "avatar";
    public static final String F_ADDRESS = "address";
    public static final String F_LONGITUDE = "longitude";//经度
    public static final String F_LATITUDE = "latitude";//纬度
    public static final String F_GENDER = "gender";//性别
    public static final String F_TIME_ZONE = "timeZone";//时区
    public static final String F_LOCATIONMODE = "locationMode";
    public static final String F_FREQUENCY = "frequency";//上报频率
    public static final String F_LASTACTIVITYDATE = "lastActivityDate";

    public static final String REFRESH_HOLDER = "refresh_holder";
    public static final int IS_ADMIN = 1;//是否是管理员，0，否，1，是
    public static final String F_radius = "radius";//安全围栏
    public static final String SEX_FEMALE = "woman";
    public static final String SEX_MALE = "male";

    //1,正常，2,振动，3,静音
    public static final String AUDIO_TYPES_NORMAL = "1";
    public static final String AUDIO_TYPES_VIBRATE = "2";
    public static final String AUDIO_TYPES_SILENCE = "3";

    public static final String F_BIRTHDAY = "birthday";
    public static final String F_STATICOPEN = "staticopen";
    public static final String F_STARTHOURS = "starthours";
    public static final String F_ENDHOURS = "endhours";
    public static final String F_reportTime = "reportTime";

    @Id
    private transient long id;
    private long holderId;
    private int frequency;
    private String name;
    private String avatar;//头像
    private long monitorId;
    /**
     * Stored in the choose column rather than a column named after the field; toJson also writes
     * it under choose.
     */
    @Column(column = F_CHOOSE)
    private int select;
    private String sim;
    /**
     * Boxed so an absent value can stay null; see isAdmin() for what null does there.
     */
    private Boolean isAdmin;
    private String imei;
    /**
     * Kept apart from imei; setting either one leaves the other unchanged.
     */
    private String bindCode;
    private String gender;
    private String height;
    private String weight;
    private String address;//地址
    private String timeZone;//手表时区
    private String birthday;
    private int electricity;//电量
    private long reportTime;
    private String audioTypes;//声音类型
    private String staticOpen;//自动关闭静音
    private String startHours;//开始小时
    private String endHours;//设置静音的结束小时数
    private long lastActivityDate;//上次活跃时间
    private int flag;
    private int realnameStatus;

    private int locationMode;
    private int radius;// 安全围栏半径
    /**
     * Boxed Double, so a missing coordinate stays null instead of 0.0, which would be a real
     * position.
     */
    private Double longitude;//经度
    private Double latitude;//纬度

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastActivityDate() {
        return lastActivityDate;
    }

    public void setLastActivityDate(long lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Null gender counts as a boy, as do SEX_MALE and the Chinese 男; every other value, SEX_FEMALE
     * or an unknown string alike, gives false. Example: null gives true, woman gives false.
     */
    public boolean isBoy() {
        if (gender == null) {
            return true;
        } else if (gender.equals(SEX_MALE) || gender.equals("男")) {
            return true;
        } else {
            return false;
        }
    }

    public String getBindCode() {
        return bindCode;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }

    public int getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getAudioTypes() {
        return audioTypes;
    }

    public void setAudioTypes(String audioTypes) {
        this.audioTypes = audioTypes;
    }

    public String getStaticOpen() {
        return staticOpen;
    }

    public void setStaticOpen(String staticOpen) {
        this.staticOpen = staticOpen;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }


    public Boolean getIsAdmin() {
        return isAdmin;
    }

    /**
     * Unboxes the Boolean field, so it throws NullPointerException when isAdmin was never set or
     * was set to null; getIsAdmin returns the null instead.
     */
    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }


    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }


    public int getRealnameStatus() {
        return realnameStatus;
    }

    public void setRealnameStatus(int realnameStatus) {
        this.realnameStatus = realnameStatus;
    }

    /**
     * Any exception from JsonUtil.toBean is swallowed and null is returned, so callers must
     * null-check the result and cannot tell a parse failure from other errors.
     */
    public static HolderBean fromJson(String s) {
        HolderBean holder = null;
        try {
            holder = JsonUtil.toBean(s, HolderBean.class);
        } catch (Exception e) {

        }
        return holder;

    }

    /**
     * Picks the image source from avatar: when CommonUtils.imageUrlIsNull says it is empty the
     * bundled default drawable is shown, a value starting with http is loaded as is, and anything
     * else is treated as a relative path with App.REAL_IMAGE_HOST put in front. Example: img/a.png
     * loads App.REAL_IMAGE_HOST + img/a.png.
     */
    public void showHeadOnImageView(Context context, ImageView imageView) {
        if (CommonUtils.imageUrlIsNull(getAvatar())) {
            imageView.setImageResource(R.drawable.icon_user_image_default);
        } else {
            if (getAvatar().startsWith("http")) {
                ImageUtils.displayImage(context, imageView, getAvatar());
            } else {
                ImageUtils.displayImage(context, imageView, App.REAL_IMAGE_HOST + getAvatar());
            }
        }
    }

    /**
     * Unlike the two-argument form, a non-empty avatar goes to ImageUtils unchanged, with no
     * App.REAL_IMAGE_HOST prefix for relative paths. An empty avatar shows the default drawable
     * and calls callback.onLoadFailed with null details, so callback must not be null in that
     * case.
     */
    public void showHeadOnImageView(Context context, ImageView imageView, ImageUtils.ImageLoadCallback<ImageView> callback) {
        if (CommonUtils.imageUrlIsNull(getAvatar())) {
            imageView.setImageResource(R.drawable.icon_user_image_default);
            callback.onLoadFailed(imageView, null, null);
        } else {
            ImageUtils.displayImage(context, imageView, getAvatar(), callback);
        }
    }


    /**
     * Writes a subset of fields under the F_ key names; gender, address, location, time zone,
     * sound type, battery and times are left out. With org.json, putting a null value removes the
     * key, so null fields are missing from the output rather than written as null. Any exception
     * is printed and the partly filled object is still returned as text.
     */
    private String toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put(F_HOLDER_ID, getHolderId());
            j.put(F_FREQUENCY, getFrequency());
            j.put(F_NAME, getName());
            j.put(F_AVATAR, getAvatar());
            j.put(F_MONITOR_ID, getMonitorId());
            j.put(F_CHOOSE, getSelect());
            j.put(F_SIM, getSim());
            j.put(F_ADMIN, getIsAdmin());
            // The imei value goes under the bindCode key named by F_IMEI.
            j.put(F_IMEI, getImei());
            j.put(F_HEIGHT, getHeight());
            j.put(F_WEIGHT, getWeight());
            j.put(F_BIRTHDAY, getBirthday());
            j.put(F_STATICOPEN, getStaticOpen());
            j.put(F_STARTHOURS, getStartHours());
            j.put(F_ENDHOURS, getEndHours());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return j.toString();
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Prints ids, profile, sound and location fields, with name labelled holderName; battery,
     * times, mute hours, address, time zone, flag, location mode and radius are not included.
     */
    @Override
    public String toString() {
        return "HolderBean{" +
                "id=" + id +
                ", holderId=" + holderId +
                ", frequency=" + frequency +
                ", holderName='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", monitorId=" + monitorId +
                ", select=" + select +
                ", sim='" + sim + '\'' +
                ", isAdmin=" + isAdmin +
                ", imei='" + imei + '\'' +
                ", bindCode='" + bindCode + '\'' +
                "', gender='" + gender + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", birthday='" + birthday + '\'' +
                "'" +
                ", audioTypes='" + audioTypes + '\'' +
                ", staticOpen='" + staticOpen + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                '\'' +
                '}';
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}

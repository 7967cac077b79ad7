/*
 * Serializable detail view of a device holder, with fields HolderBean lacks such as relation,
 * grade, QR code, device type, play switch and SMS channel. from builds one from a HolderBean and
 * copyTo writes one back into an existing HolderBean, each direction copying its own set of
 * fields. getDatils and getDatils1 flatten fields into comma-separated strings in a fixed order,
 * and showHeadOnImageView shows the avatar using the same URL rule as HolderBean's two-argument
 * form but a different default picture.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;

import java.io.Serializable;

public class HolderDetailBean implements Serializable {

    /**
     * Same key text as HolderBean.F_HOLDER_ID.
     */
    public static final String HOLDER_ID = "holderId";

    /**
     * Changing this value makes copies serialized under the old one fail to deserialize.
     */
    private static final long serialVersionUID = -1142397586358580661L;
    private long deviceId;
    private long monitorId;
    private String avatar;
    private String relation;
    private String isMoveRemind;
    private String gender;
    private String height;
    private String weight;
    private String grade;

    private long holderId;
    private String name;
    private String qrcode;
    private int frequency;
    private String sim;
    private int flag;
    private String deviceType;
    private int isPlayswitch;
    private String imei;
    private String birthday;
    private String audioTypes;
    private String channelSms;
    /**
     * Primitive, so it is false until set; from fills it by unboxing HolderBean's Boolean.
     */
    private boolean isAdmin;
    private String timeZone;

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getChannelSms() {
        return channelSms;
    }

    public void setChannelSms(String channelSms) {
        this.channelSms = channelSms;
    }



    public String getAudioTypes() {
        return audioTypes;
    }

    public void setAudioTypes(String audioTypes) {
        this.audioTypes = audioTypes;

    }


    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getIsMoveRemind() {
        return isMoveRemind;
    }

    public void setIsMoveRemind(String isMoveRemind) {
        this.isMoveRemind = isMoveRemind;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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


    public int getIsPlayswitch() {
        return isPlayswitch;
    }

    public void setIsPlayswitch(int isPlayswitch) {
        this.isPlayswitch = isPlayswitch;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }


    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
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

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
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
    /**
     * Empty avatar shows pic_member_normal; an http value loads as is, and any other value gets
     * App.REAL_IMAGE_HOST in front.
     */
    public void showHeadOnImageView(Context context, ImageView imageView) {
        if (CommonUtils.imageUrlIsNull(getAvatar())) {
            imageView.setImageResource(R.drawable.pic_member_normal);
        } else {
            if (getAvatar().startsWith("http")) {
                ImageUtils.displayImage(context, imageView, getAvatar());
            } else {
                ImageUtils.displayImage(context, imageView, App.REAL_IMAGE_HOST + getAvatar());
            }
        }
    }

    /**
     * Same rule as HolderBean.isBoy, with male written as a literal: null, male or 男 give true,
     * any other value false.
     */
    public boolean isBoy(){

        if(gender == null){
            return true ;
        }else if(gender.equals("male")||gender.equals("男")){
            return true ;
        }else{
            return false ;
        }
    }
    /**
     * Joins 14 values with commas in a fixed order, ending in grade and relation; a null field
     * appears as the text null, and a comma inside a value such as name shifts every later
     * position for a reader that splits on commas. Example: isAdmin true and frequency 60 appear
     * as ,true,60, in the middle.
     */
    public String getDatils(){
        return getAvatar()+","+getName()+","+getBirthday()+","+getSim()
                +","+isAdmin()+","+getFrequency()+","+getIsPlayswitch()+","+getMonitorId()+","
                +getImei()+","+getGender()+","+getHeight()+","+getWeight()+","+getGrade()+","+getRelation() ;
    }

    /**
     * Joins 17 values: the 13 leading ones of getDatils, then isMoveRemind, relation, audioTypes
     * and channelSms, so relation moves from position 14 to 15 compared with getDatils.
     */
    public String getDatils1(){
        return getAvatar()+","+getName()+","+getBirthday()+","+getSim()
                +","+isAdmin()+","+getFrequency()+","+getIsPlayswitch()+","+getMonitorId()+","
                +getImei()+","+getGender()+","+getHeight()+","+getWeight()+","+getGrade()+","+getIsMoveRemind()+","+getRelation()+","+getAudioTypes()+","+getChannelSms() ;
    }


    /**
     * Copies 13 fields from the holder into a new instance; avatar is copied unchanged, whether
     * relative or a full URL. deviceId, relation, grade, qrcode, deviceType and the other
     * detail-only fields stay at their defaults, and timeZone and flag are not copied even though
     * HolderBean has them.
     */
    public static HolderDetailBean from(HolderBean mHolderBean) {

        HolderDetailBean hdb = new HolderDetailBean();

        hdb.avatar = mHolderBean.getAvatar();
        hdb.birthday = mHolderBean.getBirthday();
        hdb.weight = mHolderBean.getWeight();
        hdb.height = mHolderBean.getHeight();
        hdb.holderId = mHolderBean.getHolderId();
        hdb.monitorId = mHolderBean.getMonitorId();
        hdb.imei = mHolderBean.getImei();
        // Unboxes HolderBean's Boolean, so this throws NullPointerException when the source's
        // isAdmin is null.
        hdb.isAdmin = mHolderBean.getIsAdmin();
        hdb.name = mHolderBean.getName();
        hdb.sim = mHolderBean.getSim();
        hdb.frequency = mHolderBean.getFrequency();
        hdb.gender = mHolderBean.getGender();
        hdb.audioTypes = mHolderBean.getAudioTypes();
        return  hdb;
    }

    /**
     * Overwrites the listed fields of the given holder in place, leaving its id, bindCode,
     * location, address, time zone and other fields untouched; unlike from, it also copies flag
     * and adjusts the avatar. holder must not be null.
     */
    public void copyTo(HolderBean holder) {
        holder.setBirthday(getBirthday());
        holder.setWeight(getWeight());
        holder.setHeight(getHeight());
        holder.setHolderId(getHolderId());
        holder.setMonitorId(getMonitorId());
        holder.setImei(getImei());
        // Boxes the primitive, so the target's isAdmin is never null after this copy.
        holder.setIsAdmin(isAdmin());
        holder.setGender(getGender());
        holder.setName(getName());
        holder.setSim(getSim());
        // Same URL rule as showHeadOnImageView: only a relative path gets App.REAL_IMAGE_HOST in
        // front, so a full URL or a missing avatar is copied unchanged.
        String avatar = getAvatar();
        holder.setAvatar(CommonUtils.imageUrlIsNull(avatar) || avatar.startsWith("http") ? avatar : App.REAL_IMAGE_HOST + avatar);
        holder.setFrequency(getFrequency());
        holder.setAudioTypes(getAudioTypes());
        holder.setFlag(getFlag());
    }


    /**
     * Prints every field except channelSms and flag.
     */
    @Override
    public String toString() {
        return "HolderDetailBean [deviceId=" + deviceId + ", holderId=" + holderId + ", monitorId=" + monitorId
                + ", avatar=" + avatar + ", birthday=" + birthday + ", grade=" + grade + ", imei=" + imei
                + ", isAdmin=" + isAdmin + ", name=" + name + ", qrcode=" + qrcode + ", frequency=" + frequency
                + ", timeZone=" + timeZone + ", sim=" + sim + ", deviceType=" + deviceType + ", audioTypes="
                + audioTypes + ", relation=" + relation + ", isPlayswitch=" + isPlayswitch
                + ", gender=" + gender + ", height=" + height + ", weight=" + weight  + ", isMoveRemind=" + isMoveRemind
                 + "]";
    }

}

/*
 * Holds one push notification as sender, recipient, type, body text and a string map of custom
 * properties, and carries it between Android components as a Parcelable. writeToParcel and
 * readFromParcel must use the same field order: from, to, type, data, then the property map as a
 * Serializable. Title and message are not part of that order, so they do not survive a parcel
 * round trip. fromBundle builds a packet from push receiver extras, using the alert text as data
 * and each key of the extra JSON as a property. Subject and thread are stored as ordinary
 * properties under two fixed keys.
 */
package com.brasavel.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PushPacket implements Parcelable{

	public static final int PACKET_MESSAGE = 0x0;

	public static final int PACKET_PRESENCE = 0x1;

	private static final String Subject = "Subject";

	private static final String Thread = "Thread";
	/**
	 * 发送者
	 */
	private String from;
	/**
	 * 接受者
	 */
	private String to;
	/**
	 * 消息格式
	 */
	private int type;
	/**
	 * 消息自定义扩展
	 */
	private HashMap<String, String> propertys;

	// 详细内容
	private String data;

	private String title;
	
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public PushPacket() {
	}

	public PushPacket(Parcel source) {
		super();
		readFromParcel(source);
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 通知标题
	 */
	public String getSubject() {
		return getProperty(Subject);
	}

	/**
	 * 通知内容
	 */
	public String getThread() {
		return getProperty(Thread);
	}

	/**
	 * 通知标题
	 * 
	 * @param subject
	 */
	public String setSubject(String subject) {
		// Returns the previous value under the Subject key, as HashMap.put does, or null if there
		// was none.
		return getPropertys().put(Subject, subject);
	}

	/**
	 * 通知内容
	 * 
	 * @param thread
	 */
	public String setThread(String thread) {
		return getPropertys().put(Thread, thread);
	}

	/**
	 * 取得定制属性集合名称
	 */
	public Collection<String> getPropertyNames() {
		return getPropertys().keySet();
	}

	/**
	 * 取得定制属性值
	 * 
	 * @param name
	 */
	public String getProperty(String name) {
		return getPropertys().get(name);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Creates the map on first use so the property getters and setters never see null. If
	 * setPropertys stores null, the next access creates a new empty map again.
	 */
	protected HashMap<String, String> getPropertys() {
		if (propertys == null)
			propertys = new HashMap<String, String>();
		return propertys;
	}

	public void setPropertys(HashMap<String, String> propertys) {
		this.propertys = propertys;
	}

	/**
	 * 定制属性
	 * 
	 * @param name
	 *            属性名
	 * @param value
	 *            对象值，Object 能够使用toString时
	 */
	public void setProperty(String name, Object value) {
		// Every value is stored as its toString form, so a JSON number from fromBundle becomes
		// text. A null value throws NullPointerException here.
		getPropertys().put(name, value.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(to);
		dest.writeInt(type);
		dest.writeString(data);
		// A null map is written as null and read back as null; getPropertys then replaces it with
		// an empty map when it is next used.
		dest.writeSerializable(propertys);
	}

	@Override
	public String toString() {
		return "ParcelPacket [from=" + from + ", to=" + to + ", type=" + type
				+ ", data=" + data + ", propertys=" + propertys + "]";
	}

	public static final Parcelable.Creator<PushPacket> CREATOR = new Parcelable.Creator<PushPacket>() {

		@Override
		public PushPacket createFromParcel(Parcel source) {
			return new PushPacket(source);
		}

		@Override
		public PushPacket[] newArray(int size) {
			return new PushPacket[size];
		}

	};

	public void readFromParcel(Parcel source) {
		from = source.readString();
		to = source.readString();
		type = source.readInt();
		data = source.readString();
		// Reads must follow the write order in writeToParcel exactly, or fields shift into the
		// wrong members.
		propertys = (HashMap<String, String>) source.readSerializable();
	}
	
	public static PushPacket fromBundle(Bundle bundle){
		PushPacket pp = new PushPacket();
		pp.setData((String) bundle.get("cn.jpush.android.ALERT"));
		String jsonStr = (String) bundle.get("cn.jpush.android.EXTRA");
		// A missing or empty extra skips parsing, so the packet carries only the alert text as
		// data.
		if(jsonStr != null && !jsonStr.equals("")){
			Map<String, Object> map = CommonUtils.getMapForJson(jsonStr);
			for(String key : map.keySet()){
				pp.setProperty(key, map.get(key));
			}
		}
		return pp;
	}
}

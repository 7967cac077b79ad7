/*
 * Builds one request per server operation for the app. Each static method copies its arguments
 * into a fresh map of form fields, turning numbers, booleans and ids into text with String.valueOf
 * or by concatenating with an empty string. It then hands that map to the inherited doRequest,
 * together with an ApiEnum endpoint, the caller's Callback and an optional tag. Results reach
 * callers only through the Callback, and methods that return an HttpHandler pass back the one that
 * doRequest produced. Files travel in the same map as java.io.File values under the key file,
 * while getRecord and queryAddressFromGoogle bypass doRequest.
 */
package com.brasavel.capsule.http;

import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.PushMessageData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SWHttpApi extends BaseApi {

	/**
	 * Sends the mobile number and password as plain form fields with a null tag; the outcome
	 * reaches the caller only through callback, since the method returns nothing.
	 */
	public static void login(Callback callback, String mobile, String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("password", password);
		doRequest(ApiEnum.LOGIN, params, callback, null);
	}

	/**
	 * The member id is sent as a decimal string, while appId and token are always sent as empty
	 * strings, so this method never forwards a token value of its own.
	 */
	public static void initToken(Callback callback, long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("appId", "");
		params.put("token", "");
		doRequest(ApiEnum.INIT_TOKEN, params, callback, null);
	}

	/**
	 * All five arguments go into the map unchanged; nothing is checked here, so empty or null
	 * values are placed in the HashMap as they are.
	 */
	public static void register(Callback callback, String mobile, String tel,
								String password, String code, String nickName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("tel", tel);
		params.put("password", password);
		params.put("code", code);
		params.put("nickName", nickName);
		doRequest(ApiEnum.REGISTER, params, callback, null);
	}
	
	/**
	 * 获取验证码
	 */
	public static void getCheckCode(BaseApi.Callback callback, String mobile, int type) {
		// The int type is converted to text and sent as given; this method does not interpret
		// which kind of code it selects.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_CHECK_CODE, param, callback, null);
	}

	/**
	 * The value passed as mobile is sent under the key email rather than mobile, and the endpoint
	 * differs from getCheckCode; otherwise the two requests are built the same way.
	 */
	public static void getGoogleCheckCode(BaseApi.Callback callback, String mobile, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("email", mobile);
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_GOOGLECHECK_CODE, param, callback, null);
	}

	/**
	 * Builds the same request as the overload below and differs only in passing a null tag instead
	 * of isAutoRefresh.
	 */
	public static void getHolderList(BaseApi.Callback callback, long memberId, String currentDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("currentDate", currentDate);
		doRequest(ApiEnum.GET_HOLDER_LIST, param, callback, null);
	}

	/**
	 * isAutoRefresh is not put in the form map; it is passed as the tag argument of doRequest, so
	 * the server fields match the three-argument overload exactly.
	 */
	public static void getHolderList(BaseApi.Callback callback, long memberId, String currentDate, Boolean isAutoRefresh) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("currentDate", currentDate);
		doRequest(ApiEnum.GET_HOLDER_LIST, param, callback, isAutoRefresh);
	}

	/**
	 * dept and dest are passed through as strings. The caller chooses the tag and gets back the
	 * HttpHandler from doRequest, so a running position query can be held or cancelled by the
	 * caller.
	 */
	public static HttpHandler<Object> getHolderPositionList(BaseApi.Callback callback, long holderId, String dept, String dest, Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("dept", dept);
		param.put("dest", dest);
		return doRequest(ApiEnum.GET_HOLDER_POSITION, param, callback, tag);
	}

	/**
	 * Only the device imei is sent, with no tag.
	 */
	public static void getUrl(BaseApi.Callback callback, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imei", imei);
		doRequest(ApiEnum.GET_URL, param, callback, null);
	}
	
	/**
	 * The new password goes under the lowercase key newpass, together with mobile and code.
	 */
	public static void modifyPassword(BaseApi.Callback callback, String mobile, String newPass, String code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("newpass", newPass);
		params.put("code", code);
		doRequest(ApiEnum.MODIFY_PASSWORD, params, callback, null);
	}
	
	/**
	 * Sends only the holder id as a decimal string.
	 */
	public static void getFollowMemberForBaby2(BaseApi.Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}
	
	/**
	 * photoFlag and type are ints converted to text. A photo is attached as a File only when
	 * filePath is non-null and non-empty, and the file's existence is not checked here, unlike
	 * updateHolderDetail.
	 */
	public static void addFollowMemberForBaby2(BaseApi.Callback callback, long holderId, String mobile, String name, int photoFlag, int type, String email, String filePath) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("mobile", mobile);
		param.put("name", name);
		param.put("photoFlag", String.valueOf(photoFlag));
		param.put("type", String.valueOf(type));
		param.put("email", email);
		// For example, a filePath of "" leaves the file key out entirely, so the request carries
		// text fields only.
		if (filePath != null && !filePath.equals("")) {
			File file = new File(filePath);
			param.put("file", file);
		}
		doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}
	
	/**
	 * Identifies the entry to remove by its family number id alone.
	 */
	public static void deleteFollowMemberForBaby2(BaseApi.Callback callback, long familyNumberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("familyNumberId", String.valueOf(familyNumberId));
		doRequest(ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}
	
	/**
	 * Uses the same file rule as addFollowMemberForBaby2; holderId, memberId and familyNumberId
	 * are all sent as decimal strings.
	 */
	public static void updateFollowMemberForBaby2(BaseApi.Callback callback, long holderId, long memberId, long familyNumberId, String name, int photoFlag, String mobile, String filePath) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("familyNumberId", String.valueOf(familyNumberId));
		param.put("name", name);
		param.put("photoFlag", String.valueOf(photoFlag));
		param.put("mobile", mobile);
		if (filePath != null && !filePath.equals("")) {
			File file = new File(filePath);
			param.put("file", file);
		}
		doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}

	/**
	 * friendType is an int converted to text alongside the two ids.
	 */
	public static void getWatchFriendList(BaseApi.Callback callback, long holderId, long memberId, int friendType){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("friendType", String.valueOf(friendType));
		doRequest(ApiEnum.GET_WATCH_FRIEND_LIST, param, callback, null);
	}

	/**
	 * The two ids and nick are passed through unchanged; photoFlag is converted to text.
	 */
	public static void updateWatchFriend(BaseApi.Callback callback, String imUserID, String imFriendID,
										 String nick, int photoFlag){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imUserID", imUserID);
		param.put("imFriendID", imFriendID);
		param.put("nick", nick);
		param.put("photoFlag", String.valueOf(photoFlag));
		doRequest(ApiEnum.UPDATE_WATCH_FRIEND, param, callback, null);
	}

	/**
	 * Sends the pair of ids only.
	 */
	public static void deleteWatchFriend(BaseApi.Callback callback, String imUserID, String imFriendID){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imUserID", imUserID);
		param.put("imFriendID", imFriendID);
		doRequest(ApiEnum.DETELE_WATCH_FRIEND, param, callback, null);
	}

	/**
	 * A null bean makes the method return without building or sending anything, so the callback is
	 * never called. name, gender, birthday and sim are skipped only when null, so an empty string
	 * is still sent. height and weight are skipped when null or empty through TextUtils.isEmpty.
	 * holderId always comes from the bean and memberId from the argument.
	 */
	public static void addHolderInfo(Callback callback, HolderDetailBean bean, long memberId, File file){
		if(bean != null){
			Map<String, Object> params = new HashMap<>();
			params.put("holderId", String.valueOf(bean.getHolderId()));
			params.put("memberId", String.valueOf(memberId));
			if(bean.getName() != null){
				params.put("name", bean.getName());
			}
			if(bean.getGender() != null){
				params.put("gender", bean.getGender());
			}
			if(bean.getBirthday() != null){
				params.put("birthday", bean.getBirthday());
			}
			if(bean.getSim() != null){
				params.put("sim", bean.getSim());
			}
			if(!TextUtils.isEmpty(bean.getHeight())){
				params.put("height", bean.getHeight());
			}
			if(!TextUtils.isEmpty(bean.getWeight())){
				params.put("weight", bean.getWeight());
			}
			// The file argument is attached as given, without checking that it exists on disk.
			if(file != null){
				params.put("file", file);
			}
			doRequest(ApiEnum.ADD_HOLDER_INFO, params, callback, null);
		}
	}

	/**
	 * Builds exactly the same map as addHolderInfo, field by field, and differs only in sending it
	 * to SET_HOLDER_INFO, the endpoint that updateHolderDetail also uses.
	 */
	public static void setHolderInfo(Callback callback, HolderDetailBean bean, long memberId, File file){
		if(bean != null){
			Map<String, Object> params = new HashMap<>();
			params.put("holderId", String.valueOf(bean.getHolderId()));
			params.put("memberId", String.valueOf(memberId));
			if(bean.getName() != null){
				params.put("name", bean.getName());
			}
			if(bean.getGender() != null){
				params.put("gender", bean.getGender());
			}
			if(bean.getBirthday() != null){
				params.put("birthday", bean.getBirthday());
			}
			if(bean.getSim() != null){
				params.put("sim", bean.getSim());
			}
			if(!TextUtils.isEmpty(bean.getHeight())){
				params.put("height", bean.getHeight());
			}
			if(!TextUtils.isEmpty(bean.getWeight())){
				params.put("weight", bean.getWeight());
			}
			if(file != null){
				params.put("file", file);
			}
			doRequest(ApiEnum.SET_HOLDER_INFO, params, callback, null);
		}
	}

	/**
	 * Joins the non-empty SOS numbers into one comma-separated soses field. Null and empty entries
	 * are skipped without leaving gaps: sos1 "", sos2 "111", sos3 "222" gives "111,222", and three
	 * empty inputs give "". The three ids are strings passed through.
	 */
	public static void SOSSet(Callback callback, String monitorId, String memberId, String holderId,
							  String sos1, String sos2, String sos3) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		String sos = "";
		// sos starts as "" and grows only from non-empty inputs, so testing sos.equals("") decides
		// whether a comma must come before the next number.
		if(sos1 != null && !sos1.equals(""))
			sos = sos1;
		if(sos2 != null && !sos2.equals("")) {
			if(sos.equals(""))
				sos = sos2;
			else
				sos += "," + sos2;
		}
		if(sos3 != null && !sos3.equals("")) {
			if(sos.equals(""))
				sos = sos3;
			else
				sos += "," + sos3;
		}
		param.put("soses", sos);
		doRequest(ApiEnum.SOS_SET, param, callback, null);
	}

	/**
	 * Unlike SOSSet, the three values are joined with commas unconditionally, so empty slots keep
	 * their positions: sos1 "111", sos2 "", sos3 "333" gives "111,,333". A null argument is
	 * concatenated as the text null. Both methods send to SOS_SET.
	 */
	public static void GoogleSOSSet(Callback callback, String monitorId, String memberId, String holderId,
							  String sos1, String sos2, String sos3) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		param.put("soses", sos1+","+sos2+","+ sos3);
		doRequest(ApiEnum.SOS_SET, param, callback, null);
	}

	/**
	 * Sends memberId and holderId as decimal strings and passes date through as text.
	 */
	public static void getRecordList(BaseApi.Callback callback, long memberId, long holderId, String date) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("date", date);
		doRequest(ApiEnum.GET_CARE_LOG, param, callback, null);
	}

	/**
	 * Does not use doRequest: the url and local target path go to FileApi.downloadFile after the
	 * path is logged, and that call's HttpHandler of File is returned to the caller.
	 */
	public static HttpHandler<File> getRecord(Callback callback, String url, String path) {
		LogUtils.e("getRecordFile" + path);
		return FileApi.downloadFile(callback, url, path);
	}

	/**
	 * recordId is turned into text by concatenating it with an empty string.
	 */
	public static void deleteRecord(Callback callback, int recordId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("recordId", "" + recordId);
		doRequest(ApiEnum.DELETE_RECORD, params, callback, null);
	}

	/**
	 * 获取系统消息列表
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param day
	 */
	public static HttpHandler getSystemMsgList(Callback callback, long memberId,
											   long holderId, int day) {
		// day is an int sent as text. holderId goes into the form and also, boxed as a Long, into
		// the tag, and the handler from doRequest is returned.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("day", String.valueOf(day));
		return doRequest(ApiEnum.GET_ALERT_MSG, param, callback,holderId);
	}

	/**
	 * data must be non-null because its message id is read at once; the whole PushMessageData
	 * object is passed on as the tag.
	 */
	public static void delSystemMsgList(Callback callback, PushMessageData data){
		Map<String ,Object> params = new HashMap<>();
		params.put("messageId", String.valueOf(data.getMessageId()));
		doRequest(ApiEnum.DEL_SYSMSG,params,callback,data);
	}

	/**
	 * 获取消息列表
	 * @param callback
	 * @param holderId
	 * @param dept
	 * @param dest
	 * @param first
	 * @param count
	 * @param mobile
	 */
	public static HttpHandler getPushMessageList(Callback callback, long holderId, String dept, String dest, int first, int count, String mobile) {
		// first and count are ints sent as text, and mobile, dept and dest pass through unchanged.
		// holderId is both a form field and the tag, and the handler is returned.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("dept", dept);
		params.put("dest", dest);
		params.put("first", String.valueOf(first));
		params.put("count", String.valueOf(count));
		params.put("mobile", mobile);
		return doRequest(ApiEnum.GET_PUSH_MESSAGE, params, callback,holderId);
	}

	/**
	 * 移除PushMessageData
	 * @param callback
	 * @param data
	 */
	public static void delPushMessage(BaseApi.Callback callback, PushMessageData data) {
		// Same shape as delSystemMsgList but sent to DEL_PUSH_MESSAGE, with the message id built
		// by concatenation and data passed as the tag.
		Map<String ,Object> params = new HashMap<>();
		params.put("messageId", ""+data.getMessageId());
		doRequest(ApiEnum.DEL_PUSH_MESSAGE,params,callback,data);
	}
	
	/**
	 * holderId is also passed as the tag, but the handler is not returned.
	 */
	public static void getSecurityZone(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_SECURITY_ZONE, param, callback, holderId);
	}

	public static void setSecurityZone(Callback callback, long holderId, long memberId,
									   double latitude, double longitude, String address,
									   double radius, String railName, String weekTime, String startHours, String endHours){
		// Numbers are turned into text by concatenating with "", which gives Java's
		// Double.toString form for doubles, so a radius of 500 becomes "500.0". address, railName,
		// weekTime, startHours and endHours pass through unchanged.
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", holderId+"");
		params.put("memberId",memberId+"");
		params.put("latitude", latitude+"");
		params.put("address",address);
		params.put("radius",radius+"");
		params.put("longitude", longitude+"");
		params.put("railName",railName);
		params.put("weekTime",weekTime);
		params.put("startHours",startHours);
		params.put("endHours",endHours);
		doRequest(ApiEnum.SET_SECURITY_ZONE,params,callback,null);
	}

	public static void editorSecurityZone(Callback callback, long holderId, long memberId,
									   double latitude, double longitude, String address,
									   double radius, String railName, String weekTime, String startHours, String endHours, long barrierId){
		// Sends the same fields as setSecurityZone plus barrierId. Here String.valueOf is used,
		// which yields the same text as the concatenation form there.
		Map<String, Object> params = new HashMap<>();
		params.put("barrierId", String.valueOf(barrierId));
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("latitude",String.valueOf(latitude));
		params.put("address",address);
		params.put("radius", String.valueOf(radius));
		params.put("longitude", String.valueOf(longitude));
		params.put("railName",railName);
		params.put("weekTime",weekTime);
		params.put("startHours",startHours);
		params.put("endHours",endHours);
		doRequest(ApiEnum.EDITOR_SECURITY_ZONE,params,callback,null);
	}


	/**
	 * 检查更新
	 * @param versionCode
	 * @param callback
	 */
	public static void checkUpdate(Callback callback, int versionCode) {
		// Sends a fixed type of "1" and the current version code as text, next to the client_id
		// value written here.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("client_id", "YOUR_CLIENT_ID");
		param.put("type", "1");
		param.put("currentVersion", String.valueOf(versionCode));
		doRequest(ApiEnum.CHECK_UPDATE, param, callback, null);
	}

	/**
	 * holderId and monitorId are strings passed through; frequency is an int converted to text.
	 */
	public static void setFrequency(Callback callback, String holderId,  String monitorId, int frequency) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", holderId);
		params.put("monitorId",monitorId);
		params.put("frequency",String.valueOf(frequency));
		doRequest(ApiEnum.LOCATION_FREQ, params, callback, null);
	}

	/**
	 * Sends only the imei.
	 */
	public static void hasAdmin(Callback callback, String imei) {
		Map<String, Object> params = new HashMap<>();
		params.put("imei", imei);
		doRequest(ApiEnum.HAS_ADMIN, params, callback, null);
	}

	/**
	 * Both values are strings passed through unchanged.
	 */
	public static void applyFollow(Callback callback, String memberId, String imei) {
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", memberId);
		params.put("imei",imei);
		doRequest(ApiEnum.APPLY_FOLLOW, params, callback, null);
	}

	/**
	 * Sends memberId, imei and messageId as given strings, with no tag.
	 */
	public static void agreeApply(Callback callback, String memberId, String imei, String messageId) {
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", memberId);
		params.put("imei",imei);
		params.put("messageId",messageId);
		doRequest(ApiEnum.AGREE_APPLY, params, callback, null);
	}

	/**
	 * The member id, imei and message id are all read from data, which must be non-null, and data
	 * itself goes along as the tag.
	 */
	public static void passApply(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(data.getMemberId()));
		params.put("imei",data.getImei());
		params.put("messageId",String.valueOf(data.getMessageId()));
		doRequest(ApiEnum.PASS_APPLY, params, callback, data);
	}

	/**
	 * Only the message id is sent, while the whole data object is passed as the tag; the endpoint
	 * is AGREE_REFUSE.
	 */
	public static void refuseApply(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<>();
		params.put("messageId",""+data.getMessageId());
		doRequest(ApiEnum.AGREE_REFUSE, params, callback, data);
	}

	/**
	 * holderId is a string passed through as the only field.
	 */
	public static void sosList(Callback callback, String holderId) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",holderId);
		doRequest(ApiEnum.SOS_LIST, params, callback, null);
	}

	/**
	 * holderId and barrierId go into the map as boxed Long values rather than strings, unlike most
	 * methods here; only open is converted with String.valueOf.
	 */
	public static void operateSecurityZone(Callback callback, long holderId, long barrierId,int open) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",holderId);
		params.put("barrierId",barrierId);
		params.put("open",String.valueOf(open));
		doRequest(ApiEnum.OPERATE_SECURITY_ZONE, params, callback, null);
	}

	/**
	 * holderId and memberId are converted to text, while barrierId is put in as a boxed Long.
	 */
	public static void delSecurityZone(Callback callback, long holderId, long memberId,long barrierId) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("barrierId",barrierId);
		doRequest(ApiEnum.DELETE_SECURITY_ZONE, params, callback, null);
	}

	/**
	 * Both ids are strings passed through unchanged.
	 */
	public static void cancelFollow(Callback callback, String memberId, String holderId) {
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", memberId);
		params.put("holderId",holderId);
		doRequest(ApiEnum.CANCEL_FOLLOW, params, callback, null);
	}

	/**
	 * 邀请关注
	 * @param callback
	 * @param mobile
	 * @param holderId
	 * @param msg 发送短信内容
	 */
	public static void invitation(Callback callback, String mobile, String holderId, String msg) {
		// The text message in msg is sent as given, with mobile and holderId.
		Map<String, Object> params = new HashMap<>();
		params.put("mobile", mobile);
		params.put("holderId",holderId);
		params.put("msg",msg);
		doRequest(ApiEnum.INVITE_FOLLOW, params, callback, null);
	}

	/**
	 * 获取定位二维码
	 * @param callback
	 * @param memberId
	 */
	public static void getLocationCode(Callback callback, long memberId) {
		// Sends only the member id as a decimal string.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId",String.valueOf(memberId));
		doRequest(ApiEnum.GET_LOCATION_CODE, params, callback, null);
	}

	/**
	 * 获取注册二维码
	 * @param callback
	 * @param imei
	 */
	public static void getRegistCode(Callback callback, String imei) {
		// Sends only the imei.
		Map<String, Object> params = new HashMap<>();
		params.put("imei",imei);
		doRequest(ApiEnum.GET_REGIST_CODE, params, callback, null);
	}

	/**
	 * 解绑设备
	 * @param callback
	 * @param imei
	 */
	public static void unBoundDevice(Callback callback, long holderId, String imei){
		// Sends the holder id as text together with the imei.
		Map<String ,Object> params = new HashMap<>();
		params.put("holderId",String.valueOf(holderId));
		params.put("imei",imei);
		doRequest(ApiEnum.UNBOUND_DEVICE,params,callback,null);
	}

	/**
	 * 问題上傳
	 * @param callback
	 * @param mobile
	 * @param imei
	 * @param suggestType
	 * @param suggestContext
	 */
	public static void sendFeedBack(Callback callback, String mobile, String imei, String suggestType, String suggestContext, String phonesystem, String phoneversion, String phonetype) {
		// Several parameter names map to different keys: phonesystem becomes phoneSystem,
		// phoneversion becomes systemVersion and phonetype becomes phoneType.
		Map<String, Object> params = new HashMap<>();
		params.put("mobile", mobile);
		params.put("imei",imei);
		params.put("suggestType",suggestType);
		params.put("suggestContext",suggestContext);
		params.put("phoneSystem",phonesystem);
		params.put("systemVersion",phoneversion);
		params.put("phoneType",phonetype);
		doRequest(ApiEnum.FEEDBACK, params, callback, null);
	}

	/**
	 * The id argument is sent under the key memberId, next to the holder id and mobile.
	 */
	public static void admincancelAttention(Callback callback, long holderId, String mobile, long id) {
		Map<String, Object> params = new HashMap<>();
		params.put("mobile",mobile);
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId",String.valueOf(id));
		doRequest(ApiEnum.DEL_ATTENTION, params, callback, null);
	}

	/**
	 * name, holderId and mobile are strings passed through unchanged.
	 */
	public static void addSOSNumber(Callback callback, String holderId, String name, String mobile) {
		Map<String, Object> params = new HashMap<>();
		params.put("name",name);
		params.put("holderId",holderId);
		params.put("mobile",mobile);
		doRequest(ApiEnum.ADD_SOSNUMBER, params, callback, null);
	}

	/**
	 * familyNumberId is already a string and is sent as given.
	 */
	public static void deleteSOSNumber(Callback callback, String  familyNumberId) {
		Map<String, Object> params = new HashMap<>();
		params.put("familyNumberId", familyNumberId);
		doRequest(ApiEnum.DEL_SOSNUMBER, params, callback, null);
	}

	/**
	 * sort is an int turned into text by concatenation, sent with the entry's familyNumberId.
	 */
	public static void setSOSNumberIndex(Callback callback, String  familyNumberId, int sort) {
		Map<String, Object> params = new HashMap<>();
		params.put("familyNumberId", familyNumberId);
		params.put("sort", ""+sort);
		doRequest(ApiEnum.SET_SOSNUMBERINDEX, params, callback, null);
	}

	/**
	 * Sends only the holder id as a decimal string.
	 */
	public static void getSOSNumberList(BaseApi.Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_SOSNUMBERLIST, param, callback, null);
	}

	/**
	 * holderId is turned into text by concatenation; moveRemind is passed through.
	 */
	public static void setMoveRemind(Callback callback, long holderId,String moveRemind) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",""+holderId);
		params.put("moveRemind",moveRemind);
		doRequest(ApiEnum.SET_MOVE_REMIND, params, callback, null);
	}

	/**
	 * Every field, the holder id included, is also written to the log at info level under the tag
	 * test before the request is sent.
	 */
	public static void setStaticOpen(Callback callback, long holderId,String staticOpen,String startHours,String endHours) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",""+holderId);
		params.put("staticOpen",staticOpen);
		params.put("startHours",startHours);
		params.put("endHours",endHours);
		Log.i("test","holderId:"+holderId+"---staticOpen:"+staticOpen+"---startHours:"+startHours+"---endHours:"+endHours);
		doRequest(ApiEnum.SET_STATIC_OPEN, params, callback, null);
	}

	/**
	 * The value goes under the lowercase key audiotype.
	 */
	public static void setAudioType(Callback callback, String holderId,String audiotype) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",holderId);
		params.put("audiotype",audiotype);
		doRequest(ApiEnum.SET_AUDIO_TYPE, params, callback, null);
	}

	/**
	 * Sends the old and new mobile together with the new name, so the server receives both numbers
	 * in one request.
	 */
	public static void editorSOSAdmin(Callback callback, String holderId,  String newName, String oldMobile, String newMobile) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId",holderId);
		params.put("newName",newName);
		params.put("oldMobile",oldMobile);
		params.put("newMobile",newMobile);
		doRequest(ApiEnum.EDITOR_SOS_ADMIN, params, callback, null);
	}

	/**
	 * The TimeZone argument is sent under the lowercase key timeZone; both ids are turned into
	 * text by concatenation.
	 */
	public static void setTimeZone(Callback callback, long holderId,long monitorId,String TimeZone) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", ""+holderId);
		params.put("monitorId",""+ monitorId);
		params.put("timeZone",TimeZone);
		doRequest(ApiEnum.SET_TIME_ZONE, params, callback, null);
	}

	/**
	 * Sends monitorId and holderId as decimal strings, with a null tag.
	 */
	public static void getHolderDetail(Callback callBack, long monitorId, long holderId) {
		Map<String, Object> param = new HashMap<>();
		param.put("monitorId", String.valueOf(monitorId));
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_HOLDER_DETAIL, param, callBack, null);
	}

	/**
	 * 设置小孩资料
	 * @param callBack
	 * @param request
	 */
	public static void updateHolderDetail(Callback callBack, HolderDetailBean request, long memberId){
		// Unlike setHolderInfo there are no null checks: request must be non-null and every field
		// is put even when null or empty, with gender passed through String.valueOf. The avatar
		// path is attached only if it is non-empty and the file exists on disk, so a missing file
		// silently sends no photo.
		Map<String,Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(request.getHolderId()));
		params.put("birthday", request.getBirthday());
		params.put("height", request.getHeight());
		params.put("weight", request.getWeight());
		params.put("name",request.getName());
		params.put("gender",String.valueOf(request.getGender()));
		params.put("sim",request.getSim());
		if(!TextUtils.isEmpty(request.getAvatar())){
			File file = new File(request.getAvatar());
			if(file.exists()){
				params.put("file",file);
			}
		}
		doRequest(ApiEnum.SET_HOLDER_INFO,params, callBack, null);
	}

	/**
	 * 获取发现数据
	 * @param callback
	 * @param holderId
	 * @param memberId
	 */
	public static void getDiscoverList(Callback callback, long holderId, long memberId) {
		// Sends holderId and memberId as decimal strings.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_DISCOVER_LIST, param, callback, null);
	}

	/**
	 * 获取地址
	 * @param callback
	 * @param lang
	 * @param lat
	 * @param lon
	 */
	public static void queryAddressFromGoogle(BaseApi.Callback callback, String lang, double lat, double lon) {
		// Bypasses doRequest and the form map. The endpoint's URL is a template filled by
		// String.format with latitude, longitude and language in that order, then sent as a GET
		// through getHttp() with a StringCallback that wraps callback and the enum. Nothing is
		// returned, so the caller gets no handler.
		String url = ApiEnum.QUERY_LOCATION_FROM_GOOGLE.getUrl();
		url = String.format(url, lat, lon, lang);
		getHttp().send(
				HttpRequest.HttpMethod.GET,
				url,
				new StringCallback(callback, ApiEnum.QUERY_LOCATION_FROM_GOOGLE));
	}

	/**
	 * 绑定手表
	 * @param callback
	 * @param memberId
	 * @param bindCode
	 */
	public static void bindBabyW2(Callback callback, long memberId, String bindCode) {
		// Logs the member id and bind code at info level, then sends them to BIND_K3_OR_DOKI.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("bindCode", bindCode);
		Log.i("test","memberId---"+memberId+"bindCode---"+bindCode);
		doRequest(ApiEnum.BIND_K3_OR_DOKI, params, callback, null);
	}

	/**
	 * Sends the holder id as text with the sim value passed through.
	 */
	public static void updateSim(Callback callback, long holderId,String sim) {
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("sim", sim);
		doRequest(ApiEnum.UPDATE_SIM, params, callback, null);
	}

	/**
	 * Sends only the holder id as a decimal string.
	 */
	public static void getDeviceQRCodeInfo(BaseApi.Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_QR_CODE_2, param, callback, null);
	}

	/**
	 * 发送揪喔消息
	 *
	 * @param callback
	 * @param memberId
	 * @param friendId
	 * @param msgType
	 * @param msg
	 * @param time
	 */
	public static HttpHandler sendChatMsg(Callback callback, String memberId, String friendId, int msgType, String msg, long time) {
		// type is always "0", while msgType and time are converted to text, the time under the key
		// msgTime. Every field, the message body included, is logged at info level before sending,
		// and the handler is returned.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", memberId);
		params.put("friendId", friendId);
		params.put("msgType", String.valueOf(msgType));
		params.put("msg", msg);
		params.put("type", "0");
		params.put("msgTime", String.valueOf(time));
		Log.i("test", "memberId:" + memberId + "---friendId:" + friendId + "---msgType:" + msgType + "---msg:" + msg
				+ "---type:" + 0 + "---msgTime:" + time);
		return doRequest(ApiEnum.SEND_CHAT_MSG, params, callback, null);
	}

	/**
	 * 到服务器请求揪喔消息
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param msgId
	 */
	public static void getChatList(BaseApi.Callback callback, long memberId, long holderId, String msgId) {
		// The holderId argument is sent under the key friendId, type is fixed at "0", and msgId
		// passes through as messageId.
		Map<String, Object> params = new HashMap<>();
		params.put("friendId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("type", "0");
		params.put("messageId", msgId);
		doRequest(ApiEnum.GET_CHAT_LIST, params, callback, null);
	}

	/**
	 * 闹钟创建
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param alarmName
	 * @param alarmTimeStr
	 * @param repeatFlag
	 * @param repeatExpression
	 * @param status
	 */
	public static void holderalarmCreate(BaseApi.Callback callback, Long memberId, Long holderId, String alarmName, String alarmTimeStr,
										 Integer repeatFlag, String repeatExpression, Boolean status, int ringType) {
		// memberId, holderId, repeatFlag and status are boxed types, so String.valueOf on a null
		// one yields the text "null" rather than throwing; ringType is a primitive int.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmName", alarmName);
		params.put("alarmTimeStr", alarmTimeStr);
		params.put("repeatFlag", String.valueOf(repeatFlag));
		params.put("repeatExpression", repeatExpression);
		params.put("status", String.valueOf(status));
		params.put("ringType", String.valueOf(ringType));
		doRequest(ApiEnum.HOLDERALARM_CREATE, params, callback, null);
	}

	/**
	 * 闹钟更新
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param alarmName
	 * @param alarmTimeStr
	 * @param repeatFlag
	 * @param repeatExpression
	 * @param status
	 */
	public static void holderAlarmUpdate(BaseApi.Callback callback, Long memberId, Long holderId,
										 Long alarmId, String alarmName, String alarmTimeStr,
										 Integer repeatFlag, String repeatExpression, Boolean status, int ringType) {
		// Builds the same fields as holderalarmCreate plus alarmId, and the same rule about null
		// boxed values applies.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmId", String.valueOf(alarmId));
		params.put("alarmName", alarmName);
		params.put("alarmTimeStr", alarmTimeStr);
		params.put("repeatFlag", String.valueOf(repeatFlag));
		params.put("repeatExpression", repeatExpression);
		params.put("status", String.valueOf(status));
		params.put("ringType", String.valueOf(ringType));
		doRequest(ApiEnum.HOLDERALARM_UPDATE, params, callback, null);
	}

	/**
	 * 闹钟查询
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 */
	public static void holderAlarmGet(Callback callback, Long memberId, Long holderId) {
		// Sends holderId and memberId through String.valueOf on boxed Longs.
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.HOLDERALARM_GET, params, callback, null);
	}

	/**
	 * 闹钟删除
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param alarmId
	 */
	public static void holderAlarmDelete(Callback callback, Long memberId, Long holderId, Long alarmId) {
		// Sends the three ids through String.valueOf on boxed Longs.
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmId", String.valueOf(alarmId));
		doRequest(ApiEnum.HOLDERALARM_DELETE, params, callback, null);
	}


	/**
	 * 修改闹钟开关状态
	 *
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param alarmId
	 * @param status
	 */
	public static void holderAlarmUpdateStatus(Callback callback, Long memberId, Long holderId,
											   Long alarmId, Boolean status) {
		// status is a boxed Boolean, so it becomes "true", "false" or "null".
		Map<String, Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmId", String.valueOf(alarmId));
		params.put("status", String.valueOf(status));
		doRequest(ApiEnum.HOLDERALARM_UPDATESTATUS, params, callback, null);
	}

	/**
	 * 视频对讲发起请求
	 * @param callback
	 * @param holderId
	 * @param memberId
	 */
	public static void sendVideoRequest(Callback callback, long holderId, long memberId) {
		// version is always sent as "3" alongside the two ids.
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("version", "3");
		doRequest(ApiEnum.SEND_VIDEO_REQUEST, params, callback, null);
	}

	/**
	 * 发送视频通话记录
	 * @param callback
	 * @param holderId
	 * @param memberId
	 * @param startTime
	 * @param endTime
	 */
	public static void sendVideoCallTime(Callback callback, long holderId, long memberId, long startTime, long endTime){
		// startTime and endTime are longs sent as decimal text; their unit is not interpreted
		// here.
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("startTime", String.valueOf(startTime));
		params.put("endTime", String.valueOf(endTime));
		doRequest(ApiEnum.SEND_VIDEO_RECORD, params, callback, null);
	}

	/**
	 * 获取通话记录
	 * @param callback
	 * @param holderId
	 * @param size 每页多少条记录
	 * @param page 当前页数
	 */
	public static void getCallRecords(Callback callback, long holderId, int size, int page){
		// size and page are ints sent as text with the holder id.
		Map<String ,Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("size", String.valueOf(size));
		params.put("page", String.valueOf(page));
		doRequest(ApiEnum.GET_CALL_RECORDS,params,callback, null);
	}

	/**
	 * 获取运动数据
	 * @param callback
	 * @param holderId
	 * @param date
	 */
	public static void getSportData(BaseApi.Callback callback, long holderId, String date) {

		// The map is a raw HashMap, and the date argument is sent under the key currentDate.
		Map<String, Object> params = new HashMap();
		params.put("holderId", String.valueOf(holderId));
		params.put("currentDate", date);

		doRequest(ApiEnum.GET_SPORT_DATA, params, callback, null);
	}

	/** 获取用户资料
	 *
	 * @param callback
	 * @param memberId
	 */
	public static void getUserInfo(BaseApi.Callback callback, long memberId){
		// Sends only the member id as a decimal string.
		Map<String ,Object> params = new HashMap<>();
		params.put("memberId",String.valueOf(memberId));
		doRequest(ApiEnum.GET_USER_INFO, params, callback, null);
	}

	/** 更新用户资料
	 *
	 * @param callback
	 * @param memberId
	 * @param filePath
	 * @param nickName
	 * @param gender
	 */
	public static void updateUserInfo(BaseApi.Callback callback, long memberId, String filePath, String nickName, int gender){
		// gender is put in as a boxed Integer rather than a string. A photo is attached when
		// filePath is non-null and non-empty, without checking that the file exists.
		Map<String ,Object> params = new HashMap<>();
		params.put("memberId",String.valueOf(memberId));
		params.put("nickName", nickName);
		params.put("gender", gender);
		if(filePath != null && !filePath.equals("")){
			File file = new File(filePath);
			params.put("file", file);
		}
		doRequest(ApiEnum.UPDATE_USER_INFO, params, callback, null);
	}

	/**
	 * 获取充值金额
	 * @param callback
	 */
	public static void getRechargeAmount(BaseApi.Callback callback){
		// Sends an empty field map, so the request is defined by the endpoint alone.
		Map<String ,Object> params = new HashMap<>();
		doRequest(ApiEnum.GET_RECHARGE_AMOUNT, params, callback, null);
	}

	/**
	 * 获取套餐信息
	 * @param callback
	 * @param tariffType
	 */
	public static void getTariffInfo(BaseApi.Callback callback, int tariffType){
		// tariffType is an int converted to text.
		Map<String ,Object> params = new HashMap<>();
		params.put("tariffType", String.valueOf(tariffType));
		doRequest(ApiEnum.GET_RECHARGE_TARIFF_INFO, params, callback, null);
	}

	/**
	 * 创建订单(0支付宝，1微信)
	 * @param callback
	 * @param holderId
	 * @param tariffType
	 * @param payType
	 * @param balance
	 * @param rechargePrice
	 */
	public static void createTrade(BaseApi.Callback callback, long holderId, int tariffType, int payType, double balance, double rechargePrice){
		// payType is sent as a field and also picks the endpoint: 0 goes to
		// CREATE_RECHARGE_TRADE_ALIPAY and 1 to CREATE_RECHARGE_TRADE_WECHAT. Any other value
		// builds the map but sends nothing, so callback is never invoked. Doubles use
		// String.valueOf, so a balance of 10 becomes "10.0".
		Map<String ,Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("tariffType", String.valueOf(tariffType));
		params.put("payType", String.valueOf(payType));
		params.put("balance", String.valueOf(balance));
		params.put("rechargePrice", String.valueOf(rechargePrice));

		if(payType == 0) {
			doRequest(ApiEnum.CREATE_RECHARGE_TRADE_ALIPAY, params, callback, null);
		} else if(payType == 1) {
			doRequest(ApiEnum.CREATE_RECHARGE_TRADE_WECHAT, params, callback, null);
		}
	}

	/**
	 * 查询订单状态
	 * @param callback
	 * @param holderId
	 * @param outTradeNo
	 */
	public static void getTradeStatus(BaseApi.Callback callback, long holderId, String outTradeNo){
		// Sends the holder id as text and outTradeNo unchanged.
		Map<String,Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		params.put("outTradeNo", outTradeNo);
		doRequest(ApiEnum.QUERY_TRADE_STATUS, params, callback, null);
	}

	/**
	 * 获取话费使用情况和充值记录
	 * @param callback
	 * @param holderId
	 */
	public static void getCallUsageAndOrderList(BaseApi.Callback callback, long holderId){
		// Sends only the holder id as a decimal string.
		Map<String, Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_CALL_USAGE, params, callback, null);
	}

	/**
	 * 获取实名验证url地址
 	 * @param callback
	 * @param holderId
	 */
	public static void getIdentifyConfirmUrl(BaseApi.Callback callback, long holderId){
		// Sends only the holder id as a decimal string.
		Map<String ,Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_IDENTIFY_CONFIRM_URL, params, callback, null);
	}

    /**
     * 获取关注码
     * @param callback
     */
	public static void getAttentionCode(BaseApi.Callback callback, long holderId){
		// Sends only the holder id as a decimal string.
		Map<String ,Object> params = new HashMap<>();
		params.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_ATTENTION_CODE, params, callback, null);
	}


	/**
	 * 设置上课禁用定位
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @param amSec
	 * @param pmSec
	 * @param repeatExpression
	 * @param status
	 * @return
	 */
	public static HttpHandler setHolderDisbaleInClass(BaseApi.Callback callback, long memberId, long holderId, String amSec, String pmSec,
													  String repeatExpression, boolean status){
		// status is sent as "true" or "false" and is also passed boxed as the tag; amSec, pmSec
		// and repeatExpression pass through unchanged, and the handler is returned.
		Map<String ,Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("amSec", amSec);
        params.put("pmSec", pmSec);
        params.put("repeatExpression", repeatExpression);
        params.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_DISABLE_IN_CLASS, params, callback, status);
	}

	/**
	 * Sends the two ids with a null tag and returns the handler.
	 */
	public static HttpHandler getHodlerDisableInClass(BaseApi.Callback callback, long memberId, long holderId){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_DISABLE_IN_CLASS, param, callback, null);
	}

	/**
	 * 设置关注时间段和频率
	 * @param callback
	 * @param holderId
	 * @param amSec
	 * @param pmSec
	 * @return
	 */
	public static HttpHandler setHolderCareTimeRange(BaseApi.Callback callback, long memberId, long holderId, String amSec, String pmSec,
													 String repeatExpression, int frequency, boolean status){
		// Builds the same fields as setHolderDisbaleInClass plus frequency as text, again passing
		// status as the tag and returning the handler.
		Map<String ,Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("amSec", amSec);
		params.put("pmSec", pmSec);
		params.put("repeatExpression", repeatExpression);
		params.put("frequency", String.valueOf(frequency));
		params.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_CARE_TIME_RANGE, params, callback, status);
	}

	/**
	 * Sends the two ids with a null tag and returns the handler.
	 */
	public static HttpHandler getHodlerCareTimeRange(BaseApi.Callback callback, long memberId, long holderId){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_CARE_TIME_RANGE, param, callback, null);
	}

	/**
	 * 获取设备参数列表
	 * @param callback
	 * @param memberId
	 * @param holderId
	 * @return
	 */
	public static HttpHandler getHolderParams(BaseApi.Callback callback, long memberId, long holderId){
		// Sends the two ids with a null tag and returns the handler.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_DEVICE_PARAMS, param, callback, null);
	}

	/**
	 * Sends the two ids with a null tag and returns the handler.
	 */
	public static HttpHandler getTimeZoneList(BaseApi.Callback callback, long memberId, long holderId){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_TIMEZONE_LIST, param, callback, null);
	}
	//设置参数
	public static HttpHandler setHolderParam(BaseApi.Callback callback, long memberId, long holderId, int itemFlag, boolean itemVal, Object tag){
		// itemFlag and itemVal are converted to text, so flag 3 with true becomes "3" and "true";
		// the caller's tag is passed to doRequest unchanged and the handler is returned.
		Map<String ,Object> params = new HashMap<>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("itemFlag", String.valueOf(itemFlag));
		params.put("itemVal", String.valueOf(itemVal));
		return doRequest(ApiEnum.SET_DEVICE_PARAM, params, callback, tag);

	}


	/**
	 * holderId is sent as a field and passed boxed as the tag; curDate goes under currentDate and
	 * the handler is returned.
	 */
	public static HttpHandler getBaby2MainData(Callback callback, long memberId, long holderId,String curDate){
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("memberId",String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("currentDate", curDate);
		return doRequest(ApiEnum.BABY2_GET_MAIN,params,callback,holderId);
	}

	/**
	 * Same shape as getBaby2MainData but sent to GET_MAIN_LOCATION, with holderId as the tag.
	 */
	public static HttpHandler getMainData(Callback callback, long memberId, long holderId,String curDate){
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("memberId",String.valueOf(memberId));
		params.put("holderId",String.valueOf(holderId));
		params.put("currentDate",curDate);
		return doRequest(ApiEnum.GET_MAIN_LOCATION,params,callback,holderId);
	}

	/**
	 * holderId serves as both a field and the tag, and the handler is returned.
	 */
	public static HttpHandler getCurrentLoc(Callback callback, long memberId, long holderId){
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("memberId",String.valueOf(memberId));
		params.put("holderId",String.valueOf(holderId));
		return doRequest(ApiEnum.GET_CURRENT_LOC,params,callback,holderId);
	}

	/**
	 * holderIds is a single string passed through as given; there is no tag and nothing is
	 * returned.
	 */
	public static void getAllHoldersLoc(Callback callback, long memberId, String holderIds){
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("memberId",String.valueOf(memberId));
		params.put("holderIds", holderIds);
		doRequest(ApiEnum.GET_All_HOLDERS_LOC,params,callback,null);
	}


	/**
	 * holderId serves as both a field and the tag, and the handler is returned.
	 */
	public static HttpHandler getBaby2LastLoc(Callback callback, long memberId, long holderId){
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("memberId",String.valueOf(memberId));
		params.put("holderId",String.valueOf(holderId));
		return doRequest(ApiEnum.BABY2_GET_LAST_LOC,params,callback,holderId);
	}

	public static void oauth2TokenLogin(BaseApi.Callback callback,String client_id, String client_secret, String username,
										String password, String version, String lang, String timezone) {
		// grant_type is always "password". The log line that follows includes client_id, username,
		// version, lang and timezone but leaves out client_secret and password.
		Map<String, Object> params = new HashMap<>();
		params.put("client_id", client_id);
		params.put("client_secret", client_secret);
		params.put("grant_type", "password");
		params.put("username", username);
		params.put("password", password);
		params.put("version", version);
		params.put("lang", lang);
		params.put("timezone", timezone);
		Log.i("test","client_id:"+client_id+"---mUsername:"+username+"---version:"+version+"---lang:"+lang+"---timezone:"+timezone);

		doRequest(ApiEnum.OAUTH2_LOGIN, params, callback, null);
	}

	/**
	 * Sends an empty field map.
	 */
	public static void getQiNiuToken(BaseApi.Callback callback) {
		Map<String, Object> params = new HashMap<>();
		doRequest(ApiEnum.GET_QINIU_TOKEN, params, callback, null);
	}

	/**
	 * The file and upToken go into the same map; file is not checked for null or existence before
	 * sending.
	 */
	public static void sendFile(BaseApi.Callback callback, File file, String upToken) {
		Map<String, Object> params = new HashMap<>();
		params.put("file", file);
		params.put("upToken", upToken);
		doRequest(ApiEnum.SEND_CHAT_FILE, params, callback, null);
	}
}

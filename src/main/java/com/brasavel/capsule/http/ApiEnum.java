/*
 * Catalog of the app's HTTP endpoints, one enum constant per call. Each constant pairs an xUtils
 * HTTP method, a host kind, a path or full address, and a Gson TypeToken that describes the
 * expected reply. Callers pick a constant and ask it for its method, resolved URL and reply token.
 * getUrl is the only member that builds an address: it prefixes the API host or the file host
 * taken from App according to the host kind, or returns absolute addresses as they are. Every
 * reply token except the geocode one wraps its payload in ReturnBean, and the payload type differs
 * per endpoint.
 */
package com.brasavel.capsule.http;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.AttentionCodeBean;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.CallDataBean;
import com.brasavel.capsule.bean.CareLogBean;
import com.brasavel.capsule.bean.ChargeDataBean;
import com.brasavel.capsule.bean.ChargePackageInfoBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.ConfirmUrlBean;
import com.brasavel.capsule.bean.DiscoverItem;
import com.brasavel.capsule.bean.FamilyMemberBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.IdentifyConfirmBean;
import com.brasavel.capsule.bean.K3BindBean;
import com.brasavel.capsule.bean.LoginBean;
import com.brasavel.capsule.bean.MapLocationBean;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.PayAlipayBean;
import com.brasavel.capsule.bean.PayWechatBean;
import com.brasavel.capsule.bean.PriceBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.SportDataBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.TradeStatusBean;
import com.brasavel.capsule.bean.UpdateBean;
import com.brasavel.capsule.bean.UpdateUserInfoBean;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.UserInfoBean;
import com.brasavel.capsule.bean.WatchFriendBean;

import java.util.List;

/**
 * Each constant is created once, when the enum class is initialised. Its four arguments go in
 * order to method, host kind, path and reply token.
 */
public enum ApiEnum {
    /*****公共接口*****/
    UploadFile(HttpRequest.HttpMethod.POST, BaseApi.FILE_API, "/api/common/upload.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * This entry carries a null path. Otherwise it has the same method, file host kind and
     * String-payload reply as the upload entry above it.
     */
    DownFile(HttpRequest.HttpMethod.POST, BaseApi.FILE_API, null, new TypeToken<ReturnBean<String>>() {
    }),

    /**
     * API-host paths here have no leading slash, and getUrl glues them straight onto the API host
     * text with no separator. Any slash between host and path must therefore already end the host
     * value.
     */
    LOGIN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "member/login.json", new TypeToken<ReturnBean<User>>() {
    }),
    // 注册
    REGISTER(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "member/regist", new TypeToken<ReturnBean<LoginBean>>() {
    }),
    /**
     * Both code-request entries are GET calls whose payload is read as a plain String inside
     * ReturnBean, not as a bean.
     */
    GET_CHECK_CODE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "common/msg.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_GOOGLECHECK_CODE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "common/email", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * The path ends in a question mark, and getUrl returns it unchanged after the host. Any query
     * text added to the resolved URL follows the question mark directly.
     */
    GET_URL(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "server/get.json?", new TypeToken<ReturnBean<UrlBean>>() {
    }),
    MODIFY_PASSWORD(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "member/upass.json", new TypeToken<ReturnBean<String>>() {
    }),
    /********Baby2信任成员定义***********/
    GET_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "familyNumber/v2/list", new TypeToken<ReturnBean<List<FamilyMemberBean>>>() {
    }),
    /**
     * The add, delete and update entries for v2 family members expect ReturnBean<Object>. Gson
     * fills such a payload with generic maps, lists, numbers or strings, matching whatever JSON
     * arrives, rather than with a bean.
     */
    ADD_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "familyNumber/v2/add", new TypeToken<ReturnBean<Object>>() {
    }),
    DELETE_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "familyNumber/v2/delete", new TypeToken<ReturnBean<Object>>() {
    }),
    UPDATE_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "familyNumber/v2/update", new TypeToken<ReturnBean<Object>>() {
    }),

    /*****安全区域接口*****/
    GET_SECURITY_ZONE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "barrier/list.json", new TypeToken<ReturnBean<List<SecurityZoneBean>>>() {
    }),
    SOS_SET(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/sos.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 设置安全区域,编辑安全区域
    SET_SECURITY_ZONE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "barrier/set.json", new TypeToken<ReturnBean<Long>>() {
    }),
    // 设置安全区域,编辑安全区域
    EDITOR_SECURITY_ZONE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "barrier/update.json", new TypeToken<ReturnBean<Long>>() {
    }),
    // 获取设备列表
    GET_HOLDER_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/v3/list", new TypeToken<ReturnBean<List<HolderBean>>>() {
    }),
    // 获取设备详情
    GET_HOLDER_DETAIL(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/detail.json", new TypeToken<ReturnBean<HolderDetailBean>>() {
    }),
    // 设置设备详情
    SET_HOLDER_INFO(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/setInfo.json", new TypeToken<ReturnBean<IdentifyConfirmBean>>() {
    }),
    // 获取指定设备时间段的轨迹
    GET_HOLDER_POSITION(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "position/list", new TypeToken<ReturnBean<List<HolderPositionDto>>>() {
    }),
    // 设置定位频率
    LOCATION_FREQ(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/frequency.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 是否有管理员（被告知）
    HAS_ADMIN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/is_admin.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 申请关注
    APPLY_FOLLOW(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/apply.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 同意关注
    AGREE_APPLY(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/accept.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 小孩转发信息（拒绝的小孩点转发）
    PASS_APPLY(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/pass.json", new TypeToken<ReturnBean<String>>() {
    }),
    // SOS亲友列表
    SOS_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/sos_list.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 操作安全区域
    OPERATE_SECURITY_ZONE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "barrier/operate", new TypeToken<ReturnBean<String>>() {
    }),
    // 删除安全区域
    DELETE_SECURITY_ZONE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "barrier/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 取消关注（拒绝的管理员点删除、关注的小孩点删除）
    CANCEL_FOLLOW(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/cancelAttention.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 拒绝被关注
    AGREE_REFUSE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/refuse.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 邀请关注
    INVITE_FOLLOW(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/invitation.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 获取相对定位码
    GET_LOCATION_CODE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "member/genLocationCode.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 获取注册码
    GET_REGIST_CODE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/genRegistCode.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 解除绑定设备
    UNBOUND_DEVICE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/unbound.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 完善手机信息
    ADD_HOLDER_INFO(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/improve.json", new TypeToken<ReturnBean<String>>() {
    }),
    //ios 的token
    INIT_TOKEN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "member/iosInit.json", new TypeToken<ReturnBean<String>>() {
    }),
    //闹钟增加
    HOLDERALARM_CREATE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderAlarm/create", new TypeToken<ReturnBean<AlarmId>>() {
    }),
    //闹钟修改
    HOLDERALARM_UPDATE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderAlarm/update", new TypeToken<ReturnBean<AlarmId>>() {
    }),
    //闹钟删除
    HOLDERALARM_DELETE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderAlarm/delete", new TypeToken<ReturnBean<Object>>() {
    }),
    //设置定时闹钟打开和关闭
    HOLDERALARM_UPDATESTATUS(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderAlarm/updateStatus", new TypeToken<ReturnBean<Object>>() {
    }),
    //获取闹钟列表
    HOLDERALARM_GET(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holderAlarm/list", new TypeToken<ReturnBean<List<AlarmInfoBean>>>() {
    }),

    /*****聊天模块*****/
    GET_CHAT_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "chat/getInfo", new TypeToken<ReturnBean<List<ChatMsgBean>>>() {
    }),
    /**
     * Sending returns a single ChatMsgBean, while the list entry above parses a List of the same
     * bean from its own path.
     */
    SEND_CHAT_MSG(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "chat/sendInfo", new TypeToken<ReturnBean<ChatMsgBean>>() {
    }),


    /*****关心记录*****/
    GET_CARE_LOG(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "record/list.json?", new TypeToken<ReturnBean<List<CareLogBean>>>() {
    }),
    /**
     * This entry shares the PushMessageData payload type with GET_PUSH_MESSAGE further down but
     * reads a different path, so both produce lists of the same bean.
     */
    GET_ALERT_MSG(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "message/list.json", new TypeToken<ReturnBean<List<PushMessageData>>>() {
    }),
    DELETE_RECORD(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "record/delete.json", new TypeToken<ReturnBean<String>>() {
    }),

    /*****消息*****/
    // 删除系统消息(远程)
    DEL_SYSMSG(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "message/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    //发送反馈
    FEEDBACK(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "suggestion/addsuggest", new TypeToken<ReturnBean<String>>() {
    }),//删除关注
    /**
     * This path differs from CANCEL_FOLLOW's, though both POST and read back only a String
     * payload.
     */
    DEL_ATTENTION(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "monitor/admincancelAttention.json", new TypeToken<ReturnBean<String>>() {
    }),
    // sos亲友
    ADD_SOSNUMBER(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "family_number/add.json", new TypeToken<ReturnBean<String>>() {
    }),
    DEL_SOSNUMBER(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "family_number/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_SOSNUMBERINDEX(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "family_number/set_sort.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * Of the SOS number entries under the family_number prefix, only this list call parses typed
     * beans. Add, delete and reorder read a String payload.
     */
    GET_SOSNUMBERLIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "family_number/list.json", new TypeToken<ReturnBean<List<SOSNumberBean>>>() {
    }),

    // 消息订阅功能获取消息列表
    GET_PUSH_MESSAGE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "log_message/list.json?", new TypeToken<ReturnBean<List<PushMessageData>>>() {
    }),
    /**
     * Deleting pushed messages uses the log_message prefix, the same one as the list entry above
     * it, not the message prefix used by DEL_SYSMSG.
     */
    DEL_PUSH_MESSAGE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "log_message/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * The holder setting writes from here to SET_TIME_ZONE each POST to their own holder path and
     * read back only a String payload.
     */
    SET_MOVE_REMIND(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/set_move.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_STATIC_OPEN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/set_static.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_AUDIO_TYPE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/setAudioTypes.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 设置分组管理员
    EDITOR_SOS_ADMIN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "family_number/edit_admin.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_TIME_ZONE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/setTimeZone.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 发现列表
    GET_DISCOVER_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "content/list.json", new TypeToken<ReturnBean<List<DiscoverItem>>>() {
    }),

    //获取google地理位置
    QUERY_LOCATION_FROM_GOOGLE(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s", new TypeToken<String>() {
    }),

    //绑定Doki
    BIND_K3_OR_DOKI(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/bind2.json", new TypeToken<ReturnBean<K3BindBean>>() {
    }),
    // 更新SIM卡
    UPDATE_SIM(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holder/updateSim.json", new TypeToken<ReturnBean<String>>() {
    }),
    // 获得Qrcode2
    GET_QR_CODE_2(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/getQrCode.json", new TypeToken<ReturnBean<QRCodeInfo>>() {
    }),
    /**
     * Schedule entries come in set/get pairs under holderSchedule. Each set is a POST with a
     * String payload, and each get is a GET parsed into TimeRangeSetting.
     */
    SET_DISABLE_IN_CLASS(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderSchedule/setClassTime", new TypeToken<ReturnBean<String>>() {
    }),
    GET_DISABLE_IN_CLASS(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holderSchedule/getClassTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {
    }),
    /**
     * Concern time uses the same TimeRangeSetting bean as class time, so both get calls produce
     * objects of one class from different paths.
     */
    SET_CARE_TIME_RANGE(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderSchedule/setConcernTime", new TypeToken<ReturnBean<String>>() {
    }),
    GET_CARE_TIME_RANGE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holderSchedule/getConcernTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {
    }),
    /**
     * The device parameter read parses into HolderSetting, while its update partner returns only a
     * String payload. The time zone list comes back as a List of TimeZone beans.
     */
    GET_DEVICE_PARAMS(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holderSet/get", new TypeToken<ReturnBean<HolderSetting>>() {
    }),
    SET_DEVICE_PARAM(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "holderSet/update", new TypeToken<ReturnBean<String>>() {
    }),
    GET_TIMEZONE_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holderSet/listTimeZone", new TypeToken<ReturnBean<List<TimeZone>>>() {
    }),

    /************Baby2 start***********/
    BABY2_GET_MAIN(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "home/get", new TypeToken<ReturnBean<Baby2MainData>>() {
    }),
    /**
     * This path is identical to GET_CURRENT_LOC's, with the same method and token. The two
     * constants resolve to the same address and parse replies the same way.
     */
    BABY2_GET_LAST_LOC(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "cmd/getLocation", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * This shares the home/get path with BABY2_GET_MAIN but parses the reply as MapLocationBean.
     * The chosen constant alone decides which class Gson builds from the same JSON, and by default
     * Gson skips JSON fields the class lacks.
     */
    GET_MAIN_LOCATION(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "home/get", new TypeToken<ReturnBean<MapLocationBean>>() {
    }),
    GET_CURRENT_LOC(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "cmd/getLocation", new TypeToken<ReturnBean<String>>() {
    }),
    //获得所有设备的最后一次上报的位置
    GET_All_HOLDERS_LOC(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "/cmd/getMultiLocation", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * The watch friend list parses typed beans. The update and delete entries nearby expect
     * ReturnBean<Object>, so their payloads arrive as generic Gson structures.
     */
    GET_WATCH_FRIEND_LIST(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "im/friend/list", new TypeToken<ReturnBean<List<WatchFriendBean>>>() {
    }),
    UPDATE_WATCH_FRIEND(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "im/friend/update", new TypeToken<ReturnBean<Object>>() {
    }),
    /**
     * The video join notice and the call record write both POST and read a ReturnBean<Object>
     * payload.
     */
    SEND_VIDEO_REQUEST(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "video/notifyJoinChannel", new TypeToken<ReturnBean<Object>>() {
    }),
    SEND_VIDEO_RECORD(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "callRecords/add", new TypeToken<ReturnBean<Object>>() {
    }),

    DETELE_WATCH_FRIEND(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "im/friend/delete", new TypeToken<ReturnBean<Object>>() {
    }),

    /**
     * Call records parse into a single CallDataBean rather than a List, unlike most list-style
     * entries here.
     */
    GET_CALL_RECORDS(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "callRecords/list", new TypeToken<ReturnBean<CallDataBean>>() {
    }),
    /**
     * Sport data is read as one SportDataBean per request.
     */
    GET_SPORT_DATA(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "sport/info", new TypeToken<ReturnBean<SportDataBean>>() {
    }),

    /**
     * The user profile is read as UserInfoBean, while the update entry below parses its reply into
     * a separate UpdateUserInfoBean.
     */
    GET_USER_INFO(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "member/get", new TypeToken<ReturnBean<UserInfoBean>>() {
    }),
    UPDATE_USER_INFO(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "member/update", new TypeToken<ReturnBean<UpdateUserInfoBean>>() {
    }),
    /**
     * The attention code comes back inside an AttentionCodeBean, not as a bare String like the
     * location and register code entries.
     */
    GET_ATTENTION_CODE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "holder/getAttentionCode", new TypeToken<ReturnBean<AttentionCodeBean>>() {
    }),
    /**
     * The upload token arrives as a plain String payload.
     */
    GET_QINIU_TOKEN(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "qiniu/getUpToken", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * Token login posts to the oauth2 path and parses Oauth2LoginBean, a different reply type from
     * LOGIN's User.
     */
    OAUTH2_LOGIN(HttpRequest.HttpMethod.POST, BaseApi.NORMAL_API, "oauth2/accessToken", new TypeToken<ReturnBean<Oauth2LoginBean>>() {
    }),
    /**
     * Because the kind is OTHER_API, getUrl returns this absolute address unchanged, with no App
     * host in front.
     */
    SEND_CHAT_FILE(HttpRequest.HttpMethod.POST, BaseApi.OTHER_API, "http://203.0.113.10:7878", new TypeToken<ReturnBean<Oauth2LoginBean>>() {
    }),

    //监测更新
    CHECK_UPDATE(HttpRequest.HttpMethod.GET, BaseApi.NORMAL_API, "common/checkUpdate", new TypeToken<ReturnBean<UpdateBean>>() {
    }),

    /************Baby2 end***********/
    /***************************充值模块****************************/
    GET_CALL_USAGE(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/getUsageAndOrderInfo", new TypeToken<ReturnBean<ChargeDataBean>>() {
    }),
        //身份证验证URL获得接口
    GET_IDENTIFY_CONFIRM_URL(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://charge.example:8083/app/api/unicom/getCarMesUrl", new TypeToken<ReturnBean<ConfirmUrlBean>>() {
    }),

    /**
     * The recharge entries all use OTHER_API with absolute addresses on one charge host. Changing
     * App's API or file host has no effect on them.
     */
    GET_RECHARGE_AMOUNT(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/getAmount", new TypeToken<ReturnBean<List<PriceBean>>>() {
    }),
    /**
     * Tariff details parse into ChargePackageInfoBean, while the amount entry above parses a List
     * of PriceBean.
     */
    GET_RECHARGE_TARIFF_INFO(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/getTariff", new TypeToken<ReturnBean<ChargePackageInfoBean>>() {
    }),
    /**
     * This address is identical to the one in CREATE_RECHARGE_TRADE_WECHAT. Choosing between the
     * two constants only chooses which payment bean the reply is parsed into.
     */
    CREATE_RECHARGE_TRADE_ALIPAY(HttpRequest.HttpMethod.POST, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/createTrade", new TypeToken<ReturnBean<PayAlipayBean>>() {
    }),
    /**
     * Same address and method as the entry above, but the reply is parsed as PayWechatBean.
     */
    CREATE_RECHARGE_TRADE_WECHAT(HttpRequest.HttpMethod.POST, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/createTrade", new TypeToken<ReturnBean<PayWechatBean>>() {
    }),
    /**
     * The trade status check is a GET that parses the reply into TradeStatusBean.
     */
    QUERY_TRADE_STATUS(HttpRequest.HttpMethod.GET, BaseApi.OTHER_API, "http://charge.example:8083/app/api/mobileRecharge/findTradeStatus", new TypeToken<ReturnBean<TradeStatusBean>>() {
    });

    /**
     * Holds either a path to append to a host or a full address, depending on type. It is null for
     * DownFile.
     */
    private final String url;
    /**
     * The xUtils method each caller should use when sending this constant's request.
     */
    private final HttpRequest.HttpMethod method;
    // 0: relative to the API host, 1: relative to the file host, -1: absolute URL
    private final int type;
    /**
     * The token is kept as a raw TypeToken. Writing each token as an anonymous subclass, new
     * TypeToken<...>() {}, lets Gson recover the full generic type, such as
     * ReturnBean<List<SecurityZoneBean>>, at runtime despite erasure.
     */
    private final TypeToken typeToken;

    /**
     * The parameter order (method, type, url, token) differs from the field order above. The
     * assignments map each argument by name, so reordering the fields changes nothing.
     */
    ApiEnum(HttpRequest.HttpMethod method, int type, String url, TypeToken typeToken) {
        this.url = url;
        this.method = method;
        this.type = type;
        this.typeToken = typeToken;
    }

    /**
     * Returns the raw host kind, to compare with the BaseApi constants, not a resolved host.
     */
    public int getType() {
        return type;
    }

    /**
     * The URL is rebuilt on every call, reading App.REAL_API_HOST or App.REAL_FILE_HOST at that
     * moment. For LOGIN the result is the API host text followed directly by "member/login.json".
     * For UploadFile it is the file host text followed by "/api/common/upload.json", keeping that
     * path's leading slash. Any other kind, as with the recharge entries, returns url untouched.
     */
    public String getUrl() {
        return type == BaseApi.NORMAL_API ? App.REAL_API_HOST + url : type == BaseApi.FILE_API ? App.REAL_FILE_HOST + url : url;
    }

    /**
     * The HTTP method is fixed per constant; callers read it here rather than choosing GET or POST
     * themselves.
     */
    public HttpRequest.HttpMethod getMethod() {
        return method;
    }

    /**
     * Returns the same raw token instance on every call. Callers typically pass its getType() to
     * Gson to deserialize the reply body.
     */
    public TypeToken getTypeToken() {
        return typeToken;
    }
}

// Stand-in for the app's backend servers: the dispatch table of the API host, the charge host and the
// stub/ requests (the watch side and test hooks), with the in-memory state they read and write.
package server;

import server.Model.Alarm;
import server.Model.ClassTime;
import server.Model.Contact;
import server.Model.Friend;
import server.Model.Member;
import server.Model.Msg;
import server.Model.Pos;
import server.Model.Rel;
import server.Model.Trade;
import server.Model.Watch;
import server.Model.Zone;
import server.StubServer.Fail;
import server.StubServer.Req;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Routes {

	interface H {
		Object run(Req r) throws Exception;
	}

	private record Route(boolean open, H h) {
	}

	private final StubServer server;
	private final Map<String, Route> table = new HashMap<>();
	private final Random rnd = new Random();
	private long ids = 100;

	final Map<String, Member> members = new HashMap<>(); // account -> member
	final Map<String, Member> tokens = new HashMap<>();
	final Map<Long, Watch> watches = new LinkedHashMap<>();
	final List<Rel> rels = new ArrayList<>();
	final Map<String, String> codes = new HashMap<>(); // account#type -> code, account -> last code
	final Map<String, long[]> invites = new HashMap<>(); // attention code -> {holderId, expiry}
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, List<Object>> pushes = new HashMap<>(); // alias -> queued messages
	final Map<String, Trade> trades = new LinkedHashMap<>();
	final List<Map<String, String>> feedback = new ArrayList<>();
	private int version;
	private String versionContent = "", versionUrl = "";
	private boolean versionForced;

	Routes(StubServer server) {
		this.server = server;
		// the file that the update offer points at: a placeholder package, as the stand-in builds no new app
		files.put("update.apk", "placeholder update package".getBytes(UTF_8));

		// accounts
		open("common/msg.json", r -> sendCode(r.s("mobile"), r.i("type")));
		open("common/email", r -> sendCode(r.s("email"), r.i("type")));
		open("member/regist", r -> {
			String key = newAccount(r.s("mobile"));
			checkCode(key, 0, r.s("code"));
			return Map.of("memberId", addMember(key, r.s("password"), r.s("nickName", key), r.s("tel", key)).memberId);
		});
		open("member/upass.json", r -> {
			Member m = member(r.s("mobile"));
			checkCode(m.mobile, 1, r.s("code"));
			m.pass = md5(r.s("newpass"));
			return null;
		});
		open("oauth2/accessToken", r -> {
			Member m = member(r.s("username"));
			if (!m.pass.equalsIgnoreCase(r.s("password"))) {
				throw new Fail("20003", "wrong password");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, m);
			m.upToken = UUID.randomUUID().toString();
			return map("access_token", token, "token_type", "bearer", "upToken", m.upToken,
					"fileUrl", server.base() + "stub/upload", "memberId", m.memberId);
		});
		on("member/get", r -> r.me);
		on("member/update", r -> {
			r.me.nickName = r.s("nickName", r.me.nickName);
			r.me.gender = r.i("gender", r.me.gender);
			if (r.file != null) {
				r.me.avatar = store(r);
			}
			return map("isUploadFile", r.file != null ? 1 : 0, "fileUrl", r.file != null ? r.me.avatar : null);
		});
		// The upload token given here is the random UUID made at login, not a Qiniu upload token.
		// Qiniu builds a real upload token from an access key, a signature and an encoded upload
		// policy.
		on("qiniu/getUpToken", r -> r.me.upToken);

		// watches of the member
		on("holder/v3/list", r -> {
			List<Object> list = new ArrayList<>();
			for (Rel rel : mine(r.me)) {
				list.add(holder(rel));
			}
			return list;
		});
		on("holder/bind2.json", r -> {
			String code = r.s("bindCode").trim().toLowerCase();
			Watch w = null;
			for (Watch x : watches.values()) {
				if (code.equals(x.bindCode) || code.equals(x.imei)) {
					w = x;
				}
			}
			long[] invite = invites.get(code);
			if (w == null && invite != null && invite[1] > System.currentTimeMillis()) {
				w = watches.get(invite[0]);
				invites.remove(code);
			}
			if (w == null) {
				throw new Fail("40401", "unknown bind code");
			}
			if (!w.online) {
				throw new Fail("40407", "the watch is powered off");
			}
			if (rel(r.me, w) != null) {
				throw new Fail("40408", "this watch is already bound to your account");
			}
			notifyList(w, null);
			Rel rel = new Rel();
			rel.monitorId = next();
			rel.memberId = r.me.memberId;
			rel.holderId = w.id;
			rel.admin = relsOf(w).isEmpty();
			rel.since = System.currentTimeMillis();
			rels.add(rel);
			return map("id", w.id, "admin", rel.admin, "isAdmin", rel.admin, "flag", w.flag, "sim", w.sim,
					"deviceType", w.deviceType);
		});
		on("holder/detail.json", r -> {
			Watch w = watch(r, "holderId");
			Rel rel = rel(r.me, w);
			return map("holderId", w.id, "monitorId", rel.monitorId, "isAdmin", rel.admin, "imei", w.imei,
					"qrcode", w.bindCode, "name", w.name, "sim", w.sim, "gender", w.gender, "birthday", w.birthday,
					"height", w.height, "weight", w.weight, "flag", w.flag, "frequency", w.frequency,
					"deviceType", String.valueOf(w.deviceType), "avatar", w.avatar.isEmpty() ? "" : "/stub/files/" + w.avatar);
		});
		on("holder/setInfo.json", r -> {
			Watch w = watch(r, "holderId");
			w.name = r.s("name", w.name);
			w.sim = r.s("sim", w.sim);
			w.gender = r.s("gender", w.gender);
			w.birthday = r.s("birthday", w.birthday);
			w.height = r.s("height", w.height);
			w.weight = r.s("weight", w.weight);
			if (r.file != null) {
				w.avatar = name(store(r));
			}
			notifyList(w, r.me);
			return map("holderId", w.id, "flag", w.flag == 1 && w.realnameStatus == 0 ? 1 : 0);
		});
		on("holder/unbound.json", r -> {
			Watch w = watch(r, "holderId");
			if (!rel(r.me, w).admin) {
				throw new Fail("40403", "only the admin can unbind the watch");
			}
			notifyList(w, r.me);
			rels.removeIf(x -> x.holderId == w.id);
			w.zones.clear();
			w.alarms.clear();
			w.contacts.clear();
			w.msgs.clear();
			w.calls.clear();
			w.classMode = null;
			return null;
		});
		on("monitor/cancelAttention.json", r -> {
			Watch w = watch(r, "holderId");
			rels.remove(rel(r.me, w));
			notifyList(w, null);
			return null;
		});
		on("holder/getAttentionCode", r -> {
			Watch w = watch(r, "holderId");
			String code = Long.toString(Math.abs(rnd.nextLong()), 36).substring(0, 8);
			invites.put(code, new long[] {w.id, System.currentTimeMillis() + 30 * 60000L});
			return map("attentionCode", code, "downloadUrl", server.base() + "about/gotoPage?type=1", "expires", 30);
		});
		on("holderSet/get", r -> {
			Watch w = watch(r, "holderId");
			return map("frequency", w.frequency, "amSec", w.amSec);
		});
		on("holderSchedule/setConcernTime", r -> {
			Watch w = watch(r, "holderId");
			w.amSec = r.s("amSec");
			w.frequency = r.i("frequency");
			return null;
		});
		on("holderSchedule/getClassTime", r -> watch(r, "holderId").classMode);
		on("holderSchedule/setClassTime", r -> {
			ClassTime c = new ClassTime();
			c.amSec = r.s("amSec");
			c.pmSec = r.s("pmSec");
			c.repeatExpression = r.s("repeatExpression");
			c.status = r.b("status", false);
			watch(r, "holderId").classMode = c;
			return null;
		});

		// location
		on("cmd/getLocation", r -> {
			Watch w = watch(r, "holderId");
			if (!w.online) {
				throw new Fail("40406", "the watch is offline");
			}
			locate(w);
			return null;
		});
		on("cmd/getMultiLocation", r -> {
			int n = 0;
			for (String id : r.s("holderIds").split(",")) {
				Watch w = id.isBlank() ? null : watches.get(Long.parseLong(id.trim()));
				if (w != null && w.online && rel(r.me, w) != null) {
					locate(w);
					n++;
				}
			}
			if (n == 0) {
				throw new Fail("40406", "the watches are offline");
			}
			return null;
		});
		on("home/get", r -> {
			Pos p = watch(r, "holderId").last;
			return p == null ? map("address", "", "locationTimeStamp", 0, "radius", 0)
					: map("address", p.address, "latitude", p.latitude, "longitude", p.longitude,
							"locationTimeStamp", p.time, "radius", p.radius);
		});
		on("position/list", r -> {
			long from = time(r.s("dept")), to = time(r.s("dest"));
			List<Pos> list = new ArrayList<>();
			for (Pos p : watch(r, "holderId").track) {
				if (p.time >= from && p.time < to) {
					list.add(p);
				}
			}
			list.sort((a, b) -> Long.compare(a.time, b.time));
			return list;
		});

		// security zones
		on("barrier/list.json", r -> watch(r, "holderId").zones);
		on("barrier/set.json", r -> {
			Zone z = new Zone();
			z.barrierId = next();
			watch(r, "holderId").zones.add(zone(z, r));
			return z.barrierId;
		});
		on("barrier/update.json", r -> zone(find(watch(r, "holderId").zones, z -> z.barrierId == r.l("barrierId")), r).barrierId);
		on("barrier/delete.json", r -> {
			Watch w = watch(r, "holderId");
			w.zones.remove(find(w.zones, z -> z.barrierId == r.l("barrierId")));
			return null;
		});

		// alarms
		on("holderAlarm/list", r -> watch(r, "holderId").alarms);
		on("holderAlarm/create", r -> {
			Alarm a = new Alarm();
			a.alarmId = next();
			watch(r, "holderId").alarms.add(alarm(a, r));
			return map("alarmId", a.alarmId);
		});
		on("holderAlarm/update", r -> map("alarmId", alarm(find(watch(r, "holderId").alarms, a -> a.alarmId == r.l("alarmId")), r).alarmId));
		on("holderAlarm/delete", r -> {
			Watch w = watch(r, "holderId");
			w.alarms.remove(find(w.alarms, a -> a.alarmId == r.l("alarmId")));
			return null;
		});
		on("holderAlarm/updateStatus", r -> {
			find(watch(r, "holderId").alarms, a -> a.alarmId == r.l("alarmId")).status = r.b("status", true);
			return null;
		});

		// family list: the admin (origin 1), followers (2), added numbers (0)
		on("familyNumber/v2/list", r -> {
			Watch w = watch(r, "holderId");
			List<Object> list = new ArrayList<>();
			for (Rel rel : relsOf(w)) {
				Member m = byId(rel.memberId);
				list.add(rel.admin ? 0 : list.size(), map("familyNumberId", rel.monitorId, "name", rel.name != null ? rel.name : m.nickName,
						"mobile", m.mobile, "email", m.mobile.contains("@") ? m.mobile : "", "origin", rel.admin ? 1 : 2,
						"photoUrl", m.avatar));
			}
			list.addAll(w.contacts);
			return list;
		});
		on("familyNumber/v2/add", r -> {
			Watch w = watch(r, "holderId");
			String key = acct(r.s("email", r.s("mobile")));
			for (Rel rel : relsOf(w)) {
				if (byId(rel.memberId).mobile.equals(key)) {
					throw new Fail("30006", "already added");
				}
			}
			if (w.contacts.stream().anyMatch(c -> c.mobile.equals(key))) {
				throw new Fail("30006", "already added");
			}
			if (!members.containsKey(key)) {
				throw new Fail("20002", "this number is not registered");
			}
			Contact c = new Contact();
			c.familyNumberId = next();
			c.name = r.s("name");
			c.mobile = key;
			c.email = r.s("email", "");
			c.photoUrl = r.file != null ? store(r) : "";
			w.contacts.add(c);
			return null;
		});
		on("familyNumber/v2/update", r -> {
			Watch w = watch(r, "holderId");
			long id = r.l("familyNumberId");
			Contact c = find(w.contacts, x -> x.familyNumberId == id, false);
			if (c == null) {
				find(relsOf(w), x -> x.monitorId == id).name = r.s("name");
				return null;
			}
			c.name = r.s("name", c.name);
			c.mobile = acct(r.s("mobile", c.mobile));
			if (r.file != null) {
				c.photoUrl = store(r);
			}
			return null;
		});
		on("familyNumber/v2/delete", r -> {
			long id = r.l("familyNumberId");
			for (Rel mine : mine(r.me)) {
				Watch w = watches.get(mine.holderId);
				if (w.contacts.removeIf(c -> c.familyNumberId == id)) {
					return null;
				}
				for (Rel rel : relsOf(w)) {
					if (rel.monitorId == id) {
						if (rel.admin) {
							throw new Fail("40403", "the admin cannot be removed");
						}
						notifyList(w, null); // the removed member too
						rels.remove(rel);
						return null;
					}
				}
			}
			throw new Fail("40401", "entry not found");
		});

		// friends the watch made
		on("im/friend/list", r -> watch(r, "holderId").friends);
		on("im/friend/update", r -> {
			Friend f = friend(r);
			f.nick = r.s("nick", f.nick);
			f.photoFlag = r.i("photoFlag", f.photoFlag);
			return null;
		});
		on("im/friend/delete", r -> {
			Friend f = friend(r);
			watches.values().forEach(w -> w.friends.remove(f));
			return null;
		});

		// sport, chat, video
		on("sport/info", r -> {
			Integer steps = watch(r, "holderId").steps.get(r.s("currentDate").substring(0, 10));
			if (steps == null) {
				return null;
			}
			double percent = Math.min(1, steps / 10000.0);
			return map("level", (int) (percent * 5), "percent", percent, "totalStepValue", 10000, "stepValue", steps,
					"distance", Math.round(steps * 0.6), "calory", Math.round(steps * 0.04));
		});
		on("chat/getInfo", r -> {
			String after = r.s("messageId", "");
			long from = after.isEmpty() ? -1 : Long.parseLong(after);
			List<Msg> list = new ArrayList<>();
			for (Msg m : watch(r, "friendId").msgs) {
				if (m.messageId > from) {
					list.add(m);
				}
			}
			return list;
		});
		on("chat/sendInfo", r -> {
			Watch w = watch(r, "friendId");
			Msg m = message(w, r.i("msgType"), r.s("msg"), r.me, true);
			m.msgTime = Long.parseLong(r.s("msgTime", "" + m.msgTime));
			return m;
		});
		on("video/notifyJoinChannel", r -> {
			Watch w = watch(r, "holderId");
			if (!w.online) {
				throw new Fail("40406", "the watch is offline");
			}
			if (inClass(w)) {
				throw new Fail("40405", "the watch is in class mode");
			}
			return null;
		});
		on("callRecords/add", r -> {
			watch(r, "holderId").calls.add(map("memberId", r.me.memberId, "startTime", r.l("startTime"), "endTime", r.l("endTime")));
			return null;
		});
		on("callRecords/list", r -> {
			List<Map<String, Object>> calls = watch(r, "holderId").calls;
			int size = r.i("size", 10), skip = (r.i("page", 1) - 1) * size;
			List<Object> list = new ArrayList<>();
			for (int i = calls.size() - 1 - skip; i >= 0 && list.size() < size; i--) {
				list.add(calls.get(i));
			}
			return list;
		});

		// misc
		on("common/checkUpdate", r -> map("status", version > r.i("currentVersion") ? (versionForced ? 2 : 1) : 0,
				"content", versionContent, "download", versionUrl));
		on("suggestion/addsuggest", r -> {
			feedback.add(new LinkedHashMap<>(r.p));
			return null;
		});

		// charge host
		on("app/api/mobileRecharge/getUsageAndOrderInfo", r -> {
			Watch w = watch(r, "holderId");
			List<Object> orders = new ArrayList<>();
			for (Trade t : trades.values()) {
				if (t.holderId == w.id) {
					orders.add(0, t);
				}
			}
			return map("usageInfo", map("balance", w.balance, "tariffData", w.tariffData, "usageData", w.usageData,
					"overData", Math.max(0, w.usageData - w.tariffData), "surplusData", Math.max(0, w.tariffData - w.usageData),
					"tariffVoice", w.tariffVoice, "usageVoice", w.usageVoice, "overVoice", Math.max(0, w.usageVoice - w.tariffVoice),
					"surplusVoice", Math.max(0, w.tariffVoice - w.usageVoice), "callerId", w.callerId,
					"currentDate", fmt(System.currentTimeMillis(), "yyyy-MM-dd")), "orderList", orders);
		});
		on("app/api/unicom/getCarMesUrl", r -> {
			return map("carMesUrl", server.base() + "about/gotoPage?type=6&holderId=" + watch(r, "holderId").id);
		});
		on("app/api/mobileRecharge/getAmount", r -> List.of(map("amount", 20), map("amount", 50), map("amount", 100)));
		on("app/api/mobileRecharge/getTariff", r -> tariff(r.i("tariffType")));
		on("app/api/mobileRecharge/createTrade", r -> {
			Watch w = watch(r, "holderId");
			Trade t = new Trade();
			t.outTradeNo = "T" + next();
			t.holderId = w.id;
			t.tariffType = r.i("tariffType");
			t.payType = r.i("payType");
			t.balance = r.d("balance");
			t.rechargePrice = r.d("rechargePrice");
			t.subject = t.tariffType == 0 ? "Top-up " + t.rechargePrice : "Package " + t.tariffType;
			double price = t.tariffType != 0 ? (Double) tariff(t.tariffType).get("price") : 0; // also refuses an unknown tariff
			if (t.balance < 0 || t.rechargePrice < 0) {
				throw new Fail("50004", "a negative amount");
			}
			if (t.balance > w.balance + 1e-9) {
				throw new Fail("50001", "the balance is too low");
			}
			boolean balancePays = t.tariffType != 0 && t.rechargePrice == 0 && Math.abs(t.balance - price) < 1e-9;
			if (t.rechargePrice == 0 && !balancePays) {
				throw new Fail("50005", "the balance part is not a whole package, and nothing is paid from outside");
			}
			trades.put(t.outTradeNo, t);
			if (balancePays) {
				settle(t);
			}
			String info = "out_trade_no=" + t.outTradeNo + "&total_amount=" + t.rechargePrice + "&subject=" + t.subject;
			// The WeChat branch gives the fixed value "stub" as both app id and partner id, and
			// uses the trade number as the prepay id. A real WeChat Pay prepay answer carries the
			// merchant's own app and partner ids and a prepay id issued by WeChat Pay.
			return map("outTradeNo", t.outTradeNo, "orderInfo", t.payType == 0 ? info
					: map("appid", "stub", "partnerid", "stub", "prepayid", t.outTradeNo, "wxpackage", "Sign=WXPay",
							"noncestr", Long.toString(t.hashCode(), 36), "timestamp", "" + System.currentTimeMillis() / 1000, "sign", md5(info)));
		});
		on("app/api/mobileRecharge/findTradeStatus", r -> {
			Trade t = trades.get(r.s("outTradeNo"));
			if (t == null || t.holderId != watch(r, "holderId").id) {
				throw new Fail("50002", "trade not found");
			}
			return map("outTradeNo", t.outTradeNo, "tradeStatus", t.tradeStatus, "paymentDate", t.paymentDate);
		});

		// stub/: codes, pushes, test hooks and the watch side
		open("stub/code", r -> {
			String code = codes.get(acct(r.s("to")));
			if (code == null) {
				throw new Fail("40401", "no code sent to " + r.s("to"));
			}
			return code;
		});
		open("stub/push/poll", r -> {
			List<Object> q = pushes.remove(r.s("alias"));
			return q != null ? q : List.of();
		});
		open("stub/version", r -> {
			version = r.i("version");
			versionContent = r.s("content", "");
			versionUrl = r.s("download", server.base() + "stub/files/update.apk");
			versionForced = r.b("force", false);
			return null;
		});
		open("stub/feedback", r -> feedback);
		open("stub/member/add", r -> {
			String key = newAccount(r.s("mobile"));
			return addMember(key, r.s("password"), r.s("nickName", key), r.s("tel", key));
		});
		open("stub/watch/add", r -> {
			if (find(watches.values(), x -> x.imei.equals(r.s("imei")), false) != null) {
				throw new Fail("30006", "this imei exists");
			}
			Watch w = new Watch();
			w.id = next();
			w.imei = r.s("imei");
			w.bindCode = r.s("bindCode", w.imei).toLowerCase();
			w.name = r.s("name", "Watch");
			w.sim = r.s("sim", "");
			w.gender = r.s("gender", w.gender);
			w.birthday = r.s("birthday", "");
			w.height = r.s("height", "");
			w.weight = r.s("weight", "");
			w.online = r.b("online", true);
			w.electricity = r.i("battery", 100);
			w.flag = r.i("flag", 0);
			w.realnameStatus = r.i("realnameStatus", 0);
			w.frequency = r.i("frequency", 1);
			w.balance = Double.parseDouble(r.s("balance", "0"));
			watches.put(w.id, w);
			return map("holderId", w.id);
		});
		open("stub/watch/online", r -> {
			Watch w = byImei(r.s("imei"));
			w.online = r.b("online", true);
			w.answers = r.b("answers", true);
			return null;
		});
		open("stub/watch/position", r -> {
			Watch w = byImei(r.s("imei"));
			Pos p = new Pos();
			p.holderId = w.id;
			p.latitude = r.d("lat");
			p.longitude = r.d("lon");
			p.locationMode = r.s("mode", "0");
			p.address = r.s("address", "");
			p.radius = r.i("radius", 0);
			w.electricity = r.i("battery", w.electricity);
			p.electric = w.electricity;
			report(w, p, System.currentTimeMillis() - r.i("ago", 0) * 60000L);
			return p;
		});
		open("stub/watch/steps", r -> {
			byImei(r.s("imei")).steps.put(r.s("date", fmt(System.currentTimeMillis(), "yyyy-MM-dd")), r.i("steps"));
			return null;
		});
		open("stub/watch/friend", r -> {
			Watch w = byImei(r.s("imei"));
			Friend f = new Friend();
			f.imUserID = w.imei;
			f.imFriendID = r.s("friendId");
			f.nick = r.s("nick", f.imFriendID);
			f.mobile = r.s("mobile", "");
			f.gender = r.s("gender", "male");
			Watch other = find(watches.values(), x -> x.imei.equals(f.imFriendID), false);
			if (other != null && !other.avatar.isEmpty()) {
				f.photoUrl = server.base() + "stub/files/" + other.avatar;
			}
			w.friends.add(f);
			return f;
		});
		open("stub/watch/message", r -> {
			Watch w = byImei(r.s("imei"));
			int type = r.i("type", 0);
			if (type == 4 || type == 8 || type == 10 || type == 20) {
				return alert(w, type, r.s("title", type == 8 ? "Left a safe zone" : type == 10 ? "Powered off" : "Notice"), r.s("text", ""), true);
			}
			return message(w, type, type == 1 || type == 3 || type == 6 ? r.s("url") : r.s("text"), null, true);
		});
		open("stub/watch/sos", r -> {
			Watch w = byImei(r.s("imei"));
			Msg m = alert(w, 4, "SOS", r.s("text", "SOS alarm"), false);
			for (Rel rel : relsOf(w)) {
				queue(byId(rel.memberId), "SOS", w.name, map("cmd", "14", "holderId", "" + w.id));
			}
			return m;
		});
	}

	private void on(String path, H h) {
		table.put(path, new Route(false, h));
	}

	private void open(String path, H h) {
		table.put(path, new Route(true, h));
	}

	/** Runs the route of r.path; calls other than the open ones need the caller's token. */
	Object dispatch(Req r) {
		Route route = table.get(r.path);
		if (route == null) {
			throw new Fail("40400", "unknown path " + r.path);
		}
		if (!route.open() && r.me == null) {
			throw new Fail("40102", "invalid token");
		}
		try {
			return route.h().run(r);
		} catch (Fail f) {
			throw f;
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new Fail("10001", "bad parameter: " + e.getMessage());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A small page for the about/agreement links (about/gotoPage?type=..). */
	String page(Req r) {
		String[] titles = {"", "Website", "", "", "User agreement", "Service terms", "Identity confirmation"};
		int type = r.i("type", 0);
		return "<html><body><h1>" + (type > 0 && type < titles.length ? titles[type] : "Page") + "</h1>"
				+ (r.p.containsKey("holderId") ? "<p>Watch " + r.p.get("holderId") + "</p>" : "") + "</body></html>";
	}

	/** Keeps an uploaded file and answers its URL. */
	String store(Req r) {
		if (r.file == null) {
			throw new Fail("10001", "missing file");
		}
		String n = r.fileName == null ? "" : r.fileName;
		String name = next() + (n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.')) : "");
		files.put(name, r.file);
		return server.base() + "stub/files/" + name;
	}

	private static String name(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// ---- accounts

	private Object sendCode(String account, int type) {
		String key = acct(account);
		if (type == 0 && members.containsKey(key)) {
			throw new Fail("20001", "already registered");
		}
		if (type != 0 && !members.containsKey(key)) {
			throw new Fail("20002", "account not found");
		}
		// In this stub the code is only printed to standard output and kept in codes, where the
		// stub/code route hands it out. No SMS or email is sent, whereas a real verification-code
		// service delivers the code to the phone or mailbox named in the request.
		String code = String.format("%06d", rnd.nextInt(1000000));
		codes.put(key + "#" + type, code);
		codes.put(key, code);
		System.out.println("[stub] verification code for " + key + " (type " + type + "): " + code);
		return null;
	}

	private void checkCode(String key, int type, String code) {
		if (!code.equals(codes.get(key + "#" + type))) {
			throw new Fail("20004", "wrong verification code");
		}
		codes.remove(key + "#" + type);
	}

	private Member addMember(String key, String password, String nickName, String tel) {
		Member m = new Member();
		m.memberId = next();
		m.mobile = key;
		m.pass = md5(password);
		m.nickName = nickName;
		m.tel = tel;
		members.put(key, m);
		return m;
	}

	/** The account key for a new member; refuses one that is registered already. */
	private String newAccount(String mobile) {
		String key = acct(mobile);
		if (members.containsKey(key)) {
			throw new Fail("20001", "already registered");
		}
		return key;
	}

	private Member member(String account) {
		Member m = members.get(acct(account));
		if (m == null) {
			throw new Fail("20002", "account not found");
		}
		return m;
	}

	private Member byId(long id) {
		return find(members.values(), m -> m.memberId == id);
	}

	static String acct(String account) {
		return account.trim().replace('$', '@');
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- watches

	Watch byImei(String imei) {
		Watch w = find(watches.values(), x -> x.imei.equals(imei), false);
		if (w == null) {
			throw new Fail("40401", "unknown imei " + imei);
		}
		return w;
	}

	/** The watch named by param key, which the caller must be bound to. */
	private Watch watch(Req r, String key) {
		Watch w = watches.get(r.l(key));
		if (w == null || rel(r.me, w) == null) {
			throw new Fail("40401", "watch not found");
		}
		return w;
	}

	private Rel rel(Member m, Watch w) {
		return find(rels, x -> x.memberId == m.memberId && x.holderId == w.id, false);
	}

	private List<Rel> relsOf(Watch w) {
		List<Rel> list = new ArrayList<>();
		for (Rel rel : rels) {
			if (rel.holderId == w.id) {
				list.add(rel);
			}
		}
		return list;
	}

	private List<Rel> mine(Member m) {
		List<Rel> list = new ArrayList<>();
		for (Rel rel : rels) {
			if (rel.memberId == m.memberId) {
				list.add(rel);
			}
		}
		return list;
	}

	private Map<String, Object> holder(Rel rel) {
		Watch w = watches.get(rel.holderId);
		Map<String, Object> m = map("holderId", w.id, "name", w.name, "avatar", w.avatar.isEmpty() ? "" : server.base() + "stub/files/" + w.avatar,
				"isAdmin", rel.admin, "monitorId", rel.monitorId, "imei", w.imei, "bindCode", w.bindCode, "sim", w.sim,
				"electricity", w.electricity, "gender", w.gender, "birthday", w.birthday, "height", w.height, "weight", w.weight,
				"lastActivityDate", rel.since, "flag", w.flag, "realnameStatus", w.realnameStatus, "frequency", w.frequency);
		if (w.last != null) {
			m.putAll(map("latitude", w.last.latitude, "longitude", w.last.longitude, "address", w.last.address,
					"reportTime", w.last.time, "locationMode", Integer.parseInt(w.last.locationMode), "radius", w.last.radius));
		}
		return m;
	}

	private Friend friend(Req r) {
		for (Rel rel : mine(r.me)) {
			for (Friend f : watches.get(rel.holderId).friends) {
				if (f.imUserID.equals(r.s("imUserID")) && f.imFriendID.equals(r.s("imFriendID"))) {
					return f;
				}
			}
		}
		throw new Fail("40401", "friend not found");
	}

	/** The watch answers a locate command at once (unless set not to): its last fix again, reported now. */
	private void locate(Watch w) {
		if (!w.answers) {
			return;
		}
		if (w.last == null) {
			pushLocation(w);
			return;
		}
		Pos p = copy(w.last);
		report(w, p, System.currentTimeMillis());
	}

	private static Pos copy(Pos p) {
		return StubServer.GSON.fromJson(StubServer.GSON.toJson(p), Pos.class);
	}

	private void report(Watch w, Pos p, long time) {
		p.time = time;
		p.date = fmt(time, "yyyy-MM-dd HH:mm:ss");
		w.track.add(p);
		if (w.last == null || w.last.time <= time) {
			w.last = p;
		}
		pushLocation(w);
	}

	private void pushLocation(Watch w) {
		for (Rel rel : relsOf(w)) {
			queue(byId(rel.memberId), "Location", w.name, map("cmd", "12", "holderId", "" + w.id));
		}
	}

	/** Tells the watch's members, except one, that their watch list changed (push cmd 19). */
	private void notifyList(Watch w, Member except) {
		for (Rel rel : relsOf(w)) {
			if (except == null || rel.memberId != except.memberId) {
				queue(byId(rel.memberId), "Watch list changed", w.name, map("cmd", "19", "holderId", "" + w.id));
			}
		}
	}

	/** Appends a chat message to the watch's channel and, if push, pushes it to the members other than the sender. */
	private Msg message(Watch w, int type, String text, Member from, boolean push) {
		Msg m = new Msg();
		m.messageId = next();
		m.msgType = type;
		m.msg = text;
		m.msgTime = System.currentTimeMillis();
		m.memberId = from == null ? 0 : from.memberId;
		if (type == 1 || type == 3 || type == 6) {
			m.url = text.startsWith("http") ? text : server.base() + "stub/files/" + text;
		}
		w.msgs.add(m);
		String notice = type == 0 || type == 7 ? text : type == 6 ? "[image]" : type == 1 || type == 3 ? "[voice]" : "[message]";
		for (Rel rel : push ? relsOf(w) : List.<Rel>of()) {
			if (rel.memberId != m.memberId) {
				queue(byId(rel.memberId), w.name, notice, map("holderId", "" + w.id, "from", "" + w.id, "msgType", "" + type));
			}
		}
		return m;
	}

	/** A red card message (4 SOS, 8 left a zone, 10 power off, 20 notice) at the watch's last position. */
	private Msg alert(Watch w, int type, String title, String content, boolean push) {
		Pos p = w.last;
		long now = System.currentTimeMillis();
		Map<String, Object> card = map("latitude", p == null ? "" : "" + p.latitude, "longitude", p == null ? "" : "" + p.longitude,
				"report_time", fmt(p == null ? now : p.time, "yyyy-MM-dd HH:mm:ss"), "address", p == null ? "" : p.address,
				"title", title, "content", content, "target", "false");
		return message(w, type, StubServer.GSON.toJson(card), null, push);
	}

	/** True while the class-mode schedule is on now (mask index 0 = Sunday; pmSec is on the AM scale). */
	private static boolean inClass(Watch w) {
		ClassTime c = w.classMode;
		if (c == null || !c.status) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK) - 1, min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return c.repeatExpression != null && day < c.repeatExpression.length() && c.repeatExpression.charAt(day) == '1'
				&& (within(c.amSec, min, 0) || within(c.pmSec, min, 12 * 60));
	}

	private static boolean within(String range, int min, int shift) {
		String[] p = range == null ? new String[0] : range.split("-");
		if (p.length != 2) {
			return false;
		}
		return min >= minutes(p[0]) + shift && min < minutes(p[1]) + shift;
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** The app sends the map's BD09 centre; it is kept (and answered) in the watch's COMMON system. */
	private static Zone zone(Zone z, Req r) {
		double x = r.d("longitude") - 0.0065, y = r.d("latitude") - 0.006, xPi = Math.PI * 3000.0 / 180.0;
		double d = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
		z.latitude = d * Math.sin(theta);
		z.longitude = d * Math.cos(theta);
		z.address = r.s("address", "");
		z.radius = r.d("radius");
		z.railName = r.s("railName", "");
		z.weekTime = r.s("weekTime", "1111111");
		z.startHours = r.s("startHours", "08:00");
		z.endHours = r.s("endHours", "18:00");
		return z;
	}

	private static Alarm alarm(Alarm a, Req r) {
		a.alarmName = r.s("alarmName", "");
		a.alarmTimeStr = r.s("alarmTimeStr");
		minutes(a.alarmTimeStr);
		a.repeatExpression = r.s("repeatExpression", "0000000");
		a.repeatFlag = r.i("repeatFlag", a.repeatExpression.contains("1") ? 1 : 0);
		a.status = r.b("status", true);
		a.ringType = r.i("ringType", 0);
		return a;
	}

	// ---- charge

	/** The tariff catalogue: type 1..6 = (years - 1) * 3 + package A/B/C. */
	private static Map<String, Object> tariff(int type) {
		if (type < 1 || type > 6) {
			throw new Fail("50003", "unknown tariff " + type);
		}
		int years = (type - 1) / 3 + 1, pkg = (type - 1) % 3;
		double month = new double[] {10, 20, 30}[pkg];
		return map("tariffType", type, "monthPrice", month, "tariffDuration", years * 12, "price", month * years * 12,
				"data", new int[] {500, 1024, 2048}[pkg], "voice", new int[] {100, 300, 600}[pkg], "callerId", pkg + 1);
	}

	/** Marks a trade paid: the balance part is taken, a top-up is credited, a package is applied. */
	void settle(Trade t) {
		Watch w = watches.get(t.holderId);
		w.balance -= t.balance;
		if (t.tariffType == 0) {
			w.balance += t.rechargePrice;
		} else {
			Map<String, Object> tf = tariff(t.tariffType);
			w.tariffData = (Integer) tf.get("data");
			w.tariffVoice = (Integer) tf.get("voice");
			w.callerId = (Integer) tf.get("callerId");
			w.usageData = 0;
			w.usageVoice = 0;
		}
		t.tradeStatus = 1;
		t.paymentDate = System.currentTimeMillis();
	}

	// ---- pushes

	private void queue(Member m, String title, String text, Map<String, Object> extras) {
		String alias = m.mobile.replace(".", "_").replace("@", "_").replace("$", "_");
		pushes.computeIfAbsent(alias, k -> new ArrayList<>()).add(map("title", title, "message", text,
				"msgId", "" + next(), "alert", text, "extra", StubServer.GSON.toJson(extras)));
	}

	// ---- small helpers

	private long next() {
		return ++ids;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static <T> T find(Iterable<T> items, java.util.function.Predicate<T> test) {
		return find(items, test, true);
	}

	private static <T> T find(Iterable<T> items, java.util.function.Predicate<T> test, boolean required) {
		for (T t : items) {
			if (test.test(t)) {
				return t;
			}
		}
		if (required) {
			throw new Fail("40401", "not found");
		}
		return null;
	}

	private static String fmt(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static long time(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			throw new Fail("10001", "bad date " + date);
		}
	}
}

// Stand-in for the app's backend server: the records it keeps in memory. Field names are the JSON keys
// of the answers, so most records are sent as they are (transient fields stay on the server).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Model {

	/** An app account (parent). */
	static final class Member {
		long memberId;
		String mobile, nickName, tel, avatar = "";
		int gender;
		transient String pass, upToken; // MD5 hex of the password
	}

	/** A watch (the "holder") with everything it reports and everything set for it. */
	static final class Watch {
		long id;
		String imei, bindCode, name, sim, gender = "male", birthday = "", height = "", weight = "", avatar = "", amSec = "";
		int flag, realnameStatus, electricity = 100, frequency = 1, deviceType = 1;
		boolean online = true, answers = true; // answers: reports when asked to locate
		Pos last;
		ClassTime classMode;
		double balance, tariffData, usageData, callerId;
		int tariffVoice, usageVoice;
		final List<Pos> track = new ArrayList<>();
		final Map<String, Integer> steps = new HashMap<>(); // yyyy-MM-dd -> steps
		final List<Zone> zones = new ArrayList<>();
		final List<Alarm> alarms = new ArrayList<>();
		final List<Contact> contacts = new ArrayList<>();
		final List<Friend> friends = new ArrayList<>();
		final List<Msg> msgs = new ArrayList<>();
		final List<Map<String, Object>> calls = new ArrayList<>();
	}

	/** A member's relation to a watch; monitorId is also the family-list id of the member. */
	static final class Rel {
		long monitorId, memberId, holderId, since;
		boolean admin;
		String name; // the member's name in the watch's family list, null = nickname
	}

	static final class Pos {
		long holderId;
		double latitude, longitude;
		String locationMode, address, date, station = "";
		int electric, radius, outrange, nearbyPosition;
		transient long time;
	}

	static final class Zone {
		long barrierId;
		String railName, address, startHours, endHours, weekTime;
		double latitude, longitude, radius;
	}

	static final class Alarm {
		long alarmId;
		String alarmName, alarmTimeStr, repeatExpression;
		int repeatFlag, ringType;
		boolean status;
	}

	static final class ClassTime {
		boolean status;
		String amSec, pmSec, repeatExpression;
	}

	/** A phone number the admin added to the family list (origin 0). */
	static final class Contact {
		long familyNumberId;
		String name, mobile, email, photoUrl = "";
		int origin;
	}

	static final class Friend {
		String imUserID, imFriendID, nick, photoUrl = "", gender, mobile;
		int photoFlag;
	}

	static final class Msg {
		long messageId, msgTime, memberId; // memberId 0 = sent by the watch
		int msgType, type;
		String msg, url = "";
	}

	static final class Trade {
		String outTradeNo, subject;
		int tariffType, payType, tradeStatus;
		double balance, rechargePrice;
		long paymentDate;
		transient long holderId, created;
	}
}

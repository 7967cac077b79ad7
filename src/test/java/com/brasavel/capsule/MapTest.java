/*
 * Robolectric tests that drive the app's map, locate, track-replay and security-zone screens
 * against a local HTTP test server, checking labels, toasts, Baidu map overlays and what the
 * server stored. A test usually seeds or changes server state through api() first, then enters
 * through home() and open() or zones(), and polls with waitUntil while idle() moves the main
 * looper clock. Bindings and seeded reports that a screen reads when it starts must be made before
 * that screen is opened. The overlay helpers find the MapView by walking the window's view tree,
 * so they work on any activity that hosts one.
 */
package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.map.BaiduMapView;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.capsule.ui.setting.SettingActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.LocationTimeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneSetActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneTimeSettingActivity;
import com.brasavel.utils.MD5;
import com.brasavel.widget.wheel.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Map, location, track history and security zones (J16-J21, J43, J45-J49). */
public class MapTest extends ScreenTest {
	/**
	 * Device identifiers for the two watches, passed as imei to the stub endpoints and as bindCode
	 * when binding; LILY is the first watch of the seed account and TOM is bound only by the tests
	 * that need him.
	 */
	private static final String LILY = "860000000000001", TOM = "860000000000002";
	/**
	 * Built with bd() rather than new LatLng, so it matches marker positions by toString text; the
	 * server keeps the raw 22.5431, 114.0579 instead (see editsAZone).
	 */
	private static final LatLng SCHOOL = bd(22.5431, 114.0579);
	/**
	 * Query suffix for position/list whose start and end are far enough apart to include every
	 * report a test makes, so the returned count is the full history.
	 */
	private static final String ALL_TIME = "&dept=2000-01-01+00:00:00&dest=2100-01-01+00:00:00";

	@Test
	public void mapShowsWhereTheWatchIsAndFollowsIt() throws Exception { // J16
		MapActivity map = open(home(), 0, MapActivity.class);
		waitUntil(() -> radii(map).size() == 2);
		assertEquals(List.of(20, 200), radii(map)); // accuracy of the fix, then the seeded zone
		assertAt(SCHOOL, markers(map).get(0));
		assertEquals("Sunshine Primary School, Futian", text(map, R.id.tv_location_info));
		assertTrue(text(map, R.id.tv_report_time).endsWith(str(R.string.locationGPS)));
		View icons = map.findViewById(R.id.map_all_icon);
		// Map taps switch the icon row, and the count matters: two taps leave it hidden and a
		// third shows it again.
		map(map).tap(SCHOOL);
		map(map).tap(SCHOOL);
		assertEquals(View.GONE, icons.getVisibility());
		map(map).tap(SCHOOL);
		assertEquals(View.VISIBLE, icons.getVisibility());

		// A new report with mode=2 and radius=80 must move the newest marker and change the source
		// label from GPS to Wi-Fi without reopening the screen.
		api("stub/watch/position?imei=" + LILY + "&lat=22.55&lon=114.06&mode=2&radius=80&address=City+Library");
		// Runs 20 s of the screen's scheduled main-looper work before polling the label, so the
		// update can arrive through it.
		idle(20);
		waitUntil(() -> text(map, R.id.tv_location_info).equals("City Library"));
		// The newest marker is taken as the last Marker overlay, which is the order this check
		// relies on.
		assertAt(bd(22.55, 114.06), markers(map).get(markers(map).size() - 1));
		assertTrue(text(map, R.id.tv_report_time).endsWith(str(R.string.locationWifi)));
	}

	@Test
	public void followsTheChosenWatchWhileTheListChanges() throws Exception { // J16
		// Tom needs a position before binding, so the home list and the map can place him when the
		// map opens.
		api("stub/watch/position?imei=" + TOM + "&lat=22.53&lon=114.03&address=Sports+Park");
		api("holder/bind2.json?bindCode=" + TOM);
		MapActivity map = open(home(), 0, MapActivity.class);
		long tom = DBAdapter.getHolders(map).get(1).getHolderId();
		LinearLayout heads = map.findViewById(R.id.ll_holder_num);
		heads.getChildAt(1).performClick();
		// Tom reports on his own: the position is his, not the first watch's
		api("stub/watch/position?imei=" + TOM + "&lat=22.55&lon=114.06&address=City+Library");
		waitUntil(() -> text(map, R.id.tv_location_info).equals("City Library"));
		// Tom's report must leave the first watch's stored address untouched.
		assertEquals("Sunshine Primary School, Futian", DBAdapter.getHolders(map).get(0).getAddress());
		// the list that the map reloads no longer reaches Tom's place
		api("holder/unbound.json?holderId=" + tom);
		idle(20);
		waitUntil(() -> heads.getChildCount() == 1);
		assertEquals("Sunshine Primary School, Futian", text(map, R.id.tv_location_info));
		// with no watch left, the map closes, as when it opens without one
		api("holder/unbound.json?holderId=" + DBAdapter.getHolders(map).get(0).getHolderId());
		// A long idle lets the reload that follows the last unbind run before checking that the
		// map finished.
		idle(300);
		waitUntil(map::isFinishing);
	}

	@Test
	public void refreshAsksTheWatchAndShowsItsNewReport() throws Exception { // J17
		MapActivity map = open(home(), 0, MapActivity.class);
		long id = DBAdapter.getHolders(map).get(0).getHolderId();
		// Read before the click, so the wait below can see that a newer report was stored rather
		// than the seeded one.
		long before = DBAdapter.getHolderById(map, id).getReportTime();
		View refresh = map.findViewById(R.id.iv_location_refresh_icon);
		refresh.performClick();
		assertFalse(refresh.isEnabled());
		// the watch reports, the server pushes cmd 12, the push receiver broadcasts current_position
		waitUntil(() -> refresh.isEnabled() && DBAdapter.getHolderById(map, id).getReportTime() > before);
		long after = DBAdapter.getHolderById(map, id).getReportTime();
		waitUntil(() -> text(map, R.id.tv_report_time).startsWith(com.brasavel.utils.CommonUtils.formatDate(map, after)));
		assertEquals(4, api("position/list?holderId=" + id + ALL_TIME).getAsJsonArray().size()); // 3 seeded, 1 asked for
	}

	@Test
	public void refreshTimesOutOrFindsTheWatchOffline() throws Exception { // J17
		MapActivity map = open(home(), 0, MapActivity.class);
		View refresh = map.findViewById(R.id.iv_location_refresh_icon);
		// With answers=false the watch stays online but never reports, so only the screen's
		// timeout can end the wait.
		api("stub/watch/online?imei=" + LILY + "&answers=false");
		refresh.performClick();
		waitUntil(() -> {
			// Each poll advances the clock 121 s, letting the timeout fire without real waiting.
			idle(121);
			return str(R.string.locationTimeout).equals(ShadowToast.getTextOfLatestToast());
		});
		assertTrue(refresh.isEnabled());

		// With online=false the offline toast comes without idling, unlike the timeout case above.
		api("stub/watch/online?imei=" + LILY + "&online=false");
		refresh.performClick();
		waitUntil(() -> str(R.string.locationDeviceOffline).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(refresh.isEnabled());
	}

	@Test
	public void allWatchesAtOnce() throws Exception { // J18
		api("stub/watch/position?imei=" + TOM + "&lat=22.53&lon=114.03&address=Sports+Park");
		api("holder/bind2.json?bindCode=" + TOM);
		MapActivity map = open(home(), 0, MapActivity.class);
		((CheckBox) map.findViewById(R.id.iv_all_holder_location)).setChecked(true);
		idle(1);
		// positions() collapses repeated marker points, so this lists each watch's spot once, in
		// overlay order.
		assertEquals(List.of(SCHOOL.toString(), bd(22.53, 114.03).toString()), positions(map));
		assertEquals(View.GONE, map.findViewById(R.id.map_all_icon).getVisibility());

		View refresh = map.findViewById(R.id.iv_location_refresh_icon);
		refresh.performClick();
		waitUntil(refresh::isEnabled); // both watches asked (cmd/getMultiLocation), a push, the list reloaded
		long tom = DBAdapter.getHolders(map).get(1).getHolderId();
		// Two reports for Tom: the one seeded before binding and the one this refresh asked for.
		assertEquals(2, api("position/list?holderId=" + tom + ALL_TIME).getAsJsonArray().size());
		assertTrue(positions(map).containsAll(List.of(bd(22.53, 114.03).toString(), SCHOOL.toString())));
	}

	@Test
	public void switchesBetweenNormalAndSatelliteMap() throws Exception { // J19
		MapActivity map = open(home(), 0, MapActivity.class);
		click(map, R.id.iv_location_type);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map(map).getMapType());
		click(map, R.id.iv_location_type);
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map(map).getMapType());
	}

	@Test
	public void navigatesWithAnExternalMapApp() throws Exception { // J20
		MapActivity map = open(home(), 0, MapActivity.class);
		click(map, R.id.iv_map_daohang_icon);
		// No activity resolves the geo intent yet, so the toast is the only result.
		assertEquals(str(R.string.locationNoGoogleMap), ShadowToast.getTextOfLatestToast());

		ComponentName nav = new ComponentName("org.example.nav", "org.example.nav.Main");
		ShadowPackageManager pm = shadowOf(map.getPackageManager());
		// The activity and a VIEW/DEFAULT/geo filter are both registered, so the package manager
		// resolves the geo intent to it.
		pm.addActivityIfNotPresent(nav);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		pm.addIntentFilterForActivity(nav, geo);
		click(map, R.id.iv_map_daohang_icon);
		Intent view = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The geo query carries SCHOOL's coordinates as built by bd(), the same values the marker
		// shows.
		assertEquals("geo:0,0?q=" + SCHOOL.latitude + "," + SCHOOL.longitude, view.getDataString());
	}

	@Test
	public void phonesTheWatchSim() throws Exception { // J21
		// Max is added and bound with no SIM number, which is what the second half of this test
		// needs.
		api("stub/watch/add?imei=860000000000003&name=Max");
		api("holder/bind2.json?bindCode=860000000000003");
		MapActivity map = open(home(), 0, MapActivity.class);
		click(map, R.id.iv_map_call_icon);
		Intent call = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());

		((LinearLayout) map.findViewById(R.id.ll_holder_num)).getChildAt(1).performClick(); // Max, no SIM
		click(map, R.id.iv_map_call_icon);
		assertEquals(str(R.string.locationNoPhone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheLocationReportMode() throws Exception { // J43
		MainActivity main = home();
		SettingActivity setting = open(main, 5, SettingActivity.class);
		// With no time range set, the summary starts with a space before the frequency text.
		waitUntil(() -> text(setting, R.id.tv_location_time_content).equals(" every 5 minutes"));
		click(setting, R.id.setting_layout_track_mode);
		LocationTimeActivity mode = next(LocationTimeActivity.class);
		click(mode, R.id.location_time_tv_range);
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.start_time)).setCurrentItem(14);
		((WheelView) wheels.findViewById(R.id.end_time)).setCurrentItem(14);
		wheels.findViewById(R.id.btn_confirm).performClick(); // the end must be after the start
		assertEquals(str(R.string.timeSetLimit), ShadowToast.getTextOfLatestToast());
		((WheelView) wheels.findViewById(R.id.end_time)).setCurrentItem(42);
		wheels.findViewById(R.id.btn_confirm).performClick();
		assertEquals("07:00-21:00", text(mode, R.id.location_time_tv_range));
		mode.findViewById(3).performClick(); // every 30 minutes
		click(mode, R.id.act_abs_btn_right);
		waitUntil(mode::isFinishing);
		long id = DBAdapter.getHolders(main).get(0).getHolderId();
		JsonObject saved = api("holderSet/get?holderId=" + id).getAsJsonObject();
		// The server stores the 30-minute choice as frequency 3 and the range text as amSec
		// unchanged.
		assertEquals(3, saved.get("frequency").getAsInt());
		assertEquals("07:00-21:00", saved.get("amSec").getAsString());

		SettingActivity again = open(main, 5, SettingActivity.class);
		waitUntil(() -> text(again, R.id.tv_location_time_content).equals("07:00-21:00 every 30 minutes"));
		// The app keeps the frequency in milliseconds under location_frequency: 30 minutes gives
		// 1,800,000.
		assertEquals(30 * 60000L, com.brasavel.capsule.base.App.getSharedPrefs(again).getLong("location_frequency", 0));
	}

	@Test
	public void replaysTheTrackOfADay() throws Exception { // J45
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DAY_OF_MONTH, -2);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		// Minutes between now and that noon; report() passes it as ago, so ago - 10 is 12:10 on
		// the same day.
		long ago = (System.currentTimeMillis() - noon.getTimeInMillis()) / 60000;
		report(22.5405, 114.0545, 1, "North Gate", ago);
		// Bus Stop is mode 1 and close to North Gate, so it is left out of the track.
		report(22.5410, 114.0550, 1, "Bus Stop", ago - 10); // 75 m on: dropped
		report(22.5450, 114.0545, 2, "Library", ago - 20);
		report(22.5452, 114.0546, 0, "Bookshop", ago - 30); // near, but GPS: kept
		SettingActivity setting = open(home(), 5, SettingActivity.class);
		click(setting, R.id.setting_layout_history);
		HistoryLocActivity his = next(HistoryLocActivity.class);
		waitUntil(() -> text(his, R.id.tv_address).equals("Sunshine Primary School, Futian")); // today
		// The first step back waits for the loading dialog to close before a second step reaches
		// the day two days back.
		click(his, R.id.calendarLeft);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(his, R.id.calendarLeft);
		waitUntil(() -> markers(his).size() == 3 && text(his, R.id.tv_address).equals("Bookshop"));
		List<String> track = List.of(bd(22.5405, 114.0545).toString(), bd(22.5450, 114.0545).toString(),
				bd(22.5452, 114.0546).toString());
		assertEquals(track, positions(his));
		// With the line setting off, the track is shown as markers only.
		assertTrue(overlays(his, Polyline.class).isEmpty());

		click(his, R.id.act_his_iv_play);
		assertEquals("North Gate", text(his, R.id.tv_address));
		// Two seconds of clock move playback from the first point to the second.
		idle(2);
		assertEquals("Library", text(his, R.id.tv_address));

		AppSetDB.setHisLine(his, true); // the track as a line
		// The second press pauses, and the day is read again with the new setting, so the line
		// appears.
		click(his, R.id.act_his_iv_play); // pause: the day is read again
		waitUntil(() -> overlays(his, Polyline.class).size() == 1);
		List<String> line = new ArrayList<>();
		overlays(his, Polyline.class).get(0).getPoints().forEach(p -> line.add(p.toString()));
		assertEquals(track, line);

		// A day with no reports must clear every overlay, not just the markers.
		click(his, R.id.calendarLeft);
		waitUntil(() -> text(his, R.id.tv_address).equals(str(R.string.settingNoLocation)));
		assertTrue(map(his).getOverlays().isEmpty());
		click(his, R.id.act_his_iv_play);
		assertEquals(str(R.string.settingNoLocation), ShadowToast.getTextOfLatestToast());

		String day = text(his, R.id.calendarTitle); // away and back: the chosen day stays in the title
		// Pausing and resuming the activity must keep the title on the chosen day rather than
		// reset it to today.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(his);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(his);
		assertEquals(day, text(his, R.id.calendarTitle));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listsTheZones() throws Exception { // J46
		SecurityZoneListActivity list = zones(home());
		View row = row(list, 0);
		assertEquals("School", ((TextView) row.findViewById(R.id.security_item_address_name)).getText().toString());
		assertEquals("Sunshine Primary School, Futian",
				((TextView) row.findViewById(R.id.security_item_address_detail)).getText().toString());
		assertEquals("200m", ((TextView) row.findViewById(R.id.security_item_meter)).getText().toString());
		// The days Sun to Thu match the seeded weekTime "1111100", whose first place is Sunday.
		assertEquals("Alert time: 08:00-17:00,Sun Mon Tue Wed Thu",
				((TextView) row.findViewById(R.id.security_item_address_notice)).getText().toString());
		// The add footer is present because the watch has fewer than three zones.
		assertEquals(1, ((ListView) list.findViewById(R.id.security_zone_list)).getFooterViewsCount());
	}

	@Test
	public void addsAZoneOnTheMap() throws Exception { // J47
		MainActivity main = home();
		SecurityZoneListActivity list = zones(main);
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(22.56);
		phone.setLongitude(114.07);
		// The phone's position is set before the add screen opens, because that screen centres on
		// it when it starts.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
		list.findViewById(R.id.list_footer_add).performClick();
		SecurityZoneSetActivity set = next(SecurityZoneSetActivity.class);
		// a new zone starts where the phone is
		waitUntil(() -> ((MapStatus) ReflectionHelpers.getField(map(set), "status")).target.toString().equals(bd(22.56, 114.07).toString()));
		// Saving before any place is tapped must be refused with safeZoneSetLocation.
		click(set, R.id.sec_zone_save);
		assertEquals(str(R.string.safeZoneSetLocation), ShadowToast.getTextOfLatestToast());

		click(set, R.id.sec_zone_layout_home);
		Dialog name = ShadowDialog.getLatestDialog();
		// Confirming an empty name must be refused with safeZoneInputName.
		name.findViewById(R.id.btn_alert_right).performClick();
		assertEquals(str(R.string.safeZoneInputName), ShadowToast.getTextOfLatestToast());
		((TextView) name.findViewById(R.id.dialog_edit_zone_edt_name)).setText("Park");
		name.findViewById(R.id.btn_alert_right).performClick();
		assertEquals("Park", text(set, R.id.sec_zone_tv_name));

		LatLng park = new LatLng(22.55, 114.065);
		map(set).tap(park);
		waitUntil(() -> !text(set, R.id.sec_zone_tv_address).isEmpty());
		// A tap alone gives a 100 m circle centred on the tapped point.
		assertEquals(List.of(100), radii(set));
		assertEquals(park.toString(), overlays(set, Circle.class).get(0).getCenter().toString());
		((SeekBar) set.findViewById(R.id.sec_zone_seekbar_radius)).setProgress(55); // snaps to 200 m

		click(set, R.id.sec_zone_layout_time);
		SecurityZoneTimeSettingActivity time = next(SecurityZoneTimeSettingActivity.class);
		ViewGroup days = time.findViewById(R.id.zone_time_week_box);
		((CheckBox) days.getChildAt(0)).setChecked(false);
		((CheckBox) days.getChildAt(6)).setChecked(false);
		click(time, R.id.act_abs_btn_right);
		// Robolectric does not hand back activity results by itself, so the time screen's result
		// code and intent are passed to the zone screen here.
		shadowOf(set).receiveResult(time.getIntent(), shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		// Unchecking children 0 and 6 leaves Mon to Fri; the text uses the screen's own spacing.
		assertEquals("08:00-18:00 , Mon Tue Wed Thu Fri ", text(set, R.id.sec_zone_tv_repeat_time));

		String address = text(set, R.id.sec_zone_tv_address);
		click(set, R.id.sec_zone_save);
		waitUntil(() -> dialogText().contains(str(R.string.addSucceed)));
		waitUntil(() -> {
			// Each poll idles one second until the screen closes after the success dialog.
			idle(1);
			return set.isFinishing();
		});
		JsonObject zone = zones(main, 2).get(1).getAsJsonObject();
		assertEquals("Park", zone.get("railName").getAsString());
		assertEquals(address, zone.get("address").getAsString());
		assertEquals(200, zone.get("radius").getAsInt());
		// Sunday and Saturday off, the rest on: the same first-place-Sunday order as "1111100".
		assertEquals("0111110", zone.get("weekTime").getAsString());
		assertEquals("08:00", zone.get("startHours").getAsString());
		// the Locate screen draws it where it was tapped
		MapActivity locate = open(main, 0, MapActivity.class);
		// Three circles: the watch's accuracy circle and the two zones.
		waitUntil(() -> radii(locate).size() == 3);
		// Compared by distance within 3 m instead of exact text, since the Locate screen draws the
		// zone from what the server stored.
		assertTrue(overlays(locate, Circle.class).stream().anyMatch(c -> DistanceUtil.getDistance(c.getCenter(), park) < 3));

		// a third zone is the last one
		assertEquals(1, ((ListView) zones(main).findViewById(R.id.security_zone_list)).getFooterViewsCount());
		// A third zone is added straight through the API, and a list opened afterwards shows no
		// add footer.
		api("barrier/set.json?holderId=" + id(main) + "&latitude=22.5&longitude=114.0&radius=50");
		assertEquals(0, ((ListView) zones(main).findViewById(R.id.security_zone_list)).getFooterViewsCount());
	}

	@Test
	public void editsAZone() throws Exception { // J48
		MainActivity main = home();
		SecurityZoneListActivity list = zones(main);
		ListView rows = list.findViewById(R.id.security_zone_list);
		rows.performItemClick(row(list, 0), 0, 0);
		SecurityZoneSetActivity set = next(SecurityZoneSetActivity.class);
		assertEquals("School", text(set, R.id.sec_zone_tv_name));
		SeekBar radius = set.findViewById(R.id.sec_zone_seekbar_radius);
		// A seekbar progress of 60 stands for the 200 m radius, and 95 below for 500 m.
		assertEquals(60, radius.getProgress());
		assertEquals(List.of(200), radii(set));
		assertTrue(DistanceUtil.getDistance(overlays(set, Circle.class).get(0).getCenter(), SCHOOL) < 3);
		click(set, R.id.sec_zone_layout_home);
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.dialog_edit_zone_edt_name)).setText("Primary School");
		name.findViewById(R.id.btn_alert_right).performClick();
		radius.setProgress(95); // 500 m
		click(set, R.id.sec_zone_save);
		waitUntil(() -> dialogText().contains(str(R.string.updateSuccess)));
		JsonObject zone = zones(main, 1).get(0).getAsJsonObject();
		assertEquals("Primary School", zone.get("railName").getAsString());
		assertEquals(500, zone.get("radius").getAsInt());
		assertEquals("1111100", zone.get("weekTime").getAsString());
		// saved without a new tap, the centre stays at the school
		assertEquals(22.5431, zone.get("latitude").getAsDouble(), 1e-5);
		assertEquals(114.0579, zone.get("longitude").getAsDouble(), 1e-5);
	}

	@Test
	public void deletesAZone() throws Exception { // J49
		MainActivity main = home();
		SecurityZoneListActivity list = zones(main);
		ListView rows = list.findViewById(R.id.security_zone_list);
		// The listener is called directly with a row made by the adapter, since no real long-press
		// gesture is sent.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(list, 0), 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_alert_right).performClick();
		// One adapter item is only the footer row, as noted, so the zone row is gone.
		waitUntil(() -> rows.getAdapter().getCount() == 1); // reloaded: only the footer
		assertEquals(0, zones(main, 0).size());
	}

	// ---- helpers

	/**
	 * Logs in and waits for home to show this test's watches: the database object outlives a test
	 * (a static of App), so what login() waits for may be the last test's.
	 */
	private MainActivity home() throws Exception {
		MainActivity main = login();
		TextView title = main.findViewById(R.id.act_abs_tv_title);
		waitUntil(() -> title.getText().toString().equals(DBAdapter.getHolders(main).get(0).getName()));
		return main;
	}

	/** Taps a cell of the home grid (0 location ... 5 settings) and opens the screen it starts. */
	private <T extends Activity> T open(MainActivity main, int cell, Class<T> type) {
		GridView grid = main.findViewById(R.id.gv_main_icon);
		// A cell that isn't laid out as a child yet is built from the adapter, so its click works
		// only through listeners set in getView.
		View item = grid.getChildAt(cell) != null ? grid.getChildAt(cell) : grid.getAdapter().getView(cell, null, grid);
		item.findViewById(R.id.menu_item_bg).performClick();
		// The screen the click started is taken through next(type).
		return next(type);
	}

	/**
	 * Opens settings, then the alert-area list, and returns once the loading dialog has closed.
	 */
	private SecurityZoneListActivity zones(MainActivity main) throws Exception {
		SettingActivity setting = open(main, 5, SettingActivity.class);
		click(setting, R.id.setting_layout_alert_area);
		SecurityZoneListActivity list = next(SecurityZoneListActivity.class);
		// Waits on ShadowDialog.getLatestDialog, so it needs a dialog to have been shown by this
		// point.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/** The zones of the first watch on the server, which must number count. */
	private JsonArray zones(MainActivity main, int count) throws Exception {
		JsonArray zones = api("barrier/list.json?holderId=" + id(main)).getAsJsonArray();
		// Fails at once when the server holds another number of zones, before any element is read.
		assertEquals(count, zones.size());
		return zones;
	}

	/**
	 * The first watch in the app's local holder list, which is also the first one on the server.
	 */
	private static long id(MainActivity main) {
		return DBAdapter.getHolders(main).get(0).getHolderId();
	}

	private static View row(SecurityZoneListActivity list, int position) {
		ListView rows = list.findViewById(R.id.security_zone_list);
		// Builds a fresh row through the adapter instead of reading a laid-out child, so it works
		// whether or not the list has been drawn.
		return rows.getAdapter().getView(position, null, rows);
	}

	/**
	 * ago is in minutes before now; spaces in the address become '+' so it stays one query value.
	 */
	private void report(double lat, double lon, int mode, String address, long ago) throws Exception {
		api("stub/watch/position?imei=" + LILY + "&lat=" + lat + "&lon=" + lon + "&mode=" + mode + "&address="
				+ address.replace(' ', '+') + "&ago=" + ago);
	}

	/**
	 * GET on the server stand-in (query in the path): stub/ paths as they are, others as the seed
	 * account. Answers the envelope's object; any other code than "1" fails.
	 */
	private JsonElement api(String path) throws Exception {
		// Each non-stub, non-oauth2 call first calls api() for a new access token with the MD5
		// hash of PASSWORD, so every such request costs two HTTP requests.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		if (!path.startsWith("stub/") && !path.startsWith("oauth2/")) {
			c.setRequestProperty("Authorization", "Bearer " + api("oauth2/accessToken?username=" + MOBILE + "&password=" + MD5.MD5Hash(PASSWORD))
					.getAsJsonObject().get("access_token").getAsString());
		}
		try (InputStream in = c.getInputStream()) {
			// The body is read as UTF-8 and must be a JSON object, or parsing fails before the
			// code check.
			JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			// The failure message is the message field's JSON text, quotes included.
			assertEquals(o.get("message").toString(), "1", o.get("code").getAsString());
			return o.get("object");
		}
	}

	/**
	 * map() needs a MapView somewhere in the activity's window.
	 */
	private static BaiduMap map(Activity activity) {
		return find(activity.getWindow().getDecorView()).getMap();
	}

	/**
	 * A depth-first search of the view tree that returns the first MapView in child order, or null
	 * when the subtree has none.
	 */
	private static MapView find(View v) {
		if (v instanceof MapView) {
			return (MapView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MapView m = find(((ViewGroup) v).getChildAt(i));
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	private static <T> List<T> overlays(Activity activity, Class<T> type) {
		List<T> list = new ArrayList<>();
		// Keeps the map's overlay order, so markers(...).get(0) is the first Marker the map added.
		map(activity).getOverlays().stream().filter(type::isInstance).forEach(o -> list.add(type.cast(o)));
		return list;
	}

	private static List<Marker> markers(Activity activity) {
		return overlays(activity, Marker.class);
	}

	/** The marker positions, each once, in order. */
	private static List<String> positions(Activity activity) {
		// Repeated marker points are dropped by toString text, keeping first-seen order; two
		// markers on one spot count once.
		List<String> list = new ArrayList<>();
		markers(activity).forEach(m -> {
			if (!list.contains(m.getPosition().toString())) {
				list.add(m.getPosition().toString());
			}
		});
		return list;
	}

	private static List<Integer> radii(Activity activity) {
		List<Integer> list = new ArrayList<>();
		overlays(activity, Circle.class).forEach(c -> list.add(c.getRadius()));
		return list;
	}

	/**
	 * Expected positions are built with BaiduMapView.getBaiduLatlng, so tests compare against that
	 * method's output rather than against raw latitude and longitude.
	 */
	private static LatLng bd(double lat, double lon) {
		return BaiduMapView.getBaiduLatlng(lat, lon);
	}

	private static void assertAt(LatLng expected, Marker marker) {
		// LatLng values are compared by toString text rather than equals.
		assertEquals(expected.toString(), marker.getPosition().toString());
	}

	private static void idle(int seconds) {
		// Advances the paused main looper's clock by the given seconds and runs every task due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

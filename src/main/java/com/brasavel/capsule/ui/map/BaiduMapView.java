/*
 * Wraps a Baidu MapView in a FrameLayout and implements the app's map interface. It draws a
 * holder's current position as a head-icon marker with an optional radius circle, safety-zone
 * circles, and a history track of start, middle and end markers with an optional polyline. It also
 * resolves addresses by reverse geocoding. Bean coordinates go through getBaiduLatlng before they
 * reach the map. Head icons come from loading a holder's image into one shared inflated view,
 * snapshotting it into a BitmapDescriptor and caching it per holder object in mHeadBitmapPair; the
 * history overlay manager reuses that cache. The host must forward the lifecycle calls:
 * onMapResume sets isResume, which gates head-icon caching and default-center moves, and
 * onMapDestroy recycles every descriptor.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CircleImageView;
import com.welvelix.util.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapView extends FrameLayout implements MapInterface,
		InfoWindow.OnInfoWindowClickListener, BDLocationListener,
		BaiduMap.SnapshotReadyCallback, BaiduMap.OnMapLoadedCallback,
		BaiduMap.OnMapClickListener, OnGetGeoCoderResultListener {
	private static final float DEFAULT_ZOOM = 16f;
	/**
	 * Upper bound on points in a history polyline; longer lists are cut to their first 1000
	 * points.
	 */
	private static final int MAX_POLY_POINTS = 1000;
	/**
	 * Bundle key under which each history marker stores its HolderPositionDto as JSON;
	 * MyOverlayManager.onMarkerClick reads it back.
	 */
	private static final String HOLDER_POSITION_DATA = "holderpositondta";
	/**
	 * 历史轨迹线宽
	 */
	private static final int LINE_WIDTH = 5;
	/**
	 * 圆的背景色
	 */
	private static final int CIRCLE_FILL_COLOR = 0x10FFFF00;
	/**
	 * 圆的边边颜色
	 */
	private static final int CIRCLE_STROKE_COLOR = 0xFFFFCA0A;
	/**
	 * 历史轨迹曲线颜色
	 */
	private static final int DEFAULT_COLOR = 0x99FF6600;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private Marker mCurLocMarker;
	private LatLng mDefaultCenter;
	private HistoryInterface mHistoryInterface;
	private MyOverlayManager myOverlayManager;
	private List<HolderPositionDto> mHisLocList;
	/**
	 * Fallback head icon, made when the head image fails to load or no cached icon exists yet;
	 * recycled before each replacement.
	 */
	private BitmapDescriptor mHeadTmpBitmap;
	private Overlay mCircleOverlay;
	private Overlay mPolyOverlay;
	private View mMarkerView;

	/**
	 * Rendered head icon together with the holder object it was made for, matched by reference
	 * (==), so another HolderBean instance for the same holder renders again. The previous
	 * descriptor is recycled whenever this is replaced.
	 */
	private Pair<HolderBean, BitmapDescriptor> mHeadBitmapPair;
	/**
	 * True once a position, zone or history has been shown; while it is true, location updates no
	 * longer move the camera.
	 */
	private boolean hasLoc;
	/**
	 * Lets onMapLoaded redraw the history overlays only the first time it runs in this view's
	 * life.
	 */
	private boolean isFirst = true;

	private BitmapDescriptor maleBitmap;
	private BitmapDescriptor femaleBitmap;
	private BitmapDescriptor startBitmap;
	private BitmapDescriptor endBitmap;
	private BitmapDescriptor lbsBitmap;
	private BitmapDescriptor gpsBitmap;
	private BitmapDescriptor wifiBitmap;
	private MyMarkerListener mMarkerListener;
	private ShowCallIconListener scl;
	private ImageView mCoverIv;
	private Bitmap mSnapShotBitmap;
	/**
	 * Last value passed to setSnapShot; a snapshot that arrives while it is false is not
	 * displayed.
	 */
	private boolean isOpen;
	private boolean mapClickAble = false;// 地图点击是否获取地址
	private AddressCallback mSecZoneCallback;
	private GeoCoder mGeocoder;
	/**
	 * Point and callback of the single pending reverse-geocode request on the shared mGeocoder. A
	 * newer request overwrites it, and the first result that arrives goes to whatever is stored
	 * and clears it.
	 */
	private Pair<LatLng, AddressCallback> mGeoReversePair;
	private UiSettings settings;
	/**
	 * Flipped by MyMarkerListener on each marker click; reset to false by showMainPosition when
	 * its isShow argument is true.
	 */
	private boolean isShow;

	private LocationClient mLocationClient;

	/**
	 * SDKInitializer runs before the MapView is created, as the Baidu SDK requires. The context
	 * must be an Activity, because initBitmapD casts it through getActivity. The cover ImageView
	 * is added after the map so it lies above it, and it starts hidden.
	 */
	public BaiduMapView(Context context) {
		super(context);
		SDKInitializer.initialize(context);
		mMapView = new MapView(context);
		addView(mMapView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mBaiduMap = mMapView.getMap();
		// 修改地图缩放等级
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
						.build()));
		mBaiduMap.setOnMapClickListener(this);
		mMapView.showZoomControls(false);
		settings = mBaiduMap.getUiSettings();
		initBitmapD();
		mCoverIv = new ImageView(context);
		addView(mCoverIv, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mCoverIv.setVisibility(View.GONE);
		mGeocoder = GeoCoder.newInstance();
		mGeocoder.setOnGetGeoCodeResultListener(this);
		mMarkerListener = new MyMarkerListener();

	}

	private void initBitmapD() {
		maleBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.new_position_icon_max_g);
		femaleBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.new_position_icon_max_m);
		startBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.start_point);
		endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.end_point);
		lbsBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_loc_lbs);
		gpsBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_loc_gps);
		wifiBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_loc_wifi);
		Bitmap maleBitmap = BitmapFactory.decodeResource(getActivity()
				.getResources(), R.drawable.new_position_icon_max_g);
		Bitmap positionIconBitmap = BitmapFactory
				.decodeResource(getActivity().getResources(),
						R.drawable.new_position_icon);
		Bitmap startPointBitmap = BitmapFactory.decodeResource(getActivity()
				.getResources(), R.drawable.start_point);
		maleBitmap.recycle();
		positionIconBitmap.recycle();
		startPointBitmap.recycle();
	}

	/**
	 * Inflated once and reused, so every head icon is a snapshot of this same view; any image or
	 * background a caller sets on it stays for the next caller.
	 */
	private View getMarkerView() {
		if (mMarkerView == null) {
			mMarkerView = LayoutInflater.from(getContext()).inflate(
					R.layout.map_head_icon, null);
		}
		return mMarkerView;
	}

	private Activity getActivity() {
		return (Activity) getContext();
	}

	/**
	 * Places the holder's marker at its converted position, anchored at (0.5, 0.9), and stores
	 * holderId and the raw coordinates in its extra info for MyMarkerListener. It then centres the
	 * camera at the default zoom and draws a radius circle when the radius is non-zero. Holders
	 * without latitude or longitude are ignored.
	 */
	private void showLoc(BitmapDescriptor bd, HolderBean data,
			boolean isShowAll) {
		if (mBaiduMap != null && data.getLatitude() != null
				&& data.getLongitude() != null) {
			LatLng latlng = getBaiduLatlng(data.getLatitude(),
					data.getLongitude());
			OverlayOptions options = new MarkerOptions().position(latlng)
					.icon(bd).anchor(0.5f, 0.9f).zIndex(0);
			// In show-all mode every holder keeps its marker. Otherwise the previous one goes.
			if (!isShowAll) {
				clearOldMarker();
			}
			mCurLocMarker = (Marker) mBaiduMap.addOverlay(options);
			Bundle bundle = new Bundle();
			bundle.putLong("holderId", data.getHolderId());
			bundle.putDouble("latitude", data.getLatitude());
			bundle.putDouble("longitude", data.getLongitude());
			mCurLocMarker.setExtraInfo(bundle);
			// In show-all mode marker clicks no longer reach MyMarkerListener.
			if (isShowAll) {
				mBaiduMap.removeMarkerClickListener(mMarkerListener);
			} else {
				mBaiduMap.setOnMarkerClickListener(mMarkerListener);
			}
			mBaiduMap.hideInfoWindow();
			// Only the last circle is tracked, so this removes the previous holder's circle even
			// in show-all mode.
			if (mCircleOverlay != null) {
				mCircleOverlay.remove();
			}
			mBaiduMap.setMapStatus(MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
							.target(latlng).build()));
			// A radius of 0 means no circle; the reference is then cleared so the next call has
			// nothing to remove.
			if (data.getRadius() != 0) {
				OverlayOptions ooCircle = new CircleOptions()
						.fillColor(CIRCLE_FILL_COLOR).center(latlng)
						.stroke(new Stroke(2, CIRCLE_STROKE_COLOR))
						.radius(data.getRadius());
				mCircleOverlay = mBaiduMap.addOverlay(ooCircle);
			} else {
				mCircleOverlay = null;
			}
		}
	}

	private void showLoc(BitmapDescriptor bd, HolderBean data) {
		if (mBaiduMap != null && data.getLatitude() != null
				&& data.getLongitude() != null) {
			LatLng latlng = getBaiduLatlng(data.getLatitude(),
					data.getLongitude());
			OverlayOptions options = new MarkerOptions().position(latlng)
					.icon(bd).anchor(0.5f, 0.9f).zIndex(0);
			clearOldMarker();
			mCurLocMarker = (Marker) mBaiduMap.addOverlay(options);
			// Same as the three-argument showLoc outside show-all mode, except that marker clicks
			// always go to MyMarkerListener.
			Bundle bundle = new Bundle();
			bundle.putLong("holderId", data.getHolderId());
			bundle.putDouble("latitude", data.getLatitude());
			bundle.putDouble("longitude", data.getLongitude());
			mCurLocMarker.setExtraInfo(bundle);
			mBaiduMap.setOnMarkerClickListener(mMarkerListener);
			mBaiduMap.hideInfoWindow();
			if (mCircleOverlay != null) {
				mCircleOverlay.remove();
			}
			mBaiduMap.setMapStatus(MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
							.target(latlng).build()));
			if (data.getRadius() != 0) {
				OverlayOptions ooCircle = new CircleOptions()
						.fillColor(CIRCLE_FILL_COLOR).center(latlng)
						.stroke(new Stroke(2, CIRCLE_STROKE_COLOR))
						.radius(data.getRadius());
				mCircleOverlay = mBaiduMap.addOverlay(ooCircle);
			} else {
				mCircleOverlay = null;
			}
		}
	}

	/**
	 * Does nothing until a default center is known and the map is resumed; showSecurityZone,
	 * setHistoryPositions and setHistoryIndex use it as their no-data case.
	 */
	private void moveToDefaultCenter() {
		if (mDefaultCenter != null && isResume) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
							.target(mDefaultCenter).build()));
		}
	}

	/**
	 * Converts the raw coordinates first; the LatLng overload below takes points already in map
	 * coordinates, such as marker positions.
	 */
	@Override
	public void moveToCenter(double lat, double lon) {
		LatLng center = getBaiduLatlng(lat, lon);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
						.target(center).build()));
	}

	public void moveToCenter(LatLng center) {
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(DEFAULT_ZOOM)
						.target(center).build()));
	}

	@Override
	public void setDefaultCenter(double lat, double lon) {
		mDefaultCenter = getBaiduLatlng(lat, lon);
	}

	private boolean isResume;

	/**
	 * The snapshot is requested on a new thread and reported to onSnapshotReady, which shows it
	 * only if snapshots are still on by then; turning them off just hides the cover.
	 */
	public void setSnapShot(boolean snap) {
		isOpen = snap;
		if (snap) {
			new Thread() {
				@Override
				public void run() {
					mBaiduMap.snapshot(BaiduMapView.this);
				}
			}.start();

		} else {
			mCoverIv.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows exactly one of the map and the cover image; onMapPause hides the map, so the cover,
	 * holding the last snapshot if any, shows instead.
	 */
	public void setMapHide(boolean isHide) {
		if (mMapView != null) {
			mMapView.setVisibility(isHide ? View.GONE : View.VISIBLE);
			mCoverIv.setVisibility(isHide ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	public void onInfoWindowClick() {
		mBaiduMap.hideInfoWindow();
	}

	@Override
	public void setShowIconListener(ShowCallIconListener scl) {
		this.scl = scl;
	}

	@Override
	public void onMapCreate(Bundle savedInstanceState) {
		setMapHide(false);
	}

	@Override
	public void onMapCreate() {
		setMapHide(false);
	}

	/**
	 * isResume becomes true only after the MapView has resumed; head-icon callbacks and
	 * default-center moves check it.
	 */
	@Override
	public void onMapResume() {
		setMapHide(false);
		mMapView.onResume();
		isResume = true;
	}

	@Override
	public void onMapPause() {
		// Cleared before the MapView pauses, so head images that finish loading from now on are
		// not drawn.
		isResume = false;
		mMapView.onPause();
		setMapHide(true);
	}

	/**
	 * Recycles the cached head icon and all seven preset icons, destroys the MapView and stops
	 * location updates; the preset icons cannot be drawn after this.
	 */
	@Override
	public void onMapDestroy() {
		if (mHeadBitmapPair != null) {
			mHeadBitmapPair.second.recycle();
			mHeadBitmapPair = null;
		}
		maleBitmap.recycle();
		femaleBitmap.recycle();
		startBitmap.recycle();
		endBitmap.recycle();
		lbsBitmap.recycle();
		gpsBitmap.recycle();
		wifiBitmap.recycle();
		mMapView.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(this);
			mLocationClient.stop();
			mLocationClient = null;
		}
		if (mSnapShotBitmap != null) {
			mSnapShotBitmap.recycle();
			mSnapShotBitmap = null;
		}
		if (null != mGeocoder) {
			mGeocoder = null;
		}
	}

	/**
	 * Removes every overlay and also drops the current-marker reference, so clearOldMarker has
	 * nothing left to act on.
	 */
	@Override
	public void clear() {
		if (mBaiduMap != null) {
			try {
				mBaiduMap.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mCurLocMarker != null) {
			mCurLocMarker.remove();
			mCurLocMarker = null;
		}
	}

	@Override
	public void onMapSaveInstanceState(Bundle outState) {
	}

	@Override
	public void setMapClickAble(boolean clickAble) {
		mapClickAble = clickAble;
	}

	@Override
	public void setMapType(boolean isSatellite) {
		if (mBaiduMap != null) {
			mBaiduMap.setMapType(isSatellite ? BaiduMap.MAP_TYPE_SATELLITE
					: BaiduMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public boolean isSatelliteMap() {
		return mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
	}

	@Override
	public void showPosition(HolderBean device, HolderPositionDto data) {

	}

	/**
	 * Adds one circle per zone, with the radius truncated to a whole number (150.7 becomes 150).
	 * Only the last circle stays in mCircleOverlay. An empty list adds nothing.
	 */
	@Override
	public void showAllSafeZone(List<SecurityZoneBean> list) {
		if (mBaiduMap != null) {
			for (SecurityZoneBean safeBean : list) {
				LatLng latLng = getBaiduLatlng(safeBean.getLatitude(),
						safeBean.getLongitude());
				OverlayOptions ooCircle = new CircleOptions()
						.fillColor(0x20FFFFFF).center(latLng)
						.stroke(new Stroke(2, 0xFF57D4CC))
						.radius((int) safeBean.getRadius());
				mCircleOverlay = mBaiduMap.addOverlay(ooCircle);
			}
		}
	}

	/**
	 * Reuses the cached head icon when it was made for this same holder object. Otherwise it loads
	 * the head image into the shared marker view and shows the marker only from the load callback,
	 * so nothing is drawn until that callback fires.
	 */
	@Override
	public void showMainPosition(final HolderBean device) {
		if (mBaiduMap != null) {
			hasLoc = true;
			if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
				showLoc(mHeadBitmapPair.second, device);
			} else {
				final CircleImageView mIvhead = (CircleImageView) getMarkerView()
						.findViewById(R.id.iv_head_bg);
				device.showHeadOnImageView(getContext(), mIvhead,
						new ImageUtils.ImageLoadCallback<ImageView>() {

							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadCompleted(ImageView v,
									String url, Bitmap bitmap,
									BitmapDisplayConfig config,
									BitmapLoadFrom from) {
								Log.e("test", "加载成功");
								// The new icon is cached and drawn only while the map is resumed;
								// a load that completes while paused is dropped.
								if (isResume) {
									Pair<HolderBean, BitmapDescriptor> old = mHeadBitmapPair;
									BitmapDescriptor mHeadBitmap = BitmapDescriptorFactory
											.fromBitmap(ScreenUtils
													.getBitmapFromView(getMarkerView()));
									mHeadBitmapPair = new Pair<HolderBean, BitmapDescriptor>(
											device, mHeadBitmap);
									// The old descriptor is recycled only after the new one exists
									// and the pair points at it.
									if (old != null) {
										old.second.recycle();
									}
									showLoc(mHeadBitmapPair.second, device);
								}

							}

							@Override
							public void onLoadFailed(ImageView v, String url,
									Drawable drawable) {
								Log.e("test", "jiazaishibai");
								// On failure the marker view is snapshotted as it stands, with
								// whatever image it still holds, and used without caching.
								if (mHeadTmpBitmap != null) {
									mHeadTmpBitmap.recycle();
								}
								mHeadTmpBitmap = BitmapDescriptorFactory
										.fromBitmap(ScreenUtils
												.getBitmapFromView(getMarkerView()));
								showLoc(mHeadTmpBitmap, device);
							}
						});
			}
		}
	}

	/**
	 * Follows the one-argument version but draws through the three-argument showLoc. When isShow
	 * is true, it also resets the marker-click toggle and re-enables scroll gestures.
	 */
	@Override
	public void showMainPosition(final HolderBean holderBean, Boolean isShow) {
		if (mBaiduMap != null) {
			if (isShow) {
				this.isShow = false;
				settings.setScrollGesturesEnabled(true);
			}
			hasLoc = true;
			if (mHeadBitmapPair != null && mHeadBitmapPair.first == holderBean) {
				showLoc(mHeadBitmapPair.second, holderBean, isShow);
			} else {
				final CircleImageView mIvhead = (CircleImageView) getMarkerView()
						.findViewById(R.id.iv_head_bg);
				holderBean.showHeadOnImageView(getContext(), mIvhead,
						new ImageUtils.ImageLoadCallback<ImageView>() {

							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadCompleted(ImageView v,
									String url, Bitmap bitmap,
									BitmapDisplayConfig config,
									BitmapLoadFrom from) {
								Log.e("test", "加载成功");
								if (isResume) {
									Pair<HolderBean, BitmapDescriptor> old = mHeadBitmapPair;
									BitmapDescriptor mHeadBitmap = BitmapDescriptorFactory
											.fromBitmap(ScreenUtils
													.getBitmapFromView(getMarkerView()));
									mHeadBitmapPair = new Pair<HolderBean, BitmapDescriptor>(
											holderBean, mHeadBitmap);
									if (old != null) {
										old.second.recycle();
									}
									showLoc(mHeadBitmapPair.second, holderBean,
											isShow);
								}

							}

							@Override
							public void onLoadFailed(ImageView v, String url,
									Drawable drawable) {
								Log.e("test", "jiazaishibai");
								if (mHeadTmpBitmap != null) {
									mHeadTmpBitmap.recycle();
								}
								mHeadTmpBitmap = BitmapDescriptorFactory
										.fromBitmap(ScreenUtils
												.getBitmapFromView(getMarkerView()));
								showLoc(mHeadTmpBitmap, holderBean, isShow);
							}
						});
			}
		}
	}

	private void clearOldMarker() {
		if (mCurLocMarker != null) {
			mCurLocMarker.remove();
			mCurLocMarker = null;
		}
	}

	/**
	 * Returns an icon at once: the cached one for this holder, or else a snapshot of the marker
	 * view after setting the default image by gender, stored in mHeadTmpBitmap. The head load it
	 * starts later caches the real icon, and when isHis is false it also replaces the current
	 * marker at latlng. setHistoryPositions passes isHis true and ignores the result, only priming
	 * the cache.
	 */
	private BitmapDescriptor initGetBitmap(final HolderBean device,
			final boolean isHis, final LatLng latlng) {
		BitmapDescriptor result = null;
		if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
			result = mHeadBitmapPair.second;
		} else {
			CircleImageView mIvhead = (CircleImageView) getMarkerView()
					.findViewById(R.id.iv_head_bg);
			if (device.isBoy()) {
				mIvhead.setImageResource(R.drawable.user_default_image_g);
			} else {
				mIvhead.setImageResource(R.drawable.user_default_image_m);
			}
			device.showHeadOnImageView(getContext(), mIvhead,
					new ImageUtils.ImageLoadCallback<ImageView>() {

						@Override
						public void onLoadingStarted(String s, View view) {

						}

						@Override
						public void onLoadCompleted(ImageView v, String url,
								Bitmap bitmap, BitmapDisplayConfig config,
								BitmapLoadFrom from) {
							FileLogger.e("isR:" + isResume);
							if (isResume) {
								Pair<HolderBean, BitmapDescriptor> old = mHeadBitmapPair;
								BitmapDescriptor mHeadBitmap = BitmapDescriptorFactory
										.fromBitmap(ScreenUtils
												.getBitmapFromView(getMarkerView()));
								mHeadBitmapPair = new Pair<HolderBean, BitmapDescriptor>(
										device, mHeadBitmap);
								if (old != null) {
									old.second.recycle();
								}
								if (!isHis) {
									clearOldMarker();
									OverlayOptions options = new MarkerOptions()
											.position(latlng).icon(mHeadBitmap)
											.zIndex(0);
									mCurLocMarker = (Marker) mBaiduMap
											.addOverlay(options);
								}

							}
						}

						@Override
						public void onLoadFailed(ImageView v, String url,
								Drawable drawable) {
							FileLogger.e("failed");
						}
					});
			if (mHeadTmpBitmap != null) {
				mHeadTmpBitmap.recycle();
			}
			mHeadTmpBitmap = BitmapDescriptorFactory
					.fromBitmap(ScreenUtils.getBitmapFromView(getMarkerView()));
			result = mHeadTmpBitmap;
		}
		return result;
	}

	/**
	 * Builds a plain safe-zone icon: the head image and its background are cleared, and the
	 * safe-zone background is set on the container, a change that stays on the shared view. The
	 * result is not cached; an existing cached icon for this holder is returned instead.
	 */
	private BitmapDescriptor initGetBitmapWithoutImage(final HolderBean device) {
		BitmapDescriptor result = null;
		if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
			result = mHeadBitmapPair.second;
		} else {
			View view = getMarkerView();
			CircleImageView ivHead = (CircleImageView) view
					.findViewById(R.id.iv_head_bg);
			ivHead.setBackgroundResource(0);
			ivHead.setImageDrawable(null);
			LinearLayout headBgLl = (LinearLayout) view
					.findViewById(R.id.map_head_bg);
			headBgLl.setBackgroundResource(R.drawable.icon_safe_zone_head);
			result = BitmapDescriptorFactory
					.fromBitmap(ScreenUtils.getBitmapFromView(mMarkerView));
		}
		return result;
	}

	/**
	 * Creates the client once, with bd09ll coordinates and a 15000 ms scan span, so updates keep
	 * arriving in onReceiveLocation about every 15 s once started. Each call starts the client if
	 * needed and asks for a fix.
	 */
	@Override
	public void requestLocation() {
		if (mLocationClient == null) {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 需要GPS补助,设置为true
			option.setAddrType("all");// 定位结果包含地址信息
			option.setCoorType("bd09ll");// 设置返回值的坐标类型。
			option.setScanSpan(15000);// 扫描间隔
			option.disableCache(true);// 是否使用网络请求缓存功能
			mLocationClient = new LocationClient(getContext(), option);
			mLocationClient.registerLocationListener(this);
		}
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		mLocationClient.requestLocation();
	}

	/**
	 * Clears the whole map first, so only this zone's marker and circle remain.
	 */
	@Override
	public void showSecurityZone(HolderBean device, double lat, double lon,
			double radius, boolean animate) {
		if (mBaiduMap != null) {
			try {
				mBaiduMap.clear();
				// A point counts only when both values are above 0.01; (0, 0) or any negative
				// value takes the else branch, which drops the overlay references and returns to
				// the default center. These coordinates are used as given, without getBaiduLatlng.
				if (lat > 0.01 && lon > 0.01) {
					hasLoc = true;
					LatLng latlng = new LatLng(lat, lon);
					BitmapDescriptor mHeadBitmap = initGetBitmapWithoutImage(device);
					OverlayOptions options = new MarkerOptions()
							.position(latlng).icon(mHeadBitmap).zIndex(0);
					mCurLocMarker = (Marker) mBaiduMap.addOverlay(options);
					mBaiduMap.hideInfoWindow();
					if (mCircleOverlay != null) {
						mCircleOverlay.remove();
					}
					MapStatusUpdate status = MapStatusUpdateFactory
							.newMapStatus(new MapStatus.Builder()
									.zoom(DEFAULT_ZOOM).target(latlng).build());
					if (animate) {
						mBaiduMap.animateMapStatus(status);
					} else {
						mBaiduMap.setMapStatus(status);
					}
					OverlayOptions ooCircle = new CircleOptions()
							.fillColor(CIRCLE_FILL_COLOR).center(latlng)
							.stroke(new Stroke(2, CIRCLE_STROKE_COLOR))
							.radius((int) radius);
					mCircleOverlay = mBaiduMap.addOverlay(ooCircle);
				} else {
					mCurLocMarker = null;
					mCircleOverlay = null;
					hasLoc = false;
					moveToDefaultCenter();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAddressCallback(AddressCallback callback) {
		mSecZoneCallback = callback;
	}

	/**
	 * Converts the raw coordinates before the lookup, while onMapClick passes map coordinates
	 * straight to reverseLatLng.
	 */
	@Override
	public void getAddressAsync(double lat, double lon,
			AddressCallback mSecZoneCallback) {
		reverseLatLng(getBaiduLatlng(lat, lon), mSecZoneCallback);
	}

	/**
	 * Needs at least two positions. For example, 1500 positions give a line through the first 1000
	 * in list order. mPolyOverlay then refers to the new line.
	 */
	private void startDrawbleLine(List<HolderPositionDto> list) {
		if (list != null && list.size() >= 2) {
			List<LatLng> points = new ArrayList<>();
			for (int i = 0; i < list.size() && i < MAX_POLY_POINTS; i++) {
				points.add(getBaiduLatlng(list.get(i).getLatitude(), list.get(i)
						.getLongitude()));
			}
			OverlayOptions ooPolyline = new PolylineOptions().width(LINE_WIDTH)
					.color(DEFAULT_COLOR).points(points);
			mPolyOverlay = mBaiduMap.addOverlay(ooPolyline);
		}

	}

	/**
	 * isLine false removes the current line; the mPolyOverlay reference is kept.
	 */
	@Override
	public void setHistoryPositionsLine(List<HolderPositionDto> list,
			boolean isLine) {
		if (isLine) {
			startDrawbleLine(list);
		} else if (mPolyOverlay != null) {
			mPolyOverlay.remove();
		}
	}

	/**
	 * The list must not be null. The method clears the map and the previous manager's overlays,
	 * then builds one marker option per position, with zIndex equal to the list index so later
	 * points draw above earlier ones.
	 */
	@Override
	public void setHistoryPositions(final HolderBean device,
			List<HolderPositionDto> list, boolean isHisLine,
			HistoryInterface hi) {
		mHistoryInterface = hi;
		FileLogger.e("HisSize:" + list.size());
		mHisLocList = list;
		if (myOverlayManager != null) {
			myOverlayManager.removeFromMap();
		}

		try {
			mBaiduMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mHisLocList.size() > 0) {
			hasLoc = true;
			List<OverlayOptions> overlayOptions = new ArrayList<OverlayOptions>();
			for (int i = 0; i < mHisLocList.size(); i++) {
				HolderPositionDto data = mHisLocList.get(i);
				LatLng latlng = getBaiduLatlng(data.getLatitude(),
						data.getLongitude());
				Bundle bundle = new Bundle();
				bundle.putString(HOLDER_POSITION_DATA, JsonUtil.toJson(data));
				// The last index is tested before index 0, so a single-position list shows only
				// the end icon.
				if (i == mHisLocList.size() - 1) {
					// 这里需要去初始化定位点的图片
					initGetBitmap(device, true, latlng);
					OverlayOptions options = new MarkerOptions().position(latlng)
							.icon(endBitmap).extraInfo(bundle).zIndex(i);
					overlayOptions.add(options);
				} else if (i == 0) {
					OverlayOptions options = new MarkerOptions().position(latlng)
							.icon(startBitmap).extraInfo(bundle).zIndex(i);
					overlayOptions.add(options);
				} else {
					// Mode 0 selects the GPS icon and 2 the Wi-Fi icon. Every other mode,
					// including the default of 1, selects the LBS icon.
					int locMode = StringUtil.toInt(data.getLocationMode(), 1);
					BitmapDescriptor bd = null;
					switch (locMode) {
					case 0:
						bd = gpsBitmap;
						break;
					case 2:
						bd = wifiBitmap;
						break;
					default:
						bd = lbsBitmap;
					}
					OverlayOptions options = new MarkerOptions().position(latlng)
							.icon(bd).extraInfo(bundle).zIndex(i);
					overlayOptions.add(options);
				}
			}

			// The manager replaces MyMarkerListener as the marker click handler. onMapLoaded will
			// add the overlays again and refit the camera once.
			myOverlayManager = new MyOverlayManager(mBaiduMap, overlayOptions);
			mBaiduMap.setOnMarkerClickListener(myOverlayManager);
			mBaiduMap.setOnMapLoadedCallback(this);
			myOverlayManager.addToMap();
			myOverlayManager.zoomToSpan();
			// The old track line is removed whether or not a new one is drawn, so isHisLine false
			// leaves no line.
			if (mPolyOverlay != null) {
				mPolyOverlay.remove();
				mPolyOverlay = null;
			}
			if (isHisLine && mHisLocList.size() > 1) {
				startDrawbleLine(mHisLocList);
			}

		} else {
			moveToDefaultCenter();
		}
		FileLogger.e("P:" + mHeadBitmapPair + ",tmp:" + mHeadTmpBitmap);
	}

	/**
	 * setHistoryPositions must have run first, since this reads mHisLocList and, for a non-empty
	 * list, myOverlayManager.
	 */
	@Override
	public void setHistoryIndex(HolderBean device, int index) {
		if (mHisLocList.size() == 0) {
			moveToDefaultCenter();
		} else {
			myOverlayManager.setHeadIndex(index);
		}
		FileLogger.e("P:" + mHeadBitmapPair + ",tmp:" + mHeadTmpBitmap);
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// The default center always follows the phone's location, which comes in map coordinates
		// (requestLocation asks for bd09ll), so it is not converted again. The camera moves only
		// while nothing has been shown (hasLoc is false).
		mDefaultCenter = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
		if (!hasLoc) {
			moveToDefaultCenter();
		}
	}

	/**
	 * Runs on the snapshot thread, and the post moves the work to the UI thread. The previous
	 * snapshot is recycled in every case; the new one is kept and shown only while isOpen is true.
	 */
	@Override
	public void onSnapshotReady(final Bitmap bitmap) {
		mCoverIv.post(new Runnable() {

			@Override
			public void run() {
				if (mSnapShotBitmap != null) {
					mSnapShotBitmap.recycle();
					mSnapShotBitmap = null;
				}
				if (isOpen) {
					mSnapShotBitmap = bitmap;

					mCoverIv.setVisibility(View.VISIBLE);
					mCoverIv.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * addToMap removes the manager's own overlays before adding, so running it again here does not
	 * duplicate markers.
	 */
	@Override
	public void onMapLoaded() {
		if (myOverlayManager != null && isFirst) {
			isFirst = false;
			myOverlayManager.addToMap();
			myOverlayManager.zoomToSpan();
		}
	}

	/**
	 * A map click yields an address only after setMapClickAble(true) and setAddressCallback.
	 * latLng is already in map coordinates.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (mapClickAble && mSecZoneCallback != null) {
			reverseLatLng(latLng, mSecZoneCallback);
		}
	}

	/**
	 * Tells the callback the lookup has begun, records the request, and then asks the shared
	 * geocoder; the answer comes back in onGetReverseGeoCodeResult.
	 */
	private void reverseLatLng(LatLng latLng, AddressCallback mSecZoneCallback) {
		mSecZoneCallback.onGetAddressStart(latLng.latitude, latLng.longitude);
		ReverseGeoCodeOption rgco = new ReverseGeoCodeOption().location(latLng);
		mGeoReversePair = new Pair<LatLng, AddressCallback>(latLng,
				mSecZoneCallback);
		mGeocoder.reverseGeoCode(rgco);
	}

	/**
	 * Standalone variant with its own GeoCoder per call, so parallel lookups do not overwrite each
	 * other. Unlike the instance method, it does not call onGetAddressStart.
	 */
	public static void reverseLatLng(Context ctx, final LatLng latLng,
			final AddressCallback mSecZoneCallback) {
		ReverseGeoCodeOption rgco = new ReverseGeoCodeOption().location(latLng);
		GeoCoder mGeocoder = GeoCoder.newInstance();
		mGeocoder
				.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
					@Override
					public void onGetGeoCodeResult(GeoCodeResult
														   geoCodeResult) {

					}

					@Override
					public void onGetReverseGeoCodeResult(
							ReverseGeoCodeResult reverseGeoCodeResult) {
						if (reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
							mSecZoneCallback.onGetAddress(latLng.latitude,
									latLng.longitude, true,
									reverseGeoCodeResult.getAddress());
						} else {
							mSecZoneCallback.onGetAddress(latLng.latitude,
									latLng.longitude, false, null);
						}
					}
				});
		mGeocoder.reverseGeoCode(rgco);
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

	}

	@Override
	public void onGetReverseGeoCodeResult(
			ReverseGeoCodeResult reverseGeoCodeResult) {
		// The pair is cleared before the callback runs, so the callback may start a new lookup
		// without it being wiped. A result with no stored pair is dropped, and any error code
		// gives false and a null address.
		if (mGeoReversePair != null) {

			Pair<LatLng, AddressCallback> p = mGeoReversePair;
			mGeoReversePair = null;
			if (reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
				p.second.onGetAddress(p.first.latitude, p.first.longitude,
						true, reverseGeoCodeResult.getAddress());
			} else {
				p.second.onGetAddress(p.first.latitude, p.first.longitude,
						false, null);
			}

		}
	}

	/**
	 * Holds the history marker options in list order, with the overlays made from them at the same
	 * indexes, and marks one point, the head, with the holder's head icon. headIndex starts at the
	 * last position, the end marker.
	 */
	class MyOverlayManager implements BaiduMap.OnMarkerClickListener {
		private BaiduMap baiduMap;
		private List<OverlayOptions> overlayOptionsList;
		private List<Overlay> overlayList;
		private int headIndex;

		public MyOverlayManager(BaiduMap map,
				List<OverlayOptions> overlayOptions) {
			baiduMap = map;
			overlayOptionsList = overlayOptions;
			overlayList = new ArrayList<Overlay>();
			headIndex = overlayOptions.size() - 1;
		}

		/**
		 * Decodes the clicked marker's JSON back into a HolderPositionDto, reports it to the
		 * history interface, and pans to the marker without changing zoom.
		 */
		@Override
		public boolean onMarkerClick(Marker marker) {
			HolderPositionDto holderPositionDto = JsonUtil.toBean(marker
					.getExtraInfo().getString(HOLDER_POSITION_DATA),
					HolderPositionDto.class);
			mHistoryInterface.onClickPos(holderPositionDto);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().target(
							marker.getPosition()).build()));
			return false;
		}

		/**
		 * Example with five points and the head at 4: setHeadIndex(2) gives marker 4 the LBS icon
		 * with zIndex 4, then redraws point 2 with the head icon. The previous head always gets
		 * the LBS icon, whatever it showed before.
		 */
		public void setHeadIndex(int index) {
			Marker old = getMarker(headIndex);
			if (old != null) {
				old.setIcon(lbsBitmap);
				old.setZIndex(headIndex);
			}
			this.headIndex = index;
			reloadHeadMap();
		}

		/**
		 * Replaces the marker at headIndex with one built from its stored options. It uses the
		 * cached head icon, else the temporary one, else the LBS icon. A zIndex of size + 1 lies
		 * above every point's index, for example 6 for five points. The stored options keep this
		 * icon, so a later addToMap draws the point with it.
		 */
		public void reloadHeadMap() {
			Marker newM = getMarker(headIndex);
			if (newM != null) {
				newM.remove();
				BitmapDescriptor bd = null;
				if (mHeadBitmapPair != null) {
					bd = mHeadBitmapPair.second;
				} else if (mHeadTmpBitmap != null) {
					bd = mHeadTmpBitmap;
				} else {
					bd = lbsBitmap;
				}
				MarkerOptions mo = (MarkerOptions) overlayOptionsList.get(headIndex);
				mo.icon(bd).zIndex(overlayList.size() + 1);
				Overlay lay = mBaiduMap.addOverlay(mo);
				overlayList.set(headIndex, lay);
			}
		}

		/**
		 * Out-of-range indexes, including -1 for an empty list, give null, which setHeadIndex and
		 * reloadHeadMap skip.
		 */
		private Marker getMarker(int index) {
			return index >= 0 && index < overlayList.size() ? (Marker) overlayList
					.get(index) : null;
		}

		public final void addToMap() {
			if (this.baiduMap != null) {
				this.removeFromMap();

				for (OverlayOptions overlayOption : this.overlayOptionsList) {
					overlayList.add(this.baiduMap.addOverlay(overlayOption));
				}
			}
		}

		/**
		 * If removing any overlay throws, the list is emptied and the whole map is cleared
		 * instead.
		 */
		public final void removeFromMap() {
			if (this.baiduMap != null) {
				try {
					for (Overlay overlay : overlayList) {
						overlay.remove();
					}
					overlayList.clear();
				} catch (Exception e) {
					if (this.baiduMap != null) {
						overlayList.clear();
						try {
							this.baiduMap.clear();
						} catch (Exception e1) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Fits the camera to the positions of all markers; with no overlays it does nothing.
		 */
		public void zoomToSpan() {
			if (this.baiduMap != null && overlayList.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Overlay overlay : overlayList) {
					if (overlay instanceof Marker) {
						builder.include(((Marker) overlay).getPosition());
					}
				}
				baiduMap.setMapStatus(MapStatusUpdateFactory
						.newLatLngBounds(builder.build()));
			}
		}
	}

	/**
	 * Handles clicks on current-position markers; it acts only once a ShowCallIconListener has
	 * been set.
	 */
	class MyMarkerListener implements BaiduMap.OnMarkerClickListener {
		public MyMarkerListener() {
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			if (scl != null) {
				// 经纬度
				LatLng lat = marker.getPosition();
				long holderId = marker.getExtraInfo().getLong("holderId");
				moveToCenter(lat);

				// Scrolling takes the value from before the toggle. Starting from false, a click
				// disables scrolling and reports true, and the next click enables it and reports
				// false.
				settings.setScrollGesturesEnabled(isShow);
				isShow = !isShow;
				scl.showIcon(isShow, holderId);
			}
			return false;
		}
	}

	// 百度坐标转化---------------------------------------------------------------------
	/*
	 * 描述:实现经纬度转换(百度)
	 *
	 * @param latitude 传入纬度
	 *
	 * @param longitude 传入经度
	 *
	 * @return LatLng 包含经纬度的自定义对象
	 */
	public static LatLng getBaiduLatlng(double latitude, double longitude) {
		// 将GPS设备采集的原始GPS坐标转换成百度坐标系
		LatLng sourceLatLng = new LatLng(latitude, longitude);

		// Treats the input as the COMMON coordinate type and returns the point in the map's
		// coordinate system, with a new converter per call. Bean coordinates throughout the class
		// pass through here; showSecurityZone and onReceiveLocation do not.
		CoordinateConverter converter = new CoordinateConverter();

		converter.from(CoordinateConverter.CoordType.COMMON);

		converter.coord(sourceLatLng);

		return converter.convert();

	}
}

/*
 * The map operations the location screens rely on; MapActivity uses BaiduMapView through it. The
 * lifecycle methods are meant to be called from the matching activity callbacks, starting with
 * onMapCreate and ending with onMapDestroy. Drawing goes through clear, showMainPosition,
 * showAllSafeZone and moveToCenter, and the history methods cover past positions. Address lookups
 * and icon visibility are reported back through the nested callback interfaces.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.SecurityZoneBean;

import java.util.List;

public interface MapInterface {

    void onMapPause();

    void onMapResume();

    void onMapSaveInstanceState(Bundle bundle);

    void onMapCreate();

    /**
     * MapActivity calls this version with the activity's saved state, before adding the map to its
     * layout.
     */
    void onMapCreate(Bundle savedInstanceState);

    void onMapDestroy();
    /**
     * 获取地图位置
     */
    void requestLocation();

    /**
     * 获取报警地址信息
     *
     * @param callback
     */
    void setAddressCallback(AddressCallback callback);

    /**
     * 定义获取报警地址接口
     *
     * @param latitude
     * @param longitude
     */
    void getAddressAsync(double latitude, double longitude,
                         AddressCallback callback);

    void setDefaultCenter(double lat, double lon);

    /**
     * Removes what has been drawn. MapActivity calls it before every redraw.
     */
    void clear();

    void setHistoryPositions(HolderBean holderBean, List<HolderPositionDto> list, boolean showCurrent, HistoryInterface listener);

    void setHistoryPositionsLine(List<HolderPositionDto> list, boolean isShowLine);

    void setHistoryIndex(HolderBean bean, int index);

    void showPosition(HolderBean holderBean, HolderPositionDto positionDto);

    /**
     * 地图移到中心
     *
     * @param centerLat
     * @param centerLon
     */
    void moveToCenter(double centerLat, double centerLon);

    void setMapClickAble(boolean clickable);

    void setMapType(boolean isSatellite);

    boolean isSatelliteMap();

    void setShowIconListener(ShowCallIconListener listener);

    void showSecurityZone(HolderBean bean, double latitude, double longitude, double radius, boolean animate);

    void showAllSafeZone(List<SecurityZoneBean> beans);

    void showMainPosition(HolderBean bean);

    /**
     * The flag is passed as true each time MapActivity draws holders in the all-holders view.
     */
    void showMainPosition(HolderBean bean, Boolean moveView);

    /**
     * 地址回调接口
     *
     */
    public interface AddressCallback {

        void onGetAddressStart(double latitude, double longitude);

        public void onGetAddress(double latitude, double longitude,
                                 boolean isSuccess, String address);
    }

    public interface HistoryInterface{
        void onClickPos(HolderPositionDto dto);
    }

    /**
     * Lets the map tell its host when the call, chat and navigation icons should be shown for a
     * holder.
     */
    public interface ShowCallIconListener {
        void showIcon(Boolean isShow, long holderId);
    }
}

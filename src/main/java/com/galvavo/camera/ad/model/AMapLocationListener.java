/*
 * Callback through which AdLoc.getLocation delivers the looked-up address.
 */
package com.galvavo.camera.ad.model;

import android.location.Address;

public interface AMapLocationListener {
    /**
     * @param aMapLocation 当前位置，无权限或无法定位时为null
     */
    void onLocationChanged(Address aMapLocation);
}

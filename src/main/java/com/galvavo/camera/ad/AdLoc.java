/*
 * Resolves the device's address for a listener. It takes a cached last known location,
 * reverse-geocodes it off the main thread with Geocoder, and delivers either the address or null
 * on the main thread.
 */
package com.galvavo.camera.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.galvavo.camera.ad.model.AMapLocationListener;

import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 定位：取设备最后已知位置并反查地址。监听器总会在主线程被回调一次，无权限或无位置时参数为null。
 */
public class AdLoc {

    public static void getLocation(Activity activity, AMapLocationListener listener) {
        Location location = lastKnownLocation(activity);
        if (location == null) {
            // Posting through the main-thread scheduler makes this path asynchronous and keeps it
            // on the same thread as the success path.
            AndroidSchedulers.mainThread().scheduleDirect(() -> listener.onLocationChanged(null));
            return;
        }
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        // Any error in the lookup, such as an IOException from the geocoder, reaches the error
        // handler, which still calls the listener once with null.
        Observable.fromCallable(() -> {
                    // This asks for at most one result.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        return addresses.get(0);
                    }
                    // 反查不到地址时只带经纬度
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(location.getLatitude());
                    address.setLongitude(location.getLongitude());
                    return address;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onLocationChanged, throwable -> listener.onLocationChanged(null));
    }

    private static Location lastKnownLocation(Activity activity) {
        // Only the coarse permission is checked, and without it no location is read.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        // getProviders(true) yields only enabled providers, and the first one holding a cached fix
        // wins, with no comparison of age or accuracy.
        for (String provider : manager.getProviders(true)) {
            // This is null when the provider has no cached fix, so the loop moves on to the next
            // provider.
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}

/*
 * Singleton that listens to every location provider and keeps one best fix. A new fix replaces the
 * held one only when its accuracy radius is smaller or the held one has expired, and each accepted
 * fix goes to the optional delegate. getCurrentLocation returns the held fix for five minutes
 * after it was accepted and null after that. start must run before any fix can arrive, and stop
 * unregisters the listener but keeps the held fix.
 */
package com.galvevik.sdk;

import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;
import java.util.List;

class LocationManager implements LocationListener {


    private LocationManager() {
    }

    private static LocationManager instance;

    static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null)
                    instance = new LocationManager();
            }
        }
        return instance;
    }

    private static final int EXPIRATION_TIME = 5 * 60 * 1000;

    private android.location.LocationManager manager;
    private Location mLocation;
    /**
     * Starts at the epoch, so getCurrentLocation returns null until the first fix is accepted.
     */
    private Date mLocationUpdated = new Date(0);

    /**
     * Ignores null fixes, and tells the delegate only about accepted fixes, after mLocation and
     * its timestamp are updated.
     */
    public void onLocationChanged(android.location.Location location) {
        if (location != null) {
            if (mLocation != null) {
                // Once a fix is held, only a strictly smaller accuracy radius replaces it, until it
                // expires. A newer fix with equal or larger radius is ignored before that.
                if (location.getAccuracy() < mLocation.getAccuracy() || getCurrentLocation() == null) {
                    mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null)
                        mLocationChangedListener.onLocationChanged(mLocation);
                }
            } else {
                mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null)
                    mLocationChangedListener.onLocationChanged(mLocation);
            }
        }
    }

    /**
     * Provider state changes are not tracked here; only fixes are used.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private LocationChangedListener mLocationChangedListener;
    interface LocationChangedListener{
    	void onLocationChanged(Location location);
    }
    
    public void setLocationDelegate(LocationChangedListener locationChangedListener)
    {
    	// Only one delegate is kept: a new one replaces the old, and null stops notification.
    	this.mLocationChangedListener = locationChangedListener;
    }

    public void start(Context applicationContext) {
        manager = (android.location.LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (String provider : providers) {
            // A minimum time and distance of zero ask each provider for updates as often as it
            // produces them, delivered on the calling thread's Looper.
            manager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    /**
     * Does nothing before start, and keeps the held fix, so getCurrentLocation can still return it
     * until it expires.
     */
    public void stop() {
        if (manager != null)
            manager.removeUpdates(this);
    }

    public Location getCurrentLocation() {
        Date now = new Date();
        // Stale 300000 ms after the last accepted fix, until the next fix of any accuracy arrives.
        if (mLocationUpdated.getTime() + EXPIRATION_TIME < now.getTime()) {
            return null;
        }
        return mLocation;
    }

    /**
     * The delegate receives the held instance itself, so a delegate that calls these setters
     * changes what getCurrentLocation returns.
     */
    static class Location {
        private double Latitude;
        private double Longitude;
        private double Accuracy;

        public void setLatitude(double latitude) {
            Latitude = latitude;
        }

        public double getLatitude() {
            return Latitude;
        }

        public void setLongitude(double longitude) {
            Longitude = longitude;
        }

        public double getLongitude() {
            return Longitude;
        }

        public void setAccuracy(double accuracy) {
            Accuracy = accuracy;
        }

        public double getAccuracy() {
            return Accuracy;
        }

        public Location(double latitude, double longitude, double accuracy) {
            this.Latitude = latitude;
            this.Longitude = longitude;
            this.Accuracy = accuracy;
        }
    }

}

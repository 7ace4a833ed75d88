/*
 * Keeps the app's current navigation location, a path plus a Bundle of parameters, in a
 * process-wide singleton; it is null until first set.
 */
package com.quarolin.buyer.service;

import android.content.Context;
import android.os.Bundle;

public class LocationService {

    private static LocationService instance;
    private Context context;
    private Location currentLocation;

    private LocationService(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static LocationService create(Context context) {
        if ( instance == null)
            instance = new LocationService(context);

        return instance;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setCurrentLocation(String path, Bundle params) {
        this.currentLocation = new Location(path, params);
    }

    public Location getCurrentLocation() {
        return this.currentLocation;
    }

    /**
     * Pairs a location path with its parameter Bundle, both stored as given.
     */
    public static class Location {
        private Bundle locationParams;
        private String locationPath;

        public Location(String locationPath, Bundle params) {
            this.locationPath = locationPath;
            this.locationParams = params;
        }

        public Bundle getParams() {
            return this.locationParams;
        }

        public String getPath() {
            return this.locationPath;
        }
    }

}

/*
 * Wraps the Android LocationManager to obtain the device position, either once through locateOnce
 * or repeatedly through startUpdatingLocation, both reporting to the shared locationListener. Each
 * new fix replaces lastLocation, is stored in preferences as float latitude and longitude, and
 * then notifies the optional LocationUpdateListener. getLastKnownLocation and
 * calculateDistanceFromHere fall back to those preferences and then to the Taipei default
 * constants, so they return coordinates even before any fix arrives. calculateDistance applies the
 * haversine formula and returns whole meters.
 */
package com.lorvitec.core.tool;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.lorvitec.core.Helper;
import com.lorvitec.dialog.DialogHelper;

@SuppressWarnings("MissingPermission")
public final class LocationHelper {

    public interface LocationUpdateListener {
        void onUpdateLocation();
    }

    ////////////////////////////////////////////////
    //  STATIC VARIABLE
    ////////////////////////////////////////////////

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000; // 1000 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5; // 5 minutes



    /**
     * Preference keys under which saveLocation stores, and the lookups read back, the latest
     * coordinates.
     */
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

    // Taipei
    public static final float DEFAULT_LAT = 25.047922f;
    public static final float DEFAULT_LONG = 121.51708f;

    ////////////////////////////////////////////////
    //  FIELDS
    ////////////////////////////////////////////////

    protected LocationManager locationManager;
    private Context context;

    /**
     * Seeded from the network provider's cached fix in the constructor, which may be null;
     * replaced on every update.
     */
    Location lastLocation;

    /**
     * Static, so the last provider check is shared across all LocationHelper instances.
     */
    static boolean gps_enabled = false;
    static boolean network_enabled = false;

    ////////////////////////////////////////////////
    //  LIFECYCLE
    ////////////////////////////////////////////////

    public LocationHelper(Context context){
        // Holding the application context keeps the helper from referencing a short-lived caller
        // context such as an Activity.
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private LocationUpdateListener listener;
    public void setListener(LocationUpdateListener l) {
        this.listener = l;
    }

    public void locateOnce() {
        locateOnce(null);
    }

    /**
     * Prefers GPS with fine accuracy; only when GPS is off does it check the network provider with
     * coarse accuracy. With both off no request is made and the listener is never called. A null
     * argument keeps any listener set earlier.
     */
    public synchronized void locateOnce(LocationUpdateListener l) {
        if (isAllowLocate()) {

            if(l != null) {
                setListener(l);
            }

            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gps_enabled) {
                // Use HIGH accuracy
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // With a null looper the single result is delivered on the calling thread's
                // looper.
                locationManager.requestSingleUpdate(criteria, locationListener, null);
            } else {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Use NETWORK accuracy
                if (network_enabled) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    locationManager.requestSingleUpdate(criteria, locationListener, null);
                }
            }
        }
    }

    ////////////////////////////////////////////////
    //  Location Method
    ////////////////////////////////////////////////

    public void startUpdatingLocation() {

        // Uses the network provider only, with the 5-minute and 1000 m minimums above; exceptions
        // are logged and otherwise ignored.
        if (isAllowLocate()) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationListener);

            } catch (Exception e) {
                Helper.logE("GET LOCATION EXCEPTION: " + e.toString());
            }

        }
    }

    public void stopUpdatingLocation() {
        // stop listen location service
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Afterwards the manager is null; stopUpdatingLocation stays callable because it checks for
     * null.
     */
    public void destory() {
        stopUpdatingLocation();
        locationManager = null;
    }

    /**
     * Currently always returns true, so the guards in locateOnce and startUpdatingLocation always
     * pass.
     */
    public boolean isAllowLocate() {
        return true;
    }

    public static boolean wasAllowLocate() {
        return true;
    }

    /**
     * The OK button opens the system location-source settings screen from the dialog's context.
     */
    public static void showAllowLocateDialog(Context context) {

        DialogHelper.showYesNoDialog(context,
                "gps_network_not_enabled",
                "open_location_settings",
                new DialogHelper.OnOkClickListener() {
                    @Override
                    public void didClickOk(Context context) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        context.startActivity(myIntent);
                    }
                });

    }

    /**
     * Coordinates are narrowed to float for storage, keeping about seven significant digits;
     * lastLocation must be non-null, which onLocationChanged ensures by setting it first.
     */
    private void saveLocation() {
        Helper.logD("save location");
        Helper.logD("at " + lastLocation.getLatitude() + " , " + lastLocation.getLongitude());
        Helper.setPreference(LATITUDE, (float) lastLocation.getLatitude());
        Helper.setPreference(LONGITUDE, (float) lastLocation.getLongitude());
    }

    public Location getLastKnownLocation(){
        if (lastLocation == null) {
            // The built Location has an empty provider name and is cached, so later calls return
            // it until a real fix replaces it.
            lastLocation = new Location("");
            lastLocation.setLatitude(Helper.getPreferenceFloat(LATITUDE, DEFAULT_LAT));
            lastLocation.setLongitude(Helper.getPreferenceFloat(LONGITUDE, DEFAULT_LONG));
        }
        return lastLocation;
    }

    /**
     * Measures from the stored preference coordinates, not from lastLocation, so it needs no
     * instance.
     */
    public static double calculateDistanceFromHere(double toLat, double toLong) {
        return calculateDistance(Helper.getPreferenceFloat(LATITUDE, DEFAULT_LAT),
                                 Helper.getPreferenceFloat(LONGITUDE, DEFAULT_LONG),
                                 toLat,
                                 toLong);
    }

    public static double calculateDistance(Location fromLocation, Location toLocation) {
        return calculateDistance(fromLocation.getLatitude(), fromLocation.getLongitude(),
                                 toLocation.getLatitude(), toLocation.getLongitude());
    }

    /**
     * Haversine distance on a sphere of radius 6367000 m: for one degree of longitude along the
     * equator, dLambda and c are both about 0.0174533 rad, giving 6367000 × 0.0174533 ≈ 111125 m.
     */
    public static double calculateDistance(double fromLat, double fromLong,
                                           double toLat, double toLong) {
        final double r = 6367000;                         // radius of Earth in meters
        final double d2r = 0.017453292519943295;          // degree-to-radian conversion factor

        final double dPhi    = (toLat - fromLat) * d2r;
        final double dLambda = (toLong - fromLong) * d2r;

        final double a = Math.pow(Math.sin(dPhi/2), 2) +
                            Math.cos(fromLat * d2r) *
                            Math.cos(toLat * d2r) *
                            Math.pow(Math.sin(dLambda/2),2);
        // The atan2 form of the central angle stays accurate for very close and for nearly
        // opposite points.
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return Math.round(r * c);        // round to nearest meter
    }

    /**
     * Shared by locateOnce and startUpdatingLocation, so removeUpdates in stopUpdatingLocation
     * also drops a pending single update.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            saveLocation();
            if (listener != null) {
                listener.onUpdateLocation();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

}

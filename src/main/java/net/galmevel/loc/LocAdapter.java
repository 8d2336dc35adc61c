/*
 * Supplies a device location by comparing the newest fix from its own network-provider listener
 * with the platform's last known network fix. The constructor registers a listener that stores
 * each fix and unregisters itself after the fourth one. stopUpdates removes the listener earlier
 * while it is still registered. getLocation hands both fixes to pickBetterLocation, which prefers
 * a much newer fix, then one that reports accuracy, then the more accurate or newer one.
 */
package net.galmevel.loc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import net.galmevel.AbstractLocAdapter;

public class LocAdapter extends AbstractLocAdapter {
    Context mContext;
    /**
     * Counts fixes delivered to the listener, so that it can stop itself once this passes 3.
     */
    int mUpdateCount;
    LocationListener mLocationListener;
    /**
     * Cleared by the listener when it unregisters itself, so stopUpdates then skips the removal.
     */
    boolean mIsActive;
    /**
     * Holds the listener's most recent fix, or null until the first update arrives.
     */
    Location mUpdatedLocation;

    public LocAdapter(Context context) {
        super(context);
        mContext = context;
        mUpdateCount = 0;
        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mUpdatedLocation = location;
                mUpdateCount++;
                // On the fourth update the count reaches 4, so at most four fixes are stored.
                if (mUpdateCount > 3) {
                    mLocationManager.removeUpdates(mLocationListener);
                    mIsActive = false;
                }
            }

            @Override
            public void onProviderDisabled(String provider){}

            @Override
            public void onProviderEnabled(String provider){}

            @Override
            public void onStatusChanged(String provider,int status,Bundle extras){}
        };
        try {
            // Zero time and zero distance ask for every update the provider sends, and a failed
            // request is only logged.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, // 0 seconds. Just send location update ASAP.
                    0, // 0 meters. We want updates even if haven't moved.
                    mLocationListener);
        }
        catch (IllegalArgumentException e) {
            Log.e("GalmeVel", "Location request: " + e.toString());
        }
        catch (Throwable e) {
            Log.e("GalmeVel", "Location request: " + e.toString());
        }
        mIsActive = true;
    }

    @Override
    public void stopUpdates() {
        if (mIsActive) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public Location getLocation() {
        // The last known fix goes in as loc1 and the listener's fix as loc2, so a full tie below
        // returns the listener's fix.
        return pickBetterLocation(
                mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
                mUpdatedLocation);
    }

    /**
     * pickBetterLocation returns the best available location from the passed location estimates.
     *
     * @param loc1  the first location found
     * @param loc2  the second location found
     *
     * @return location the best available location to return to the request
     */
    protected Location pickBetterLocation(Location loc1, Location loc2) {
        if ((loc1 == null) && (loc2 == null)) {
            return null;
        }
        if ((loc1 == null) && (loc2 != null)) {
            return loc2;
        }
        if ((loc1 != null) && (loc2 == null)) {
            return loc1;
        }
        // Both fixes are non-null here, and times are in milliseconds. For example, 900000 minus
        // 200000 gives 700000, which is more than ten minutes, so loc1 wins without any accuracy
        // check.
        long timeDiff = loc1.getTime() - loc2.getTime();
        // ten minutes
        boolean isSignificantlyNewer = timeDiff > 600000L;
        boolean isSignificantlyOlder = timeDiff < -600000L;
        boolean isNewer = timeDiff > 0;

        if (isSignificantlyNewer) {
            return loc1;
        }
        else if (isSignificantlyOlder) {
            return loc2;
        }
        if (loc1.hasAccuracy() && !loc2.hasAccuracy()) {
            return loc1;
        }
        if (!loc1.hasAccuracy() && loc2.hasAccuracy()) {
            return loc2;
        }

        // at this point things are more or less equal
        int accuracyDiff = (int) (loc1.getAccuracy() - loc2.getAccuracy());
        boolean isLessAccurate = accuracyDiff > 0;
        boolean isMoreAccurate = accuracyDiff < 0;
        // threshold of 200 meters
        boolean isSignificantlyLessAccurate = accuracyDiff > 200;
        boolean isFromSameProvider = loc1.getProvider().equals(loc2.getProvider());

        if (isMoreAccurate) {
            return loc1;
        }
        else if (isNewer && !isLessAccurate) {
            return loc1;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return loc1;
        }
        return loc2;
    }
}

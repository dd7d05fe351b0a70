// Last known location of the phone for metrics, read once from LocationManager when created.
// Latitude and longitude are 0 when there is no fix or no location permission.
package tv.belsario.metrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import tv.belsario.utils.Logger;

public class GeoProvider {

    private static final String LOG_TAG = GeoProvider.class.getSimpleName();

    private double mLatitude = 0;
    private double mLongitude = 0;

    public GeoProvider(@NonNull Context context) {
        Location location = getLastKnownLocation(context);
        if (null != location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * The most recent fix of all providers the app may read; never asks for a new fix.
     */
    private static Location getLastKnownLocation(Context context) {
        boolean hasPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return null;
        }

        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (null != location && (null == best || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Logger.w(LOG_TAG, "No access to location: " + e.getLocalizedMessage());
        }
        return best;
    }
}

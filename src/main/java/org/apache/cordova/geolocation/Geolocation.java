/*
 * Answers JavaScript calls about location permission, whether location services are on, and a
 * one-shot current location. execute dispatches on the action string and stores its callback
 * context in a shared field. That field receives every later asynchronous reply: the location
 * callbacks, the dialog-driven permission request and onRequestPermissionResult. Permission status
 * comes from whether coarse location is granted and from the Android version. A location comes
 * from Google Play services' fused provider when it is available, trying the last known fix before
 * a single fresh update; otherwise it comes from a LocationManager single update. pluginInitialize
 * must run before execute, since it sets the context and LocationManager that the other methods
 * read.
 */
package org.apache.cordova.geolocation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ixroto.omni.mobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geolocation extends CordovaPlugin {
    /**
     * Callback of the most recent execute call; each reply is sent to whatever this holds when the
     * reply is produced, so a newer call replaces the target of any reply still pending.
     */
    private CallbackContext callbackContext;
    private static final String TAG = "GeolocationPlugin";
    /**
     * Values sent to JavaScript in the "code" field of each JSON reply; they come from the
     * explicit numbers, not the ordinal, so reordering constants keeps them stable while changing
     * a number changes what callers receive.
     */
    protected enum LocationStatus {
        PERMISSIONDENIED(1),
        PERMISSIONGRANTED(2),
        PERMISSIONFOREGROUNDONLY(3),
        LOCATIONDISABLED(6),
        LOCATIONENABLED(7),
        LOCATIONFETCHED(8);

        private int code;
        LocationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private Context appContext;
    /**
     * Only foreground permissions are requested here, both by the rationale dialog and by
     * requestPermissions; no background location permission is ever asked for.
     */
    private String[] foregroundPermission = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private LocationManager locationManager;

    /**
     * Cordova calls this before any execute, so appContext and locationManager are set before the
     * action handlers use them.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        appContext = cordova.getActivity().getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Any status other than SUCCESS (missing, outdated or disabled services) sends
     * getCurrentLocation down the LocationManager path instead of the fused provider.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return (status == ConnectionResult.SUCCESS);
    }

    /**
     * Returns false only for getPermission with location services off; every other path returns
     * true, including an action no branch matches.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        LOG.d(TAG, "We are entering execute, action is "+action);
        // Stored before dispatch so that replies produced later by listeners or by
        // onRequestPermissionResult go to this call's callback.
        this.callbackContext = callbackContext;

        // Unlike getPermissionStatus, this replies with a plain string for granted or
        // foreground-only, and with ERROR status when location is off.
        if(action.equals("getPermission")) {
            if(!isLocationEnabled()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", LocationStatus.LOCATIONDISABLED.getCode());
                jsonObject.put("message", "Location services are disabled.");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
                return false;
            }

            LocationStatus status = getLocationPermissionStatus();
            if(status == LocationStatus.PERMISSIONGRANTED) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "PERMISSION_GRANTED");
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }

            if(status == LocationStatus.PERMISSIONFOREGROUNDONLY) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "PERMISSION_FOREGROUND_ONLY");
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }

            // No result is sent here; the reply comes from onRequestPermissionResult once the user
            // taps OK and answers the system prompt, and the dialog cannot be cancelled.
            showPermissionRationaleDialog(cordova.getActivity(), foregroundPermission);
            return true;
        }

        // After this switch, control falls through to the later checks, none of which match this
        // action, and reaches the final return true.
        if(action.equals("requestPermission")) {
            LocationStatus status = getLocationPermissionStatus();
            switch (status) {
                case PERMISSIONDENIED:
                    showPermissionRationaleDialog(cordova.getActivity(), foregroundPermission);
                    break;
                default: {
                    Log.d(TAG, "execute: permission has requested before, getting the status");
                    // Re-enters execute so the caller gets the same JSON shape as
                    // getPermissionStatus; the nested call sends the reply and its return value is
                    // discarded.
                    execute("getPermissionStatus", args, callbackContext);
                }
            }
        }

        // Every branch replies OK with {code, message}. For example, on API 30 with coarse
        // location granted, getLocationPermissionStatus gives PERMISSIONFOREGROUNDONLY, so the
        // reply is {code: 3, message: "PERMISSION_FOREGROUND_ONLY"}.
        if(action.equals("getPermissionStatus")) {
            JSONObject jsonObject = new JSONObject();
            LocationStatus status = getLocationPermissionStatus();
            switch (status) {
                case PERMISSIONGRANTED: {
                    jsonObject.put("code", LocationStatus.PERMISSIONGRANTED.getCode());
                    jsonObject.put("message", "PERMISSION_GRANTED");
                    break;
                }

                case PERMISSIONFOREGROUNDONLY: {
                    jsonObject.put("code", LocationStatus.PERMISSIONFOREGROUNDONLY.getCode());
                    jsonObject.put("message", "PERMISSION_FOREGROUND_ONLY");
                    break;
                }

                default: {
                    jsonObject.put("code", LocationStatus.PERMISSIONDENIED.getCode());
                    jsonObject.put("message", "PERMISSION_DENIED");
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                    callbackContext.sendPluginResult(pluginResult);
                    return true;
                }
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        // Both outcomes are sent with OK status, so callers tell them apart by code 6 or 7, not by
        // the error callback.
        if(action.equals("getLocationServicesStatus")) {
            if(!isLocationEnabled()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", LocationStatus.LOCATIONDISABLED.getCode());
                jsonObject.put("message", "LOCATIONDISABLED");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", LocationStatus.LOCATIONENABLED.getCode());
            jsonObject.put("message", "LOCATIONENABLED");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        // When location is on, the reply is sent later from a location callback or a permission
        // check, not within this call.
        if(action.equals("getCurrentLocation")) {
            if(!isLocationEnabled()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", LocationStatus.LOCATIONDISABLED.getCode());
                jsonObject.put("message", "LOCATIONDISABLED");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
            }
            else {
                if(isGooglePlayServicesAvailable(appContext)) {
                    getCurrentLocationGMS();
                } else {
                    getCurrentLocation();
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Needs either fine or coarse permission; without both, it replies code 1 without contacting
     * the provider. A cached fix is answered at once; a null fix or a failed task falls back to
     * requesting a fresh update.
     */
    private void getCurrentLocationGMS() throws JSONException {
        if(ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(appContext);
            // Task listeners added without an executor run on the main thread, so
            // requestLocationUpdate is called from that thread.
            locationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                if(location != null) {
                    returnLocationToClient(location);
                } else {
                    // No cached location available, ask for a fresh one
                    requestLocationUpdate();
                }
            }).addOnFailureListener(e -> requestLocationUpdate());
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", LocationStatus.PERMISSIONDENIED.getCode());
            jsonObject.put("message", "PERMISSION_DENIED");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Asks the fused provider for exactly one fix at balanced power, with a 100 ms interval.
     * Results are delivered on Looper.myLooper(), which is the looper of the calling thread.
     */
    private void requestLocationUpdate() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(100);
        // Limiting the request to a single update ends it after the first fix, so the callback is
        // never removed explicitly.
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        Log.d(TAG, "getCurrentLocationGMS: requesting location update");
        LocationCallback locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "onLocationResult: location fetched: "+locationResult.getLastLocation());
                // LocationResult may batch several fixes; the most recent one is sent.
                returnLocationToClient(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Availability changes are only logged; a report that location is unavailable
                // sends nothing to JavaScript.
                Log.d(TAG, "onLocationAvailability: "+locationAvailability.isLocationAvailable());
            }
        };

        // requestLocationUpdates requires a granted location permission, so the check is repeated
        // before the call.
        if(ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationProvider = LocationServices.getFusedLocationProviderClient(appContext);
            fusedLocationProvider.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Fallback when Play services are unavailable: one update from the network provider if it is
     * on, otherwise from GPS, otherwise a code 6 reply.
     */
    private void getCurrentLocation() throws JSONException {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged: fetched location is "+location);
                returnLocationToClient(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "onStatusChanged: "+status+" provider: "+provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "onProviderEnabled: "+provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "onProviderDisabled: "+provider);
            }
        };

        // Provider state is read again here rather than relying on the earlier isLocationEnabled
        // check, and the else branch covers both providers being off by now.
        boolean isNetworkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        try {
            if(isNetworkLocationEnabled) {
                // A null looper makes the listener's callbacks run on the calling thread's looper.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            } else if(isGpsLocationEnabled){
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", LocationStatus.LOCATIONDISABLED.getCode());
                jsonObject.put("message", "LOCATIONDISABLED");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
            }
        }

        catch (SecurityException | IllegalArgumentException e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", LocationStatus.PERMISSIONDENIED.getCode());
            jsonObject.put("message", "PERMISSION_DENIED");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            callbackContext.sendPluginResult(pluginResult);
            Log.e(TAG, "Exception occurred while fetching the location: "+e);
        }
    }

    /**
     * Sends {code: 8, message: {latitude, longitude, altitude, accuracy, speed, timestamp,
     * provider}}. The timestamp is Location.getTime(), in milliseconds since the epoch. If a put
     * throws, the object built so far is still sent, so fields after the failing one are missing.
     */
    private void returnLocationToClient(Location location) {
        JSONObject jsonObject = new JSONObject();
        JSONObject locationObject = new JSONObject();
        try {
            locationObject.put("latitude", location.getLatitude());
            locationObject.put("longitude", location.getLongitude());
            locationObject.put("altitude", location.getAltitude());
            locationObject.put("accuracy", location.getAccuracy());
            locationObject.put("speed", location.getSpeed());
            locationObject.put("timestamp", location.getTime());
            locationObject.put("provider", location.getProvider());
            jsonObject.put("code", LocationStatus.LOCATIONFETCHED.getCode());
            jsonObject.put("message", locationObject);
        } catch (JSONException jsonException) {
            Log.e(TAG, "onLocationChanged: Exception occurred while sending plugin result: ", jsonException);
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * The outcome is read back through PermissionHelper using the same rule as
     * getLocationPermissionStatus; requestCode and grantResults are not consulted.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permission, int[] grantResults) throws JSONException {
        // Null when no execute call has happened yet, in which case the result produces no reply.
        if(callbackContext != null) {
            LocationStatus status;
            if(PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Below API 29 (Q), a coarse grant counts as full permission; from Q onward it
                // counts as foreground only, because only foreground permissions are requested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    status = LocationStatus.PERMISSIONGRANTED;
                } else {
                    status = LocationStatus.PERMISSIONFOREGROUNDONLY;
                }
            } else {
                status = LocationStatus.PERMISSIONDENIED;
            }

            if(status == LocationStatus.PERMISSIONDENIED) {
                LOG.d(TAG, "Permission Denied!");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", LocationStatus.PERMISSIONDENIED.getCode());
                jsonObject.put("message", "PERMISSION_DENIED");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
                return;
            }

            JSONObject jsonObject = new JSONObject();
            if(status == LocationStatus.PERMISSIONGRANTED) {
                LOG.d(TAG, "Foreground and Background Permissions Allowed!");
                jsonObject.put("code", LocationStatus.PERMISSIONGRANTED.getCode());
                jsonObject.put("message", "PERMISSION_GRANTED");
            } else {
                LOG.d(TAG, "Only Foreground Permission Allowed!");
                jsonObject.put("code", LocationStatus.PERMISSIONFOREGROUNDONLY.getCode());
                jsonObject.put("message", "PERMISSION_FOREGROUND_ONLY");
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Returns only PERMISSIONDENIED, PERMISSIONGRANTED or PERMISSIONFOREGROUNDONLY, based solely
     * on the coarse location permission and the SDK level.
     */
    public LocationStatus getLocationPermissionStatus() {
        LocationStatus status;
        if(PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                status = LocationStatus.PERMISSIONGRANTED;
            } else {
                status = LocationStatus.PERMISSIONFOREGROUNDONLY;
            }
        } else {
            status = LocationStatus.PERMISSIONDENIED;
        }
        Log.d(TAG, "getLocationPermissionStatus: "+status.toString());
        return status;
    }

    /**
     * True if either GPS or network location is on; false when locationManager is null, which is
     * the case before pluginInitialize has run.
     */
    private boolean isLocationEnabled() {
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Dialogs must be shown on the UI thread, and execute may run on another thread, hence
     * runOnUiThread. The OK button requests the given permissions with request code 0, and the
     * result arrives in onRequestPermissionResult.
     */
    private void showPermissionRationaleDialog(Activity activity, String[] permissions) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher_round)
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.message_location_permission)
                .setPositiveButton(R.string.text_ok_button, (dialog, which) -> PermissionHelper.requestPermissions(this, 0, permissions))
                .create()
                .show());
    }

    /**
     * Cordova hook for requesting this plugin's permissions; it uses the caller's request code and
     * the same foreground permission list as the dialog.
     */
    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, foregroundPermission);
    }
}

/*
 * A Cordova plugin that lets JavaScript switch the Android audio output route (speaker, earpiece
 * or Bluetooth SCO) and the audio mode and focus, and report audio focus interruptions back
 * through a callback that stays open. execute hands each action to the Cordova thread pool. From
 * there setAudioMode either changes the route, or changes the mode through a listener-based path
 * below API 26 or an AudioFocusRequest path from API 26 on. Three fields carry state between
 * calls: the focus request the next mode change abandons, the callback that registration stores,
 * and the listener's last classified focus change. Interruption events reach JavaScript only after
 * registerInterruptionEvents has stored a callback.
 */
package com.valralor.audiotoggle;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggle the audio output route between phone Earpiece and phone Speaker
 */
public class AudioTogglePlugin extends CordovaPlugin {

    /**
     * Action names JavaScript passes to execute; any other action is rejected with error code 0.
     */
    final private static String ACTION_SET_AUDIO_MODE = "setAudioMode";
    final private static String ACTION_REGISTER_INTERRUPTION_EVENTS = "registerInterruptionEvents";
    final private static String ACTION_UNREGISTER_INTERRUPTION_EVENTS = "unregisterInterruptionEvents";
    private static String TAG = "AudioTogglePlugin";
    // Audio Mode Types
    final private static String MODE_TYPE_EARPIECE = "earpiece";
    /**
     * Mode strings that setAudioMode does not treat as routes are handed to setAudioModeLegacy or
     * setAudioModeNew, which reject unknown ones with code 1.
     */
    final private static String MODE_TYPE_RINGTONE = "ringtone";
    final private static String MODE_TYPE_CALL = "incall";
    final private static String MODE_TYPE_NORMAL = "normal";
    final private static String MODE_TYPE_TRANSIENT_MUSIC = "transientmusic";
    final private static String MODE_TYPE_DUCK_OTHERS = "duckothers";

    /**
     * Together with earpiece and speaker, this is one of the three strings setAudioMode sends to
     * setAudioRoute instead of the mode setters.
     */
    private final static String MODE_TYPE_BTSCO = "btsco";

    // Speaker Sub types
    final private static String MODE_TYPE_SPEAKER = "speaker";
    /**
     * Starts as interruptionInvalid, so a first AUDIOFOCUS_GAIN is reported as a resume; the
     * listener overwrites it after every focus change.
     */
    private String oldFocusChangeState = "interruptionInvalid";
    /**
     * Set only by setAudioModeNew and kept between calls; while it is non-null the next mode
     * change abandons it before doing anything else.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Open callback for interruption events; sendEvent discards events while it is null.
     */
    private CallbackContext interruptCallbackContext;

    /**
     * Looked up from the WebView's context on every call rather than stored in a field.
     */
    private AudioManager getAudioManagerInstance() {
        return (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The callback is not resolved here so it can carry later events; registering again replaces
     * the earlier callback.
     */
    private void registerInterruptionEvents(CallbackContext callbackContext) {
        interruptCallbackContext = callbackContext;
        Log.i(TAG, "registerInterruptionEvents: " + callbackContext.getCallbackId());
    }

    /**
     * Only the unregister call's own callback is resolved; the stored event callback is dropped
     * without a final result.
     */
    private void unregisterInterruptionEvents(CallbackContext callbackContext) {
        Log.i(TAG, "unregisterInterruptionEvents: " + (interruptCallbackContext != null ? interruptCallbackContext.getCallbackId() : null));
        interruptCallbackContext = null;
        callbackContext.success();
    }

    /**
     * Returns true for the three known actions once their work is queued, and their results arrive
     * later through callbackContext; an unknown action fails at once and returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.i(TAG,"execute: action:"+action+" | args: "+args.toString());
        if (action.equals(ACTION_SET_AUDIO_MODE)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    // Only the first argument is read; if it is absent or not a string, getString
                    // throws and only a log entry is written.
                    setAudioMode(args.getString(0), callbackContext);
                } catch (JSONException e) {
                    LOG.e(TAG, "setAudioMode JSONException!", e);
                }
            });
            return true;

        } else if (action.equals(ACTION_REGISTER_INTERRUPTION_EVENTS)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    registerInterruptionEvents(callbackContext);
                }
            });
            return true;
        } else if (action.equals(ACTION_UNREGISTER_INTERRUPTION_EVENTS)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    unregisterInterruptionEvents(callbackContext);
                }
            });
            return true;

        } else {
            LOG.e(TAG, action + "is invalid Action!");
            callbackContext.error(createErrorObject(0, action + " is invalid action"));
            return false;
        }
    }

    /**
     * synchronized makes mode changes from pool threads run one at a time, so audioFocusRequest is
     * not abandoned and replaced concurrently. The split at API 26 follows the availability of
     * AudioFocusRequest.
     */
    private synchronized void setAudioMode(String type, CallbackContext callbackContext) {
        if (type.equals(MODE_TYPE_EARPIECE) || type.equals(MODE_TYPE_SPEAKER) || type.equals(MODE_TYPE_BTSCO)){
            setAudioRoute(type, callbackContext);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setAudioModeLegacy(type, callbackContext);
            } else {
                setAudioModeNew(type, callbackContext);
            }
        }
    }

    /**
     * Route changes leave audio focus and mode alone and always report success; setAudioMode lets
     * only the three route strings through to here.
     */
    private void setAudioRoute(String type, CallbackContext callbackContext) {
        AudioManager audioManager = getAudioManagerInstance();

        Log.i(TAG, "setAudioRoute: before change, values are isSpeakerphoneOn: "+audioManager.isSpeakerphoneOn()+" | isBluetoothScoOn:"+audioManager.isBluetoothScoOn());

        LOG.i(TAG, "setAudioRoute: Trying to set Audio Route to " + type);

        switch (type) {
            case MODE_TYPE_BTSCO:
                // The SCO flag is set before the SCO link is started; the speakerphone setting is
                // left as it was.
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                break;

            case MODE_TYPE_SPEAKER:
                audioManager.setSpeakerphoneOn(true);
                // SCO is stopped only when it is reported on, but the flag is cleared in both
                // cases.
                if(audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                }
                audioManager.setBluetoothScoOn(false);
                break;

            case MODE_TYPE_EARPIECE:
                audioManager.setSpeakerphoneOn(false);
                if(audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                }
                audioManager.setBluetoothScoOn(false);
                break;

            default:
                break;
        }

        // Speaker gives "Speaker", btsco gives "Bluetooth", anything else "Earpiece"; the message
        // reports the attempt, not a checked route.
        String logMsg = String.format("Attempting to route to %s", type.equals(MODE_TYPE_SPEAKER) ? "Speaker" : type.equals(MODE_TYPE_BTSCO) ? "Bluetooth" : "Earpiece");
        Log.i(TAG, "setAudioRoute: "+logMsg);
        callbackContext.success(logMsg);
    }


    /**
     * Below API 26 focus is requested and released through the shared listener rather than a
     * stored request object.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void setAudioModeLegacy( String audioModeString , CallbackContext callbackContext) {
        LOG.w(TAG, "setAudioModeLegacy: Trying to set Audio Mode to "+audioModeString);

        AudioManager audioManager = getAudioManagerInstance();
        int audioManagerFocusType,streamType = 0;
        // Only incall and ringtone change this value, so transientmusic, duckothers and normal all
        // set MODE_NORMAL.
        int audioMode = AudioManager.MODE_NORMAL;
        String logMsg = "";
        switch ( audioModeString ) {
            case MODE_TYPE_CALL :
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN;
                streamType = AudioManager.STREAM_VOICE_CALL;
                audioMode = AudioManager.MODE_IN_COMMUNICATION;
                break;
            case MODE_TYPE_RINGTONE:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                streamType = AudioManager.STREAM_RING;
                audioMode = AudioManager.MODE_RINGTONE;
                break;
            case MODE_TYPE_TRANSIENT_MUSIC:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case MODE_TYPE_DUCK_OTHERS:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;
            // The focus type chosen for normal is not used, because the normal branch below
            // releases focus instead of requesting it.
            case MODE_TYPE_NORMAL:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                // Default stream type for the system
                streamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
                break;
            default:
                LOG.w(TAG, audioModeString +" is not supported!");
                // Unsupported modes return before the volume stream or mode is touched.
                callbackContext.error(createErrorObject(1, audioModeString + " is not supported!"));
                return;
        }
        // The volume stream and mode are applied before focus is released or requested, so they
        // stay changed even when that focus call fails.
        if ( audioModeString.equals(MODE_TYPE_NORMAL) ){
            cordova.getActivity().setVolumeControlStream(streamType);
            audioManager.setMode(audioMode);

            // Error code 3 means focus could not be released, and code 2 below means it could not
            // be obtained.
            if( audioManager.abandonAudioFocus(audioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.i(TAG,"setAudioModeLegacy: " + "Failed to release audio focus.");
                callbackContext.error(createErrorObject(3, "Failed to release audio focus."));
                return;
            }
            logMsg = "Audio focus released.";
            Log.i(TAG,"setAudioModeLegacy: " + "Audio focus released.");
        } else{
            cordova.getActivity().setVolumeControlStream(streamType);
            audioManager.setMode(audioMode);
            // For example, ringtone sets MODE_RINGTONE and then requests AUDIOFOCUS_GAIN_TRANSIENT
            // on STREAM_RING, with focus changes reported to the shared listener.
            if( audioManager.requestAudioFocus(audioFocusChangeListener,streamType, audioManagerFocusType) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.i(TAG,"setAudioModeLegacy: " + "Failed to activate audio session");
                callbackContext.error(createErrorObject(2, "Failed to activate audio session"));
                return;
            }
            logMsg = String.format("Requested mode(\"%s\") activated", audioModeString);
            Log.i(TAG,"setAudioModeLegacy: "+logMsg);
        }
        callbackContext.success(logMsg);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setAudioModeNew(String audioModeString , CallbackContext callbackContext) {
        LOG.w(TAG, "setAudioModeNew: Trying to set Audio Mode to "+audioModeString);

        AudioManager audioManager = getAudioManagerInstance();

        int audioManagerFocusType;
        boolean isDelayedFocusAccepted = false;
        AudioAttributes audioAttributes;
        int streamType = 0;
        int audioMode = AudioManager.MODE_NORMAL;
        int usageType, contentType;
        usageType = contentType = 0;
        String logMsg = "";

        switch ( audioModeString ) {
            case MODE_TYPE_CALL:
                // incall changes audio only on the listed devices when the WebView major version
                // is below 95; otherwise it reports success and leaves mode, stream and any held
                // focus unchanged.
                if (isExceptionalDevices() && checkWebViewVersion()) {
                    audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN;
                    usageType = AudioAttributes.USAGE_VOICE_COMMUNICATION;
                    contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                    streamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
                } else {
                    Log.i(TAG, "setAudioModeNew: The client is using WebRTC APIs to set the audio mode as in-call. So no need to set the audio mode as in-call.");
                    callbackContext.success();
                    return;
                }
                break;
            case MODE_TYPE_RINGTONE:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                usageType = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                streamType = AudioManager.STREAM_RING;
                audioMode = AudioManager.MODE_RINGTONE;
                break;
            case MODE_TYPE_TRANSIENT_MUSIC:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                usageType = AudioAttributes.USAGE_MEDIA;
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case MODE_TYPE_DUCK_OTHERS:
                audioManagerFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                usageType = AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT;
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                streamType = AudioManager.STREAM_NOTIFICATION;
                audioMode = AudioManager.MODE_RINGTONE;
                break;
            case MODE_TYPE_NORMAL:
                // No new request is built for normal, because the block guarded by the normal
                // check is skipped; normal only abandons the previous request and resets mode and
                // stream.
                audioManagerFocusType = AudioManager.AUDIOFOCUS_NONE;
                isDelayedFocusAccepted = true;
                streamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
                break;
            default:
                LOG.w(TAG, audioModeString +" is not supported!");
                callbackContext.error(createErrorObject(1, audioModeString + " is not supported!"));
                return;
        }
        // This default message remains only for normal when no request was held.
        logMsg = "Audio focus not requested - normal mode.";
        // The previous mode's focus is released before the new one is requested. If the release
        // fails, the method returns code 3 with audioFocusRequest still set and mode and stream
        // unchanged.
        if (audioFocusRequest != null) {
            if (audioManager.abandonAudioFocusRequest(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.i(TAG, "setAudioModeNew: " + "Failed to release audio focus.");
                callbackContext.error(createErrorObject(3, "Failed to release audio focus."));
                return;
            }
            logMsg = "Audio focus released.";
            Log.i(TAG, "setAudioModeNew: " + "Audio focus released.");
            // Cleared so that a later call, for example a second normal, does not abandon the same
            // request again.
            audioFocusRequest = null;
        }
        // For duckothers the mode becomes MODE_RINGTONE here, unlike the legacy path, which leaves
        // it at MODE_NORMAL.
        audioManager.setMode(audioMode);
        cordova.getActivity().setVolumeControlStream(streamType);

        if ( !audioModeString.equals(MODE_TYPE_NORMAL) ) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(usageType)
                    .setContentType(contentType)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(audioManagerFocusType)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(isDelayedFocusAccepted)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build();
            // Any result other than AUDIOFOCUS_REQUEST_FAILED, including a delayed grant, counts
            // as success. The new request is stored before the check, so even after a failure the
            // next call abandons it.
            int focusRequest = audioManager.requestAudioFocus(audioFocusRequest);

            if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.i(TAG,"setAudioModeNew: " + "Failed to activate audio session");
                callbackContext.error(createErrorObject(2, "Failed to activate audio session"));
                return;
            }
            logMsg = String.format("Requested mode(\"%s\") activated, audio focus gained", audioModeString);
            Log.i(TAG,"setAudioModeNew: "+logMsg);
        }

        Log.i(TAG, "setAudioModeNew: current audio mode is: " + audioManager.getMode());

        callbackContext.success(logMsg);
    }

    /**
     * The major version is the text before the first dot of versionName, parsed as an int and
     * compared with 95.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean checkWebViewVersion() {
        PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
        Log.d(TAG, "WebView version: " + packageInfo.versionName);
        int majorVersion = Integer.parseInt(packageInfo.versionName.substring(0, packageInfo.versionName.indexOf(".")));
        return majorVersion < 95;
    }

    /**
     * True for Samsung devices on API 29 or later, or for an exact, case-sensitive match of
     * Build.MODEL against the three model strings; the brand check ignores case.
     */
    private boolean isExceptionalDevices() {
        String[] models = { "LE2123", "LE2120", "LE2125"};
        String model = Build.MODEL;
        String brand = Build.BRAND;
        int sdk = Build.VERSION.SDK_INT;
        if (brand.equalsIgnoreCase("samsung") && sdk >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            for (String s : models) {
                if (s.equals(model)) return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the device declares the telephony feature.
     */
    private boolean isEarPieceAvailable() {
        return cordova.getActivity().getApplicationContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Builds the JSON sent with error callbacks, holding error_code and error_message; if a put
     * fails, the possibly incomplete object is still returned.
     */
    private JSONObject createErrorObject(int code, String message) {
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("error_code",code);
            errObj.put("error_message",message);
        } catch (JSONException e) {
            LOG.e(TAG, "Failed to create error details", e);
        }
        return errObj;
    }

    /**
     * Shared by both focus paths. It maps each focus change to an event name and compares it with
     * oldFocusChangeState to decide whether to notify JavaScript.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange ->
    {
        Log.i(TAG, "onAudioFocusChange: focusChange: " + focusChange);
        String typeOfChange = "interruptionInvalid";
        Log.i(TAG, "onAudioFocusChange: oldFocusChangeState: " + oldFocusChangeState);
        switch (focusChange) {
            // Below API 26 the volume is lowered one step by hand; on every API level a duck
            // counts as interruptionIgnore and sends no event.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    AudioManager audioManager = getAudioManagerInstance();
                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
                }
                typeOfChange = "interruptionIgnore";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                typeOfChange = "interruptionEndedShouldResume";
                // The volume is raised one step only when the previous change was a duck and the
                // API is below 26, which undoes the earlier lowering.
                if (oldFocusChangeState.equals("interruptionIgnore") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    AudioManager audioManager = getAudioManagerInstance();
                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Temporary and permanent losses are both reported as interruptionBegan.
            case AudioManager.AUDIOFOCUS_LOSS:
                typeOfChange = "interruptionBegan";
                break;
        }
        LOG.d(TAG, "onAudioFocusChange: " + " typeOfChange :: " + typeOfChange);
        // Only interruptionBegan and interruptionEndedShouldResume are sent, and a resume right
        // after a duck is held back. For example, LOSS sends began, GAIN sends resume, CAN_DUCK
        // sends nothing, and the following GAIN sends nothing either. Unrecognised codes send
        // nothing but still reset the stored state.
        if (!typeOfChange.equals("interruptionInvalid") &&
                !typeOfChange.equals("interruptionIgnore") &&
                (!typeOfChange.equals("interruptionEndedShouldResume") || !oldFocusChangeState.equals("interruptionIgnore"))) {
            Log.i(TAG, "onAudioFocusChange: sending event: " + typeOfChange);
            sendEvent(typeOfChange);
        }
        // Updated only after the send decision, so the check above always compares with the
        // previous change.
        oldFocusChangeState = typeOfChange;
    };


    private void sendEvent(String type) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, type);
        // keepCallback leaves the JavaScript callback open for further events; events raised while
        // nothing is registered are dropped.
        pluginResult.setKeepCallback(true);
        if(interruptCallbackContext != null) {
            interruptCallbackContext.sendPluginResult(pluginResult);
        }
    }
}

package com.ixroto.cordova.mediaDeviceManager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the audio and video input lists once per plugin instance and returns cached copies sorted
 * by groupId.
 */
public class MediaDeviceManager extends CordovaPlugin {

	private static final String TAG = "MediaDeviceManager";
	private static final String MEDIA_DEVICE_MANAGER_INITIALIZE = "mediaDeviceManagerInitialize";
	private static final String ACTION_GET_AUDIO_DEVICE_LIST = "getAudioDeviceList";
	private static final String ACTION_GET_VIDEO_DEVICE_LIST = "getVideoDeviceList";
	public static final String DEVICE_LIST_ID = "deviceID";
	public static final String DEVICE_LIST_LABEL = "label";
	public static final String DEVICE_LIST_KIND = "kind";
	public static final String DEVICE_LIST_GROUP_ID = "groupId";
	public static final String BUILTIN_MIC = "Built-in Microphone";
	public static final String WIRED_MIC = "Wired Microphone";
	public static final String BLUETOOTH_MIC = "Bluetooth Microphone";
	public static final String USB_MIC = "USB Microphone";
	public static final String UNKNOWN_MIC = "Unknown Microphone";
	public static final String FRONT_CAMERA = "Front Camera";
	public static final String BACK_CAMERA = "Back Camera";
	public static final String EXTERNAL_CAMERA = "External Camera";
	private JSONArray audioDeviceList = new JSONArray();
	private JSONArray videoDeviceList = new JSONArray();
	private boolean isPluginInitialized = false;
	private BroadcastReceiver audioDeviceReceiver;

	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		boolean status = false;

		try {

			if (MEDIA_DEVICE_MANAGER_INITIALIZE.equals(action)) {

				final Runnable mediaDeviceManagerInitializeWorker = new Runnable() {
					@Override
					public void run() {
						mediaDeviceManagerInitialize();
					}
				};
				// The work runs on Cordova's thread pool and execute returns true before it
				// finishes; this action never sends a result to JavaScript.
				cordova.getThreadPool().execute(
						mediaDeviceManagerInitializeWorker);
				status = true;

			} else if (ACTION_GET_AUDIO_DEVICE_LIST.equals(action)) {

				final Runnable getAudioDeviceListWorker = new Runnable() {
					@Override
					public void run() {
						// Each list request initializes first, so the list is filled even if
						// JavaScript never called initialize; later calls return at once because
						// of the flag.
						mediaDeviceManagerInitialize();
						getAudioDeviceList(callbackContext);
					}
				};
				cordova.getThreadPool().execute(getAudioDeviceListWorker);
				status = true;
			} else if (ACTION_GET_VIDEO_DEVICE_LIST.equals(action)) {

				final Runnable getVideoDeviceListWorker = new Runnable() {
					@Override
					public void run() {
						mediaDeviceManagerInitialize();
						getVideoDeviceList(callbackContext);
					}
				};
				cordova.getThreadPool().execute(getVideoDeviceListWorker);
				status = true;
			} else {
				status = false;
			}
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
		return status;
	}

	/**
	 * 
	 * initialize audio and video device list
	 */
	public synchronized void mediaDeviceManagerInitialize() {
		// After the first run the lists are never rebuilt, so devices connected later do not
		// appear in them.
		if (isPluginInitialized) {
			/*
			 * MediaDeviceManager is already initialized. Skip re-initialization
			 * again
			 */
			return;
		}

		// Get audio devices list
		AudioManager audioManager = (AudioManager) cordova.getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		// Only inputs of these four types are listed; other input types are skipped.
		AudioDeviceInfo audioDeviceInfos[] = audioManager
				.getDevices(AudioManager.GET_DEVICES_INPUTS);
		for (AudioDeviceInfo adi : audioDeviceInfos) {
			int audioCategory = adi.getType();

			if ((audioCategory == AudioDeviceInfo.TYPE_BUILTIN_MIC)
					|| (audioCategory == AudioDeviceInfo.TYPE_USB_DEVICE)
					|| (audioCategory == AudioDeviceInfo.TYPE_WIRED_HEADSET)
					|| (audioCategory == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
				String deviceName = UNKNOWN_MIC;
				JSONObject obj = new JSONObject();
				switch (audioCategory) {
				case AudioDeviceInfo.TYPE_BUILTIN_MIC:
					deviceName = BUILTIN_MIC;
					break;
				case AudioDeviceInfo.TYPE_WIRED_HEADSET:
					deviceName = WIRED_MIC;
					break;
				case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
					deviceName = BLUETOOTH_MIC;
					break;
				case AudioDeviceInfo.TYPE_USB_DEVICE:
					deviceName = USB_MIC;
					break;
				default:
					deviceName = UNKNOWN_MIC;
					break;
				}

				try {
					/*
					 * Store audio device information. This information will
					 * be provided to JavaScript layer(as it is device list).
					 * 
					 * For device separation, audio devices has added
					 * deviceName in the obj with label as a key which will help
					 * to get audio device name(eg Built-in mic, wired mic,
					 * bluetooth mic etc).
					 */
					obj.put(DEVICE_LIST_ID, Integer.toString(adi.getId()));
					obj.put(DEVICE_LIST_KIND, "audioinput");
					obj.put(DEVICE_LIST_LABEL, deviceName);
					audioDeviceList.put(obj);
				} catch (Exception e) {
					LOG.e(TAG, "Exception occured while in add audio list: ", e);
				}

			}
		}

		// Register audio events in order to get audio connection events
		registerEvents();

		// Get video devices list
		try {
			CameraManager cameraManager = (CameraManager) cordova.getActivity()
					.getSystemService(Context.CAMERA_SERVICE);
			String cameraIds[] = cameraManager.getCameraIdList();

			for (String cameraId : cameraIds) {
				String deviceGroupID = "";
				String deviceName = EXTERNAL_CAMERA;
				CameraCharacteristics characteristics = cameraManager
						.getCameraCharacteristics(cameraId);
				JSONObject obj = new JSONObject();

				/*
				 * Populate front, back and external camera names and assign
				 * a group ID per camera facing
				 */
				if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
					deviceName = BACK_CAMERA;
					deviceGroupID = "1";
				} else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
					deviceName = FRONT_CAMERA;
					deviceGroupID = "0";
				} else {
					deviceName = EXTERNAL_CAMERA;
					deviceGroupID = "2";
				}

				/*
				 * Create JSON object with camera information This information
				 * will be provided to JavaScript layer(as it is device list).
				 */
				obj.put(DEVICE_LIST_ID, cameraId);
				obj.put(DEVICE_LIST_GROUP_ID, deviceGroupID);
				obj.put(DEVICE_LIST_KIND, "videoinput");
				obj.put(DEVICE_LIST_LABEL, deviceName);
				videoDeviceList.put(obj);
			}
		} catch (Exception e) {
			// An exception on any camera ends the loop; cameras added before it stay in the list.
			LOG.e(TAG, "Exception occured while getting camera list", e);
		}

		/*
		 * Once we got device list, we have to set the flag true indicating
		 * plugin is initialised
		 */
		isPluginInitialized = true;
	}

	/**
	 * Register for bluetooth and wired audio device connection events and
	 * show a toast when a device connects or disconnects.
	 */
	private void registerEvents() {

		IntentFilter audioDeviceFilter = new IntentFilter();

		audioDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		// This action is received but shows no toast.
		audioDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		audioDeviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		audioDeviceFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		audioDeviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					Toast.makeText(context, "Bluetooth connected",
							Toast.LENGTH_SHORT).show();
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					Toast.makeText(context, "Bluetooth disconnected",
							Toast.LENGTH_SHORT).show();
				} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
					// "state" is 0 when unplugged and 1 when plugged; a missing extra reads as -1
					// and shows nothing.
					int state = intent.getIntExtra("state", -1);
					switch (state) {
					case 0:
						Toast.makeText(context, "Wired device disconnected",
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(context, "Wired device connected",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			}
		};

		// These are system broadcasts, so the receiver is registered on the activity rather than
		// through LocalBroadcastManager.
		this.cordova.getActivity().registerReceiver(audioDeviceReceiver, audioDeviceFilter);
	}

	/**
	 * Stop the audio connection receiver when the plugin is destroyed.
	 */
	public void onDestroy() {
		if (audioDeviceReceiver != null) {
			this.cordova.getActivity().unregisterReceiver(audioDeviceReceiver);
		}
	}

	/**
	 * 
	 * JSON array helper method, to remove particular element at given position.
	 * This method currently is unused.
	 * 
	 * @param jarray
	 * @param pos
	 */
	private static JSONArray removeFromJSONArray(JSONArray jarray, int pos) {
		// Copies every element except index pos; a pos outside the array yields a full copy.
		JSONArray res = new JSONArray();
		try {
			for (int i = 0; i < jarray.length(); i++) {
				if (i != pos) {
					res.put(jarray.get(i));
				}
			}
		} catch (Exception e) {
			LOG.e(TAG, "JSON array remove error: ", e);
		}
		return res;
	}

	/**
	 * JSON array helper method to sort JSON array based on particular key.
	 * 
	 * @param jsonArray
	 * @param orderKey
	 */
	private static JSONArray sortJSONArray(JSONArray jsonArray,
			final String orderKey) {
		// On any error the input array is returned unsorted.
		try {
			JSONArray sortedJsonArray = new JSONArray();

			List<JSONObject> jsonValues = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonValues.add(jsonArray.getJSONObject(i));
			}
			Collections.sort(jsonValues, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					// A key that is missing or not a String leaves both values as "" and the pair
					// compares equal; Collections.sort is stable, so such entries keep their input
					// order.
					String valA = "";
					String valB = "";

					try {
						valA = (String) a.get(orderKey);
						valB = (String) b.get(orderKey);
					} catch (Exception e) {
						LOG.e(TAG, "JSON array sort error: ", e);
					}
					return valA.compareTo(valB);
				}
			});

			for (int i = 0; i < jsonArray.length(); i++) {
				sortedJsonArray.put(jsonValues.get(i));
			}
			return sortedJsonArray;
		} catch (Exception e) {
			LOG.e(TAG, "JSON array sort error: ", e);
			return jsonArray;
		}
	}

	/**
	 * 
	 * Callback for audio device list
	 * 
	 * @param callbackContext
	 */
	private void getAudioDeviceList(CallbackContext callbackContext) {

		JSONArray sortedDeviceList = sortJSONArray(audioDeviceList,
				DEVICE_LIST_GROUP_ID);
		// The sorted array is delivered as a single success result, which ends the callback.
		callbackContext.success(sortedDeviceList);

	}

	/**
	 * 
	 * Callback for video device list
	 * 
	 * @param callbackContext
	 */
	private void getVideoDeviceList(CallbackContext callbackContext) {

		JSONArray sortedDeviceList = sortJSONArray(videoDeviceList,
				DEVICE_LIST_GROUP_ID);
		callbackContext.success(sortedDeviceList);
	}

}

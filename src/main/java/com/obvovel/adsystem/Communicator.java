/*
 * Keeps an ad system in sync with its server: it gathers device identifiers and device details
 * into default request data, settles on one stable device ID, and then runs refresh requests on a
 * scheduled executor. Each refresh asks every registered Module to add to a query and sends it
 * through a Session. A reply is checked against the last server stamp, updates test mode and the
 * tried-games list, is handed to every module and cached in the activity's preferences, and then
 * the next refresh is scheduled. Shared state lives in the ModuleStatus set guarded by lock. Start
 * only takes effect once a device ID has been chosen; an earlier call is remembered and replayed.
 * AdSystem lifecycle callbacks pause refreshes and register or unregister a connectivity receiver,
 * and Release shuts it all down.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class Communicator {
	static @NonNull
    private final String TAG = "AdSystem: Communicator";

	/**
	 * Module index constants; MODULES_COUNT is one past the highest index, 11.
	 */
	protected static final Integer MODULE_DLC						= 0;
	protected static final Integer MODULE_OFFERS					= 1;
	protected static final Integer MODULE_POINTS					= 2;
	protected static final Integer MODULE_BANNERS					= 3;
	protected static final Integer MODULE_OFFERWALLS				= 4;
	protected static final Integer MODULE_INTERSTITIALS				= 5;
	protected static final Integer MODULE_NORDCURRENTINTERSTITIALS	= 6;
	protected static final Integer MODULE_NORDCURRENTOFFERWALL		= 7;
	protected static final Integer MODULE_ADVERTISERS				= 8;
	protected static final Integer MODULE_EVENTS					= 9;
	protected static final Integer MODULE_SAVES						= 10;
	protected static final Integer MODULE_FRIENDS					= 11;
	protected static final Integer MODULES_COUNT					= 12;

	/**
	 * Flags kept in moduleStatus. STOPPED is the initial state and the state after Release.
	 * INITIALISED marks a chosen device ID, INITIATED a Start made before that, and PAUSED the
	 * time between OnStop and OnStart. CANCELED_REFRESH marks a refresh skipped while offline.
	 * REGISTERED_TO_NETWORK_LISTENER stops the receiver being registered twice.
	 */
	public enum ModuleStatus {
		STOPPED,
		INITIALISED,
		INITIATED,
		STARTED,
		PAUSED,
		TEST_MODE,
		CANCELED_REFRESH,
		HAS_INTERNET_CONNECTION,
		REGISTERED_TO_NETWORK_LISTENER
	}

	/**
	 * Bit flags, ORed into deviceIdStatus to record which identifier sources have reported.
	 */
	public enum DeviceIdFlag{
		DEVICE_ID_NONE(0x00000000),
		DEVICE_ID_IMEI(0x00000001),
		DEVICE_ID_AID(0x00000002),
		DEVICE_ID_IDFA(0x00000004);

		private final long value;

		DeviceIdFlag(long value){ this.value = value; }

		public long value(){ return this.value; }

		/**
		 * Example: a status of 0x3 has DEVICE_ID_AID (3 & 2 == 2) but not DEVICE_ID_IDFA (3 & 4 ==
		 * 0); DEVICE_ID_NONE always tests true because x & 0 == 0.
		 */
		public static boolean hasFlag(long status, @NonNull DeviceIdFlag flag) {
			return (status & flag.value) == flag.value;
		}
	}

	/**
	 * All methods have empty defaults, so a listener overrides only the events it needs.
	 */
	@Keep
	public interface ICommunicator {
		default void OnCommunicatorResponseReceived(){}
		default void OnCommunicatorResponseReceiveFailed(){}
		default void OnCommunicatorDeviceIdLoaded(){}
		default void OnTestModeChanged(boolean isTestMode){}
	}

	/**
	 * Held weakly so the communicator does not keep the AdSystem alive; every use re-reads it and
	 * handles null.
	 */
	@NonNull
	private final WeakReference<AdSystem> adSystem;

	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
		// notifyAll runs before PAUSED is removed, but the waiting refresh threads can't take the
		// lock until this block exits, so they see PAUSED already gone. A forced refresh follows
		// only when the communicator was started and really had been paused.
		@Override public void OnStart() {
			synchronized (lock) {
				lock.notifyAll();
				boolean hadPaused = moduleStatus.remove(ModuleStatus.PAUSED);
				if(!moduleStatus.contains(ModuleStatus.STARTED) || !hadPaused) return;
			}
			AddRefreshTask(0, true, false);
		}
		// Connectivity changes while paused were not received, so the receiver is re-registered
		// and the state is read again.
		@Override public void OnResume() {
			RegisterNetworkStatusListener();
			UpdateNetworkStatus();
		}
		// From now on RefreshSession blocks on lock until OnStart clears this flag.
		@Override public void OnStop() {
			synchronized (lock) {
				moduleStatus.add(ModuleStatus.PAUSED);
			}
		}
		@Override public void OnPause() {
			UnregisterNetworkStatusListener();
		}
		@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
		@Override public void OnCreate() {}
		@Override public void OnDestroy() {}
		@Override public void OnPlayerIdSet(String playerId) {}
		@Override public void OnRemotePushNotificationsTokenSet(String token) {}
		// The advertising ID arrives asynchronously, after the constructor, and goes through the
		// same ID selection as the other sources.
		@Override public void OnAdvertisingIdReceived() {
			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
	};

	/**
	 * Shared by refresh tasks and PushTask; once Release shuts it down, both silently drop new
	 * work.
	 */
	@NonNull
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

	/**
	 * Weak references let modules be collected without unregistering. The copy-on-write list lets
	 * executor threads iterate a snapshot while modules are added or removed.
	 */
	@NonNull
	private final List<WeakReference<Module>> modules = new CopyOnWriteArrayList<>();

	/**
	 * Shared settings keyed by Parameters.EKey; SetLanguage writes the language back into it.
	 */
	@NonNull
	final Map<Integer, Object> parameters;
	@NonNull
	private final Connection connection;
	@NonNull
	private final Session session;
	@NonNull
	private final Object lock = new Object();

	@NonNull
	private final Delegates<ICommunicator> listeners = new Delegates<>();
	/**
	 * Starts as the stashed ID, or empty, and is replaced once the chosen source reports or a
	 * source is first chosen.
	 */
	@NonNull
	private String deviceId;
	private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
	/**
	 * Example: after the Android ID and then the IMEI step have reported, the value is 0x3.
	 */
	private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();	// Will have all flags added as they are set

	@NonNull
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateNetworkStatus();
		}
	};

	/**
	 * currentStamp is the Stamp of the last accepted reply; stampUpdate is the elapsedRealtime in
	 * milliseconds when it was accepted, and GetServerTime uses the two together.
	 */
	private long currentStamp = 0;
	private long stampUpdate = 0;

	/**
	 * refreshTaskCount counts scheduled refresh tasks that have not finished. nextRefreshIndex is
	 * pre-incremented per request, so real indices start at 1 and 0 means no request.
	 */
	private int refreshTaskCount = 0;
	private int nextRefreshIndex = 0;

	/**
	 * Which DeviceIdFlag source supplies deviceId; 0 until one is chosen, and loaded from the
	 * stash so a chosen source persists across launches.
	 */
	private long deviceIdType = 0;

	@NonNull
	private List<String> triedObvovelGames = new ArrayList<>();
	@NonNull
	private final Object triedObvovelGamesLock = new Object();

	/**
	 * Filled on first use by AddExternalSdkVersionsToRequest and reused afterwards.
	 */
	private String firebaseAnalyticsVersion = null;

	@Keep
	public Communicator(@Nullable ICommunicator listener, @NonNull Map<Integer, Object> parameters){

		// Added first, so a device-ID event raised later in this constructor already reaches this
		// listener.
		listeners.AddThreadSafe(listener);

		this.parameters = parameters;

		AdSystem adSystem = AdSystem.GetInstance();
		this.adSystem = new WeakReference<>(adSystem);

		// The stashed ID and type must be loaded before the first NewDeviceIdGenerated call below,
		// which compares against deviceIdType.
		this.deviceId = GetDeviceIdFromStash();
		deviceIdType = GetDeviceIdTypeFromStash();

		// Base fields for every request, passed to Request.Data.ResetDefaultData; later steps add
		// single fields through ApplyDefaultData.
		final JSONObject jsonData = new JSONObject();

		Utils.JSONPut(jsonData, "cm", "ss");
		Utils.JSONPut(jsonData, "cc", Device.NETWORK_COUNTRY_ISO);
		Utils.JSONPut(jsonData, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(jsonData, "version", Device.APP_VERSION);
		Utils.JSONPut(jsonData, "vcode", String.valueOf(Device.APP_CODE));
		Utils.JSONPut(jsonData, "operatorName", Device.OPERATOR_NAME);
		Utils.JSONPut(jsonData, "lc", Device.LOCALE_COUNTRY);
		Utils.JSONPut(jsonData, "ll", Device.LOCALE_LANG);
		Utils.JSONPut(jsonData, "br", Build.BRAND);
		Utils.JSONPut(jsonData, "av", Build.VERSION.RELEASE);
		Utils.JSONPut(jsonData, "pm", Build.MODEL);
		Utils.JSONPut(jsonData, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(jsonData, "rt", Device.ROOTED ? "1" : "0");
		Utils.JSONPut(jsonData, "v", "2");
		Utils.JSONPut(jsonData, "lang", parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		Utils.JSONPut(jsonData, "clientVersion", Version.GetVersion());

		// Example: network ISO "-" and locale "" gives no "ac" field; network "-" and locale "LT"
		// sends "LT".
		String country = Device.NETWORK_COUNTRY_ISO;
		if(country.equals("-")){
			country = Device.LOCALE_COUNTRY;
		}
		if(!country.equals("") && !country.equals("-")){
			Utils.JSONPut(jsonData, "ac", country);
		}

		if(Device.MARKET == AdSystem.EMarket.AMAZON){
			Utils.JSONPut(jsonData, "market", "amazon");
		}

		Request.Data.ResetDefaultData(jsonData);

		try {
			// MalformedURLException is a checked exception, so the constant URL still needs this
			// catch.
			Connection._urls = new URL[]{new URL("https://server1.adsystem.example/UDS/update_hd.php")};
		} catch (MalformedURLException ignored) {

		}

		// Set on the static field before the Connection is built.
		Connection._key = (String) parameters.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);

		this.connection = new Connection();
		this.session = connection.OpenSession();

		this.session.SetListener(new Session.Listener() {
			@Override public void OnSessionUpdated(@NonNull String data, @Nullable final Object param) {

				// The param is the refresh index given to session.Request; a null becomes 0, which
				// makes RefreshFail skip the modules.
				final int refreshIndex = param == null ? 0 : (int)param;

				final JSONObject json = Utils.JSONParse(data);
				if(json == null){
					RefreshFail(refreshIndex, true);
					return;
				}

				// optLong gives 0 when Stamp is missing. Example: with currentStamp 100, a reply
				// stamped 90 fails and retries in 60 s, while an equal stamp is accepted.
				long newStamp = json.optLong("Stamp");

				if(Communicator.this.currentStamp > newStamp) {
					RefreshFail(refreshIndex, true);
					return;
				}

				Communicator.this.currentStamp = newStamp;
				// elapsedRealtime is used so server-time estimates ignore changes to the wall
				// clock.
				Communicator.this.stampUpdate = SystemClock.elapsedRealtime();

				UpdateTestModeStatus(json);

				UpdateTriedObvovelGames(json);

				Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
					@Override
					public void simplePerform(Module module) {
						module.Refresh(refreshIndex, json);
					}
				});

				listeners.ForEach(new Delegates.Action<ICommunicator>() {
					@Override
					public void perform(@NonNull ICommunicator listener) {
						listener.OnCommunicatorResponseReceived();
					}
				});

				// Uses the reply's Refresh value in seconds, or 60 by default. fail=true lets this
				// schedule even while one other refresh task is still counted.
				AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", 60), false, true);

				// These three keys are read back by GetLastResponse, GetLastResponseSaveTime and
				// GetLastResponseUpdateTime to seed modules on Start and SetModule.
				synchronized (lock) {
					AdSystem adSystem = Communicator.this.adSystem.get();
					if (adSystem != null) {
						SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
						editor.putString("AdSystemResponse", json.toString());
						editor.putLong("AdSystemResponseUpTime", Communicator.this.stampUpdate);
						editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
						editor.apply();
					}
				}
			}
			@Override public void OnSessionFailed(@NonNull Error error, @Nullable Object param) {
				int refreshIndex = param == null ? 0 : (int)param;
				RefreshFail(refreshIndex, true);
			}
		});

		// A missing setting is passed on as -1.
		Integer retryCount = (Integer) parameters.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
		this.session.SetRetryCount(retryCount == null ? -1 : retryCount);

		// At this point the IMEI flag is normally not yet set, so this call alone does not choose
		// an ID unless the stashed type is the Android ID.
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

		// Once the permission is granted, the best provider's last known latitude and longitude
		// are added to the default data as "xx" and "yy". Any exception, including no known
		// location, is only logged. A denial has no callback here.
		adSystem.RequestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
			new Runnable(){
				@Override
				public void run(){
					try {
						AdSystem adSystem = Communicator.this.adSystem.get();
						if(adSystem == null) return;

						Activity act = adSystem.GetActivity();
						LocationManager locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
						if(ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
							Location lastKnownLoc = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));

							final JSONObject locationData = new JSONObject();
							Utils.JSONPut(locationData, "xx", String.valueOf(lastKnownLoc.getLatitude()));
							Utils.JSONPut(locationData, "yy", String.valueOf(lastKnownLoc.getLongitude()));

							Request.Data.ApplyDefaultData(locationData);
						}
					} catch (Exception e) {
						if(LogLevelEnabled(Parameters.ELogLevels.DETAILED)){
							Log.e("AdSystem: Device", "Error getting coordinates (" + e.getMessage() +")");
						}
					}
				}
			}, null);

		// Success and failure both call NewDeviceIdGenerated with the IMEI flag, a failure or
		// denial with null. That marks the IMEI step done, which the Android ID and advertising ID
		// steps need before an ID can be chosen.
		adSystem.RequestPermission(android.Manifest.permission.READ_PHONE_STATE,
				new Runnable(){
					@Override
					public void run() {
						try {
							AdSystem adSystem = Communicator.this.adSystem.get();
							if(adSystem == null) throw new NullPointerException();

							TelephonyManager telephonyManager = (TelephonyManager) adSystem.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
							//noinspection deprecation
							String deviceId = telephonyManager.getDeviceId();

							Device.IMEI = deviceId;
							NewDeviceIdGenerated(deviceId, DeviceIdFlag.DEVICE_ID_IMEI);
						} catch (Exception e) {
							if(LogLevelEnabled(Parameters.ELogLevels.DETAILED)){
								Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() +")");
							}
							NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
						}
				}
				},
				new Runnable(){
					@Override
					public void run() {
						NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
					}
				});

		// Registers with AdSystem for lifecycle events and privacy settings, then takes the
		// current connectivity, which may mark the device as online.
		adSystem.SetCommunicator(this);
		adSystem.AddListener(adsystemService);
		adSystem.GetPrivacy().SetAdSystemParameters(parameters);

		// Returns at SetLanguage's equality check when the map already holds this language.
		SetLanguage((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}

	/**
	 * The receiver is unregistered before moduleStatus is reset, because unregistering relies on
	 * the REGISTERED_TO_NETWORK_LISTENER flag that the reset clears. shutdownNow interrupts
	 * running tasks and makes later scheduling a no-op.
	 */
	@Keep
	public void Release() {

		UnregisterNetworkStatusListener();

		session.Cancel();
		synchronized (lock) {
			moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		}

		executor.shutdownNow();

		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null) {
			adSystem.RemoveListener(adsystemService);
		}

		modules.clear();
	}

	/**
	 * Three outcomes: already started does nothing; no device ID yet records INITIATED, which
	 * NewDeviceIdGenerated turns into a later Start; otherwise it starts. The task starts the
	 * modules, feeds them the cached response, then asks for an immediate refresh only if none is
	 * pending.
	 */
	@Keep
	public void Start() {

		synchronized (lock) {
			if (moduleStatus.contains(ModuleStatus.STARTED)) return;
			if(!moduleStatus.contains(ModuleStatus.INITIALISED)) {
				moduleStatus.add(ModuleStatus.INITIATED);
				return;
			}
			moduleStatus.add(ModuleStatus.STARTED);
		}

		if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
			Log.d(TAG, "Starting session!");
		}

		PushTask(new Runnable() {
			@Override
			public void run() {

				final long savedOn = GetLastResponseSaveTime();
				final long savedUptime = GetLastResponseUpdateTime();
				final JSONObject lastResponseJson = GetLastResponseJson();

				UpdateTriedObvovelGames(lastResponseJson);

				Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
					@Override
					public void simplePerform(Module module) {
						module.Start();

						if (lastResponseJson != null) {
							module.RefreshFromCache(lastResponseJson, savedOn, savedUptime);
						}
					}
				});

				AddRefreshTask(0, false, false);
			}
		}, 0);
	}

	@CheckResult
	@Keep
	public boolean IsTestMode(){
		synchronized (lock) {
			return moduleStatus.contains(ModuleStatus.TEST_MODE);
		}
	}

	@CheckResult
	@Keep
	public boolean IsConnected(){
		synchronized (lock) {
			return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
	}

	@CheckResult
	@Keep
	public long GetTimeStamp() {
		return currentStamp;
	}

	@CheckResult
	@Keep
	public long GetServerTime(){
		// Treats the stamp as seconds and adds whole seconds elapsed since it arrived. Example:
		// stamp 1000 and 2500 ms elapsed gives 1002. Returns 0 before any reply is accepted.
		return currentStamp == 0 ? 0 : (currentStamp + (SystemClock.elapsedRealtime() - stampUpdate) / 1000);
	}

	@CheckResult
	@Keep
	@NonNull
	public String GetDeviceID() {
		return deviceId;
	}

	@CheckResult
	@Keep
	@Nullable
	public String GetLastResponse(){

		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null) {
			return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemResponse", null);
		}

		return null;
	}

	@CheckResult
	@Keep
	@Nullable
	public JSONObject GetLastResponseJson(){

		String lastResponse = GetLastResponse();
		if(lastResponse == null) return null;

		return Utils.JSONParse(lastResponse);
	}

	@CheckResult
	@Keep
	@NonNull
	public List<String> GetObvovelGamesTriedOnDevice() {
		synchronized (triedObvovelGamesLock) {
			return triedObvovelGames;
		}
	}

	@CheckResult
	@Keep
	public boolean WasObvovelGameTriedOnDevice(String bundleId) {
		if(bundleId == null) return false;
		synchronized (triedObvovelGamesLock) {
			return triedObvovelGames.contains(bundleId);
		}
	}

	@Keep
	public void SetLanguage(@NonNull String langCode) {

		String prevLang = (String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
		if(prevLang != null && langCode.compareTo(prevLang) == 0) return;

		parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, langCode);

		JSONObject jsonData = new JSONObject();

		Utils.JSONPut(jsonData, "lang", langCode);
		Request.Data.ApplyDefaultData(jsonData);

		PushTask(new Runnable() {
			@Override
			public void run() {
				Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
					@Override
					public void simplePerform(Module module) {
						module.OnLanguageChanged(langCode);
					}
				});
			}
		}, 0);
	}

	@Keep
	public void ReportError(@NonNull String errorReport, boolean sync){

		final JSONObject jsonData = new JSONObject();

		Utils.JSONPut(jsonData, "cm", "err");
		Utils.JSONPut(jsonData, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(jsonData, "version", Device.APP_VERSION);
		Utils.JSONPut(jsonData, "os", Build.VERSION.RELEASE);
		Utils.JSONPut(jsonData, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(jsonData, "msg", Base64.encode(errorReport.getBytes()));
		Utils.JSONPut(jsonData, "did", Device.DEVICE_ID);
		Utils.JSONPut(jsonData, "aid", Device.ANDROID_ID);
		Utils.JSONPut(jsonData, "idfa", Device.ADVERTISING_ID);

		Request request = connection.Request(new Request.Data(jsonData, false));

		if(sync) {
			request.Sync();
		} else {
			request.Start();
		}
	}

	@Keep
	public Module GetModule(String name){
		for (int i = 0; i < modules.size(); i++) {
			Module module = modules.get(i).get();
			if(module != null && module.GetName().equals(name)) return module;
		}
		return null;
	}

	@Keep
	public void AddListener(ICommunicator listener, boolean isReentrant){
		if(isReentrant) {
			listeners.AddThreadSafe(listener);
		} else {
			listeners.Add(listener);
		}
	}

	@Keep
	public void RemoveListener(ICommunicator listener) {
		listeners.Remove(listener);
	}

	/**
	 * Called once per identifier source, with null when that source gave nothing. The IMEI step
	 * always ends the first load; the Android ID step needs the IMEI flag, and the advertising ID
	 * step needs both. The stored or chosen source then settles this.deviceId.
	 */
	private void NewDeviceIdGenerated(@Nullable String deviceId, @NonNull DeviceIdFlag type){

		String stashedId = GetDeviceIdFromStash();
		long stashedIdType = GetDeviceIdTypeFromStash();
		long typeFromFlag = type.value();
		boolean sourceIsStash = typeFromFlag == stashedIdType;

		// Example: the stash holds an IMEI with type IMEI and the phone permission is now denied;
		// the null IMEI is replaced by the stashed one, so the ID stays the same across launches.
		if(stashedIdType != DeviceIdFlag.DEVICE_ID_NONE.value()
			&& !stashedId.isEmpty()
			&& deviceId == null
			&& sourceIsStash) {
			deviceId = stashedId;
		}

		boolean firstLoadFinished = false;
		boolean firstTimeReceived = false;

		switch (type){
			case DEVICE_ID_IMEI:
				if(deviceId != null) {
					Device.IMEI = deviceId;
					Device.DEVICE_ID = deviceId;

					final JSONObject deviceData = new JSONObject();

					Utils.JSONPut(deviceData, "did", Device.DEVICE_ID);

					Request.Data.ApplyDefaultData(deviceData);
				}
				firstLoadFinished = true;
				break;
			case DEVICE_ID_AID:
				if(deviceId != null) {
					Device.ANDROID_ID = deviceId;
					Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;

					final JSONObject deviceData = new JSONObject();

					Utils.JSONPut(deviceData, "did", Device.DEVICE_ID);
					Utils.JSONPut(deviceData, "aid", Device.ANDROID_ID);

					Request.Data.ApplyDefaultData(deviceData);
				}
				firstLoadFinished = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
				break;
			case DEVICE_ID_IDFA:
				if(deviceId != null) {
					Device.ADVERTISING_ID = deviceId;

					final JSONObject deviceData = new JSONObject();

					Utils.JSONPut(deviceData, "idfa", Device.ADVERTISING_ID);

					Request.Data.ApplyDefaultData(deviceData);
				}
				firstLoadFinished = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) &&
									DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
				break;
		}

		// The source chosen earlier, often from the stash, has now reported. Its value becomes the
		// device ID, it is re-stashed if it differs, and the communicator becomes INITIALISED.
		if(deviceIdType == type.value()) {
			firstTimeReceived = true;
			if(!this.deviceId.equals(deviceId)) {
				StashDeviceId(deviceId, type.value());
			}
			this.deviceId = deviceId == null ? "" : deviceId;
			synchronized (lock) {
				moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		this.deviceIdStatus |= type.value();

		boolean wasInitiated;
		boolean firstDeviceIdTaken = false;

		synchronized (lock) {
			wasInitiated = moduleStatus.contains(ModuleStatus.INITIATED);
			// Only without a chosen source. EnumSet.add returns true only when INITIALISED was
			// absent, so this first-time choice happens at most once.
			if (firstLoadFinished && deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value()) {
				firstDeviceIdTaken = moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		if(firstDeviceIdTaken) {
			String IMEI = Device.IMEI;
			String AID = Device.ANDROID_ID;
			String IDFA = Device.ADVERTISING_ID;

			// Priority is IMEI, then Android ID, then advertising ID. Example: IMEI denied and
			// Android ID present gives type 0x2 with the Android ID.
			if(IMEI != null){
				this.deviceId = IMEI;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}else if(AID != null){
				this.deviceId = AID;
				deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}else if(IDFA != null){
				this.deviceId = IDFA;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}

			StashDeviceId(this.deviceId, deviceIdType);
		}
		firstTimeReceived = firstTimeReceived || firstDeviceIdTaken;

		// Publishes the ID, notifies listeners, and replays a Start that was deferred because no
		// ID existed yet.
		if(firstTimeReceived) {
			Device.GENERATED_DEVICE_ID = this.deviceId;
			Provider.AnnounceGeneratedDeviceId(this.deviceId);

			listeners.ForEach(new Delegates.Action<ICommunicator>() {
				@Override
				public void perform(@NonNull ICommunicator listener) {
					listener.OnCommunicatorDeviceIdLoaded();
				}
			});

			if(wasInitiated) Start();
		}
	}

	@NonNull
	private String GetDeviceIdFromStash(){
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null) return "";
		return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", "");
	}

	private long GetDeviceIdTypeFromStash() {
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null) return 0;
		return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemDeviceIdType", 0);
	}

	private long GetLastResponseSaveTime() {
		AdSystem adSystem = this.adSystem.get();
		return adSystem != null ? adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseSavedOn", 0) : 0;
	}

	private long GetLastResponseUpdateTime() {
		AdSystem adSystem = this.adSystem.get();
		return adSystem != null ? adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseUpTime", 0) : 0;
	}

	/**
	 * A null ID may be written; it is stored together with its type so both are read back as a
	 * pair.
	 */
	private void StashDeviceId(@Nullable String deviceId, long deviceIdType){
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null) return;
		synchronized (lock) {
			SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("AdSystemDeviceId", deviceId);
			editor.putLong("AdSystemDeviceIdType", deviceIdType);
			editor.apply();
		}
	}

	@SuppressLint("UseSparseArrays")
	private void RefreshSession() {

		final int refreshIndex;

		boolean refreshCanceled = false;

		synchronized (lock) {
			if(!moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION)){
				if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
					Log.d(TAG, "Cancel session: No internet connection!");
				}
				moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
				refreshCanceled = true;
			}
		}

		if(refreshCanceled){
			RefreshFail(0, false);
			return;
		}

		synchronized (lock) {
			while (moduleStatus.contains(ModuleStatus.PAUSED)) {
				try {
					lock.wait();
				} catch (InterruptedException ignored) {}
			}
		}

		refreshIndex = ++nextRefreshIndex;
		final boolean isTestMode = IsTestMode();

		final JSONObject data = new JSONObject();

		Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
			@Override
			public void simplePerform(Module module) {
				module.BuildRefreshQuery(refreshIndex, data, isTestMode);
			}
		});

		AddTestModeParametersToRequest(data);

		// Written after the modules and test-mode extras, so it can't be overwritten by them.
		Utils.JSONPut(data, "cm", "ss");

		session.Request(new Request.Data(data), refreshIndex);
	}
	/**
	 * Listeners hear of every failure. Modules hear only for a real request index, not for 0. A
	 * retry comes 60 s later when asked for.
	 */
	private void RefreshFail(final int refreshIndex, boolean retry) {
		listeners.ForEach(new Delegates.Action<ICommunicator>() {
			@Override
			public void perform(@NonNull ICommunicator listener) {
				listener.OnCommunicatorResponseReceiveFailed();
			}
		});

		if(refreshIndex != 0){
			Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
				@Override
				public void simplePerform(Module module) {
					module.RefreshFailed(refreshIndex);
				}
			});
		}

		if(retry) {
			AddRefreshTask(60, false, true);
		}
	}

	@CheckResult
	public boolean HasFocus(){
		synchronized (lock) {
			return !moduleStatus.contains(ModuleStatus.PAUSED);
		}
	}

	public void PushTask(@NonNull final Runnable task, final long delayInMillis) {
		// Exceptions from the task are caught and logged only at DETAILED level, so one failing
		// task does not affect the executor; after shutdown the task is dropped.
		if(executor.isShutdown()) return;

		executor.schedule(new Runnable() {
			@Override
			public void run() {
				try{
					task.run();
				}catch (Throwable t){
					if(LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.e(TAG, "Exception while performing task");
						t.printStackTrace();
					}
				}
			}
		}, delayInMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * A module added late catches up: it gets the current language at once and, if the
	 * communicator has already started, is started and given the cached response.
	 */
	public void SetModule(@NonNull Module module){
		modules.add(new WeakReference<>(module));
		if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
			Log.d(TAG, module.GetName() + " module now connected to AdSystem");
		}
		module.OnLanguageChanged((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		boolean started;
		synchronized (lock) {
			started = moduleStatus.contains(ModuleStatus.STARTED);
		}
		if(started) {
			module.Start();
			final JSONObject lastResponseJson = GetLastResponseJson();
			if (lastResponseJson != null) {
				module.RefreshFromCache(lastResponseJson, GetLastResponseSaveTime(), GetLastResponseUpdateTime());
			}
		}
	}

	public void RemoveModule(@NonNull Module module) {
		// Compares by identity and removes only the first match.
		for (int i = 0; i < modules.size(); i++) {
			if (modules.get(i).get() == module) {
				modules.remove(i);
				if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
					Log.w(TAG, module.GetName() + " module now disconnected from AdSystem");
				}
				return;
			}
		}
	}

	/**
	 * Limits pending refreshes: normally only when none is pending, after a reply or failure while
	 * at most one is pending, and always when forced. Example: count 1 with fail=false is dropped,
	 * and with fail=true it goes to 2. The count drops after the run even when RefreshSession
	 * throws.
	 */
	private void AddRefreshTask(long delayInSeconds, boolean force, boolean fail){
		synchronized (lock) {
			if(force || refreshTaskCount <= (fail ? 1 : 0)) {
				refreshTaskCount++;
			} else{
				return;
			}
		}
		if(executor.isShutdown()) return;

		executor.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					RefreshSession();
				} catch (Throwable t) {
					if(LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.e(TAG, "Exception while performing task");
						t.printStackTrace();
					}
				}
				synchronized (lock) {
					refreshTaskCount--;
				}
			}
		}, delayInSeconds, TimeUnit.SECONDS);
	}

	private void UpdateNetworkStatus(){
		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null) {
			ConnectivityManager conMngr = (ConnectivityManager) adSystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInf = conMngr.getActiveNetworkInfo();
			boolean connected = netInf != null && netInf.isConnected();
			boolean statusChanged;
			synchronized (lock) {
				// EnumSet add and remove return whether the set changed, so only real transitions
				// reach OnConnect or OnDisconnect.
				statusChanged = connected
					? moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION)
					: moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
			}
			if(statusChanged) {
				boolean isConnected = false;
				synchronized (lock) {
					isConnected = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
				}
				if(isConnected) OnConnect();
				else			OnDisconnect();
			}
		}
	}
	private void RegisterNetworkStatusListener() {
		synchronized (lock) {
			// The flag is set before the AdSystem is checked, so a missing AdSystem still leaves
			// it marked as registered.
			if(!moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER)) return;
		}

		if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
			Log.d(TAG, "Registering network status listener!");
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null) return;
		adSystem.GetActivity().registerReceiver(networkStateReceiver, filter);
	}
	private void UnregisterNetworkStatusListener() {
		synchronized (lock) {
			if(!moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER)) return;
		}

		if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
			Log.d(TAG, "Unregistering network status listener!");
		}
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null) return;
		try {
			adSystem.GetActivity().unregisterReceiver(networkStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
		}
	}

	private void OnConnect(){
	if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
		Log.d(TAG, "Connected to internet!");
	}
		boolean contains;

		synchronized (lock) {
			// A refresh is rescheduled only when one was skipped for being offline; otherwise the
			// normal refresh cycle is still running.
			contains = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
		}
		if(contains) {
			if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.d(TAG, "Restarting session: Internet connection restored!");
			}
			AddRefreshTask(0, false, false);
		}
	}
	private void OnDisconnect(){
		if(LogLevelEnabled(Parameters.ELogLevels.ALL)){
			Log.d(TAG, "Lost connection!");
		}
	}

	@CheckResult
	public boolean LogLevelEnabled(@NonNull Parameters.ELogLevels level){

		// A level is enabled when its number is at most the configured one. Example: a configured
		// 2 enables levels whose asInt is 0 to 2. A missing or non-Integer setting falls back to
		// the NONE level.
		final Object value = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
		if(value instanceof Integer) {
			return (level.asInt() <= (Integer)value);
		}

		return (level.asInt() <= Parameters.ELogLevels.NONE.asInt());
	}

	@CheckResult
	@NonNull
	public Connection DefaultConnection(){
		return connection;
	}

	private void AddCallback(Runnable callback){

		AdSystem adSystem = this.adSystem.get();

		if(adSystem == null) return;

		adSystem.AddCallback(callback);
	}

	private void UpdateTriedObvovelGames(@Nullable JSONObject responseObject) {
		// The list is replaced rather than changed in place, so a list already returned by
		// GetObvovelGamesTriedOnDevice is never modified. A missing response or key gives an
		// empty list.
		List<String> newList = new ArrayList<>();
		if(responseObject != null) {
			JSONArray array = responseObject.optJSONArray("DeviceApps");
			if(array != null) {
				for (int i = 0; i < array.length(); i++) {
					newList.add(array.optString(i, ""));
				}
			}
		}

		synchronized (triedObvovelGamesLock) {
			triedObvovelGames = newList;
		}
	}

	/**
	 * Test mode follows the presence of the TestMode key, whatever its value. IsTestMode can be
	 * called here because Java locks are reentrant. Listeners are called outside the lock and only
	 * on a change.
	 */
	private void UpdateTestModeStatus(@NonNull JSONObject rootJson) {
		boolean wasTestMode;
		boolean isTestMode;

		synchronized (lock) {
			wasTestMode = IsTestMode();

			if (rootJson.has("TestMode"))
				moduleStatus.add(ModuleStatus.TEST_MODE);
			else
				moduleStatus.remove(ModuleStatus.TEST_MODE);

			isTestMode = IsTestMode();
		}

		if(wasTestMode != isTestMode) {
			listeners.ForEach(new Delegates.Action<ICommunicator>() {
				@Override
				public void perform(@NonNull ICommunicator listener) {
					listener.OnTestModeChanged(isTestMode);
				}
			});
		}
	}

	/**
	 * Extras are added only in test mode.
	 */
	private void AddTestModeParametersToRequest(@NonNull JSONObject query) {
		if(!IsTestMode()) return;

		AddExternalSdkVersionsToRequest(query);
		AddPlayerIdToRequest(query);
	}

	private void AddExternalSdkVersionsToRequest(@NonNull JSONObject query) {
		final String missingVersionString = "-";

		JSONObject externalSdkVersions = new JSONObject();

		// The properties file is read once; a missing version key gives "-".
		if(firebaseAnalyticsVersion == null) {
			this.firebaseAnalyticsVersion = Utils.ReadPropertiesFile("firebase-analytics.properties").getProperty("version", missingVersionString);
		}
		Utils.JSONPut(externalSdkVersions, "Firebase Analytics", firebaseAnalyticsVersion);

		Class<?> facebook;
		try {
			facebook = FacebookSdk.class;
			FacebookSdk facebookSdk = FacebookSdk.INSTANCE;
		} catch (Exception ignored) {
			facebook = null;
		}
		// "-" when the class check fails, otherwise "Unknown" unless the reflective getSdkVersion
		// call returns a non-null string.
		String facebookSdkVersion = facebook != null ? "Unknown" : missingVersionString;
		if (facebook != null) {
			try {
				@SuppressLint("PrivateApi")
				String sdkVersion = (String) facebook.getMethod("getSdkVersion").invoke(null);
				facebookSdkVersion = sdkVersion != null ? sdkVersion : facebookSdkVersion;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Utils.JSONPut(externalSdkVersions, "Facebook", facebookSdkVersion);

		Utils.JSONPut(query, "External SDK versions", externalSdkVersions);
	}

	private void AddPlayerIdToRequest(@NonNull JSONObject query) {
		final String missingPlayerIdVal = "-";
		// A missing player ID is sent as "-" so the key is always present.
		String playerId = AdSystem.GetInstance().GetPlayerId();
		Utils.JSONPut(query, "Player ID", playerId == null ? missingPlayerIdVal : playerId);
	}
}

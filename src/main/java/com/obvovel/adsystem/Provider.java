/*
 * Keeps a registry of provider factories keyed by integer provider ID, and a cache of built
 * providers held through soft references, so the runtime may reclaim a provider and a later Build
 * recreates it. Build reads the provider's module bit mask from the root parameter map, then
 * reuses or creates the instance. It registers the instance as an AdSystem listener when it
 * implements IAdSystemNotification, and replays the device ID announcement if that has already
 * happened. AnnounceGeneratedDeviceId and ForEach fan calls out over the cached instances. A
 * provider can be built only after Register or RegisterDefault has added its factory, and every
 * access to the instance cache takes the one lock object.
 */
package com.obvovel.adsystem;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider {
    private static final String                              TAG       = "AdSystem: Provider";
    /**
     * Filled by Register and emptied by UnregisterDefault; Build reads it outside the lock.
     */
    private static final Map<Integer, Factory>               types     = new HashMap<>();
    /**
     * Entries whose provider has been collected are removed lazily, by Build and by ForEach.
     */
    private static final Map<Integer, SoftReference<Provider>> instances = new HashMap<>();
    private static final Object                              lock      = new Object();
    /**
     * Set once by AnnounceGeneratedDeviceId and never reset here; Build reads it to decide whether
     * a newly built provider must be told the device ID.
     */
    private static boolean deviceIdGenerated = false;


    @Keep
    public static void Register(
        int providerID,
        @NonNull Factory factory) {
        // A second registration for the same ID replaces the earlier factory, but an instance
        // already cached for that ID keeps being returned until it is collected or ClearInstances
        // runs.
        types.put(providerID, factory);
    }



    @CheckResult
    @NonNull
    public static <Type> List<Type> BuildAll(
        int moduleFlags,
        @NonNull Map<Integer, Object> params,
        @NonNull Class<Type> type) {
        List<Type> result = new LinkedList<>();
        // Only IDs 0 to 31 are tried, so a factory registered under any other ID is never reached
        // here; results come back in ascending ID order.
        for (int providerID = 0; providerID < 32; ++providerID) {
            Type  item = Build(providerID, moduleFlags, params, type);
            if (null != item) {
                result.add(item);
            }
        }
        return result;
    }

    @CheckResult
    @Nullable
    public static  <Type> Type Build(
        int providerID,
        int moduleFlags,
        @NonNull Map<Integer, Object> rootParams,
        @NonNull Class<Type> type) {
        int providerParamsKey = Parameters.GetParamsKeyBaseForProvider(providerID);

        try {
            // A missing key unboxes null and throws, and a non-Integer value throws
            // ClassCastException; both land in the catch below.
            int modules = (int)rootParams.get(providerParamsKey);
            // Every requested flag must be set. Example: modules 0b0110 with moduleFlags 0b0010
            // passes, but with 0b0011 it fails because 0b0110 & 0b0011 is only 0b0010. A
            // moduleFlags of 0 passes for any provider that has a mask.
            if ((modules & moduleFlags) != moduleFlags) {
                // provider is not requested for this module
                return null;
            }
        } catch (Exception ignored) {
            // either provider id is not there, or params for that provider are not there
            // or there is improper data
            return null;
        }
        Provider provider = null;
        synchronized (lock) {
            SoftReference<Provider> providerReference = instances.get(providerID);
            if (null != providerReference) {
                provider = providerReference.get();
                if (null == provider) {
                    // provider died naturally
                    instances.remove(providerID);
                }
            }
        }
        if (null == provider) {
            Factory factory = types.get(providerID);
            if (null == factory) {
                // there is no type/definition for this provider
                return null;
            }
            try {
                // NOTE: any failure of the factory or the new provider makes this return null
                provider = factory.Build(rootParams, providerParamsKey);
                // A factory that returns null makes this line throw, which the outer catch turns
                // into a null result; the ID is set before the instance is cached or shared.
                provider.SetId(providerID);
                try {
                    // The cast throws for providers that don't implement the interface, and an
                    // exception from AddListener is swallowed the same way.
                    AdSystem.IAdSystemNotification notificationListener = (AdSystem.IAdSystemNotification) provider;
                    provider.GetAdSystem().AddListener(notificationListener);
                } catch (Exception ignored) {
                    // NOTE: providers that don't implement IAdSystemNotification
                    //       are simply not registered as listeners
                }
                boolean run = false;
                // Caching the instance and reading the flag under the lock that
                // AnnounceGeneratedDeviceId uses to set it means that either the announcement's
                // ForEach snapshot holds this provider or run is true here, so the provider is not
                // missed.
                synchronized (lock) {
                    instances.put(providerID, new SoftReference<>(provider));
                    run = deviceIdGenerated;
                }
                if (run) {
                    // Passes GetDeviceId, the Device value, not the string handed to
                    // AnnounceGeneratedDeviceId. If this throws, Build returns null although the
                    // instance stays cached, and a later Build returns it.
                    provider.OnDeviceIdGenerated(provider.GetDeviceId());
                }
            } catch (Exception e) {
                return null;
            }
        }
        // The instance is cached whatever type was asked for, so a request for a type it doesn't
        // implement returns null yet leaves the provider built and listening.
        if (false == type.isAssignableFrom(provider.getClass())) {
            return null;
        }
        // NOTE: this should not fail since we checked above if it is assignable
        return (Type) provider;
    }

    public static void AnnounceGeneratedDeviceId(@NonNull String generatedDeviceId){
        synchronized(lock) {
            // Only the first announcement reaches providers; later calls return at once, even with
            // a different ID.
            if (true == deviceIdGenerated) {
                return;
            }
            deviceIdGenerated = true;
        }
        ForEach(new Utils.SimpleAction<Provider>(){
            @Override
            public void simplePerform(Provider provider){
                provider.OnDeviceIdGenerated(generatedDeviceId);
            }
        });
    }
    public static void ForEach(@NonNull Utils.SimpleAction<Provider> action) {
        Map<Integer, SoftReference<Provider>> providerInstances;
        synchronized (lock) {
            // Snapshot under the lock so the action runs without holding it, which lets the action
            // call Build or other methods that take the lock.
            providerInstances = new HashMap<>(instances);
        }
        ArrayList<Integer> eraseQueue = new ArrayList<>();
        for (Map.Entry<Integer, SoftReference<Provider>> entry : providerInstances.entrySet()) {
            int providerId = entry.getKey();
            Provider provider = entry.getValue().get();
            if (null == provider) {
                // Collected entries are removed after the loop, in a second locked section, rather
                // than while iterating the copy.
                eraseQueue.add(providerId);
                continue;
            }
            action.perform(provider);
        }

        synchronized (lock) {
            for (int providerId : eraseQueue) {
                instances.remove(providerId);
            }
        }
    }



    /**
     * Loads each adapter by reflection as a nested Factory class with a public no-argument
     * constructor. For example, "AdMob" becomes com.obvovel.adproviders.AdMob$Factory. Any
     * class that cannot be loaded or instantiated is skipped silently.
     */
    public static void RegisterDefault() {
        for (final Pair<Parameters.EProviders, String>  entry : new Pair[]{
                Pair.create(Parameters.EProviders.ADJUST    , "Adjust"),
                Pair.create(Parameters.EProviders.ADMOB     , "AdMob"),
                Pair.create(Parameters.EProviders.AMAZON    , "Amazon"),
                Pair.create(Parameters.EProviders.APPLOVIN  , "AppLovin"),
                Pair.create(Parameters.EProviders.FEISHU    , "Feishu"),
                Pair.create(Parameters.EProviders.OBVOVEL   , "Obvovel"),
                Pair.create(Parameters.EProviders.OBLATEC     , "Oblatec"),
                Pair.create(Parameters.EProviders.TAKU      , "Taku"),
                Pair.create(Parameters.EProviders.VUNGLE    , "Vungle"),
            }) {
            try {
                Factory factory =
                    (Factory) Class.forName(String.format("com.obvovel.adproviders.%s$Factory", entry.second))
                    .newInstance();
                // Registered under the enum's integer value, the same key that Build and
                // SetPlayerIdForProvider look up.
                Register(entry.first.asInt(), factory);
            } catch( Exception e) {
                continue;
            }
        }
    }

    public static void UnregisterDefault() {
        // Clears every factory, including ones added directly through Register; cached instances
        // stay, and Build keeps returning them.
        types.clear();
    }

    public static void ClearInstances() {
        synchronized(lock) {
            // Only drops the cache, and nothing is called on the dropped providers; the next Build
            // creates a fresh instance through its factory.
            instances.clear();
        }
    }

    public static void SetPlayerIdForProvider(String playerId, Parameters.EProviders provider){
        String providerName = provider.GetName();
        SoftReference<Provider> providerRef = null;
        synchronized(lock) {
            providerRef = instances.get(provider.asInt());
        }
        if(null != providerRef){
            // A reference whose provider was collected yields null here, which fails the
            // instanceof test and takes the else branch.
            Provider providerInstance = providerRef.get();
            if(providerInstance instanceof AdSystem.IAdSystemNotification) {
                Log.d(TAG, String.format("Setting player ID \"%s\" for provider %s.", playerId, providerName));
                ((AdSystem.IAdSystemNotification)providerInstance).OnPlayerIdSet(playerId);
            }
            else {
                Log.d(TAG, String.format("Could not set player ID \"%s\" for provider %s! This provider doesn't use player IDs.", playerId, providerName));
            }
        }
        else {
            Log.d(TAG, String.format("Could not set player ID \"%s\" for provider %s! This provider isn't initialized.", playerId, providerName));
        }
    }

    /**
     * Starts empty; WriteConnectedModulesToJson reads the module mask from it under the key for
     * providerId, so it writes nothing unless an int has been stored there.
     */
    protected @NonNull Map<Integer, Object>         parameters = new HashMap<>();

    private final @NonNull String                   name;
    private final @NonNull AdSystem                 adSystem;
    /**
     * Stays 0 until Build calls SetId, so an instance constructed outside Build reports ID 0.
     */
    private int                                     providerId = 0;



    public Provider(@NonNull String name) {
        this.name = name;
        adSystem = AdSystem.GetInstance();
    }



    public void Init() {
    }



    public abstract void OnDeviceIdGenerated(@NonNull String deviceId);

    @NonNull
    public abstract JSONObject GetParameters(@NonNull JSONObject dest);



    @CheckResult
    public boolean IsInDebugMode() {
        // True when the FLAG_DEBUGGABLE bit is set in the application info of the AdSystem's
        // activity.
        return (0 != (GetAdSystem().GetActivity().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));
    }

    @CheckResult
    @NonNull
    public String GetDeviceId() {
        return Device.GENERATED_DEVICE_ID;
    }

    @CheckResult
    @NonNull
    public String GetApplicationVersion() {
        return Device.APP_VERSION;
    }

    @CheckResult
    @NonNull
    public AdSystem.EMarket GetDeviceMarket() {
        return Device.MARKET;
    }

    @CheckResult
    @NonNull
    public AdSystem GetAdSystem() {
        return adSystem;
    }

    private void SetId(int id) {
        providerId = id;
    }

    @CheckResult
    public int GetId() {
        return providerId;
    }

    @CheckResult
    @NonNull
    public String GetName() {
        return name;
    }

    @CheckResult
    public boolean RespondsTo(@NonNull String name) {
        // Surrounding spaces and case are ignored, so " admob " matches a provider named AdMob.
        return 0 == name.trim().compareToIgnoreCase(GetName());
    }

    public void WriteConnectedModulesToJson(@NonNull JSONObject data) {
        int modules = 0;
        try {
            // A missing entry or a non-Integer value throws, and the method returns without
            // touching data.
            modules = (int) parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
        } catch (Exception e) {
            return;
        }
        StringBuilder moduleStringBuilder = new StringBuilder();

        // Walks the module flags from First to Last through Next and keeps each one whose bits are
        // all set in the mask; a mask holding two modules gives "NameA, NameB" in enumeration
        // order.
        for (int module = Parameters.EModule.First(); module <= Parameters.EModule.Last(); module = Parameters.EModule.Next(module)) {
            if ( (modules & module) == module ) {
                if (moduleStringBuilder.length() > 0) {
                    moduleStringBuilder.append(", ");
                }
                moduleStringBuilder.append(Parameters.EModule.GetName(module));
            }
        }

        Utils.JSONPut(data, "Modules", moduleStringBuilder);
    }



    public interface Factory {
        /**
         * Receives the whole root map plus the key for this provider's own entries; returning null
         * or throwing makes Provider.Build return null.
         */
        Provider Build(@NonNull Map<Integer, Object> rootParams, int providerParamsKey);
    }



}

/*
 * Fans event calls out to every provider built for the EVENTS module, indexed by provider id, and
 * hands each provider its event keys from server or cached answers. The constructor builds and
 * indexes the providers before PostInit registers the module, so the map is filled once the
 * Communicator holds it. Broadcast calls reach providers in HashMap order, which is unspecified.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the game's events, ad events and ad revenue to the providers that track them (those
 * whose module flags hold EModule.EVENTS). The server's answer names each provider's event keys
 * under "eventkeys", as {"Adjust": {"AdReward": "abc123", ...}}.
 */
@Keep
public class Events extends Module {
    /**
     * Two providers with the same id leave only the one put last.
     */
    @NonNull
    private final Map<Integer, IEventsService> services = new HashMap<>();

    @Keep
    public Events(@NonNull Communicator communicator, @NonNull Map<Integer, Object> params) {
        super(communicator, Parameters.EModule.GetName(Parameters.EModule.EVENTS));
        List<IEventsService> built = Provider.BuildAll(Parameters.EModule.EVENTS, params, IEventsService.class);
        for (IEventsService service : built) {
            // Each built service must also be a Provider, or this cast throws ClassCastException.
            services.put(((Provider) service).GetId(), service);
        }
        PostInit();
    }

    @Keep
    public void SendEvent(@NonNull String name) {
        for (IEventsService service : services.values()) {
            service.SendEvent(name);
        }
    }

    @Keep
    public void SendEvent(int scene, int lifecycle) {
        for (IEventsService service : services.values()) {
            service.SendEvent(scene, lifecycle);
        }
    }

    /** To one provider only; nothing when it doesn't track events. */
    public void SendEvent(int providerId, @NonNull String name, @NonNull Map<String, String> parameters, @Nullable Map<String, Object> values) {
        IEventsService service = services.get(providerId);
        if (service != null) {
            service.SendEvent(name, parameters, values);
        }
    }

    @Keep
    public void SetSessionParameter(@NonNull String key, @NonNull String value) {
        for (IEventsService service : services.values()) {
            service.SetSessionParameter(key, value);
        }
    }

    @Override
    public void Refresh(int requestId, @NonNull JSONObject data) {
        // An answer without "eventkeys" leaves every provider's keys unchanged.
        JSONObject eventKeys = data.optJSONObject("eventkeys");
        if (eventKeys == null) {
            return;
        }
        for (IEventsService service : services.values()) {
            for (Iterator<String> names = eventKeys.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject keys = eventKeys.optJSONObject(name);
                // A provider gets every section whose name it responds to, so one answering to two
                // names receives two UpdateEventKeys calls.
                if (keys != null && ((Provider) service).RespondsTo(name)) {
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> events = keys.keys(); events.hasNext(); ) {
                        String event = events.next();
                        // optString turns a non-string value into its text, so 42 becomes "42".
                        map.put(event, keys.optString(event));
                    }
                    service.UpdateEventKeys(map);
                }
            }
        }
    }

    @Override
    public void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
        // Cached answers are applied like fresh ones; the save times are not used.
        Refresh(0, data);
    }
}

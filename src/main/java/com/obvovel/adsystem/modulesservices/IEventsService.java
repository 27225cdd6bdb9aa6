/*
 * Declares an event-reporting contract: replacing the key map, sending an event by name, by scene
 * and lifecycle integers, or with parameters, and setting session values.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import java.util.Map;

public interface IEventsService {
    void UpdateEventKeys(@NonNull Map<String, String> newEventKeys);
    void SendEvent(@NonNull String event);
    void SendEvent(int scene, int lifecycle);
    void SendEvent(@NonNull String event, @NonNull Map<String, String> parameterKeys, Map<String, Object> parameterValues);
    void SetSessionParameter(@NonNull String key, @NonNull String value);
}

package com.obvovel.adsystem;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A part of the ad system that its Communicator keeps up to date with the server's answers.
 * PostInit registers it with the Communicator and Release unregisters it. The refresh hooks do
 * nothing until a module overrides them.
 */
@Keep
public class Module {
    @NonNull
    private final Communicator communicator;
    @NonNull
    private final String name;

    public Module(@NonNull Communicator communicator, @NonNull String name) {
        this.communicator = communicator;
        this.name = name;
    }

    @CheckResult
    @NonNull
    public Communicator Communicator() {
        return communicator;
    }

    @CheckResult
    @NonNull
    public AdSystem GetAdSystem() {
        return AdSystem.GetInstance();
    }

    @CheckResult
    @NonNull
    public Connection Connection() {
        return communicator.DefaultConnection();
    }

    @CheckResult
    @NonNull
    public Session OpenSession() {
        return Connection().OpenSession();
    }

    @CheckResult
    @NonNull
    public String GetName() {
        return name;
    }

    @Keep
    public void PostInit() {
        communicator.SetModule(this);
    }

    @Keep
    public void Release() {
        communicator.RemoveModule(this);
    }

    public void Start() {
    }

    public void Refresh(int requestId, @NonNull JSONObject data) {
    }

    public void RefreshFailed(int requestId) {
    }

    public void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
    }

    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject query, boolean isExtended) {
        return query;
    }

    public void OnLanguageChanged(@NonNull String language) {
    }
}

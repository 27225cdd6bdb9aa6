/*
 * Keeps a registry of ad units keyed by id and routes load, show, availability and reward queries
 * to them. Subclasses supply CreateAdUnit, which SetAdUnitIds calls to add units for newly listed
 * ids, while units whose ids are no longer listed are dropped. Two lock levels are used: the map's
 * own monitor guards lookups and changes to the registry, and each unit's monitor guards its
 * reset, check and act sequence. The map lock is released before a unit is driven, and Show and
 * IsAvailable pick their unit from a snapshot of the map.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService {
    /**
     * Contract the service drives: ResetIfObsolete is called before every state check, Load only
     * when the unit is neither loaded, loading nor showing, and Show only when it is loaded and
     * not showing.
     */
    public interface AdUnit {
        void Load();
        boolean Show();
        void ResetIfObsolete();
        boolean IsLoading();
        boolean IsLoaded();
        boolean IsShowing();
        AdUnitId GetId();
        float GetRewardAmount();
        @Nullable String GetRewardCurrency();
        void SetPlayerId(@Nullable String playerId);
    }

    @NonNull
    protected final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();

    /**
     * Factory hook called from SetAdUnitIds while the map lock is held, once for each listed id
     * that has no unit yet.
     */
    public abstract AdUnit CreateAdUnit(@NonNull AdUnitId adUnitId);

    public void Load(@Nullable final AdUnitId adUnitId) {
        AdUnit adUnit;
        synchronized (adUnits) {
            adUnit = adUnits.get(adUnitId);
        }
        if (adUnit != null) {
            // Reset and checks run under the unit's lock, so no other call from this class can
            // start a load or show between the check and the call. A null or unknown id does
            // nothing.
            synchronized (adUnit) {
                adUnit.ResetIfObsolete();
                if (!adUnit.IsLoaded() && !adUnit.IsLoading() && !adUnit.IsShowing()) {
                    adUnit.Load();
                }
            }
        }
    }

    public boolean Show(@Nullable final AdUnitId requestedAdUnitId) {
        Map<AdUnitId, AdUnit> adUnitsCopy;
        synchronized (adUnits) {
            adUnitsCopy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        // A null id means any loaded unit; HashMap iteration order is unspecified, so which loaded
        // unit is chosen is not fixed.
        if (requestedAdUnitId == null) {
            for (AdUnit candidate : adUnitsCopy.values()) {
                if (candidate.IsLoaded()) {
                    adUnit = candidate;
                    break;
                }
            }
        } else {
            adUnit = adUnitsCopy.get(requestedAdUnitId);
        }

        boolean isShown = false;
        if (adUnit != null) {
            synchronized (adUnit) {
                adUnit.ResetIfObsolete();
                // Rechecked under the unit lock because the candidate was picked without it and
                // ResetIfObsolete may have cleared its loaded state.
                if (adUnit.IsLoaded() && !adUnit.IsShowing()) {
                    isShown = adUnit.Show();
                }
            }
        }
        return isShown;
    }

    public boolean IsAvailable(@Nullable final AdUnitId requestedAdUnitId) {
        Map<AdUnitId, AdUnit> adUnitsCopy;
        synchronized (adUnits) {
            adUnitsCopy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        if (requestedAdUnitId == null) {
            for (AdUnit candidate : adUnitsCopy.values()) {
                if (candidate.IsLoaded()) {
                    adUnit = candidate;
                    break;
                }
            }
        } else {
            adUnit = adUnitsCopy.get(requestedAdUnitId);
        }

        // A requested id that is registered but not loaded also ends as false, after the reset
        // check below.
        if (adUnit == null) {
            return false;
        }
        synchronized (adUnit) {
            adUnit.ResetIfObsolete();
            return adUnit.IsLoaded();
        }
    }

    public void OnPlayerIdChanged(@Nullable final String playerId) {
        synchronized (adUnits) {
            // SetPlayerId runs for every unit while the registry lock is held.
            for (AdUnit adUnit : adUnits.values()) {
                adUnit.SetPlayerId(playerId);
            }
        }
    }

    public void SetAdUnitIds(@NonNull final List<AdUnitId> adUnitIds) {
        synchronized (adUnits) {
            // Removal runs before creation and existing units are kept with their state. Example:
            // map {A, B}, list [B, C] gives A removed, B kept, C created. A duplicate id in the
            // list gets one unit, because containsKey sees the first put.
            Iterator<Map.Entry<AdUnitId, AdUnit>> iterator = adUnits.entrySet().iterator();
            while (iterator.hasNext()) {
                if (!adUnitIds.contains(iterator.next().getKey())) {
                    iterator.remove();
                }
            }
            for (AdUnitId adUnitId : adUnitIds) {
                if (!adUnits.containsKey(adUnitId)) {
                    adUnits.put(adUnitId, CreateAdUnit(adUnitId));
                }
            }
        }
    }

    @Nullable
    public String GetRewardCurrency(@Nullable final AdUnitId adUnitId) {
        AdUnit adUnit;
        synchronized (adUnits) {
            adUnit = adUnits.get(adUnitId);
        }
        if (adUnit != null) {
            return adUnit.GetRewardCurrency();
        }
        return null;
    }

    public float GetRewardAmount(@Nullable final AdUnitId adUnitId) {
        AdUnit adUnit;
        synchronized (adUnits) {
            adUnit = adUnits.get(adUnitId);
        }
        if (adUnit != null) {
            return adUnit.GetRewardAmount();
        }
        // 0 means the id has no registered unit.
        return 0.0f;
    }

    @NonNull
    public Map<AdUnitId, AdUnit> GetAdUnits() {
        synchronized (adUnits) {
            // Shallow copy, so callers can iterate without the lock while still sharing the unit
            // objects.
            return new HashMap<>(adUnits);
        }
    }

    @Nullable
    public AdUnit GetAdUnit(@Nullable AdUnitId adUnitId) {
        synchronized (adUnits) {
            return adUnits.get(adUnitId);
        }
    }

    @NonNull
    public ArrayList<AdUnitId> GetAllAdUnitIds() {
        ArrayList<AdUnitId> allAdUnitIds = new ArrayList<>();
        synchronized (adUnits) {
            allAdUnitIds.addAll(adUnits.keySet());
        }
        return allAdUnitIds;
    }

    @NonNull
    public JSONArray GetAllAdUnitIdsJson() {
        JSONArray adUnitsJsonArray = new JSONArray();
        synchronized (adUnits) {
            for (AdUnitId adUnitId : adUnits.keySet()) {
                // Each id is written in its toString form.
                adUnitsJsonArray.put(adUnitId.toString());
            }
        }
        return adUnitsJsonArray;
    }
}

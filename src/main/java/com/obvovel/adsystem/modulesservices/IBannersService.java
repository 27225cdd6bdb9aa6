/*
 * Sets the contract for banner providers: showing, hiding and refreshing the banner, reporting
 * availability, handing over its possibly null view, and adding or removing Banners.IBanners
 * listeners.
 */
package com.obvovel.adsystem.modulesservices;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Banners;

/** What a provider serving the Banners module does. */
public interface IBannersService {
    void BannersShow();
    void BannersHide();
    void BannersRefresh();
    boolean BannersAvailable();
    @Nullable View BannersGetView();
    void BannersAddListener(@NonNull Banners.IBanners listener);
    void BannersRemoveListener(@NonNull Banners.IBanners listener);
}

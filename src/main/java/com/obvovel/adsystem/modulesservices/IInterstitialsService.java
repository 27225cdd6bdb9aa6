/*
 * Sets the contract for interstitial providers: loading and showing an interstitial, and adding or
 * removing Interstitials.IInterstitials listeners that hear about it.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Interstitials;

/** What a provider serving the Interstitials module does. */
public interface IInterstitialsService {
    void InterstitialAddListener(@NonNull Interstitials.IInterstitials listener);
    void InterstitialRemoveListener(@NonNull Interstitials.IInterstitials listener);
    void InterstitialLoad();
    void InterstitialShow();
}

package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Offerwalls;

/** What a provider serving the Offerwalls module does. */
public interface IOfferwallsService {
    void OfferwallsAddListener(@NonNull Offerwalls.IOfferwalls listener);
    void OfferwallsRemoveListener(@NonNull Offerwalls.IOfferwalls listener);
    boolean OfferwallsShow();
    void Refresh();
}

/*
 * Application subclass that adds nothing beyond the platform's default startup.
 */
package com.obvovel.flyingfever;

import android.app.Application;

public class FlyingFeverApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

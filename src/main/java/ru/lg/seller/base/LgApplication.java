/*
 * Binds the user preference store to the application context at startup.
 */
package ru.lg.seller.base;

import android.app.Application;

public class LgApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UserPreference.init(this);
    }
}

/*
 * Keeps a process-wide App reference, a cached premium flag and a list of activities waiting to be
 * notified. onCreate stores the instance and computes the flag from purchase preferences. It then
 * creates the listener list, runs startup and ad initialisation, and builds the app-open ad
 * manager, so the listener methods depend on onCreate having run.
 */
package com.valsalix.screenrecorder;

import com.valsalix.screenrecorder.ads.AppOpenManager;

import java.util.ArrayList;
import java.util.List;

import app.attrs.BaseActivity;
import app.prefs.PurchasePrefs;
import app.ads.AdManager;
import base.BaseApplication;
import startup.AppStartup;

public class App extends BaseApplication {
    private static App instance;
    public static boolean isInitialized;
    public static boolean isPremium;
    public AppOpenManager appOpenManager;
    private static List<BaseActivity> listeners;

    public static App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }
    /**
     * The flag is true when the stored preferences report either a purchase or an active state; it
     * is both stored and returned.
     */
    public static boolean refreshPremium() {
        if (PurchasePrefs.getInstance(App.getInstance()).isPurchased() || PurchasePrefs.getInstance(App.getInstance()).isActive()) {
            isPremium = true;
        } else {
            isPremium = false;
        }
        return isPremium;
    }

    private static synchronized void setInstance(App instance) {
        App.instance = instance;
    }

    /**
     * Each registered activity is notified once, then the list is emptied, so later notifications
     * need fresh registrations.
     */
    public void notifyListenersAndClear() {
        for (BaseActivity listener : listeners) {
            listener.onAppNotified();
        }
        listeners.clear();
    }

    public void addListener(BaseActivity baseActivity) {
        listeners.add(baseActivity);
    }
    public void removeListener(BaseActivity baseActivity) {
        listeners.remove(baseActivity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An instance already set by getInstance is kept rather than replaced.
        if (instance == null)
            setInstance(this);

        isPremium = refreshPremium();
        listeners = new ArrayList<>();
        AppStartup.init(this);

        AdManager.getInstance().initialize(this);
        appOpenManager = new AppOpenManager(this);
    }
}

/*
 * Reads and writes purchase state flags and a time string in a private preferences file through
 * one process-wide instance, committing each change synchronously through a single reused editor.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchasePrefs {

    private static PurchasePrefs instance = null;
    private final String PREFS_NAME = "purchase_info_pref";
    private final String purchaseKey = "purchase";
    private final String timeKey = "time";
    private final String activeKey = "active";
    private final String expiredKey = "expired";

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PurchasePrefs(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used, and only to open the
     * preferences file.
     */
    public static synchronized PurchasePrefs getInstance(Context ctx) {
        if (instance == null) {
            instance = new PurchasePrefs(ctx);
        }
        return instance;
    }

    /**
     * Each flag getter returns false when its key has never been written.
     */
    public boolean isPurchased() {
        return prefs.getBoolean(purchaseKey, false);
    }

    public boolean isActive() {
        return prefs.getBoolean(activeKey, false);
    }

    public boolean isExpired() {
        return prefs.getBoolean(expiredKey, false);
    }

    /**
     * Returns an empty string until setTime stores a value; stored text comes back as given.
     */
    public String getTime() {
        return prefs.getString(timeKey, "");
    }

    public void setActive(boolean personList) {
        editor.putBoolean(activeKey, personList);
        editor.commit();
    }

    public void setExpired(boolean personList) {
        editor.putBoolean(expiredKey, personList);
        editor.commit();
    }

    public void setTime(String personList) {
        editor.putString(timeKey, personList);
        editor.commit();
    }
}

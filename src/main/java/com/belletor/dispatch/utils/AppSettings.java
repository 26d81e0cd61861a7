/*
 * Persists login, startup, update-check and display choices in the default SharedPreferences
 * through one lazily made instance. Each getter supplies its own default when the key is absent.
 * Each setter writes its key with commit, which writes synchronously before returning.
 */
package com.belletor.dispatch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings over the default SharedPreferences (the keys differ from LibSettings').
 */
public class AppSettings {

    public static final String KEY_SERVER = "key_server";
    public static final String KEY_ENTID = "key_entid";
    public static final String KEY_USERID = "key_userid";
    public static final String KEY_PASSWORD = "key_password";
    public static final String KEY_AUTO_LOGIN = "key_auto_login";
    public static final String KEY_AUTO_LAUNCH = "key_auto_launch";
    public static final String KEY_FIRST_USE = "key_first_use";
    public static final String KEY_LAST_CHECK_UPDATE = "key_last_check_update";
    public static final String KEY_MAP_TYPE = "key_map_type";
    public static final String KEY_SCREEN_ON = "key_screen_on";
    public static final String KEY_SHOW_RADIUS = "key_show_radius";

    // The host LoginActivity shows as hint and stores when the server field is left empty.
    public static final String DEFAULT_SERVER = "dispd.server.example";

    /**
     * The single instance, made by the first getInstance call and kept for the life of the
     * process.
     */
    private static AppSettings settings;

    private final SharedPreferences preferences;

    /**
     * The first caller's context creates the singleton; later contexts are ignored.
     */
    public static AppSettings getInstance(final Context context) {
        if (settings == null) {
            settings = new AppSettings(context);
        }
        return settings;
    }

    private AppSettings(final Context context) {
        // Uses the default preferences file of the context's package; the context itself is not
        // stored.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getServer() {
        // An unset server reads as DEFAULT_SERVER; setServer(null) removes the key, so that value
        // also reads back as the default.
        return preferences.getString(KEY_SERVER, DEFAULT_SERVER);
    }
    public void setServer(String server) {
        // commit blocks until the write finishes, and its success flag is discarded.
        preferences.edit().putString(KEY_SERVER, server).commit();
    }

    public String getEntid() {
        // Null until set, like the user id and the password.
        return preferences.getString(KEY_ENTID, null);
    }
    public void setEntid(String entid) {
        preferences.edit().putString(KEY_ENTID, entid).commit();
    }

    public String getUserid() {
        return preferences.getString(KEY_USERID, null);
    }
    public void setUserid(String userid) {
        preferences.edit().putString(KEY_USERID, userid).commit();
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }
    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).commit();
    }

    public boolean getAutoLogin() {
        return preferences.getBoolean(KEY_AUTO_LOGIN, false);
    }
    public void setAutoLogin(boolean autoLogin) {
        preferences.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).commit();
    }

    public boolean getAutoLaunch() {
        return preferences.getBoolean(KEY_AUTO_LAUNCH, false);
    }
    public void setAutoLaunch(boolean autoLaunch) {
        preferences.edit().putBoolean(KEY_AUTO_LAUNCH, autoLaunch).commit();
    }

    public boolean getFirstUse() {
        // True until something stores false, so a fresh install counts as first use.
        return preferences.getBoolean(KEY_FIRST_USE, true);
    }
    public void setFirstUse(boolean firstUse) {
        preferences.edit().putBoolean(KEY_FIRST_USE, firstUse).commit();
    }

    public long getLastCheckUpdate() {
        // 0 means no check has been stored; the unit is whatever the caller stores.
        return preferences.getLong(KEY_LAST_CHECK_UPDATE, 0);
    }
    public void setLastCheckUpdate(long time) {
        preferences.edit().putLong(KEY_LAST_CHECK_UPDATE, time).commit();
    }

    /**
     * 0 Baidu, 1 Google, 2 OSM.
     */
    public int getMapType() {
        // Defaults to 0 (Baidu); no range check is made here, so any stored int is returned.
        return preferences.getInt(KEY_MAP_TYPE, 0);
    }
    public void setMapType(int mapType) {
        preferences.edit().putInt(KEY_MAP_TYPE, mapType).commit();
    }

    public boolean getScreenOn() {
        return preferences.getBoolean(KEY_SCREEN_ON, false);
    }
    public void setScreenOn(boolean screenOn) {
        preferences.edit().putBoolean(KEY_SCREEN_ON, screenOn).commit();
    }

    public boolean getShowRadius() {
        return preferences.getBoolean(KEY_SHOW_RADIUS, false);
    }
    public void setShowRadius(boolean showRadius) {
        preferences.edit().putBoolean(KEY_SHOW_RADIUS, showRadius).commit();
    }
}

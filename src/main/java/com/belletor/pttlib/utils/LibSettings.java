/*
 * Keeps the library's settings in the app's default SharedPreferences through one process-wide
 * instance: float-window position, audio and volume levels, key bindings, login credentials, Wi-Fi
 * details and the mic target. Each getter reads one key with a default, and each setter writes
 * that same key with a synchronous commit, so values survive restarts and the next getter sees
 * them at once. One default depends on the device: strong-online mode starts on only for Huawei
 * phones on API 24 or later, worked out once when the instance is built.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Observable;

public class LibSettings extends Observable {
	
	/**
	 * These strings are the names stored in the preferences file; renaming one orphans any value
	 * already saved under the old name.
	 */
	public static final String KEY_FLOAT_WINDOW_X = "key_float_window_x";
	public static final String KEY_FLOAT_WINDOW_Y = "key_float_window_y";
	public static final String KEY_HANDMIC_ADDRESS = "key_handmic_address";
	public static final String KEY_SHOW_STATUS_BAR = "key_show_status_bar";
	public static final String KEY_HEADSET_KEY = "key_headset_key";
	public static final String KEY_TTS_ON = "key_tts_on";
	public static final String KEY_RECORD_MODE = "key_record_mode";
	public static final String KEY_VOICE_DELAY = "key_voice_delay";
	public static final String KEY_FIX_3S = "key_fix_3s";
	public static final String KEY_FIX_MTU = "key_fix_mtu";
	public static final String KEY_FORCE_TCP = "key_force_tcp";
	public static final String KEY_ALERT_TYPE = "key_alert_type";
	public static final String KEY_VOLUME_ONLINE = "key_volume_online";
	public static final String KEY_VOLUME_OFFLINE = "key_volume_offline";
	public static final String KEY_VOLUME_I_BEGIN = "key_volume_i_begin";
	public static final String KEY_VOLUME_I_END = "key_volume_i_end";
	public static final String KEY_VOLUME_OTHER_BEGIN = "key_volume_other_begin";
	public static final String KEY_VOLUME_OTHER_END = "key_volume_other_end";
	public static final String KEY_BROADCAST_DOWN = "key_broadcast_down";
	public static final String KEY_BROADCAST_UP = "key_broadcast_up";
	
	public static final String KEY_FLOAT_WINDOW = "key_float_window";
	public static final String KEY_PTT_KEYCODE = "key_ptt_keycode";
	public static final String KEY_BT_SHORT_CLICK = "key_bt_short_click";
	
	public static final String KEY_STRONG_ONLINE = "key_strong_online";
	public static final String KEY_LOCATION_ON = "key_location_on";
	
	public static final String KEY_HOST_LIB = "key_host_lib";
	/**
	 * The stored name for the enterprise id is "key_id_lib", so that string, not the constant's
	 * name, is what must stay stable.
	 */
	public static final String KEY_ENTID_LIB = "key_id_lib";
	public static final String KEY_USERID_LIB = "key_userid_lib";
	public static final String KEY_PASSWORD_LIB = "key_password_lib";
	
	public static final String KEY_NOTIF_INTENT = "key_notif_intent";
	
	public static final String KEY_SSID = "key_ssid";
	public static final String KEY_SSID_PASSWORD = "key_ssid_password";
	
	public static final String KEY_MIC_TARGET_TYPE = "key_mic_target_type";
	public static final String KEY_MIC_TARGET_ID = "key_mic_target_id";
	public static final String KEY_APP_VOICE_ON = "key_app_voice_on";
	
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LibSettings settings;
    
    private final SharedPreferences preferences;
    
    /**
     * Worked out once per instance. isHuaweiPhone may read system properties or build.prop, so the
     * ROM probe runs only at construction; newHuawei then feeds the default of getStrongOnline.
     */
    private boolean newPhone = Build.VERSION.SDK_INT>=24;
    private boolean isHuawei = LibCommonUtil.isHuaweiPhone();
    private boolean newHuawei = newPhone&&isHuawei;
    
    /**
     * The first call fixes which context opens the preferences; contexts passed to later calls are
     * ignored.
     */
    public static LibSettings getInstance(final Context context) {
        if (settings == null) {
            settings = new LibSettings(context);
        }
        return settings;
    }
    
    private LibSettings(final Context context) {
        // Uses the package's default preferences file, the same one any preference screen using
        // the default would share.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
	
	/**
	 * Both coordinates default to 0 until a position has been saved.
	 */
	public int getFloatWindowX() {
		return preferences.getInt(KEY_FLOAT_WINDOW_X, 0);
	}
	public void setFloatWindowX(int x) {
		// commit writes synchronously, so the value is on disk before the setter returns; its
		// success flag is not passed back to the caller.
		preferences.edit().putInt(KEY_FLOAT_WINDOW_X, x).commit();
	}
	
	public int getFloatWindowY() {
		return preferences.getInt(KEY_FLOAT_WINDOW_Y, 0);
	}
	public void setFloatWindowY(int y) {
		preferences.edit().putInt(KEY_FLOAT_WINDOW_Y, y).commit();
	}
	
	public String getHandmicAddress() {
		// Null until an address has been saved.
		return preferences.getString(KEY_HANDMIC_ADDRESS, null);
	}
	public void setHandmicAddress(String address) {
		preferences.edit().putString(KEY_HANDMIC_ADDRESS, address).commit();
	}
	
	public boolean getShowStatusBar() {
		// Status bar, headset key and TTS all default to on when never set.
		return preferences.getBoolean(KEY_SHOW_STATUS_BAR, true);
	}
	public void setShowStatusBar(boolean statusBar) {
		preferences.edit().putBoolean(KEY_SHOW_STATUS_BAR, statusBar).commit();
	}
	
	public boolean getSupportHeadsetKey() {
		return preferences.getBoolean(KEY_HEADSET_KEY, true);
	}
	public void setSupportHeadsetKey(boolean supportHeadsetKey) {
		preferences.edit().putBoolean(KEY_HEADSET_KEY, supportHeadsetKey).commit();
	}
	
	public boolean getTtsOn() {
		return preferences.getBoolean(KEY_TTS_ON, true);
	}
	public void setTtsOn(boolean ttsOn) {
		preferences.edit().putBoolean(KEY_TTS_ON, ttsOn).commit();
	}
	
	/**
	 * Defaults to mode 0; what each mode number means is decided by the code that reads it.
	 */
	public int getRecordMode() {
		return preferences.getInt(KEY_RECORD_MODE, 0);
	}
	public void setRecordMode(int recordMode) {
		preferences.edit().putInt(KEY_RECORD_MODE, recordMode).commit();
	}
	
	public void setVoiceDelay(int voiceDelay) {
		preferences.edit().putInt(KEY_VOICE_DELAY, voiceDelay).commit();
	}
	public int getVoiceDelay() {
		// Defaults to 3 when never set; the unit is decided by the code that reads it.
		return preferences.getInt(KEY_VOICE_DELAY, 3);
	}
	
	/**
	 * The fix and force flags default to false, so each one stays off until a setter turns it on.
	 */
	public boolean getFix3s() {
		return preferences.getBoolean(KEY_FIX_3S, false);
	}
	public void setFix3s(boolean fix3s) {
		preferences.edit().putBoolean(KEY_FIX_3S, fix3s).commit();
	}
	
	public boolean getFixMtu() {
		return preferences.getBoolean(KEY_FIX_MTU, false);
	}
	public void setFixMtu(boolean fixMtu) {
		preferences.edit().putBoolean(KEY_FIX_MTU, fixMtu).commit();
	}
	
	public boolean getForceTcp() {
		return preferences.getBoolean(KEY_FORCE_TCP, false);
	}
	public void setForceTcp(boolean forceTcp) {
		preferences.edit().putBoolean(KEY_FORCE_TCP, forceTcp).commit();
	}
	
	/**
	 * Defaults to 0 when no alert type has been saved.
	 */
	public int getAlertType() {
		return preferences.getInt(KEY_ALERT_TYPE, 0);
	}
	public void setAlertType(int alertType) {
		preferences.edit().putInt(KEY_ALERT_TYPE, alertType).commit();
	}
	
	/**
	 * Every volume defaults to 100 when unset. Each getter reads the key written by the
	 * setKeyVolume setter of the same name stem, e.g. getVolumeOnline reads what
	 * setKeyVolumeOnline wrote.
	 */
	public int getVolumeOnline() {
		return preferences.getInt(KEY_VOLUME_ONLINE, 100);
	}
	public void setKeyVolumeOnline(int keyVolumeOnline) {
		preferences.edit().putInt(KEY_VOLUME_ONLINE, keyVolumeOnline).commit();
	}
	
	public int getVolumeOffLine() {
		return preferences.getInt(KEY_VOLUME_OFFLINE, 100);
	}
	public void setKeyVolumeOffline(int keyVolumeOffline) {
		preferences.edit().putInt(KEY_VOLUME_OFFLINE, keyVolumeOffline).commit();
	}
	
	/**
	 * Reads KEY_VOLUME_I_BEGIN, the key that setKeyVolumeIBegin writes; the talk-room end getter
	 * pairs with setKeyVolumeIEnd the same way.
	 */
	public int getVolumeTalkroomBegin() {
		return preferences.getInt(KEY_VOLUME_I_BEGIN, 100);
	}
	public void setKeyVolumeIBegin(int keyVolumeIBegin) {
		preferences.edit().putInt(KEY_VOLUME_I_BEGIN, keyVolumeIBegin).commit();
	}
	
	public int getVolumeTalkroomEnd() {
		return preferences.getInt(KEY_VOLUME_I_END, 100);
	}
	public void setKeyVolumeIEnd(int keyVolumeIEnd) {
		preferences.edit().putInt(KEY_VOLUME_I_END, keyVolumeIEnd).commit();
	}
	
	public int getVolumeOtherBegin() {
		return preferences.getInt(KEY_VOLUME_OTHER_BEGIN, 100);
	}
	public void setKeyVolumeOtherBegin(int keyVolumeOtherBegin) {
		preferences.edit().putInt(KEY_VOLUME_OTHER_BEGIN, keyVolumeOtherBegin).commit();
	}
	
	public int getVolumeOtherEnd() {
		return preferences.getInt(KEY_VOLUME_OTHER_END, 100);
	}
	public void setKeyVolumeOtherEnd(int keyVolumeOtherEnd) {
		preferences.edit().putInt(KEY_VOLUME_OTHER_END, keyVolumeOtherEnd).commit();
	}
	
	/**
	 * Both broadcast strings are null until set, so readers must handle a missing value.
	 */
	public String getBroadcastDown() {
		return preferences.getString(KEY_BROADCAST_DOWN, null);
	}
	public void setBroadcastDown(String broadcastDown) {
		preferences.edit().putString(KEY_BROADCAST_DOWN, broadcastDown).commit();
	}
	
	public String getBroadcastUp() {
		return preferences.getString(KEY_BROADCAST_UP, null);
	}
	public void setBroadcastUp(String broadcastUp) {
		preferences.edit().putString(KEY_BROADCAST_UP, broadcastUp).commit();
	}
	
	/**
	 * The float window is off by default.
	 */
	public boolean getFloatWindow() {
		return preferences.getBoolean(KEY_FLOAT_WINDOW, false);
	}
	public void setFloatWindow(boolean floatWindow) {
		preferences.edit().putBoolean(KEY_FLOAT_WINDOW, floatWindow).commit();
	}
	
	/**
	 * Returns 0 when no key code has been saved.
	 */
	public int getPttKeycode() {
		return preferences.getInt(KEY_PTT_KEYCODE, 0);
	}
	public void setPttKeycode(int pttKeycode) {
		preferences.edit().putInt(KEY_PTT_KEYCODE, pttKeycode).commit();
	}
	
	/**
	 * Short click is off by default.
	 */
	public boolean getBtShortClick() {
		return preferences.getBoolean(KEY_BT_SHORT_CLICK, false);
	}
	public void setBtShortClick(boolean btShortClick) {
		preferences.edit().putBoolean(KEY_BT_SHORT_CLICK, btShortClick).commit();
	}
	
	public boolean getStrongOnline() {
		// The default follows the device: true only when newHuawei holds, that is API 24 or later
		// on a Huawei phone. Once setStrongOnline has stored a value, that value is returned
		// instead.
		return preferences.getBoolean(KEY_STRONG_ONLINE, newHuawei);
	}
	public void setStrongOnline(boolean strongOnline) {
		preferences.edit().putBoolean(KEY_STRONG_ONLINE, strongOnline).commit();
	}
	
	/**
	 * Location reporting defaults to on.
	 */
	public boolean getLocationOn() {
		return preferences.getBoolean(KEY_LOCATION_ON, true);
	}
	public void setLocationOn(boolean locationOn) {
		preferences.edit().putBoolean(KEY_LOCATION_ON, locationOn).commit();
	}
	
	public String getHost() {
		// Falls back to a built-in host name until setHost stores one.
		return preferences.getString(KEY_HOST_LIB, "ptt-server.example");
	}
	/**
	 * Passing null to a SharedPreferences string setter removes the key, so the getter returns its
	 * default again.
	 */
	public void setHost(String host) {
		preferences.edit().putString(KEY_HOST_LIB, host).commit();
	}
	
	public String getEntid() {
		// Enterprise id, user id and password are all null until saved, which callers can use to
		// tell that no login has been stored.
		return preferences.getString(KEY_ENTID_LIB, null);
	}
	public void setEntid(String entid) {
		preferences.edit().putString(KEY_ENTID_LIB, entid).commit();
	}
	public String getUserid() {
		return preferences.getString(KEY_USERID_LIB, null);
	}
	public void setUserid(String userid) {
		preferences.edit().putString(KEY_USERID_LIB, userid).commit();
	}
	public String getPassword() {
		return preferences.getString(KEY_PASSWORD_LIB, null);
	}
	/**
	 * The password string is stored exactly as given; nothing here hashes or encodes it.
	 */
	public void setPassword(String password) {
		preferences.edit().putString(KEY_PASSWORD_LIB, password).commit();
	}
	
	public String getNotifIntent() {
		return preferences.getString(KEY_NOTIF_INTENT, null);
	}
	public void setNotifIntent(String notifIntent) {
		preferences.edit().putString(KEY_NOTIF_INTENT, notifIntent).commit();
	}
	
	/**
	 * The SSID and its password are null until saved.
	 */
	public String getSsid() {
		return preferences.getString(KEY_SSID, null);
	}
	public void setSSid(String ssid) {
		preferences.edit().putString(KEY_SSID, ssid).commit();
	}
	public String getSsidPassword() {
		return preferences.getString(KEY_SSID_PASSWORD, null);
	}
	public void setSSidPassword(String sSidPassword) {
		preferences.edit().putString(KEY_SSID_PASSWORD, sSidPassword).commit();
	}
	
	public int getMicTargetType() {
		// Returns -1 when no type has been saved, while the id getter below defaults to 0 instead.
		return preferences.getInt(KEY_MIC_TARGET_TYPE, -1);
	}
	public void setMicTargetType(int type) {
		preferences.edit().putInt(KEY_MIC_TARGET_TYPE, type).commit();
	}
	
	public int getMicTargetId() {
		return preferences.getInt(KEY_MIC_TARGET_ID, 0);
	}
	public void setMicTargetId(int id) {
		preferences.edit().putInt(KEY_MIC_TARGET_ID, id).commit();
	}
	
	public boolean getAppVoiceOn() {
		// App voice prompts default to on.
		return preferences.getBoolean(KEY_APP_VOICE_ON, true);
	}
	public void setAppVoiceOn(boolean voiceOn) {
		preferences.edit().putBoolean(KEY_APP_VOICE_ON, voiceOn).commit();
	}
}

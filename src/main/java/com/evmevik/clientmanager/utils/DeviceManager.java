/*
 * Keeps one device identifier per install: the constructor loads it from private preferences or
 * generates and stores a new one, and the getters return that cached value.
 */
package com.evmevik.clientmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceManager {
    
    private static final String PREF_NAME = "device_prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    
    private Context context;
    private SharedPreferences prefs;
    private String deviceId;
    
    public DeviceManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Resolved once here, so the getters never read preferences again.
        deviceId = getOrCreateDeviceId();
    }
    
    private String getOrCreateDeviceId() {
        String savedId = prefs.getString(KEY_DEVICE_ID, null);
        if (savedId != null && !savedId.isEmpty()) {
            return savedId;
        }
        
        // Генерируем новый ID
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        // A name-based UUID from the Android ID plus the current time, so each generation differs;
        // only the stored copy keeps the ID stable across launches.
        String uniqueId = UUID.nameUUIDFromBytes((androidId + System.currentTimeMillis()).getBytes()).toString();
        
        prefs.edit().putString(KEY_DEVICE_ID, uniqueId).apply();
        return uniqueId;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public String getShortDeviceId() {
        // For a generated ID this is the first eight hex digits, before the first hyphen.
        return deviceId.substring(0, 8);
    }
}

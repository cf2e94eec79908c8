/*
 * Tracks a PRO flag with an expiry time in private preferences and refreshes it from the server at
 * most once a day unless forced. checkStatus calls ApiService, writes only changes of the flag
 * through setPro, then notifyListener reports isPro, the formatted expiry and the days left, all
 * read back from preferences rather than from the response. isPro also clears the stored flag once
 * the stored expiry has passed, so reading the status can write preferences.
 */
package com.evmevik.clientmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmevik.clientmanager.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ProManager {
    
    private static final String PREF_NAME = "pro_prefs";
    private static final String KEY_IS_PRO = "is_pro";
    private static final String KEY_PRO_EXPIRY = "pro_expiry";
    private static final String KEY_PRO_TYPE = "pro_type";
    private static final String KEY_LAST_CHECK = "last_check";
    
    private Context context;
    private SharedPreferences prefs;
    private ApiService apiService;
    /**
     * Optional; with none set, checkStatus still updates preferences but reports nothing.
     */
    private ProStatusListener listener;
    
    public interface ProStatusListener {
        void onStatusChanged(boolean isPro, String expiresAt, int daysLeft);
    }
    
    public ProManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        apiService = new ApiService(context);
    }
    
    public void setListener(ProStatusListener listener) {
        this.listener = listener;
    }
    
    public boolean isPro() {
        boolean isPro = prefs.getBoolean(KEY_IS_PRO, false);
        if (!isPro) return false;
        
        long expiry = prefs.getLong(KEY_PRO_EXPIRY, 0);
        // An expiry of 0 counts as no limit here; a stored expiry one millisecond in the past
        // clears the flag, expiry and type.
        if (expiry != 0 && expiry <= System.currentTimeMillis()) {
            // PRO истёк
            setPro(false, 0, "");
            return false;
        }
        return true;
    }
    
    public void checkStatus(boolean force) {
        long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0);
        // 86,400,000 ms; a stored last check of 0 makes the first call query the server.
        long oneDay = 24 * 60 * 60 * 1000;
        
        if (!force && System.currentTimeMillis() - lastCheck < oneDay) {
            // Используем кэш
            notifyListener();
            return;
        }
        
        apiService.checkProStatus(new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Recorded only on success, so after an error the next unforced call asks the
                // server again.
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
                
                boolean isActive = response.optBoolean("is_pro", false);
                String proType = response.optString("pro_type", null);
                String expiresAt = response.optString("expires_at", null);
                int daysLeft = response.optInt("days_left", 0);
                
                // Only changes of the flag are written: an already active PRO keeps its stored
                // expiry and type even if the response carries new ones.
                if (!isActive && prefs.getBoolean(KEY_IS_PRO, false)) {
                    setPro(false, 0, "");
                } else if (isActive && !prefs.getBoolean(KEY_IS_PRO, false)) {
                    long expiry = 0;
                    if (expiresAt != null && !expiresAt.isEmpty()) {
                        try {
                            // Parsed in the device's default time zone; a missing or unparsable
                            // date leaves expiry at 0, which isPro treats as unlimited.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            expiry = sdf.parse(expiresAt).getTime();
                        } catch (Exception e) {}
                    }
                    setPro(true, expiry, proType);
                }
                
                notifyListener();
            }
            
            @Override
            public void onError(String error) {
                // Reports the cached local state instead.
                notifyListener();
            }
        });
    }
    
    public void forceCheckStatus() {
        checkStatus(true);
    }
    
    private void setPro(boolean isPro, long expiry, String type) {
        prefs.edit()
                .putBoolean(KEY_IS_PRO, isPro)
                .putLong(KEY_PRO_EXPIRY, expiry)
                .putString(KEY_PRO_TYPE, type)
                .apply();
    }
    
    private void notifyListener() {
        if (listener != null) {
            // getDaysLeft and isPro may each clear an expired flag before the listener sees it.
            int daysLeft = (int) getDaysLeft();
            listener.onStatusChanged(isPro(), getExpiryDate(), daysLeft);
        }
    }
    
    public String getExpiryDate() {
        long expiry = prefs.getLong(KEY_PRO_EXPIRY, 0);
        if (expiry == 0) return "Не активен";
        if (expiry == Long.MAX_VALUE) return "Бессрочно";
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(new Date(expiry));
    }
    
    public long getDaysLeft() {
        if (!isPro()) return 0;
        
        long expiry = prefs.getLong(KEY_PRO_EXPIRY, 0);
        // -1 marks unlimited, distinct from 0, which means inactive or expired.
        if (expiry == Long.MAX_VALUE) return -1; // бессрочно
        
        long diff = expiry - System.currentTimeMillis();
        if (diff <= 0) return 0;
        // Whole days, truncated: 36 hours left gives 1.
        return diff / (24 * 60 * 60 * 1000);
    }
}

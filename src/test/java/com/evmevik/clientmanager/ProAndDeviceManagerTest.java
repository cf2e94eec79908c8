/*
 * Tests the PRO status manager and the device id kept by DeviceManager. Listener results are
 * recorded as "isPro expiresAt daysLeft" strings, and the manager's cached flag is planted
 * directly in the pro_prefs preferences.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmevik.clientmanager.utils.DeviceManager;
import com.evmevik.clientmanager.utils.ProManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProAndDeviceManagerTest extends ServerBackedTest {

    private final List<String> statuses = new ArrayList<>();

    private ProManager recordingProManager() {
        ProManager proManager = new ProManager(app);
        proManager.setListener((isPro, expiresAt, daysLeft) -> statuses.add(isPro + " " + expiresAt + " " + daysLeft));
        return proManager;
    }

    private SharedPreferences proPrefs() {
        // The preferences file the PRO manager reads and writes, so tests can plant a stored
        // status.
        return app.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void statusChecksReportNoPro() {
        registerUser();
        ProManager proManager = recordingProManager();
        // The normal check and the forced check must each report once for a user without PRO.
        proManager.checkStatus(false);
        await(() -> statuses.size() == 1);
        proManager.forceCheckStatus();
        await(() -> statuses.size() == 2);
        assertEquals("[false Не активен 0, false Не активен 0]", statuses.toString());
        assertFalse(proManager.isPro());
    }

    @Test
    public void aStoredProFlagEndsWhenExpiredOrWhenTheServerRefuses() {
        ProManager proManager = recordingProManager();
        // The stored expiry lies one second in the past.
        proPrefs().edit().putBoolean("is_pro", true).putLong("pro_expiry", System.currentTimeMillis() - 1000).commit();
        assertFalse(proManager.isPro());
        // With a default of true, this passes only if the flag was written back as false.
        assertFalse(proPrefs().getBoolean("is_pro", true));

        long tenDays = 10L * 24 * 60 * 60 * 1000;
        // The extra minute keeps more than ten whole days left while the test runs, so the count
        // reads 10.
        proPrefs().edit().putBoolean("is_pro", true).putLong("pro_expiry", System.currentTimeMillis() + tenDays + 60000).commit();
        assertTrue(proManager.isPro());
        assertEquals(10, proManager.getDaysLeft());

        registerUser();
        // The server's answer for a fresh user must override the stored flag that still claims
        // PRO.
        proManager.forceCheckStatus();
        await(() -> statuses.size() == 1);
        assertEquals("false Не активен 0", statuses.get(0));
    }

    @Test
    public void theDeviceIdIsKeptAndShortened() {
        String deviceId = new DeviceManager(app).getDeviceId();
        assertEquals(36, deviceId.length());
        // A second instance must return the same id, so the id persists between instances.
        assertEquals(deviceId, new DeviceManager(app).getDeviceId());
        // The short form is the first 8 characters of the full id.
        assertEquals(deviceId.substring(0, 8), new DeviceManager(app).getShortDeviceId());
    }
}

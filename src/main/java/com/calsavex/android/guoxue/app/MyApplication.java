package com.calsavex.android.guoxue.app;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.calsavex.android.guoxue.utils.AppUtils;
import com.obtazo.library.abs.AbsApplication;

import java.util.UUID;

public class MyApplication extends AbsApplication {
    private static final String PREFS_NAME = "device";
    private static final String KEY_DEVICE_ID = "device_id";

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppUtils tracks the resumed activity from here on, before the first screen starts.
        AppUtils.init(this);
    }

    /**
     * The device's ANDROID_ID. Where the system has none, a random id is made once and kept in
     * SharedPreferences, so the value stays the same across starts.
     */
    public String getDeviceId_2() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}

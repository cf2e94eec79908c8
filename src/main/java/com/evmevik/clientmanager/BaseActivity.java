/*
 * Applies the app theme before super.onCreate, so activities that extend this class create their
 * views with that theme.
 */
package com.evmevik.clientmanager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Устанавливаем тему перед super.onCreate()
        setTheme(R.style.Theme_MyApplication);
        super.onCreate(savedInstanceState);
    }
}

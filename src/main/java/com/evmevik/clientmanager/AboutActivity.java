package com.evmevik.clientmanager;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version, as the manifest gives them.
 */
public class AboutActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupDrawer(R.id.nav_about);

        ((TextView) findViewById(R.id.textView)).setText(
                getApplicationInfo().loadLabel(getPackageManager()));
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // The package is always installed while it runs.
        }
        ((TextView) findViewById(R.id.textView2)).setText("Версия " + version);
    }
}

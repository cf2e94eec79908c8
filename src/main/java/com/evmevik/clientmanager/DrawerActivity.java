package com.evmevik.clientmanager;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.google.android.material.navigation.NavigationView;

/**
 * The drawer shared by the screens reached from it: toolbar, menuButton (onMenuClick) and the
 * navigation menu. Going to another screen finishes this one, so it is not kept in the back stack.
 */
public abstract class DrawerActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout drawerLayout;

    /**
     * Call after setContentView with a layout that holds drawer_layout, toolbar and nav_view.
     */
    protected void setupDrawer(int checkedItemId) {
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(checkedItemId);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Makes this screen the data manager's listener: draw runs after every load, and a failed
     * load shows a toast.
     */
    protected OnlineDataManager listenToData(Runnable draw) {
        OnlineDataManager dataManager = OnlineDataManager.getInstance(this);
        dataManager.setListener(new OnlineDataManager.DataUpdateListener() {
            @Override
            public void onDataUpdated() {
                draw.run();
            }

            @Override
            public void onDataLoaded() {
                // onDataUpdated, called just before, has drawn the screen.
            }

            @Override
            public void onSyncError(String error) {
                Toast.makeText(DrawerActivity.this, "Ошибка синхронизации: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        return dataManager;
    }

    public void onMenuClick(View view) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        Class<?> target = null;
        if (itemId == R.id.nav_calendar) {
            target = MainActivity.class;
        } else if (itemId == R.id.nav_clients) {
            target = ClientsActivity.class;
        } else if (itemId == R.id.nav_services) {
            target = ServicesActivity.class;
        } else if (itemId == R.id.nav_finance) {
            target = FinanceActivity.class;
        } else if (itemId == R.id.nav_history) {
            target = HistoryActivity.class;
        } else if (itemId == R.id.nav_account) {
            target = AccountActivity.class;
        } else if (itemId == R.id.nav_about) {
            target = AboutActivity.class;
        }

        // The current screen stays put.
        if (target != null && target != getClass()) {
            startActivity(new Intent(this, target));
            finish();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}

package com.xiaomi.misubscreenui;

import android.os.Bundle;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Hosts the sub-screen settings fragment; the settings search opens it with action MAIN.
 */
public class SubscreenSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SuperPowerProgressActivity.setDayNightThemeIfNeed(this);
        setContentView(R.layout.preference_activity);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.preference_container, new SubscreenSettings())
                    .commit();
        }
    }
}

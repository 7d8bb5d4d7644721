package com.brivaza.app;

import android.os.Bundle;

/** Settings: the main screen opened at the settings section. */
public class SettingsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSettings(false, true);
    }
}

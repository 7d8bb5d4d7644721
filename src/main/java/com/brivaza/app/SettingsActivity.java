package com.brivaza.app;

import android.os.Bundle;

/** Ajustes: la pantalla principal abierta en la sección de ajustes. */
public class SettingsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSettings(false, true);
    }
}

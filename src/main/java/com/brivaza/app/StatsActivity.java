package com.brivaza.app;

import android.os.Bundle;

/** Estadísticas: la pantalla principal abierta en la sección de estadísticas. */
public class StatsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showStats(false, true);
    }
}

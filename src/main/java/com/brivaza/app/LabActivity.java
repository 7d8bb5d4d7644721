package com.brivaza.app;

import android.os.Bundle;

/** Laboratorio: la pantalla principal abierta en la sección de laboratorio y cuenta. */
public class LabActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLabSection(false, true);
    }
}

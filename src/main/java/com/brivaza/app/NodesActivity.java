package com.brivaza.app;

import android.os.Bundle;

/** Equipos: la pantalla principal abierta en la sección de equipos. */
public class NodesActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showNodes(false, true);
    }
}

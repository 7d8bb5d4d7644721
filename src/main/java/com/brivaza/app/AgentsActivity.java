package com.brivaza.app;

import android.os.Bundle;

/** Agentes: la pantalla principal abierta en la lista de equipos y agentes. */
public class AgentsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAgents(false, true);
    }
}

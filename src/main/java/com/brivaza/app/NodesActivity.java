/*
 * Opens the inherited main screen, then calls showNodes(false, true) once the parent's onCreate
 * has finished.
 */
package com.brivaza.app;

import android.os.Bundle;

/** Hosts: the main screen opened at the hosts section. */
public class NodesActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showNodes(false, true);
    }
}

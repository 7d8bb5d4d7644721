/*
 * Opens the main screen, then calls showAgents(false, true) once super.onCreate has finished.
 */
package com.brivaza.app;

import android.os.Bundle;

/** Agents: the main screen opened at the list of hosts and agents. */
public class AgentsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAgents(false, true);
    }
}

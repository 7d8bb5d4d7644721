package com.brivaza.app;

import android.os.Bundle;

/** Stats: the main screen opened at the stats section. */
public class StatsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showStats(false, true);
    }
}

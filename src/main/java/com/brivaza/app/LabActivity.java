package com.brivaza.app;

import android.os.Bundle;

/** Lab: the main screen opened at the lab and account section. */
public class LabActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLabSection(false, true);
    }
}

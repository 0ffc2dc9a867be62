package com.sollaren.customappbuilder.ui.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.LocaleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the full-screen capture activities (signature, audio, image annotate, scanner). Unlike
 * BaseActionBarActivity it has no toolbar: subclasses request FEATURE_NO_TITLE themselves.
 */
public class BaseFragmentActivity extends FragmentActivity {
    protected static final Logger Log = LoggerFactory.getLogger(BaseFragmentActivity.class);
    protected FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppVisibilityMonitor.getInstance().onActivityPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this screen the visible activity, so its ISaveWork answer is the one consulted.
        AppVisibilityMonitor.getInstance().onActivityResume(this);
    }
}

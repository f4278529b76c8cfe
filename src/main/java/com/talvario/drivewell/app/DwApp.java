package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.NotificationHelper;

/**
 * The app's single activity: shows one screen (a DwFragment) at a time, chosen by tag.
 */
public abstract class DwApp extends Activity {
    public static final String TAG = "DwApp";

    public Model mModel;

    /// the app's own screen for a tag, or null to use the base screen
    public DwFragment getNewOverrideFragment(String fragmentTag) {
        return null;
    }

    /// the screens of the base app
    public DwFragment getBaseFragment(String fragmentTag) {
        if (PanicButtonTestFragment.TAG.equals(fragmentTag)) {
            return PanicButtonTestFragment.newInstance();
        }
        return null;
    }

    /// opens the screen for the tag with args as its arguments; an unknown tag opens nothing
    public void showFragment(String fragmentTag, Bundle args) {
        DwFragment fragment = getNewOverrideFragment(fragmentTag);
        if (fragment == null) {
            fragment = getBaseFragment(fragmentTag);
        }
        if (fragment == null) {
            CLog.w(TAG, "showFragment: no screen for " + fragmentTag);
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        getFragmentManager().beginTransaction().replace(R.id.content, fragment, fragmentTag).commit();
    }

    public Model getModel() {
        if (mModel == null) {
            mModel = new Model(this);
        }
        return mModel;
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public abstract NotificationHelper getNotificationHelper(Context context);

    public abstract Class getServiceClass();

    public void loadDynamicConfigAndNotifyObservers() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, getServiceClass()));
        if (savedInstanceState == null) {
            showFragment("DashboardFragment", null);
        }
    }

    @Override
    public void onDestroy() {
        if (mModel != null) {
            mModel.onStop();
        }
        super.onDestroy();
    }
}

/*
 * Customises the app's main activity. getNewOverrideFragment maps fragment tags to this package's
 * subclasses, notifications go through DwNotificationHelper, and the service class is DwService.
 * On each onStart it reads a dynamic configuration spec from a string resource, parses it with the
 * group manager's Gson into a DWConfig and posts each contained config to the shared client config
 * manager. The last string handled is kept in mPreviousDynamicConfigJson so that a repeat start
 * can skip posting again.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.os.Bundle;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.cards.new_reward.NewRewardFragment;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.drivewell.types.configuration.DWConfig;
import com.talvario.sdk.NotificationHelper;

public class DwApp extends com.talvario.drivewell.app.DwApp {

    /**
     * The vehicle-detail tag gives the fleet fragment only when the current configuration marks a
     * fleet user. The VehiclesFragment branch returns nothing, so it reaches the final null, as
     * does any tag with no branch.
     */
    @Override
    public DwFragment getNewOverrideFragment (String fragmentTag) {
        if (fragmentTag.equals("DashboardFragment")) {
            return DashboardFragment.newInstance();
        }
        else if (fragmentTag.equals(com.talvario.drivewell.app.AddVehicleFragment.TAG)) {
            return new AddVehicleFragment();
        }
        else if (fragmentTag.equals("EditProfileFragment")) {
            return new EditProfileFragment();
        }
        else if (fragmentTag.equals("MoreFragment")) {
            return new MoreFragment();
        }
        else if (fragmentTag.equals("RegistrationFragment")) {
            return RegistrationFragment.newInstance();
        }
        else if (fragmentTag.equals("VehicleDetailFragment")) {
            if (getModel().getConfiguration().isFleetUser()) {
                return new FleetVehicleDetailFragment();
            }
            else {
                return new com.talvario.drivewell.app.VehicleDetailFragment();
            }
        }
        else if (fragmentTag.equals("LinkTagScanFragment")) {
            return new LinkTagScanFragment();
        }
        else if (fragmentTag.equals("VehiclesFragment")) {
        }
        else if (fragmentTag.equals("RewardsFragment")) {
            return new NewRewardFragment();
        }
        return null;
    }

    @Override
    public NotificationHelper getNotificationHelper (Context context) {
        return new DwNotificationHelper(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class getServiceClass () {
        return DwService.class;
    }

    /**
     * Starts null, so the first call with a non-null resource string goes on to process it.
     */
    public String mPreviousDynamicConfigJson = null;
    @Override
    public void loadDynamicConfigAndNotifyObservers() {
        String dynConfigJson = getString(R.string.dynamic_config_default_spec);
        if (dynConfigJson != mPreviousDynamicConfigJson) {
            // we compare against the last json string we processed, if its a different valid string,
            // we post its configs again
            if (dynConfigJson != null && dynConfigJson.trim().length() > 0) {
                DWConfig dwConfig = GroupManager.getGson().fromJson(dynConfigJson, DWConfig.class);
                for (ConfigurableContainer config : dwConfig.getConfigs()) {
                    DwApplication.mClientConfigManager.postConfig(config);
                }
            }
            mPreviousDynamicConfigJson = dynConfigJson;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadDynamicConfigAndNotifyObservers();
    }
}

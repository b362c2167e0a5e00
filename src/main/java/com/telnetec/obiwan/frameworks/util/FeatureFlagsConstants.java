package com.telnetec.obiwan.frameworks.util;

/**
 * The feature flags the app asks the server about: every key that OBAccountManager and
 * DefaultUserCoordinator act on.
 */
public class FeatureFlagsConstants {

    public static final String[] FEATURE_FLAGS_LIST = {
            "user_skip_mixpanel",
            "user_advanced_group_settings_app",
            "user_advanced_onyx_settings_app",
            "user_bt_stack_slow"
    };
}

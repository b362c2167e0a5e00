package com.telnetec.obiwan.api;

import com.telnetec.obiwan.core.Profile;

/**
 * Used for translations between {@link Profile.PttSetting} values and the server-reported string.
 */
final class PttSettingHelper {

    /**
     * Returns the PTT setting that best represents the server return value.
     *
     * @param pttSettingString String representing the PTT setting.
     * @return {@link Profile.PttSetting}.
     */
    static Profile.PttSetting fromServerValue(final String pttSettingString) {
        // The server string "default" and an absent value both map to HOLD. For example, "timed3"
        // gives TIMED_3_SEC.
        Profile.PttSetting pttSetting;

        if (pttSettingString == null) {
            pttSetting = Profile.PttSetting.HOLD;
        } else {
            switch (pttSettingString) {
                case "latched":
                    pttSetting = Profile.PttSetting.LATCHED;
                    break;

                case "default":
                    pttSetting = Profile.PttSetting.HOLD;
                    break;

                case "timed5":
                    pttSetting = Profile.PttSetting.TIMED_5_SEC;
                    break;

                case "timed4":
                    pttSetting = Profile.PttSetting.TIMED_4_SEC;
                    break;

                case "timed3":
                    pttSetting = Profile.PttSetting.TIMED_3_SEC;
                    break;

                case "timed2":
                    pttSetting = Profile.PttSetting.TIMED_2_SEC;
                    break;

                // A new server mode makes parsing fail until a case is added here and in
                // toServerValue.
                default:
                    throw new IllegalStateException("Unknown ptt setting: " + pttSettingString);
            }
        }

        return pttSetting;
    }

    /**
     * Transforms the PttSetting into the String value expected by the backend API.
     *
     * @param pttSetting The PTT setting to translate.
     */
    static String toServerValue(final Profile.PttSetting pttSetting) {
        // Null is rejected here, while fromServerValue maps null to HOLD.
        if (pttSetting == null) {
            throw new IllegalArgumentException("PttSetting cannot be null");
        }

        final String pttSettingString;

        switch (pttSetting) {
            case LATCHED:
                pttSettingString = "latched";
                break;

            case HOLD:
                // HOLD is sent as "default", so HOLD round-trips through fromServerValue.
                pttSettingString = "default";
                break;

            case TIMED_5_SEC:
                pttSettingString = "timed5";
                break;

            case TIMED_4_SEC:
                pttSettingString = "timed4";
                break;

            case TIMED_3_SEC:
                pttSettingString = "timed3";
                break;

            case TIMED_2_SEC:
                pttSettingString = "timed2";
                break;

            // Reached only by a PttSetting constant with no case above; add new constants to both
            // switches.
            default:
                throw new IllegalStateException("Unknown ptt setting: " + pttSetting);
        }

        return pttSettingString;
    }
}

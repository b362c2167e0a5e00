/*
 * Holds one profile as Gson parses it from a response, then copies it into a core Profile in
 * toProfile. Most fields pass through unchanged, while the contact flag and the four setting
 * strings are normalised: missing values fall back to defaults and unexpected strings make the
 * conversion throw.
 */
package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Email;
import com.telnetec.obiwan.core.Phone;
import com.telnetec.obiwan.core.Profile;

/**
 * Used as a serialized representation for a {@link Profile}.
 */
class ProfileResponseBody {

    /**
     * Gson fills each field from the JSON key named in its annotation; a key missing from the
     * response leaves the field null, which toProfile has to tolerate.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("uid")
    private String uid;
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    @SerializedName("avatars")
    private Avatars avatars;
    @SerializedName("initials")
    private String initials;
    @SerializedName("emails")
    private Email[] emails;
    @SerializedName("phones")
    private Phone[] phones;
    @SerializedName("system_flags")
    private String[] systemFlags;
    @SerializedName("organization_id")
    private String organizationId;
    @SerializedName("organization_name")
    private String organizationName;
    @SerializedName("is_organization_owner")
    private Boolean organizationOwner;
    @SerializedName("is_contact")
    private Boolean contact;
    @SerializedName("ptt_mode")
    private String pttSetting;
    @SerializedName("led_setting")
    private String ledSetting;
    @SerializedName("haptic_setting")
    private String hapticSetting;
    @SerializedName("location_setting")
    private String locationPreference;

    Profile toProfile() {
        final Profile profile = new Profile();
        profile.setStatus(status);
        profile.setName(name);
        profile.setId(id);
        profile.setUid(uid);
        profile.setInitials(initials);
        profile.setAvatars(avatars);
        profile.setEmails(emails);
        profile.setPhones(phones);
        profile.setSystemFlags(systemFlags);
        profile.setOrganizationId(organizationId);
        profile.setOrganizationName(organizationName);
        profile.setIsOrganizationOwner(organizationOwner);

        // A missing is_contact key is read as false rather than passing null on.
        if (contact == null) {
            profile.setIsContact(false);
        } else {
            profile.setIsContact(contact);
        }

        // A null setting short-circuits to false without calling the helper; "on" gives true,
        // "off" gives false, and any other string, including "ON" since the match is
        // case-sensitive, throws IllegalStateException and aborts the whole conversion.
        profile.setLocationPreferenceEnabled(locationPreference != null &&
                OnOffSettingHelper.fromServerValue(locationPreference));
        profile.setHapticSettingEnabled(hapticSetting != null &&
                OnOffSettingHelper.fromServerValue(hapticSetting));
        profile.setLedSettingEnabled(ledSetting != null &&
                OnOffSettingHelper.fromServerValue(ledSetting));
        // The PTT helper handles null itself by mapping it to HOLD; for example "timed3" becomes
        // TIMED_3_SEC, while an unknown mode throws.
        profile.setPttSetting(PttSettingHelper.fromServerValue(pttSetting));
        return profile;
    }
}

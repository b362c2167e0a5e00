/*
 * Holds one user's profile data with plain accessors and three derived behaviours. getInitials and
 * getFirstName fall back to "OB" when the stored value is missing. compareTo orders profiles by
 * name, ignoring case and putting unnamed ones last. equals and hashCode both key on id alone,
 * ignoring case, so two copies of a profile with different names or settings count as the same
 * entry in sets and maps.
 */
package com.telnetec.obiwan.core;

public class Profile implements Comparable {
    private String id;
    private String uid;
    private String name;
    private String status;
    private String initials;
    /**
     * Stored under a snake_case name but read and written through getOrganizationId and
     * setOrganizationId.
     */
    private String organization_id;

    private boolean contact;
    private boolean locationPreferenceEnabled;
    private boolean hapticSettingEnabled;
    private boolean ledSettingEnabled;

    private Email[] emails;
    private Phone[] phones;
    private Avatars avatars;
    private String[] systemFlags;

    private PttSetting pttSetting;

    private String organizationName;

    /**
     * Boxed, so it stays null until setIsOrganizationOwner is called; this class has no getter for
     * it.
     */
    private Boolean organizationOwner;

    public Email[] getEmails() {
        return emails;
    }

    public void setEmails(Email[] emails) {
        this.emails = emails;
    }

    public Phone[] getPhones() {
        return phones;
    }

    public void setPhones(Phone[] phones) {
        this.phones = phones;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Avatars getAvatars() {
        return avatars;
    }

    public void setAvatars(Avatars avatars) {
        this.avatars = avatars;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isContact() {
        return contact;
    }

    public void setIsContact(boolean isContact) {
        this.contact = isContact;
    }
    /**
     * Returns the stored initials upper-cased, so "jd" comes back as "JD"; with none stored it
     * returns "OB".
     */
    public String getInitials() {
        if(initials != null)
        {
            return initials.toUpperCase();
        }
        return "OB".toUpperCase();
    }
    public void setInitials(String initials) {
        this.initials = initials;
    }
    /**
     * Takes the text before the first space of name, so "Ada Lovelace" gives "Ada" and a name
     * without spaces comes back whole; a null name gives "OB".
     */
    public String getFirstName() {
        String firstName = "OB";

        if(name != null){
            firstName = name;
            // A leading space makes the first split element empty, so " Ada" yields an empty
            // string; a name of only spaces splits to an empty array, which the length check
            // catches, leaving the name unchanged.
            if(name.contains(" ")){
                String[] fullNameArray = name.split(" ");
                if(fullNameArray.length >= 1){
                    firstName = fullNameArray[0];
                }
            }
        }

        return firstName;
    }
    public String[] getSystemFlags() {
        return systemFlags;
    }

    public void setSystemFlags(String[] systemFlags) {
        this.systemFlags = systemFlags;
    }
    public String getOrganizationId() {
        return organization_id;
    }

    public void setOrganizationId(String organizationId) {
        this.organization_id = organizationId;
    }
    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setIsOrganizationOwner(Boolean isOrganizationOwner){
        this.organizationOwner = isOrganizationOwner;
    }

    public boolean isLocationPreferenceEnabled() {
        return this.locationPreferenceEnabled;
    }

    public void setLocationPreferenceEnabled(boolean enabled) {
        this.locationPreferenceEnabled = enabled;
    }

    public boolean isHapticSettingEnabled() {
        return this.hapticSettingEnabled;
    }

    public void setHapticSettingEnabled(boolean enabled) {
        this.hapticSettingEnabled = enabled;
    }

    public boolean isLedSettingEnabled() {
        return this.ledSettingEnabled;
    }

    public void setLedSettingEnabled(boolean enabled) {
        this.ledSettingEnabled = enabled;
    }

    public PttSetting getPttSetting() {
        return pttSetting;
    }

    public void setPttSetting(final PttSetting pttSetting) {
        this.pttSetting = pttSetting;
    }

    /**
     * Profiles without a name sort after named ones, and two without a name compare as equal. Any
     * argument that is not a Profile throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object otherUser) {
        if (otherUser != null && name == null && ((Profile) otherUser).getName() == null) {
            return 0;
        }
        if (otherUser == null || ((Profile) otherUser).getName() == null){ //If otherUserInfo doesn't exist return -1 to put them all at the end
            return -1;
        }
        else if (name == null) {  //if our name is null, return 1 to put us 2nd.
            return 1;
        }
        // Both names are non-null here and case is ignored, so "alice" sorts before "Bob".
        return name.compareToIgnoreCase(((Profile) otherUser).getName());
    }

    @Override
    public int hashCode() {
        // Each character is folded through upper then lower case before the usual 31-multiplier
        // hash, so "AB1" and "ab1" hash alike, matching equalsIgnoreCase in equals; id must be
        // non-null here because its length is read directly.
        int hash = 0;
        for (int i = 0; i < id.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return hash;
    }

    @SuppressWarnings("PMD.OnlyOneReturn")
    @Override
    public boolean equals(Object profileIn) {
        // Requires the exact same class, so a subclass instance never equals a Profile.
        if (profileIn == null || profileIn.getClass() != getClass()) {
            return false;
        }

        Profile profile = (Profile) profileIn;

        // Both ids must be non-null and match ignoring case; no other field takes part.
        return (id != null && profile.id != null && id.equalsIgnoreCase(profile.id));
    }

    public enum PttSetting {
        HOLD,
        LATCHED,
        TIMED_2_SEC,
        TIMED_3_SEC,
        TIMED_4_SEC,
        TIMED_5_SEC
    }
}

/*
 * Holds a group's id, name, initials, avatars and member profiles. Equality and hashing rest on
 * the id alone, so two groups with the same id match even when every other field differs.
 */
package com.telnetec.obiwan.core;

import java.util.Arrays;

public class BaseGroup {
    protected String id;
    protected String name;
    protected Profile[] members;
    public String initials;
    protected Avatars avatars;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Avatars getAvatars() {
        return avatars;
    }

    public void setAvatars(Avatars avatars) {
        this.avatars = avatars;
    }

    public Profile[] getMembers() {
        if (this.members != null) {
            // Sorts the stored array in place on every call, so the caller and the field share the
            // same reordered array. Arrays.sort needs the Profile elements to be mutually
            // comparable.
            Arrays.sort(this.members);
        }
        return members;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o)
            result = true;
        else if (o == null || getClass() != o.getClass())
            result = false;
        else {
            BaseGroup baseGroup = (BaseGroup) o;

            // Two groups whose ids are both null count as equal, which agrees with hashCode giving
            // 0 for a null id.
            if (id != null)
                result = id.equals(baseGroup.id);
            else if (baseGroup.id != null)
                result = false;
            else
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return (id != null ? id.hashCode() : 0);
    }

    /**
     * Returns the initials of the group in upper case, or "OG" when there are
     * fewer than two initials; used for avatar purpose
     * 
     * @return group symbol
     */
    public String getSymbol() {
        // Every initial is upper-cased, not only the first: "ab" gives "AB" and "abc" gives "ABC".
        // A null value or a single character such as "a" gives "OG".
        if (initials != null)
            return (initials.length() >= 2) ? initials.substring(0, 1).toUpperCase() + initials.substring(1).toUpperCase() : "OG";
        else
            return "OG";
    }


    public String toString() {
        return id + " " + name + " " + initials + " ";
    }
}

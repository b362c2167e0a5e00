/*
 * Checks whether a permission set contains the "email" entry; it returns true on the first match
 * and false otherwise.
 */
package com.telnetec.obiwan.frameworks.util.account;

import java.util.Set;

public class FacebookUtil {

    /**
     * An empty set returns false; a null set throws a NullPointerException from the for-each loop.
     */
    public static boolean hasRequiredPermissions(Set<String> permissions) {
        boolean hasEmail = false;

        for (String p : permissions) {
            if ("email".equals(p)) {
                hasEmail = true;
                break;
            }
        }

        return hasEmail;
    }

}

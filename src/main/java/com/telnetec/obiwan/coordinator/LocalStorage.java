/*
 * Declares local persistence for the current group id, a saved version code and the user's feature
 * flags.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.core.Flag;

import java.util.List;

public interface LocalStorage {

    String getCurrentGroupId();

    /**
     * Takes no argument, so the implementation decides which version code it saves.
     */
    void setSavedVersionCode();

    void saveUserFeatureFlags(List<Flag> flags);

    void clearSavedUserFeatureFlags();

    List<Flag> getUserFeatureFlags();
}

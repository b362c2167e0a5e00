/*
 * Persists app state in the default SharedPreferences: a saved version code, the current group id
 * and the user's feature flags as a JSON list. Flags are written with Gson and read back through a
 * TypeToken so that the generic List<Flag> type survives parsing. Clearing removes the key, so the
 * next read returns null.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnetec.obiwan.core.Flag;

import java.lang.reflect.Type;
import java.util.List;

public class SharedPreferencesLocalStorage implements LocalStorage {

  private static final String PREF_CURRENT_GROUP_ID = "PREF_CURRENT_GROUP_ID";
  private static final String PREF_USER_FEATURE_FLAGS = "PREF_USER_FEATURE_FLAGS";
  private static final String PREF_LAST_KNOWN_VERSION_CODE = "PREF_LAST_KNOWN_VERSION_CODE";

  private final SharedPreferences sharedPreferences;

  SharedPreferencesLocalStorage(Context context) {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public void setSavedVersionCode() {
    // Writes the constant 3052 under the version-code key. apply() updates the in-memory
    // preferences at once and writes to disk in the background.
    sharedPreferences.edit().putInt(PREF_LAST_KNOWN_VERSION_CODE, 3052).apply();
  }

  @Override
  public String getCurrentGroupId() {
    // Fall back to the legacy activeGroupId preference when no current group id is stored.
    String currentGroupId = sharedPreferences.getString(PREF_CURRENT_GROUP_ID, null);
    if (currentGroupId == null) {
      currentGroupId = sharedPreferences.getString("activeGroupId", null);
    }
    return currentGroupId;
  }

  @Override
  public void saveUserFeatureFlags(List<Flag> flags) {
    Gson gson = new Gson();
    String flagsString = gson.toJson(flags);
    sharedPreferences.edit().putString(PREF_USER_FEATURE_FLAGS, flagsString).apply();
  }

  @Override
  public List<Flag> getUserFeatureFlags() {
    // Null is returned both when the key is absent and when it holds an empty string, because
    // TextUtils.isEmpty covers both cases.
    String userFlagsString = sharedPreferences.getString(PREF_USER_FEATURE_FLAGS, null);
    List<Flag> flags = null;

    if (!TextUtils.isEmpty(userFlagsString)) {
      Gson gson = new Gson();
      Type listType = new TypeToken<List<Flag>>() {}.getType();
      flags = gson.fromJson(userFlagsString, listType);
    }

    return flags;
  }

  @Override
  public void clearSavedUserFeatureFlags() {
    sharedPreferences.edit().remove(PREF_USER_FEATURE_FLAGS).apply();
  }
}

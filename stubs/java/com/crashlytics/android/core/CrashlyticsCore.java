// Stand-in for the Crashlytics SDK, which no registry here serves: instead of sending reports it
// keeps in memory the log lines, custom keys, user fields and exceptions it is given.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {

    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private String userIdentifier;
    private String userEmail;
    private String userName;

    private CrashlyticsCore() {
    }

    public synchronized void log(String msg) {
        logs.add(msg);
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public synchronized void setUserName(String name) {
        userName = name;
    }

    /**
     * Records a non-fatal or a crash.
     */
    public synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized Map<String, String> getKeys() {
        return new HashMap<>(keys);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }

    public synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public synchronized String getUserEmail() {
        return userEmail;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public static class Builder {

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

// Stand-in for the Crashlytics Answers SDK, which no registry here serves: keeps the custom events
// it is given in memory instead of sending them.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> customEvents = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        customEvents.add(event);
    }

    public synchronized List<CustomEvent> getCustomEvents() {
        return new ArrayList<>(customEvents);
    }
}

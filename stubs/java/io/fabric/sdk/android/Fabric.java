// Stand-in for the Fabric SDK, which no registry here serves: holds the kits given to
// Fabric.with(...) for the life of the process and starts each of them once.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private final Kit[] kits;
    private final InitializationCallback<Fabric> initializationCallback;

    private Fabric(Builder builder) {
        kits = builder.kits;
        initializationCallback = builder.initializationCallback;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /**
     * Starts the kits of the given Fabric; only the first call does anything.
     */
    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            for (Kit kit : fabric.kits) {
                kit.onInit();
            }
            singleton = fabric;
            if (fabric.initializationCallback != null) {
                fabric.initializationCallback.success(fabric);
            }
        }
        return singleton;
    }

    /**
     * The started kit of the given type, or null when there is none.
     */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric != null) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public static class Builder {

        private Kit[] kits = new Kit[0];
        private InitializationCallback<Fabric> initializationCallback;

        /**
         * The kits here keep everything in memory, so the context is not needed.
         */
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> initializationCallback) {
            this.initializationCallback = initializationCallback;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}

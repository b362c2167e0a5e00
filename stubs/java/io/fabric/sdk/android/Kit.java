// Stand-in for the Fabric SDK, which no registry here serves: the base of the kits that
// Fabric.Builder.kits(...) takes.
package io.fabric.sdk.android;

/**
 * A library started by {@link Fabric#with(Fabric)}.
 */
public abstract class Kit {

    /**
     * Called once when the Fabric holding this kit is set up.
     */
    protected abstract void onInit();
}

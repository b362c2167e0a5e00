package com.galmerio.mdm;

/**
 * Told by the MDM service when a package install it was asked for has finished.
 */
public abstract class PackageInstallObserver {

    /**
     * @param returnCode the package manager's install result (1 means success)
     */
    public abstract void packageInstalled(String packageName, int returnCode);
}

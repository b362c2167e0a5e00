package com.galmerio.mdm;

/**
 * Told by the MDM service when a package removal it was asked for has finished.
 */
public abstract class PackageDeleteObserver {

    /**
     * @param returnCode the package manager's delete result (1 means success)
     */
    public abstract void packageDeleted(String packageName, int returnCode);
}

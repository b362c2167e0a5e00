/*
 * Describes one characteristic of the spec as plain flags plus a subscription index. Every flag
 * starts false and is set either by the three-argument constructor or by setters while GattHelper
 * parses the JSON.
 */
package com.telnetec.obiwan.bluetooth;

class GattCharacteristic extends GattAttribute {
    private boolean     isSubscribable;
    private boolean     isReadable;
    private boolean     requiresNotifyDescriptor;
    private boolean     requiresWriteCommand;
    /**
     * -1 marks no index. GattHelper also stores -1 when the spec has no index and returns it for
     * unknown UUIDs.
     */
    private int         subscriptionIndex = -1;

    /**
     * Leaves isSubscribable false. GattHelper uses this constructor when the notify key is
     * missing.
     */
    GattCharacteristic( String name, String uuidString ) {
        super( name, uuidString );
    }

    GattCharacteristic( String name, String uuidString, boolean isSubscribable ) {
        super( name, uuidString );
        this.isSubscribable = isSubscribable;
    }

    boolean isSubscribable() {
        return isSubscribable;
    }

    boolean isReadable() {
        return isReadable;
    }

    boolean requiresNotifyDescriptor() {
        return requiresNotifyDescriptor;
    }

    boolean requiresWriteCommand() {
        return requiresWriteCommand;
    }

    int getSubscriptionIndex() {
        return subscriptionIndex;
    }

    void setIsReadable(boolean isReadable) {
        this.isReadable = isReadable;
    }

    void setRequiresNotifyDescriptor(boolean requiresNotifyDescriptor) {
        this.requiresNotifyDescriptor = requiresNotifyDescriptor;
    }

    void setRequiresWriteCommand(boolean requiresWriteCommand) {
        this.requiresWriteCommand = requiresWriteCommand;
    }

    void setSubscriptionIndex(int subscriptionIndex) {
        this.subscriptionIndex = subscriptionIndex;
    }
}

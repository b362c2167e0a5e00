/*
 * Immutable event carrying a Group, published on the event bus so listeners can react to a changed
 * current group.
 */
package com.telnetec.obiwan.coordinator.eventbus;

import com.telnetec.obiwan.core.Group;

public final class CurrentGroupUpdatedEvent implements RxBus.RxBusEvent {

    private final Group group;

    public CurrentGroupUpdatedEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }

}

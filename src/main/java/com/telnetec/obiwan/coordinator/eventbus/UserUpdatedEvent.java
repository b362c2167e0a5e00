package com.telnetec.obiwan.coordinator.eventbus;

import com.telnetec.obiwan.core.User;

/**
 * Bus event carrying the user that was just fetched or changed; the constructor accepts null
 * unchecked.
 */
public final class UserUpdatedEvent implements RxBus.RxBusEvent {

    private final User user;

    public UserUpdatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}

/*
 * Event bus built on one hot subject. Publish pushes an event to the subscribers present at that
 * moment, and listenForEvents gives each caller a stream narrowed to one event class. Events
 * published while nobody is subscribed are dropped, not buffered.
 */
package com.telnetec.obiwan.coordinator.eventbus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class DefaultRxBus implements RxBus {

    private final Subject<RxBusEvent> bus;

    public DefaultRxBus() {
        bus = PublishSubject.<RxBusEvent>create();
    }

    @Override
    public void publish(RxBusEvent event) {
        if (bus.hasObservers()) {
            bus.onNext(event);
        }
    }

    @Override
    public <T extends RxBusEvent> Observable<T> listenForEvents(final Class<T> eventClass) {
        return bus.serialize()
                .filter(rxBusEvent -> rxBusEvent != null)
                .filter(eventClass::isInstance)
                .cast(eventClass);
    }

}

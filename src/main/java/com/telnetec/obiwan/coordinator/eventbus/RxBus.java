/*
 * Typed publish/subscribe bus contract; every event must implement the RxBusEvent marker.
 */
package com.telnetec.obiwan.coordinator.eventbus;

import io.reactivex.Observable;

public interface RxBus {

    interface RxBusEvent {
    }

    void publish(RxBusEvent event);

    <T extends RxBusEvent> Observable<T> listenForEvents(Class<T> eventClass);

}

package com.telnetec.obiwan.internalptt;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Consumer;

/**
 * Rx helpers shared by the internal PTT devices.
 */
class RxUtil {

    /**
     * Runs the action on the first item only; every item, the first included, is passed on. Each
     * subscription gets its own "first".
     */
    static <T> ObservableTransformer<T, T> doOnFirst(final Consumer<? super T> action) {
        return upstream -> Observable.defer(() -> {
            final AtomicBoolean first = new AtomicBoolean(true);
            return upstream.doOnNext(item -> {
                if (first.compareAndSet(true, false)) {
                    action.accept(item);
                }
            });
        });
    }
}

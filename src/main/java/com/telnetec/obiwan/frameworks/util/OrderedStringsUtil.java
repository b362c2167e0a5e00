/*
 * Compares two items by an integer order first and, only when the orders are equal, by their
 * character lists taken position by position. An RxJava chain runs synchronously and blocks until
 * it has an answer, which is returned as a comparator-style int.
 */
package com.telnetec.obiwan.frameworks.util;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public class OrderedStringsUtil {

    /**
     * Compares objects based on an order value and falls back to comparing
     * characters of the alphabet if both objects have equal order values.
     */
    public static int compareOrderThenAlphaBetaCharacters(
            final int order1,
            final int order2,
            final List<Character> characters1,
            final List<Character> characters2) {
        // A non-zero order difference is returned as is; for example, orders 2 and 5 give -3.
        // Otherwise the zip compares pairs until the first non-zero result: ['a','b'] against
        // ['a','c'] gives -1. The zip stops at the shorter list, so when one list is a prefix of
        // the other the result is 0.
        return Observable.just(order1 - order2)
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(final Integer orderDiff) {
                        return orderDiff != 0;
                    }
                }).switchIfEmpty(Observable.zip(
                        Observable.from(characters1),
                        Observable.from(characters2),
                        new Func2<Character, Character, Integer>() {
                            @Override
                            public Integer call(
                                    final Character char1, final Character char2) {
                                return char1.compareTo(char2);
                            }
                        }))
                .toBlocking().firstOrDefault(0, new Func1<Integer, Boolean>() {
                            @Override
                            public Boolean call(final Integer result) {
                                return result != 0;
                            }
                        });
    }
}

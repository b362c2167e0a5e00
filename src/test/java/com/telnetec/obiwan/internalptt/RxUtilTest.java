package com.telnetec.obiwan.internalptt;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;

/** TX is announced once, on the first encoded packet, while every packet still goes out. */
public class RxUtilTest {

    @Test
    public void actionRunsOnFirstItemOnly() {
        List<Integer> firsts = new ArrayList<>();

        List<Integer> all = Observable.just(1, 2, 3)
                .compose(RxUtil.doOnFirst(firsts::add))
                .toList()
                .blockingGet();

        assertEquals(java.util.Arrays.asList(1), firsts);
        assertEquals(java.util.Arrays.asList(1, 2, 3), all);
    }
}

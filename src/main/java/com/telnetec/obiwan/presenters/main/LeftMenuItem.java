package com.telnetec.obiwan.presenters.main;

/**
 * One entry of the left drawer: its display name and the count shown on its badge.
 */
class LeftMenuItem {
    private final String name;
    private final int counter;

    LeftMenuItem(String name, int counter) {
        this.name = name;
        this.counter = counter;
    }

    public String getName() {
        return name;
    }

    public int getCounter() {
        return counter;
    }
}

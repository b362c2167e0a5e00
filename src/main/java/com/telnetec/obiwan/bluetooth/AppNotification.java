/*
 * App-side notification kinds, each tied to a fixed integer code that getValue exposes.
 */
package com.telnetec.obiwan.bluetooth;

enum AppNotification {
    AUDIO_PREQLEN(3),
    USER_ACTIVE(4),
    MUTED_RX(6),
    CONVERSATION_MODE(10),
    PTT_MODE(11),
    LED_ACTIVE(12);

    private final int value;

    AppNotification(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}

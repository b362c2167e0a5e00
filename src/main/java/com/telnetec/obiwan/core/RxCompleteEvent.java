/*
 * Marker device event with no data, told apart from other events only by its class.
 */
package com.telnetec.obiwan.core;

public final class RxCompleteEvent extends PttDeviceEvent {
}

/*
 * Marker device event with no data, distinguished only by its class.
 */
package com.telnetec.obiwan.core;

public final class TxCompleteEvent extends PttDeviceEvent {
}

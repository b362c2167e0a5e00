/*
 * Empty base type for the events that observePttDeviceEvents filters by class.
 */
package com.telnetec.obiwan.core;

public abstract class PttDeviceEvent {
}

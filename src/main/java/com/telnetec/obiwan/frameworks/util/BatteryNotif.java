package com.telnetec.obiwan.frameworks.util;

/**
 * Session state for the accessory's battery notifications, created with the StateManager.
 */
public class BatteryNotif {
}

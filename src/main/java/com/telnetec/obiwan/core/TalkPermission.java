/*
 * Three talk levels, converted to and from server strings by TalkPermissionHelper.
 */
package com.telnetec.obiwan.core;

public enum TalkPermission {
    DEFAULT,
    LEADERS_ONLY,
    NO_ONE
}

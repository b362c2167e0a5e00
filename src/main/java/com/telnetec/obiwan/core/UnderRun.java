/*
 * Empty type used as the element type of the underrun array in RxStat.
 */
package com.telnetec.obiwan.core;

public class UnderRun {
}

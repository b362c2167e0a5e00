/*
 * Holds a sequence number and a verbosity string, both write-only through setters. The number
 * stays 0 until it is set.
 */
package com.telnetec.obiwan.core;

public class Divert {

    long sequence_number;
    String verbosity;

    public void setVerbosity(String verbosity) {
        this.verbosity = verbosity;
    }

    public void setSequenceNumber(long sequence_number) {
        this.sequence_number = sequence_number;
    }
}

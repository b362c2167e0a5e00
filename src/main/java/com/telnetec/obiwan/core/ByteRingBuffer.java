package com.telnetec.obiwan.core;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/*
 *  Fixed-size circular byte buffer; capacity holds the remaining free space
 */
public class ByteRingBuffer {
    /**
     * head is the index of the oldest byte; the stored length is arr.length minus capacity.
     */
    private int head;
    private byte[] arr;
    private int capacity;

    /**
     * A zero capacity rejects every put with BufferOverflowException before getTail can divide by
     * the zero array length.
     */
    public ByteRingBuffer(int capacity) {
        this.arr = new byte[capacity];
        this.capacity = capacity;
    }

    public synchronized int getFreeSpace() {
        return capacity;
    }

    public synchronized void put(byte[] src, int off, int len) {
        if (len < 1) {
            throw new IllegalArgumentException("len must be >0");
        }
        if (off < 0) {
            throw new IllegalArgumentException("offset must be >=0");
        }
        if (getFreeSpace() < len) {
            // throw exception by ourself to keep this function thread-safe
            throw new BufferOverflowException();
        }
        if (src.length < len) {
            throw new IllegalArgumentException("src.length must not be less then len");
        }
        int tail = getTail();
        // When the data reaches or passes the array end it is split in two; if it ends exactly at
        // the end, the second copy moves zero bytes.
        if (tail + len >= this.arr.length) {// circular copy
            // get number of elements to put at end of array
            final int elementsToPutAtEndOfArray = this.arr.length - tail;
            System.arraycopy(src, off, this.arr, tail, elementsToPutAtEndOfArray);
            final int elementsToPutAtBeginningOfArray = len - elementsToPutAtEndOfArray;
            final int srcOffset = off + elementsToPutAtEndOfArray;
            System.arraycopy(src, srcOffset, this.arr, 0, elementsToPutAtBeginningOfArray);
        }
        else {// no circular copy
            System.arraycopy(src, off, this.arr, tail, len);
        }
        this.capacity -= len;// update capacity
    }

    public synchronized void get(byte[] dest, int off, int len) {
        if (getLength() < len) {
            // throw exception by ourself to keep this function thread-safe
            throw new BufferUnderflowException();
        }
        if (dest.length < len) {
            throw new IllegalArgumentException("dest.length must not be less then len");
        }
        // With length 8, head 6 and len 4, two bytes come from 6..7 and two from 0..1, and head
        // becomes 2.
        if (head + len >= this.arr.length) {// circular copy
            // get number of elements to get at from end of array
            final int elementsToGetFromEndOfArray = this.arr.length - head;
            System.arraycopy(this.arr, head, dest, off, elementsToGetFromEndOfArray);
            final int elementsToGetFromBeginningOfArray = len - elementsToGetFromEndOfArray;
            System.arraycopy(this.arr, 0, dest, off + elementsToGetFromEndOfArray, elementsToGetFromBeginningOfArray);
            head = elementsToGetFromBeginningOfArray;
        }
        else {// no circular copy
            System.arraycopy(this.arr, head, dest, off, len);
            head += len;
        }
        capacity += len;// update capacity
    }

    /**
     * Does the same copy as get, but head and capacity stay unchanged, so the same bytes can still
     * be read later.
     */
    public synchronized void peek(byte[] dest, int off, int len) {
        // be sure that much data is in this buffer
        if (getLength() < len) {
            // throw exception by ourself to keep this function thread-safe
            throw new BufferUnderflowException();
        }
        if (dest.length < len) {
            throw new IllegalArgumentException("dest.length must not be less then len");
        }
        if (head + len >= this.arr.length) {// circular copy
            // get number of elements to get at from end of array
            final int elementsToPeekFromEndOfArray = this.arr.length - head;
            System.arraycopy(this.arr, head, dest, off, elementsToPeekFromEndOfArray);
            final int elementsToPeekFromBeginningOfArray = len - elementsToPeekFromEndOfArray;
            System.arraycopy(this.arr, 0, dest, off + elementsToPeekFromEndOfArray, elementsToPeekFromBeginningOfArray);
        }
        else {// no circular copy
            System.arraycopy(this.arr, head, dest, off, len);
        }
    }

    public synchronized int getLength() {
        return arr.length - getFreeSpace();
    }

    private int getTail() {
        // Index just after the newest byte. With length 8, head 6 and free 3: (6 + 8 - 3) % 8 = 3.
        return (head + arr.length - capacity) % arr.length;
    }
}

/*
 * A fixed-size circular FIFO of shorts. put copies samples in at the tail and get copies them out
 * from the head, splitting the copy in two when it crosses the array end. Only head and the free
 * count are stored, and the tail is derived from them. All data methods share the object's lock,
 * and get ignores the closed flag, so buffered data can still be drained after close.
 */
package com.telnetec.obiwan.core;

import java.io.Closeable;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

@SuppressWarnings({"PMD.AccessorClassGeneration", "PMD.OnlyOneReturn"})
public class ShortRingBuffer implements Closeable {

    private short[] arr;
    private int     head;
    // Free slot count; size is the capacity minus this.
    private int emptySpots;
    private boolean closed;

    public ShortRingBuffer(int capacity) {
        arr = new short[capacity];
        emptySpots = capacity;
        closed = false;
    }

    /**
     * @return current number of free slots available for writing
     */
    public synchronized int getFreeSpace() {
        return emptySpots;
    }

    /**
     * Appends elements of src to buffer
     */
    public synchronized void put(short[] src, int offset, int len) {
        if (len < 1) {
            throw new IllegalArgumentException("len must be >0");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be >=0");
        }

        if (getFreeSpace() < len) {
            throw new BufferOverflowException();
        }
        if (src.length < len) {
            throw new IllegalArgumentException("src.length must not be less then len");
        }
        if (closed) {
            throw new IllegalStateException("Can not put more data when buffer is already closed");
        }
        // With capacity 8 and tail 6, a write of 4 puts 2 elements in slots 6 and 7 and 2 in slots
        // 0 and 1; a write ending exactly at the array end makes the second copy length 0.
        int tail = getTail();
        if (tail + len >= arr.length) {
            int elementsToPutAtEnd = arr.length - tail;
            System.arraycopy(src, offset, arr, tail, elementsToPutAtEnd);
            int remainingLength = len - elementsToPutAtEnd;
            int newOffset = offset + elementsToPutAtEnd;
            System.arraycopy(src, newOffset, arr, 0, remainingLength);
        } else {
            System.arraycopy(src, offset, arr, tail, len);
        }
        emptySpots -= len;
    }


    public synchronized void get(short[] dest, int offset, int len) {

        if (size() < len) {
            throw new BufferUnderflowException();
        }
        if (dest.length < len) {
            throw new IllegalArgumentException("dest.length must not be less then len");
        }
        // The >= sends an exact fit to the array end through this branch so head wraps to 0: head
        // 6 with len 2 reads slots 6 and 7 and leaves head at 0.
        if (head + len >= arr.length) {
            int elementsToReadFromEnd = arr.length - head;
            System.arraycopy(arr, head, dest, offset, elementsToReadFromEnd);
            int elementsToReadFromFront = len - elementsToReadFromEnd;
            System.arraycopy(arr, 0, dest, offset + elementsToReadFromEnd, elementsToReadFromFront);
            head = elementsToReadFromFront;
        } else {
            System.arraycopy(arr, head, dest, offset, len);
            head += len;
        }
        emptySpots += len;
    }

    public synchronized int size() {
        return arr.length - getFreeSpace();
    }

    private int getTail() {
        // Offsets head by the number of stored elements and wraps: head 5, capacity 8 and 3 free
        // gives (5+8-3)%8 = 2.
        return (head + arr.length - emptySpots) % arr.length;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}

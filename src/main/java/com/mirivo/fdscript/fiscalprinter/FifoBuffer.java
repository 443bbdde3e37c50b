/*
 * Fixed-capacity byte ring buffer whose methods all synchronize on the instance, so one thread can
 * push while another pulls. When the buffer is full, push drops the oldest byte to make room.
 */
package com.mirivo.fdscript.fiscalprinter;

final class FifoBuffer {

    private byte[] mBuf;
    private int mHead;
    private int mSize;

    public FifoBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Invalid capacity");
        }

        mBuf = new byte[capacity];

        empty();
    }

    public synchronized void empty() {
        mHead = 0;
        mSize = 0;
    }

    public synchronized boolean isEmpty() {
        return mSize == 0;
    }

    public synchronized void push(int b) {
        if (mSize == mBuf.length) {
            pull();
        }

        // Example: capacity 4, head 3, size 2 writes to index (3+2)%4 = 1.
        mBuf[(mHead + mSize) % mBuf.length] = (byte) b;
        mSize++;
    }

    public synchronized int pull() {

        if (isEmpty()) {
            return -1;
        } else {
            // Masking yields 0..255, so a stored 0xFF cannot be mistaken for the -1 empty result.
            int value = mBuf[mHead] & 0xff;
            mHead = (mHead + 1) % mBuf.length;
            mSize--;
            return value;
        }
    }
}

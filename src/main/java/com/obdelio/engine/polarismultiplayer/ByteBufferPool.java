/*
 * Hands out fixed-size ByteBuffer slices cut from larger shared blocks, keeping the free ones in a
 * singly linked list from head to tail. The constructor and grow each allocate one block and chain
 * its slices through sliceBuffer. pop takes from the head and adds three slices when the list is
 * empty; push appends a returned entry at the tail and resets its window.
 */
package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

/**
 * The ByteBufferPool class allocates a pool of ByteBuffers of uniform size from a single ByteBuffer object.
 */
public class ByteBufferPool {
    private int sizePerBuffer;
    private boolean direct;

    /**
     * head is the next entry pop returns and tail the last free one; both are null when the pool
     * is empty.
     */
    private Entry head;
    private Entry tail;

    public class Entry {
        public Entry next;
        public ByteBuffer buf;

        private Entry(ByteBuffer in_buf) {
            buf = in_buf;
            // A slice runs to the end of its shared block, so this limit keeps each entry out of
            // its neighbours' bytes.
            buf.limit(sizePerBuffer);
        }

        public void recycle() {
            buf.position(0).limit(sizePerBuffer);
        }
    }

    public ByteBufferPool(int in_sizePerBuffer, int initial, boolean in_direct) {
        sizePerBuffer = in_sizePerBuffer;
        direct = in_direct;
        if(initial < 2) {
            initial = 2;
        }

        ByteBuffer buffer;
        if(direct) {
            buffer = ByteBuffer.allocateDirect(sizePerBuffer * initial);
        } else {
            buffer = ByteBuffer.allocate(sizePerBuffer * initial);
        }

        head = new Entry(buffer.slice());
        // With size 64 and initial 4, head covers bytes 0 to 63 and sliceBuffer adds entries at
        // 64, 128 and 192, returning the last as tail.
        tail = sliceBuffer(buffer, 1, initial, head);
    }

    private Entry sliceBuffer(ByteBuffer buf, int start, int count, Entry prev) {
        Entry cur = null;
        // Returns null if start >= count; every caller keeps count at 2 or more, so an entry is
        // always made.
        for(int i=start; i<count; ++i) {
            buf.position(sizePerBuffer * i);
            cur = new Entry(buf.slice());
            prev.next = cur;
            prev = cur;
        }
        return cur;
    }

    synchronized public void grow(int count) {
        if(count < 2) {
            count = 2;
        }

        ByteBuffer buffer;
        if(direct) {
            buffer = ByteBuffer.allocateDirect(sizePerBuffer * count);
        } else {
            buffer = ByteBuffer.allocate(sizePerBuffer * count);
        }

        int start = 0;
        if(tail == null) {
            tail = new Entry(buffer.slice());
            // the pool was empty, so the new entry is also the head
            head = tail;
            start = 1;
        }

        tail = sliceBuffer(buffer, start, count, tail);
    }

    synchronized public Entry pop() {
        if(head != null) {
            Entry e = head;
            head = e.next;
            // Taking the only entry empties the list, so tail is cleared or push would link onto
            // an entry now in use.
            if(e == tail) {
                tail = null;
            }
            return e;
        }

        // Grow the buffer capacity
        grow(3);

        return pop(); // tail recursion
    }

    synchronized public void push(Entry e) {
        // the returned entry becomes the new end of the list
        e.next = null;
        if(tail != null) {
            tail.next = e;
            tail = e;
        } else {
            tail = e;
            head = e;
        }
        e.buf.position(0).limit(sizePerBuffer);
    }
}

/*
 * Holds a positive priority value, default 1, and returns itself as its priority.
 */
package com.vellanix.queue;

public class FixedPriority implements Priority, ImportantObject {

    private int miValue = 1;

    public void setValue(int iValue) {
        // Zero or negative input throws, leaving the value at least 1.
        if (iValue <= 0) {
            throw new IllegalArgumentException("Priority value have to be greater than zero");
        }
        miValue = iValue;
    }

    public int getValue() {
        return miValue;
    }

    public Priority getPriority() {
        return this;
    }

}

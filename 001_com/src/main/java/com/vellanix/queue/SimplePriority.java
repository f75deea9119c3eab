/*
 * Pairs a positive priority value, default 1, with a signed surplus counter that callers raise,
 * lower and reset to zero; the object returns itself as its priority.
 */
package com.vellanix.queue;

public class SimplePriority implements BalancePriority, ImportantObject {

    private int miValue = 1;
    private int miSurplus = 0;

    public void setValue(int iValue) {
        if (iValue <= 0) {
            throw new IllegalArgumentException("Priority value have to be greater than zero");
        }
        miValue = iValue;
    }

    public int getValue() {
        return miValue;
    }

    public int getSurplus() {
        return miSurplus;
    }

    public void decrease(int iValue) {
        // Surplus is not floored at zero, so a surplus of 2 after decrease(5) becomes -3.
        miSurplus -= iValue;
    }

    public void increase(int iValue) {
        miSurplus += iValue;
    }

    public void reset() {
        miSurplus = 0;
    }

    public Priority getPriority() {
        return this;
    }

}

/* Stand-in for the host workbench's pair value. */
package com.ez.internal.utils;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}

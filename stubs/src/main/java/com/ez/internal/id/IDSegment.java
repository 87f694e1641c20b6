/* Stand-in for the host workbench's entity-ID segment: equal when of one class with equal identifying values. */
package com.ez.internal.id;

import java.util.Arrays;

public abstract class IDSegment {
    /** The values that identify the entity within this segment. */
    protected abstract Object[] key();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(key(), ((IDSegment) o).key());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Arrays.hashCode(key());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(key());
    }
}

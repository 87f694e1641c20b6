/* Stand-in for the host workbench's entity ID: a list of segments, equal when the segments are. */
package com.ez.internal.id;

import java.util.ArrayList;
import java.util.List;

public class EZEntityID {
    private final List<IDSegment> segments = new ArrayList<>();

    public void addSegment(IDSegment segment) {
        segments.add(segment);
    }

    public List<IDSegment> getSegments() {
        return segments;
    }

    /** The first segment of the given class, or null. */
    public IDSegment getSegment(Class<? extends IDSegment> type) {
        for (IDSegment s : segments) {
            if (type.isInstance(s)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EZEntityID && segments.equals(((EZEntityID) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        return segments.toString();
    }
}

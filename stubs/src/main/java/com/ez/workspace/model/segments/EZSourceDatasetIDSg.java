/* Stand-in for the host workbench's entity-ID segment of a dataset (file). */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceDatasetIDSg extends IDSegment {
    private final String name;
    private final Integer id;
    private final String generation;
    private boolean incompleteSegment;

    public EZSourceDatasetIDSg(String name, Integer id, String generation) {
        this.name = name;
        this.id = id;
        this.generation = generation;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    /** Marks a segment built from a name and id only, without the dataset's other details. */
    public void setIncompleteSegment(boolean incompleteSegment) {
        this.incompleteSegment = incompleteSegment;
    }

    @Override
    protected Object[] key() {
        return new Object[] { name, id, generation };
    }
}

/* Stand-in for the host workbench's entity-ID segment of an analysis. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;
import com.ez.workspace.analysis.AbstractAnalysis;

public class AnalysisIDSegment extends IDSegment {
    private final String analysis;

    public AnalysisIDSegment(AbstractAnalysis analysis) {
        this.analysis = analysis.getClass().getName();
    }

    @Override
    protected Object[] key() {
        return new Object[] { analysis };
    }
}

/* Stand-in for the host workbench's analysis browser API: base of the descriptors. */
package com.ez.analysisbrowser.actions;

import com.ez.workspace.analysis.EZAnalysisType;

public abstract class DescriptorAdapter implements IActionDescriptor {
    protected IAction action;
    private final EZAnalysisType analysisType;
    private String name;

    protected DescriptorAdapter(EZAnalysisType analysisType) {
        this.analysisType = analysisType;
        this.name = analysisType.getName();
    }

    @Override
    public EZAnalysisType getAnalysisType() {
        return analysisType;
    }

    @Override
    public IAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

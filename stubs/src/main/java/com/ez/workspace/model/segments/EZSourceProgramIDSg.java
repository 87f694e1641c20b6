/* Stand-in for the host workbench's entity-ID segment of a program. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceProgramIDSg extends IDSegment {
    private final String programName;
    private final Integer id;
    private final Integer typeId;
    private final Boolean occur;
    private String ancestorName;

    /**
     * @param occur
     *            whether the program's source is present; null when unknown
     */
    public EZSourceProgramIDSg(String programName, Integer id, Integer typeId, Boolean occur) {
        this.programName = programName;
        this.id = id;
        this.typeId = typeId;
        this.occur = occur;
    }

    public String getProgramName() {
        return programName;
    }

    public Integer getId() {
        return id;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public Boolean getOccur() {
        return occur;
    }

    public String getAncestorName() {
        return ancestorName;
    }

    public void setAncestorName(String ancestorName) {
        this.ancestorName = ancestorName;
    }

    @Override
    protected Object[] key() {
        return new Object[] { programName, id, typeId };
    }
}

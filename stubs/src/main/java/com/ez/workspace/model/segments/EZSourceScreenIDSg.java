/* Stand-in for the host workbench's entity-ID segment of a screen (CICS map). */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceScreenIDSg extends IDSegment {
    private final String programName;
    private final String screenName;
    private final int screenType;
    private final String sourceName;
    private String mapSet;

    public EZSourceScreenIDSg(String programName, String screenName, int screenType, String sourceName) {
        this.programName = programName;
        this.screenName = screenName;
        this.screenType = screenType;
        this.sourceName = sourceName;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getMapSet() {
        return mapSet;
    }

    public void setMapSet(String mapSet) {
        this.mapSet = mapSet;
    }

    @Override
    protected Object[] key() {
        return new Object[] { programName, screenName, screenType, sourceName, mapSet };
    }
}

/* Stand-in for the host workbench's entity-ID segment of an IMS database segment. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceIMSDBSegmentIDSg extends IDSegment {
    private final String segmentName;
    private final String dbdName;
    private Integer segmentID;

    public EZSourceIMSDBSegmentIDSg(String segmentName, String dbdName) {
        this.segmentName = segmentName;
        this.dbdName = dbdName;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getDbdName() {
        return dbdName;
    }

    public Integer getSegmentID() {
        return segmentID;
    }

    public void setSegmentID(Integer segmentID) {
        this.segmentID = segmentID;
    }

    @Override
    protected Object[] key() {
        return new Object[] { segmentName, dbdName, segmentID };
    }
}

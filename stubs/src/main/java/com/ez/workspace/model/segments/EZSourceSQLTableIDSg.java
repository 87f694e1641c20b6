/* Stand-in for the host workbench's entity-ID segment of an SQL table. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceSQLTableIDSg extends IDSegment {
    private final String tableName;

    public EZSourceSQLTableIDSg(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    protected Object[] key() {
        return new Object[] { tableName };
    }
}

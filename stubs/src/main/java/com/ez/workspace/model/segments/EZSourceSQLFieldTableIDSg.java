/* Stand-in for the host workbench's entity-ID segment of an SQL table column. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceSQLFieldTableIDSg extends IDSegment {
    private final String fieldName;
    private final Integer fieldId;
    private final String tableName;

    public EZSourceSQLFieldTableIDSg(String fieldName, Integer fieldId, String tableName) {
        this.fieldName = fieldName;
        this.fieldId = fieldId;
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    protected Object[] key() {
        return new Object[] { fieldName, fieldId, tableName };
    }
}

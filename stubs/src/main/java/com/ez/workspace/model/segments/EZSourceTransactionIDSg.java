/* Stand-in for the host workbench's entity-ID segment of a transaction. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceTransactionIDSg extends IDSegment {
    private final String name;
    private int transactionType;

    public EZSourceTransactionIDSg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    protected Object[] key() {
        return new Object[] { name, transactionType };
    }
}

/* Stand-in for the host workbench's analysis kinds, with the operation codes the audit records. */
package com.ez.internal.analysis;

public enum AnalysisType {
    CREATE_EZANNOTATION(701), FIND_EZANNOTATION(702), FIND_ANNOTATION(703);

    private final int operationCode;

    AnalysisType(int operationCode) {
        this.operationCode = operationCode;
    }

    public Integer getOperationCode() {
        return operationCode;
    }
}

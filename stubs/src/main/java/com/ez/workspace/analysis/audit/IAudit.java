/* Stand-in for the host workbench's audit of operations. */
package com.ez.workspace.analysis.audit;

public interface IAudit {
    String getProjectNames4Audit();

    String getOperationName();

    Integer getOperationCode();

    /** Records the operation's name, code and project names in the audit trail. */
    default void auditAnalysis() {
        AuditTrail.record(getOperationName(), getOperationCode(), getProjectNames4Audit());
    }
}

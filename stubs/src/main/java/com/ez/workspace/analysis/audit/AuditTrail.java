/* Stand-in for the host workbench's audit trail: the recorded operations, kept in memory and logged. */
package com.ez.workspace.analysis.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditTrail {
    private static final Logger L = LoggerFactory.getLogger(AuditTrail.class);
    private static final List<String> ENTRIES = Collections.synchronizedList(new ArrayList<>());

    private AuditTrail() {
    }

    static void record(String operation, Integer code, String projects) {
        String entry = operation + ";" + code + ";" + projects;
        L.info("audit: {}", entry);
        ENTRIES.add(entry);
    }

    /** The entries "operation;code;projects" recorded so far. */
    public static List<String> getEntries() {
        return new ArrayList<>(ENTRIES);
    }
}

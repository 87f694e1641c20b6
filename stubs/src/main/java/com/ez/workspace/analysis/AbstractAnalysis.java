/* Stand-in for the host workbench's base of analyses. */
package com.ez.workspace.analysis;

import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.audit.IAudit;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAnalysis implements IAudit {
    private EZAnalysisType type;
    private final Map<String, Object> context = new HashMap<>();

    public EZAnalysisType getType() {
        return type;
    }

    void setType(EZAnalysisType type) {
        this.type = type;
    }

    /** Sets a value of the context the analysis runs on, e.g. "input_list" and "projects". */
    public void setContextValue(String key, Object value) {
        context.put(key, value);
    }

    protected Object getContextValue(String key) {
        return context.get(key);
    }

    @SuppressWarnings("rawtypes")
    protected List getContextListValue(String key) {
        return (List) context.get(key);
    }

    protected String getAnalysisId() {
        return type.getId();
    }

    /** Runs the analysis the way the workbench does: the local verification goes on with the analysis. */
    public void run() {
        verifyLicenseForLocal();
    }

    protected abstract void verifyLicenseForLocal();

    protected abstract void continueAnalysisForLocal();

    protected abstract AnalysisType getAnalysisType();

    protected abstract AbstractAnalysisJob getJob(EZEntityID id);

    protected abstract EZEntityID makeID();

    public abstract boolean scopeIsShared();

    @Override
    public String getProjectNames4Audit() {
        return null;
    }

    @Override
    public String getOperationName() {
        return getAnalysisType().toString();
    }

    @Override
    public Integer getOperationCode() {
        return getAnalysisType().getOperationCode();
    }
}

/*
 * Stand-in for the host workbench's analysis type: an analysis registered through the extension
 * point com.ez.host.analyses (id, name, analysis class, input filter class).
 */
package com.ez.workspace.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

public class EZAnalysisType {
    private static List<EZAnalysisType> registered;

    private final String id;
    private final String name;
    private final Supplier<AbstractAnalysis> factory;
    private final EZInputFilter filter;

    public EZAnalysisType(String id, String name, Supplier<AbstractAnalysis> factory, EZInputFilter filter) {
        this.id = id;
        this.name = name;
        this.factory = factory;
        this.filter = filter;
    }

    /** The analysis types registered by the installed plug-ins. */
    public static synchronized List<EZAnalysisType> getRegistered() {
        if (registered == null) {
            registered = new ArrayList<>();
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ez.host.analyses")) {
                try {
                    registered.add(new EZAnalysisType(e.getAttribute("id"), e.getAttribute("name"), () -> {
                        try {
                            return (AbstractAnalysis) e.createExecutableExtension("class");
                        } catch (CoreException ex) {
                            throw new IllegalStateException(ex);
                        }
                    }, (EZInputFilter) e.createExecutableExtension("inputFilter")));
                } catch (CoreException ex) {
                    Platform.getLog(EZAnalysisType.class).log(ex.getStatus());
                }
            }
        }
        return registered;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EZInputFilter getInputFilterInstance() {
        return filter;
    }

    public AbstractAnalysis createAnalysis() {
        AbstractAnalysis analysis = factory.get();
        analysis.setType(this);
        return analysis;
    }

    /** Runs a new analysis of this type on the inputs in the background, as the workbench's menus do. */
    public void run(List<?> inputs, List<?> projects) {
        AbstractAnalysis analysis = createAnalysis();
        analysis.setContextValue("input_list", inputs);
        analysis.setContextValue("projects", projects);
        Job.create(name, monitor -> {
            analysis.run();
        }).schedule();
    }

    @Override
    public String toString() {
        return name;
    }
}

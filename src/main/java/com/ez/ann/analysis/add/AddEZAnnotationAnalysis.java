package com.ez.ann.analysis.add;

import com.ez.ann.analysis.gui.AddAnnDialog;
import com.ez.ann.db.ResourceIdentificator;
import com.ez.ann.model.AnnResource;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.segments.AnalysisIDSegment;

import java.util.Collection;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the add EZAnnotation analysis.
 * 
 */
public class AddEZAnnotationAnalysis extends AbstractAnalysis {
    public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Northwind Systems\n" + //$NON-NLS-1$
    "5737-B16\n" + //$NON-NLS-1$
    "© Copyright Northwind Systems 2003, 2022.\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
    "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n"; //$NON-NLS-1$

    private static final Logger L = LoggerFactory.getLogger( AddEZAnnotationAnalysis.class );
    
    private String projectName;
    
    @Override
    protected void continueAnalysisForLocal() {
        // collectResources returns null for no inputs or no identified resources; then no dialog
        // opens and nothing is audited.
        Set<AnnResource> resources = collectResources();
        if ( resources != null && !resources.isEmpty() ) {
            openWizard( resources );
        }
    }

    private void openWizard(final Set<AnnResource> resources) {
    	
    	// The audit project comes from the first resource in set iteration order, so only one
    	// project is reported when the selection spans several.
    	projectName = resources.iterator().next().getProjectInfo();
    	
        // The dialog is built on the UI thread, and this call blocks until the dialog is closed.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // Retrieve set of inputs (concrete objects) from context
                Collection<EZObjectType> inpts = (Collection<EZObjectType>)getContextListValue("input_list");

                // The same context list was checked non-empty in collectResources; setInputs
                // iterates it, so it must not be null here.
                AddAnnDialog dialog = new AddAnnDialog(Display.getCurrent().getActiveShell(), resources);
                // Set inputs
                dialog.setInputs(inpts);
                dialog.create();
                if ( dialog.open() == Dialog.OK ) {
                    L.debug( "save started" );
                    // The audit is recorded only after OK; cancelling records nothing.
                    auditAnalysis();
                }
                else {
                    L.debug( "save canceled" );
                }
            }
        });
    }

    /**
     * Obtains the annotation resources of the analysis inputs.
     * @return the set of resources; <code>null</code> is returned if the analysis has no inputs or
     * no resources can be identified.
     */
    private Set<AnnResource> collectResources() {
        Collection<EZObjectType> inpts = (Collection<EZObjectType>)getContextListValue("input_list");
        if ( inpts == null || inpts.isEmpty() ) {
            L.warn( "analysis without inputs?!" );
            return null;
        }
        Set<AnnResource> resources = ResourceIdentificator.getAnnResources( inpts );
        // An empty set becomes null so the caller needs only one check.
        return resources.isEmpty() ? null : resources;
    }

    @Override
    protected AbstractAnalysisJob getJob(EZEntityID id) {
        return null;
    }

    @Override
    protected EZEntityID makeID() {
        EZEntityID id = new EZEntityID();
        AnalysisIDSegment sg = new AnalysisIDSegment( this );
        id.addSegment( sg );
        return id;
    }

    /**
     * Returns the constant value of the analysis type for create annotation
     * 
     * @return the analysis type
     */
    protected AnalysisType getAnalysisType() {
        return AnalysisType.CREATE_EZANNOTATION; 
    }

    /**
     * Returns flag that indicates if the ez annotations analysis scope is shared.
     * 
     * @return <code>false</code> because this analysis scope is not shared.
     */
    @Override
    public boolean scopeIsShared() {
        return false;
    }

    @Override
    protected void verifyLicenseForLocal() {
        // No license check is made here; the analysis continues directly.
        continueAnalysisForLocal();
    }

	@Override
	public String getProjectNames4Audit() {
		// Null until openWizard has run.
		return projectName;
	}

}

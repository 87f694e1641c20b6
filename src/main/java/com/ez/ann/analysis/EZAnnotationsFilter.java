/*
 * Decides whether the annotation menu action is available for a selection of inputs.
 * checkAnalysisAvailability rejects a null collection, runs the countResources hook only when a
 * subclass makes checkCountResources return true, and then passes every input through
 * checkResources. checkResources requires isAcceptedInput for each input and, when the inherited
 * parameters field is set, also requires that input's project segment to pass
 * checkProjectParameters. Programs are judged by a procedure-info flag, their type id and an occur
 * flag, jobs by their deleted state, and inputs of any other type are rejected.
 */
package com.ez.ann.analysis;

import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.MultipleMainframeProjectFilter;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents EZAnnotations(view,add,remove) analysis filter (which is disable/enable "EZAnnotations" contextual menu item depending of
 * input).<br>
 * Disable conditions :
 * <ul>
 * <li>input is null or not accepted.</li>
 * </ul>
 * 
 * 
 */
public class EZAnnotationsFilter extends MultipleMainframeProjectFilter {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n\u00a9 Copyright Northwind Systems 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

    private static final Logger L = LoggerFactory.getLogger(EZAnnotationsFilter.class);
    
    @SuppressWarnings("rawtypes")
    @Override
    public boolean checkAnalysisAvailability(Collection inputs) {
        // A null collection gives false at once; an empty collection passes, because the loop in
        // checkResources never runs and true is returned.
        boolean ret = inputs != null;
        if ( ret ) {
            if (checkCountResources()) {
                ret = countResources(inputs);
            }
            // The && short-circuits, so when countResources has already failed, checkResources is
            // not run.
            ret = ret && checkResources( inputs );
        }
        return( ret );
    }
    
    /**
     * if true we have to call "countResources" method
     */
    protected boolean checkCountResources() {
    	// Returning false here means countResources is skipped; a subclass overrides both methods
    	// to turn on the count check.
    	return false;
    }
    
    /**
     * 
     * never reached in this class
     * to be implemented by subclass
     */
    @SuppressWarnings("rawtypes")
    protected boolean countResources(Collection inputs) { 
    	// Default hook accepts any collection; it is only called when checkCountResources returns
    	// true.
    	return true;
    }

    /**
     * Checks that every input is accepted and, when parameters are set, that its project matches them
     */
    private boolean checkResources(Collection<Object> inputs) {
        boolean checkResources = true;
        // Stops at the first input that fails either check, so one rejected input disables the
        // action for the whole selection.
        for ( Object inpObj : inputs ) {
            if (!isAcceptedInput(inpObj, inputs)) {
                checkResources = false;
                break;
            }
            // With no parameters only acceptance is checked, and the project segment is never
            // read.
            if (parameters == null) {
            	 continue;
            }
            //check Project's properties
            EZObjectType objType = (EZObjectType) inpObj;
            // The cast above needs every accepted input to be an EZObjectType, or a
            // ClassCastException is thrown.
            EZEntityID entity = objType.getEntID();
            EZSourceProjectIDSg prjIdSg = (EZSourceProjectIDSg) entity.getSegment( EZSourceProjectIDSg.class );
            // Each input overwrites the flag, and the break below makes sure a false is never
            // overwritten by a later input.
            checkResources = checkProjectParameters( prjIdSg );
            if ( !checkResources ) {
                break;
            }
        }
        return( checkResources );
    }

    /**
     * Overridable acceptance test for a single input; the default stays false, so only the two
     * branches below can accept an input.
     */
    protected boolean isAcceptedInput(Object inpObj, Collection<Object> inputs) {
        boolean isAccepted = false;
        //check Programs and Jobs
        if ( inpObj instanceof EZSourceProgram ) {
            EZSourceProgram prgObj = (EZSourceProgram) inpObj;
            // The property must hold a Boolean or be absent; any other type makes this cast throw.
            Boolean hasProcedureInfo = (Boolean) prgObj.getProperty("is program scl having procedure's information");
            // A program flagged true here is rejected before its type id is even looked at.
            if (hasProcedureInfo != null && hasProcedureInfo) {
                isAccepted = false;
            }
            else {
                EZSourceProgramIDSg prgSg = (EZSourceProgramIDSg) prgObj.getEntID().getSegment( EZSourceProgramIDSg.class );
                // Type id 19 is always accepted, and as a side effect this writes "program occur"
                // onto the input as whether "program_path" is set.
                if (prgSg.getTypeId() == 19) {
                    prgObj.addProperty("program occur", prgObj.getProperty("program_path") != null);
                    isAccepted = true;
                }
                else {
	                //return false when program occur is false
	                Boolean occur = (Boolean) prgObj.getProperty("program occur");
	                // When the property is absent, the segment's own occur value is used instead;
	                // for example, property null and segment occur true gives an accepted program.
	                if (occur==null) {
	                    L.debug("program's occur is not set for EZSourceProgram object type!");
	                    occur = prgSg.getOccur();
	                }
	                if (occur!=null) {
	                    isAccepted = occur;
	                }
	                else {
	                    L.debug("program's occur is not set!");
	                    isAccepted  = false;
	                }
                }
            }
        }
        else if ( inpObj instanceof EZJobInputType ) {
            //return false if job has deleted flag (time stamp)
            EZJobInputType jobInpt = (EZJobInputType) inpObj;
            EZSourceJobIDSg jobSg = (EZSourceJobIDSg) jobInpt.getEntID().getSegment(EZSourceJobIDSg.class);
            // A job with no job segment is accepted; otherwise it is accepted only while it is not
            // marked deleted.
            isAccepted = jobSg != null ? !jobSg.isDeleted() : true;
        }
        return( isAccepted );
    }
}

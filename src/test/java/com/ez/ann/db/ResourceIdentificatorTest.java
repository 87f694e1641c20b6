/*
 * Checks that each kind of input resource survives a round trip: it is identified as an
 * AnnResource, FindAnnViewer's private buildObjectType rebuilds an input from it through
 * reflection, and that input is identified again. Entity ids, RIDs, database ids and type names
 * must agree across the trip. The test then fixes the type code of every input in list order and
 * checks that a program without a source path gets an empty program path.
 */
package com.ez.ann.db;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.id;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.program;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ez.ann.analysis.view.FindAnnViewer;
import com.ez.ann.model.AnnResource;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.id.IDSegment;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceIMSDBSegmentIDSg;
import com.ez.workspace.model.segments.EZSourceSQLFieldTableIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The resources identified from the workbench's inputs and the inputs that the Find results build
 * back from them (FindAnnViewer.buildObjectType) stand for the same entities, for every type.
 */
class ResourceIdentificatorTest {
    /**
     * Sets an entity id in BANKING from the segment and adds one property when one is given,
     * returning the same input so calls can nest inside the list.
     */
    private static EZObjectType resource(EZObjectType input, Object property, Object value, IDSegment segment) {
        input.setEntID(id(BANKING, segment));
        if (property != null) {
            input.addProperty((String) property, value);
        }
        return input;
    }

    @Test
    void everyResourceTypeGoesRoundTheFindResults() throws Exception {
        EZSourceScreenIDSg map = new EZSourceScreenIDSg(null, "ACCTMAP", 119, null);
        map.setMapSet("ACCTSET");
        EZSourceTransactionIDSg transaction = new EZSourceTransactionIDSg("ACCTTRN");
        transaction.setTransactionType(20);
        EZSourceIMSDBSegmentIDSg segment = new EZSourceIMSDBSegmentIDSg("CUSTSEG", "CUSTDB");
        segment.setSegmentID(401);
        EZObjectType file = resource(new EZSourceDataset(), null, null, new EZSourceDatasetIDSg("BANK.MASTER", 501, null));
        EZSourceDataset.setLIBProperty(file, "BANK.PROD");
        // The order of this list must match the expected codes below; NOSRC is a program created
        // with no source path.
        List<EZObjectType> inputs = List.of(program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "BANK.COBOL(PAYROLL)"),
                program(BANKING, "NOSRC", 103, ProgramType.COBOL, null), job(BANKING, "NIGHTLY", 201),
                resource(new EZObjectType(), "SqlTableId", 301, new EZSourceSQLTableIDSg("ACCOUNTS")),
                resource(new EZObjectType(), null, null, new EZSourceSQLFieldTableIDSg("BALANCE", 302, "ACCOUNTS")),
                resource(new EZObjectType(), null, null, map), resource(new EZObjectType(), null, null, transaction),
                resource(new EZObjectType(), null, null, segment), file);
        // buildObjectType is private, so it is looked up by name and exact parameter types;
        // renaming it or changing them makes getDeclaredMethod throw NoSuchMethodException.
        Method build = FindAnnViewer.class.getDeclaredMethod("buildObjectType", AnnResource.class, ProjectInfo.class);
        build.setAccessible(true);

        List<String> types = new java.util.ArrayList<>();
        for (EZObjectType input : inputs) {
            // Each input on its own yields one resource, taken with iterator().next(), which
            // throws NoSuchElementException if none is produced.
            AnnResource r = ResourceIdentificator.getAnnResources(List.of(input)).iterator().next();
            // The project passed is BANKING, the one every input was given.
            EZObjectType rebuilt = (EZObjectType) build.invoke(new FindAnnViewer(null), r, BANKING);
            AnnResource again = ResourceIdentificator.getAnnResources(List.of(rebuilt)).iterator().next();
            // The message names the resource that failed, since the loop checks all types in one
            // test.
            assertEquals(input.getEntID(), rebuilt.getEntID(), r.toString());
            assertEquals(r.getRID(), again.getRID());
            assertEquals(r.getDbId(), again.getDbId());
            assertEquals(r.getResourceTypeName(), again.getResourceTypeName());
            types.add(r.getResourceType());
        }
        // The codes follow input order: "5" for both programs, "22" for the job, then one code for
        // each of the remaining types.
        assertEquals(List.of("5", "5", "22", "1", "187", "6", "20", "209", "9"), types);
        // The NOSRC program, built with a null source path, gets an empty program path rather than
        // null.
        assertEquals("", ResourceIdentificator.getAnnResources(List.of(inputs.get(1))).iterator().next().getPrgPath());
    }
}

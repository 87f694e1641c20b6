/*
 * Checks the enablement rules of the Add and Find annotation filters directly, with no repository
 * or dialog: each test builds inputs through Fixtures and asserts checkAnalysisAvailability. Add
 * accepts programs with source and live jobs, but refuses the whole list once one input is
 * rejected. Find needs a non-empty list and refuses one that holds the Java project.
 */
package com.ez.ann.analysis;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.INSURANCE;
import static com.ez.ann.Fixtures.JAVA;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.program;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ann.analysis.view.FindAnnFilter;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.mainframe.model.ProgramType;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Whether the "EZAnnotations" menu items are enabled for the selected inputs. */
class AnnotationFiltersTest {
    /**
     * JUnit creates a new test object per method, so each test gets its own filter instances.
     */
    private final EZAnnotationsFilter add = new EZAnnotationsFilter();
    private final FindAnnFilter find = new FindAnnFilter();

    /**
     * A live job made deleted by a timestamp on its job segment; Add and Find must both refuse it.
     */
    private static EZJobInputType deletedJob() {
        EZJobInputType job = job(BANKING, "OLDJOB", 202);
        ((EZSourceJobIDSg) job.getEntID().getSegment(EZSourceJobIDSg.class)).setDeletedTimestamp(new Date());
        return job;
    }

    @Test
    void addIsEnabledForProgramsWithSourceAndJobsThatAreNotDeleted() {
        assertTrue(add.checkAnalysisAvailability(List.of(program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "P(PAYROLL)"),
                job(BANKING, "NIGHTLY", 201))));
        // A null selection is refused, not treated as empty.
        assertFalse(add.checkAnalysisAvailability(null));
    }

    @Test
    void addIsDisabledWhenAnyInputIsRejected() {
        EZSourceProgram withProcedures = program(BANKING, "SCLPGM", 104, ProgramType.SCL, "P(SCL)");
        // The procedure flag alone refuses the SCL program, though it has a source path.
        withProcedures.addProperty("is program scl having procedure's information", true);
        EZObjectType table = new EZObjectType();
        table.setEntID(com.ez.ann.Fixtures.id(BANKING, new EZSourceSQLTableIDSg("ACCOUNTS")));
        // Each rejected input is paired with an accepted job, so a false result shows that one bad
        // input disables the whole list; the message names the input.
        for (Object rejected : List.of(program(BANKING, "NOSRC", 103, ProgramType.COBOL, null), deletedJob(), withProcedures, table,
                new EZSourceProjectInputType(BANKING))) {
            assertFalse(add.checkAnalysisAvailability(List.of(job(BANKING, "NIGHTLY", 201), rejected)), rejected.toString());
        }
    }

    @Test
    void addFallsBackOnTheSegmentOrThePathForTheProgramOccurrence() {
        EZSourceProgram unknown = program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "P(PAYROLL)");
        // With the property cleared, the test expects the has-source flag of the ID segment, true
        // here, to decide.
        unknown.addProperty("program occur", null);
        assertTrue(add.checkAnalysisAvailability(List.of(unknown)));

        EZSourceProgram javaWithoutPath = program(JAVA, "Settlement", 801, ProgramType.JAVA, null);
        javaWithoutPath.addProperty("program occur", null);
        assertTrue(add.checkAnalysisAvailability(List.of(javaWithoutPath)));
        // For the Java program without a path, the test expects acceptance and false written back
        // into the property.
        assertEquals(Boolean.FALSE, javaWithoutPath.getProperty("program occur"));
    }

    @Test
    void findNeedsInputsAndRejectsJavaProjectsOffTheMainframe() {
        assertFalse(find.checkAnalysisAvailability(List.of()));
        assertTrue(find.checkAnalysisAvailability(List.of(new EZSourceProjectInputType(BANKING), new EZSourceProjectInputType(INSURANCE))));
        // JAVA spoils a list that BANKING alone would pass.
        assertFalse(find.checkAnalysisAvailability(List.of(new EZSourceProjectInputType(BANKING), new EZSourceProjectInputType(JAVA))));
        assertTrue(find.checkAnalysisAvailability(List.of(program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "P(PAYROLL)"))));
        assertFalse(find.checkAnalysisAvailability(List.of(deletedJob())));
    }
}

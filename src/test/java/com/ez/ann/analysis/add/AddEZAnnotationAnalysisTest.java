/*
 * Runs the Add Annotation analysis end to end: it is built from its analysis type with the Add
 * filter and given PAYROLL and NIGHTLY as inputs. It then runs on the UI thread while a Robot
 * script fills its dialog. Each test gets a fresh repository and a state listener that records
 * annotation events. After the dialog closes, waitForJobs lets the save and its UI updates finish
 * before the database, the recorded events and the audit trail are checked. One test saves with a
 * keyword made in the nested Manage Keywords dialog; the other checks Save's validation and that
 * Cancel leaves no trace.
 */
package com.ez.ann.analysis.add;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.PROJECTS;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.program;
import static com.ez.ann.Robot.button;
import static com.ez.ann.Robot.click;
import static com.ez.ann.Robot.clickLater;
import static com.ez.ann.Robot.drive;
import static com.ez.ann.Robot.find;
import static com.ez.ann.Robot.select;
import static com.ez.ann.Robot.ui;
import static com.ez.ann.Robot.waitForJobs;
import static com.ez.ann.Robot.waitShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ann.Fixtures;
import com.ez.ann.analysis.EZAnnotationsFilter;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.db.ResourceIdentificator;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.mainframe.model.ProgramType;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.audit.AuditTrail;
import com.ez.workspace.state.EZAnnotationEvent;
import com.ez.workspace.state.StateManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Adding an annotation to the selected resources, as the workbench runs the analysis. */
class AddEZAnnotationAnalysisTest {
    /**
     * A concurrent list, so an event added from another thread is seen when the test reads it
     * after waitForJobs.
     */
    private final List<EZAnnotationEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown hands removeListener the very object that addListener got.
     */
    private final Consumer<EZAnnotationEvent> listener = events::add;
    private final EZObjectType payroll = program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "BANK.COBOL(PAYROLL)");
    private final EZObjectType nightly = job(BANKING, "NIGHTLY", 201);

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.newRepository();
        StateManager.getInstance().addListener(listener);
    }

    @AfterEach
    void tearDown() {
        // Without removal, the listener of a finished test would keep collecting events from later
        // tests.
        StateManager.getInstance().removeListener(listener);
    }

    private AbstractAnalysis analysis() {
        AbstractAnalysis analysis = new EZAnalysisType("com.ez.analysis.addannotation", "Add Annotation...",
                AddEZAnnotationAnalysis::new, new EZAnnotationsFilter()).createAnalysis();
        // The two context values the workbench supplies: the selection and the known projects.
        analysis.setContextValue("input_list", List.of(payroll, nightly));
        analysis.setContextValue("projects", PROJECTS);
        return analysis;
    }

    @Test
    void savesTheAnnotationWithANewKeywordAndMarksTheInputsAnnotated() throws Exception {
        // analysis() runs now on the test thread; only its run method goes to the UI side, while
        // the script waits for the dialog by title.
        drive(analysis()::run, () -> {
            Shell dialog = waitShell("Add Annotation");
            ui(() -> {
                // Texts in creation order: the first is the name and the second the description,
                // as the saved annotation shows.
                List<Text> texts = find(dialog, Text.class);
                texts.get(0).setText("Payroll rules");
                texts.get(1).setText("Computes pay by grade");
                // Manage... opens a modal dialog, so a direct click would keep this syncExec from
                // returning until that dialog closed, and the script could never reach it.
                clickLater(button(dialog, "Manage..."));
            });
            Shell keywords = waitShell("Manage Keywords");
            ui(() -> {
                find(keywords, Text.class).get(0).setText("payroll");
                click(button(keywords, "Add"));
                // The added keyword is in the first list; >> moves it to the chosen list, and OK
                // hands that choice back to the Add dialog.
                select(find(keywords, org.eclipse.swt.widgets.List.class).get(0), "payroll");
                click(button(keywords, ">>"));
                click(button(keywords, "OK"));
            });
            ui(() -> {
                // The Add dialog's second list shows the keywords handed back.
                assertEquals(List.of("payroll"), List.of(find(dialog, org.eclipse.swt.widgets.List.class).get(1).getItems()));
                click(button(dialog, "Save"));
            });
        });
        waitForJobs();

        // Searched in capitals: the test expects the name search to ignore case.
        Set<EZAnnotation> found = EZAnnotationDbManager.getInstance().findAnn(Map.of("ann_name_text", "PAYROLL RULES"), null);
        assertEquals(1, found.size());
        EZAnnotation ann = found.iterator().next();
        assertEquals("Computes pay by grade", ann.getDescription());
        assertEquals(List.of("payroll"), ann.getKeywords().stream().map(EZKeyword::getName).toList());
        assertEquals(ResourceIdentificator.getAnnResources(List.of(payroll, nightly)), ann.getResources());
        assertEquals(1, events.size());
        // One event, marking both inputs as annotated.
        assertEquals(Map.of(payroll.getEntID(), true, nightly.getEntID(), true), events.get(0).getStateMap());
        // The create entry ends with the project of the inputs.
        assertTrue(AuditTrail.getEntries().contains("CREATE_EZANNOTATION;701;BANKING"));
    }

    @Test
    void saveNeedsANameAndNoFormulaFirstCharacterAndCancelSavesNothing() throws Exception {
        // Counted first, so the end check proves Cancel wrote no audit entry.
        int audits = AuditTrail.getEntries().size();
        drive(analysis()::run, () -> {
            Shell dialog = waitShell("Add Annotation");
            ui(() -> {
                List<Text> texts = find(dialog, Text.class);
                Button save = button(dialog, "Save");
                // Disabled while the name is empty.
                assertFalse(save.isEnabled());
                // A name starting with '=' or a description starting with '@' must each keep Save
                // disabled, even with the other field valid.
                texts.get(0).setText("=SUM(A1)");
                assertFalse(save.isEnabled());
                texts.get(0).setText("Rules");
                assertTrue(save.isEnabled());
                texts.get(1).setText("@import");
                assertFalse(save.isEnabled());
                texts.get(1).setText("plain text");
                assertTrue(save.isEnabled());
                click(button(dialog, "Cancel"));
            });
        });
        waitForJobs();
        // No annotation, no event and no audit entry after Cancel.
        assertTrue(EZAnnotationDbManager.getInstance().findAnn(Map.of("ann_name_text", "Rules"), null).isEmpty());
        assertTrue(events.isEmpty());
        assertEquals(audits, AuditTrail.getEntries().size());
    }
}

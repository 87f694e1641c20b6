/*
 * Runs the Find Annotations tab against a fresh repository. setUp saves two keywords and three
 * annotations: Payroll rules on both PAYROLL programs, Payroll audit on the BANKING one and
 * Nightly on the job. It also builds a shell and a BrowserManager that records each context it is
 * handed. launch adapts a new analysis to its descriptor, runs the action on a state and creates
 * the result viewer in the shell in place of any earlier one. Tests click the viewer's buttons,
 * read its lists and texts by creation index, drive nested dialogs through Robot, and check the
 * database, the recorded events and the audit trail. Export feeds the native save dialog with key
 * events sent to the X server through JNA.
 */
package com.ez.ann.analysis.view;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.INSURANCE;
import static com.ez.ann.Fixtures.PROJECTS;
import static com.ez.ann.Fixtures.annotation;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.keyword;
import static com.ez.ann.Fixtures.program;
import static com.ez.ann.Robot.answerTheMessageBox;
import static com.ez.ann.Robot.button;
import static com.ez.ann.Robot.click;
import static com.ez.ann.Robot.display;
import static com.ez.ann.Robot.drive;
import static com.ez.ann.Robot.find;
import static com.ez.ann.Robot.select;
import static com.ez.ann.Robot.ui;
import static com.ez.ann.Robot.waitForJobs;
import static com.ez.ann.Robot.waitShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.analysisbrowser.actions.AbstractActionContext;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.actions.IActionDescriptor;
import com.ez.analysisbrowser.views.BrowserManager;
import com.ez.ann.Fixtures;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.model.EZKeyword;
import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.mainframe.gui.utils.Utils;
import com.ez.mainframe.model.ProgramType;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.audit.AuditTrail;
import com.ez.workspace.state.EZAnnotationEvent;
import com.ez.workspace.state.StateManager;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finding annotations in the analysis browser, and editing, deleting and exporting them from the
 * results: the analysis adapts to its descriptor, its action runs on the launch state and its
 * viewer shows in a browser tab.
 */
class FindAnnViewerTest {
    /** X key symbols. */
    private static final long CONTROL = 0xffe3, SHIFT = 0xffe1, RETURN = 0xff0d;

    /**
     * Same program name in two projects with different IDs, so results and resources must tell
     * them apart by project.
     */
    private final EZObjectType bankPayroll = program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "BANK.COBOL(PAYROLL)");
    private final EZObjectType insPayroll = program(INSURANCE, "PAYROLL", 601, ProgramType.COBOL, "INS.COBOL(PAYROLL)");
    private final EZObjectType nightly = job(BANKING, "NIGHTLY", 201);
    /**
     * A concurrent list, as events may be added off the test thread.
     */
    private final List<EZAnnotationEvent> events = new CopyOnWriteArrayList<>();
    private final Consumer<EZAnnotationEvent> listener = events::add;
    private final EZAnalysisType type = new EZAnalysisType(FindEZAnnotationAnalysis.ANALYSIS_ID, "Find Annotations...",
            FindEZAnnotationAnalysis::new, new FindAnnFilter());
    /**
     * The manager hands each context it opens to contexts::add, so the last entry is the latest
     * hand-off.
     */
    private final List<IActionContext> contexts = new ArrayList<>();
    private BrowserManager manager;
    private Shell shell;
    private IActionDescriptor descriptor;
    private Composite viewer;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.newRepository();
        EZKeyword payroll = keyword("payroll");
        keyword("batch");
        // Payroll rules spans both programs, so deleting it leaves INSURANCE's PAYROLL with no
        // annotation while Payroll audit keeps BANKING's annotated.
        annotation("Payroll rules", "Computes pay by grade", new Date(), Set.of(payroll), bankPayroll, insPayroll);
        annotation("Payroll audit", "Checked yearly", new Date(), Set.of(), bankPayroll);
        annotation("Nightly", null, new Date(), Set.of(), nightly);
        // Added after the seeding, so any event from setUp's saves is not counted.
        StateManager.getInstance().addListener(listener);
        shell = new Shell(display());
        shell.setLayout(new FillLayout());
        shell.setSize(1200, 800);
        manager = new BrowserManager(new ImageRegistry(display()), "1", contexts::add);
    }

    @AfterEach
    void tearDown() {
        // Lets pending jobs and their UI updates finish before the shell and its viewer are
        // disposed.
        waitForJobs();
        StateManager.getInstance().removeListener(listener);
        shell.dispose();
    }

    /** Launches a Find tab on the state, as the analysis browser does. */
    private void launch(IActionContext state) {
        // A new analysis per launch, adapted to its descriptor; the action gets its state before
        // it runs.
        descriptor = (IActionDescriptor) new FindAnnDescriptorFactory().getAdapter(type.createAnalysis(), IActionDescriptor.class);
        descriptor.getAction().setInputContext(state);
        descriptor.getAction().execute(new NullProgressMonitor());
        // The earlier viewer is disposed, so the shell's FillLayout gives the whole area to one
        // viewer.
        for (var c : shell.getChildren()) {
            c.dispose();
        }
        // The viewer is built after execute, from the action that already holds the state.
        viewer = descriptor.getResultViewer().create(shell, descriptor.getAction(), manager);
        shell.layout();
    }

    /** The state that FindEZAnnotationAnalysis launches with, for inputs selected in the projects view. */
    private static IActionContext launchState(List<EZObjectType> inputs) {
        Map<String, Object> data = new HashMap<>();
        // The project list is computed from the inputs rather than given, so it follows the
        // selection.
        data.put("PROJECT_LIST", Utils.computeInputProjectList(inputs));
        data.put("ANALYSIS_TYPE_INPUTS", inputs);
        data.put("projects", PROJECTS);
        return new AbstractActionContext() {
            public Map<String, Object> getData() {
                return data;
            }

            public String getId() {
                return FindEZAnnotationAnalysis.ANALYSIS_ID;
            }
        };
    }

    /**
     * Lists by creation order: 0 the projects to search, 1 the results, 2 the keywords and 3 the
     * projects of the selected annotation, as the tests read them.
     */
    private org.eclipse.swt.widgets.List list(int index) {
        return find(viewer, org.eclipse.swt.widgets.List.class).get(index);
    }

    /**
     * Texts by creation order: 0 the name to find, 1 the chosen keywords, 2 the program name, 3
     * the resource types, 4 the description.
     */
    private Text text(int index) {
        return find(viewer, Text.class).get(index);
    }

    private List<String> results() {
        return List.of(list(1).getItems());
    }

    private void search() {
        // Waits for any jobs the search starts, and their UI updates, before the results are read.
        click(button(viewer, "Search"));
        waitForJobs();
    }

    /** Finds the annotations of the BANKING program PAYROLL and selects "Payroll rules". */
    private void findPayrollRules() {
        launch(launchState(List.of(bankPayroll)));
        search();
        select(list(1), "Payroll rules");
    }

    @Test
    void searchesFromTheSelectedProgramAndHandsOnTheChosenResource() {
        launch(launchState(List.of(bankPayroll)));
        // Launched from a BANKING COBOL program, the viewer fills the program name and its type,
        // lists only the mainframe projects and selects BANKING.
        assertEquals("PAYROLL", text(2).getText());
        assertEquals("[COBOL]", text(3).getText());
        assertEquals(List.of("BANKING", "INSURANCE"), List.of(list(0).getItems()));
        assertEquals(List.of("BANKING"), List.of(list(0).getSelection()));

        // Counted first, so only the search's own audit entries are compared.
        int audits = AuditTrail.getEntries().size();
        search();
        List<String> trail = AuditTrail.getEntries();
        assertEquals(List.of("FIND_ANNOTATION;703;BANKING"), trail.subList(audits, trail.size()));
        // Nightly is missing, as it is not on PAYROLL.
        assertEquals(List.of("Payroll audit", "Payroll rules"), results());
        select(list(1), "Payroll rules");
        assertEquals("Computes pay by grade", text(4).getText());
        assertEquals(List.of("payroll"), List.of(list(2).getItems()));
        // The resource tree groups by type: COBOL, then PAYROLL below it.
        Tree resources = find(viewer, Tree.class).get(0);
        assertEquals("COBOL", resources.getItem(0).getText());
        assertEquals("PAYROLL", resources.getItem(0).getItem(0).getText());
        // The annotation's PAYROLL is in both projects.
        assertEquals(List.of("BANKING", "INSURANCE"), List.of(list(3).getItems()));

        // Choosing INSURANCE hands the manager a new context whose input is INSURANCE's PAYROLL,
        // and the same action must accept it.
        select(list(3), "INSURANCE");
        IActionContext context = contexts.get(contexts.size() - 1);
        List<?> inputs = (List<?>) context.getData().get("ANALYSIS_TYPE_INPUTS");
        assertEquals(insPayroll.getEntID(), ((EZObjectType) inputs.get(0)).getEntID());
        assertTrue(descriptor.getAction().canHandle(context));
    }

    @Test
    void filtersThroughTheKeywordAndTypeDialogsAndARebuiltTabRestoresThem() throws Exception {
        // Launched from a project, so no program name is filled in.
        launch(launchState(List.of(new com.ez.internal.analysis.config.inputs.EZSourceProjectInputType(BANKING))));
        assertEquals("", text(2).getText());
        // The click opens the modal Keywords dialog on the UI thread, so it runs as drive's UI
        // code while the script answers it.
        drive(() -> click(button(viewer, "Choose keywords")), () -> {
            Shell keys = waitShell("Keywords");
            ui(() -> {
                select(find(keys, org.eclipse.swt.widgets.List.class).get(0), "payroll");
                click(button(keys, "OK"));
            });
        });
        assertEquals("payroll", text(1).getText());
        search();
        assertEquals(List.of("Payroll rules"), results());
        // The text's data holds the chosen keyword objects, so the test can take the stored id.
        EZKeyword chosen = (EZKeyword) ((Collection<?>) text(1).getData()).iterator().next();
        // Renames the keyword in the database under the same id, behind the viewer's back; after
        // an unchanged OK the keyword field is empty.
        EZAnnotationDbManager.getInstance().saveKeywords(Set.of(new EZKeyword(chosen.getDbId(), "wages")), null);
        drive(() -> click(button(viewer, "Choose keywords")), () -> {
            Shell keys = waitShell("Keywords");
            ui(() -> click(button(keys, "OK")));
        });
        assertEquals("", text(1).getText());

        // Select All, then unticking COBOL, leaves the other types, JCL Job among them.
        drive(() -> click(button(viewer, "Choose resource types")), () -> {
            Shell types = waitShell("Resource Types");
            ui(() -> {
                click(button(types, "Select All"));
                click(button(types, "COBOL"));
                click(button(types, "OK"));
            });
        });
        assertFalse(text(3).getText().contains("COBOL"));
        assertTrue(text(3).getText().contains("JCL Job"));
        drive(() -> click(button(viewer, "Choose keywords")), () -> {
            Shell keys = waitShell("Keywords");
            ui(() -> {
                click(button(keys, "Clear"));
                click(button(keys, "OK"));
            });
        });
        assertEquals("", text(1).getText());
        // Toggles the From: button, which the restored tab must still show selected.
        click(button(viewer, "From:"));
        search();
        // Only Nightly is left, as COBOL is excluded and no keyword is chosen.
        assertEquals(List.of("Nightly"), results());

        // The descriptor's state, marked restored, rebuilds the tab; the types, the From: button,
        // the project and the results come back without a new search.
        IActionContext saved = descriptor.getState();
        saved.getData().put(IActionContext.RESTORED_KEY, true);
        launch(saved);
        assertTrue(text(3).getText().contains("JCL Job"));
        assertTrue(find(viewer, org.eclipse.swt.widgets.Button.class).stream().anyMatch(b -> "From:".equals(b.getText()) && b.getSelection()));
        assertEquals(List.of("BANKING"), List.of(list(0).getSelection()));
        assertEquals(List.of("Nightly"), results());
    }

    @Test
    void aRepositoryThatCannotBeReachedShowsTheErrors() throws Exception {
        findPayrollRules();
        // Points the repository settings at a host that cannot be reached, after the results are
        // already shown.
        PersistentPreferencesStoreAdapter store = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server");
        store.setValue("annotations.host", "repository.example.invalid");
        store.save();
        drive(() -> click(button(viewer, "Delete the annotation")), () -> {
            Shell question = waitShell("Delete Annotation");
            ui(() -> click(button(question, "Yes")));
            // The failed delete shows a message box; the script answers it from its own thread.
            answerTheMessageBox();
        });
        // The list is unchanged, so a failed delete removes nothing from view.
        assertEquals(List.of("Payroll audit", "Payroll rules"), results());
        search();
        // A failed search shows one error line, and with no annotation selected Edit is disabled.
        assertEquals(List.of("Error while searching the annotations"), results());
        assertFalse(button(viewer, "Edit the annotation").isEnabled());
    }

    @Test
    void showsAnAnnotationWithoutResources() throws Exception {
        // Saved with no inputs, so the annotation has no resources.
        annotation("Loose note", "Not tied to a resource", new Date(), Set.of());
        launch(launchState(List.of(new com.ez.internal.analysis.config.inputs.EZSourceProjectInputType(BANKING))));
        // Deselects all projects and finds by name alone.
        list(0).deselectAll();
        text(0).setText("Loose");
        search();
        assertEquals(List.of("Loose note"), results());
        assertEquals("Not tied to a resource", text(4).getText());
        // Edit works for an annotation with no resources.
        assertTrue(button(viewer, "Edit the annotation").isEnabled());
    }

    @Test
    void editsTheSelectedAnnotation() throws Exception {
        findPayrollRules();
        drive(() -> click(button(viewer, "Edit the annotation")), () -> {
            Shell dialog = waitShell("Edit Annotation");
            ui(() -> {
                // Save stays disabled until something is changed.
                assertFalse(button(dialog, "Save").isEnabled());
                find(dialog, Text.class).get(0).setText("Payroll rules v2");
                click(button(dialog, "Save"));
            });
        });
        waitForJobs();
        assertEquals(List.of("Payroll audit", "Payroll rules v2"), results());
        // The new name is stored, found by a part of it.
        assertEquals(1, EZAnnotationDbManager.getInstance().findAnn(Map.of("ann_name_text", "rules v2"), null).size());
    }

    @Test
    void deletesTheSelectedAnnotationAndTellsWhichResourcesStillHaveAnnotations() throws Exception {
        findPayrollRules();
        drive(() -> click(button(viewer, "Delete the annotation")), () -> {
            Shell question = waitShell("Delete Annotation");
            ui(() -> click(button(question, "Yes")));
        });
        waitForJobs();
        assertEquals(List.of("Payroll audit"), results());
        assertTrue(EZAnnotationDbManager.getInstance().findAnn(Map.of("ann_name_text", "rules"), null).isEmpty());
        assertEquals(1, events.size());
        // One event: BANKING's PAYROLL keeps Payroll audit and stays annotated, while INSURANCE's
        // PAYROLL has none left.
        assertEquals(Map.of(bankPayroll.getEntID(), true, insPayroll.getEntID(), false), events.get(0).getStateMap());
    }

    @Test
    void exportsOneRowPerAnnotationOrTheMessage(@TempDir Path dir) throws Exception {
        launch(launchState(List.of(bankPayroll)));
        search();
        Path csv = dir.resolve("results.csv");
        export(csv);
        List<String> lines = Files.readAllLines(csv);
        // One row per result: Payroll rules and Payroll audit.
        assertEquals(2, lines.size());
        // The date is read back from the database, so the row is compared with its stored form;
        // resources are written as type, name and projects, with a trailing space.
        assertTrue(lines.contains("\"Payroll rules\",\"Computes pay by grade\",\"" + EZAnnotationDbManager.getInstance()
                .findAnn(Map.of("ann_name_text", "rules"), null).iterator().next().getDate() + "\",\"payroll\",\"COBOL:PAYROLL:BANKING INSURANCE \""),
                lines.toString());

        ui(() -> text(0).setText("no such annotation"));
        search();
        Path none = dir.resolve("none.csv");
        export(none);
        // With no result, the file holds just the message row.
        assertEquals(List.of("\"No annotations found\""), Files.readAllLines(none));
    }

    /**
     * Exports the results to the file through the native save dialog and confirms the "Export" message.
     * The keys go through the test's own connection to the X server from the script's thread, as a
     * keyboard's do: the UI thread may be in the dialog's own loop and never run a ui() call, and
     * Display.post off the UI thread corrupts GTK's event queue. The script types the file name once
     * the dialog shows, as keys typed while it maps are partly lost and Return would then save under
     * the rest of the name, and again every two seconds until the file exists; it stops after 30 seconds.
     */
    private void export(Path file) {
        drive(() -> click(button(viewer, "Export the results to CSV")), () -> {
            // The test's own connection; given null, Xlib opens the display named by DISPLAY.
            X11.Display x = X11.INSTANCE.XOpenDisplay(null);
            try {
                // t counts 100 ms ticks, and next is the first tick at which a retype is allowed.
                // For example, a window seen at tick 3 is typed into, and, if the file is still
                // missing, typed into again at tick 23.
                for (int t = 0, next = 0; t < 300 && !Files.exists(file); t++) {
                    if (t >= next && aWindowShows(x)) {
                        typeAndReturn(x, file.toString());
                        next = t + 20;
                    }
                    Thread.sleep(100);
                }
            } finally {
                // Closed even if the typing fails or the sleep is interrupted.
                X11.INSTANCE.XCloseDisplay(x);
            }
            // Once the file exists, the application confirms with the Export message.
            Shell done = waitShell("Export");
            ui(() -> click(button(done, "OK")));
        });
    }

    /** Whether a window of the screen is mapped, as the test's shell is not. */
    private static boolean aWindowShows(X11.Display x) {
        PointerByReference children = new PointerByReference();
        IntByReference count = new IntByReference();
        // Lists the root window's top-level children; the returned array must be freed with XFree.
        X11.INSTANCE.XQueryTree(x, X11.INSTANCE.XDefaultRootWindow(x), new X11.WindowByReference(), new X11.WindowByReference(),
                children, count);
        boolean shows = false;
        for (int i = 0; i < count.getValue(); i++) {
            X11.XWindowAttributes attributes = new X11.XWindowAttributes();
            // Each child ID is read as an 8-byte value at offset i * 8 of the returned array.
            X11.INSTANCE.XGetWindowAttributes(x, new X11.Window(children.getValue().getLong(i * 8L)), attributes);
            // Any one viewable child makes the result true.
            shows |= attributes.map_state == X11.IsViewable;
        }
        X11.INSTANCE.XFree(children.getValue());
        return shows;
    }

    /** Replaces the text of the focused window, e.g. a file name, and presses Return. */
    private static void typeAndReturn(X11.Display x, String s) {
        // Control+A selects the text already there, so the typing replaces it.
        press(x, CONTROL, 'a');
        for (char c : s.toCharArray()) {
            // Each character is passed as its key symbol, which for printable ASCII equals its
            // code.
            press(x, c);
        }
        press(x, RETURN);
        // Sends the queued events to the server now, not at the next request.
        X11.INSTANCE.XFlush(x);
    }

    /**
     * Presses the keys, given by their symbols, in order, with Shift where a symbol needs it, and
     * releases them in the reverse order.
     */
    private static void press(X11.Display x, long... symbols) {
        List<Integer> keys = new ArrayList<>();
        for (long symbol : symbols) {
            byte key = X11.INSTANCE.XKeysymToKeycode(x, new X11.KeySym(symbol));
            // A key whose unshifted symbol differs needs Shift: for 'A' the key's first symbol is
            // 'a', so Shift goes down before it.
            if (X11.INSTANCE.XKeycodeToKeysym(x, key, 0).longValue() != symbol) {
                keys.add(X11.INSTANCE.XKeysymToKeycode(x, new X11.KeySym(SHIFT)) & 0xff);
            }
            // The keycode byte is signed in Java; & 0xff gives it back, e.g. byte -56 as 200.
            keys.add(key & 0xff);
        }
        // All keys go down in order and come up in reverse, e.g. Control, a, then a, Control; a
        // delay of 0 sends each at once.
        for (int key : keys) {
            X11.XTest.INSTANCE.XTestFakeKeyEvent(x, key, true, new NativeLong(0));
        }
        for (int i = keys.size() - 1; i >= 0; i--) {
            X11.XTest.INSTANCE.XTestFakeKeyEvent(x, keys.get(i), false, new NativeLong(0));
        }
    }
}

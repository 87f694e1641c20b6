/*
 * Builds the shared test data: three project descriptions, program and job inputs whose entity IDs
 * start with a project segment, and keywords and annotations saved at once through the annotation
 * database manager. Tests call newRepository in their setup before keyword or annotation. Each
 * test's saves therefore go to a database named after a counter that no earlier test in the same
 * JVM used.
 */
package com.ez.ann;

import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.ezsource.connection.ServerType;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.id.IDSegment;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.ProjectType;
import com.ez.workspace.model.segments.EZSourceAAUTOJobIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;

/** Projects and analysis inputs shaped as the workbench makes them, and a fresh repository per test. */
public final class Fixtures {
    /**
     * Mainframe project with both properties set; AnnotationFiltersTest expects Find to accept it.
     */
    public static final ProjectInfo BANKING = new ProjectInfo("BANKING", ProjectType.mainframe,
            Map.of("environment", "MVS", "onMainframe", true));
    /**
     * Mainframe project with no properties at all.
     */
    public static final ProjectInfo INSURANCE = new ProjectInfo("INSURANCE", ProjectType.mainframe, Map.of());
    /**
     * Java project marked off the mainframe; Find must refuse any list of projects that holds it.
     */
    public static final ProjectInfo JAVA = new ProjectInfo("BATCHJ", ProjectType.javaWazi,
            Map.of("environment", "JVM", "onMainframe", false));
    /**
     * Order BANKING, INSURANCE, JAVA, as handed to analyses under the "projects" key.
     */
    public static final List<ProjectInfo> PROJECTS = List.of(BANKING, INSURANCE, JAVA);

    /**
     * Shared by all tests in the JVM and never reset, so database names do not repeat within a
     * run.
     */
    private static int databases;

    private Fixtures() {
    }

    /** Points the repository settings at a new database of the stand-in server on this machine. */
    public static void newRepository() throws IOException {
        // Only the first call creates a temporary data directory; a directory already set, e.g. on
        // the command line, is kept.
        if (System.getProperty("ez.data.dir") == null) {
            System.setProperty("ez.data.dir", Files.createTempDirectory("ezann").toString());
        }
        // JFace error dialogs then do not open, so an error cannot leave a test waiting on a modal
        // dialog.
        ErrorDialog.AUTOMATED_MODE = true;
        PersistentPreferencesStoreAdapter store = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server");
        store.setValue("annotations.servertype", ServerType.SqlServer.getName());
        store.setValue("annotations.host", "localhost");
        store.setValue("annotations.port", 1433);
        // Pre-increment: the first call names TEST1, the second TEST2.
        store.setValue("annotations.database", "TEST" + ++databases);
        store.setValue("annotations.username", "tester");
        store.setValue("annotations.schema", "dbo");
        store.save();
    }

    /** A program input; a null path means its source is missing. */
    public static EZSourceProgram program(ProjectInfo p, String name, int id, ProgramType type, String path) {
        EZSourceProgram program = new EZSourceProgram();
        // True exactly when a path is given; AnnotationFiltersTest clears it to test the
        // fallbacks.
        program.addProperty("program occur", path != null);
        if (path != null) {
            program.addProperty("program_path", path);
        }
        // The segment carries the type's ordinal and the same has-source flag as the property.
        program.setEntID(id(p, new EZSourceProgramIDSg(name, id, type.ordinal(), path != null)));
        return program;
    }

    public static EZJobInputType job(ProjectInfo p, String name, int id) {
        EZJobInputType job = new EZJobInputType();
        job.setName(name);
        // Project segment, then a job segment without a deleted timestamp, then an AAUTO job
        // segment with a null second value.
        job.setEntID(id(p, new EZSourceJobIDSg(name, id, 22, name), new EZSourceAAUTOJobIDSg(name, null)));
        return job;
    }

    public static EZEntityID id(ProjectInfo p, IDSegment... segments) {
        EZEntityID id = new EZEntityID();
        // The project segment always comes first, and the given segments follow in order; with
        // none, the ID holds the project alone.
        id.addSegment(new EZSourceProjectIDSg(p));
        for (IDSegment s : segments) {
            id.addSegment(s);
        }
        return id;
    }

    public static EZKeyword keyword(String name) throws Exception {
        EZKeyword k = new EZKeyword(name);
        // Saved alone, at once; the same object is returned for use in annotation keyword sets.
        EZAnnotationDbManager.getInstance().saveKeywords(Set.of(k), new NullProgressMonitor());
        return k;
    }

    /** Saves an annotation on the resources of the inputs. */
    public static EZAnnotation annotation(String name, String text, Date date, Set<EZKeyword> keywords, EZObjectType... on)
            throws Exception {
        EZAnnotation ann = new EZAnnotation();
        ann.setName(name);
        ann.setDescription(text);
        ann.setDate(date);
        ann.setKeywords(keywords);
        // Resources come from the inputs' IDs; with no inputs the annotation is tied to none, as
        // FindAnnViewerTest's Loose note is.
        ann.setResources(com.ez.ann.db.ResourceIdentificator.getAnnResources(List.of(on)));
        EZAnnotationDbManager.getInstance().saveAnn(ann, true, new NullProgressMonitor());
        return ann;
    }
}

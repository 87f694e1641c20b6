/*
 * Stand-in for the host workbench's projects view: sample mainframe projects and their resources,
 * built as the workbench's analysis inputs. The context menu's "EZAnnotations" submenu holds one
 * item per registered analysis, enabled by the analysis's input filter on the selection. Resources
 * show whether they are annotated, as the annotation events tell.
 */
package com.ez.mainframe.gui;

import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.id.IDSegment;
import com.ez.mainframe.data.utils.Utils;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.ProjectType;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.model.segments.EZSourceAAUTOJobIDSg;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceIMSDBSegmentIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceSQLFieldTableIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;
import com.ez.workspace.state.EZAnnotationEvent;
import com.ez.workspace.state.StateManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ProjectsView extends ViewPart {
    public static final String ID = "com.ez.mainframe.gui.ProjectsView";

    private final Map<ProjectInfo, EZSourceProjectInputType> nodes = new HashMap<>();
    private final Map<EZSourceProjectInputType, List<EZObjectType>> projects = new LinkedHashMap<>();
    private final Map<EZObjectType, String> kinds = new HashMap<>();
    private final Map<EZEntityID, Boolean> annotated = new ConcurrentHashMap<>();
    private final Consumer<EZAnnotationEvent> listener = this::annotationsChanged;
    private TreeViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        buildSamples();
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return projects.keySet().toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return projects.getOrDefault(element, List.of()).toArray();
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return projects.containsKey(element);
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                EZObjectType o = (EZObjectType) element;
                if (o instanceof EZSourceProjectInputType) {
                    ProjectInfo p = (ProjectInfo) o.getProperty("PROJECT_INFO");
                    return p.getName() + "  (" + p.getType() + ", " + p.getInfo().get("environment") + ")";
                }
                return o.getName() + "  (" + kinds.get(o) + ")" + (Boolean.TRUE.equals(annotated.get(o.getEntID())) ? "  [annotated]" : "");
            }
        });
        viewer.setInput(projects);
        viewer.expandAll();
        MenuManager menu = new MenuManager();
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(m -> {
            List<?> selection = new ArrayList<>(viewer.getStructuredSelection().toList());
            MenuManager sub = new MenuManager("EZAnnotations");
            for (EZAnalysisType type : EZAnalysisType.getRegistered()) {
                Action item = new Action(type.getName()) {
                    @Override
                    public void run() {
                        type.run(selection, projectInfos());
                    }
                };
                item.setEnabled(type.getInputFilterInstance().checkAnalysisAvailability(selection));
                sub.add(item);
            }
            m.add(sub);
        });
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        getSite().setSelectionProvider(viewer);
        StateManager.getInstance().addListener(listener);
    }

    private void annotationsChanged(EZAnnotationEvent event) {
        annotated.putAll(event.getStateMap());
        viewer.getControl().getDisplay().asyncExec(() -> {
            if (!viewer.getControl().isDisposed()) {
                viewer.refresh();
            }
        });
    }

    private List<ProjectInfo> projectInfos() {
        List<ProjectInfo> infos = new ArrayList<>();
        for (EZSourceProjectInputType p : projects.keySet()) {
            infos.add((ProjectInfo) p.getProperty("PROJECT_INFO"));
        }
        return infos;
    }

    private void buildSamples() {
        ProjectInfo bank = project("BANKING", ProjectType.mainframe, "MVS", true);
        program(bank, "PAYROLL", 101, ProgramType.COBOL, "BANK.COBOL(PAYROLL)");
        program(bank, "ACCTUPD", 102, ProgramType.PL1, "BANK.PLI(ACCTUPD)");
        program(bank, "NOSRC", 103, ProgramType.COBOL, null);
        job(bank, "NIGHTLY", 201, false);
        job(bank, "OLDJOB", 202, true);
        EZObjectType table = resource(bank, new EZObjectType(), "ACCOUNTS", "SQL table", new EZSourceSQLTableIDSg("ACCOUNTS"));
        table.addProperty("TableName", "ACCOUNTS");
        table.addProperty("SqlTableId", 301);
        EZObjectType column = resource(bank, new EZObjectType(), "BALANCE", "SQL column of ACCOUNTS",
                new EZSourceSQLFieldTableIDSg("BALANCE", 302, "ACCOUNTS"));
        column.addProperty("TableName", "ACCOUNTS");
        column.addProperty("SqlFieldID", 302);
        EZSourceScreenIDSg map = new EZSourceScreenIDSg(null, "ACCTMAP", 119, null);
        map.setMapSet("ACCTSET");
        resource(bank, new EZObjectType(), "ACCTMAP", "CICS map of ACCTSET", map);
        EZSourceTransactionIDSg transaction = new EZSourceTransactionIDSg("ACCTTRN");
        transaction.setTransactionType(20);
        resource(bank, new EZObjectType(), "ACCTTRN", "IMS transaction", transaction);
        EZSourceIMSDBSegmentIDSg segment = new EZSourceIMSDBSegmentIDSg("CUSTSEG", "CUSTDB");
        segment.setSegmentID(401);
        resource(bank, new EZObjectType(), "CUSTSEG", "IMS segment of CUSTDB", segment);
        EZSourceDatasetIDSg dataset = new EZSourceDatasetIDSg("BANK.MASTER", 501, null);
        dataset.setIncompleteSegment(true);
        EZObjectType file = resource(bank, new EZSourceDataset(), "BANK.MASTER", "file", dataset);
        EZSourceDataset.setLIBProperty(file, "BANK.PROD");
        file.addProperty("dataset from File Control Table, FCT", Boolean.FALSE);

        ProjectInfo insurance = project("INSURANCE", ProjectType.mainframe, "MVS", true);
        program(insurance, "PAYROLL", 601, ProgramType.COBOL, "INS.COBOL(PAYROLL)");
        program(insurance, "CLAIMS", 602, ProgramType.ASSEMBLER, "INS.ASM(CLAIMS)");
        job(insurance, "NIGHTLY", 701, false);

        ProjectInfo java = project("BATCHJ", ProjectType.javaWazi, "JVM", false);
        program(java, "Settlement", 801, ProgramType.JAVA, "src/main/java/Settlement.java");
    }

    private ProjectInfo project(String name, ProjectType type, String environment, boolean onMainframe) {
        Map<String, Object> info = new HashMap<>();
        info.put("environment", environment);
        info.put("onMainframe", onMainframe);
        ProjectInfo p = new ProjectInfo(name, type, info);
        nodes.put(p, new EZSourceProjectInputType(p));
        projects.put(nodes.get(p), new ArrayList<>());
        return p;
    }

    /** A program whose source is at the path; null means its source is missing. */
    private void program(ProjectInfo p, String name, int id, ProgramType type, String path) {
        EZSourceProgram program = new EZSourceProgram();
        program.addProperty("program occur", path != null);
        if (path != null) {
            program.addProperty("program_path", path);
        }
        resource(p, program, name, Utils.getExternalizedType(type.ordinal()) + " program" + (path == null ? ", source missing" : ""),
                new EZSourceProgramIDSg(name, id, type.ordinal(), path != null));
    }

    private void job(ProjectInfo p, String name, int id, boolean deleted) {
        EZSourceJobIDSg job = new EZSourceJobIDSg(name, id, 22, name);
        if (deleted) {
            job.setDeletedTimestamp(new Date());
        }
        resource(p, new EZJobInputType(), name, deleted ? "JCL job, deleted" : "JCL job", job, new EZSourceAAUTOJobIDSg(name, null));
    }

    private EZObjectType resource(ProjectInfo p, EZObjectType input, String name, String kind, IDSegment... segments) {
        EZEntityID id = new EZEntityID();
        id.addSegment(new EZSourceProjectIDSg(p));
        for (IDSegment s : segments) {
            id.addSegment(s);
        }
        input.setEntID(id);
        input.setName(name);
        kinds.put(input, kind);
        projects.get(nodes.get(p)).add(input);
        return input;
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        StateManager.getInstance().removeListener(listener);
        super.dispose();
    }
}

/*
 * Provides a search view for annotations: a filter panel that can be collapsed (text, keywords,
 * date range, resource name and type, projects) sits above a results panel with the matching
 * annotations, the selected annotation's details, its resources grouped by type, and the projects
 * those resources share. create builds the widgets, then fillGUI restores earlier criteria and
 * results from the descriptor's state map, so a tab that was moved or reopened comes back filled.
 * doSearch turns the widget values into the searchCrit map, runs the database query in a
 * background Job, stores the result in the state map and fills the lists later on the UI thread.
 * Selecting an annotation, a resource and a project publishes an action context, built by
 * buildObjectType, to the manager. Edit, logical delete and CSV export act on the current
 * annotation or result set, and delete also sends StateManager an event saying which of the
 * affected resources still carry annotations.
 */
package com.ez.ann.analysis.view;

import com.ez.analysisbrowser.actions.AbstractActionContext;
import com.ez.analysisbrowser.actions.IAction;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.actions.IActionManager;
import com.ez.analysisbrowser.actions.IResultViewer;
import com.ez.analysisbrowser.views.BrowserManager;
import com.ez.ann.analysis.gui.AddAnnDialog;
import com.ez.ann.analysis.internal.Activator;
import com.ez.ann.analysis.internal.Messages;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.db.ResourceCriteria;
import com.ez.ann.db.ResourceIdentificator;
import com.ez.ann.model.AnnResource;
import com.ez.ann.model.Constants;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.CSVWriter;
import com.ez.internal.utils.LogUtil;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.utils.Utils;
import com.ez.mainframe.generator.EZObjectTypeGeneratorForMainframe;
import com.ez.mainframe.gui.ProjectsListWrapper;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.audit.IAudit;
import com.ez.workspace.analysis.graph.ExecExportStatus;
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
import com.ez.workspace.state.EventType;
import com.ez.workspace.state.StateManager;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the browser's result viewer and as an audit source: the IAudit methods at the end
 * report the find-annotation operation and the projects of the last search.
 */
public class FindAnnViewer implements IResultViewer, IAudit {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n" +
    		"5737-B16\n" +
    		"© Copyright Example Vendor 2003, 2024.\n" +
    		"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
    		"restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	private static final Logger L = LoggerFactory.getLogger(FindAnnViewer.class);
	
	/**
	 * Keys into the shared ImageRegistry. initImageRegistry registers an icon under a key only
	 * when the key is still empty, so several viewers reuse one registered image.
	 */
	private static final String DELETE_ANNOTATION_IMG_KEY = "deleteAnnotation";
	private static final String EDIT_ANNOTATION_IMG_KEY = "editAnnotation";
	/**
	 * A key in the descriptor's state map, not in the image registry: it holds a Boolean that
	 * records whether the filter panel is shown, so create can restore the toggle.
	 */
	private static final String SHOW_FILTERS_AREA_KEY = "show filters area";
	private static final String FILTERS_COLLAPSED_IMG_KEY = "filtersCollapsed";
	private static final String FILTERS_EXPANDED_IMG_KEY = "filtersExpanded";
	private static final String EXPORT_RESULTS_AREA_IMG_KEY = "exportResults";
	private static final String EXPORT_RESULTS_DISABLED_IMG_KEY = "exportResultsDIsabled";
	
	/**
	 * State-map key for the collection the last search returned: either a Set of EZAnnotation or a
	 * one-element list holding a message string, as produced by search.
	 */
	private static final String RESULTS_KEY = "annotationsResults";
	
	/**
	 * State-map key for the criteria map of the last search. fillGUI treats a non-empty map under
	 * this key as a moved tab and refills the filter widgets from it instead of from the analysis
	 * inputs.
	 */
	private static final String SEARCH_CRITERIA_KEY = "searchCriteria";
	/**
	 * Both tooltips are resolved once, when the class loads, and showOrHideFiltersArea swaps
	 * between them.
	 */
	private static final String HIDE_FILTERS_AREA_TOOLTIP = Messages.getString(FindAnnViewer.class, "hide.filters.area.tooltip");
	private static final String SHOW_FILTERS_AREA_TOOLTIP = Messages.getString(FindAnnViewer.class, "show.filters.area.tooltip");
	/**
	 * Owner of the state map (getState().getData()), which outlives this viewer's widgets;
	 * criteria, results, filter visibility and the selected context are all kept there.
	 */
	private FindAnnDescriptor descriptor;
	
	/**
	 * Receives the current action context. The code also casts it to BrowserManager for the image
	 * registry and the view's secondary id, so it must be that type.
	 */
	private IActionManager manager;
	private ImageRegistry imgRegistry;
	
	
	//filtering fields
	private Text annTextTitleTxt; 
	/**
	 * Read-only field that only the keys dialog fills. Its getData holds the selected EZKeyword
	 * collection, or null, and that data, not the displayed text, goes into the criteria.
	 */
	private Text txtKeysCriteria;
	/**
	 * Each date picker is enabled only while its check box is selected, and fillCriteria uses a
	 * date only when the matching check box is selected.
	 */
	private DateTime dateFrom;
	private Button dateCheckButtonFrom;
	private Button dateCheckButtonTo;
	private DateTime dateTo;
	private Text resNameTxt;
	/**
	 * Read-only field. Its getData holds the list of selected type triplets, or null when no type
	 * is chosen, and checkSearchBtn and collectResourceCriteria test that data.
	 */
	private Text resTypeTxt;
	private ProjectsListWrapper availableProjectsList;
	
	//result fields
	private ListViewer resAnnotations;
	/**
	 * Lists the project names that all the resources selected in the tree have in common.
	 * Selecting one of them builds the action context.
	 */
	private ListViewer resPrj;
	/**
	 * Two-level tree: one root per resource type name, with one child per resource id under it.
	 */
	private TreeViewer resourcesTreeViewer;
	private Text txtAnnText;
	private Text txtAnnDate;
	private org.eclipse.swt.widgets.List lstKeys;
	
	//buttons
	private Button searchButton;
	private Button btnEdit;
	private Button btnRemove;
	private Button exportButton;
	
	//project selected
	private String selectedProject;
	
	
	//spaces
	private static final int space5px = 5;
	private static final int space10px = 10;
	private static final int space3px = 3;
	
	//search criteria
	Map<String, Object> searchCrit = new HashMap<String, Object>();
	
	//current annotation
	EZAnnotation currentAnn = null;
	
	/**
	 * Choices offered by ResTypeDialog. Each key is a group triplet: a type code ("5" or ""), a
	 * group label and an integer (1 or 2). Each value is a list of entry triplets: a ProgramType
	 * ordinal or null, a display name, and the code string that buildObjectType switches on.
	 */
	static Map<Triplet<String, String, Integer>, List<Triplet<Integer, String, String>>> resTypes = new HashMap<Triplet<String, String, Integer>, List<Triplet<Integer, String, String>>>();
	static {
		//main types
		List<Triplet<Integer, String, String>> lst = new ArrayList<Triplet<Integer, String, String>>();
		// Every ProgramType except UNKNOWN, SCL, SCL_PROCEDURE and DDCL becomes an entry of the
		// program group, in enum order.
		for (ProgramType pType : ProgramType.values()) {
			if (pType.equals(ProgramType.UNKNOWN) ||
					pType.equals(ProgramType.SCL) ||
					pType.equals(ProgramType.SCL_PROCEDURE) ||
					pType.equals(ProgramType.DDCL)
					) {
				continue;
			}
			// The ordinal is kept as the first element so a chosen program type can be matched
			// back to a ProgramType. Every program entry shares the code "5".
			lst.add(new Triplet<Integer, String, String>(pType.ordinal(), FindAnnViewer.getLocalizedProgramType(pType), "5"));
		}
		resTypes.put(new Triplet<String, String, Integer>("5", ResourceIdentificator.RESOURCETYPE_PROGRAM, 1), lst);
		
		//other types
		lst = new ArrayList<Triplet<Integer, String, String>>();
		// Entries of the other group have a null first element, because each code already names a
		// single resource kind.
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_JCL_JOB, "22"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_SQLTABLE, "1"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_SQLFIELDTABLE, "187"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_CICSMAP, "6"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_IMSTRAN, "20"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_IMSDBSEG, "209"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_IMSMSG, "212"));
		lst.add(new Triplet<Integer, String, String>(null, ResourceIdentificator.RESOURCETYPE_FILE, "9"));
		resTypes.put(new Triplet<String, String, Integer>("", ResourceIdentificator.RESOURCETYPE_GROUP_OTHER, 2), lst);
		
	}

	
	/**
	 * Gets a display name for a program type. When Utils.getExternalizedType has no text it
	 * returns the id itself; for an ordinal of 7 the lookup would return "7", so the enum's
	 * toString is used instead.
	 */
	private static String getLocalizedProgramType(ProgramType pType) {
		int id = pType.ordinal();
		String str = Utils.getExternalizedType(id);
		if (str.equals(String.valueOf(id))) {
			str = pType.toString();
		}
		return str;
	}
	
	/**
	 * Only keeps the descriptor; no widget exists until create runs.
	 */
	public FindAnnViewer(FindAnnDescriptor findAnnDescriptor) {
		this.descriptor = findAnnDescriptor;
	}

	/**
	 * Builds the widget tree under parent and returns its root. The order matters: images are
	 * registered before the buttons that use them, the filter and result widgets exist before
	 * fillGUI writes into them, and the filter area's preferred size is measured before the sash
	 * weights are derived from it.
	 */
	@Override
	public Composite create(Composite parent, IAction action, IActionManager manager) {
		//init common fields
		this.manager = manager;
		// Clears any earlier context, so no analysis can run on a stale selection until a resource
		// and project are picked again.
		this.manager.setCurrentContext(null);		
		
		//init image registry
		initImageRegistry(manager);
		
		//create main area for viewer
		final Composite mainPanel = new Composite(parent, SWT.NONE);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 0;
		formLayout.marginWidth = 0;
		mainPanel.setLayout(formLayout);
		
		
		//filters top bar
		final Button toggleFiltersButton = new Button(mainPanel, SWT.TOGGLE);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		toggleFiltersButton.setLayoutData(formData);
		
		
		Label filtersSummary = new Label(mainPanel, SWT.NONE);
		filtersSummary.setText(Messages.getString(FindAnnViewer.class, "filters.label"));
		formData = new FormData();
		formData.top = new FormAttachment(toggleFiltersButton, 0, SWT.CENTER);
		formData.left = new FormAttachment(toggleFiltersButton, space5px);
		filtersSummary.setLayoutData(formData);

		//main sash form
		final SashForm hSashMain = new SashForm(mainPanel, SWT.VERTICAL);
		formData = new FormData();
		formData.top = new FormAttachment(toggleFiltersButton);
		formData.bottom = new FormAttachment(100);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		hSashMain.setLayoutData(formData);
		formLayout = new FormLayout();
		hSashMain.setLayout(formLayout);
		
		
		//filters main area
		ScrolledComposite filtersMainSC = new ScrolledComposite(hSashMain, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		filtersMainSC.setExpandHorizontal(true);
		filtersMainSC.setExpandVertical(true);
		filtersMainSC.setShowFocusedControl(true);
		final Composite filtersMainArea = new Composite(filtersMainSC, SWT.NONE);
    	formLayout = new FormLayout();
    	formLayout.marginHeight = 0;
    	formLayout.marginWidth = 0;
    	filtersMainArea.setLayout(formLayout);
    	filtersMainArea.pack();
    	
    	
    	//filters area
    	createFiltersArea(filtersMainArea);
    	
    	filtersMainSC.setContent(filtersMainArea);
		Point sizeFiltersArea = filtersMainArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// With a minimum size equal to the content's preferred size, the scrolled composite shows
		// scroll bars once the sash makes it smaller than that.
		filtersMainSC.setMinSize(sizeFiltersArea);
		
		
		
		//results area
		final ScrolledComposite resultsSC = new ScrolledComposite(hSashMain, SWT.H_SCROLL | SWT.V_SCROLL);
		resultsSC.setExpandHorizontal(true);
		resultsSC.setExpandVertical(true);
		resultsSC.setShowFocusedControl(true);
		final Composite resultsArea = new Composite(resultsSC, SWT.BORDER);
    	formLayout = new FormLayout();
    	formLayout.marginHeight = 0;
    	formLayout.marginWidth = 0;
    	resultsArea.setLayout(formLayout);
    	
    	//results area
    	createResultsArea(resultsArea);
    	
    	resultsSC.setContent(resultsArea);
    	Point sizeResultsArea = resultsArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    	resultsSC.setMinSize(sizeResultsArea);
    	
    	toggleFiltersButton.addSelectionListener( new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			// The toggle's new state decides visibility; the relayout makes the main panel
    			// take up the change at once.
    			showOrHideFiltersArea(toggleFiltersButton, hSashMain, resultsSC);
    			mainPanel.layout();
    		}
    	});
    	
    	// Null means the tab has never stored a choice, and in that case the filters start shown.
    	Boolean showFiltersArea = (Boolean)descriptor.getState().getData().get(SHOW_FILTERS_AREA_KEY);
    	toggleFiltersButton.setSelection(showFiltersArea != null? showFiltersArea.booleanValue() : true);
    	showOrHideFiltersArea(toggleFiltersButton, hSashMain, resultsSC);
    	
    	Point sizeMainArea = mainPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    	
    	//set data to GUI (projects result filters resource)
    	fillGUI();
    	
    	// The weights are percentages of the main panel's preferred height, computed with integer
    	// division. A 300 px filter area in an 800 px panel gives 300*100/800 = 37 and 500*100/800
    	// = 62.
    	hSashMain.setWeights(new int[]{sizeFiltersArea.y*100/sizeMainArea.y, (sizeMainArea.y - sizeFiltersArea.y)*100/sizeMainArea.y});
    	
    	
    	
		return mainPanel;
	}


	/**
	 * Restores the view from the state map. Non-empty stored criteria refill the filters,
	 * otherwise the analysis inputs seed the resource fields. The projects are then selected, the
	 * context cleared, the search button and the annotation buttons updated, and any stored
	 * results reloaded.
	 */
	private void fillGUI() {
		String[] prjs = null;
		Map<String, Object> data = descriptor.getState().getData();
		// May be null on a fresh tab, and then isMoved is false.
		searchCrit = (Map<String, Object>)data.get(SEARCH_CRITERIA_KEY);
		boolean isMoved = searchCrit != null && !searchCrit.isEmpty();
		if (isMoved) {
			// On a move, the project selection comes from the stored criteria rather than from
			// PROJECT_LIST.
			prjs = fillResourceGUIfromCriteria();
		}
		else {
			Collection<EZObjectType> inpts = (Collection<EZObjectType>) data.get("ANALYSIS_TYPE_INPUTS");
	    	if (inpts != null && !inpts.isEmpty()) {
	    		fillResourceGUIfromInputs(inpts);
	    	}
		}

		List<ProjectInfo> selectedPrjs = null;
		List<ProjectInfo> allProjects = (List<ProjectInfo>)data.get("projects");
		if (isMoved) {
			if (prjs != null && prjs.length > 0) {
				selectedPrjs = new ArrayList<ProjectInfo>();
				for (int i=0;i<prjs.length;i++) {
					String prjName = prjs[i];
					// Names are matched exactly against the known ProjectInfo list; a stored name
					// with no match is dropped without notice.
					for (ProjectInfo p : allProjects) {
						if (p.getName().equals(prjName)) {
							selectedPrjs.add(p);
							break;
						}
					}
				}
			}
			else {
				L.warn("tab was moved but no selected projects?!");
			}
		}
		else {
			selectedPrjs = (List<ProjectInfo>)data.get("PROJECT_LIST");
		}
		
		// Only projects that suit the descriptor's analysis type are offered. The selection is
		// passed in as well, so fill can mark it.
		List<ProjectInfo> filteredProjects = com.ez.mainframe.gui.utils.Utils.filterProjects(allProjects, descriptor.getAnalysisType());
		availableProjectsList.fill(filteredProjects, selectedPrjs);
		
		cleanContext();
		
		checkSearchBtn();
		
		enableAnnButtons(false);
		
		// Runs last because fillResults selects the first result, which fills the details and may
		// publish a context again after the cleanContext above.
		loadResultsFromContext();
	}

	/**
	 * Does the reverse of fillCriteria and collectResourceCriteria, writing each stored value back
	 * into its widget. It returns the stored project names, or null when the criteria hold no
	 * resource part.
	 */
	private String[] fillResourceGUIfromCriteria() {
		String[] prjs = null;
		String text = (String)searchCrit.get("ann_name_text");
		annTextTitleTxt.setText(text != null? text : "");
		Calendar d = (Calendar)searchCrit.get("startDate");
		if (d != null) {
			// The stored time of day is restored too, although fillCriteria only sets the date
			// fields and the time is the clock time at which the search was started.
			dateFrom.setDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
			dateFrom.setTime(d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND));
			dateCheckButtonFrom.setEnabled(true);
			dateFrom.setEnabled(true);
			dateCheckButtonFrom.setSelection(true);
		}
		d = (Calendar)searchCrit.get("endDate");
		if (d != null) {
			dateTo.setDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
			dateTo.setTime(d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE), d.get(Calendar.SECOND));
			dateCheckButtonTo.setEnabled(true);
			dateTo.setEnabled(true);
			dateCheckButtonTo.setSelection(true);
		}
		// fillKeys accepts null and then clears the keyword field.
		Collection<EZKeyword> keys = (Collection<EZKeyword>)searchCrit.get("keyword");
		fillKeys(keys);
		Set<ResourceCriteria> criterion = (Set<ResourceCriteria>)searchCrit.get("byResources");
		if (criterion != null && !criterion.isEmpty()) {
			// collectResourceCriteria always stores exactly one ResourceCriteria, so only the
			// first element is read.
			ResourceCriteria crit = criterion.iterator().next();
			if (crit != null) {
				prjs = (String[])crit.getValue("project"); 
				String resName = (String)crit.getValue("resourceName");
				resNameTxt.setText(resName != null? resName : "");
				List<Triplet<Integer, String, String>> types = (List<Triplet<Integer, String, String>>)crit.getValue("resourceType");
				if (types != null && !types.isEmpty()) {
					// The display names come from each triplet's second element. The full triplets
					// stay as data so the search gets the codes.
					Set<String> typeNames = new HashSet<String>();
					for (Triplet<Integer, String, String> t : types) {
						typeNames.add(t.getSecond());
					}
					fillResTypes(types, typeNames);
				}
			}
		}
		return prjs;
	}
	
	/**
	 * Fills the list only when results were stored; otherwise it stays empty until the first
	 * search.
	 */
	private void loadResultsFromContext() {
		Map<String, Object> data = descriptor.getState().getData();
		if (data.get(RESULTS_KEY) != null) {
			Collection<?> anns = (Collection<?>) data.get(RESULTS_KEY);
			fillResults(anns);
		}
	}


	/**
	 * Clears the context in both places that makeContextForAnalyzes writes, so the state map and
	 * the manager never disagree.
	 */
	private void cleanContext() {
		descriptor.getState().getData().put("selectedContext", null);
		manager.setCurrentContext(null);
	}

	private void checkSearchBtn() {
		// The search button is enabled when any filter has a value: title or resource name text,
		// chosen types or keywords, either date check box, or at least one selected project.
		boolean ret = (annTextTitleTxt.getText() != null && !annTextTitleTxt.getText().isEmpty()) ||
					(resNameTxt.getText() != null && !resNameTxt.getText().isEmpty()) ||
					(resTypeTxt.getData() != null) ||		
					(txtKeysCriteria.getData() != null) ||
					(dateCheckButtonFrom.getSelection()) ||
 					(dateCheckButtonTo.getSelection()) ||
 					(availableProjectsList.getList().getSelectionCount() > 0);
		searchButton.setEnabled(searchCrit != null && !searchCrit.isEmpty());
		searchButton.setEnabled(ret);
	}
	
	
	/**
	 * Seeds the resource name and type fields from the analysis inputs. Only programs and jobs are
	 * recognised; other inputs add nothing. Inputs named A and B give the name text "A,B".
	 */
	private void fillResourceGUIfromInputs(Collection<EZObjectType> inputs) {
		StringBuffer names = new StringBuffer();
		Set<String> typeNames = new HashSet<String>();
		List<Triplet<Integer, String, String>> types = new ArrayList<Triplet<Integer, String, String>>();
		
		for (EZObjectType obj : inputs) {
			String resName = null;
			Triplet<Integer, String, String> t = new Triplet<Integer, String, String>();
			String resType = null;
			String resTypeName = null;
			
			//try to get data from obj and construct a Triplet
			if (obj instanceof EZSourceProgram) {
				// Program inputs use code "5". When the program segment is present, its type id
				// becomes the triplet's first element and its name becomes the resource name.
				resType = "5";
				resTypeName = ResourceIdentificator.RESOURCETYPE_PROGRAM;
				EZSourceProgramIDSg prgSg = (EZSourceProgramIDSg)obj.getEntID().getSegment(EZSourceProgramIDSg.class);
				if (prgSg != null) {
					t.setFirst(prgSg.getTypeId());
					// The generic program label is replaced by the name of the program's own type.
					resTypeName = Utils.getPrgType(prgSg.getTypeId().toString());
					
					if (resName == null) {
						resName = prgSg.getProgramName();
					}
				}
			}
			else if (obj instanceof EZJobInputType) {
				// The job's own name is tried first, then the name in its job segment.
				resName = obj.getName();
				if (resName == null) {
					resName = ((EZSourceJobIDSg)obj.getEntID().getSegment(EZSourceJobIDSg.class)).getJobName();
				}
				resType = "22";
				resTypeName = ResourceIdentificator.RESOURCETYPE_JCL_JOB;
			}
			
			
			// Only named inputs add to the name list, and only recognised inputs add a type, so an
			// input can add one without the other.
			if (resName != null) {
				names.append(resName);
				names.append(",");
			}
			if (resType != null) {
				t.setSecond(resTypeName);
				t.setThird(resType);
				types.add(t);
				typeNames.add(resTypeName);
			}
		}
		if (names.length() > 0) {
			// Removes the trailing comma left by the loop.
			names.delete(names.length()-1, names.length());
			resNameTxt.setText(names.toString());
		}
		else {
			resNameTxt.setText("");
		}
		fillResTypes(types, typeNames);
		
	}


	/**
	 * Shows the sorted distinct type names in List.toString form, for example "[A, B]", and keeps
	 * the full triplet list as data. An empty list clears both, so checkSearchBtn and
	 * collectResourceCriteria see no type filter.
	 */
	private void fillResTypes(List<Triplet<Integer, String, String>> types, Set<String> typeNames) {
		if (types.isEmpty()) {
			resTypeTxt.setText("");
			resTypeTxt.setData(null);
		}
		else {
			List<String> tmp = new ArrayList<String>(typeNames);
			Collections.sort(tmp);
			resTypeTxt.setText(tmp.toString());
			resTypeTxt.setData(types);
		}
	}

	/**
	 * Always stores exactly one ResourceCriteria under "byResources", even when no project, name
	 * or type is set. The criteria map is therefore never empty after fillCriteria, and search
	 * always runs the query.
	 */
	private void collectResourceCriteria() {
		Set<ResourceCriteria> criterion = new HashSet<ResourceCriteria>();
		ResourceCriteria crit = new ResourceCriteria();
		criterion.add(crit);
		
		//first is to collect projects selection
		String[] prjs = availableProjectsList.getList().getSelection();
		if (prjs != null && prjs.length > 0) {
			crit.addCriteria("project", prjs);
		}
		if (!resNameTxt.getText().isEmpty()) {
			crit.addCriteria("resourceName", resNameTxt.getText());
		}
		if (resTypeTxt.getData() != null) {
			crit.addCriteria("resourceType", resTypeTxt.getData());
		}
		
		searchCrit.put("byResources", criterion);
	}


	/**
	 * Splits the filter panel 70/30 between the scrollable criteria on the left and the project
	 * list on the right.
	 */
	private void createFiltersArea(final Composite filtersMainArea) {
		//vertical sash form
		final SashForm vSashFiltersArea = new SashForm(filtersMainArea, SWT.HORIZONTAL);
		
		//left side, have filtering criteria - it is resizable
		ScrolledComposite leftSC = new ScrolledComposite(vSashFiltersArea, SWT.H_SCROLL | SWT.V_SCROLL);
		leftSC.setExpandHorizontal(true);
		leftSC.setExpandVertical(true);
		leftSC.setShowFocusedControl(true);
		final Composite leftFiltersArea = new Composite(leftSC, SWT.BORDER);
    	FormLayout formLayout = new FormLayout();
    	formLayout.marginRight = space10px;
    	formLayout.marginLeft = space10px;
    	formLayout.marginTop = space5px;
    	formLayout.marginBottom = space5px;
    	leftFiltersArea.setLayout(formLayout);
    	leftSC.setContent(leftFiltersArea);
    	
    	//right side, have projects availble - it is resizable
		Composite rightFiltersArea = new Composite(vSashFiltersArea, SWT.BORDER);
		formLayout = new FormLayout();
    	formLayout.marginHeight = 0;
    	formLayout.marginWidth = 0;
    	rightFiltersArea.setLayout(formLayout);
    	// The weights can be set here because both sash children already exist.
    	vSashFiltersArea.setWeights(new int[]{70, 30});
		
    	//left side filter
    	createLeftFilterArea(leftFiltersArea);
    	leftSC.setMinSize(leftFiltersArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    	
    	//right side, projects
    	createProjectsArea(rightFiltersArea);
    	
    	
    	//vertical sash form with left and right side filter
    	Point leftSize = leftFiltersArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    	Point rightSize = rightFiltersArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    	
    	// The sash is given a preferred size equal to the left and right widths added together, at
    	// the left side's height. create then measures this size to size the filter pane.
    	FormData formData = new FormData(leftSize.x + rightSize.x, leftSize.y);
    	formData.top = new FormAttachment(0);
    	formData.bottom = new FormAttachment(100);
    	formData.left = new FormAttachment(0);
    	formData.right = new FormAttachment(100);
    	vSashFiltersArea.setLayoutData(formData);
		
	}


	/**
	 * Builds the project list in a titled group. Several projects can be selected, and all of them
	 * go into the resource criteria.
	 */
	private void createProjectsArea(Composite parent) {
		Group projectsGroup = new Group(parent, SWT.NONE);
		projectsGroup.setText(Messages.getString(FindAnnViewer.class, "projects.label.text"));
		FormLayout formLayout = new FormLayout();
    	formLayout.marginHeight = 0;
    	formLayout.marginWidth = 0;
    	projectsGroup.setLayout(formLayout);
    	FormData formData = new FormData();
    	formData.top = new FormAttachment(0, space5px);
    	formData.bottom = new FormAttachment(100, -space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	projectsGroup.setLayoutData(formData);
    	
    	availableProjectsList = new ProjectsListWrapper(projectsGroup, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
    	formData = new FormData();
    	formData.top = new FormAttachment(0, space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	formData.bottom = new FormAttachment(100, -space5px);
		availableProjectsList.getList().setLayoutData(formData);
    	availableProjectsList.getList().addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected (SelectionEvent e) {
    		}
    	});
		
	}

	/**
	 * Builds the criteria widgets: title text, keyword picker, date group, resource group and the
	 * search button. Every text field gets changeListener, so any edit re-evaluates the search
	 * button.
	 */
	private void createLeftFilterArea(Composite parent) {
		Label titleLabel = new Label(parent, SWT.NONE);
		titleLabel.setText(Messages.getString(FindAnnViewer.class, "text.label.text"));
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, space10px);
		formData.left = new FormAttachment(0, space5px);
		titleLabel.setLayoutData(formData);
		
		annTextTitleTxt = new Text(parent, SWT.BORDER);
		annTextTitleTxt.addModifyListener(changeListener);
		formData = new FormData(150, -1);
		formData.top = new FormAttachment(0, space5px);
		formData.left = new FormAttachment(titleLabel, space5px);
		annTextTitleTxt.setLayoutData(formData);
		
		Label keysLabel = new Label(parent, SWT.NONE);
		keysLabel.setText(Messages.getString(FindAnnViewer.class, "keys.label.text"));
		formData = new FormData();
		formData.top = new FormAttachment(0, space10px);
		formData.left = new FormAttachment(annTextTitleTxt, space5px);
		keysLabel.setLayoutData(formData);
		
		txtKeysCriteria = new Text(parent, SWT.BORDER);
		// Not editable, so the text changes only through fillKeys, which sets the matching data at
		// the same time.
		txtKeysCriteria.setEditable(false);
		txtKeysCriteria.addModifyListener(changeListener);
		final Button keysButton = new Button(parent, SWT.PUSH);
		keysButton.setText("...");
		keysButton.setToolTipText(Messages.getString(FindAnnViewer.class, "keys.button.tooltip.text"));
		keysButton.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent event) {
				event.result = Messages.getString(FindAnnViewer.class, "keys.button.tooltip.text");
			}
		});
		keysButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog starts from the current keyword data, which is null when no keyword
				// is chosen.
				KeysDialog dialog = new KeysDialog(keysButton.getShell(),
						                           (Collection<EZKeyword>)txtKeysCriteria.getData());
				// Only OK applies the dialog's keywords; any other result leaves the current ones
				// unchanged.
				if (dialog.open() == Window.OK) {
					fillKeys(dialog.getKeysSelected());
				}
				checkSearchBtn();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(0, space5px);
		formData.right = new FormAttachment(100, -space5px);
		keysButton.setLayoutData(formData);
		formData = new FormData();
		formData.top = new FormAttachment(0, space5px);
		formData.left = new FormAttachment(keysLabel, space5px);
		formData.right = new FormAttachment(keysButton, -space5px);
		txtKeysCriteria.setLayoutData(formData);
		
		//main filtering composite
    	Composite filteringComposite = new Composite(parent, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(txtKeysCriteria, space5px);
		formData.left = new FormAttachment(0, space5px);
		formData.right = new FormAttachment(100, -space5px);
		filteringComposite.setLayoutData(formData);
		GridLayout gridLayout = new GridLayout();
    	gridLayout.numColumns = 2;
    	gridLayout.makeColumnsEqualWidth = false;
    	filteringComposite.setLayout(gridLayout);
    	
    	//date filter group component
    	Group dateFiltering = new Group(filteringComposite, SWT.NONE);
    	dateFiltering.setText(Messages.getString(FindAnnViewer.class, "dateFiltering.label.text"));
    	GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
    	gridData.horizontalSpan = 1;
		dateFiltering.setLayoutData(gridData);
		dateFiltering.pack();
		gridLayout = new GridLayout();
    	gridLayout.numColumns = 2;
    	dateFiltering.setLayout(gridLayout);
    	
    	dateCheckButtonFrom = new Button(dateFiltering, SWT.CHECK);
    	dateCheckButtonFrom.setText(Messages.getString(FindAnnViewer.class, "dateFrom.label.text"));
    	gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    	gridData.horizontalSpan = 1;
    	dateCheckButtonFrom.setLayoutData(gridData);
		dateFrom = new DateTime (dateFiltering, SWT.DROP_DOWN | SWT.BORDER | SWT.DATE);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData.horizontalSpan = 1;
		dateFrom.setLayoutData(gridData);
		
		dateCheckButtonTo = new Button(dateFiltering, SWT.CHECK);
		dateCheckButtonTo.setText(Messages.getString(FindAnnViewer.class, "dateTo.label.text"));
    	gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    	gridData.horizontalSpan = 1;
		dateCheckButtonTo.setLayoutData(gridData);
		dateTo = new DateTime (dateFiltering, SWT.DROP_DOWN | SWT.BORDER | SWT.DATE);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData.horizontalSpan = 1;
		dateTo.setLayoutData(gridData);
		
		// The pickers start disabled to match their unchecked boxes.
		dateFrom.setEnabled(false);
		dateCheckButtonFrom.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enabling follows the check box; checkSearchBtn then counts the box as a filter.
				if (dateCheckButtonFrom.getSelection()) {
					dateFrom.setEnabled(true);
				}
				else {
					dateFrom.setEnabled(false);
				}
				checkSearchBtn();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		dateTo.setEnabled(false);
		dateCheckButtonTo.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (dateCheckButtonTo.getSelection()) {
					dateTo.setEnabled(true);
				}
				else {
					dateTo.setEnabled(false);
				}
				checkSearchBtn();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
		//resource filtering group component
		Group resourceFiltering = new Group(filteringComposite, SWT.NONE);
		resourceFiltering.setText(Messages.getString(FindAnnViewer.class, "resourceFiltering.label.text"));
    	gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    	gridData.horizontalSpan = 1;
    	resourceFiltering.setLayoutData(gridData);
    	FormLayout formLayout = new FormLayout();
    	resourceFiltering.setLayout(formLayout);
    	
    	Label resNameLabel = new Label(resourceFiltering, SWT.NONE);
    	resNameLabel.setText(Messages.getString(FindAnnViewer.class, "resourceName.label.text"));
    	formData = new FormData();
    	formData.top = new FormAttachment(0, space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	resNameLabel.setLayoutData(formData);
    	
    	resNameTxt = new Text(resourceFiltering, SWT.BORDER);
    	resNameTxt.addModifyListener(changeListener);
		formData = new FormData();
    	formData.top = new FormAttachment(resNameLabel, space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	resNameTxt.setLayoutData(formData);
		
		Label resTypeLabel = new Label(resourceFiltering, SWT.NONE);
		resTypeLabel.setText(Messages.getString(FindAnnViewer.class, "resourceType.label.text"));
    	formData = new FormData();
    	formData.top = new FormAttachment(resNameTxt, space5px);
    	formData.left = new FormAttachment(0, space5px);
    	resTypeLabel.setLayoutData(formData);
    	
    	resTypeTxt = new Text(resourceFiltering, SWT.BORDER);
    	// Not editable, so the type data can only change through ResTypeDialog and stays in step
    	// with the text.
    	resTypeTxt.setEditable(false);
    	resTypeTxt.addModifyListener(changeListener);
    	final Button resTypeButton = new Button(resourceFiltering, SWT.PUSH);
    	resTypeButton.setText("...");
    	resTypeButton.setToolTipText(Messages.getString(FindAnnViewer.class, "result.type.button.tooltip"));
    	resTypeButton.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent event) {
				event.result = Messages.getString(FindAnnViewer.class, "result.type.button.tooltip");
			}
		});
    	resTypeButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseResourceType(resTypeButton);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
    	formData = new FormData();
    	formData.top = new FormAttachment(resTypeLabel, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	resTypeButton.setLayoutData(formData);
    	formData = new FormData();
    	formData.top = new FormAttachment(resTypeLabel, space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(resTypeButton, -space5px);
    	resTypeTxt.setLayoutData(formData);
    	
			
		// Sits at the bottom right, under the criteria. Its enabled state is handled by
		// checkSearchBtn, and pressing it starts doSearch.
		searchButton = new Button(parent, SWT.PUSH);
		searchButton.setText(Messages.getString(FindAnnViewer.class, "search.lbl"));
		searchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSearch();
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(filteringComposite, space5px);
		formData.right = new FormAttachment(100, -space5px);
		searchButton.setLayoutData(formData);
	}
	
	/**
	 * Writes the keyword names comma-joined in the collection's iteration order and keeps the
	 * collection as data; keywords alpha and beta show as "alpha,beta". Null or an empty
	 * collection clears both, so no keyword filter is applied.
	 */
	protected void fillKeys(Collection<EZKeyword> selection) {
		if (selection != null && !selection.isEmpty()) {
			StringBuilder buff = new StringBuilder();
			for (EZKeyword k : selection) {
				buff.append(k.getName());
				buff.append(",");
			}
			
			buff.delete(buff.length() - 1, buff.length());
			txtKeysCriteria.setText(buff.toString());
			txtKeysCriteria.setData(selection);
		}
		else {
			txtKeysCriteria.setText("");
			txtKeysCriteria.setData(null);
		}
		
	}

	
	/**
	 * Unlike fillResTypes, names follow the list order with commas and no brackets, and repeated
	 * names stay. Entries named A, B and A show as "A,B,A".
	 */
	protected void fillResourceTypes(List<Triplet<Integer, String, String>> selection) {
		if (selection != null && !selection.isEmpty()) {
			StringBuilder buff = new StringBuilder();
			for (Triplet sel : selection) {
				buff.append(sel.getSecond());
				buff.append(",");
			}
			
			
			buff.delete(buff.length() - 1, buff.length());
			resTypeTxt.setText(buff.toString());
			resTypeTxt.setData(selection);
		}
		else {
			resTypeTxt.setText("");
			resTypeTxt.setData(null);
		}

	}
	
	
	/**
	 * do search
	 */
	void doSearch() {
		// Runs on the UI thread: every widget is read here, before the Job, because SWT widgets
		// can only be used from the display thread.
		L.debug("starting search");
		final long startTime = System.currentTimeMillis();
		L.info("{} - search start time: {}", descriptor.getAnalysisType().toString(), 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		
		// The export button is disabled at once; emptying the list and the details is queued on
		// the display thread.
		clearResults();
		
		fillCriteria();
		
		final Map<String, Object> data = descriptor.getState().getData();
		// The criteria are stored before the query runs, so a tab moved during the search can
		// still restore its filters.
		data.put(SEARCH_CRITERIA_KEY, searchCrit);
		Job j = new Job(Messages.getString(FindAnnViewer.class, "search.annotations")) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The search runs on the worker thread with the map fillCriteria just built.
				Collection<?> anns = search(monitor);
				
				// audit purpose;look for project criteria
				Set<ResourceCriteria> resources = (Set<ResourceCriteria>) searchCrit.get("byResources");
				if (resources != null && !resources.isEmpty()) {
					ResourceCriteria criteria = resources.iterator().next();
					if (criteria != null) {
						String[] proj = (String[]) criteria.getValue("project");
						if (proj != null) {
							selectedProject = String.join(",", proj);
						}
					}
				}
				
				Map<String, Object> data = descriptor.getState().getData();
				// The results go into the state map before the display update, so they survive
				// even if the widgets are rebuilt first.
				data.put(RESULTS_KEY, anns);
				
				// fillResults touches widgets, so it is queued on the display thread; the first
				// log line measures the time until results are shown.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						fillResults(anns);
						long duration = System.currentTimeMillis() - startTime;
						L.info("{} - search duration after loading results: {} ms.", descriptor.getAnalysisType().toString(), duration);
					}
				});
				// Runs on the job's thread after selectedProject is set, so the audit sees this
				// search's projects.
				auditAnalysis();
				long duration = System.currentTimeMillis() - startTime;
				L.info("{} - search duration: {} ms.", descriptor.getAnalysisType().toString(), duration);
				// The job reports cancel only when the monitor was cancelled; a failed query still
				// returns OK, carrying an error entry in its results.
				return monitor.isCanceled()? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		};
		
		j.setUser(true);
		j.schedule();
	}

	/**
	 * Each search gets a new map, so a search job still running keeps the criteria it started
	 * with; doSearch then stores the new map under SEARCH_CRITERIA_KEY.
	 */
	private void fillCriteria() {
		searchCrit = new HashMap<String, Object>();
		
		//annotation title
		if (annTextTitleTxt.getText() != null && !annTextTitleTxt.getText().isEmpty()) {
			searchCrit.put("ann_name_text", annTextTitleTxt.getText());
		}
		
		// Calendar.getInstance starts at the current moment, and only year, month and day are
		// overwritten, so the time fields keep the clock time. DateTime months count from 0, as
		// Calendar.MONTH does, so they pass through unchanged.
		Calendar d = Calendar.getInstance();
		if (dateCheckButtonFrom.getSelection()) {
			d.set(Calendar.YEAR, dateFrom.getYear());
			d.set(Calendar.MONTH, dateFrom.getMonth());
			d.set(Calendar.DAY_OF_MONTH, dateFrom.getDay());
			searchCrit.put("startDate", d);
		}
		
		if (dateCheckButtonTo.getSelection()) {
			// A separate Calendar, so the start and end criteria never share one mutable instance.
			d = Calendar.getInstance();
			d.set(Calendar.YEAR, dateTo.getYear());
			d.set(Calendar.MONTH, dateTo.getMonth());
			d.set(Calendar.DAY_OF_MONTH, dateTo.getDay());
			searchCrit.put("endDate", d);
		}
		if (txtKeysCriteria.getData() != null) {
			searchCrit.put("keyword", txtKeysCriteria.getData());
		}
		
		
		collectResourceCriteria();
		
	}

	/**
	 * Returns the query result, or a one-element list holding an error or no-data message. Callers
	 * tell them apart by type: a Set holds annotations, an ArrayList holds messages.
	 */
	private Collection<?> search(IProgressMonitor monitor) {
		Collection<?> ret = null;
		if (searchCrit != null && !searchCrit.isEmpty()) {
			try {
				ret = EZAnnotationDbManager.getInstance().findAnn(searchCrit, monitor);
				L.debug("find by: {}", searchCrit); //$NON-NLS-1$
				// The trace loop casts the result to a Set of annotations, so it relies on findAnn
				// returning one.
				for (EZAnnotation ann : (Set<EZAnnotation>)ret) {
					L.trace("-------- annID={}, name={}", ann.getDbId(), ann.getName());
				}
			} catch (Exception ex) {
				L.error("error getting annotation", ex);
				LogUtil.displayErrorMessage(ex, Messages.getString(FindAnnViewer.class, "error.getting.annotation.message"),
						                    Activator.getDefault(), false);
				// After an error the result is the message list; it is not empty, so the no-data
				// branch below is skipped.
				ret = new ArrayList<String>();
				((List<String>)ret).add(Messages.getString(FindAnnViewer.class, "error.results.entry"));
			}
		} 
		// Both a null result and an empty one become the no-data message, so the list never shows
		// blank.
		if (ret == null || ret.isEmpty()){
			ret = new ArrayList<String>();
			((List<String>)ret).add(Messages.getString(FindAnnViewer.class, "noData.results.entry"));
				
			
		}
		return ret;
		
	}
	
	/**
	 * The export button changes at once; the list and details are cleared through asyncExec, so
	 * the clearing runs after the current event ends.
	 */
	private void clearResults() {
		exportButton.setEnabled(false);
		exportButton.setImage(imgRegistry.get(EXPORT_RESULTS_DISABLED_IMG_KEY));
		
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (resAnnotations != null) {
					resAnnotations.setInput(null);
				}
				fillAnnDetails(null);
			}
		});
	}

	/**
	 * Builds the results group: a three-way sash with the annotation list and its edit and remove
	 * buttons, the details pane, and the resource tree above the related-project list, plus the
	 * export button in the corner.
	 */
	private void createResultsArea(final Composite parent) {
		final Group resultsComp = new Group(parent, SWT.NONE);
		FormLayout formLayout = new FormLayout();
    	formLayout.marginHeight = 0;
    	formLayout.marginWidth = 0;
    	resultsComp.setLayout(formLayout);
    	FormData formData = new FormData();
    	formData.top = new FormAttachment(0, space5px);
    	formData.bottom = new FormAttachment(100, -space5px);
    	formData.left = new FormAttachment(0, space5px);
    	formData.right = new FormAttachment(100, -space5px);
    	resultsComp.setLayoutData(formData);
		
		Label resultsCompLabel = new Label(resultsComp, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0, space5px);
		formData.left = new FormAttachment(0, space5px);
		resultsCompLabel.setLayoutData(formData);
		resultsComp.setText(Messages.getString(FindAnnViewer.class, "results.label.text"));
		
		exportButton = new Button(resultsComp, SWT.PUSH);
		exportButton.setEnabled(false);
		exportButton.setImage(imgRegistry.get(EXPORT_RESULTS_DISABLED_IMG_KEY));
		exportButton.setToolTipText(Messages.getString(FindAnnViewer.class, "export.csv.tooltip"));
		exportButton.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent event) {
				event.result = Messages.getString(FindAnnViewer.class, "export.csv.tooltip");
			}
		});
		exportButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The file is chosen on the UI thread; only the writing runs in the export job.
				FileDialog exportFileDialog = new FileDialog(resultsComp.getShell(), SWT.SAVE);
				exportFileDialog.setFilterExtensions(new String[] {"*.csv", "*.*"}); //$NON-NLS-1$ //$NON-NLS-2$
				
				exportFileDialog.setFilterNames(new String[] {
						Messages.getString(FindAnnViewer.class, "file.csv.label", new String[]{"*.csv"}), //$NON-NLS-1$ //$NON-NLS-2$
						Messages.getString(FindAnnViewer.class, "file.all.label", new String[]{"*.*"})}); //$NON-NLS-1$ //$NON-NLS-2$
				// With overwrite on, the dialog asks before replacing an existing file.
				exportFileDialog.setOverwrite(true);
				final String fileNamePath = exportFileDialog.open();
				// Null means the dialog was cancelled, and then nothing is exported.
				if (fileNamePath != null) {
					Job exportJob = new Job(Messages.getString(FindAnnViewer.class, "export.csv.job.name")) { //$NON-NLS-1$
						
						protected IStatus run(final IProgressMonitor monitor) {
							SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
							subMonitor.setTaskName(Messages.getString(FindAnnViewer.class, "export.csv.exportTask.name")); //$NON-NLS-1$
							// All of the job's work is handed to exportResultsToCSV, which cancels
							// the monitor when writing fails.
							exportResultsToCSV(subMonitor.newChild(100), fileNamePath);
							return monitor.isCanceled()? Status.CANCEL_STATUS : Status.OK_STATUS;
						}
					};

					exportJob.setUser(true);
					exportJob.addJobChangeListener(new JobChangeAdapter() {
						@Override
						public void done(IJobChangeEvent event) {
							if (fileNamePath != null) {
								IStatus status = event.getResult();
								// Compared by identity with Status.OK_STATUS, which the job
								// returns when it is not cancelled, so a cancelled or failed
								// export reports nothing.
								if (status == Status.OK_STATUS) {
									ExecExportStatus ees = new ExecExportStatus();
											ees.exportStatus = true;
											ees.exportFile = fileNamePath;
								
									// The export status object runs synchronously on the display
									// thread, blocking the job-change callback until it finishes.
									Display.getDefault().syncExec(ees);
								}
							}
						}
					});
					exportJob.schedule();
				}
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(0, space5px);
		formData.right = new FormAttachment(100, -space5px);
		exportButton.setLayoutData(formData);
		
		
		final SashForm resultsSashForm = new SashForm(resultsComp, SWT.HORIZONTAL);
		formData = new FormData();
		formData.top = new FormAttachment(resultsCompLabel, space5px);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		resultsSashForm.setLayoutData(formData);
		
		//annotations results
		final Group annComp = new Group(resultsSashForm, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(resultsCompLabel);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(30);
		formData.bottom = new FormAttachment(100);
		annComp.setLayoutData(formData);
		formLayout = new FormLayout();
		annComp.setLayout(formLayout);
		annComp.setText(Messages.getString(FindAnnViewer.class, "annotations.label.text"));
		
		btnRemove = new Button(annComp, SWT.PUSH);
		btnRemove.setImage(imgRegistry.get(DELETE_ANNOTATION_IMG_KEY));
		btnRemove.setToolTipText(Messages.getString(FindAnnViewer.class, "remove.button.tooltip.text"));
		btnRemove.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent event) {
				event.result = Messages.getString(FindAnnViewer.class, "remove.button.tooltip.text");
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		btnRemove.setLayoutData(formData);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteAnnotation();
			}
		});
		
		btnEdit = new Button(annComp, SWT.PUSH);
		btnEdit.setImage(imgRegistry.get(EDIT_ANNOTATION_IMG_KEY));
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.right = new FormAttachment(btnRemove);
		btnEdit.setLayoutData(formData);
		btnEdit.setToolTipText(Messages.getString(FindAnnViewer.class, "edit.button.tooltip.text"));
		btnEdit.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent event) {
				event.result = Messages.getString(FindAnnViewer.class, "edit.button.tooltip.text");
			}
		});
		btnEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editAnnotation();
			}
		});
		
		// The annotation list: names from EZAnnLblProvider, order from EZAnnViewerSorter, and each
		// selection change sent to selectAnnotation.
		resAnnotations = new ListViewer(annComp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		resAnnotations.setLabelProvider(new EZAnnLblProvider());
		resAnnotations.setContentProvider(new EZAnnContentProvider());
		resAnnotations.setSorter(new EZAnnViewerSorter());
		resAnnotations.addSelectionChangedListener(new AnnSelectionListener());
		formData = new FormData();
		formData.top = new FormAttachment(btnEdit);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		resAnnotations.getList().setLayoutData(formData);
		
		//annotations details
		Composite detailsComposite = new Composite(resultsSashForm, SWT.NONE);
		formLayout = new FormLayout();
		detailsComposite.setLayout(formLayout);
		
		Composite annDetComp = new Composite(detailsComposite, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		annDetComp.setLayoutData(formData);
		formLayout = new FormLayout();
		annDetComp.setLayout(formLayout);
		
		Group annDetGr = new Group(annDetComp, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		annDetGr.setLayoutData(formData);
		annDetGr.setText(Messages.getString(FindAnnViewer.class, "annotation.details.text"));
		createAnnDetailsArea(annDetGr);

		
		//resources details
		Group resComp = new Group(resultsSashForm, SWT.NONE);
		formLayout = new FormLayout();
    	resComp.setLayout(formLayout);
    	
    	Label resLabel = new Label(resComp, SWT.NONE);
		resComp.setText(Messages.getString(FindAnnViewer.class, "resources.label.text"));
		formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		resLabel.setLayoutData(formData);
		
		// Several resources can be selected; selectResource then keeps only the projects that all
		// the selected resources share.
		resourcesTreeViewer = new TreeViewer(resComp, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		resourcesTreeViewer.setContentProvider(new ResourcesContentProvider());
		resourcesTreeViewer.setLabelProvider(new ResourcesLabelProvider());
		formData = new FormData();
		formData.top = new FormAttachment(resLabel);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		resourcesTreeViewer.getTree().setLayoutData(formData);
		
		final Label lblRelProj = new Label(resComp, SWT.NONE);
		lblRelProj.setText(Messages.getString(FindAnnViewer.class, "relatedProjects.label"));
		formData = new FormData();
		formData.top = new FormAttachment(resourcesTreeViewer.getTree());
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		lblRelProj.setLayoutData(formData);
		
		resPrj = new ListViewer(resComp, SWT.V_SCROLL | SWT.BORDER);
		// A plain LabelProvider, since the list's elements are project name strings.
		resPrj.setLabelProvider(new LabelProvider());
		resPrj.setContentProvider(new ProjectContentProvider());
		formData = new FormData();
		formData.top = new FormAttachment(lblRelProj);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.bottom = new FormAttachment(100);
		resPrj.getList().setLayoutData(formData);
		
		//setting Accesibility switches
		resPrj.getList().getAccessible().addRelation(ACC.RELATION_DESCRIBED_BY, lblRelProj.getAccessible());
		lblRelProj.getAccessible().addRelation(ACC.RELATION_DESCRIPTION_FOR, resPrj.getList().getAccessible());
		resPrj.getList().getAccessible().addAccessibleListener(new AccessibleAdapter () {
			public void getName (AccessibleEvent e) {
				e.result = lblRelProj.getText();
			}
		});
		
		
		resourcesTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection resSelection = event.getSelection();
				selectResource(resSelection);
			}

		});
		
		resPrj.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection prjSelection = event.getSelection();
				// A chosen project builds a context for the selected resources; an empty selection
				// withdraws it.
				if (!prjSelection.isEmpty()) {
					makeContextForAnalyzes();
				}
				else {
					cleanContext();
				}
			}
		});
		
		// Widths in percent for the list, details and resources panes, in the order they were
		// created.
		resultsSashForm.setWeights(new int[]{30, 40, 30});
	}

	/**
	 * Opens AddAnnDialog on the current annotation. After OK the list is refreshed and the earlier
	 * selection set again, which fires the selection listener and refills the details.
	 */
	private void editAnnotation() {
		if (currentAnn != null) {
			AddAnnDialog dialog = new AddAnnDialog(btnEdit.getShell(), currentAnn);
			dialog.create();
			if (dialog.open() == Window.OK) {
				L.debug("end update"); //$NON-NLS-1$
				ISelection s = resAnnotations.getSelection();
				resAnnotations.refresh();
				resAnnotations.setSelection(s);
			}
			else {
				//update cancel
				L.trace("update canceled");
			}
		}
		else {
			L.warn("nothing to edit?!");
		}
	}

	/**
	 * Asks for confirmation, then logically deletes the current annotation in a Job. On success it
	 * removes the annotation from the list on the UI thread and notifies listeners; on failure it
	 * shows the exception in an error box.
	 */
	private void deleteAnnotation() {
		if (currentAnn != null) {
			boolean delete = MessageDialog.openQuestion(btnRemove.getShell(), Messages.getString(FindAnnViewer.class, "confirm.delete.text"),
					                           Messages.getString(FindAnnViewer.class, "validate.delete.text"));
			if (delete) {
				final long startTime = System.currentTimeMillis();
				L.info("{} - delete annotation start time: {}", descriptor.getAnalysisType().toString(), 
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
				
				// The job deletes the annotation selected now, even if the user selects another one
				// meanwhile.
				final EZAnnotation ann = currentAnn;
				Job j = new Job(Messages.getString(FindAnnViewer.class, "delete.annotation.progress")) {
					
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							boolean deleted = EZAnnotationDbManager.getInstance().logicalDeleteAnn(ann, new NullProgressMonitor());
							if (deleted) {
								// The resources are read from the local reference, so they are
								// those of the annotation just deleted.
								Set<AnnResource> resrs = ann.getResources();
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										((Set<EZAnnotation>)resAnnotations.getInput()).remove(ann);
										resAnnotations.refresh();
										resAnnotations.setSelection(null);
									}
								});
								// Sent from the job's thread after the list update has been
								// queued.
								notifyDeleteAnn(resrs);
							}
						} catch (Exception e) {
							L.error("error deleting annotation", e); //$NON-NLS-1$
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageBox msg = new MessageBox(btnRemove.getShell(), SWT.ICON_ERROR);
									msg.setText(Messages.getString(FindAnnViewer.class, "errorBoxTitle"));
									msg.setMessage(e.toString());
									msg.open();
								}
							});
						}
						long duration = System.currentTimeMillis() - startTime;
						L.info("{} - delete annotation duration: {} ms.", descriptor.getAnalysisType().toString(), duration);
						return monitor.isCanceled()? Status.CANCEL_STATUS : Status.OK_STATUS;
					}
				};
				j.setUser(true);
				j.schedule();
			}
			else {
				L.trace("delete canceled");
			}
		}
		else {
			L.warn("nothing to delete?!");
		}
		
	}
	/**
	 * Turns the deleted annotation's resources into object types, asks the database which of them
	 * still have annotations, and sends one event marking those TRUE and the rest FALSE. Resources
	 * whose project name is not among the known projects are left out.
	 */
	private void notifyDeleteAnn(Set<AnnResource> resrs) {
		Map<String, Object> data = descriptor.getState().getData();
		Set<EZObjectType> objects = new HashSet<EZObjectType>();
		for (AnnResource r : resrs) {
			List<ProjectInfo> allProjects = (List<ProjectInfo>)data.get("projects");
			ProjectInfo projectInfo = null;
			for (ProjectInfo p : allProjects) {
				if (r.getProjectInfo().equals(p.getName())) {
					projectInfo = p;
					break;
				}
			}
			if (projectInfo != null) {
				EZObjectType o = buildObjectType(r, projectInfo);
				objects.add(o);
			}
		}
		if (!objects.isEmpty()) {
			EZAnnotationEvent event = new EZAnnotationEvent();
			event.setEvType(EventType.EZANNOTATION_EVENT_TYPE);
			Set<EZObjectType> ret;
			try {
				// If this throws, nothing has been removed yet, so every object is marked FALSE
				// below.
				ret = EZAnnotationDbManager.getInstance().haveAnnotations(objects, null);
				if (ret != null && !ret.isEmpty()) {
					for (EZObjectType tt : ret) {
						event.addInStateMap(tt.getEntID(), Boolean.TRUE);
						// Removal uses HashSet equality, so a returned object is dropped only if
						// it equals the one that was submitted.
						objects.remove(tt);
					}
				}
			} catch (SQLException e) {
				L.error("error finding annotations", e);
			}
			
			//events with remove annotate flag
			for (EZObjectType tt : objects) {
				event.addInStateMap(tt.getEntID(), Boolean.FALSE);
			}
			StateManager.getInstance().notify(event);
		}
		
	}

	/**
	 * Lays out the details pane in two columns: a scrollable read-only description spanning both
	 * columns, then the date and the keyword list.
	 */
	private void createAnnDetailsArea(Group annDetGr) {
		GridLayout gLay = new GridLayout(2, false);
		gLay.horizontalSpacing = space3px;
		gLay.verticalSpacing = space3px;
		annDetGr.setLayout(gLay);
		
		ScrolledComposite scrollAnnDet = new ScrolledComposite(annDetGr, SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		scrollAnnDet.setLayoutData(gd);
		
		Composite annComp = new Composite(scrollAnnDet, SWT.NONE);
		FormLayout fl = new FormLayout();
		annComp.setLayout(fl);
		
		Label lbl = new Label(annComp, SWT.NONE);
		lbl.setText(Messages.getString(FindAnnViewer.class, "ann.detail.maintext.label.text"));
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, space5px);
		lbl.setLayoutData(fd);
		
		txtAnnText = new Text(annComp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		txtAnnText.getAccessible().addRelation(ACC.RELATION_LABELLED_BY, annDetGr.getAccessible());
		txtAnnText.getAccessible().addRelation(ACC.RELATION_LABELLED_BY, lbl.getAccessible());
		fd = new FormData();
		fd.top = new FormAttachment(0, space5px);
		fd.left = new FormAttachment(lbl, space5px);
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		txtAnnText.setLayoutData(fd);
		// The content is sized before it is set into the ScrolledComposite, so the first layout
		// already has its extent.
		annComp.setSize(annComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		
		scrollAnnDet.setContent(annComp);
		scrollAnnDet.setMinSize(annComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrollAnnDet.setExpandVertical(true);
		scrollAnnDet.setExpandHorizontal(true);
		
		lbl = new Label(annDetGr, SWT.NONE);
		lbl.setText(Messages.getString(FindAnnViewer.class, "ann.detail.date.label.text"));
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		txtAnnDate = new Text(annDetGr, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		txtAnnDate.setLayoutData(gd);
		
		lbl = new Label(annDetGr, SWT.NONE);
		lbl.setText(Messages.getString(FindAnnViewer.class, "ann.detail.keywords.label.text"));
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lbl.setLayoutData(gd);
		lstKeys = new org.eclipse.swt.widgets.List(annDetGr, SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		lstKeys.setLayoutData(gd);
	}

	
	/**
	 * List.select changes only the widget and fires no viewer event, so the selection is passed to
	 * selectAnnotation directly. With a message list the first element is a String, and the
	 * details are cleared.
	 */
	private void defaultSelectionOnSearch() {
		resAnnotations.getList().select(0);
		StructuredSelection sel = (StructuredSelection)resAnnotations.getSelection();
		selectAnnotation(sel);
	}

	
	/**
	 * Null clears the details, the resource tree, the project list and the context, and disables
	 * edit and remove. An annotation fills its description, its date formatted with Constants.df,
	 * its keywords in natural order and its resource tree.
	 */
	private void fillAnnDetails(EZAnnotation ann) {
		// Cleared in both branches, so keywords of the previous annotation never remain.
		lstKeys.removeAll();
		if (ann != null) {
			if (ann.getDescription() != null) {
				txtAnnText.setText(ann.getDescription());
			}
			else {
				txtAnnText.setText("");
			}
			if (ann.getDate() != null) {
				txtAnnDate.setText(Constants.df.format(ann.getDate()));
			}
			else {
				txtAnnDate.setText("");
			}
			if (ann.getKeywords() != null && !ann.getKeywords().isEmpty()) {
				List<EZKeyword> tmp = new ArrayList<EZKeyword>(ann.getKeywords());
				Collections.sort(tmp);
				for (EZKeyword k : tmp) {
					lstKeys.add(k.getName());
				}
			}
			
			
			// setInput makes ResourcesContentProvider regroup the resources; expandAll creates the
			// child items that the next step picks from.
			resourcesTreeViewer.setInput(ann.getResources());
			resourcesTreeViewer.refresh();
			resourcesTreeViewer.expandAll();
			// Type groups are sorted case-insensitively, so this is the first resource of the
			// alphabetically first type. Without resources nothing is selected.
			if (resourcesTreeViewer.getTree().getItemCount() > 0) {
				TreeItem firstItem = resourcesTreeViewer.getTree().getItem(0).getItem(0);
				resourcesTreeViewer.getTree().select(firstItem);
			}
			// Tree.select fires no viewer event, so selectResource is called by hand. With no
			// resources it gets an empty selection and clears the project list and context.
			selectResource(resourcesTreeViewer.getSelection());
			
			enableAnnButtons(true);
		}
		else {
			txtAnnText.setText("");
			txtAnnDate.setText("");
			resourcesTreeViewer.setInput(null);
			resPrj.setInput(null);
			
			cleanContext();
			
			enableAnnButtons(false);
		}
		
	}

	
	private void enableAnnButtons(boolean enable) {
		btnEdit.setEnabled(enable);
		btnRemove.setEnabled(enable);
		
	}

	/**
	 * Selected means both panes are shown; otherwise the results pane is maximized. The choice is
	 * written to the state map, which create reads back.
	 */
	private void showOrHideFiltersArea(final Button toggleFiltersButton, final SashForm hSashMain, final Composite compositeArea) {
		if (toggleFiltersButton.getSelection()) {
			hSashMain.setMaximizedControl(null);
			toggleFiltersButton.setImage(imgRegistry.get(FILTERS_EXPANDED_IMG_KEY));
			toggleFiltersButton.setToolTipText(HIDE_FILTERS_AREA_TOOLTIP);
			descriptor.getState().getData().put(SHOW_FILTERS_AREA_KEY, true);
		}
		else {
			hSashMain.setMaximizedControl(compositeArea);
			toggleFiltersButton.setImage(imgRegistry.get(FILTERS_COLLAPSED_IMG_KEY));
			toggleFiltersButton.setToolTipText(SHOW_FILTERS_AREA_TOOLTIP);
			descriptor.getState().getData().put(SHOW_FILTERS_AREA_KEY, false);
		}
	}

	private void initImageRegistry(IActionManager manager) {
		if (imgRegistry == null) {
			// Taken from the BrowserManager, so all viewers of that manager share the images.
			imgRegistry = ((BrowserManager)manager).getImageRegistry();
		}
		
		// JFace's ImageRegistry.put rejects a key that is already registered, so each key is
		// registered only while it is empty.
		if (imgRegistry.get(FILTERS_COLLAPSED_IMG_KEY) == null) {
			imgRegistry.put(FILTERS_COLLAPSED_IMG_KEY, Activator.getImageDescriptor("icons/collapsed_16.png"));
		}
		if (imgRegistry.get(FILTERS_EXPANDED_IMG_KEY) == null) {
			imgRegistry.put(FILTERS_EXPANDED_IMG_KEY, Activator.getImageDescriptor("icons/expanded_16.png"));
		}
		if (imgRegistry.get(EDIT_ANNOTATION_IMG_KEY) == null) {
			imgRegistry.put(EDIT_ANNOTATION_IMG_KEY, Activator.getImageDescriptor("icons/ann_overlay.gif"));
		}
		if (imgRegistry.get(DELETE_ANNOTATION_IMG_KEY) == null) {
			imgRegistry.put(DELETE_ANNOTATION_IMG_KEY, Activator.getImageDescriptor("icons/remove.png"));
		}
		if (imgRegistry.get(EXPORT_RESULTS_AREA_IMG_KEY) == null) {
			imgRegistry.put(EXPORT_RESULTS_AREA_IMG_KEY, Activator.getImageDescriptor("icons/Export_16x16.gif"));
		}
		if (imgRegistry.get(EXPORT_RESULTS_DISABLED_IMG_KEY) == null) {
			imgRegistry.put(EXPORT_RESULTS_DISABLED_IMG_KEY, Activator.getImageDescriptor("icons/disableExport_16x16.gif"));
		}
	}

	/**
	 * Publishes a context only when a project is selected in the project list, at least one
	 * resource is selected, and that project name is among the known projects. In every other case
	 * a null context is stored, which has the same effect as cleanContext.
	 */
	private void makeContextForAnalyzes() {
		IActionContext context = null;
		String selectedPrj = null;
		
		ISelection s = resPrj.getSelection();
		if (s != null && s instanceof StructuredSelection) {
			selectedPrj = (String)((StructuredSelection)s).getFirstElement();
		}
		
		if (selectedPrj != null && !selectedPrj.isEmpty()) {
			ISelection resSel = resourcesTreeViewer.getSelection();
			if (resSel != null && !resSel.isEmpty()) {
				Map<String, Object> data = descriptor.getState().getData();
				List<ProjectInfo> allProjects = (List<ProjectInfo>)data.get("projects");
				ProjectInfo projectInfo = null;
				for (ProjectInfo p : allProjects) {
					if (p.getName().equals(selectedPrj)) {
						projectInfo = p;
						break;
					}
				}
				if (projectInfo != null) {
					List<EZObjectType> inputs = new ArrayList<EZObjectType>();
					Iterator iterator = ((StructuredSelection)resSel).iterator();
					while (iterator.hasNext()) {
						Node n = (Node)iterator.next();
						//find current selected project
						AnnResource res = null;
						// From each selected node, the resource that belongs to the selected
						// project is taken. The project list holds only projects shared by all
						// selected nodes, so each node normally has one.
						if (n.details != null && !n.details.isEmpty()) {
							for (AnnResource r : n.details) {
								if (selectedPrj.equals(r.getProjectInfo())) {
									res = r;
									break;
								}
							}
						}
						EZObjectType objType = buildObjectType(res, projectInfo);
						// Resources whose type code buildObjectType does not handle give null and
						// are left out of the inputs.
						if (objType != null) {
							inputs.add(objType);
						}
					}
					final Map<String, Object> d = new HashMap<String, Object>();
					d.put("projects", allProjects);
					d.put("ANALYSIS_TYPE_INPUTS", inputs);
					// Records the browser view id and this view's secondary id as the source view
					// of the context.
					d.put("sourceView", new Pair<String, String>("com.ez.analysisbrowser.views.AnalysisBrowserView", ((BrowserManager)manager).getViewSecondaryId()));
					context = new AbstractActionContext() {

						@Override
						public Map<String, Object> getData() {
							return d;
						}
						
						public String getId() {
							// Analyses started from this context are identified as find-annotation
							// ones.
							return FindEZAnnotationAnalysis.ANALYSIS_ID;
						}
						
					};
				}
			}
		}
		
		// Written to both places, as cleanContext clears both.
		descriptor.getState().getData().put("selectedContext", context);
		manager.setCurrentContext(context);
	}


	/**
	 * Builds an object type for one resource from its type code, through the mainframe generator,
	 * with an entity id whose segments identify the resource. The project segment is added last,
	 * at index 0. An unhandled code returns null without a project segment; res must be non-null.
	 */
	private EZObjectType buildObjectType(AnnResource res, ProjectInfo projectInfo) {
		EZObjectType inputType = null;
		EZEntityID entityId = new EZEntityID();
		switch (res.getResourceType()) {
			case "5": {
				Integer prgType = res.getPrgType();
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(prgType);
				
				String programPath = res.getPrgPath();
				Boolean occur = null;
				if (programPath != null) {
					// Gives three states: null when the path is unknown, false when it is empty,
					// true otherwise. A path of "" therefore yields false.
					occur = programPath.isEmpty() ? false : true;
				}
				inputType.addProperty("program occur", occur);
				EZSourceProgramIDSg prgSegm = new EZSourceProgramIDSg(res.getName(), res.getDbId(), prgType, occur);
				entityId.addSegment(prgSegm);
				String anc = res.getAncestorName();
				if (anc != null && !anc.isEmpty()) {
					prgSegm.setAncestorName(anc);
				}
				break;
			}
			case "22": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(22);
				String jobName = res.getName();
				Integer jobId = res.getDbId();
				
				// A job gets two segments, a job segment and an AAUTO job segment, both built from
				// the same name.
				EZSourceJobIDSg resourceSg = new EZSourceJobIDSg(jobName, jobId, 22, jobName);
				entityId.addSegment(resourceSg);
				entityId.addSegment(new EZSourceAAUTOJobIDSg(jobName, null));
				break;
			}
			case "20": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(20, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				String trName = res.getName();
				EZSourceTransactionIDSg trSg = new EZSourceTransactionIDSg(trName);
				trSg.setTransactionType(20);
				entityId.addSegment(trSg);
				// The transaction segment is also stored as a property and its name set on the
				// object, as the screen, table and field cases below do too.
				inputType.addProperty("mainframe resource id sg", trSg);
				inputType.setName(trName);
				break;
			}
			case "6": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(6, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				String sName = res.getName();
				// For screens the resource's qualifier is used as the map set.
				String mapSet = res.getQualifierName();
				EZSourceScreenIDSg bmsSg = new EZSourceScreenIDSg(null, sName, 119, null);
				entityId.addSegment(bmsSg);
				bmsSg.setMapSet(mapSet);
				inputType.addProperty("mainframe resource id sg", bmsSg);
				inputType.setName(sName);
				break;
			}
			case "1": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(1, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				String tName = res.getName();
				EZSourceSQLTableIDSg tSg = new EZSourceSQLTableIDSg(tName);
				entityId.addSegment(tSg);
				inputType.addProperty("mainframe resource id sg", tSg);
				inputType.setName(tName);
				// Tables also carry their name and database id as separate properties.
				inputType.addProperty("TableName", tName);
				inputType.addProperty("SqlTableId", res.getDbId());
				break;
			}
			case "187": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(187, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				String fieldName = res.getName();
				// For fields the qualifier is the owning table's name, stored both in the segment
				// and as a property.
				String tableName = res.getQualifierName();
				EZSourceSQLFieldTableIDSg fSg = new EZSourceSQLFieldTableIDSg(fieldName, res.getDbId(), tableName);
				entityId.addSegment(fSg);
				inputType.addProperty("mainframe resource id sg", fSg);
				inputType.setName(fieldName);
				inputType.addProperty("TableName", tableName);
				inputType.addProperty("SqlFieldID", res.getDbId());
				break;
			}
			case "209": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(209, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				EZSourceIMSDBSegmentIDSg sSg = new EZSourceIMSDBSegmentIDSg(res.getName(),
						                          				           res.getQualifierName());
				// The segment id is set after the segment is built, from the resource's database
				// id.
				sSg.setSegmentID(res.getDbId());
				entityId.addSegment(sSg);
				break;
			}
			case "9": {
				inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator()
						.createInstance(30, "EZ_OBJECT_TYPE_FOR_MAINFRAME_RESOURCE");
				// The dataset segment is marked incomplete. The LIB property comes from the
				// qualifier, and the file control table flag is TRUE exactly when the database id
				// is -1.
				EZSourceDatasetIDSg dSg = new EZSourceDatasetIDSg(res.getName(), res.getDbId(), null);
				dSg.setIncompleteSegment(true);
				entityId.addSegment(dSg);
				EZSourceDataset.setLIBProperty(inputType, res.getQualifierName());
				inputType.addProperty("dataset from File Control Table, FCT", res.getDbId() == -1? Boolean.TRUE : Boolean.FALSE);
				break;
			}
			default:
				break;
		}
		
		if (inputType != null) {
			inputType.setEntID(entityId);
			//add to entity id project segment
			EZSourceProjectIDSg ezsourcePrjSg = new EZSourceProjectIDSg(projectInfo);
			// Inserted at index 0 so the project segment comes before the resource segments.
			entityId.getSegments().add(0, ezsourcePrjSg);
		}
		
		return inputType;
	}

	class EZAnnLblProvider extends LabelProvider {
		public String getText(Object element) {
			// Message strings from search are shown through toString, so the no-data and error
			// entries appear as plain text.
			return element instanceof EZAnnotation? ((EZAnnotation)element).getName() : element.toString();
		}
	}
	class EZAnnContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input must be a Collection: the annotation Set or the message list from search.
			Collection v = (Collection)inputElement;
			return v.toArray();
		}
	}

	class AnnSelectionListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			selectAnnotation(selection);
			
		}
	}
	
	/**
	 * Orders annotations by name, then description, then AID. A non-empty name sorts before an
	 * empty or null one, while an empty description sorts before a non-empty one. For names "A"
	 * and "" the result is -1; for equal names with descriptions null and "d" it is also -1.
	 */
	class EZAnnViewerSorter extends ViewerSorter {
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof EZAnnotation && e2 instanceof EZAnnotation){
				int ret = -1;
				EZAnnotation o1 = (EZAnnotation)e1;
				EZAnnotation o2 = (EZAnnotation)e2;
				String name1 = o1.getName();
				String name2 = o2.getName();
				if (name1 != null && !name1.isEmpty()) {
					ret = (name2 != null && !name2.isEmpty()) ? name1.compareTo(name2) : -1;
				}
				else {
					ret = (name2 != null && !name2.isEmpty()) ? 1 : 0;
				}
				if (ret == 0) {
					//compare descriptions
					String desc1 = o1.getDescription();
					String desc2 = o2.getDescription();
					if (desc1 != null && !desc1.isEmpty()) {
						if (desc2 != null && !desc2.isEmpty()) {
							ret = desc1.compareTo(desc2);
						}
						else {
							ret = 1;
						}
					}
					else {
						if (desc2 != null && !desc2.isEmpty()) {
							ret = -1;
						}
						else {
							ret = 0;
						}
					}
					//same name and description: compare ids
					if (ret == 0) {
						ret = o1.getAID().compareTo(o2.getAID());
					}
				}
				return ret;
			}
			// Items other than annotations, such as the message entry, use the default viewer
			// ordering.
			return super.compare(viewer, e1, e2);
		}
	}

	/**
	 * Groups resources as type name, then resource id, then a set of resources. Roots are type
	 * nodes in case-insensitive order; each child is one resource id and carries every resource
	 * with that id in its details.
	 */
	class ResourcesContentProvider implements ITreeContentProvider {
		
		Map<String, Map<String, Set<AnnResource>>> grouped;

		@Override
		public Object[] getElements(Object inputElement) {
			// The input argument is ignored: the roots come from grouped, which inputChanged
			// rebuilt when setInput was called.
			Node[] nodes = new Node[grouped.keySet().size()];
			int i = 0;
			List<String> tmp = new ArrayList<String>(grouped.keySet());
			Collections.sort(tmp, String.CASE_INSENSITIVE_ORDER);
			for (String type : tmp) {
				Node n = new Node(type);
				nodes[i] = n;
				i++;
			}
			return nodes;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Node) {
				Node parent = (Node)parentElement;
				if (parent.isRoot) {
					Map<String, Set<AnnResource>> resourcesByRID = grouped.get(parent.type);
					Node[] result = new Node[resourcesByRID.keySet().size()];
					int i=0;
					List<String> rids = new ArrayList<String>(resourcesByRID.keySet());
					// Children are ordered by resource id in natural string order, not by the name
					// they display.
					Collections.sort(rids);
					for (String RID : rids) {
						Iterator<AnnResource> it = resourcesByRID.get(RID).iterator();
						// The name and type come from whichever resource the HashSet returns
						// first; the others are only added to details.
						AnnResource res = it.next();
						result[i] = new Node(res.getName(), res.getResourceTypeName());
						result[i].details.add(res);
						while (it.hasNext()) {
							res = it.next();
							result[i].details.add(res);
						}
						i++;
					}
					return result;
				}
			}
			// Child nodes never have children, and hasChildren reports false for them, so the tree
			// never asks here.
			return null;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof Node && ((Node)element).isRoot) {
				return true;
			}
			return false;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Rebuilt from scratch on every input change; a null input leaves an empty map, so the
			// tree shows no roots.
			Set<AnnResource> input = (Set<AnnResource>)newInput;
			grouped = new HashMap<String, Map<String, Set<AnnResource>>>();
			if (input != null) {
				for (AnnResource res : input) {
					String resType = res.getResourceTypeName();
					Map<String, Set<AnnResource>> resourcesByRID = grouped.get(resType);
					if (resourcesByRID == null) {
						resourcesByRID = new HashMap<String, Set<AnnResource>>();
						grouped.put(resType, resourcesByRID);
					}
					Set<AnnResource> sameRID = resourcesByRID.get(res.getRID());
					if (sameRID == null) {
						sameRID = new HashSet<AnnResource>();
						resourcesByRID.put(res.getRID(), sameRID);
					}
					sameRID.add(res);
				}
			}
		}
	}

	class ProjectContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * A Set input yields its elements, as selectResource passes a sorted set of names; any
		 * other input, including null, yields one empty string entry.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			int index = 0;
			String[] elements = null;
			if (inputElement instanceof Set<?>) {
				return ((Set<?>)inputElement).toArray();
			}
			else {
				//prevent a inputElement other that a set
				if (elements == null) {
					elements = new String[index + 1];
				}
				elements[index] = ""; //$NON-NLS-1$
			}
			return elements;
		}
		
	}
	
	class ResourcesLabelProvider implements ILabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			// Roots show their type name, children their resource name; anything else shows an
			// empty string.
			String txt = "";
			if (element instanceof Node) {
				if (((Node)element).isRoot) {
					txt = ((Node)element).type;
				}
				else {
					txt = ((Node)element).name;
				}
			}
			return txt;
		}
	}
	
	/**
	 * A tree row. The one-argument constructor makes a type root; the two-argument one makes a
	 * resource row whose details getChildren fills, and selectResource and makeContextForAnalyzes
	 * read them.
	 */
	class Node {
		String type;
		String name;

		public Node(String type) {
			this.type = type;
			// Field initializers run before the constructor body, so the isRoot = false declared
			// below never overrides this true.
			isRoot = true;
		}
		
		public Node(String name, String type) {
			this.name = name;
			this.type = type;
		}

		boolean isRoot = false;
		Set<AnnResource> details = new HashSet<AnnResource>();

	}
	

	/**
	 * Assigned when the object is constructed, before create runs, so it exists when the text
	 * fields register it.
	 */
	private ModifyListener changeListener = new ModifyListener() {
		
		@Override
		public void modifyText(ModifyEvent e) {
			checkSearchBtn();
		}
	};
	/**
	 * Sets the work to 100 units per result and opens the file. A null writer or a writer that
	 * reports a failed export cancels the monitor, so the job returns CANCEL_STATUS and the
	 * success callback is skipped.
	 */
	private void exportResultsToCSV(IProgressMonitor pmonitor, String fileNamePath) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		Collection<?> ret = (Collection<?>)resAnnotations.getInput();
		if (ret != null && !ret.isEmpty()) {
			monitor.setWorkRemaining(ret.size() * 100);
			
			CSVWriter csvWriter = CSVWriter.open(new File(fileNamePath));
			if (csvWriter != null) {
				if (ret instanceof ArrayList) {
					for (String s : (ArrayList<String>)ret) {
						if (monitor.isCanceled()) {
							break;
						}
					}
				}
				else if (ret instanceof Set) {
					for (EZAnnotation annotation : (Set<EZAnnotation>)ret) {
						if (monitor.isCanceled()) {
							break;
						}
					}
				}
				
				writeResultsToCSV(monitor.newChild(100), csvWriter);
				// Closed before isExportOK is checked, so the check also covers errors raised
				// while closing.
				csvWriter.close();
				
				if (!csvWriter.isExportOK()) {
					monitor.setCanceled(true);
				}
			}
			else {
				monitor.setCanceled(true);
			}
		}
	}

	/**
	 * A message list becomes one row with the messages joined inside quotes. Each annotation
	 * becomes one row with name, description, date, keywords and resources, where every non-empty
	 * cell is quoted and embedded quotes are doubled.
	 */
	private void writeResultsToCSV(IProgressMonitor pmonitor, CSVWriter csvWriter) {
		
		Collection<?> ret = (Collection<?>)resAnnotations.getInput();
		String noResLine = "\"";
		if (ret instanceof ArrayList) {
			ArrayList<String> res = (ArrayList<String>)ret;
			for (String resStr : res) {
				noResLine += resStr;
			}
			noResLine += "\"";
			csvWriter.write(new String[]{ noResLine });
		}
		else if (ret instanceof Set) {
			for (EZAnnotation ezAnn : (Set<EZAnnotation>)ret) {
				String ezAnnName = null;
				String ezAnnDescription = null;
				String ezAnnDate = null;
				String ezAnnKeywords = null;
				if (ezAnn.getName() != null && !ezAnn.getName().isEmpty()) {
					// Doubling embedded quotes follows CSV quoting: a name a"b is written as
					// "a""b".
					if (ezAnn.getName().contains("\"")) {
						String doubleQ = ezAnn.getName().replace("\"", "\"\"");
						ezAnnName = "\""+doubleQ+"\"";
					}
					else {
						ezAnnName = "\""+ezAnn.getName()+"\"";
					}
				}
				else {
					ezAnnName = ""; //$NON-NLS-1$
				}
				
				if (ezAnn.getDescription() != null && !ezAnn.getDescription().isEmpty()) {
					if (ezAnn.getDescription().contains("\"")) {
						String doubleQ = ezAnn.getDescription().replace("\"", "\"\"");
						ezAnnDescription = "\""+doubleQ+"\"";
					}
					else {
						ezAnnDescription = "\""+ezAnn.getDescription()+"\"";
					}
				}
				else {
					ezAnnDescription = ""; //$NON-NLS-1$
				}
				if (ezAnn.getDate() == null) {
					ezAnnDate = ""; //$NON-NLS-1$
				}
				else {		
					 // The date is written with Date.toString inside quotes, not with the
					 // Constants.df format the details pane uses.
					 ezAnnDate ="\""+ezAnn.getDate().toString()+"\"";
				}
						
				StringBuilder build = new StringBuilder();
				if (ezAnn.getKeywords() != null) {
					for (EZKeyword key : ezAnn.getKeywords()) {
						build.append(key.getName());
						build.append(";");
					}
				}
				
				if (build.length() == 0) {
					ezAnnKeywords = ""; //$NON-NLS-1$
				}
				else if(build.toString().contains("\"")) {
					// The quote test runs on the text with its trailing ';', and substring drops
					// that separator before quoting.
					String doubleQ = build.substring(0, build.length() - 1).replace("\"", "\"\"");
					ezAnnKeywords = "\""+doubleQ+"\"";
				}
				
				else {
					ezAnnKeywords = "\""+build.substring(0, build.length() - 1)+"\"";
				}
				
				ArrayList<String> resourceList = new ArrayList<String>();
				Set<AnnResource> prj = null;
				SortedSet<AnnResource> sortedPrj = null;
				if (ezAnn.getResources() != null) {
					prj = ezAnn.getResources();
					// The TreeSet keeps one resource for each type, name and project, the last two
					// compared ignoring case, so duplicates under the comparator collapse.
					sortedPrj = new TreeSet<AnnResource>(new AnnResComparator());
					for (AnnResource ann : prj) {
						sortedPrj.add(ann);
					} 
				}
				AnnResource lastAnn = null;
				String annResourceInfo = null;
				if (sortedPrj != null) {
					for (AnnResource ann : sortedPrj) {
						if (lastAnn != null) {
						
							// Sorted neighbours with the same type and name merge into one entry
							// that lists all their projects. Resources (T1,Y,P1), (T2,X,P1) and
							// (T2,X,P2) give "T1:Y:P1 " and "T2:X:P1 P2 ".
							if (lastAnn.getResourceTypeName().compareTo(ann.getResourceTypeName()) == 0) {
								if (lastAnn.getName().compareTo(ann.getName()) == 0) {
									resourceList.remove(annResourceInfo);
									annResourceInfo = annResourceInfo + ann.getProjectInfo() + " ";
									resourceList.add(annResourceInfo);
								}
								else {
									annResourceInfo = ann.getResourceTypeName() + ":";
									annResourceInfo += ann.getName() + ":";
									annResourceInfo += ann.getProjectInfo()+ " ";
									resourceList.add(annResourceInfo);
								}
							}
							else {
								annResourceInfo = ann.getResourceTypeName() + ":";
								annResourceInfo += ann.getName() + ":";
								annResourceInfo += ann.getProjectInfo() + " ";
								resourceList.add(annResourceInfo);
							}
						}
						else {
							annResourceInfo = ann.getResourceTypeName() + ":";
							annResourceInfo += ann.getName() + ":";
							annResourceInfo += ann.getProjectInfo() + " ";
							resourceList.add(annResourceInfo);
						}
						
						lastAnn = ann;
					}
				}
				
				build = new StringBuilder();
				build.append("\"");
				for (String annResInfo : resourceList) {
					build.append(annResInfo);
					build.append(";");
				}
				// Entries are joined with ';' and the trailing one removed; an annotation with no
				// resources gets an empty quoted cell, "\"\"".
				csvWriter.write(new String[] {ezAnnName, ezAnnDescription, ezAnnDate, ezAnnKeywords,  (resourceList.isEmpty() ? build.toString() : build.substring(0, build.length() - 1)).concat("\"") });
			}
		}
	}
	
	/**
	 * Orders resources by type name (case-sensitive), then name and project (both ignoring case),
	 * so the export loop sees the resources of one type and name next to each other.
	 */
	class AnnResComparator implements Comparator<AnnResource> {

		@Override
		public int compare(AnnResource res1, AnnResource res2) {
			if (res1.getResourceTypeName().compareTo(res2.getResourceTypeName()) == 0) {
				if (res1.getName().compareToIgnoreCase(res2.getName()) == 0) {
					return res1.getProjectInfo().compareToIgnoreCase(res2.getProjectInfo());
				}
				else {
					return res1.getName().compareToIgnoreCase(res2.getName());
				}
			}
			else {
				return res1.getResourceTypeName().compareTo(res2.getResourceTypeName());
			}
			
		}
	}
	
	/**
	 * Fills the project list with the projects all selected resources share, for example {P1,P2}
	 * and {P2,P3} give {P2}, sorted ignoring case. If they share none the list stays empty,
	 * nothing is selected and a null context is published.
	 */
	private void selectResource(ISelection resSelection) {
		if (!resSelection.isEmpty()) {
			
			Set<String> projects = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			
			
			Node firstN = (Node)((StructuredSelection)resSelection).getFirstElement();
			for (AnnResource res : firstN.details) {
				projects.add(res.getProjectInfo());
			}

			Iterator iterator = ((StructuredSelection)resSelection).iterator();
			while (iterator.hasNext()) {
				Node n = (Node)iterator.next();
				Set<String> tmp = new HashSet<String>();
				for (AnnResource res : n.details) {
					tmp.add(res.getProjectInfo());
				}
				projects.retainAll(tmp);
			}
			
			
			resPrj.setInput(projects);
			// List.select fires no viewer event, so the context is built by the direct call that
			// follows.
			resPrj.getList().select(0);
			makeContextForAnalyzes();
		}
		else {
			// No resource selected: the list gets a non-Set input and the context is cleared.
			resPrj.setInput(Messages.getString(FindAnnViewer.class, "noResource.entry"));
			cleanContext();
		}
		
	}
	
	private void selectAnnotation(ISelection selection) {
		StructuredSelection sel = (StructuredSelection)selection;
		// A message string or an empty selection gives null, which clears the details and disables
		// edit and remove.
		if (sel.getFirstElement() instanceof EZAnnotation) {
			currentAnn = (EZAnnotation)sel.getFirstElement();
		}
		else {
			currentAnn = null;
		}
		fillAnnDetails(currentAnn);
	}
	
	private void chooseResourceType(Button resTypeButton) {
		// The dialog is given every type choice and the current selection, which is null when no
		// type is chosen.
		ResTypeDialog resTypeDialog = new ResTypeDialog(resTypeButton.getShell(), 
				                                        resTypes, (List<Triplet<Integer, String, String>>)resTypeTxt.getData());
		if (resTypeDialog.open() == Window.OK) {
			fillResourceTypes(resTypeDialog.getResourceType());
		}
		checkSearchBtn();
		
	}
	
	/**
	 * Must run on the display thread. Export is enabled even for a message list, which then
	 * becomes a single CSV row.
	 */
	private void fillResults(Collection<?> anns) {
		resAnnotations.setInput(anns);
		defaultSelectionOnSearch();
		exportButton.setEnabled(true);
		exportButton.setImage(imgRegistry.get(EXPORT_RESULTS_AREA_IMG_KEY));
	}

	@Override
	public String getProjectNames4Audit() {
		// Null until a search whose criteria include projects has run.
		return selectedProject;
	}

	@Override
	public String getOperationName() {
		// The operation is reported as find-annotation, under the same constant for both its name
		// and its code.
		return AnalysisType.FIND_ANNOTATION.toString();
	}

	@Override
	public Integer getOperationCode() {
		return AnalysisType.FIND_ANNOTATION.getOperationCode();
	}
}

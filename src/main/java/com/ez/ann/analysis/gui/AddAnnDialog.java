/*
 * A modal SWT dialog that either creates one annotation for a set of resources or edits an
 * existing annotation; the constructor decides which, by setting resrs or annotation.
 * createContents builds the widgets, then fillUI sets the date and, when editing, loads the
 * annotation's values, and checkCreateAvailability enables Save. The modify listeners and the
 * keyword button run that check again after each change. On OK, createAnnotation copies the fields
 * into a new or the existing EZAnnotation and saves it in a background Job. When setInputs was
 * called first, the job then sends an annotation event that marks those sources true. The two
 * cursors are created on first use and disposed in close.
 */
package com.ez.ann.analysis.gui;

import com.ez.ann.analysis.internal.Activator;
import com.ez.ann.analysis.internal.Messages;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.model.AnnResource;
import com.ez.ann.model.Constants;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.LogUtil;
import com.ez.workspace.state.EZAnnotationEvent;
import com.ez.workspace.state.EventType;
import com.ez.workspace.state.StateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that allows you to add or update an annotation for one or more resources.
 * 
 * 
 */
public class AddAnnDialog extends TrayDialog {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n\u00a9 Copyright Northwind Systems 2003, 2020.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
    
    /** A static instance of the logger that is used to output messages of this class.*/
    private static final Logger L = LoggerFactory.getLogger( AddAnnDialog.class );

    /**
     * Applied as the shell's minimum size in configureShell.
     */
    private static final int DIALOG_MIN_WIDTH = 550;
    private static final int DIALOG_MIN_HEIGHT = 400;
    // arrow cursor shape
    private Cursor cursorArrow = null;
    // wait cursor shape
    private Cursor cursorWait = null;
    //the set of resources
    Set<AnnResource> resrs = null;
    //the set of selected keys
    private Set<EZKeyword> keysList = new HashSet<EZKeyword>();

    /**
     * Its input is the resource set; createAnnotation reads that input back as the resources to
     * save.
     */
    ListViewer resV;
    /**
     * Its input is the keyword collection that is saved, and in update mode it is compared with
     * the annotation's keywords.
     */
    ListViewer keyLst;
    private Text txtName;
    private Text txtText;
    private Text txtDate;
    private Button btnAddAnn;
    /**
     * Shared by the name and text fields, so every keystroke in either one re-runs
     * checkCreateAvailability.
     */
    private ModifyListener modifListener = new ItemModifyListener();
    /**
     * Null in insert mode; when set, it selects update mode for the title, fillUI, the Save check
     * and the insert flag passed to saveAnn.
     */
    private EZAnnotation annotation;

    /**
     * Stays null unless setInputs is called; while it is null, no annotation event is sent after
     * saving.
     */
    private List<EZEntityID> sourcesForAnnEvent;
    
    /**
     * Creates a typical empty dialog
     */
    public AddAnnDialog( Shell parent ) {
        // Sets neither resrs nor annotation, so the dialog runs in insert mode with no resources.
        super( parent );
    }

    /**
     * Creates a dialog for adding an annotation to the given resources
     * @param shell
     * @param resources 
     *            the set of resources
     */
    public AddAnnDialog( Shell shell, Set<AnnResource> resources ) {
        this( shell );
        // Stored before any widget exists; createDialogArea hands it to the resource viewer as
        // input.
        resrs = resources;
    }

    /**
     * Creates a dialog for update the selected annotation.
     * @param shell
     * @param ann the selected annotation
     */
    public AddAnnDialog(Shell shell, EZAnnotation ann) {
        this(shell);
        // In update mode fillUI replaces the resource viewer's input with this annotation's
        // resources.
        annotation = ann;
    }

    /**
     * Create dialog's content
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        // Sets the layout for dialog
        GridLayout lay = new GridLayout( 2, true );
        // Two equal-width columns: the resource group spans both, and the left and right areas
        // share the second row.
        container.setLayout(lay);
        container.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        // Add 1st line
        Group topC = new Group( container, SWT.NONE );
        topC.setText( Messages.getString( AddAnnDialog.class, "resources.label" ) ); //$NON-NLS-1$
        topC.setLayout( new GridLayout());
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = 300;
        gd.heightHint = 100;
        topC.setLayoutData(gd);
        resV = new ListViewer(topC);
        resV.setContentProvider(new EZAnnContentProvider());
        resV.setLabelProvider(new ResourceLabelProvider());
        // resrs is still null in update mode; fillUI sets the real input later.
        resV.setInput(resrs);
        resV.getList().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        // Add 2nd line
        // on the left add annotation info
        Composite leftC = new Composite(container, SWT.NONE);
        gd = new GridData();
        gd.verticalAlignment = GridData.FILL;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        leftC.setLayoutData(gd);
        createLeftArea(leftC);

        //on the right date and keywords
        Composite rightC = new Composite(container, SWT.NONE);
        gd = new GridData();
        gd.verticalAlignment = GridData.FILL;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        rightC.setLayoutData(gd);
        createRightArea(rightC);
        
        return container;
    }
    
    private void createLeftArea(Composite leftC) {
        GridLayout lay = new GridLayout( 2, false );
        leftC.setLayout(lay);

        //name
        Label lbl = new Label( leftC, SWT.NONE );
        lbl.setText( Messages.getString( AddAnnDialog.class, "name.label" ) ); //$NON-NLS-1$
        txtName = new Text( leftC, SWT.BORDER | SWT.SINGLE ); 
        // Name input is capped at 50 characters.
        txtName.setTextLimit(50);
        txtName.addModifyListener(modifListener);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        txtName.setLayoutData(gd);

        //text
        lbl = new Label( leftC, SWT.NONE );
        lbl.setText( Messages.getString( AddAnnDialog.class, "text.label" ) ); //$NON-NLS-1$
        gd = new GridData();
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.TOP;
        lbl.setLayoutData(gd);
        txtText = new Text( leftC, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        // Description input is capped at 500 characters.
        txtText.setTextLimit(500);
        txtText.addModifyListener(modifListener);
        gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        gd.widthHint = 200;
        gd.heightHint = 70;
        txtText.setLayoutData(gd);
    }
    
    private void createRightArea(Composite rightC) {
        GridLayout lay = new GridLayout( 3, false ); 
        rightC.setLayout(lay);

        //date
        Label lbl = new Label( rightC, SWT.NONE );
        lbl.setText( Messages.getString( AddAnnDialog.class, "date.label" ) ); //$NON-NLS-1$
        // Read-only; fillUI fills it, and the Date object kept in its data is what gets saved.
        txtDate = new Text( rightC, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY );
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.horizontalAlignment = GridData.FILL;
        txtDate.setLayoutData( gd );

        //keywords
        Group keyGrp = new Group(rightC, SWT.NONE);
        keyGrp.setText(Messages.getString(AddAnnDialog.class, "keywords.label")); //$NON-NLS-1$
        keyGrp.setLayout(new GridLayout(2, false));
        gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        gd.horizontalSpan = 2;
        gd.widthHint = 230;
        gd.heightHint = 120;
        keyGrp.setLayoutData(gd);
        // In insert mode this viewer has no input until the keyword dialog sets one, so
        // createAnnotation saves an empty list.
        keyLst = new ListViewer(keyGrp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        keyLst.setContentProvider(new EZAnnContentProvider());
        keyLst.setLabelProvider(new KeyLabelProvider());
        gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        gd.widthHint = 130;
        keyLst.getList().setLayoutData( gd );
        Button btnKeys = new Button( keyGrp, SWT.PUSH );
        btnKeys.setText(Messages.getString(AddAnnDialog.class, "manage.button")); //$NON-NLS-1$
        btnKeys.addSelectionListener(new KeywordAdapter());
        gd = new GridData();
        gd.verticalAlignment = SWT.TOP;
        btnKeys.setLayoutData(gd);
    }
    
    @Override
    protected Control createContents( Composite parent ) {
        // fillUI and checkCreateAvailability must run after super.createContents, because that
        // call creates the text fields and btnAddAnn, and both methods use them.
        Control c = super.createContents( parent );

        //end of dialog's create ; now init update :
        //fill field with a default value
        fillUI();
        checkCreateAvailability();

        return c;
    }

    /**
     * Fills in the fields: default date and, in case of update, dialog info
     */
    private void fillUI() {
        // Cleared first so that keys from an earlier fill do not carry over into the keyword
        // dialog's preselection.
        keysList.clear();
        Date time = Calendar.getInstance().getTime();
        // The date is fixed when the dialog opens: the saved date is that moment, not the moment
        // Save is pressed.
        txtDate.setText(Constants.df.format(time));
        txtDate.setData(time);

        if (annotation != null) {
            // setText fires the modify listener, so checkCreateAvailability already runs while the
            // fields are being filled.
            txtName.setText(annotation.getName());
            if (annotation.getDescription() != null) {
                txtText.setText(annotation.getDescription());
            }
            else {
                txtText.setText("");
            }
            resV.setInput(annotation.getResources());
            // The viewer shares the annotation's own keyword collection, so the update check sees
            // no keyword change until the keyword dialog sets a new input.
            keyLst.setInput(annotation.getKeywords());
            if (annotation.getKeywords() != null) {
                // Copied into keysList so the keyword dialog opens with the current keywords
                // already selected.
                keysList.addAll(annotation.getKeywords());
            }
        }
    }
    
    @Override
    protected void createButtonsForButtonBar( Composite parent ) {
        // Save uses the OK id and is the default button, so pressing it reaches okPressed;
        // checkCreateAvailability enables and disables it.
        btnAddAnn = createButton( parent, OK, 
                Messages.getString( AddAnnDialog.class, "save.button" ), true ); //$NON-NLS-1$
        createButton( parent, CANCEL, IDialogConstants.CANCEL_LABEL, false );
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title follows the mode: update when an annotation was given, insert otherwise.
        String title = annotation != null ? Messages.getString(AddAnnDialog.class, "dialog.title.update") : 
                                            Messages.getString(AddAnnDialog.class, "dialog.title.insert");
        newShell.setText(title);
        newShell.setMinimumSize(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
    }
    
    /** Initializes cursor */
    private void initCursors() {
        Display display = Display.getDefault();
        
        // Each cursor is created once and reused across keyword-dialog openings until close
        // disposes it.
        if(cursorWait == null) {
            cursorWait = new Cursor(display, SWT.CURSOR_WAIT);           
        }
        
        if(cursorArrow == null) {
            cursorArrow = new Cursor(display, SWT.CURSOR_ARROW);
        }
    }
    
    @Override
    protected void okPressed() {
        // Widget values must be read before super.okPressed closes the dialog and disposes them;
        // the save itself runs later in a job.
        createAnnotation();
        super.okPressed();
    }

    private void createAnnotation() {
        //created annotation
        long startTime = System.currentTimeMillis();
        L.info("Create/edit annotation start time: {}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        
        // In update mode the existing object is edited in place, so its fields change before the
        // save has even run.
        final EZAnnotation ann = (annotation == null) ? new EZAnnotation() : annotation;
        // An empty name leaves the current name as it is; in insert mode Save cannot be pressed
        // with a blank name anyway.
        if (!txtName.getText().isEmpty()) {
            ann.setName(txtName.getText().trim());
        }
        // An empty description field leaves the old description unchanged rather than clearing it.
        if ((txtText.getText() != null) && !txtText.getText().isEmpty()) {
            ann.setDescription(txtText.getText().trim());
        }
        ann.setDate((Date)txtDate.getData());
        @SuppressWarnings("unchecked")
        Collection<EZKeyword> keys = (Collection<EZKeyword>)keyLst.getInput();
        // Null or empty viewer input is stored as a new empty list, so the annotation's keywords
        // are never left null here.
        if (keys != null && !keys.isEmpty()) {
            ann.setKeywords(keys);
        }
        else {
            ann.setKeywords(new ArrayList<EZKeyword>());
        }
        @SuppressWarnings("unchecked")
        Set<AnnResource> resrs = (Set<AnnResource>)resV.getInput();
        // With no resource input, the resources the annotation already had are kept.
        if (resrs != null) {
            ann.setResources(resrs);
        }
        //save the annotation
        Job j = new Job(Messages.getString(AddAnnDialog.class, "save.annotation")) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                Exception ex = null;
                try {
                    // The second argument is true only in insert mode, when no annotation was
                    // passed to the constructor.
                    EZAnnotationDbManager.getInstance().saveAnn(ann, annotation==null, monitor);

                    /*
                     * send annotation event marking the annotated sources with a true state. 
                     */
                    if (sourcesForAnnEvent != null && !sourcesForAnnEvent.isEmpty()) {
                    	EZAnnotationEvent event = new EZAnnotationEvent();
                        event.setEvType(EventType.EZANNOTATION_EVENT_TYPE);
                    	
                        for (int i=0;i<sourcesForAnnEvent.size();i++) {
	                        event.addInStateMap(sourcesForAnnEvent.get(i), Boolean.TRUE);
                        }
                    	
	                    StateManager.getInstance().notify(event);
                    }
                }
                catch (Exception e) {
                    L.error( "error saving annotation", e );
                    ex = e;
                    LogUtil.displayErrorMessage( e, 
                            Messages.getString( AddAnnDialog.class, "logview.error.detail" ), 
                            Messages.getString( AddAnnDialog.class, "logview.error.title" ), Activator.getDefault() );
                }
                // startTime was taken before the job was scheduled, so the logged duration also
                // includes the time the job waited to run.
                long duration = System.currentTimeMillis()-startTime;
                L.info( "Create/edit annotation duration: {}ms.", duration);
                // Both a cancelled monitor and a failure give CANCEL_STATUS; only a completed save
                // gives OK_STATUS.
                return monitor.isCanceled() || ex != null ? Status.CANCEL_STATUS : Status.OK_STATUS;
            }
        };
        // A user job, so its progress is shown to the user.
        j.setUser(true);
        j.schedule();
    }
    
    @Override
    public boolean close() {
        // Disposes the cursors made by initCursors; setting them to null lets a second close skip
        // the disposal.
        if ( cursorWait != null ) {
            cursorWait.dispose();
            cursorWait = null;
        }
        if ( cursorArrow != null ) {
            cursorArrow.dispose();
            cursorArrow = null;
        }
        return( super.close() );
    }

    /**
     * manage the selections
     */
    class KeywordAdapter extends SelectionAdapter {
        /**
         * Shows the wait cursor while the keyword dialog is open and gives it keysList as the
         * current selection.
         */
        public void widgetSelected(SelectionEvent e) {
            initCursors();
            getShell().setCursor( cursorWait );
            
            final KeywordsManagementDialog addKeys = new KeywordsManagementDialog(getShell());
            addKeys.setKeysJustSelected(keysList);
            
            // Called from the UI thread, so syncExec runs this runnable right away, before the
            // cursor is reset below.
            Display.getDefault().syncExec(new Runnable() {
				
				public void run() {
		            if (addKeys.open() == OK) {
		                // The selection is read before close, and the viewer is updated only when
		                // close succeeds.
		                Set<EZKeyword> list = addKeys.getKeysJustSelected();
		                if (addKeys.close()) {
		                    //update list of keywords
		                    keyLst.setInput(list);
		                }
			            // Keywords count as a change in update mode, so the Save state is checked
			            // again.
			            checkCreateAvailability();
		            }	
				}
				
			});
            // Restores the arrow cursor whether or not the keyword dialog was confirmed.
            getShell().setCursor( cursorArrow );
        }
    }

    /**
     * Sets the Save button from the current field values: a forbidden first character always
     * disables it, otherwise the rules of insert or update mode decide.
     */
    void checkCreateAvailability() {
        boolean available = false;
        String annName = txtName.getText().trim();
        String annText = txtText.getText().trim();
        int resourceCount = resV.getList().getItemCount();
        
        // If either the trimmed name or the trimmed text starts with one of these characters, Save
        // is disabled; for example the name "=total" disables it.
        final List<String> forbiddenFirstCharacter = Arrays.asList("@", "=", "+", "-");
        if((annText != null && !annText.isEmpty() && forbiddenFirstCharacter.contains(annText.substring(0, 1)))
                || (annName != null && !annName.isEmpty() && forbiddenFirstCharacter.contains(annName.substring(0, 1)))) {
            btnAddAnn.setEnabled(available);
            return;
        }
        
        // Insert mode needs a non-blank name and at least one item in the resource list.
        if (annotation == null) {
            //insert
            available = annName != null && !annName.trim().isEmpty() && resourceCount > 0;
        }
        else {
            //update
            available = !annotation.getName().equals(annName);
            if (!available) {
                // A description that was null counts as changed only once non-blank text is
                // entered; for example null plus an empty field stays disabled.
                available = (annotation.getDescription() != null && !annotation.getDescription().equals(annText)) 
                    || (annotation.getDescription() == null && annText != null && !annText.isEmpty());
                if (!available) {
                    // Keywords are compared with equals against the viewer input, so they count as
                    // changed after the keyword dialog sets a collection that is not equal to the
                    // annotation's.
                    available = (annotation.getKeywords() != null && !annotation.getKeywords().equals(keyLst.getInput())) 
                        || (annotation.getKeywords() == null && keyLst.getInput() != null && !((Collection<?>)keyLst.getInput()).isEmpty());
                }
            }
        }
        btnAddAnn.setEnabled(available);
    }

    @Override
    protected boolean isResizable() {
        // Lets the user resize the dialog down to the minimum set in configureShell.
        return true;
    }

    /**
     * View label provider for resources
     */
    class ResourceLabelProvider extends LabelProvider {
        public String getText( Object element ) {
            return( ((AnnResource)element).toString() );
        }
    }
    
    /**
     * Content provider for the list of EZAnnotation resources
     */
    class EZAnnContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
        }

        @SuppressWarnings("rawtypes")
        public Object[] getElements( Object inputElement ) {
            // Every input given to a viewer that uses this provider must be a Collection, or this
            // cast throws.
            Collection v = (Collection)inputElement;
            return ( v.toArray() );
        }
    }

    /** keyword label provider */
    class KeyLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            return( ((EZKeyword)element).getName() );
        }
    }

    /** Enables/disables "Save" button if info for Annotation are valid */
    class ItemModifyListener implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            checkCreateAvailability(); 
        }
    }
    
    /**
     * Must be called before Save is pressed for the annotation event to be sent; it keeps only the
     * entity IDs of the inputs, in order, and a null collection throws here.
     */
    public void setInputs(Collection<EZObjectType> inpts) {
    	sourcesForAnnEvent = new ArrayList<EZEntityID>();
    	
    	for (EZObjectType inpt : inpts) {
    		sourcesForAnnEvent.add(inpt.getEntID());
    	}
    }
}

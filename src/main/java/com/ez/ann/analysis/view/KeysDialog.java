/*
 * Resizable dialog for picking keywords from all keywords stored in the annotation database. When
 * the dialog area is built, the list is filled with every keyword sorted ascending, and the
 * keywords passed to the constructor are preselected. A name-to-keyword map is recorded at the
 * same time, and a clear button deselects everything. On OK the selected names are mapped back to
 * keyword objects, which getKeysSelected returns afterwards. A failed database read is logged and
 * shown to the user, and the list stays empty.
 */
package com.ez.ann.analysis.view;

import com.ez.ann.analysis.internal.Activator;
import com.ez.ann.analysis.internal.Messages;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.model.EZKeyword;
import com.ez.common.ui.swt.DpiScaler;
import com.ez.internal.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeysDialog extends Dialog {

  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\u00a9 Copyright Example Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";
  
    private static final Logger L = LoggerFactory.getLogger(KeysDialog.class);
    
    // maps the keywords and objects
    private Map<String, EZKeyword> avKeywordMap = null;
    /**
     * Multi-selection list whose items are keyword names in sorted order.
     */
    private List avList = null;
    /**
     * Stays null unless OK is pressed, so getKeysSelected returns null after a cancel.
     */
    private ArrayList<EZKeyword> selKeywords = null;
    private String[] keywordsNames = null;
    /**
     * Keywords to preselect; null means none are preselected.
     */
    private Collection<EZKeyword> prevSelected = null;
    
    public KeysDialog(Shell parentShell, Collection<EZKeyword> selected) {
        super(parentShell);
        prevSelected = selected;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString(KeysDialog.class, "shell.name.text"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // Three-column grid with 5-pixel margins; the keyword pane spans all three columns, taking
        // the full width above the clear button.
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 5;
        gridLayout.marginBottom = 5;
        gridLayout.marginLeft = 5;
        gridLayout.marginRight = 5;
        gridLayout.numColumns = 3;
        container.setLayout(gridLayout);
 
        // Bordered pane holding the list; it fills the dialog and grows with it in both
        // directions.
        Composite keywordsComposite = new Composite(container, SWT.BORDER | SWT.SHADOW_ETCHED_IN);
        gridLayout = new GridLayout();
        gridLayout.marginTop = 5;
        gridLayout.marginBottom = 5;
        gridLayout.marginLeft = 5;
        gridLayout.marginRight = 5;
        gridLayout.numColumns = 1;
        keywordsComposite.setLayout(gridLayout);
        GridData gd;
        gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 3;
        keywordsComposite.setLayoutData(gd);
        avList = new List(keywordsComposite, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
        gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        avList.setLayoutData(gd);
        // Must run after avList exists, since it sets the items and the selection on that list.
        fillUI();
        avList.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
        }

            public void widgetDefaultSelected(SelectionEvent e) {
        }
        });
 
        Button btnClean = new Button(container, SWT.PUSH);
        btnClean.setText(Messages.getString(KeysDialog.class, "clear.text"));
        btnClean.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only the widget changes here; the chosen keywords are read from the list when OK
                // is pressed.
                avList.deselectAll();
            }
        });
 
        return container;
    }

    /**
     * fills up the available items widget
     */
    private void fillUI() {
        Set<EZKeyword> allKeySt = null;
        try {
            // Any exception from the database read is logged and reported in an error message, and
            // the list is then left empty.
            allKeySt = EZAnnotationDbManager.getInstance().getAllKeywords(new NullProgressMonitor());
        } catch (Exception ex) {
            L.error("error getting all keywords", ex);
            LogUtil.displayErrorMessage(ex, EZAnnotationDbManager.GET_KEYWORDS_ERROR,
                    Activator.getDefault(), false);
        }
        // No keywords, or a failed read, returns before avKeywordMap is created, so the map stays
        // null.
        if (allKeySt == null || allKeySt.size() <= 0)
            return;

        String[] allKeys = new String[allKeySt.size()];
        //sort ascending
        java.util.List<EZKeyword> tmp = new ArrayList<EZKeyword>(allKeySt);
        // Sorts by EZKeyword's natural ordering; the indices recorded for selection refer to this
        // sorted order.
        Collections.sort(tmp);
        int i = 0;
        // Holds at most one slot per previously selected keyword; s counts the slots actually
        // filled.
        int[] selection = (prevSelected == null) ? new int[0]  : new int[prevSelected.size()];
        int s = 0;
        for (EZKeyword key : tmp) {
            // Relies on EZKeyword equality. Example: sorted names alpha, beta and gamma, with beta
            // and a removed keyword previously selected, give selection [1, 0] with s equal to 1,
            // so only index 1 is selected.
            if (prevSelected != null && prevSelected.contains(key)) {
                selection[s] = i;
                s++;
            }
            if (avKeywordMap == null) {
                avKeywordMap = new HashMap<String, EZKeyword>();
            }
            // i is the item's index in allKeys, the same index recorded above for this keyword.
            allKeys[i++] = key.getName();
            // Names are the map keys, so of several keywords sharing a name only the last is kept;
            // okPressed maps names back through this map.
            avKeywordMap.put(key.getName(), key);
        }

        avList.setItems(allKeys);
        // Only the slots filled above count: a previous keyword that is no longer listed selects nothing.
        avList.setSelection(Arrays.copyOf(selection, s));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // Labels are replaced with localized messages after the buttons are created; OK is the
        // default button.
        Button ok = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        ok.setText(Messages.getString(KeysDialog.class, "ok.text"));
        Button cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        cancel.setText(Messages.getString(KeysDialog.class, "cancel.text"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // An empty list yields no selected names, so the map, which is null in that case, is never
        // read.
        keywordsNames = avList.getSelection();
        if (selKeywords == null) {
            selKeywords = new ArrayList<EZKeyword>();
        }
        for (String key : keywordsNames) {
            EZKeyword ezKey = avKeywordMap.get(key);
            selKeywords.add(ezKey);
        }
 
        // The selection is captured before super.okPressed closes the dialog with the OK return
        // code, while the list widget still exists.
        super.okPressed();
    }

    /**
     * @return the keywords selected when the dialog was confirmed
     */
    public ArrayList<EZKeyword> getKeysSelected() {
        return selKeywords;
    }

    @Override
    protected Point getInitialSize() {
        // An initial size of 300 by 350, scaled by DpiScaler for the display.
        return new Point(DpiScaler.getScaledSize(300), DpiScaler.getScaledSize(350));
    }
    
    /**
     * Return true to indicate that this dialog can be resized
     * 
     * @return true
     */
    protected boolean isResizable() {
        return true;
     }
}

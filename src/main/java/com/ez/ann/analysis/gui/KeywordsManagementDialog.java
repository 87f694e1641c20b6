package com.ez.ann.analysis.gui;

import com.ez.ann.analysis.internal.Activator;
import com.ez.ann.analysis.internal.Messages;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.db.EZDbException;
import com.ez.ann.model.EZKeyword;
import com.ez.internal.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         Dialog for managing the list of available keywords used in annotation.
 * 
 *         Upon OK the added and changed keywords are persisted.
 * 
 */
public class KeywordsManagementDialog extends TrayDialog {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n\u00a9 Copyright IBM Corp. 2003, 2020.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final Logger L = LoggerFactory.getLogger(KeywordsManagementDialog.class);

	// dialog title
	private static final String DEFAULT_TITLE = Messages.getString(KeywordsManagementDialog.class, "title");

	// dialog sizes
	private static final int DIALOG_MIN_HEIGHT = 400;
	private static final int DIALOG_MIN_WIDTH = 500;

	// ok button label
	private static final String OK_LABEL = Messages.getString(KeywordsManagementDialog.class, "lblOK");

	// keyword max length
	private static final int KEYWORD_MAX_LENGTH = 100;

	/**
	 * This map holds only keywords loaded from the database, keyed by their current displayed
	 * name. It stays null if loading failed or returned nothing, which is why every use checks for
	 * null.
	 */
	private Map<String, EZKeyword> avKeywordMap = null;
	private List<String> changedKeys = null;
	/**
	 * The keys are exactly the names shown in selList. The value is null for a name that has not
	 * been persisted yet.
	 */
	private Map<String, EZKeyword> selKeywordMap = new HashMap<String, EZKeyword>();
	private Set<EZKeyword> keysJustSelected = null;
	/**
	 * These are typed names not yet saved. They never overlap with changedKeys.
	 */
	private List<String> newKeys = null;

	private Text keyText;
	private String keyName = null;

	//available keys list
	private org.eclipse.swt.widgets.List avList;

	//selected keys list
	private org.eclipse.swt.widgets.List selList;

	// buttons
	private Button addKey;
	private Button changeKey;
	private Button removeKey;
	private Button select;
	private Button addButton;
	private Button remButton;
	private Button cancelButton;

	/**
	 * contructor
	 * 
	 * @param shell
	 *            parent
	 */
	public KeywordsManagementDialog(Shell shell) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Setter for the list with keys just selected in the table for the
	 * corresponding request. The keys from here will be marked in the left list
	 * of keys.
	 * 
	 * @param listFromParentDialog
	 *            -- may contain keys or may be <code>null</code> if no key was
	 *            selected for that comment.
	 */
	public void setKeysJustSelected(Set<EZKeyword> listFromParentDialog) {
		keysJustSelected = listFromParentDialog;
	}

	/**
	 * Getter for the list with remaining selected keys after the removal action
	 * in this dialog (if any was performed).
	 * 
	 * 
	 * @return set with keys.
	 */
	public Set<EZKeyword> getKeysJustSelected() {
		return keysJustSelected;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(DEFAULT_TITLE);
		newShell.setSize(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);

		//Set the shell's location
		Rectangle rect = newShell.getParent().getBounds();
		// The dialog sits a quarter of the parent's width and a sixth of its height from the
		// parent's corner. For example, a parent at (0,0) sized 1200x900 puts it at (300,150).
		newShell.setLocation(rect.x + rect.width / 4, rect.y + rect.height / 6);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The order of the three create calls matters. fillUI fills avList inside
		// createAvailableKeyGroup, and createSelectedKeyGroup then removes the preselected names
		// from avList and uses addButton. Both lists and the buttons must exist first.
		Composite area = (Composite) super.createDialogArea(parent);

		// Set size data for the dialog area.     
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		area.setLayoutData(data);
		GridLayout gl = (GridLayout) area.getLayout();
		// The child spans must add up to 6 (3 + 1 + 2). Otherwise the groups wrap onto a new row.
		gl.numColumns = 6; //available keys - 3 parts; select buttons - 1 part; selected keys - 2 parts;
		gl.makeColumnsEqualWidth = true;
		area.setLayout(gl);

		//create the available keywords area
		createAvailableKeyGroup(area);

		//create buttons group
		createButtonsGroup(area);

		//create the selected keywords area
		createSelectedKeyGroup(area);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create OK button for this dialog
		select = createButton(parent, IDialogConstants.OK_ID, OK_LABEL, true);
		select.setEnabled(true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * create the available keywords area.
	 * 
	 */
	private void createAvailableKeyGroup(Composite parent) {
		Group availableGroup = new Group(parent, SWT.NONE);
		availableGroup.setText(Messages.getString(KeywordsManagementDialog.class, "lblKeysGroup"));

		//- set size data -
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 3;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		availableGroup.setLayoutData(data);

		GridLayout gl = new GridLayout();
		gl.numColumns = 3;
		gl.makeColumnsEqualWidth = true;
		availableGroup.setLayout(gl);

		final Composite keyButtonsComposite = new Composite(availableGroup, SWT.NONE);
		//Set the size data of the composite area.
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		keyButtonsComposite.setLayoutData(data);

		gl = new GridLayout();
		keyButtonsComposite.setLayout(gl);

		//Add keyword button
		addKey = new Button(keyButtonsComposite, SWT.PUSH);
		addKey.setText(Messages.getString(KeywordsManagementDialog.class, "btnAdd"));
		data = new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		addKey.setLayoutData(data);
		addKey.setEnabled(false);
		addKey.addSelectionListener(new AddKeyListener());

		//Change key button
		changeKey = new Button(keyButtonsComposite, SWT.PUSH);
		changeKey.setText(Messages.getString(KeywordsManagementDialog.class, "btnChange"));
		data = new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = SWT.TOP;
		data.grabExcessHorizontalSpace = true;
		changeKey.setLayoutData(data);
		changeKey.setEnabled(false);
		changeKey.addSelectionListener(new ChangeKeyListener());

		//Remove key button
		removeKey = new Button(keyButtonsComposite, SWT.PUSH);
		removeKey.setText(Messages.getString(KeywordsManagementDialog.class, "btnRemove"));
		data = new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		removeKey.setLayoutData(data);
		removeKey.setEnabled(false);
		removeKey.addSelectionListener(new DeleteKeyListener());

		//Composite for the available keys text and list
		final Composite keysComposite = new Composite(availableGroup, SWT.NONE);
		//------- Set the size data of the composite area.
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		keysComposite.setLayoutData(data);
		gl = new GridLayout();
		keysComposite.setLayout(gl);

		//Available keys text
		keyText = new Text(keysComposite, SWT.SINGLE | SWT.BORDER);
		//set the text limit
		keyText.setTextLimit(KEYWORD_MAX_LENGTH);

		data = new GridData();
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		keyText.setLayoutData(data);
		keyText.addModifyListener(new NewKeyListener());

		//available keys list
		avList = new org.eclipse.swt.widgets.List(keysComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		data = new GridData();
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		avList.setLayoutData(data);
		avList.addSelectionListener(new AvailableKeySelectionListener());

		//fill available keys list in the UI
		//with the keys from the database.
		fillUI();

	}

	/**
	 * fill available keys list in the UI with the keys from the database.
	 * 
	 */
	private void fillUI() {
		Set<EZKeyword> allKeySt = null;
		try {
			allKeySt = EZAnnotationDbManager.getInstance().getAllKeywords(new NullProgressMonitor());
		} catch (Exception ex) {
			L.error("error getting all keywords", ex);
			LogUtil.displayErrorMessage(ex, EZAnnotationDbManager.GET_KEYWORDS_ERROR, Activator.getDefault(), false);
		}

		// If loading fails, avList stays empty and avKeywordMap stays null. Deletes and renames
		// then affect only the UI and the pending lists.
		if (allKeySt != null && allKeySt.size() > 0) {
			String[] allKeys = new String[allKeySt.size()];

			int i = 0;
			/*
			 * sort the keywords
			 */
			List<EZKeyword> tmp = new ArrayList<EZKeyword>(allKeySt);
			// Only the initial load is sorted. Names added, renamed or moved back later are
			// appended at the end of avList.
			Collections.sort(tmp);

			for (EZKeyword key : tmp) {

				if (avKeywordMap == null)
					avKeywordMap = new HashMap<String, EZKeyword>();
				allKeys[i++] = key.getName();
				avKeywordMap.put(key.getName(), key);
			}
			avList.setItems(allKeys);
		}
	}

	/**
	 * create the buttons group.
	 * 
	 */
	private void createButtonsGroup(Composite parent) {

		// buttons  composite
		Composite buttonsGroup = new Composite(parent, SWT.NONE);

		// composite data   
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		buttonsGroup.setLayoutData(data);
		GridLayout gl = new GridLayout();
		gl.marginTop = 100;
		buttonsGroup.setLayout(gl);

		// forward button
		addButton = new Button(buttonsGroup, SWT.PUSH);
		addButton.setText(Messages.getString(KeywordsManagementDialog.class, "btnFw"));

		addButton.setEnabled(false);

		data = new GridData();
		data.horizontalSpan = 1;
		data.verticalAlignment = SWT.CENTER;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		addButton.setLayoutData(data);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selIdx = avList.getSelectionIndex();
				if (selIdx == -1) {
					return;
				}
				String selStr = avList.getItem(selIdx);
				avList.remove(selIdx);
				addButton.setEnabled(false);
				selList.add(selStr);
				// A name missing from avKeywordMap was added in this dialog and is not saved yet.
				// It gets a null value that okPressed later fills.
				if (avKeywordMap != null && avKeywordMap.containsKey(selStr)) {
					selKeywordMap.put(selStr, avKeywordMap.get(selStr));
				} else {
					selKeywordMap.put(selStr, null);
				}
				removeKey.setEnabled(false);
				changeKey.setEnabled(false);

				//check if the keyword is not a duplicate
				boolean enableAdd = noDuplicateKey();
				addKey.setEnabled(enableAdd);

				selList.select(selList.indexOf(selStr));
				remButton.setEnabled(true);
			}
		});

		// back button
		remButton = new Button(buttonsGroup, SWT.PUSH);
		remButton.setText(Messages.getString(KeywordsManagementDialog.class, "btnBack"));
		remButton.setLayoutData(data);
		remButton.setEnabled(false);
		remButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selIdx = selList.getSelectionIndex();
				if (selIdx == -1) {
					return;
				}
				String selStr = selList.getItem(selIdx);
				selList.remove(selIdx);
				remButton.setEnabled(false);
				// Moving a key back drops its association. okPressed rebuilds keysJustSelected
				// only from selKeywordMap.
				selKeywordMap.remove(selStr);
				avList.add(selStr);
				removeKey.setEnabled(true);
				changeKey.setEnabled(false);
				addKey.setEnabled(false);
				avList.select(avList.indexOf(selStr));
				addButton.setEnabled(true);
			}
		});
	}

	/**
	 * create the selected keywords area.
	 * 
	 */
	private void createSelectedKeyGroup(Composite parent) {
		Group selectedGroup = new Group(parent, SWT.NONE);
		selectedGroup.setText(Messages.getString(KeywordsManagementDialog.class, "lblSelKeysGroup"));

		//--- Set size data
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		selectedGroup.setLayoutData(data);
		GridLayout gl = new GridLayout();
		gl.marginTop = 10;
		selectedGroup.setLayout(gl);

		//----- Keywords selected list 
		selList = new org.eclipse.swt.widgets.List(selectedGroup, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		selList.setLayoutData(data);

		/*
		 * if keyword(s) were selected before opening this dialog, than copy the
		 * keys from the just selected set into the selList.
		 */
		if (keysJustSelected != null && keysJustSelected.size() > 0) {
			Object[] keys = keysJustSelected.toArray();
			String[] itms = new String[keysJustSelected.size()];

			for (int j = 0; j < keys.length; j++) {
				itms[j] = ((EZKeyword) keys[j]).getName();
				selKeywordMap.put(itms[j], (EZKeyword) keys[j]);
				// Each preselected keyword is shown in only one of the two lists.
				if (avList.indexOf(itms[j]) != -1) {
					avList.remove(itms[j]);
				}
			}
			// The order of selList follows the set's iteration order and is not sorted.
			selList.setItems(itms);
			if (avList.getItemCount() == 0) {
				addButton.setEnabled(false);
			}
		}
		selList.addSelectionListener(new SelectedKeySelectionListener());
	}

	/**
	 * action executed for Ok.
	 */
	@Override
	protected void okPressed() {
		//add/edit keywords if any are modified
		Set<EZKeyword> keysSet = null;

		//changed keywords
		if (changedKeys != null && changedKeys.size() > 0) {
			EZKeyword keyword = null;
			for (String name : changedKeys) {
				if (avKeywordMap != null && avKeywordMap.containsKey(name)) {
					keyword = avKeywordMap.get(name);
					// ChangeKeyListener re-keyed avKeywordMap under the new name, so this entry is
					// the persisted keyword with its old name. setName applies the rename before
					// saving.
					keyword.setName(name);
				} else {
					// Not in avKeywordMap means the renamed keyword was never persisted, for
					// example a just-added key that was renamed. It is saved as a new keyword.
					keyword = new EZKeyword(name);
				}
				if (keysSet == null)
					keysSet = new HashSet<EZKeyword>();
				keysSet.add(keyword);

				if (selKeywordMap.containsKey(name)) {
					selKeywordMap.put(name, keyword);
				}
			}
		}

		//new keywords
		if (newKeys != null && newKeys.size() > 0) {
			for (String keyName : newKeys) {
				EZKeyword key = new EZKeyword(keyName);
				if (keysSet == null) {
					keysSet = new HashSet<EZKeyword>();
				}
				keysSet.add(key);
			}
		}

		try {
			//save changes to database
			if (keysSet != null && keysSet.size() > 0) {
				EZAnnotationDbManager.getInstance().saveKeywords(keysSet, new NullProgressMonitor());
			}

			//set associated keywords for the selected comment/issue request
			if (keysJustSelected == null) {
				keysJustSelected = new HashSet<EZKeyword>();
			}
			keysJustSelected.clear();
			if (selKeywordMap.size() > 0) {
				if (keysSet != null && keysSet.size() > 0) {
					for (EZKeyword k : keysSet) {
						// This replaces the selected entries with the instances just saved. Names
						// added in this dialog were stored with a null value and get their keyword
						// object here.
						if (selKeywordMap.containsKey(k.getName())) {
							selKeywordMap.put(k.getName(), k);
						}
					}
					keysSet.clear();
				}
				Set<String> nameSet = selKeywordMap.keySet();
				String[] items = new String[nameSet.size()];
				items = nameSet.toArray(items);
				for (int i = 0; i < nameSet.size(); i++) {
					keysJustSelected.add(selKeywordMap.get(items[i]));
				}
			}
		} catch (Exception dbe) {
			L.error("error saving keywords", dbe);
			LogUtil.displayErrorMessage(dbe, EZAnnotationDbManager.SAVE_KEYWORDS_ERROR, Activator.getDefault(), false);
		}

		// The dialog closes with OK even after a save error, which has already been logged and
		// shown.
		super.okPressed();
	}

	/**
	 * Listener for the Add Keyword button.
	 */
	private class AddKeyListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			//add the key from the text into the list
			avList.add(keyName);
			// Add is enabled only for a unique, non-empty name, so it is added once. After this,
			// noDuplicateKey keeps Add disabled for the same text.
			int idx = avList.indexOf(keyName);
			if (idx != -1) {
				avList.setSelection(idx);
			}

			//enable add button for keywords.
			addButton.setEnabled(true);

			// Remember the newly entered keywords.
			if (newKeys == null)
				newKeys = new ArrayList<String>();
			newKeys.add(keyName);

			addKey.setEnabled(false);
			changeKey.setEnabled(false);
			removeKey.setEnabled(true);
		}
	}

	/**
	 * Listener for the Change key button.
	 */
	private class ChangeKeyListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String selStr;
			// This path runs only when Change was enabled by NewKeyListener, which requires a
			// unique name and a selection in avList.
			if (!keyName.equals("") && noDuplicateKey()) {
				int idx = avList.getSelectionIndex();
				selStr = null;
				// With no selection, selStr stays null. The name is then added like a new key, but
				// only changedKeys records it.
				if (idx != -1) {
					selStr = avList.getItem(idx);
					avList.remove(selStr);
					if (avList.getItemCount() == 0) {
						addButton.setEnabled(false);
					}
				}
				avList.add(keyName);
				avList.setSelection(avList.indexOf(keyName));
				addButton.setEnabled(true);

				//keyName is the changed keyName
				if (avKeywordMap != null && avKeywordMap.containsKey(selStr)) {
					avKeywordMap.put(keyName, avKeywordMap.get(selStr));
					avKeywordMap.remove(selStr);
				}

				//Remember the fact the key was changed
				if (changedKeys == null) {
					changedKeys = new ArrayList<String>();
				}
				// A renamed unsaved key leaves newKeys and is tracked only in changedKeys under
				// its new name. This keeps the two lists disjoint, so okPressed does not save it
				// twice.
				if (isStringInList(selStr, newKeys)) {
					newKeys.remove(selStr);
				}
				// Successive renames collapse to the latest name. For example, a to b to c leaves
				// only "c" in changedKeys.
				if (isStringInList(selStr, changedKeys)) {
					changedKeys.remove(selStr);
				}
				changedKeys.add(keyName);

				//reset the text field for key name &
				//buttons.
				keyText.setText("");
			}
			changeKey.setEnabled(false);
			removeKey.setEnabled(true);

		}
	}

	/**
	 * check if a string is in list
	 */
	private boolean isStringInList(String str, List<String> list) {
		boolean result = false;
		if (list != null) {
			for (String s : list) {
				// The match is case-sensitive, unlike noDuplicateKey. A null str never matches,
				// and elements are assumed non-null.
				if (s.equals(str)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Listener for the Delete key button.
	 */
	private class DeleteKeyListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			int idx = avList.getSelectionIndex();

			// delete from the available list only if there is a selection
			if (idx != -1) {

				// get the selection text
				String txt = avList.getItem(idx);

				try {
					// delete from database only if was persisted
					if (avKeywordMap != null) {
						EZKeyword keyword = avKeywordMap.get(txt);
						if (keyword != null) {
							// delete from database
							EZAnnotationDbManager.getInstance().deleteKeyword(keyword, new NullProgressMonitor());
							avKeywordMap.remove(txt);
						}
					}

					if (isStringInList(txt, newKeys)) {
						newKeys.remove(txt);
					}
					if (isStringInList(txt, changedKeys)) {
						changedKeys.remove(txt);
					}
					// remove the keyword from the UI
					avList.remove(idx);

					// if no keys are left disable the forward arrow button.
					if (avList.getItemCount() == 0) {
						addButton.setEnabled(false);
					}

					// remove the keyword from the keysJustSelected set
					if (keysJustSelected != null) {
						EZKeyword annKey = null;
						for (EZKeyword k : keysJustSelected) {
							annKey = k;
							if (annKey.getName().equals(txt)) {
								// The caller's keysJustSelected set has just lost a keyword.
								// Cancel is disabled so the dialog can only close through
								// okPressed, which rebuilds that set.
								cancelButton.setEnabled(false);
								break;
							} else {
								annKey = null;
							}
						}
						if (annKey != null)
							keysJustSelected.remove(annKey);
					}

					// disable change/delete/add buttons until
					// new user action.
					removeKey.setEnabled(false);
					changeKey.setEnabled(false);
					addButton.setEnabled(false);

					//  clear the text field
					keyText.setText("");

				} //end try
				catch (EZDbException ex) {
					// The keyword is still referenced by annotations. The item stays in the list,
					// and the user gets a warning naming the keyword.
					if (ex.getType() == EZDbException.KEYWORD_HAS_ANNOTATIONS) {
						L.info("keyword cannot be deleted while is associated with annotations", ex);
						MessageBox dialog = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
						dialog.setText(Messages.getString(KeywordsManagementDialog.class, "keysBoxTitle"));
						String msg = Messages.getString(KeywordsManagementDialog.class, "keysBoxTxt", new String[] { txt });
						dialog.setMessage(msg);
						dialog.open();
					} else {
						L.error("error while deleting keyword", ex);
						LogUtil.displayErrorMessage(ex, EZAnnotationDbManager.DELETE_KEYWORD_ERROR, Activator.getDefault(), false);
					}
				} catch (SQLException e1) {
					L.error("error while deleting keyword", e1);
					LogUtil.displayErrorMessage(e1, EZAnnotationDbManager.DELETE_KEYWORD_ERROR, Activator.getDefault(), false);
				}

			} // end if (idx != -1)
		}
	}

	private class NewKeyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			boolean shouldEnableAdd = false;
			// keyName always holds the trimmed text. Every setText call, including setText(""),
			// passes through here and recomputes the button states.
			keyName = keyText.getText().trim();

			if (noDuplicateKey())
				shouldEnableAdd = true;

			addKey.setEnabled(shouldEnableAdd);
			// Change also needs a selection in avList, since it renames the selected entry.
			changeKey.setEnabled(shouldEnableAdd && (avList.getSelectionCount() > 0));
		}
	}

	private class AvailableKeySelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			String[] str = ((org.eclipse.swt.widgets.List) e.widget).getSelection();
			if (str.length > 0) {
				removeKey.setEnabled(true);
				addButton.setEnabled(true);
				// Setting the text fires NewKeyListener. The name is already in avList, so
				// noDuplicateKey returns false and Add/Change stay disabled until the user edits
				// the text into a new, unique name.
				keyText.setText(str[0]);
			}
		}
	}

	private class SelectedKeySelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			String[] str = ((org.eclipse.swt.widgets.List) e.widget).getSelection();
			if (str.length > 0) {
				remButton.setEnabled(true);
			}
		}
	}

	private boolean noDuplicateKey() {
		boolean noDuplicate = false;

		// Names starting with '@', '=', '+' or '-' are rejected. keyName is already trimmed, so
		// leading blanks cannot get round this check.
		List<String> forbiddenFirstCharacter = Arrays.asList("@", "=", "+", "-");
		if (keyName != null && !keyName.isEmpty() && forbiddenFirstCharacter.contains(keyName.substring(0, 1))) {
			return false;
		}

		// A null or empty name returns false, which keeps Add and Change disabled.
		if (!"".equals(keyName) && keyName != null) {
			// verify that the new key is not already in
			// available or selected key lists of keywords.

			// Search in available keys
			noDuplicate = true;
			String[] items = avList.getItems();
			for (int i = 0; i < items.length; i++) {
				// The comparison ignores case, so "Foo" counts as a duplicate of "foo". Both lists
				// are searched, which means moving a key between them never changes the result.
				if (keyName.equalsIgnoreCase(items[i])) {
					noDuplicate = false;
					break;
				}
			}

			// Search in the selected key list, only if was not found
			// in the available keys list
			if (noDuplicate == true) {
				items = selList.getItems();
				for (int i = 0; i < items.length; i++) {
					if (keyName.equalsIgnoreCase(items[i])) {
						noDuplicate = false;
						break;
					}
				}
			}
		}

		return noDuplicate;
	}

}

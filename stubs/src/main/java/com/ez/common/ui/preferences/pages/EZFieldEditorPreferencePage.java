/* Stand-in for the host workbench's base of preference pages kept in a persistent store. */
package com.ez.common.ui.preferences.pages;

import java.io.IOException;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EZFieldEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    private static final Logger L = LoggerFactory.getLogger(EZFieldEditorPreferencePage.class);

    /** The store the page's values are saved to when OK or Apply is pressed. */
    protected IPersistentPreferenceStore globalStore;

    protected EZFieldEditorPreferencePage(int style) {
        super(style);
    }

    protected abstract void createMainFieldEditors(Composite parent);

    /** The id of the page holding the global settings of this page, or null when there is none. */
    protected abstract String getGlobalPageID();

    @Override
    protected void createFieldEditors() {
        createMainFieldEditors(getFieldEditorParent());
    }

    @Override
    public boolean performOk() {
        boolean ok = super.performOk();
        if (ok && globalStore != null && globalStore.needsSaving()) {
            try {
                globalStore.save();
            } catch (IOException e) {
                L.error("cannot save preferences", e);
                return false;
            }
        }
        return ok;
    }
}

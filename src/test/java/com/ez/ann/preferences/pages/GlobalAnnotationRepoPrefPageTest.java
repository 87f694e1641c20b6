/*
 * Builds the annotation repository preference page in a fresh shell, fills its text fields by
 * position and applies it with performOk. The tests then read the store node "server" of
 * "general.networking.annotations" and create a keyword, checking that the settings were saved and
 * that the manager still works after the change. The second test shows the Storage group field
 * appears only when the stored server type is Db2Z, which needs the page built again after saving
 * the store.
 */
package com.ez.ann.preferences.pages;

import static com.ez.ann.Robot.button;
import static com.ez.ann.Robot.click;
import static com.ez.ann.Robot.display;
import static com.ez.ann.Robot.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ann.Fixtures;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.ezsource.connection.ServerType;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The repository connection settings of Window > Preferences, as the repository manager uses them. */
class GlobalAnnotationRepoPrefPageTest {
    private Shell shell;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.newRepository();
        shell = new Shell(display());
    }

    @AfterEach
    void tearDown() {
        shell.dispose();
    }

    /**
     * Earlier controls are disposed first so a rebuilt page is the only content of the shell;
     * otherwise the position-based lookups would also see the old page's fields.
     */
    private GlobalAnnotationRepoPrefPage page() {
        for (var c : shell.getChildren()) {
            c.dispose();
        }
        GlobalAnnotationRepoPrefPage page = new GlobalAnnotationRepoPrefPage();
        page.createControl(shell);
        return page;
    }

    @Test
    void theManagerConnectsWithTheStoredSettings() throws Exception {
        GlobalAnnotationRepoPrefPage page = page();
        // Db2 is selected before the fields are filled.
        click(button(shell, "Db2"));
        // Fields are found by position, so adding or reordering fields on the page shifts these
        // indexes; index 2 is not set.
        List<Text> texts = find(shell, Text.class);
        texts.get(0).setText("localhost");
        texts.get(1).setText("50000");
        texts.get(3).setText("db2inst1");
        texts.get(4).setText("ANNREPO");
        texts.get(5).setText("");
        assertTrue(page.performOk());

        assertEquals(ServerType.Db2.getName(), new PersistentPreferencesStoreAdapter("general.networking.annotations", "server")
                .getString("annotations.servertype"));
        // The assertion takes the first keyword, so it relies on the repository holding no other
        // keyword.
        Fixtures.keyword("on db2");
        assertEquals("on db2", EZAnnotationDbManager.getInstance().getAllKeywords(null).iterator().next().getName());
    }

    @Test
    void theStorageGroupIsEditedForDb2ForZOsOnly() throws Exception {
        page();
        assertFalse(labels().contains("Storage group:"));
        // The server type is saved before the page is built again, and the label appears only in
        // that rebuilt page.
        PersistentPreferencesStoreAdapter store = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server");
        store.setValue("annotations.servertype", ServerType.Db2Z.getName());
        store.save();
        GlobalAnnotationRepoPrefPage page = page();
        assertTrue(labels().contains("Storage group:"));
        // With the storage group row present, index 3 is its field, whereas in the Db2 test it
        // held another value.
        find(shell, Text.class).get(3).setText("SGANN");
        page.performOk();
        assertEquals("SGANN", new PersistentPreferencesStoreAdapter("general.networking.annotations", "server")
                .getString("annotations.storagegroup"));
    }

    private Set<String> labels() {
        Set<String> labels = new java.util.HashSet<>();
        find(shell, Label.class).forEach(l -> labels.add(l.getText()));
        return labels;
    }
}

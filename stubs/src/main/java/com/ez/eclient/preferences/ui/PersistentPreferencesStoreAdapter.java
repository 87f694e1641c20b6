/*
 * Stand-in for the host workbench's persistent preference store: a JFace preference store kept in
 * the file <ez.data.dir>/preferences/<qualifier>/<node>.prefs (ez.data.dir defaults to ~/.ez).
 */
package com.ez.eclient.preferences.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.preference.PreferenceStore;

public class PersistentPreferencesStoreAdapter extends PreferenceStore {
    private final Path file;

    public PersistentPreferencesStoreAdapter(String qualifier, String node) {
        this(Paths.get(System.getProperty("ez.data.dir", System.getProperty("user.home") + "/.ez"), "preferences",
                qualifier, node + ".prefs"));
    }

    private PersistentPreferencesStoreAdapter(Path file) {
        super(file.toString());
        this.file = file;
        if (Files.exists(file)) {
            try {
                load();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    @Override
    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        super.save();
    }
}

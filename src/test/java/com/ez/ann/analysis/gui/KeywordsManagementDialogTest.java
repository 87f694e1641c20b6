/*
 * Drives the keyword dialog on its own. Each test gets a new repository holding the keywords
 * batch, legacy and payroll, with legacy used by an annotation on NIGHTLY. The dialog is given a
 * set of already chosen keywords and opened on the UI thread through Robot.drive, and the script
 * edits its two lists. After OK, the test reads the choice back from the same set or from
 * getKeysJustSelected and checks the stored keywords. Deleting a keyword in use must raise a
 * message box and leave the keyword in place.
 */
package com.ez.ann.analysis.gui;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.keyword;
import static com.ez.ann.Robot.answerTheMessageBox;
import static com.ez.ann.Robot.button;
import static com.ez.ann.Robot.click;
import static com.ez.ann.Robot.clickLater;
import static com.ez.ann.Robot.display;
import static com.ez.ann.Robot.drive;
import static com.ez.ann.Robot.find;
import static com.ez.ann.Robot.select;
import static com.ez.ann.Robot.ui;
import static com.ez.ann.Robot.waitShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ann.Fixtures;
import com.ez.ann.db.EZAnnotationDbManager;
import com.ez.ann.model.EZKeyword;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Managing the keywords from the annotation dialog: add, rename, delete and choose. */
class KeywordsManagementDialogTest {
    private EZKeyword batch;
    private EZKeyword legacy;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.newRepository();
        batch = keyword("batch");
        legacy = keyword("legacy");
        keyword("payroll");
        // The annotation makes legacy a keyword in use, which the dialog must refuse to delete.
        Fixtures.annotation("Old", null, new Date(), Set.of(legacy), job(BANKING, "NIGHTLY", 201));
    }

    private static Set<String> names(Set<EZKeyword> keywords) {
        // A TreeSet sorts the names, so the comparisons ignore set order and keyword identity.
        Set<String> names = new TreeSet<>();
        keywords.forEach(k -> names.add(k.getName()));
        return names;
    }

    @Test
    void addsRenamesDeletesUnusedKeywordsAndHandsTheChoiceBack() throws Exception {
        // A mutable copy: after OK the test reads the final choice from this same set.
        Set<EZKeyword> chosen = new HashSet<>(Set.of(batch));
        KeywordsManagementDialog dialog = new KeywordsManagementDialog(new Shell(display()));
        dialog.setKeysJustSelected(chosen);
        drive(dialog::open, () -> {
            Shell shell = waitShell("Manage Keywords");
            ui(() -> {
                Text name = find(shell, Text.class).get(0);
                org.eclipse.swt.widgets.List available = find(shell, org.eclipse.swt.widgets.List.class).get(0);
                org.eclipse.swt.widgets.List selected = find(shell, org.eclipse.swt.widgets.List.class).get(1);
                Button add = button(shell, "Add");
                // batch is already chosen, so only the other two are available.
                assertEquals(List.of("legacy", "payroll"), List.of(available.getItems()));
                assertEquals(List.of("batch"), List.of(selected.getItems()));

                // Two differ from existing keywords only in case, one starts with '=' and one is
                // empty; each must keep Add disabled.
                for (String refused : new String[] { "Batch", "PAYROLL", "=total", "" }) {
                    name.setText(refused);
                    assertFalse(add.isEnabled(), refused);
                }
                name.setText("audit");
                click(add);

                // Rename takes the selected keyword and the name in the text field: payroll
                // becomes salary.
                select(available, "payroll");
                name.setText("salary");
                click(button(shell, "Rename"));

                // audit goes to the chosen list and batch comes back, so batch is unused and may
                // be deleted.
                select(available, "audit");
                click(button(shell, ">>"));
                select(selected, "batch");
                click(button(shell, "<<"));
                select(available, "batch");
                click(button(shell, "Delete"));
                assertEquals(List.of("legacy", "salary"), List.of(available.getItems()));
                click(button(shell, "OK"));
            });
        });
        // Only audit is chosen, and it has a database id, so it was stored before being handed
        // back.
        assertEquals(Set.of("audit"), names(chosen));
        assertTrue(chosen.iterator().next().getDbId() != null);
        // batch is gone and payroll renamed; legacy stays.
        assertEquals(Set.of("audit", "legacy", "salary"), names(EZAnnotationDbManager.getInstance().getAllKeywords(null)));
    }

    @Test
    void handsTheChoiceBackWhenNoneWasGiven() throws Exception {
        KeywordsManagementDialog dialog = new KeywordsManagementDialog(new Shell(display()));
        // With no set given, the choice can only be read back through the getter.
        dialog.setKeysJustSelected(null);
        drive(dialog::open, () -> {
            Shell shell = waitShell("Manage Keywords");
            ui(() -> {
                select(find(shell, org.eclipse.swt.widgets.List.class).get(0), "payroll");
                click(button(shell, ">>"));
                click(button(shell, "OK"));
            });
        });
        assertEquals(Set.of("payroll"), names(dialog.getKeysJustSelected()));
    }

    @Test
    void refusesToDeleteAKeywordThatAnAnnotationUses() throws Exception {
        KeywordsManagementDialog dialog = new KeywordsManagementDialog(new Shell(display()));
        dialog.setKeysJustSelected(new HashSet<>());
        drive(dialog::open, () -> {
            Shell shell = waitShell("Manage Keywords");
            ui(() -> {
                select(find(shell, org.eclipse.swt.widgets.List.class).get(0), "legacy");
                // Delete opens a message box whose loop would keep a direct click's syncExec from
                // returning.
                clickLater(button(shell, "Delete"));
            });
            answerTheMessageBox();
            ui(() -> {
                // legacy is still listed after the refusal.
                assertEquals(List.of("batch", "legacy", "payroll"), List.of(find(shell, org.eclipse.swt.widgets.List.class).get(0).getItems()));
                click(button(shell, "Cancel"));
            });
        });
        // Cancel left the stored keywords as setUp made them.
        assertEquals(Set.of("batch", "legacy", "payroll"), names(EZAnnotationDbManager.getInstance().getAllKeywords(null)));
    }
}

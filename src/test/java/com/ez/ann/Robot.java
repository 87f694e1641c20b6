package com.ez.ann;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives SWT dialogs the way a user does: a script on a second thread acts on the widgets while the
 * UI thread runs the code that opens the dialogs.
 */
public final class Robot {
    public interface Script {
        void run() throws Exception;
    }

    private Robot() {
    }

    public static Display display() {
        return Display.getDefault();
    }

    /** Runs uiCode on the UI thread while the script runs; fails with the script's failure. */
    public static void drive(Runnable uiCode, Script script) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread robot = new Thread(() -> {
            try {
                script.run();
            } catch (Throwable e) {
                failure.set(e);
                ui(() -> {
                    for (Shell s : display().getShells()) {
                        s.close();
                    }
                });
            }
        });
        robot.start();
        uiCode.run();
        while (robot.isAlive()) {
            spin();
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    public static <T> T ui(Callable<T> code) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        display().syncExec(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    public static void ui(Runnable code) {
        display().syncExec(code);
    }

    /** Waits until a shell with the title is open. */
    public static Shell waitShell(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shell shell = ui(() -> {
                for (Shell s : display().getShells()) {
                    if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                        return s;
                    }
                }
                return null;
            });
            if (shell != null) {
                return shell;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no shell " + title);
    }

    /** The widgets of the type under the root, in creation order. */
    public static <W extends Widget> List<W> find(Composite root, Class<W> type) {
        List<W> found = new ArrayList<>();
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(find((Composite) c, type));
            }
        }
        return found;
    }

    public static Button button(Composite root, String text) {
        for (Button b : find(root, Button.class)) {
            if (text.equals(b.getText().replace("&", "")) || text.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks the button as a user does; a check box or toggle changes its state first, a radio button is chosen. */
    public static void click(Button button) {
        if ((button.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
            button.setSelection(!button.getSelection());
        }
        if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Button b : find(button.getParent(), Button.class)) {
                b.setSelection(b == button);
            }
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Clicks the button later, for a button that opens a modal dialog. */
    public static void clickLater(Button button) {
        display().asyncExec(() -> click(button));
    }

    /** Presses Return in the focused window, e.g. a native message box. */
    public static void pressReturn() {
        ui(() -> {
            for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
                Event e = new Event();
                e.type = type;
                e.character = SWT.CR;
                e.keyCode = SWT.CR;
                display().post(e);
            }
        });
    }

    /**
     * Waits until the UI thread shows a message box, and presses Return until it is closed. The
     * box's own loop runs what asyncExec hands it, but not always what ui() does.
     */
    public static void answerTheMessageBox() throws InterruptedException {
        for (int i = 0; i < 300 && !inMessageBox(); i++) {
            Thread.sleep(100);
        }
        if (!inMessageBox()) {
            throw new AssertionError("no message box");
        }
        while (inMessageBox()) {
            display().asyncExec(() -> pressReturn());
            Thread.sleep(500);
        }
    }

    private static boolean inMessageBox() {
        return Arrays.stream(display().getThread().getStackTrace())
                .anyMatch(f -> f.getClassName().equals(MessageBox.class.getName()) && f.getMethodName().equals("open"));
    }

    /** Selects the item of an SWT list as a user does. */
    public static void select(org.eclipse.swt.widgets.List list, String item) {
        list.setSelection(list.indexOf(item));
        list.notifyListeners(SWT.Selection, new Event());
    }

    public static void spin() {
        if (!display().readAndDispatch()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the background jobs are done and their UI updates have run. */
    public static void waitForJobs() {
        do {
            spin();
        } while (!Job.getJobManager().isIdle());
        while (display().readAndDispatch()) {
            // run what the jobs handed to the UI thread
        }
    }
}

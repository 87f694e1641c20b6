/*
 * Stand-in for the host workbench product's application: a workbench window with the projects
 * view and the analysis browser, File > Exit and Window > Preferences. At start it registers the
 * repository server stand-in's driver and, once, points the annotation repository settings at
 * that stand-in on this machine.
 */
package com.ez.workspace.app;

import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.ezsource.connection.RepositoryDriver;
import com.ez.ezsource.connection.ServerType;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostApplication implements IApplication {
    @Override
    public Object start(IApplicationContext context) throws Exception {
        RepositoryDriver.register();
        PersistentPreferencesStoreAdapter store = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server");
        if (!store.contains("annotations.servertype")) {
            store.setValue("annotations.servertype", ServerType.SqlServer.getName());
            store.setValue("annotations.host", "localhost");
            store.setValue("annotations.port", 1433);
            store.setValue("annotations.database", "EZANNOTATIONS");
            store.setValue("annotations.username", "ezuser");
            store.setValue("annotations.schema", "dbo");
            store.save();
        }
        Display display = PlatformUI.createDisplay();
        try {
            return PlatformUI.createAndRunWorkbench(display, new Advisor()) == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.getDisplay().syncExec(workbench::close);
        }
    }

    private static class Advisor extends WorkbenchAdvisor {
        @Override
        public String getInitialWindowPerspectiveId() {
            return HostPerspective.ID;
        }

        @Override
        public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
            return new WorkbenchWindowAdvisor(configurer) {
                @Override
                public void preWindowOpen() {
                    configurer.setInitialSize(new Point(1280, 800));
                    configurer.setShowCoolBar(false);
                    configurer.setShowProgressIndicator(true);
                    configurer.setTitle("Mainframe analysis workbench (stand-in)");
                }

                @Override
                public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
                    return new ActionBarAdvisor(bars) {
                        private IWorkbenchAction exit;
                        private IWorkbenchAction preferences;

                        @Override
                        protected void makeActions(IWorkbenchWindow window) {
                            exit = ActionFactory.QUIT.create(window);
                            register(exit);
                            preferences = ActionFactory.PREFERENCES.create(window);
                            register(preferences);
                        }

                        @Override
                        protected void fillMenuBar(IMenuManager menuBar) {
                            MenuManager file = new MenuManager("&File");
                            file.add(exit);
                            MenuManager window = new MenuManager("&Window");
                            window.add(preferences);
                            menuBar.add(file);
                            menuBar.add(window);
                        }
                    };
                }
            };
        }
    }
}

/* Stand-in for the host workbench's list of project names. */
package com.ez.mainframe.gui;

import com.ez.mainframe.model.ProjectInfo;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class ProjectsListWrapper {
    private final List list;

    public ProjectsListWrapper(Composite parent, int style) {
        list = new List(parent, style);
    }

    public List getList() {
        return list;
    }

    /** Lists the projects' names and selects those of the selected projects. */
    public void fill(java.util.List<ProjectInfo> projects, java.util.List<ProjectInfo> selected) {
        list.removeAll();
        for (ProjectInfo p : projects) {
            list.add(p.getName());
        }
        if (selected != null) {
            for (ProjectInfo p : selected) {
                int i = list.indexOf(p.getName());
                if (i != -1) {
                    list.select(i);
                }
            }
        }
    }
}

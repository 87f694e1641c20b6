/* Stand-in for the host workbench's project description; projects are equal by name. */
package com.ez.mainframe.model;

import java.util.Map;

public class ProjectInfo {
    private final String name;
    private final ProjectType type;
    private final Map<String, Object> info;

    public ProjectInfo(String name, ProjectType type, Map<String, Object> info) {
        this.name = name;
        this.type = type;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public ProjectType getType() {
        return type;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectInfo && name.equals(((ProjectInfo) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

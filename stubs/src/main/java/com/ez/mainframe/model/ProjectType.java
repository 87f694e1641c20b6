/* Stand-in for the host workbench's kinds of project. */
package com.ez.mainframe.model;

public enum ProjectType {
    mainframe, javaWazi
}

/* Stand-in for the host workbench's kinds of state event. */
package com.ez.workspace.state;

public enum EventType {
    EZANNOTATION_EVENT_TYPE
}

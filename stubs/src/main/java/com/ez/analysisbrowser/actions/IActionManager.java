/* Stand-in for the host workbench's analysis browser API: the browser side a result viewer talks to. */
package com.ez.analysisbrowser.actions;

public interface IActionManager {
    /** Hands on the context that other analyses may be run on; null clears it. */
    void setCurrentContext(IActionContext context);
}

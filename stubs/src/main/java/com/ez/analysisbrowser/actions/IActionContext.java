/* Stand-in for the host workbench's analysis browser API: the context an action runs on. */
package com.ez.analysisbrowser.actions;

import java.util.Map;

public interface IActionContext {
    /** Data flag of a saved state with which the browser re-creates a tab. */
    String RESTORED_KEY = "IActionContext.restored.key";

    String getId();

    Map<String, Object> getData();
}

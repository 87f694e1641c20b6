/* Stand-in for the host workbench's analysis browser API: base of the contexts. */
package com.ez.analysisbrowser.actions;

public abstract class AbstractActionContext implements IActionContext {
}

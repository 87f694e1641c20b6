/* Stand-in for the host workbench's analysis input of a source program. */
package com.ez.internal.analysis.config.inputs;

public class EZSourceProgram extends EZObjectType {
}

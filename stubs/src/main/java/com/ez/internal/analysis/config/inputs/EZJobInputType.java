/* Stand-in for the host workbench's analysis input of a JCL job. */
package com.ez.internal.analysis.config.inputs;

public class EZJobInputType extends EZObjectType {
}

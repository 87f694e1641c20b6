/* Stand-in for the host workbench's analysis input of a dataset (file). */
package com.ez.internal.analysis.config.inputs;

public class EZSourceDataset extends EZObjectType {
    private static final String LIB = "LIB";

    /** Sets the library (qualifier) of a dataset input. */
    public static void setLIBProperty(EZObjectType input, String lib) {
        input.addProperty(LIB, lib);
    }

    public static String getLIBProperty(EZObjectType input) {
        return (String) input.getProperty(LIB);
    }
}

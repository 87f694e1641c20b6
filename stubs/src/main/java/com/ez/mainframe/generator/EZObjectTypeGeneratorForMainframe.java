/* Stand-in for the host workbench's factory of analysis inputs by type code. */
package com.ez.mainframe.generator;

import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;

public class EZObjectTypeGeneratorForMainframe {
    private static final EZObjectTypeGeneratorForMainframe INSTANCE = new EZObjectTypeGeneratorForMainframe();

    public static EZObjectTypeGeneratorForMainframe getInstanceGenerator() {
        return INSTANCE;
    }

    /** A source input: 22 makes a JCL job, any program type id a program. */
    public Object createInstance(int type) {
        return type == 22 ? new EZJobInputType() : new EZSourceProgram();
    }

    /** A mainframe resource input of the given kind: 30 makes a dataset, other types a plain resource. */
    public Object createInstance(int type, String kind) {
        return type == 30 ? new EZSourceDataset() : new EZObjectType();
    }
}

/* Stand-in for the host workbench's labels of program types. */
package com.ez.mainframe.data.utils;

import java.util.Map;

public final class Utils {
    private static final Map<Integer, String> LABELS = Map.of(1, "COBOL", 2, "PL/I", 3, "Assembler", 4, "Natural",
            5, "Easytrieve", 6, "REXX", 7, "CLIST", 19, "Java");

    private Utils() {
    }

    /** The label of a program type id, or the id itself as text when there is none. */
    public static String getExternalizedType(int id) {
        return LABELS.getOrDefault(id, String.valueOf(id));
    }

    /** The label of a program type id given as text. */
    public static String getPrgType(String id) {
        return getExternalizedType(Integer.parseInt(id));
    }
}

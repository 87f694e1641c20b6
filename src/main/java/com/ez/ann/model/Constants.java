package com.ez.ann.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants of the annotation model.
 */
public final class Constants {
    /** The format in which annotation dates are shown. */
    public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Constants() {
    }
}

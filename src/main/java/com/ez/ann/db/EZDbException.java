package com.ez.ann.db;

import java.sql.SQLException;

/**
 * An annotation repository operation that the repository's rules refuse.
 */
public class EZDbException extends SQLException {
    private static final long serialVersionUID = 1L;

    /** A keyword cannot be deleted while annotations use it. */
    public static final int KEYWORD_HAS_ANNOTATIONS = 1;

    private final int type;

    public EZDbException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

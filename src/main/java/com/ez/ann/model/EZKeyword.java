package com.ez.ann.model;

import java.util.Objects;

/**
 * A keyword that annotations can be tagged with. Keywords are ordered by name; two keywords are
 * equal when they have the same database id and name.
 */
public class EZKeyword implements Comparable<EZKeyword> {
    private Integer dbId;
    private String name;

    /**
     * Creates a keyword that is not saved yet.
     */
    public EZKeyword(String name) {
        this.name = name;
    }

    public EZKeyword(Integer dbId, String name) {
        this.dbId = dbId;
        this.name = name;
    }

    public Integer getDbId() {
        return dbId;
    }

    public void setDbId(Integer dbId) {
        this.dbId = dbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(EZKeyword o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EZKeyword && Objects.equals(dbId, ((EZKeyword) o).dbId) && Objects.equals(name, ((EZKeyword) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbId, name);
    }

    @Override
    public String toString() {
        return name;
    }
}

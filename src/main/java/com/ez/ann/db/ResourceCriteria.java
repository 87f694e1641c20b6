package com.ez.ann.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Criteria that the resources of the annotations found must meet: "project" (String[] of project
 * names), "resourceName" (comma-separated names) and "resourceType" (a list of (program type id or
 * null, label, type code) triplets).
 */
public class ResourceCriteria {
    private final Map<String, Object> criteria = new HashMap<String, Object>();

    public void addCriteria(String key, Object value) {
        criteria.put(key, value);
    }

    public Object getValue(String key) {
        return criteria.get(key);
    }

    @Override
    public String toString() {
        return criteria.toString();
    }
}

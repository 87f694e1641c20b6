/* Stand-in for the host workbench's analysis input: an entity ID, a name and properties. */
package com.ez.internal.analysis.config.inputs;

import com.ez.internal.id.EZEntityID;

import java.util.HashMap;
import java.util.Map;

public class EZObjectType {
    private EZEntityID entID;
    private String name;
    private final Map<String, Object> properties = new HashMap<>();

    public EZEntityID getEntID() {
        return entID;
    }

    public void setEntID(EZEntityID entID) {
        this.entID = entID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return name != null ? name : String.valueOf(entID);
    }
}

/* Stand-in for the host workbench's event telling which entities have annotations (true) or no longer (false). */
package com.ez.workspace.state;

import com.ez.internal.id.EZEntityID;

import java.util.LinkedHashMap;
import java.util.Map;

public class EZAnnotationEvent {
    private EventType evType;
    private final Map<EZEntityID, Boolean> stateMap = new LinkedHashMap<>();

    public void setEvType(EventType evType) {
        this.evType = evType;
    }

    public void addInStateMap(EZEntityID id, Boolean state) {
        stateMap.put(id, state);
    }

    public Map<EZEntityID, Boolean> getStateMap() {
        return stateMap;
    }
}

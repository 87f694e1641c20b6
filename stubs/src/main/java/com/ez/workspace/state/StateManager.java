/* Stand-in for the host workbench's state manager: hands each event to its listeners. */
package com.ez.workspace.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One shared instance hands each event to every listener, in the order added, on the caller's
 * thread.
 */
public class StateManager {
    private static final StateManager INSTANCE = new StateManager();

    private final List<Consumer<EZAnnotationEvent>> listeners = new CopyOnWriteArrayList<>();

    public static StateManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Consumer<EZAnnotationEvent> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<EZAnnotationEvent> listener) {
        listeners.remove(listener);
    }

    public void notify(EZAnnotationEvent event) {
        for (Consumer<EZAnnotationEvent> l : listeners) {
            l.accept(event);
        }
    }
}

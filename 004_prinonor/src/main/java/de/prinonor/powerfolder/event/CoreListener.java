package de.prinonor.powerfolder.event;

/**
 * Base of the listeners to events of the core.
 */
public interface CoreListener {

    /**
     * @return true if the listener must be called in the event dispatch thread of the user
     *         interface, false if in the thread that fires the event.
     */
    boolean fireInEventDispatchThread();
}

/*
 * Builds a dynamic proxy for a listener interface that fans each call out to a list of registered
 * listeners; addListener and removeListener find that list through the proxy's invocation handler.
 * Only proxies made by createListenerSupport may be passed to them, since the handler is cast to
 * Support.
 */
package de.prinonor.powerfolder.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates listener supports: an object of a listener interface that passes every call on to the
 * listeners added to it. A listener that throws is logged and the others are still called.
 */
public final class ListenerSupportFactory {

    private static final Logger LOG = Logger.getLogger(ListenerSupportFactory.class.getName());

    private ListenerSupportFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CoreListener> T createListenerSupport(Class<T> listenerInterface) {
        // Each call creates a new Support with its own empty list.
        return (T) Proxy.newProxyInstance(listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface}, new Support());
    }

    public static <T extends CoreListener> void addListener(T support, T listener) {
        // A null listener is ignored rather than stored.
        if (listener != null) {
            handler(support).listeners.add(listener);
        }
    }

    public static <T extends CoreListener> void removeListener(T support, T listener) {
        handler(support).listeners.remove(listener);
    }

    private static Support handler(Object support) {
        return (Support) Proxy.getInvocationHandler(support);
    }

    private static class Support implements InvocationHandler {
        /**
         * Copy-on-write, so adding or removing listeners during a dispatch does not affect the
         * loop already running.
         */
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals uses proxy identity and hashCode identity hashing; every other Object method,
            // in practice toString, reports the current listeners.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "ListenerSupport" + listeners;
                }
            }
            // The proxy itself always reports false, whatever the listeners' own settings.
            if (method.getName().equals("fireInEventDispatchThread")) {
                return false;
            }
            for (Object listener : listeners) {
                try {
                    // Listeners run in registration order on the calling thread.
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    // Only the listener's own exception is logged; failures of reflection itself
                    // propagate to the caller.
                    LOG.log(Level.SEVERE, "Listener " + listener + " failed on " + method.getName(),
                        e.getCause());
                }
            }
            // Because null is returned, listener methods must be void; a method returning a
            // primitive would throw a NullPointerException at the proxy.
            return null;
        }
    }
}

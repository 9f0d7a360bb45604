/*
 * Builds dynamic proxies that send each interface call to another node as a request and block
 * until the matching response arrives or a timeout passes. A static map keyed by request id links
 * each waiting call to its future. A listener, added once per controller, completes the future
 * when a response arrives. All stubs created in the process share both maps.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;

/**
 * Makes stubs of services on other nodes: each call of a stub is sent to the node as a
 * {@link RemoteMethodCallRequest} and waits for its {@link RemoteMethodCallResponse}.
 */
public final class RemoteServiceStubFactory {
    /**
     * Two minutes, that is 120000 ms, used when no timeout is given.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /**
     * The calls waiting for their response, by request id.
     */
    private static final Map<String, CompletableFuture<RemoteMethodCallResponse>> PENDING =
        new ConcurrentHashMap<>();
    /**
     * The controllers whose nodes pass their responses on.
     */
    private static final Map<Controller, Boolean> LISTENING = new ConcurrentHashMap<>();

    private RemoteServiceStubFactory() {
    }

    public static <T> T createRemoteStub(Controller controller, Class<T> serviceInterface,
        Member node)
    {
        return createRemoteStub(controller, serviceInterface, node, null);
    }

    /**
     * @param timeoutMillis
     *            how long a call waits for its response, null for the default (two minutes)
     * @return a stub of the service on the node
     */
    public static <T> T createRemoteStub(Controller controller, Class<T> serviceInterface,
        Member node, Long timeoutMillis)
    {
        // Adds the response listener before any stub can send, so no response arrives without a
        // listener.
        listenForResponses(controller);
        // For example, null gives 120000 ms, while 5000L gives five seconds for each call of this
        // stub.
        long timeout = timeoutMillis != null ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
        InvocationHandler handler = (proxy, method, args) -> {
            // java.lang.reflect.Proxy passes equals, hashCode and toString here as well, so they
            // are answered locally and never sent.
            if (method.getDeclaringClass() == Object.class) {
                return invokeObjectMethod(proxy, method, args, serviceInterface, node);
            }
            return call(node, serviceInterface, method, args, timeout);
        };
        // The proxy implements only the service interface, using that interface's class loader.
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[]{serviceInterface}, handler));
    }

    private static void listenForResponses(Controller controller) {
        // putIfAbsent makes only the first caller per controller add the listener, even when
        // threads race.
        if (LISTENING.putIfAbsent(controller, Boolean.TRUE) != null) {
            return;
        }
        controller.getNodeManager().addMessageListenerToAllNodes(RemoteMethodCallResponse.class,
            new MessageListener() {
                @Override
                public void handleMessage(Member source, Message message) {
                    RemoteMethodCallResponse response = (RemoteMethodCallResponse) message;
                    // Removing the entry means a duplicate response finds nothing, and a late one
                    // after a timeout is dropped.
                    CompletableFuture<RemoteMethodCallResponse> call = PENDING
                        .remove(response.getRequestId());
                    if (call != null) {
                        call.complete(response);
                    }
                }

                // Returning false asks that responses are not handed to the event dispatch thread,
                // so a waiting call is not tied to that thread.
                @Override
                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
    }

    private static Object call(Member node, Class<?> serviceInterface, Method method,
        Object[] args, long timeout) throws Throwable
    {
        // A call to this node itself is sent even when not connected; other nodes must be
        // connected.
        if (!node.isMySelf() && !node.isConnected()) {
            throw new RemoteCallException("Not connected to " + node + ". Unable to call "
                + serviceInterface.getSimpleName() + "." + method.getName());
        }
        RemoteMethodCallRequest request;
        try {
            // A method with no parameters arrives here with null arguments, which become an empty
            // array.
            request = new RemoteMethodCallRequest(serviceInterface.getName(), method,
                args != null ? args : new Object[0]);
        } catch (IOException e) {
            throw new RemoteCallException(e);
        }
        CompletableFuture<RemoteMethodCallResponse> call = new CompletableFuture<>();
        // The future is registered before the request is sent, so a fast response still finds it.
        PENDING.put(request.getRequestId(), call);
        RemoteMethodCallResponse response;
        try {
            node.sendMessageAsynchron(request);
            // Blocks the calling thread for at most the timeout.
            response = call.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RemoteCallException("No response from " + node + " within " + timeout
                + "ms to " + request, e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RemoteCallException(e);
        } catch (ExecutionException e) {
            throw new RemoteCallException(e.getCause());
        } finally {
            // Always removes the entry, so a call that times out or fails leaves no entry behind.
            PENDING.remove(request.getRequestId());
        }
        Throwable exception = response.getException();
        if (exception == null) {
            return response.getResult();
        }
        // Unchecked throwables can pass through the proxy as they are.
        if (exception instanceof RuntimeException || exception instanceof Error) {
            throw exception;
        }
        // A checked exception is thrown unchanged only if the method declares a matching type; for
        // example, a FileNotFoundException passes through restore, which declares IOException. A
        // checked exception the method does not declare would come out of the proxy as
        // UndeclaredThrowableException.
        for (Class<?> declared : method.getExceptionTypes()) {
            if (declared.isInstance(exception)) {
                throw exception;
            }
        }
        // Any other checked exception is wrapped in the unchecked RemoteCallException.
        throw new RemoteCallException(exception);
    }

    private static Object invokeObjectMethod(Object proxy, Method method, Object[] args,
        Class<?> serviceInterface, Member node)
    {
        switch (method.getName()) {
            case "equals" :
                // Equality is identity of the proxy, so two stubs for the same node and interface
                // are not equal.
                return proxy == args[0];
            case "hashCode" :
                return System.identityHashCode(proxy);
            default :
                // Reached only for toString, the one Object method left.
                return "Remote " + serviceInterface.getSimpleName() + " on " + node;
        }
    }
}

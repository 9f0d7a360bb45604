package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.NewsService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.server.account.RequestHandler2;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains all services which are provided by the server.
 */
public class RemoteServiceRegistry extends PFComponent {

    /**
     * Maps the service id to the implementing instance. The id is the interface's fully qualified
     * name, or a free name for registerNamed. Registering again under the same id replaces the
     * earlier service. It is concurrent because the remote call handler reads it while services
     * may still be registered.
     */
    private Map<String, Object> serviceMap = new ConcurrentHashMap<String, Object>();

    private RemoteCallHandler callHandler;

    /**
     * Holds the remote member whose call is being executed on this thread. It is set only around
     * method.invoke in the call handler and reset afterwards. Local calls therefore see null.
     */
    private static ThreadLocal<Member> currentCaller = new ThreadLocal<>();

    public RemoteServiceRegistry(Controller controller) {
        super(controller);
    }

    /**
     * Registers a new Service. Service must only implement one interface ->
     * The service interface.
     *
     * @param service
     */
    public void registerByInterface(Object service) {
        Reject.ifNull(service, "Service is null");

        // The service must implement exactly one interface, and that interface's name becomes the
        // lookup key. A service that also implements a marker interface is rejected here. Use
        // register with an explicit interface for such services.
        Class<?> serviceInterface = getServiceInterface(service);

        String serviceId = serviceInterface.getName();
        serviceMap.put(serviceId, service);
        logFine("Added service '" + serviceId + "':" + service);
    }

    /**
     * Registers under the given interface name regardless of how many interfaces the service
     * implements. getLocalService looks up by the same name, so the two stay in step.
     */
    public <T> void register(T service, Class<T> serviceIntf) {
        Reject.ifNull(service, "Service is null");

        String serviceId = serviceIntf.getName();
        serviceMap.put(serviceId, service);
        logFine("Added service '" + serviceId + "':" + service);
    }

    public <T> void registerNamed(T service, String serviceId) {
        Reject.ifNull(service, "Service is null");
        // An empty or whitespace-only id is rejected, so lookups by name can never hit a blank
        // key.
        Reject.ifBlank(serviceId, "Service is null");
        serviceMap.put(serviceId, service);
        logFine("Added service '" + serviceId + "':" + service);
    }

    /**
     * @param <T>
     * @param serviceInterface
     * @return the service for the given interface. (just the local instance!)
     */
    public <T> T getLocalService(Class<T> serviceInterface) {
        Reject.ifNull(serviceInterface, "Service interface null");
        // Only interfaces may be looked up. Passing the implementation class would compute a key
        // that is never registered.
        Reject
            .ifFalse(serviceInterface.isInterface(),
                "Given service interface is not an actual interface: "
                    + serviceInterface.getName());
        Object service = serviceMap.get(serviceInterface.getName());
        // A missing service throws instead of returning null. Callers need not null-check a
        // service that has been registered.
        Reject.ifNull(service, "Service not found: "
            + serviceInterface.getName());
        return (T) service;
    }

    /**
     * Helper method to get a local service.
     * 
     * @param <T>
     * @param controller
     * @param serviceInterface
     * @return the local service, or null if the registry is not initialized.
     */
    public static <T> T getService(Controller controller,
        Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        // A null registry means the server plugin has not set up its handler registry yet. In that
        // case this returns null instead of throwing.
        RemoteServiceRegistry registry = ServerPlugin.findInstance(controller)
            .getHandlerRegistry();
        if (registry == null) {
            // Not initialized
            return null;
        }
        return registry.getLocalService(serviceInterface);
    }

    /**
     * Helper method to retrieve a remote service from a server node.
     * 
     * @param <T>
     *            the type.
     * @param controller
     *            the controller
     * @param serverNode
     *            the server to retrieve the service on.
     * @param serviceInterface
     *            the service interface of the service.
     * @return the remote service on a remote server. (or local instance it
     *         store is local)
     */
    public static <T> T getServiceOnMember(Controller controller,
        Member serverNode, Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serverNode, "serverNode is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        // When the node is this server, the local instance is returned directly and no remote stub
        // or network call is made.
        if (serverNode.equals(controller.getMySelf())) {
            return getService(controller, serviceInterface);
        }

        return RemoteServiceStubFactory
            .createRemoteStub(controller, serviceInterface, serverNode);
    }

    /**
     * Helper method to retrieve a remote service for a folder service.<br>
     * If the folder is not hosted, it looks up, if the folder is hosted
     * somewhere else in the cluster and if so it returns a stub to access the
     * remote service there.<br>
     * <p>
     * Method mounts the folder if the folder is hosted locally, but not yet
     * mounted.
     * 
     * @param <T>
     *            the type.
     * @param controller
     *            the controller
     * @param folderInfo
     *            which folder to retrieve for.
     * @param serviceInterface
     *            The service required
     * @return the service, or null if the folder does not exist in the domain.
     */
    public static <T> T getServiceForFolder(Controller controller,
        FolderInfo folderInfo, Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(folderInfo, "folderInfo is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        Logger logger = Logger
            .getLogger(RemoteServiceRegistry.class.getName());

        // Folders not recorded as stored in the cloud are never served, neither locally nor
        // through the cluster.
        boolean inCloud = ServerServices.getInstance(controller)
            .getFolderSettingsDAO().isHosted(folderInfo);
        if (!inCloud) {
            // Not in cloud
            logger.fine("Folder not stored in cloud: "
                + folderInfo.getName() + "/" + folderInfo.getId());
            return null;
        }
        FolderRepository repo = controller.getFolderRepository();
        // hostedLocally is captured before any mount attempt. When the mount succeeds, the later
        // code returns through mountedFolder rather than through this flag.
        boolean hostedLocally = repo.getFolder(folderInfo) != null;
        if (hostedLocally) {
            return getService(controller, serviceInterface);
        } else {
            // Try to mount if folder is configured
            FolderMounter folderMounter = ServerPlugin.findInstance(controller)
                .getFolderMounter();
            Folder mountedFolder;
            try {
                // A mount failure that throws ends the lookup with null. The cluster is not
                // consulted in that case. A mount that completes without registering the folder
                // falls through to the cluster lookup.
                folderMounter.mount(folderInfo);
                mountedFolder = repo.getFolder(folderInfo);
            } catch (RuntimeException e) {
                // FolderInfo not mounted
                logger.log(
                    Level.SEVERE,
                    "Cannot mount folder " + folderInfo.getName() + "/"
                        + folderInfo.getId() + ". " + e, e);
                return null;
            }
            if (mountedFolder != null) {
                return getService(controller, serviceInterface);
            }
        }

        ClusterService clusterService = getService(controller,
            ClusterService.class);
        // Outside a cluster there is no other node to ask, so an unmounted folder yields null at
        // the end.
        if (clusterService.isCluster()) {
            ServerInfo hostingServer = ServerServices.getInstance(controller)
                .getFolderSettingsDAO().findHostingServer(folderInfo.getId());

            if (hostingServer == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, folderInfo + " not hosted");
                }
                return null;
            }

            // Federated servers are not contacted through this path, even when they are recorded
            // as the host.
            if (hostingServer.isFederatedService()) {
                logger.warning(folderInfo
                    + " accessing at federation service unsupported "
                    + hostingServer + ". " + serviceInterface.getName());
                return null;
            }

            // If this node hosts, but folder still is not found
            // then it is not mounted here
            boolean notMyself = !hostingServer.equals(clusterService
                .getServerInfo());
            if (notMyself) {
                // Access remotely
                Member node = hostingServer.getNode().getNode(controller, true);
                // Only connected nodes are used. Getting the node with true may create the member
                // entry, but it does not connect it, so a disconnected host yields null.
                if (node.isConnected()) {
                    return getServiceOnMember(controller, node, serviceInterface);
                }
            }
        }

        // local hosted folder after mounting
        if (hostedLocally) {
            return getService(controller, serviceInterface);
        }

        return null;
    }

    /**
     * Helper method to retrieve a remote {@link FolderService} for the given
     * folder. Automatically mounts the folder.
     * 
     * @param controller
     * @param folderInfo
     * @return the folderService for the given folder. Or null if a remote
     *         service cannot be obtained.
     */
    public static FolderService getFolderService(Controller controller,
        FolderInfo folderInfo)
    {
        return getServiceForFolder(controller, folderInfo, FolderService.class);
    }

    /**
     * Helper method to retrieve a remote {@link NewsService} for the given
     * folder. Automatically mounts the folder.
     *
     * @param controller
     * @param folderInfo
     * @return the newsService for the given folder. Or null if a remote
     * service cannot be obtained.
     */
    public static NewsService getNewsService(Controller controller,
                                                FolderInfo folderInfo)
    {
        return getServiceForFolder(controller, folderInfo, NewsService.class);
    }


    /**
     * Starts processing incoming RemoteMethodCallRequests. Until this is called, remote members
     * get no answers from the registered services.
     */
    public void initRemoteHandler() {
        callHandler = new RemoteCallHandler(getController());
        callHandler.start();
    }

    public void shutdownRemoteHandler() {
        if (callHandler != null) {
            callHandler.stop();
        }
    }

    /**
     * @return the caller of the current method if it was invoked by a remote
     *         call.
     */
    public static Member getCurrentCaller() {
        return currentCaller.get();
    }

    /**
     * @param caller
     */
    public static void setCurrentCaller(Member caller) {
        currentCaller.set(caller);
    }

    /**
     * @param service
     * @return the service interface of the given service.
     */
    private Class<?> getServiceInterface(Object service) {
        Class<?>[] intfs = service.getClass().getInterfaces();
        Reject
            .ifFalse(
                intfs.length == 1,
                "Unable to determin Service interface. Service implements more than one interface. Service: "
                    + service + ", Interfaces: " + Arrays.asList(intfs));
        return intfs[0];
    }

    // Inner classes **********************************************************

    /**
     * Handler instance which handles incoming requests
     * {@link RemoteMethodCallRequest}
     */
    private class RemoteCallHandler
        extends
        RequestHandler2<RemoteMethodCallRequest, RemoteMethodCallResponse>
    {

        protected RemoteCallHandler(Controller controller) {
            super(controller);
        }

        @Override
        public RemoteMethodCallResponse processRequest(Member source,
            RemoteMethodCallRequest request)
        {
            // find service
            Object service = serviceMap.get(request.getServiceId());
            if (service == null) {
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException("Service '" + request.getServiceId()
                        + "' not found. callsource: " + source));
            }

            Object result;

            // set caller
            currentCaller.set(source);
            Method method = null;
            try {
                Object[] args = request.getArgs();
                method = request.getMethod(service);

                long start = System.currentTimeMillis();
                result = method.invoke(service, args);
                if (isFiner()) {
                    logFiner("Executed remote call (" + request.getRequestId()
                        + "): " + request.getServiceId() + "." + method.getName()
                        + " .result: " + result + ". From " + source);
                }
                long duration = System.currentTimeMillis() - start;
                // Calls taking longer than 2 minutes (120000 ms) are logged as a warning together
                // with their result.
                if (duration > 120000) {
                    logWarning("Remote call (" + request.getRequestId()
                        + ") took " + duration + "ms: " + request.getServiceId()
                            + "." + method.getName()
                            + " .result: " + result + ". From " + source);

                }
            } catch (IllegalArgumentException e) {
                logWarning("Problem while invoking remote service "
                    + request.getServiceId() + ". Method: " + method
                    + ". Args: " + Arrays.asList(request.getArgsTypes())
                    + ", callsource: " + source, e);
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException(e));
            } catch (IllegalAccessException e) {
                logWarning("Problem while invoking remote service "
                    + request.getServiceId() + ". Method: " + method
                    + ". Args: " + Arrays.asList(request.getArgsTypes())
                    + ", callsource: " + source, e);
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException(e));
            } catch (InvocationTargetException e) {
                // Runtime exceptions, and checked exceptions listed in the method's throws clause,
                // count as expected. Only other causes are logged as severe. The original cause,
                // not the wrapper, is sent back to the caller.
                boolean declaredException = e.getCause() != null && e.getCause() instanceof RuntimeException;
                if (!declaredException) {
                    for (Class<?> clazz : method.getExceptionTypes()) {
                        if (clazz.isInstance(e.getCause())) {
                            declaredException = true;
                            break;
                        }
                    }
                }
                if (!declaredException) {
                    logSevere("Undeclared exception while invoking method '"
                            + request.getServiceId() + "." + method.getName()
                            + ":" + e.getCause() + ", callsource " + source
                            + ", " + source.getAccountInfo(), e.getCause());
                }
                return new RemoteMethodCallResponse(request, e.getCause());
            } catch (NoSuchMethodException e) {
                // A peer may try applyAsFederationServer on a server that does not offer it. This
                // case is logged only at fine level.
                if (request.getMethodName().equals("applyAsFederationServer")) {
                    // Usually ok.
                    logFine("Method not found while invoking remote service "
                            + request.getServiceId() + ". Method: "
                            + request.getMethodName() + ". Args: "
                            + Arrays.asList(request.getArgsTypes())
                            + ", callsource: " + source, e);
                } else {
                    logWarning("Method not found while invoking remote service "
                            + request.getServiceId() + ". Method: "
                            + request.getMethodName() + ". Args: "
                            + Arrays.asList(request.getArgsTypes())
                            + ", callsource: " + source, e);
                }
                return new RemoteMethodCallResponse(request, e);
            } catch (IOException e) {
                logWarning("IOException while invoking remote service "
                    + request.getServiceId() + ". Method: " + request.getMethodName()
                    + ". Args: " + Arrays.asList(request.getArgsTypes())
                    + ", callsource: " + source, e);
                return new RemoteMethodCallResponse(request, e);
            } catch (ClassNotFoundException e) {
                logSevere("Class not found while invoking remote service "
                    + request.getServiceId() + ". Method: " + request.getMethodName()
                    + ". Args: " + Arrays.asList(request.getArgsTypes())
                    + ", callsource: " + source, e);
                return new RemoteMethodCallResponse(request, e);
            } catch (Exception e) {
                logWarning("Problem while invoking remote service "
                    + request.getServiceId() + ". Method: " + method
                    + ". Args: " + Arrays.asList(request.getArgsTypes())
                    + ", callsource: " + source, e);
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException(e));
            } finally {
                // Always cleared, even on failure, so a reused handler thread never reports a
                // stale caller.
                currentCaller.set(null);
            }

            return new RemoteMethodCallResponse(request, result);
        }

        @Override
        protected Class<RemoteMethodCallRequest> requestClass() {
            return RemoteMethodCallRequest.class;
        }
    }

}

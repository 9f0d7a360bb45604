package de.prinonor.powerfolder.server.webdav;

import java.io.InputStream;
import java.security.Principal;

import de.prinonor.powerfolder.server.webdav.exceptions.InternalException;

/**
 * Where the resources that the {@link DavServlet} serves are kept. The paths are relative to the
 * servlet, starting with "/"; "/" is the root collection.
 */
public interface DavStore {

    /**
     * Starts a request of the principal.
     */
    DavContext begin(Principal principal) throws InternalException;

    /**
     * @throws SecurityException
     *             if the principal may not use the store.
     */
    void checkAuthentication(DavContext dc) throws SecurityException;

    void commit(DavContext dc) throws InternalException;

    void rollback(DavContext dc) throws InternalException;

    void createFolder(DavContext dc, String uri) throws InternalException;

    void createResource(DavContext dc, String uri) throws InternalException;

    /**
     * @return the length of the resource after writing, -1 if unknown.
     */
    long setResourceContent(DavContext dc, String uri, InputStream content,
        String contentType, String characterEncoding) throws InternalException;

    /**
     * @return the names of the members of the collection, null if it is none.
     */
    String[] getChildrenNames(DavContext dc, String uri) throws InternalException;

    void removeObject(DavContext dc, String uri) throws InternalException;

    InputStream getResourceContent(DavContext dc, String uri)
        throws InternalException;

    long getResourceLength(DavContext dc, String uri) throws InternalException;

    /**
     * @return the resource, null if there is none at the path.
     */
    StoredObject getStoredObject(DavContext dc, String uri);

    /**
     * @return true if the resource was moved to the new path.
     */
    boolean renameResource(DavContext dc, String uri, String newUri);

    void shutdown();
}

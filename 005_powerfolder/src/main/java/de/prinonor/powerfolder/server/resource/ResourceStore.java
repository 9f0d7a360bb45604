/*
 * Abstracts the storage behind resource sessions. It creates a root session for each principal and
 * handles connect, disconnect and close on that session. It also creates directories and reads,
 * writes, lists, moves, locks, inspects and deletes resources addressed by a guid.
 */
package de.prinonor.powerfolder.server.resource;

import java.io.InputStream;
import java.security.Principal;

public interface ResourceStore {

    void initialize();

    ResourceSession getUserRoot(Principal user);

    void disconnect(ResourceSession session);

    void connect(ResourceSession session);

    void close(ResourceSession session);

    void createDirectory(ResourceSession session, String dir);

    void deleteResource(ResourceSession session, String guid);

    InputStream readResource(ResourceSession session, String guid);

    long writeResource(ResourceSession session, String guid,
        InputStream in, String contentType, String physicalPath);

    String[] listResources(ResourceSession session, String guid);

    long getResourceLength(ResourceSession session, String guid);

    void lockResource(ResourceSession session, String guid);

    ResourceInfo getResourceInfo(ResourceSession session, String guid);

    boolean moveResource(ResourceSession session, String guid, String fullPath);
}

package de.prinonor.powerfolder.server.webdav.methods;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.prinonor.powerfolder.server.webdav.DavContext;
import de.prinonor.powerfolder.server.webdav.DavStore;
import de.prinonor.powerfolder.server.webdav.exceptions.ForbiddenException;
import de.prinonor.powerfolder.server.webdav.exceptions.InternalException;
import de.prinonor.powerfolder.server.webdav.exceptions.NotFoundException;

/**
 * Deletes a resource (a collection with all its members) from the store and its locks.
 */
public class DeleteHandler {

    private final DavStore store;
    private final LockManager lockManager;

    public DeleteHandler(DavStore store, LockManager lockManager) {
        this.store = store;
        this.lockManager = lockManager;
    }

    /**
     * Deletes the resource at the path. What fails is put into the error list
     * with its HTTP status.
     */
    public void handleDelete(DavContext context, String path,
        Hashtable<String, Integer> errorList, HttpServletRequest req,
        HttpServletResponse resp)
    {
        try {
            if (store.getStoredObject(context, path) == null) {
                errorList.put(path, HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            store.removeObject(context, path);
            lockManager.removeAll(path);
        } catch (ForbiddenException e) {
            errorList.put(path, HttpServletResponse.SC_FORBIDDEN);
        } catch (NotFoundException e) {
            errorList.put(path, HttpServletResponse.SC_NOT_FOUND);
        } catch (InternalException e) {
            errorList.put(path, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}

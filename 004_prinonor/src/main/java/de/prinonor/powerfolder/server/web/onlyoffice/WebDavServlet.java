/*
 * Serves WebDAV requests from a WebDavStore built on the Controller and adds its own MOVE handler,
 * which renames the source resource to the destination path. The constructor stores the
 * controller, and init must run before any request so that setup installs the store that
 * getRootHandler later casts back from rootHandler. The MOVE handler checks locks on both paths,
 * takes a short-lived lock on the source, and derives the target path from the Destination header.
 * It releases that lock in a finally block, whatever the outcome.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.webdav.DavContext;
import de.prinonor.powerfolder.server.webdav.DavServlet;
import de.prinonor.powerfolder.server.webdav.exceptions.DavException;
import de.prinonor.powerfolder.server.webdav.exceptions.ForbiddenException;
import de.prinonor.powerfolder.server.webdav.exceptions.InternalException;
import de.prinonor.powerfolder.server.webdav.exceptions.NotFoundException;
import de.prinonor.powerfolder.server.webdav.methods.DavMethodHandler;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Subclass of DavServlet
 */
public class WebDavServlet extends DavServlet {

    private Controller controller;

    /**
     * Fails fast on a null controller because init hands it to the WebDavStore.
     */
    public WebDavServlet(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
    }

    /**
     * Setup store and register methods
     */
    @Override
    public void init() throws ServletException {
        // super.init runs first and setup then installs the store; MOVE is registered last, once
        // the store exists.
        super.init();
        super.setup(new WebDavStore(controller), null, null, -1, false);
        registerMethod("MOVE", new MoveHandler());
    }

    /**
     * The cast works only because init passed a WebDavStore to setup; before init there is no
     * store to return.
     */
    private WebDavStore getRootHandler() {
        return (WebDavStore) rootHandler;
    }

    /**
     * Handles MOVE requests.
     */
    private class MoveHandler extends DavMethodHandler {

        /**
         * The lock checks and the Destination check come before any lock is taken, so these early
         * returns need no unlock: a locked source or destination gives 423, and a missing header
         * gives 400.
         */
        @Override
        public void handle(DavContext davCtx, HttpServletRequest req,
                      HttpServletResponse resp) throws IOException, DavException {

            String path = getPath(req);

            // Filled only when the source lock cannot be taken.
            Hashtable<String, Integer> errorList = new Hashtable<>();

            if (!checkLocked(davCtx, req, resp, lockManager, path)) {
                resp.setStatus(423);
                return; // resource is locked
            }

            String destinationPath = req.getHeader("Destination");

            if (destinationPath == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            if (!checkLocked(davCtx, req, resp, lockManager, destinationPath)) {
                resp.setStatus(423);
                return; // destination resource is locked
            }

            // The owner string mixes the current time and the request's string form so this lock
            // can be told apart from other owners and released by the finally block below.
            String lockOwner = "doMove" + System.currentTimeMillis()
                    + req.toString();

            if (lockManager.lock(davCtx, path, lockOwner, false, 0, 10, true)) {
                try {
                    // Get the source path
                    String sourcePath = getPath(req);

                    // Build the target path
                    String target = destinationPath;
                    try {
                        URI uri = new URI(target);
                        target = uri.getPath();
                        if (target.startsWith("/webdav")) {
                            target = target.substring("/webdav".length());
                        }
                    } catch (URISyntaxException e) {
                        // Probably a relative URI
                    }

                    // Move resource
                    boolean moved = getRootHandler().renameResource(davCtx, sourcePath,
                            target);

                    if (!moved) {
                        // Not renamed: check conditions, then delete the source

                        if (!conditionChecker.checkConditions(davCtx, req, resp)) {
                            // Returning inside the try still runs the finally block, so the source
                            // lock is removed.
                            return; // we aren't allowed to perform move
                        }

                        // Delete errors are collected per path and sent as a multi-status response
                        // only when at least one was recorded.
                        Hashtable<String, Integer> tmpErrorList = new Hashtable<>();

                        deleteHandler.handleDelete(davCtx, path,
                                tmpErrorList, req, resp);

                        if (!tmpErrorList.isEmpty()) {
                            sendMultiStatus(req, resp, tmpErrorList);
                        }
                    }

                } catch (ForbiddenException e) {
                    // Store exceptions map to 403, 404 (with the request URI as message) and 500;
                    // the source lock is still released by finally.
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                } catch (NotFoundException e) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
                } catch (InternalException e) {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } finally {
                    // Finally, remove the lock from the source resource
                    lockManager.unlock(davCtx, path, lockOwner);
                }
            } else {
                // When the source lock cannot be taken, the failure is reported against the
                // Destination value with status 423 in a multi-status body.
                errorList.put(req.getHeader("Destination"), 423);
                sendMultiStatus(req, resp, errorList); // force multi-status since we
                // aren't done with request
            }
        }
    }
}

package de.prinonor.powerfolder.server.webdav.methods;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.prinonor.powerfolder.server.webdav.DavContext;

/**
 * Checks the conditions of a move that the store could not do as a rename: every lock token that
 * the request's If header names must be a lock that is held (else 412 Precondition Failed), and
 * the source must be copied to its Destination, which the copy handler answers.
 */
public class ConditionChecker {

    private static final Pattern TOKEN = Pattern.compile("<(opaquelocktoken:[^>]+)>");

    private final LockManager lockManager;
    private final DavMethodHandler copy;

    /**
     * @param copy
     *            the handler of COPY, which copies the request's resource to its Destination
     */
    public ConditionChecker(LockManager lockManager, DavMethodHandler copy) {
        this.lockManager = lockManager;
        this.copy = copy;
    }

    /**
     * @return true if the resource was copied to its destination, so that the move may go on by
     *         removing the source; false if the request was answered with an error.
     */
    public boolean checkConditions(DavContext context, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        String ifHeader = req.getHeader("If");
        if (ifHeader != null) {
            Matcher m = TOKEN.matcher(ifHeader);
            while (m.find()) {
                if (lockManager.findByToken(m.group(1)) == null) {
                    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        }
        copy.handle(context, req, resp);
        return resp.getStatus() < HttpServletResponse.SC_MULTIPLE_CHOICES;
    }
}

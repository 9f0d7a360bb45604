package de.prinonor.powerfolder.server.webdav.methods;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.prinonor.powerfolder.server.webdav.DavContext;

/**
 * Checks the conditions of a request (its If header): every lock token it names must be a lock
 * that is held; else the request fails with 412 Precondition Failed.
 */
public class ConditionChecker {

    private static final Pattern TOKEN = Pattern.compile("<(opaquelocktoken:[^>]+)>");

    private final LockManager lockManager;

    public ConditionChecker(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    /**
     * @return true if the request may go on; false if it was answered with
     *         412.
     */
    public boolean checkConditions(DavContext context, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        String ifHeader = req.getHeader("If");
        if (ifHeader == null) {
            return true;
        }
        Matcher m = TOKEN.matcher(ifHeader);
        while (m.find()) {
            if (lockManager.findByToken(m.group(1)) == null) {
                resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
        }
        return true;
    }
}

/*
 * Defines the one callback that serves an HTTP request against a resource session, reporting I/O
 * failures and resource errors as checked exceptions.
 */
package de.prinonor.powerfolder.server.resource;

import de.prinonor.powerfolder.server.resource.exception.ResourceException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestHandler {

    void handle(ResourceSession session, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ResourceException;
}

package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Builds the HTML responses of the REST resources.
 */
public final class ResponseHelper {

    private ResponseHelper() {
    }

    /**
     * The page as given, with its Content-Security-Policy and CORS headers for the host.
     */
    public static Response rawWithHeaderCSPAndCORS(String host, String page, String csp) {
        return Response.status(200)
                .entity(page)
                .header("Content-Security-Policy", csp)
                .header("Access-Control-Allow-Origin", "http://" + host)
                .header("Access-Control-Allow-Methods", "GET")
                .build();
    }

    public static Response errorPageNotFound(String host, Exception e) {
        return Response.status(404)
                .type(MediaType.TEXT_HTML_TYPE)
                .entity("<!DOCTYPE html>\n<html><head><title>Not found</title></head>"
                        + "<body><h1>Not found</h1></body></html>\n")
                .build();
    }
}

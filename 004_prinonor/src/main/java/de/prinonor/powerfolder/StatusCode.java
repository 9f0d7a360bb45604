/*
 * Maps numeric request result codes to named constants and back. Each constant holds its number,
 * getCode reads it, and getEnum finds the constant by scanning values().
 */
package de.prinonor.powerfolder;

/**
 * Result codes of requests (the HTTP status codes).
 */
public enum StatusCode {

    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    MOVED_PERMANENTLY(301),
    NOT_MODIFIED(304),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    CONFLICT(409),
    GONE(410),
    PRECONDITION_FAILED(412),
    REQUEST_TOO_LONG(413),
    EXPECTATION_FAILED(417),
    METHOD_FAILURE(420),
    FAILED_DEPENDENCY(424),
    TOO_MANY_REQUESTS(429),
    UNAVAILABLE_FOR_LEGAL_REASONS(451),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the status of the code, or null if none has it.
     */
    public static StatusCode getEnum(int code) {
        // Scans in declaration order. The codes are distinct, so at most one matches: 404 yields
        // NOT_FOUND, while 418 matches nothing and falls through to null.
        for (StatusCode status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}

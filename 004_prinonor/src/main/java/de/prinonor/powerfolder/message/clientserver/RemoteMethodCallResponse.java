package de.prinonor.powerfolder.message.clientserver;

/**
 * The outcome of a {@link RemoteMethodCallRequest}: the method's result, or the exception it
 * threw.
 */
public class RemoteMethodCallResponse extends Response {

    private static final long serialVersionUID = 100L;

    private final Object result;
    private final Throwable exception;

    public RemoteMethodCallResponse(RemoteMethodCallRequest request,
        Object result)
    {
        super(request);
        this.result = result;
        this.exception = null;
    }

    public RemoteMethodCallResponse(RemoteMethodCallRequest request,
        Throwable exception)
    {
        super(request);
        this.result = null;
        this.exception = exception;
    }

    public Object getResult() {
        return result;
    }

    /**
     * @return the exception the call threw, null if it returned normally
     */
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "RemoteMethodCallResponse " + getRequestId() + ": "
            + (exception != null ? exception : result);
    }
}

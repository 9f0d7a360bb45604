/*
 * Streams the given message back to a logged-in user as server-sent events, one word per event
 * with a short pause between them, and ends with a [DONE] event. send validates the message before
 * any SSE headers are set, so a missing or blank message gets an ordinary BAD_REQUEST response.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WingmanAPIServlet extends AbstractAPIServlet {

    private static final String PARAM_MESSAGE = "message";
    private static final String SSE_CONTENT_TYPE = "text/event-stream";
    private static final String SSE_DONE = "[DONE]";
    /**
     * Pause after each word event, in milliseconds.
     */
    private static final int STREAM_DELAY_MS = 80;

    public WingmanAPIServlet(final Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp)
        throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp)
        throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    public boolean sendAllowed(final HttpServletRequest req,
                               final HttpServletResponse resp) {
        return isLoggedIn();
    }

    public void send(final HttpServletRequest req,
                     final HttpServletResponse resp) throws IOException {

        String message = req.getParameter(PARAM_MESSAGE);

        if (message == null || message.trim().isEmpty()) {
            sendMessageWithStatus(req, resp,
                t(req, "api.missing_parameters"),
                StatusCode.BAD_REQUEST);
            return;
        }

        setupSSEResponse(resp);
        streamResponse(resp.getWriter(), message);
    }

    private void setupSSEResponse(final HttpServletResponse resp) {
        resp.setContentType(SSE_CONTENT_TYPE);
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Connection", "keep-alive");
    }

    /**
     * Splits on single spaces and re-appends the space to every word but the last, so the events
     * concatenate back to the message: "hi there" yields "hi " and then "there". Consecutive
     * spaces produce empty events. An interrupt stops the word loop early, but [DONE] is still
     * sent.
     */
    private void streamResponse(final PrintWriter writer, final String message) {
        String[] words = message.split(" ");

        for (int i = 0; i < words.length; i++) {
            sendSSEData(writer, words[i] + (i < words.length - 1 ? " " : ""));
            if (!sleep(STREAM_DELAY_MS)) break;
        }

        sendSSEData(writer, SSE_DONE);
    }

    /**
     * Each event is one data line followed by a blank line, flushed at once so the client receives
     * it without waiting for the rest of the stream.
     */
    private void sendSSEData(final PrintWriter writer, final String data) {
        writer.write("data: " + data + "\n\n");
        writer.flush();
    }

    private boolean sleep(final int millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, then returns false
            // so the caller stops streaming.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

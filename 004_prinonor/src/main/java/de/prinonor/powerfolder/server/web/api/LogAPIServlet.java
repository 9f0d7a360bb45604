/*
 * Serves buffered log records to administrators as JSON. The constructor switches LoggingManager
 * to buffered logging at INFO. getAll copies the buffered handler's records and filters them by
 * the optional level and timestamp parameters. Each record is converted to a JSON object and sent
 * with the paging information of a PageList built over the same copy.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API access to display logs
 * 
 */
public class LogAPIServlet extends AbstractAPIServlet {

    public LogAPIServlet(Controller controller) {
        super(controller);
        // Runs for each servlet instance and sets the buffered logging level to INFO.
        LoggingManager.setBufferedLogging(Level.INFO);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        RequestUtils.setJsonResponseHeaders(resp);

        // Admin permission is checked before the action is read, so it applies to every request,
        // including unknown actions.
        Account account = requiredAdminPermission();

        final String action = req.getParameter("action");
        if ("getAll".equalsIgnoreCase(action)) {
            getAll(req, resp, account);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.action_not_found"), 404);
        }
    }

    private void getAll(HttpServletRequest req, HttpServletResponse resp, Account account) throws IOException {
        Level level;
        try {
            // Level.parse accepts level names or integer strings. A missing parameter or an
            // unparsable value throws, and is caught here, so the level becomes null and no level
            // filter is applied.
            level = Level.parse(req.getParameter("level"));
        } catch (Exception e) {
            level = null;
        }

        long ts = 0;
        String tss = req.getParameter("timestamp");
        try {
            // A missing or non-numeric timestamp leaves ts at 0, which disables the time filter
            // below.
            ts = Long.parseLong(tss);
        } catch (NumberFormatException e) {
            // ignore
        }

        // The records are copied into a new list, so records logged while the response is built do
        // not change what is iterated.
        List<LogRecord> logRecordList = new ArrayList<>(LoggingManager.getBufferedHandler().getLogRecords());
        // Create page list.
        PageList<LogRecord> logRecords = new PageList<>(logRecordList);
        String pageS = req.getParameter("page");
        String sizeS = req.getParameter("size");
        logRecords.applyPaging(pageS, sizeS);

        JSONArray jsonArray = new JSONArray();
        try {
            for (LogRecord logRecord : logRecordList) {
                // Filter level
                if (null != level && logRecord.getLevel() != level) {
                    continue;
                }

                // Filter timestamp
                if (0 != ts && ts > logRecord.getMillis()) {
                    continue;
                }

                JSONObject message = new JSONObject();

                message.put("level", logRecord.getLevel().toString());
                message.put("timestamp", logRecord.getMillis());
                message.put("message", logRecord.getMessage());
                String logger = logRecord.getLoggerName();
                // Keeps the text after the last dot, or the whole name when it has no dot. The
                // logger field is only written when that part is longer than two characters.
                String loggerWithoutPath = logger.substring(logger.lastIndexOf('.') + 1, logger.length());
                if (2 < loggerWithoutPath.length()) {
                    message.put("logger", loggerWithoutPath.replace("de.prinonor.powerfolder.", ""));
                }
                if (null != logRecord.getThrown()) {
                    // The throwable's stack trace is printed into a string, so the client gets it
                    // as one text field.
                    Throwable thrown = logRecord.getThrown();
                    final StringWriter sw = new StringWriter();
                    PrintWriter pw = null;
                    try {
                        pw = new PrintWriter(sw, true);
                        thrown.printStackTrace(pw);
                    } finally {
                        if (null != pw) {
                            pw.flush();
                            pw.close();
                        }
                    }
                    sw.flush();
                    message.put("stacktrace", sw.toString());
                }
                jsonArray.put(message);
            }

            // Send data set with page list information.
            sendResultSetWithPageable(req, resp, jsonArray, logRecords);
        } catch (JSONException e) {
            logAPI("Cannot create logs");
            // A JSON failure answers 500 rather than a partial list.
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), 500);
        }
    }

}

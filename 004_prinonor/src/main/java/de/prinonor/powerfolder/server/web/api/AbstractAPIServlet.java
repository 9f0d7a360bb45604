/*
 * Dispatches API calls by reflection. The "action" request parameter names a public method
 * declared on the concrete subclass that takes (HttpServletRequest, HttpServletResponse). A
 * companion public method with the same parameters, named action + "Allowed", must return Boolean
 * true before the action runs. callActionMethod resolves the action, logs the caller, runs the
 * authorization method, sets JSON headers and invokes the action; lookup and access failures
 * become 400 or 403 replies, and exceptions thrown inside the invoked methods are unwrapped and
 * rethrown. The remaining helpers parse request parameters leniently and look up an account from
 * id, username or email parameters.
 */
package de.prinonor.powerfolder.server.web.api;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractAPIServlet extends BaseServlet {

    /**
     * Keys for localized response texts, resolved by subclasses through t(req, key); for example,
     * AutoCompleteAPIServlet answers any failed search with API_SERVER_ERROR.
     */
    protected static final String API_SERVER_ERROR = "api.server_error";
    protected static final String API_DATA_CREATED = "api.data_created";
    protected static final String API_DATA_UPDATED = "api.data_updated";
    protected static final String API_DATA_UNCHANGED = "api.data_unchanged";
    protected static final String API_DATA_DELETED = "api.data_deleted";
    protected static final String API_ALREADY_EXISTS = "api.already_exists";
    protected static final String API_MISSING_PARAMETERS = "api.missing_parameters";
    protected static final String API_ACTION_NOT_ALLOWED = "api.action_not_allowed";

    /**
     * Turns an action name into its authorization method name, e.g. "delete" becomes
     * "deleteAllowed"; ignoreMethod also uses it, so no authorization method can itself be
     * dispatched as an action.
     */
    private static final String METHOD_ALLOWED_SUFFIX = "Allowed";

    @SuppressWarnings("WeakerAccess")
    protected AbstractAPIServlet(Controller controller) {
        super(controller);
    }

    protected String getAPIName() {
        // Name used in log lines, e.g. AutoCompleteAPIServlet gives "AutoCompleteAPI"; replace
        // removes every occurrence of "Servlet", not only a trailing one.
        return getClass().getSimpleName().replace("Servlet", "");
    }


    /**
     * The order of steps sets the outcome: an unknown action gets 400, while a known action
     * without a public ...Allowed method gets 403. The action body runs only after its
     * authorization method has returned true.
     */
    protected void callActionMethod(final HttpServletRequest req,
                                    final HttpServletResponse resp) throws IOException, ServletException {
        // Check action param
        String action = req.getParameter("action");
        if (StringUtils.isBlank(action)) {
            actionNotFound(req, resp);
            return;
        }

        // Reserved method names are never callable as actions
        if (ignoreMethod(action)) {
            actionNotFound(req, resp);
            return;
        }

        Method m;
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, so public
            // methods inherited from this base class or from a parent subclass cannot be reached
            // as actions, and the exact two-parameter signature is required.
            m = getClass().getDeclaredMethod(action,
                    HttpServletRequest.class, HttpServletResponse.class);

            // A non-public match is raised as IllegalAccessException so that it shares the 403
            // handling in the catch below instead of being invoked.
            if (!Modifier.isPublic(m.getModifiers())) {
                throw new IllegalAccessException("Method " + m.getName()
                        + " needs to be public");
            }

        } catch (IllegalAccessException e) {
            logWarning(e.getMessage() + " - Access denied to "
                    + RequestUtils.dumpRequest(req));
            logFine(e);
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return;
        } catch (NoSuchMethodException e) {
            // Try to determine why.
            for (Method method : getClass().getDeclaredMethods()) {
                if (method.getName().equalsIgnoreCase(action)) {
                    logWarning(getAPIName() + '#'
                            + action + ". Action method mismatch. Found: "
                            + method + " - Access denied to "
                            + RequestUtils.dumpRequest(req), e);
                }
            }
            // The action comes straight from the request, so it is HTML-encoded before it goes
            // into the log.
            logWarning(getAPIName() + ": Action "
                    + AntiXSS.htmlEncode(action)
                    + " not found. Available actions: "
                    + getAvailableActions() + " - Access denied to "
                    + RequestUtils.dumpRequest(req));
            actionNotFound(req, resp);
            return;
        }

        String allowMethodName = action + METHOD_ALLOWED_SUFFIX;
        try {
            // This no-argument getAccount() is inherited and differs from the request-parameter
            // overload below; "none" is logged when it returns null.
            Account account = getAccount();
            String msg = getAPIName() + '#' + action + " - called by [%s from %s]";
            logAPI(msg,
                    account != null ? account.getUsername() : "none",
                            req.getRemoteAddr());

            Method allowed = getClass().getDeclaredMethod(allowMethodName,
                    HttpServletRequest.class, HttpServletResponse.class);
            if (!Modifier.isPublic(allowed.getModifiers())) {
                throw new IllegalAccessException("Authorization method "
                        + allowed.getName() + " needs to be public");
            }

            // The authorization method runs on this instance with the same request and response
            // and may already have written a reply itself, which is why the denial below checks
            // isCommitted before sending 403.
            Object result = allowed.invoke(AbstractAPIServlet.this, req, resp);
            if (result == null) {
                logWarning("'" + allowMethodName
                        + "' authorization method needs to return boolean on "
                        + getAPIName() + " - Access denied to "
                        + RequestUtils.dumpRequest(req));
            }
            // Only Boolean.TRUE authorizes; null (also logged above), false, or a non-Boolean
            // return value such as a String all deny.
            boolean authorized = result != null && result instanceof Boolean
                    && (Boolean) result;
            if (!authorized) {
                if (!resp.isCommitted()) {
                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                }
                return;
            }

            // JSON headers are set only after authorization succeeds and before the action writes
            // its body; denials go through sendMessageWithStatus instead.
            RequestUtils.setJsonResponseHeaders(resp);

            m.invoke(AbstractAPIServlet.this, req, resp);
        } catch (IllegalAccessException e) {
            logWarning(e.getMessage() + " - Access denied to "
                    + RequestUtils.dumpRequest(req));
            logFine(e);
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
        } catch (NoSuchMethodException e) {
            // A public action without a matching ...Allowed method is never run and is answered
            // with 403.
            logWarning("'" + allowMethodName
                    + "' authorization method not found on " + getAPIName()
                    + " - Access denied to " + RequestUtils.dumpRequest(req));
            logFine(e);
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
        } catch (InvocationTargetException e) {
            // Unwraps exceptions thrown inside the authorization or action method so that callers
            // see the original type. IOException, ServletException, the project's
            // SecurityException (unchecked, since this method does not declare it) and other
            // runtime exceptions are rethrown unchanged; any other checked exception is wrapped in
            // a RuntimeException.
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            if (e.getTargetException() instanceof ServletException) {
                throw (ServletException) e.getTargetException();
            }
            if (e.getTargetException() instanceof de.prinonor.powerfolder.security.SecurityException) {
                throw (de.prinonor.powerfolder.security.SecurityException) e.getTargetException();
            }
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new RuntimeException(e.getTargetException());
        }
    }

    /**
     * Feeds only the "not found" log message: public declared names that ignoreMethod does not
     * exclude, with overloads collapsed to one entry by the HashSet.
     */
    private Collection<String> getAvailableActions() {
        Collection<String> actions = new HashSet<>();
        for (Method method : getClass().getDeclaredMethods()) {
            if (!ignoreMethod(method.getName())) {
                if (Modifier.isPublic(method.getModifiers())) {
                    actions.add(method.getName());
                }
            }
        }
        return actions;
    }

    /**
     * Ignore some methods.
     *
     * @return true if the method should be ignore, otherwise false.
     */
    private boolean ignoreMethod(String name) {
        // The three reserved names are compared ignoring case, but the suffix test is
        // case-sensitive, so "DOGET" is excluded while "fooALLOWED" is not.
        return "callActionMethod".equalsIgnoreCase(name)
                || "doGet".equalsIgnoreCase(name)
                || "doPost".equalsIgnoreCase(name)
                || name.endsWith(METHOD_ALLOWED_SUFFIX);

    }

    /**
     * Both a blank and an unknown action get 400; script tags are stripped from the echoed action
     * name.
     */
    protected final void actionNotFound(HttpServletRequest req,
                                        HttpServletResponse resp) throws IOException
    {
        String action = req.getParameter("action");
        if (StringUtils.isNotBlank(action)) {
            sendMessageWithStatus(req, resp, "Action " +
                            AntiXSS.removeScriptTags(action) + " not found",
                    StatusCode.BAD_REQUEST);
        } else {
            sendMessageWithStatus(req, resp, "Action missing",
                    StatusCode.BAD_REQUEST);
        }
    }

    protected final void pageNotFound(HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        // Replies 404 and echoes the request URI with script tags removed.
        sendMessageWithStatus(req, resp, AntiXSS.removeScriptTags(req.getRequestURI()),
                StatusCode.NOT_FOUND);
    }

    protected final void missingParameter(HttpServletRequest req,
                                          HttpServletResponse resp, String param) throws IOException {
        // Replies 400 with a localized text that takes the missing parameter's name as its
        // argument.
        sendMessageWithStatus(req, resp, t(req, "api.parameter_missing", param),
                StatusCode.BAD_REQUEST);
    }

    /**
     * Returns null when the parameter is blank or does not parse; after trimming, every '-' is
     * turned into a space before Format.parseDateCanonical is tried.
     */
    protected Date parseDateParameter(HttpServletRequest req, String param) {
        Date date = null;
        String paramStr = req.getParameter(param);
        if (StringUtils.isNotBlank(paramStr)) {
            paramStr = paramStr.trim().replace("-", " ");
            try {
                date = Format.parseDateCanonical(paramStr);
            } catch (ParseException e) {
                // ok
            }
        }
        return date;
    }

    /**
     * Blank gives null; otherwise the raw value, untrimmed unlike in parseDateParameter, goes to
     * DateUtil.parseISODateTime.
     */
    protected Date parseJsonDateParameter(HttpServletRequest req, String param) {
        String paramStr = req.getParameter(param);
        if (StringUtils.isNotBlank(paramStr)) {
            return DateUtil.parseISODateTime(paramStr);
        }
        return null;
    }

    /**
     * Returns -1 for blank or non-numeric input, so an explicit "-1" looks the same as a missing
     * value. Long.valueOf does not trim: "12" gives 12, but " 12" and "12a" both give -1.
     */
    protected long parseLongParameter(HttpServletRequest req, String param) {
        long l = -1;
        String paramStr = req.getParameter(param);
        if (StringUtils.isNotBlank(paramStr)) {
            try {
                l = Long.valueOf(paramStr);
            } catch (NumberFormatException e) {
                // ok
            }
        }
        return l;
    }

    /**
     * Returns null for blank or non-integer input; values outside the int range also give null,
     * e.g. "3000000000" raises NumberFormatException.
     */
    protected Integer getParameterInt(HttpServletRequest req, String param) {
        String parameter = req.getParameter(param);
        if (StringUtils.isBlank(parameter)) {
            return null;
        }
        try {
            return Integer.valueOf(parameter);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Blank gives null. Boolean.valueOf ignores case, so after trimming only "true" in any case
     * gives true, and every other non-blank value gives false.
     */
    protected Boolean getParameterBoolean(HttpServletRequest req, String param) {
        String parameter = req.getParameter(param);
        if (StringUtils.isBlank(parameter)) {
            return null;
        }
        try {
            return Boolean.valueOf(parameter.trim().toUpperCase());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The id is tried under four spellings of the parameter name, and "name" is preferred over
     * "username"; all "emails" values are passed on. Lookup then proceeds id, username, emails,
     * falling through whenever a step finds nothing.
     */
    protected Account getAccount(HttpServletRequest req) {
        String id = req.getParameter("id");
        if (id == null) {
            id = req.getParameter("ID");
        }
        if (id == null) {
            id = req.getParameter("Id");
        }
        if (id == null) {
            id = req.getParameter("iD");
        }
        String username = req.getParameter("name");
        if (username == null) {
            username = req.getParameter("username");
        }
        String[] emails = req.getParameterValues("emails");

        return getAccount(id, username, emails);
    }

    /**
     * The first match wins: an id that resolves returns before username or emails are used, and a
     * non-blank id with no match falls through. The username and each email (also trimmed) are
     * lower-cased before lookup. The result is null when nothing matches or every input is blank.
     */
    private Account getAccount(String id, String username, String[] emails) {
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        if (StringUtils.isNotBlank(id)) {
            Account account = accountDAO.findById(id);
            if (account != null) {
                return account;
            }
        }
        if (StringUtils.isNotBlank(username)) {
            Account account = accountDAO.findByUsername(username
                    .toLowerCase());
            if (account != null) {
                return account;
            }
        }
        if (emails != null && emails.length > 0) {
            for (String email : emails) {
                Account account = accountDAO.findByEmail(email.trim()
                        .toLowerCase());
                if (account != null) {
                    return account;
                }
            }
        }
        return null;
    }
}

/*
 * Routes an HTTP request to one of the subject object's public methods marked with WebAction,
 * chosen by the value of a fixed request parameter. The constructor scans the subject's class once
 * and builds a name-to-method map, throwing ActionException on a wrong signature or a duplicate
 * name. dispatch then reads the parameter, looks the name up and invokes the method reflectively.
 * It unwraps exceptions so callers see the action's own ServletException, IOException or
 * RuntimeException.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class ActionDispatcher {

    private final Object subject;
    private final String parameterName;
    /**
     * Maps action name to method; the null key holds the default action, which a request without
     * the parameter reaches because getParameter returns null then.
     */
    private final HashMap<String, Method> actions;

    public ActionDispatcher(Object subject, String parameterName) {
        Reject.ifNull(subject, "subject must not be null");
        Reject.ifNull(parameterName, "parameter name must not be null");
        this.subject = subject;
        this.parameterName = parameterName;
        actions = collectActions();
    }

    private HashMap<String, Method> collectActions() {
        HashMap<String, Method> result = new HashMap<>();
        // getMethods yields public methods, inherited ones included, in no fixed order, so a
        // conflict is thrown whichever of the two methods comes first.
        for (Method m : subject.getClass().getMethods()) {
            WebAction annotation = m.getAnnotation(WebAction.class);
            if (annotation != null) {
                validateSignature(m);
                // A blank name falls back to the method name: @WebAction(name = "", isDefault =
                // true) on a method save registers both "save" and the null default key.
                String name = StringUtils.isBlank(annotation.name()) ? m.getName() : annotation.name();
                if (result.containsKey(name)) {
                    reportNamingConflict(name, result.get(name), m);
                }
                result.put(name, m);
                if (annotation.isDefault()) {
                    if (result.containsKey(null)) {
                        reportNamingConflict("DEFAULT_ACTION", result.get(null), m);
                    }
                    result.put(null, m);
                }
            }
        }
        return result;
    }

    public void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String actionName = request.getParameter(parameterName);
        try {
            // actionNotFound always throws, so the invoke below only runs for a registered name.
            if (!actions.containsKey(actionName)) {
                actionNotFound(actionName);
            }
            actions.get(actionName).invoke(subject, request, response);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Checked causes are rethrown as their own type so the container handles them as if
            // the action had thrown directly; anything else is wrapped.
            if (e.getCause() instanceof ServletException) {
                throw (ServletException) e.getCause();
            }
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e);
        }
    }

    private void validateSignature(Method m) {
        Class<?>[] types = m.getParameterTypes();
        // The types must match exactly because dispatch always invokes with exactly a request and
        // a response.
        if (types.length == 2 && types[0].equals(HttpServletRequest.class) && types[1].equals(HttpServletResponse.class)) {
            return;
        }
        throw new ActionException("Incorrect Signature: Method %s should take 2 parameters of types %s and %s "
                , m.getName(), HttpServletRequest.class.getName(), HttpServletResponse.class.getName());
    }

    private void actionNotFound(String actionName) {
        throw new ActionException("Action '%s' not found.", actionName);
    }

    private void reportNamingConflict(String name, Method m1, Method m2) {
        throw new ActionException("Naming conflict in %s: Methods %s and %s are both assigned to action %s",
                subject.getClass(), m1.getName(), m2.getName(), name);
    }

    public class ActionException extends RuntimeException {
        private static final long serialVersionUID = -6291557904476883956L;

        ActionException(String message, Object... params) {
            super(String.format(message, params));
        }
    }
}

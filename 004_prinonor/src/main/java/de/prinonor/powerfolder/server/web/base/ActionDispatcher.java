/*
 * Maps request parameter values to public methods of a subject object that carry the Action
 * annotation, and calls the matching method for each request. The constructor scans the subject's
 * class once by reflection and checks that each marked method takes exactly (HttpServletRequest,
 * HttpServletResponse). It stores the methods by action name in a map that is only read
 * afterwards. A default-action method is also stored under the null key, which is the key a
 * request without the parameter looks up. dispatch unwraps exceptions thrown by the invoked
 * method, so servlet and IO failures reach the container as themselves.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet action dispatching
 *
 */
@Deprecated
public class ActionDispatcher {

    /**
     * Object whose annotated methods are invoked; it is fixed for the dispatcher's life and is the
     * target of every invoke call.
     */
    private final Object subject;

    private final String parameterName;

    /**
     * Action name to method. The null key holds the default action, which works because HashMap
     * accepts a null key.
     */
    private final HashMap<String, Method> actionMap;

    public ActionDispatcher(Object subject, String parameterName) {
        Reject.ifNull(subject, "subject must not be null");
        Reject.ifNull(parameterName, "parameter name must not be null");

        this.subject = subject;
        this.parameterName = parameterName;
        // Scanning in the constructor means a bad signature or a naming conflict fails
        // construction at once instead of at the first request.
        this.actionMap = scanAnnotatedMethods();
    }

    private HashMap<String, Method> scanAnnotatedMethods() {
        HashMap<String, Method> actionMap = new HashMap<String, Method>();

        Class<?> subjectClass = subject.getClass();
        // getMethods returns only public methods, inherited ones included, so annotated private or
        // protected methods are never registered.
        Method[] methods = subjectClass.getMethods();

        for (Method method : methods) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation != null) {
                validateSignature(method);

                // A blank name falls back to the method name, e.g. @Action(name="") on fooBar
                // registers the key "fooBar".
                String actionName = StringUtils.isBlank(annotation.name()) ? method
                    .getName() : annotation.name();

                // Duplicate names throw instead of letting the later method silently overwrite the
                // earlier one.
                if (actionMap.containsKey(actionName)) {
                    reportNamingConflict(actionName, actionMap.get(actionName),
                        method);
                }

                actionMap.put(actionName, method);

                // A default method ends up in the map twice: under its own name and under null.
                if (annotation.isDefaultAction()) {
                    if (actionMap.containsKey(null)) {
                        reportNamingConflict("DEFAULT_ACTION", actionMap
                            .get(null), method);
                    }
                    actionMap.put(null, method);
                }
            }
        }

        return actionMap;
    }

    public void dispatch(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // getParameter returns null when the parameter is absent, and that value selects the
        // null-key default entry.
        String actionName = request.getParameter(parameterName);
        try {
            // reportMissingAction always throws, so the lookup below never runs for an unknown
            // name.
            if (!actionMap.containsKey(actionName)) {
                reportMissingAction(actionName);
            }

            actionMap.get(actionName).invoke(subject, request, response);

        } catch (InvocationTargetException ex) {
            // The reflective wrapper is removed so callers see the method's own ServletException,
            // IOException or runtime exception. Any other checked cause is wrapped in a
            // RuntimeException.
            if (ex.getCause() instanceof ServletException) {
                throw (ServletException) ex.getCause();
            }
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            if (ex.getCause() instanceof ServletException) {
                throw (ServletException) ex.getCause();
            }
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new RuntimeException(ex);
        }
    }

    private void validateSignature(Method method) {
        Class<?>[] argumentTypes = method.getParameterTypes();
        // Types must match exactly; a method declaring ServletRequest or ServletResponse instead
        // is rejected.
        if (argumentTypes.length == 2
            && argumentTypes[0].equals(HttpServletRequest.class)
            && argumentTypes[1].equals(HttpServletResponse.class))
        {
            return;
        }

        ActionException e = new ActionException(
            "Incorrect Signature: Method %s should take 2 parameters of types %s and %s ",
            method.getName(), HttpServletRequest.class.getName(),
            HttpServletResponse.class.getName());
        throw e;
    }

    private void reportMissingAction(String actionName) {
        ActionException e = new ActionException("Action '" + actionName
            + "' not found.");
        throw e;
    }

    private void reportNamingConflict(String actionName, Method methodA,
        Method methodB)
    {
        ActionException e = new ActionException(
            "Naming conflict in %s: Methods %s and %s are both assigned to action %s",
            subject.getClass(), methodA.getName(), methodB.getName(), actionName);
        throw e;
    }

    /**
     * Non-static inner class, so each instance belongs to a dispatcher instance; the message is
     * built with String.format from the given arguments.
     */
    public class ActionException extends RuntimeException {
        private static final long serialVersionUID = -6291557904476883956L;

        ActionException(String message, Object... args) {
            super(String.format(message, args));
        }
    }

}

/*
 * Acts as a filter around the rest of the chain, turning exceptions into log entries and, for some
 * of them, error responses. Security failures give 403, unavailable resources 412 with a
 * translated message, illegal arguments 400, and ServletExceptions caused by FileNotFoundException
 * give 404. Every message sent to the client is HTML-encoded first. Other exceptions are logged
 * and rethrown, as are the mapped ones when the response is not HTTP. Catch order matters, because
 * Java uses the first matching clause; IllegalArgumentException must stay ahead of
 * RuntimeException.
 */
package de.prinonor.powerfolder.server.web.setup;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.security.SecurityException;
import java.io.FileNotFoundException;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;

public class ResourceServlet implements Filter {
    private static final Logger logger = Logger.getLogger(ResourceServlet.class
        .getName());

    /**
     * No filter state is set up or released.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (SecurityException e) {
            // The URI and remote address are added to the warning only for HTTP requests.
            String identity = "";
            if (request instanceof HttpServletRequest) {
                identity = " to "
                    + ((HttpServletRequest) request).getRequestURI();
                identity += " from " + request.getRemoteAddr();
            }
            logger.warning(e.getMessage() + identity);
            if (response instanceof HttpServletResponse) {
                HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                    AntiXSS.htmlEncode(e.getMessage()));
            } else {
                throw e;
            }
        } catch (Error e) {
            logRequestError(Level.WARNING, request,
                "Error in servlet: " + e.toString(), e);
            throw e;
        } catch (UnavailableException e) {
            // Translations use the web interface class loader of the server folder when a
            // controller is found on the request, and otherwise the thread's context loader.
            Controller controller = CookieFilter
                .getControllerFromRequest(request);
            ClassLoader classLoader;
            if (controller != null) {
                classLoader = ServerServices.getInstance(controller)
                    .getServerFolder().createWebInterfaceClassLoader();
            } else {
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            Translator translator = Translator.findOrCreate(
                (HttpServletRequest) request, classLoader, null);
            logger.warning(e.getTranslatedMessage(translator));
            if (response instanceof HttpServletResponse) {
                HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                httpServletResponse
                    .sendError(
                        HttpServletResponse.SC_PRECONDITION_FAILED,
                        AntiXSS.htmlEncode(e
                            .getTranslatedMessage(translator)));
            } else {
                throw e;
            }

        } catch (EofException e) {
            // An EofException is logged without a stack trace and rethrown.
            logRequestError(Level.WARNING, request, e.toString(), null);
            throw e;
        } catch (RemoteCallException e) {
            // A remote call failing because of a connection problem is logged with its message
            // only; other causes get a full stack trace.
            if (e.getCause() instanceof ConnectionException) {
                logRequestError(Level.WARNING, request, e.getMessage(), null);
            } else {
                logRequestError(Level.WARNING, request, e.toString(), e);
            }
            throw e;
        } catch (IllegalArgumentException e) {
            // This is the one mapped case that is not rethrown, so the 400 response ends the
            // request.
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                AntiXSS.htmlEncode(e.getMessage()));
            logRequestError(Level.WARNING, request, e.toString(), e);
        } catch (RuntimeException e) {
            // A runtime exception wrapping an EofException is logged at FINE without a trace; all
            // others at WARNING with the trace.
            if (e.getCause() instanceof EofException) {
                logRequestError(Level.FINE, request, e.toString(), null);
            } else {
                logRequestError(Level.WARNING, request, e.toString(), e);
            }
            throw e;
        } catch (IOException e) {
            logRequestError(Level.WARNING, request, e.toString(), e);
            throw e;
        } catch (ServletException e) {
            // The 404 body carries the message of the FileNotFoundException cause, not the
            // wrapper's message.
            if (e.getCause() instanceof FileNotFoundException) {
                String details = "";
                if (request instanceof HttpServletRequest) {
                    details = " to "
                        + ((HttpServletRequest) request).getRequestURI();
                    details += " from " + request.getRemoteAddr();
                }
                logger.warning(e.getMessage() + details);
                if (response instanceof HttpServletResponse) {
                    HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                    httpServletResponse.sendError(
                        HttpServletResponse.SC_NOT_FOUND,
                        AntiXSS.htmlEncode(((FileNotFoundException) e
                            .getCause()).getMessage()));
                } else {
                    throw e;
                }
            } else {
                logRequestError(Level.SEVERE, request,
                    "ServletException in servlet: " + e, e);
                throw e;
            }
        }
    }

    /**
     * Labels the entry with the request URI and any action parameter, for example "/files#delete".
     * The full request dump is added only when FINER is enabled. Nothing at all is written when
     * throwable is null.
     */
    private static void logRequestError(Level level, ServletRequest request,
        String shortMessage, Throwable throwable)
    {
        String logMessage = "";
        String requestMessage = "";
        if (request instanceof HttpServletRequest) {
            String action = ((HttpServletRequest) request).getRequestURI();
            if (request.getParameter("action") != null) {
                action = action + "#";
                action = action + request.getParameter("action");
            }
            if (logger.isLoggable(Level.FINER)) {
                logMessage = action + "\n";
                logMessage += RequestUtils
                    .dumpRequest((HttpServletRequest) request);
            }

            requestMessage = action + " ";
        }
        // The entry at the given level is written only while FINE is disabled; with FINE enabled,
        // the FINE and FINER entries below record the throwable instead.
        if (throwable != null && !logger.isLoggable(Level.FINE)) {
            logger.log(level, requestMessage + shortMessage, throwable);
        }
        if (throwable != null) {
            logger.log(Level.FINER, logMessage + " " + throwable.toString(),
                throwable);
            logger.log(Level.FINE, throwable.toString(), throwable);
        }
    }
}

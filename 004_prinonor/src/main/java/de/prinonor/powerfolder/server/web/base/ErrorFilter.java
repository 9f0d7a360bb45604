/*
 * Runs the rest of the filter chain and turns its exceptions into HTTP errors or log records.
 * Security exceptions become 403, license limits become 412 with a translated message,
 * IllegalArgumentException becomes 400, and a ServletException caused by ForbiddenException
 * becomes 404. Each message is HTML-encoded with AntiXSS before sendError. All other exceptions
 * are logged through logRequestError and rethrown. Java takes the first matching catch, so
 * IllegalArgumentException is handled before the general RuntimeException clause, and Jetty's
 * EofException, an IOException subclass, is handled before the IOException clause.
 */
package de.prinonor.powerfolder.server.web.base;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.access.errors.ForbiddenException;
import de.prinonor.powerfolder.server.web.security.AccountAccessFilter;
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

/**
 * Filter to convert obscure servlet exceptions into usable error messages.
 */
public class ErrorFilter implements Filter {
    /**
     * Shared by doFilter and logRequestError. Its enabled levels decide which records
     * logRequestError writes.
     */
    private static final Logger logger = Logger.getLogger(ErrorFilter.class
        .getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // Not needed
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // Not needed
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException
    {
        // Exceptions from any later filter or servlet surface here. Without this filter they would
        // reach the container unconverted.
        try {
            chain.doFilter(request, response);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            // Stays empty for non-HTTP requests, so the warning then carries only the exception
            // message.
            String details = "";
            if (request instanceof HttpServletRequest) {
                details = " to " + ((HttpServletRequest) request).getRequestURI()
                    + " from " + request.getRemoteAddr();
            }
            logger.warning(e.getMessage() + details);
            // An error status can be sent only on an HTTP response. Otherwise the exception is
            // rethrown to the container.
            if (response instanceof HttpServletResponse) {
                // Prevent most code injection.
                ((HttpServletResponse) response).sendError(
                    HttpServletResponse.SC_FORBIDDEN,
                    AntiXSS.htmlEncode(e.getMessage()));
            } else {
                throw e;
            }
        }
        catch (Error e) {
            // Log error and rethrow
            logRequestError(Level.WARNING, request, "Error in servlet: "
                + e.toString(), e);
            // Errors are logged with their stack trace but never answered with a status; they
            // always propagate.
            throw e;
        } catch (LicenseLimitException limitException) {
            // When a controller is found for the request, translations load through the server
            // folder's class loader. Otherwise the thread's context class loader is used.
            Controller c = AccountAccessFilter.controllerFromRequest(request);
            ClassLoader classLoader;
            if (c != null) {
                ServerServices ss = ServerServices.getInstance(c);
                classLoader = ss.getServerFolder().getClassLoader();
            } else {
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            Translator t = Translator.findOrCreate((HttpServletRequest) request, classLoader, null);
            // The same localized text is logged and, encoded, sent to the client.
            logger.warning(limitException.getLocalizedMessage(t));
            if (response instanceof HttpServletResponse) {
                HttpServletResponse servletResponse = (HttpServletResponse) response;
                // 412 = Precondition Failed
                servletResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                        AntiXSS.htmlEncode(limitException.getLocalizedMessage(t)));
            } else {
                throw limitException;
            }
        } catch (EofException e) {
            // Logged with no stack trace, then rethrown.
            logRequestError(Level.WARNING, request, e.toString(), null);
            throw e;
        } catch (RemoteCallException e) {
            // Connection failures are logged by message only. Any other remote-call failure is
            // logged with its stack trace.
            if (e.getCause() instanceof ConnectionException) {
                logRequestError(Level.WARNING, request, e.getMessage(), null);
            } else {
                logRequestError(Level.WARNING, request, e.toString(), e);
            }
            throw e;
        } catch (IllegalArgumentException e) {
            // Send bad request, but filter out HTML tags.
            ((HttpServletResponse) response).sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                AntiXSS.htmlEncode(e.getMessage()));

            // The 400 is sent before logging. The exception is not rethrown, so doFilter returns
            // normally.
            logRequestError(Level.WARNING, request, e.toString(), e);
        }
        catch (RuntimeException e) {
            // If actual cause is EofException log as fine
            if (e.getCause() instanceof EofException) {
                // A runtime exception wrapping an EofException is logged only at FINE and without
                // a trace. Other runtime exceptions are logged at WARNING with a trace.
                logRequestError(Level.FINE, request, e.toString(), null);
            } else {
                logRequestError(Level.WARNING, request, e.toString(), e);
            }
            throw e;
        }
        catch(IOException e) {
            logRequestError(Level.WARNING, request, e.toString(), e);
            throw e;
        }
        catch (ServletException e) {
            // Only a ServletException whose cause is ForbiddenException is converted. Any other
            // one is logged at SEVERE and rethrown.
            if (!(e.getCause() instanceof ForbiddenException)) {
                logRequestError(Level.SEVERE, request,
                    "ServletException in servlet: " + e, e);
                throw e;
            }

            String details = "";
            if (request instanceof HttpServletRequest) {
                details = " to " + ((HttpServletRequest) request).getRequestURI()
                    + " from " + request.getRemoteAddr();
            }
            logger.warning(e.getMessage() + details);
            // The 404 body uses the cause's message, not the wrapping exception's.
            if (response instanceof HttpServletResponse) {
                // Prevent most code injection.
                ((HttpServletResponse) response).sendError(
                    HttpServletResponse.SC_NOT_FOUND,
                    AntiXSS.htmlEncode(e.getCause().getMessage()));
            } else {
                throw e;
            }
        }
    }

    /**
     * Writes up to three records. The first is at the given level, only when an exception is given
     * and FINE is off. The second is at FINER, with a request dump. The third is at FINE, with the
     * short error. So a call with a null exception and FINE off produces no visible record.
     */
    private static void logRequestError(Level level, ServletRequest request,
        String message, Throwable e)
    {
        // Both stay empty for non-HTTP requests, so records then hold only the message.
        String requestStr = "";
        String requestDump = "";
        if (request instanceof HttpServletRequest) {
            String requestURI = ((HttpServletRequest) request).getRequestURI();
            // Appends the action parameter, so URI /folders with action=delete becomes
            // "/folders#delete ".
            if (request.getParameter("action") != null) {
                requestURI += "#" + request.getParameter("action");
            }
            // The request dump is built only when FINER records would be written.
            if (logger.isLoggable(Level.FINER)) {
                requestDump = requestURI + "\n" + RequestUtils
                    .dumpRequest((HttpServletRequest) request);
            }
            requestStr = requestURI + " ";
        }

        // Log with the given level only if log FINE is not enabled.
        if (e != null && !logger.isLoggable(Level.FINE)) {
            // The caller's level is used only here, and only when FINE is off, so the same error
            // is not repeated at several levels.
            logger.log(level, requestStr + message, e);
        }

        // Without an exception, fall back to the message
        String errorStr = e != null ? e.toString() : message;

        // Log stack trace in finer
        logger.log(Level.FINER, requestDump + " " + errorStr, e);

        // Log short error for fine
        logger.log(Level.FINE, errorStr, e);
    }
}

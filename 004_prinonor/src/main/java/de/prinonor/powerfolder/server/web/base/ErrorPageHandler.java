/*
 * Writes Jetty error responses, choosing the body in a fixed order. Avatar URIs get no body. A
 * request attribute named errorMessage is written verbatim. JSON requests get the bare message.
 * Everything else gets a skinned Velocity error page with translator, language, tracking settings
 * and error details. Errors with code 500 or higher are logged with a stack trace before
 * rendering.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.skin.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.security.CspFilter;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.auth.XssEscapeHandler;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class ErrorPageHandler extends ErrorHandler {

    private static Logger logger =
        Logger.getLogger(ErrorPageHandler.class.getName());

    public static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";

    private static final String ERROR_TEMPLATE =
        "web-resources/templates/picasso/pages/extern/error.vm";

    private Controller controller;
    private AccountContextBuilder templateHelper;

    public ErrorPageHandler(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.controller = controller;

        // Built once and reused for every error page this handler renders.
        this.templateHelper = new AccountContextBuilder(controller);
    }

    @Override
    protected void writeErrorPage(HttpServletRequest request, Writer writer,
        int code, String message, boolean showStacks) throws IOException {

        Object errorMessage = request.getAttribute(ERROR_MESSAGE_ATTRIBUTE);

        // Checked before anything is written, so avatar requests end with an empty body.
        if (request.getRequestURI().startsWith("/avatars")) {
            // No error page for avatar requests
            return;
        }

        // The attribute takes precedence over both the JSON and the HTML paths. Its toString is
        // written as is.
        if (errorMessage != null) {
            writer.write(errorMessage.toString());
            return;
        }

        if (RequestUtils.isJsonRequest((ServletRequest) request)) {
            writer.write(message);
            return;
        }


        String skin = templateHelper.resolveSkin(request, null);

        VelocityContext context = new VelocityContext();

        this.templateHelper.putTemplateVariables(context, skin);

        CspFilter.attachNonce(context, request, true);
        context.put("title", this.templateHelper.getSkinTitle(skin));
        context.put("skinTitle", this.templateHelper.getSkinTitle(skin));

        context.put("requestURI", request.getRequestURI());

        Boolean showPoweredBy = ConfigurationServerEntry.WEB_SHOW_POWERED_BY
            .getValueBoolean(controller);
        context.put("showPoweredBy", showPoweredBy);

        // The tracking id is only put in the context when it is non-blank, so otherwise the
        // template sees no value at all.
        if (ConfigurationServerEntry
            .WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(this.controller)) {
            context.put("googleAdsConversionTrackingID",
                ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
                    .getValue(this.controller));
        }

        AmplitudeTracker.getInstance().populateContext(context, null);
        context.put("t", Translator.findOrCreate(request,
            ServerServices.getInstance(this.controller).getServerFolder()
                .createWebInterfaceClassLoader(),
            SessionAuth.getAccount()));
        context.put("language", Translator.getLanguage(request));

        // The servlet container stores the causing exception under this standard attribute name.
        Throwable t = (Throwable) request.getAttribute("javax.servlet.error.exception");

        // When Jetty gave no message, the exception's own message is used instead.
        if (message == null && t != null) {
            message = t.getMessage();
        }
        context.put("ErrorCode", code);
        context.put("ErrorMessage", message);
        context.put("showStacks", showStacks);
        context.put("ErrorThrowable", t);

        // For example, a 503 with message "Busy" and no exception is logged with a fresh
        // StackDump, so the log still carries the current stack. Messages that are null or contain
        // "insufficient content written" are not logged.
        if (code >= 500) {
            if (message != null && !message.contains("insufficient content written")) {
                if (t == null) {
                    t = new StackDump();
                }
                logger.log(Level.WARNING, "Error " + code + ": " + message + " on " + request.getRequestURI(), t);
            }
        }

        // Rendering failures are only logged, so the client may receive a partial or empty page.
        try {
            context.put("vt", VelocityTools.getInstance());
            XssEscapeHandler.attachTo(controller, context);
            Velocity.mergeTemplate(ERROR_TEMPLATE, "UTF-8", context, writer);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to render error page: " + e.getMessage(), e);
        }
    }

}

/*
 * Receives CSP violation reports that browsers POST and logs them, skipping reports that look like
 * noise from a browser extension or from the browser itself. It answers 204 on every path that
 * returns normally: when CSP is disabled, when the body is blank, when a report is suppressed,
 * after logging, and after an invalid-JSON warning. The report-only setting decides whether a
 * logged report goes out as a warning or as info.
 */
package de.prinonor.powerfolder.server.web.base;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to receive reports from
 * web browsers regarding CSP violations.
 *
 */
public class CspReportHandler extends BaseServlet {

    /**
     * Used as a cap on how many body lines are read, not on characters.
     */
    private static final int MAX_REPORT_CHARS = 10_000;
    /**
     * Pretty-printed output longer than this is cut to exactly this many characters, and "...
     * (truncated)" is appended.
     */
    private static final int MAX_PRETTY_JSON_CHARS = 50_000;

    private static final String MOZ_EXTENSION_PREFIX = "moz-extension";
    private static final String CHROME_EXTENSION_PREFIX = "chrome-extension";
    private static final String SAFARI_EXTENSION_PREFIX = "safari-extension";

    public CspReportHandler(Controller controller) {
        super(controller);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Boolean.TRUE.equals treats a null setting as disabled.
        if (!Boolean.TRUE.equals(ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController()))) {
            response.setStatus(204); // No Content, still OK
            return;
        }

        // The lines are joined with no separator. Line breaks in JSON are only whitespace, so
        // parsing is unaffected.
        String rawBody = request.getReader()
                .lines()
                .limit(MAX_REPORT_CHARS)
                .collect(Collectors.joining());

        if (rawBody.isBlank()) {
            response.setStatus(204);
            return;
        }

        try {
            // getAsJsonObject throws IllegalStateException when the root is not an object, for
            // example an array; the catch below handles that case.
            JsonObject root = JsonParser.parseString(rawBody).getAsJsonObject();
            // Accepts both the wrapped form {"csp-report":{...}} and a flat report object.
            JsonObject report = root.has("csp-report") ? root.getAsJsonObject("csp-report") : root;

            String blockedUri = report.has("blocked-uri") ? report.get("blocked-uri").getAsString() : "";
            String sourceFile = report.has("source-file") ? report.get("source-file").getAsString() : "";
            String violatedDirective = report.has("violated-directive") ? report.get("violated-directive").getAsString() : "";

            if (isIgnorableViolation(blockedUri, sourceFile, violatedDirective)) {
                logFine("CSP violation suppressed (browser/extension noise): " + blockedUri + " / " + sourceFile);
                response.setStatus(204);
                return;
            }

            String pretty = new GsonBuilder().setPrettyPrinting().create().toJson(root);

            if (pretty.length() > MAX_PRETTY_JSON_CHARS) {
                pretty = pretty.substring(0, MAX_PRETTY_JSON_CHARS) + "... (truncated)";
            }

            // In report-only mode the browser did not block anything, so the report goes out as a
            // warning; otherwise it goes out as info.
            if (Boolean.TRUE.equals(ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()))) {
                logWarning("CSP violation report received:\n" + pretty);
            } else {
                logInfo("CSP violation prevented and reported:\n" + pretty);
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            // The whole raw body is logged, up to the line cap.
            logWarning("CSP Violation Report Received (invalid JSON): " + rawBody);
        }

        response.setStatus(204); // No Content, still OK
    }

    /**
     * Nulls count as empty strings. A report is ignorable if source-file starts with a moz-,
     * chrome- or safari-extension prefix, compared in lowercase. It is also ignorable if
     * blocked-uri is "inline" and either source-file is "sandbox eval code" or the directive
     * starts with "script-src". That directive check is case-sensitive, so "script-src-elem"
     * matches but "Script-src" does not.
     */
    private boolean isIgnorableViolation(String blockedUri, String sourceFile, String violatedDirective) {
        if (sourceFile == null) {
            sourceFile = "";
        }
        if (blockedUri == null) {
            blockedUri = "";
        }
        if (violatedDirective == null) {
            violatedDirective = "";
        }

        String source = sourceFile.toLowerCase();
        if (source.startsWith(MOZ_EXTENSION_PREFIX)
                || source.startsWith(CHROME_EXTENSION_PREFIX)
                || source.startsWith(SAFARI_EXTENSION_PREFIX)) {
            return true;
        }

        if ("inline".equalsIgnoreCase(blockedUri)
                && ("sandbox eval code".equalsIgnoreCase(sourceFile)
                || violatedDirective.startsWith("script-src"))) {
            return true;
        }

        return false;
    }
}

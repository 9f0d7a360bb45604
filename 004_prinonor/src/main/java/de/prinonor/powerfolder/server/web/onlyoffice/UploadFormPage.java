/*
 * Renders an upload form for a folder from the metadata that
 * FileLinkAPIServlet.getUploadFormMetaData returns. The heading, description, password state and
 * expiration date from that metadata are placed into the template context. A missing folder gives
 * a 404. Metadata that is missing, or that lacks a required key, also gives a 404 through the
 * JSONException or NoSuchFileException catch. A submitted password is compared with the stored
 * one, and each failed attempt is delayed by one second.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFormPage extends BaseWebHandler {

	/**
	 * This key is used both to read the metadata and as the context key for the formatted date.
	 */
	private static final String EXPIRATION_DATE_KEY = "expiration_date";

	/**
	 * sanitize applies these patterns in this order and deletes every match. For example,
	 * "<script>x</script>" is removed whole by the first pattern.
	 */
	private static Pattern[] SCRIPT_PATTERNS = {
			Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE),
			Pattern.compile("</script>", Pattern.CASE_INSENSITIVE),
			Pattern.compile("<script(.*?)>",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
			Pattern.compile("eval\\((.*?)\\)",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
			Pattern.compile("expression\\((.*?)\\)",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
			Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE),
			Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE),
			Pattern.compile("onload(.*?)=",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL) };

	public UploadFormPage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/extern/uploadForm.vm";
	}

	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Folder folder = getFolder(request);
		if (folder == null) {
			response.sendError(404); // Folder not found
			return;
		}

		String folderID = getFolderID(request);
		getContext().put("folderID", folderID);
		getContext().put("hasUploadForm", Boolean.TRUE);

		try {
			JSONObject uploadFormMetaData = FileLinkAPIServlet.getUploadFormMetaData(folder);

			// org.json's get and getString throw JSONException when a key is absent. The metadata
			// therefore needs "heading", "description" and a string "password", or the request
			// ends in a 404.
			String s = uploadFormMetaData.get("heading").toString();
			String s1 = uploadFormMetaData.get("description").toString();
			String string = uploadFormMetaData.getString("password");

			// Only a non-blank stored password marks the form as password protected.
			if (string != null && StringUtils.isNotBlank(string)) {
				getContext().put("isPasswordProtected", Boolean.TRUE);
			}

			String parameter = request.getParameter("password");
			// isPasswordCorrect is set only when a non-blank password was submitted; otherwise the
			// template receives no such value.
			if (parameter != null && StringUtils.isNotBlank(parameter)) {
				boolean equals = parameter.equals(string);

				if (!equals) {
					// Log failed attempt
					logInfo("Authentication failed from " + request.getRemoteAddr() + " for upload form on " + folder);

					// Lame slowdown of requests to prevent password attacks
					try {
						// The one-second pause runs on the request thread for each failed attempt,
						// and an interruption simply ends the pause early.
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}

				getContext().put("isPasswordCorrect", equals);
			}

			// The heading is escaped, while the description keeps its markup except for what
			// sanitize removes.
			getContext().put("heading", VelocityTools.escapeXSite(s));
			getContext().put("uploadFormDescription", sanitize(s1));

			// check for expiration date of upload form
			if (uploadFormMetaData.has(EXPIRATION_DATE_KEY)) {
				Date date = new Date(System.currentTimeMillis());
				Date date1 = null;

				try {
					Instant instant = DateUtil.parseISODateTimeToInstant(uploadFormMetaData.get(EXPIRATION_DATE_KEY).toString());
					// If the date cannot be turned into an Instant, neither the expiration date
					// nor isExpired is placed into the context.
					if (instant != null) {
						date1 = Date.from(instant);
					}
				} catch (JSONException e) {
					// Do nothing - it is ok, if parsing date fails, just not show it
				}

				if (null != date1) {
					getContext().put(EXPIRATION_DATE_KEY, Format.formatDateCanonical(date1));

					// isExpired is true only when the current time is strictly after the
					// expiration instant.
					boolean after = date.after(date1);
					getContext().put("isExpired", after);
				}
			}
		} catch (JSONException | NoSuchFileException e) {
			response.sendError(404); // Upload form meta data missing or unparsable
		}
	}

	private String sanitize(String s) {
		if (s != null) {
			// NUL characters are stripped before matching, so input such as "<scr\0ipt>" becomes
			// "<script>" and is caught by the patterns.
			s = s.replaceAll("\0", "");

			// Each pattern runs once over the output of the previous one.
			for (Pattern pattern : SCRIPT_PATTERNS) {
				Matcher scriptMatcher = pattern.matcher(s);
				s = scriptMatcher.replaceAll("");
			}
		}

		return s;
	}
}

/*
 * Writes the file entries returned by getFileInfos as a JSON object of the form
 * {"ResultSet":{...}}. That object holds the account's permission on the selected folder, the web
 * URLs of known servers, and a "Result" array of converted entries. If getFileInfos returns null,
 * the method returns without writing anything. JSONException is rethrown as IOException, and the
 * buffer is flushed once the object is closed.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Outputs the list of folder contents as JSON
 * 
 */
@Deprecated
public class FileListJsonPage extends BaseFilesPage {

	public FileListJsonPage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		// No template is rendered; doRequest writes the response body itself.
		return null;
	}

	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<FileInfo> fInfos = getFileInfos(request, response);
		if (null == fInfos) {
			return;
		}

		// Headers are set before response.getWriter() is called in the try block, so they are in
		// place before any body is written.
		RequestUtils.setJsonResponseHeaders(response);

		try {
			FileInfoJSONConverter converter = new FileInfoJSONConverter(getController());
			JSONWriter writer = new JSONWriter(response.getWriter()).object()
																	.key("ResultSet")
																	.object();

			// Permission, if any folder is selected
			Folder folder = getFolder(request);
			if (folder != null) {
				writer.key("permission")
						.value(getAccount().getAllowedAccess(folder.getInfo()).name());
			}

			// Federation
			Collection<ServerInfo> serverInfos = getDAOProvider().getServerDAO().findAll();
			// The "fedServices" key appears only when the server DAO returns at least one entry.
			// The local server's web URL leads the array unless the request is identified as
			// coming from the app.
			if (!serverInfos.isEmpty()) {
				writer.key("fedServices");
				writer.array();
				if (!RequestUtils.isRequestedWithPowerFolderApp(request)) {
					writer.value(getService(ClusterService.class).getServerInfo().getWebUrl());
				}
				for (ServerInfo serverInfo : serverInfos) {
					// Servers with a blank web URL are left out of the array.
					if (StringUtils.isNotBlank(serverInfo.getWebUrl())) {
						writer.value(serverInfo.getWebUrl());
					}
				}
				writer.endArray();
			}

			writer.key("Result");
			writer.array();
			for (FileInfo fInfo : fInfos) {
				boolean skip = false;
				// A deleted file is written only if the folder's archiver holds archived versions
				// of it. Deleted directories are always written. For example, a deleted file with
				// no archived versions sets skip to true and is skipped.
				if (fInfo.isDeleted() && !fInfo.isDiretory()) {
					skip = folder.getFileArchiver().getArchivedFilesInfos(fInfo).isEmpty();
				}
				if (fInfo.isDeleted() && skip) {
					continue;
				}
				converter.write(writer, fInfo);
			}
			writer.endArray();
			writer.endObject();

			// This call closes the outer object; the two endObject calls pair with the two
			// object() calls where the writer is built.
			writer.endObject();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		response.flushBuffer();
	}
}

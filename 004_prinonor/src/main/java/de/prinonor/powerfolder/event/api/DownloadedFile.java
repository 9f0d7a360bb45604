package de.prinonor.powerfolder.event.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * An event of the event API: a file was transferred. Its parameters are posted as JSON to the URL
 * of its setting (the webhook) when it {@link #happened(boolean)}; without that URL nothing is
 * sent.
 */
public class DownloadedFile extends PFComponent {

    private final ConfigurationEntry webhook;
    private final JSONObject parameters = new JSONObject();

    protected DownloadedFile(Controller controller, ConfigurationEntry webhook) {
        super(controller);
        this.webhook = webhook;
    }

    protected void addParameter(String key, Object value) {
        parameters.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Adds the folder, name, size, version and time of the file.
     */
    public DownloadedFile of(FileInfo fileInfo) {
        addParameter("folderID", fileInfo.getFolderInfo().getId());
        addParameter("folderName", fileInfo.getFolderInfo().getName());
        addParameter("relativeName", fileInfo.getRelativeName());
        addParameter("fileName", fileInfo.getFilenameOnly());
        addParameter("size", fileInfo.getSize());
        addParameter("version", fileInfo.getVersion());
        addParameter("directory", fileInfo.isDiretory());
        return this;
    }

    /**
     * Sends the event to the webhook.
     *
     * @param async
     *            sends in a thread of its own
     */
    public void happened(boolean async) {
        String url = webhook.getValue(getController());
        if (StringUtils.isBlank(url)) {
            return;
        }
        addParameter("event", getClass().getSimpleName());
        addParameter("date", new Date().getTime());
        if (async) {
            getController().getIOProvider().startIO(() -> send(url));
        } else {
            send(url);
        }
    }

    private void send(String url) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(parameters.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        try {
            HttpResponse response = Util.createHttpClientBuilder(getController()).build().execute(post);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                logWarning("Event API " + url + " answered " + status + " to " + parameters);
            }
        } catch (IOException e) {
            logWarning("Unable to send event to " + url + ": " + e);
        }
    }
}

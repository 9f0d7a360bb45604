/*
 * Stores and loads four HTML message texts as files under client_deployment in the server's
 * maintenance folder, keyed in JSON by the config keys of the matching ConfigurationServerEntry
 * values. saveMessages writes each JSON value into its existing file and has the folder rescan it.
 * fetchMessages reads every file back, creating an empty one on disk when the folder does not know
 * it. getMessage reads all four files and returns one of them with the $programVersion placeholder
 * replaced.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

public class DeploymentMessages extends AbstractConfigSection implements ConfigSection {
    /**
     * Maintenance folder resolved once in the constructor; every message path is relative to it.
     */
    private final Folder folder;

    public DeploymentMessages(Controller controller) {
        super(controller);
        folder = ServerServices.getInstance(getController()).getServerFolder().getMaintenanceFolder();
    }

    @Override
    public StatusCode saveMessages(JSONObject jsonObject) {
        try {
            // getString throws JSONException when a key is absent; because the writes run in
            // order, files written before the missing key keep their new text while NOT_FOUND is
            // returned. The boolean each write returns is not consulted, so the result depends
            // only on the JSON.
            writeMessageFile(jsonObject.getString(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey()), "client_deployment/login_message.html");
            writeMessageFile(jsonObject.getString(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey()), "client_deployment/register_message.html");
            writeMessageFile(jsonObject.getString(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey()), "client_deployment/login_popup_message.html");
            writeMessageFile(jsonObject.getString(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey()), "client_deployment/login_popup_reseller_message.html");
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file Reason: " + e.getMessage());
            return StatusCode.NOT_FOUND;
        }
        return StatusCode.OK;
    }

    /**
     * Writes only into a file the folder already tracks and that is not marked deleted; otherwise
     * it logs and returns false without creating anything, unlike loadMessageFile. FileWriter
     * replaces the whole content using the platform default charset.
     */
    private boolean writeMessageFile(String message, String filePath) {
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), filePath);
        FileInfo localFile = folder.getFile(fileInfo);
        if (localFile != null && !localFile.isDeleted()) {
            Path diskFile = localFile.getDiskFile(getController().getFolderRepository());
            try (FileWriter fileWriter = new FileWriter(String.valueOf(diskFile)); BufferedWriter writer = new BufferedWriter(fileWriter)) {
                writer.write(message);
            } catch (IOException e) {
                return Boolean.FALSE;
            } finally {
                // Runs in finally, so the folder is asked to rescan the file even when the write
                // failed partway.
                folder.scanChangedFile(localFile);
            }
            return Boolean.TRUE;
        } else {
            logWarning(" No File found for " + filePath);
            return Boolean.FALSE;
        }
    }

    @Override
    public JSONObject fetchMessages(JSONObject response) {
        try {
            // loadMessageFile never throws and returns an empty string on failure, so all four
            // keys are always set; a JSONException here can only come from put.
            response.put(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey(), loadMessageFile("client_deployment/login_message.html"));
            response.put(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey(), loadMessageFile("client_deployment/register_message.html"));
            response.put(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey(), loadMessageFile("client_deployment/login_popup_message.html"));
            response.put(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey(), loadMessageFile("client_deployment/login_popup_reseller_message.html"));

        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching Authentication messages Reason: " + e.getMessage());
        }
        return response;
    }

    /**
     * Reads all four files on every call to return one of them; a key that is not one of the four
     * makes getString throw, which is logged, and null is returned.
     */
    public String getMessage(String key) {
        JSONObject obj = fetchMessages(new JSONObject());
        String message = null;
        try {
            message = replaceProgramVersion(obj.getString(key));
        } catch (JSONException e) {
            logWarning(e);
        }
        return message;
    }

    private String loadMessageFile(String filePath) {
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), filePath);
        FileInfo file = folder.getFile(fileInfo);
        Path diskFile;
        if (file != null && !file.isDeleted()) {
            diskFile = file.getDiskFile(getController().getFolderRepository());
        } else {
            if (isFine()) {
                logFine("No Message found for " + filePath);
            }

            // Fallback path under the folder's local base; createNewFile does nothing if the file
            // already exists, and the folder is not asked to scan the new file here.
            diskFile = folder.getLocalBase().resolve(filePath);
            try {
                diskFile.toFile().createNewFile();
            } catch (IOException e) {
                logWarning("There was an error creating the file " + filePath + ". " + e);
            }
        }
        // readLine drops line terminators and each line is re-added with "\n", so CRLF files come
        // back with LF, non-empty content always ends in a newline, and an empty file gives "".
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader in = Files.newBufferedReader(diskFile)) {
            String line;
            while ((line = in.readLine()) != null) {
                contentBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            logWarning("There was an error parsing the message please check the file " + filePath + ". " + e);

        }
        return contentBuilder.toString();
    }

    private static String replaceProgramVersion(String message) {
        if (StringUtils.isEmpty(message)) {
            return message;
        }
        // The escaped '$' makes the regex match the literal text "$programVersion", and every
        // occurrence is replaced by a fixed string; a null or empty message is returned unchanged
        // above.
        return message.replaceAll("\\$programVersion", "26.0.102");
    }
}

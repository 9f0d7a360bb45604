package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.StatusCode;

import org.json.JSONObject;

/**
 * A part of the server's settings that the admin pages read and write as one JSON object.
 */
public interface ConfigSection {

    /**
     * Writes the section's values of the object to the configuration.
     *
     * @return CREATED where a value needs a restart, OK, or the error.
     */
    StatusCode save(JSONObject jsonObject);

    /**
     * Puts the section's values into the object.
     *
     * @return the object, or null where the section has nothing to show.
     */
    JSONObject fetch(JSONObject jsonObject);

    /** Sections that keep texts in files (the deployment's messages) write them here. */
    default StatusCode saveMessages(JSONObject jsonObject) {
        return StatusCode.NOT_FOUND;
    }

    /** Sections that keep texts in files put them into the object here. */
    default JSONObject fetchMessages(JSONObject jsonObject) {
        return jsonObject;
    }
}

package de.prinonor.powerfolder.util.update;

import java.util.EventObject;

/**
 * The result of a check for a new version.
 */
public class UpdaterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String newReleaseVersion;

    public UpdaterEvent(Updater source, String newReleaseVersion) {
        super(source);
        this.newReleaseVersion = newReleaseVersion;
    }

    /**
     * @return the newest version that is released.
     */
    public String getNewReleaseVersion() {
        return newReleaseVersion;
    }
}

package de.prinonor.powerfolder.util.update;

/**
 * Told the results of the checks for new versions.
 */
public interface UpdaterHandler {

    /**
     * @return true if the check is to run now.
     */
    boolean shouldCheckForNewVersion();

    void newReleaseAvailable(UpdaterEvent event);

    void noNewReleaseAvailable(UpdaterEvent event);
}

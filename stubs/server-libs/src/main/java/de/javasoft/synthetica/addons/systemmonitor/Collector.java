/*
 * Stand-in for the system-monitor collector of the Synthetica add-ons, which no registry serves.
 * A collector reads one measure of the running system.
 */
package de.javasoft.synthetica.addons.systemmonitor;

public interface Collector {

    /** The current value of the measure. */
    double getValue();
}

package de.prinonor.powerfolder.server.resource;

/**
 * A user's session with a {@link ResourceStore}: the store hands it out for the user's root and
 * every later operation works within it.
 */
public interface ResourceSession {
}

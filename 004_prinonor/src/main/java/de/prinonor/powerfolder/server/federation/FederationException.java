package de.prinonor.powerfolder.server.federation;

/**
 * Exception for things that go wrong during federation.
 */
public class FederationException extends Exception {
}

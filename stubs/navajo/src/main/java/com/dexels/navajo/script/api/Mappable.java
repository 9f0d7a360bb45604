// Stand-in for the integration host's adapter life cycle: load, then setters and getters, then
// store on success or kill on failure.
package com.dexels.navajo.script.api;

public interface Mappable {

    void load(Access access) throws MappableException, UserException;

    void store() throws MappableException, UserException;

    void kill();
}

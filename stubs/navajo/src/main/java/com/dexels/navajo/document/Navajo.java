// Stand-in for the integration host's document: properties found by their path, e.g. /Event/Name.
package com.dexels.navajo.document;

import java.util.HashMap;
import java.util.Map;

public class Navajo {

    private final Map<String, Property> properties = new HashMap<>();

    public void addProperty(String path, String value) {
        properties.put(key(path), new Property(value));
    }

    /** The property at the path (the leading slash is optional), or null. */
    public Property getProperty(String path) {
        return properties.get(key(path));
    }

    private static String key(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}

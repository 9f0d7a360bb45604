package de.prinonor.powerfolder.util.json;

import org.json.JSONObject;

/**
 * Turns objects of a type into JSON.
 */
public interface JSONConverter<T> {

    JSONObject convert(T object);
}

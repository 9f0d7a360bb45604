/*
 * Implements the Mappable lifecycle with empty load, store and kill methods, so the only behaviour
 * is storing and returning the single someValue string through its getter and setter.
 */
package com.dorritro.navajo.adapters.adapter;

import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dexels.navajo.script.api.UserException;

public class TemplateAdapter implements Mappable {

    String someValue;

    public void kill() {

    }

    public void load(Access access) throws MappableException, UserException {
    }

    public void store() throws MappableException, UserException {
    }

    public String getSomeValue() {
        return this.someValue;
    }

    public void setSomeValue(String s) {
        this.someValue = s;
    }

}

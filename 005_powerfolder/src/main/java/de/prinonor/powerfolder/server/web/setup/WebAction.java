/*
 * Marks a public method as an action ActionDispatcher calls by name; a blank name means the method
 * name, and isDefault also makes it the nameless action.
 */
package de.prinonor.powerfolder.server.web.setup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
// use regular URL matching instead
public @interface WebAction {
    String name();
    boolean isDefault() default false;

}

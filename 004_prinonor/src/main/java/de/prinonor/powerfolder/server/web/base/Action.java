package de.prinonor.powerfolder.server.web.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method annotated with @Action is invoked by the ActionDispatcher when
 * the request's action parameter names it.
 * <p>
 * E.g. Defining a method fooBar() with an Action annotation, any request
 * of the form "http://example.com:4545?action=fooBar" will invoke the method.
 *
 * @see ActionDispatcher
 *
 */
@Deprecated
@Target(ElementType.METHOD)@Retention(RetentionPolicy.RUNTIME)
public @interface Action {

    /**
     * The name of the action that will be used to identify
     * the annotated method.
     *
     * If the name is blank, the method name is used
     * to distinguish the action
     *
     */
    String name();

    /**
     * If set to true, this action is consider the default
     * action to call if no action="" parameter of the HTTP
     * request is set.
     *
     */
    boolean isDefaultAction() default false;
}

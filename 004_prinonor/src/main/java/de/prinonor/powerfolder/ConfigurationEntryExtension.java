package de.prinonor.powerfolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is kept in the configuration under "&lt;prefix&gt;.&lt;index&gt;.&lt;name&gt;" (e.g.
 * the settings of an LDAP server, "ldap.0.serverURL"). A setting that had another name or type
 * before names them; a changed type is converted by the migration method, which takes the old
 * type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationEntryExtension {

    /**
     * @return the name of the setting.
     */
    String name();

    /**
     * @return the name the setting had before, or "".
     */
    String oldName() default "";

    /**
     * @return the type the setting had before, Object if it did not change.
     */
    Class<?> oldType() default Object.class;

    /**
     * @return the method that takes a value of the old type.
     */
    String migrationMethodName() default "";
}

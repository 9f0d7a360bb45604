/*
 * Velocity resource loader that reads templates as class-path resources. The class loader sits in
 * a static field shared by all instances; when none is set, each lookup logs a severe message and
 * uses the current thread's context class loader. Modification checks always report an unchanged
 * template, and init ignores its properties.
 */
package de.prinonor.powerfolder.server.web.base;

import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class TemplateResourceLoader extends ResourceLoader {

    // Class loader used to load templates; falls back to the thread context class loader
    private static ClassLoader classLoader;

    public static void setClassLoader(ClassLoader classLoader) {
        TemplateResourceLoader.classLoader = classLoader;
    }

    public InputStream getResourceStream(String s)
        throws ResourceNotFoundException
    {
        InputStream result = null;
        // A null or empty name is reported as ResourceNotFoundException before any class loader is
        // used.
        if (s == null || s.length() == 0) {
            throw new ResourceNotFoundException(
                "No template name provided");
        }
        try {

            ClassLoader resourceClassLoader = classLoader;
            if (resourceClassLoader == null) {
                Logger.getAnonymousLogger().severe("Static classloader not set. using Thread context classloader");
                resourceClassLoader = Thread.currentThread().getContextClassLoader();
            }
            // A resource the class loader cannot find yields null rather than an exception;
            // exceptions thrown during the lookup are rethrown as ResourceNotFoundException with
            // their message.
            result = resourceClassLoader.getResourceAsStream(s);
        } catch (Exception e) {
            throw new ResourceNotFoundException(e.getMessage());
        }

        return result;
    }

    public void init(ExtendedProperties props) {
    }

    /**
     * Always false together with a last-modified time of 0, so a loaded template is never seen as
     * changed.
     */
    public boolean isSourceModified(Resource resource) {
        return false;
    }

    public long getLastModified(Resource resource) {
        return 0;
    }
}

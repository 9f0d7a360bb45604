/*
 * Sets Velocity up once for the class to load templates from the class path. It then renders every
 * EmailTemplate constant with an empty context, and the password recovery template with a name and
 * a reset link in the context. Velocity.init is static, so the setup holds for both tests.
 */
package de.prinonor.powerfolder.server.core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmailTemplateTest {

    @BeforeAll
    static void initVelocity() {
        Properties props = new Properties();
        // The loader is registered under the name "class", and the next property gives that name
        // its class.
        props.setProperty("resource.loader", "class");
        props.setProperty("class.resource.loader.class",
            ClasspathResourceLoader.class.getName());
        Velocity.init(props);
    }

    @Test
    void everyMailHasADefaultTemplate() {
        for (EmailTemplate template : EmailTemplate.values()) {
            // Each constant has to render with null as its first argument and an empty context;
            // its name is the failure message, so a failure identifies the template.
            assertNotNull(template.render(null, new VelocityContext()), template.name());
        }
    }

    @Test
    void passwordRecoveryMailCarriesTheResetLink() {
        VelocityContext ctx = new VelocityContext();
        ctx.put("targetName", "Ann");
        ctx.put("resetURL", "https://127.0.0.1/reset?token=T1");
        String text = EmailTemplate.PASSWORD_RECOVER.render(null, ctx);
        assertTrue(text.contains("Hello Ann"), text);
        assertTrue(text.contains("https://127.0.0.1/reset?token=T1"), text);
    }
}

package de.prinonor.powerfolder.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * The host name under which this node is reached from the internet, and the check of its
 * external IP address against the service of the system property "dyndns.checkip.url" (which
 * answers the caller's address as text).
 */
public class DynDnsManager extends PFComponent {

    public DynDnsManager(Controller controller) {
        super(controller);
    }

    /**
     * @return the host name of the setting {@link ConfigurationEntry#HOSTNAME}, or null.
     */
    public String getHost2Update() {
        return ConfigurationEntry.HOSTNAME.getValue(getController());
    }

    /**
     * @return this node's external IP address as the check service sees it, or null if no service
     *         is set or it failed.
     */
    public String getIPviaHTTPCheckIP() {
        String url = System.getProperty("dyndns.checkip.url");
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            String body = EntityUtils.toString(Util.createHttpClientBuilder(getController()).build()
                .execute(new HttpGet(url)).getEntity(), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}").matcher(body);
            return m.find() ? m.group() : null;
        } catch (IOException e) {
            logWarning("Unable to check the external IP address at " + url + ": " + e);
            return null;
        }
    }
}

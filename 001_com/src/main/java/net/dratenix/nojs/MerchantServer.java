/*
 * Starts an embedded Jetty server on the loopback address with session support. Requests go to a
 * Jersey application built from MerchantController, and paths under /static/ go to a
 * DefaultServlet over the class-path folder static. start returns the running server, and main
 * blocks on it until it stops.
 */
package net.dratenix.nojs;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.dratenix.configure.AppConfiguration;
import net.dratenix.nojs.feature.payments.stripe.rest.MerchantController;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Runs the merchant resource on Jersey in embedded Jetty, with HTTP sessions, on the configured
 * port. The checkout page's script is served from /static/.
 */
public final class MerchantServer {

    private MerchantServer() {
    }

    public static Server start(AppConfiguration configuration) throws Exception {
        // Stored before anything is served, so request code that reads AppContext finds it set.
        AppContext.setAppConfiguration(configuration);
        // Throws NumberFormatException when port is missing or not a number; 0 lets the system
        // choose a free port.
        int port = Integer.parseInt(configuration.getAsString("port"));
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(MerchantController.class))), "/*");
        ServletHolder files = new ServletHolder(DefaultServlet.class);
        files.setInitParameter("baseResource", MerchantServer.class.getResource("/static").toExternalForm());
        files.setInitParameter("pathInfoOnly", "true");
        context.addServlet(files, "/static/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(AppConfiguration.load()).join();
    }
}

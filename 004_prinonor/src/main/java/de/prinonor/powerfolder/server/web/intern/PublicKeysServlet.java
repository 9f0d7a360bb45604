/*
 * Serves the public keys of every server in the server DAO as one Java-serialized list of (member
 * info, public key) pairs. The request is refused with 503 while the controller is stopping or not
 * yet started. It is refused with 404 when no key provider exists. A server whose key the registry
 * lacks is left out with a warning, so the reply can be shorter than the server table, or even
 * empty.
 */
package de.prinonor.powerfolder.server.web.intern;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.pro.keys.KeyProvider;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.Pair;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Offers the public keys of all servers
 */
public class PublicKeysServlet extends BaseServlet {
    public PublicKeysServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws ServletException, IOException {
        if (getController().isShuttingDown() || !getController().isStarted()) {
            sendError(req, resp, "Shut down",
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // The provider is looked up on each request; a null result means there is no key registry
        // to read from.
        KeyProvider keyProv = KeyProvider.getInstance(
                getController());
        if (keyProv == null) {
            sendError(req, resp, "Could not find keys",
                    HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        resp.setContentType("application/octet-stream");

        List<Pair<MemberInfo, PublicKey>> keys = new ArrayList<>();
        // Reads every stored server, not only the ones the cluster balancer tracks as
        // NodeListServlet does.
        for (ServerInfo serverInfo : getDAOProvider().getServerDAO()
                .findAll()) {
            MemberInfo memberInfo = serverInfo.getNode();
            PublicKey key = keyProv.getKeyRegistry().getPublicKey(
                    memberInfo);
            if (key == null) {
                logWarning("Public key for server " + memberInfo.getNick()
                        + " not found");
                continue;
            }
            keys.add(new Pair<>(memberInfo, key));
        }
        // Uses standard Java serialization, so the client must read the reply with an
        // ObjectInputStream. The flush pushes the buffered object data into the response.
        ObjectOutputStream oOut = new ObjectOutputStream(resp.getOutputStream());
        oOut.writeObject(keys);
        oOut.flush();
    }

}

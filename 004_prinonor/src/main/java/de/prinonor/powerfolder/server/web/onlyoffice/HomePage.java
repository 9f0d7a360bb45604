package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;

/**
 * The start page of the web interface ("/", "/index.html"): the logged in account's folders and
 * files.
 */
public class HomePage extends FilesPage {

    public HomePage(Controller controller) {
        super(controller);
    }
}

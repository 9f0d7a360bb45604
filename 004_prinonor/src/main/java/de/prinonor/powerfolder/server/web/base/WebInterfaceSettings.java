/*
 * Shows a modal Swing dialog for changing the web interface port and checking the resulting access
 * URLs. Building the panel reads the current port into a value model and starts a background
 * worker. That worker calls gatherInfo, which derives an Internet URL from the dynamic DNS host or
 * the externally seen IP and probes it over HTTP for the local node id. gatherInfo also picks a
 * LAN URL from the listener address or from the network interfaces. When the worker finishes,
 * updateView fills in the links and the status text, and Apply and OK store the port, save the
 * configuration and restart the plugin.
 */
package de.prinonor.powerfolder.server.web.base;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.ui.util.Icons;
import de.prinonor.powerfolder.ui.util.SimpleComponentFactory;
import de.prinonor.powerfolder.ui.widget.ActivityVisualizationWorker;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebInterfaceSettings extends PFComponent {
    /**
     * Wildcard IPv4 address used to tell whether the connection listener is bound to all
     * interfaces; it stays null if creating it fails.
     */
    private static InetAddress anyAddress;
    static {
        try {
            anyAddress = InetAddress.getByAddress("0.0.0.0", new byte[]{0, 0, 0, 0});
        } catch (UnknownHostException e) {
            anyAddress = null;
            e.printStackTrace();
        }
    }
    private Plugin plugin;
    private PreferencesDialog preferencesDialog;
    private JDialog dialog;
    private JDialog parentDialog;
    private JPanel panel;

    private LinkLabel internetLink;
    private LinkLabel lanLink;
    private JLabel statusLabel;
    private JTextField portField;
    private ValueModel portModel;

    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;

    public WebInterfaceSettings(Plugin plugin, Controller controller, PreferencesDialog preferencesDialog) {
        super(controller);
        this.plugin = plugin;
        this.parentDialog = preferencesDialog.getDialog();
        this.preferencesDialog = preferencesDialog;
    }

    /**
     * The dialog and its panel are built once and reused, so later calls only show them again;
     * because the dialog is modal, setVisible blocks until it is hidden.
     */
    public void showDialog() {
        if (dialog == null) {
            dialog = new JDialog(parentDialog, "WebInterface Settings", true);
            dialog.setContentPane(buildPanel());
            dialog.pack();
            dialog.setResizable(false);

            // Center on parent
            int x = parentDialog.getX()
                    + (parentDialog.getWidth() - dialog.getWidth()) / 2;
            int y = parentDialog.getY()
                    + (parentDialog.getHeight() - dialog.getHeight()) / 2;
            dialog.setLocation(x, y);
        }
        dialog.setVisible(true);
    }

    private JPanel buildPanel() {
        if (panel == null) {
            initComponents();
            FormLayout mainLayout = new FormLayout(
                    "right:pref:grow, 3dlu, max(100dlu;pref)",
                    "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 7dlu, pref, 3dlu, pref, 14dlu, pref");
            PanelBuilder builder = new PanelBuilder(mainLayout);
            builder.setDefaultDialogBorder();
            CellConstraints cc = new CellConstraints();

            // Each component row is followed by a gap row in the layout spec, so row advances by
            // two; the thirteen row specs match the seven component rows added here.
            int row = 1;
            builder.addSeparator("Your Access URL", cc.xyw(1, row, 3));
            row += 2;

            builder.addLabel("Internet", cc.xy(1, row));
            builder.add(internetLink.getUIComponent(), cc.xy(3, row));
            row += 2;

            builder.addLabel("On LAN", cc.xy(1, row));
            builder.add(lanLink.getUIComponent(), cc.xy(3, row));
            row += 2;

            builder.add(statusLabel, cc.xywh(1, row, 3, 1));
            row += 2;

            builder.addSeparator("Settings", cc.xyw(1, row, 3));
            row += 2;

            builder.addLabel("Port", cc.xy(1, row));
            builder.add(portField, cc.xy(3, row));
            row += 2;

            builder.add(buildButtonBar(), cc.xywh(1, row, 3, 1));

            panel = builder.getPanel();
        }
        return panel;
    }

    private void initComponents() {
        // The text field is bound to portModel, and getPort and applySettings read that model
        // rather than the field itself.
        portModel = new ValueHolder(ConfigurationServerEntry.WEBINTERFACE_PORT.getValue(getController()), true);
        portField = BasicComponentFactory.createTextField(portModel);
        applyButton = new JButton(Translation.get("general.apply"));
        applyButton.addActionListener(new ApplyListener());
        okButton = new JButton(Translation.get("general.ok"));
        okButton.setMnemonic(Translation.get("general.ok.key").charAt(0));
        okButton.addActionListener(new OkListener());
        cancelButton = new JButton(Translation.get("general.cancel"));
        cancelButton.setMnemonic(Translation.get("general.cancel.key").charAt(0));
        cancelButton.addActionListener(new CancelListener());
        internetLink = new LinkLabel(getController(), "", "");
        lanLink = new LinkLabel(getController(), "", "");
        statusLabel = SimpleComponentFactory.createLabel();
        statusLabel.setText("<html><body>&nbsp;<br>&nbsp;</body></html>");
        // The first reachability check starts as soon as the components exist, and its result
        // reaches updateView through the worker's finished method.
        CheckWorker worker = new CheckWorker();
        worker.start();
    }

    /**
     * Resets the status text and warning icon first so that results of an earlier check do not
     * linger. In LAN-only mode the Internet link is cleared. Otherwise an unreachable URL gets a
     * warning icon and a firewall hint, and a reachable one without dynamic DNS gets a hint to
     * configure it.
     */
    private void updateView(WebInterfaceInfo info) {
        statusLabel.setText("<html><body>&nbsp;<br>&nbsp;</body></html>");
        internetLink.setIcon(null);
        if (getController().isLanOnly()) {
            internetLink.setTextAndURL("", "");
            internetLink.setIcon(null);
        } else {
            internetLink.setTextAndURL(info.internetUrl, info.internetUrl);
            if (!info.reachable) {
                internetLink.setIcon(Icons.getIconById("warning.icon"));
                statusLabel.setText("<html><body>The WebInterface might not be available on the Internet.<br>Make sure to open the port in your firewall/router.</body></html>");
            } else {
                if (!info.dynDnsConfigured) {
                    statusLabel.setText("<html><body>Improve the availability of your WebInterface.<br>Configure a dynamic DNS hostname.</body></html>");
                }
            }
        }
        lanLink.setTextAndURL(info.lanUrl, info.lanUrl);
    }

    private void closeDialog() {
        dialog.setVisible(true);
        dialog.dispose();
    }

    private Component buildButtonBar() {
        return ButtonBarFactory.buildCenteredBar(applyButton, okButton, cancelButton);
    }

    /**
     * Prefers the dynamic DNS host: if it resolves, its URL is probed and dynDnsConfigured is set.
     * If it does not resolve or none is set, the IP seen by an HTTP check is used instead, and
     * reachable stays false when that IP is empty because no probe is made.
     */
    private WebInterfaceInfo gatherInfo() {
        WebInterfaceInfo info = new WebInterfaceInfo();
        if (!getController().isLanOnly()) {
            String host2Update = getController().getDynDnsManager().getHost2Update();
            boolean hostConfigured = !StringUtils.isEmpty(host2Update);
            if (hostConfigured) {
                try {
                    // Resolving only confirms that the host name exists; the resolved addresses
                    // are not used, and an UnknownHostException leads to the IP fallback.
                    InetAddress[] addresses = InetAddress.getAllByName(host2Update);
                    info.internetUrl = buildUrl(host2Update);
                    info.reachable = checkAvailability(info.internetUrl);
                    info.dynDnsConfigured = true;
                } catch (UnknownHostException e) {
                    info.internetUrl = null;
                    info.reachable = false;
                }
            }
            if (StringUtils.isEmpty(info.internetUrl)) {
                String myIP = getController().getDynDnsManager().getIPviaHTTPCheckIP();
                info.internetUrl = buildUrl(myIP);
                if (!StringUtils.isEmpty(myIP)) {
                    info.reachable = checkAvailability(info.internetUrl);
                }
            }
        }

        // If the listener is bound to a specific address, that address becomes the LAN URL; if it
        // is bound to the wildcard, the local interfaces are searched instead.
        Boolean any = anyAddress.equals(getController().getConnectionListener().getLocalAddress().getAddress());
        if (!any) {
            info.lanUrl = buildUrl(getController().getConnectionListener().getLocalAddress().getAddress().getHostAddress());
        } else {

            try {
                Set<InterfaceAddress> addresses =
                        NetworkUtil.getAllLocalNetworkAddresses().keySet();
                // Every non-loopback IPv4 address overwrites lanUrl, so the last one in the set's
                // iteration order wins; if none is found, lanUrl stays null.
                for (InterfaceAddress interfaceAddress : addresses) {
                    InetAddress addr = interfaceAddress.getAddress();
                    // skip localhost
                    if (!NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(addr.getHostAddress())) {
                        // Skip IPv6
                        boolean isV6 = addr instanceof Inet6Address;
                        if (!isV6) {
                            info.lanUrl = buildUrl(addr.getHostAddress());
                        }
                    }
                }
            } catch (SocketException e) {
                logSevere("Unable to get local network addresses", e);
                // If the interfaces cannot be listed, the LAN link falls back to the loopback
                // address.
                info.lanUrl = "http://127.0.0.1";
            }
        }
        return info;
    }

    private String buildUrl(String hostname) {
        int port = getPort();
        return "http://" + hostname + (port != 80 ? ":" + port : "");
    }

    /**
     * Requests accessUrl plus "/testavailability" with five-second connect and read timeouts, and
     * counts the interface as reachable only if the start of the reply contains this node's id. A
     * malformed URL or any IOException, including a timeout, returns false.
     */
    private boolean checkAvailability(String accessUrl) {
        URL checkUrl;
        try {
            checkUrl = new URL(accessUrl + "/testavailability");
        } catch (MalformedURLException e) {
            logWarning("Webinterface not accessible on " + accessUrl, e);
            return false;
        }

        Reader r;
        BufferedInputStream in = null;
        URLConnection con;
        try {
            con = checkUrl.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.connect();

            // Read URL
            in = new BufferedInputStream(con.getInputStream());
            r = new InputStreamReader(in);
            CharBuffer target = CharBuffer.allocate(86);
            int read = r.read(target);
            r.close();
            // Only what fits into the buffer is read, and in a single call, so the id has to
            // appear near the start of the reply to be found.
            String s = new String(target.array());
            // Find my id
            return s.contains(getController().getMySelf().getId());
        } catch (IOException e) {
            logWarning("Webinterface not accessible on '" + accessUrl + "': "
                    + e.toString());
            logFiner(e);
            return false;
        }
    }

    /**
     * Falls back to 80 when the model text is not a number, so "abc" or an empty field gives port
     * 80, the same value that buildUrl leaves out of URLs.
     */
    public int getPort() {
        String portStr = (String) portModel.getValue();
        int port = 80;
        try {
            port = Integer.valueOf(portStr);
        } catch (NumberFormatException e) {
            // Ignore
        }
        return port;
    }

    /**
     * The configuration is saved first, then the plugin is stopped and started again so that the
     * web server picks up the stored port.
     */
    private void applySettings() {
        ConfigurationServerEntry.WEBINTERFACE_PORT.setValue(getController(), getPort());
        getController().saveConfig();
        plugin.stop();
        plugin.start();
    }

    /**
     * Result of one gatherInfo run, handed from the worker to updateView; URLs stay null and flags
     * stay false where nothing was found.
     */
    private class WebInterfaceInfo {
        public String internetUrl;
        public String lanUrl;
        public boolean reachable;
        public boolean dynDnsConfigured;
    }

    private final class ApplyListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Apply stays disabled until CheckWorker.finished enables it again, so repeated clicks
            // cannot start overlapping checks.
            applyButton.setEnabled(false);
            applySettings();
            CheckWorker worker = new CheckWorker();
            worker.start();
        }
    }

    private final class OkListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            applySettings();
            closeDialog();
        }
    }

    private final class CancelListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            closeDialog();
        }
    }

    /**
     * construct computes the check result with gatherInfo, and finished passes it to updateView
     * through get(); the work is shown through the controller's activity visualization.
     */
    private final class CheckWorker extends ActivityVisualizationWorker {
        public CheckWorker() {
            super(WebInterfaceSettings.this.getController().getUIController());
        }

        @Override
        protected String getTitle() {
            return "WebInface Check";
        }

        @Override
        protected String getWorkingText() {
            return "Gathering WebInface infos";
        }

        @Override
        public Object construct() {
            return gatherInfo();
        }

        @Override
        public void finished() {
            WebInterfaceInfo info = (WebInterfaceInfo) get();
            updateView(info);
            applyButton.setEnabled(true);
        }
    }
}

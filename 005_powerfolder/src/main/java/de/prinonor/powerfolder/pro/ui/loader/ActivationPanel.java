/*
 * Builds the wizard page where a user either logs in to a server or signs up for a new account,
 * with both modes sharing one ActivationModel. initComponents creates the widgets, binds them to
 * the model's value models and builds two alternative subpanels. buildContent stacks both
 * subpanels in the same cell, and updateVisibility shows only the one that matches the signup
 * mode. Model changes and key releases drive updateButtons and updateVisibility, while hasNext
 * decides whether Next is allowed. At start, one background worker loads the identity-provider
 * list from a configured feed and holds hasNext back until it is done; another probes the HTTP
 * tunnel URL to decide whether proxy-settings links appear.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.ui.StyledComboBox;
import de.prinonor.powerfolder.ui.dialog.ConfigurationLoaderDialog;
import de.prinonor.powerfolder.ui.preferences.HTTPProxySettingsDialog;
import de.prinonor.powerfolder.ui.util.IdPSelectionAction;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.ActionLabel;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jwf.WizardPanel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wizard panel to obtain login info.
 */
public class ActivationPanel extends PFWizardPanel {

    /**
     * Optional component placed across the top row of the page; buildContent skips it when it is
     * null.
     */
    private Component headerComponent;

    /**
     * The login and signup subpanels are added to the same layout cell, and only one of them is
     * visible at a time.
     */
    private JComponent loginPanel;
    private JCheckBox signupCheckBox;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JComponent proxySettingsLink;
    private JCheckBox rememberPasswordCheckBox;

    private JComponent signupPanel;
    private JTextField signupUsernameField;
    private JPasswordField signupPasswordField;
    private JCheckBox signupRememberPasswordCheckBox;
    /**
     * Created only when server connection URLs are configured; otherwise it stays null and
     * buildLoginPanel does not add it.
     */
    private JComboBox<String> serverComboBox;
    private JLabel serverLabel;
    private JLabel idpLabel;
    private StyledComboBox<String> idpComboBox;
    private JCheckBox subscribeNewsletterCheckBox;
    private JCheckBox agreeTermsCheckBox;
    private JComponent signupProxySettingsLink;
    private JLabel passwordInfoLabel;
    /**
     * Set true by the IdP loading worker once the combo box is filled. While an IdP feed URL is
     * configured, hasNext returns false until then.
     */
    private boolean idpLoaded;

    private JLabel serverInfoLabel;
    private ActionLabel serverInfoLink;
    private ActivationModel model;

    /**
     * Constructor.
     */
    public ActivationPanel(Controller controller, ActivationModel model,
                           Component headerPanel) {
        super(controller);
        this.headerComponent = headerPanel;
        this.model = model;
    }

    // From WizardPanel ******************************************************

    public boolean hasNext() {
        // Without an IdP feed URL this gate stays open, so only the field checks below decide.
        boolean ready = true;
        if (StringUtils
                .isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                        .getValue(getController()))) {
            ready = idpLoaded;
        }

        // Signup needs accepted terms and a non-null password that equals its confirmation and has
        // at least 6 characters; "abc12" has 5 and fails. A listener in initComponents copies
        // every password change into the confirm model, so the equality check follows the password
        // itself.
        if (model.isSignup()) {
            return ready && (boolean) model.getAgreeTermsModel().getValue()
                    && model.getPasswordModel().getValue() != null
                    && model.getPasswordModel().getValue()
                    .equals(model.getPasswordConfirmModel().getValue())
                    && ((String) model.getPasswordModel().getValue()).length() >= 6;
        } else {
            // Login reads the Swing fields directly rather than the model: it needs a non-blank
            // username and a non-empty password array.
            return ready && StringUtils.isNotBlank(usernameField.getText())
                    && passwordField.getPassword() != null
                    && passwordField.getPassword().length > 0;
        }
    }

    public boolean validateNext() {
        // Nothing to validate here.
        return true;
    }

    public WizardPanel next() {

        // Every path leads to ActivationLoginPanel, except when login is not to be shown and the
        // model holds an error, which leads to ActivationErrorPanel.
        if (model.isShowLogin()) {
            return new ActivationLoginPanel(getController(), model);
        } else if (model.hasError()) {
            return new ActivationErrorPanel(getController(), model);
        }
        return new ActivationLoginPanel(getController(), model);
    }

    public boolean canFinish() {
        return false;
    }

    public void finish() {
        // Nothing here.
    }

    @Override
    protected void afterDisplay() {
        // Clear errors
        model.getErrorModel().setValue(null);

        // Deferred onto the event queue so the focus request runs after the page has been
        // displayed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                usernameField.requestFocusInWindow();
            }
        });
    }

    @Override
    protected String getTitle() {
        return Translation.get("wizard.activation.pro_activation");
    }

    @Override
    protected JComponent buildContent() {
        // Row 5 is a fixed 89dlu cell aligned to the top and holds whichever subpanel is visible;
        // row 7 holds the optional server info line.
        FormLayout layout = new FormLayout(
                "40dlu, 3dlu, 80dlu, 40dlu, pref:grow",
                "pref, 7dlu, pref, 7dlu, top:89dlu, 15dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        if (headerComponent != null) {
            builder.add(headerComponent, cc.xyw(1, row, 5));
        }

        row += 2;
        builder.add(signupCheckBox, cc.xyw(1, row, 3));
        row += 2;
        builder.add(loginPanel, cc.xyw(1, row, 5));
        // Both subpanels share this cell, and updateVisibility hides one of them so they do not
        // overlap visibly.
        builder.add(signupPanel, cc.xyw(1, row, 5));

        row += 2;
        // The server label and link are added only when the model's server info asks for them,
        // although initComponents creates them either way.
        if (model.getServerInfo().showServerInfo()) {
            builder.add(serverInfoLabel, cc.xy(1, row));
            builder.add(serverInfoLink.getUIComponent(), cc.xyw(3, row, 2));
        }

        return builder.getPanel();
    }

    /**
     * Order matters here: the listeners are registered first, the fields exist before the panels
     * are built, and the panels exist before any model value is forced.
     */
    protected void initComponents() {
        // Listeners
        PropertyChangeListener updateListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateButtons();
                updateVisibility();
            }
        };

        model.getLoginModel().addValueChangeListener(updateListener);
        model.getAgreeTermsModel().addValueChangeListener(updateListener);

        // Components
        signupCheckBox = BasicComponentFactory.createCheckBox(
                new BooleanNotConverter(model.getLoginModel()),
                Translation.get("wizard.activation.signup_account"));
        signupCheckBox.setOpaque(false);

        model.getUsernameModel().addValueChangeListener(updateListener);
        model.getPasswordModel().addValueChangeListener(updateListener);
        model.getPasswordConfirmModel().addValueChangeListener(updateListener);

        // The setting is a ";"-separated list of name=url pairs, and only the names before "=" are
        // shown. For "A=x;B=y" the combo lists "A" and "B", and ServerUrlSelectionListener looks
        // the URL up again when a name is picked.
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))) {
            serverLabel = new JLabel(Translation.get("general.server"));

            String[] serverUrls = ConfigurationEntry.SERVER_CONNECTION_URLS
                    .getValue(getController()).split(";");

            String[] servers = new String[serverUrls.length];

            for (int i = 0; i < serverUrls.length; i++) {
                String s = serverUrls[i];
                servers[i] = s.substring(0, s.indexOf("="));
            }

            serverComboBox = new JComboBox<>(servers);
            // Preselects the first server. This runs before the listener is added, so no URL is
            // loaded for this initial choice.
            serverComboBox.setSelectedIndex(0);
            serverComboBox.setEditable(false);
            serverComboBox.addActionListener(new ServerUrlSelectionListener());
        }

        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()))) {
            idpLabel = new JLabel(Translation.get("general.idp"));
            idpComboBox = new StyledComboBox<>(new String[]{Translation
                    .get("general.loading")});
            // Shows a single loading placeholder and stays disabled until the worker below
            // replaces its items.
            idpComboBox.setEnabled(false);

            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // The last IdP the user connected with, used to preselect the matching entry
                    // in the list.
                    String lastIdP = ConfigurationEntry.SERVER_IDP_LAST_CONNECTED
                            .getValue(getController());
                    URL url = new URL(
                            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                                    .getValue(getController()));
                    // The cast requires an HTTPS feed URL; an exception here or anywhere below
                    // leaves idpLoaded false.
                    HttpsURLConnection connection = (HttpsURLConnection) url
                            .openConnection();
                    BufferedReader streamReader = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream(),
                                    Convert.UTF8.toString()));

                    // Concatenates every line of the response into one string before parsing it as
                    // a JSON array.
                    String line = streamReader.readLine();
                    StringBuilder responseStrBuilder = new StringBuilder();
                    while (line != null) {
                        responseStrBuilder.append(line);
                        line = streamReader.readLine();
                    }
                    JSONArray idpList = new JSONArray(
                            responseStrBuilder.toString());

                    // idpArray runs parallel to the combo items, holding the identifier for each
                    // displayed name at the same index, and is handed to IdPSelectionAction. i
                    // counts the entries placed before the feed items.
                    List<String> idpArray = new ArrayList<>();
                    short i = 0;
                    boolean selectedOne = false;

                    idpComboBox.removeAllItems();
                    // ext users idp
                    if (ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES
                            .hasNonBlankValue(getController())) {
                        // The external names are comma-separated; blank entries are skipped and
                        // the rest are trimmed. The first name whose untrimmed text equals the
                        // last IdP is preselected.
                        String[] names = ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES
                                .getValue(getController()).split(",");

                        for (String name : names) {
                            if (StringUtils.isNotBlank(name)) {
                                idpComboBox.addItem(name.trim());
                                idpArray.add(name.trim());
                                i++;
                                if (!selectedOne && name.equals(lastIdP)) {
                                    idpComboBox.setSelectedIndex(i - 1);
                                    selectedOne = true;
                                }
                            }
                        }
                    } else {
                        // Without configured names, one translated entry stands for external
                        // users, with "ext" as its identifier.
                        idpComboBox.addItem(Translation
                                .get("wizard.login.external_users"));
                        idpArray.add("ext");
                        i++;
                    }

                    // Each feed object must have an entityID and a DisplayNames array, and the
                    // first display name's value is shown. The feed item at position j sits at
                    // combo index j + i, so with two external names the first feed item is at
                    // index 2.
                    for (int j = 0; j < idpList.length(); j++) {
                        JSONObject idpItem = idpList.getJSONObject(j);
                        String idp = idpItem.getString("entityID");
                        JSONArray nameArray = idpItem
                                .getJSONArray("DisplayNames");
                        JSONObject nameObject = nameArray.getJSONObject(0);
                        String name = nameObject.getString("value");

                        idpComboBox.addItem(name);
                        idpArray.add(idp);
                        if (!selectedOne && idp.equals(lastIdP)) {
                            idpComboBox.setSelectedIndex(j + i);
                        }
                    }

                    // The selection action is attached only after all items are in, so filling the
                    // box and the preselection above do not trigger it.
                    idpComboBox.addActionListener(new IdPSelectionAction(
                            getController(), idpArray));
                    idpComboBox.setEnabled(true);
                    // Opens the IdP gate in hasNext; updateButtons then re-evaluates the Next
                    // button.
                    idpLoaded = true;
                    updateButtons();

                    return null;
                }
            }.execute();

        }

        serverInfoLabel = new JLabel(Translation.get("general.server"));
        // Clicking the server name opens the configuration loader dialog.
        serverInfoLink = new ActionLabel(getController(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConfigurationLoaderDialog clDialog = new ConfigurationLoaderDialog(
                        getController());
                clDialog.openAndWait();
            }
        });
        serverInfoLink.setText(model.getServerInfo().getServerString());
        usernameField = BasicComponentFactory.createTextField(
                model.getUsernameModel(), false);
        // These key listeners re-check the Next button after each key release, in addition to the
        // model listeners.
        usernameField.addKeyListener(new ButtonUpdateKeyListener());

        passwordField = BasicComponentFactory.createPasswordField(
                model.getPasswordModel(), false);
        passwordField.addKeyListener(new ButtonUpdateKeyListener());

        proxySettingsLink = new ActionLabel(getController(),
                new AbstractAction(Translation.get("general.proxy_settings")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new HTTPProxySettingsDialog(getController(), UIUtil
                                .getParentWindow(e)).open();
                    }
                }).getUIComponent();
        // Hidden until ConnectionCheckWorker reports whether the HTTP check passed.
        proxySettingsLink.setVisible(false); // default
        proxySettingsLink.setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        boolean allowRemember = ConfigurationEntry.SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED
                .getValueBoolean(getController());

        // One preference model backs both the login and the signup remember-password checkboxes,
        // so ticking one ticks the other.
        ValueModel rememberPasswordModel = PreferencesEntry.SERVER_REMEMBER_PASSWORD
                .getModel(getController());

        rememberPasswordCheckBox = BasicComponentFactory.createCheckBox(
                rememberPasswordModel,
                Translation.get("wizard.login_online_storage.remember_password"));
        rememberPasswordCheckBox.setOpaque(false);
        // Hidden entirely when the configuration does not allow remembering the password.
        rememberPasswordCheckBox.setVisible(allowRemember);

        // The signup fields bind to the same username and password models as the login fields, so
        // text typed in one mode is still there after switching.
        signupUsernameField = BasicComponentFactory.createTextField(
                model.getUsernameModel(), false);

        signupPasswordField = BasicComponentFactory.createPasswordField(
                model.getPasswordModel(), false);

        signupRememberPasswordCheckBox = BasicComponentFactory
                .createCheckBox(
                        rememberPasswordModel,
                        Translation
                                .get("wizard.login_online_storage.remember_password"));
        signupRememberPasswordCheckBox.setOpaque(false);
        signupRememberPasswordCheckBox.setVisible(allowRemember);

        // Keeps the confirmation value equal to the password, since the page has no separate
        // confirm field; hasNext compares the two.
        model.getPasswordModel().addValueChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        model.getPasswordConfirmModel().setValue(
                                evt.getNewValue());
                    }
                });

        subscribeNewsletterCheckBox = BasicComponentFactory.createCheckBox(
                model.getNewsletterModel(),
                Translation.get("wizard.activation.subscribe_newsletter"));
        // Through the binding, this sets the newsletter model to true while the checkbox itself
        // stays hidden.
        subscribeNewsletterCheckBox.setSelected(true);
        subscribeNewsletterCheckBox.setOpaque(false);
        subscribeNewsletterCheckBox.setVisible(false);

        agreeTermsCheckBox = BasicComponentFactory.createCheckBox(
                model.getAgreeTermsModel(),
                Translation.get("wizard.activation.agree_gtcs"));
        agreeTermsCheckBox.setOpaque(false);

        signupProxySettingsLink = new ActionLabel(getController(),
                new AbstractAction(Translation.get("general.proxy_settings")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new HTTPProxySettingsDialog(getController(), UIUtil
                                .getParentWindow(e)).open();
                    }
                }).getUIComponent();
        signupProxySettingsLink.setVisible(false); // default
        signupProxySettingsLink
                .setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        // The panels must be built before updateVisibility, which toggles them and reads
        // signupPasswordField and passwordInfoLabel, both created by buildSignupPanel.
        loginPanel = buildLoginPanel();
        signupPanel = buildSignupPanel();

        updateVisibility();
        updateButtons();

        // Must come after the panels exist, because setting the login model fires the shared
        // listener, which calls updateVisibility. Forcing login mode and hiding the checkbox
        // leaves login as the only choice.
        if (!model.getServerInfo().supportsWebRegistration()) {
            model.getLoginModel().setValue(Boolean.TRUE);
            signupCheckBox.setVisible(false);
        }

        // Starts the HTTP probe that decides whether the proxy-settings links are shown.
        new ConnectionCheckWorker().execute();
    }

    private JComponent buildLoginPanel() {
        String loginLayoutRows;
        // Seven rows fit username, password, remember checkbox and proxy link; two more rows are
        // added when a server list or an IdP feed is configured.
        if (StringUtils.isBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))
                && StringUtils
                .isBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                        .getValue(getController()))) {
            loginLayoutRows = "pref, 3dlu, pref, 7dlu, 17dlu, 0, pref";
        } else {
            loginLayoutRows = "pref, 3dlu, pref, 3dlu, pref, 7dlu, 17dlu, 0, pref";
        }
        FormLayout layout = new FormLayout("50dlu, 3dlu, 110dlu, 23dlu, pref",
                loginLayoutRows);
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))) {
            builder.add(serverLabel, cc.xy(1, row));
            builder.add(serverComboBox, cc.xy(3, row));
            row += 2;
        }
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()))) {
            builder.add(idpLabel, cc.xy(1, row));
            builder.add(idpComboBox, cc.xy(3, row));
            row += 2;
        }
        // Row advances by two at each step, skipping the spacer rows of the layout.
        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(usernameField, cc.xy(3, row));
        row += 2;
        builder.addLabel(Translation.get("general.password") + ":", cc.xy(1, row));
        builder.add(passwordField, cc.xy(3, row));
        // The recover-password link is placed to the right of the password field, and only when
        // the server supports it.
        if (model.getServerInfo().supportsRecoverPassword()) {
            LinkLabel recoverPasswordLabel = new LinkLabel(getController(),
                    Translation.get("exp.wizard.webservice.recover_password"),
                    model.getServerInfo().getRecoverPasswordURL());
            recoverPasswordLabel.convertToBigLabel();
            builder.add(recoverPasswordLabel.getUIComponent(), cc.xy(5, row));
        }

        row += 2;
        builder.add(rememberPasswordCheckBox, cc.xy(3, row));

        row += 2;
        builder.add(proxySettingsLink, cc.xy(3, row));
        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    private JComponent buildSignupPanel() {
        FormLayout layout = new FormLayout("50dlu, 3dlu, 110dlu, 23dlu, pref",
                "pref, 3dlu, pref, 0, pref, 7dlu, 17dlu, 0, pref, 7dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(signupUsernameField, cc.xy(3, row));

        row += 2;
        builder.addLabel(Translation.get("general.password") + ":", cc.xy(1, row));
        builder.add(signupPasswordField, cc.xy(3, row));

        // Row advances twice here, so the remember checkbox lands in row 7 and row 5 stays empty.
        row += 2;

        row += 2;
        builder.add(signupRememberPasswordCheckBox, cc.xyw(3, row, 2));

        row += 2;
        builder.add(signupProxySettingsLink, cc.xyw(3, row, 2));

        row += 2;
        // Wrapped in HTML so the text can break across lines within the five spanned columns. It
        // stays hidden until updateVisibility finds that the password fails the policy.
        passwordInfoLabel = builder.addLabel("<html><p>"
                + Translation.get("wizard.activation.password_info") + "</p></html>",
                cc.xyw(1, row, 5));
        passwordInfoLabel.setVisible(false);
        passwordInfoLabel
                .setToolTipText(Translation.get("wizard.activation.password_info"));

        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    /**
     * Controls the visibility of buttons/panels depending on the signup/login
     * checkbox settings.
     */
    private void updateVisibility() {
        boolean signup = model.isSignup();

        // The signup remember checkbox follows signup mode alone, whatever visibility
        // initComponents gave it.
        signupRememberPasswordCheckBox.setVisible(signup);
        agreeTermsCheckBox.setVisible(signup);

        loginPanel.setVisible(!signup);
        signupPanel.setVisible(signup);

        // The policy check runs on the signup field in both modes; in login mode its label sits
        // inside the hidden signup panel.
        boolean pwOk = LoginUtil.satisfiesUnixPolicy(Util
                .toString(signupPasswordField.getPassword()));
        passwordInfoLabel.setVisible(!pwOk);
    }

    // Inner classes **********************************************************

    private final class BooleanNotConverter extends
            com.jgoodies.binding.value.AbstractConverter {

        /**
         * Wraps the login model so a checkbox can show the opposite value.
         */
        private BooleanNotConverter(ValueModel subject) {
            super(subject);
        }

        /**
         * Expects the subject to hold a non-null Boolean; true in the login model shows the
         * checkbox unchecked.
         */
        public Object convertFromSubject(Object subjectValue) {
            return !((Boolean) subjectValue).booleanValue();
        }

        @Override
        public void setValue(Object newValue) {
            // Writes the negated value back, so checking the box sets the login model to false.
            subject.setValue(!((Boolean) newValue).booleanValue());
        }
    }

    /**
     * Check whether the 'next' button can be enabled. Both fields must have
     * values
     */
    private class ButtonUpdateKeyListener extends KeyAdapter {

        /**
         * Invoked when a key has been released. We need to do this after each
         * key-up event to ensure that updateButtons really sees the text is
         * present on the the fields.
         */
        public void keyReleased(KeyEvent e) {
            updateButtons();
        }
    }

    /**
     * Probes the HTTP tunnel RPC URL off the event thread. True hides the proxy-settings links;
     * false or an exception shows them.
     */
    private class ConnectionCheckWorker extends SwingWorker<Boolean, Void> {

        @Override
        protected void done() {
            try {
                // get() returns the probe result. done runs on the event thread, so the links can
                // be changed here.
                boolean httpOK = get();
                proxySettingsLink.setVisible(!httpOK);
                signupProxySettingsLink.setVisible(!httpOK);
            } catch (Exception e) {
                // Unknown. Show it.
                proxySettingsLink.setVisible(true);
                signupProxySettingsLink.setVisible(true);
            }
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            String httpTunnelRPCUrl = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                    .getValue(getController());
            // A missing tunnel URL counts as a failed check, so the proxy links are shown.
            if (StringUtils.isBlank(httpTunnelRPCUrl)) {
                return false;
            }
            URL url = new URL(httpTunnelRPCUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 5 seconds, which surfaces as an exception
            // caught below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                conn.connect();
                // A 400 response counts as reachable.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Bad request is OK here. Seems to be open.
                    return true;
                }
                InputStream in = conn.getInputStream();
                // Otherwise the check passes only when the first response line is blank or
                // missing. A response whose first line holds any text fails.
                boolean connected = StringUtils.isBlank(new BufferedReader(
                        new InputStreamReader(in, Convert.UTF8)).readLine());
                if (connected) {
                    Logger.getLogger(ActivationPanel.class.getName()).fine(
                            "HTTP connection seems fine. Checked to "
                                    + url);
                }
                return connected;
            } catch (Exception e) {
                Logger.getLogger(ActivationPanel.class.getName()).warning(
                        "Unable to connect via HTTP to server: " + url + ". "
                                + e);
                // Any failure while connecting or reading is logged and counted as not connected.
                return false;
            }
        }

    }

    /**
     * Attached to the server combo box. On each selection it resolves the chosen name to its URL
     * and has the model's server info load configuration from that URL.
     */
    private class ServerUrlSelectionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox cb = (JComboBox) e.getSource();
            String selectedServerName = (String) cb.getSelectedItem();
            String currentUrls = ConfigurationEntry.SERVER_CONNECTION_URLS
                    .getValue(getController());
            // Finds the selected name in the raw setting and takes the text after "name=" up to
            // the next ";" or the end. For "A=x;B=y" with "B" selected, the remainder is "y" with
            // no ";", so "y" is loaded.
            String subStringUrls = currentUrls.substring(currentUrls
                    .indexOf(selectedServerName)
                    + selectedServerName.length() + 1);
            int endIndex = subStringUrls.indexOf(";");
            if (endIndex == -1) {
                endIndex = subStringUrls.length();
            }
            String serverUrl = subStringUrls.substring(0, endIndex);
            model.getServerInfo().loadConfigURL(serverUrl);
        }
    }
}

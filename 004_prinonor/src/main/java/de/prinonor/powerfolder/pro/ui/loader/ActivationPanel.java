/*
 * Wizard page that switches between a login form and an account signup form, depending on the
 * model's signup flag. Both forms bind their fields to ActivationModel value models. A shared
 * listener on those models refreshes the wizard buttons and which form is shown, and hasNext
 * applies different rules in each mode. initComponents creates every component that buildContent
 * and the two form builders place, so it must run first. It also starts a background HTTP probe
 * whose result decides whether the proxy-settings links appear. next() chooses the following panel
 * from the model's flags.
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
import de.prinonor.powerfolder.ui.dialog.ConfigurationLoaderDialog;
import de.prinonor.powerfolder.ui.preferences.HTTPProxySettingsDialog;
import de.prinonor.powerfolder.ui.util.IdPSelectionBox;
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
import java.util.logging.Logger;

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

/**
 * Wizard page that lets the user log in or sign up for an account.
 */
public class ActivationPanel extends PFWizardPanel {
    /**
     * loginPanel and accountPanel sit in the same layout cell; updateVisibility shows exactly one
     * of them.
     */
    private JComponent loginPanel;

    /**
     * Optional; when null the top row of the layout stays empty.
     */
    private Component topComponent;
    private JLabel serverInfoLabel;
    private ActionLabel serverActionLabel;
    /**
     * Created only when server connection URLs are configured, otherwise null.
     */
    private JComboBox<String> urlCombo;
    /**
     * Created only when an IdP discovery feed URL is configured; hasNext and buildLoginForm touch
     * it only in that case.
     */
    private IdPSelectionBox idPSelectionBox;

    /** Checkbox to indicate the user wants to signup for a usage plan. */
    private JCheckBox signupCheckBox;

    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Hidden until ServerConnectionChecker reports a failed connection.
     */
    private JComponent proxyLabelSimple;

    // Account form
    private JComponent accountPanel;

    private JTextField accountUsernameField;
    private JPasswordField accountPasswordField;
    private ActivationModel model;

    /**
     * Both remember-password checkboxes are bound to the same preference model, so ticking one
     * ticks the other.
     */
    private JCheckBox rememberPasswordSimple;
    private JCheckBox rememberPasswordComplex;
    private JCheckBox gtcsCheckBox;
    private JLabel serverLabel;
    private JLabel idPLabel;
    private JCheckBox subscribeNewsletterCheckBox;
    private JComponent proxyLinkComplex;
    private JLabel passwordInfoLabel;

    /**
     * Only stores references; components are created later in initComponents.
     */
    public ActivationPanel(Controller controller,
                           ActivationModel model, Component topComponent)
    {
        super(controller);
        this.topComponent = topComponent;
        this.model = model;
    }

    /**
     * In signup mode the GTCs must be agreed and the password non-null, equal to its confirmation
     * and at least 6 characters ("abc12" fails). In login mode a non-blank username and a
     * non-empty password are needed. A null GTC value would throw on unboxing.
     */
    public boolean hasNext() {
        boolean isOK = true;
        // With an IdP feed configured, Next stays disabled until the IdP list has loaded.
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()))) {
            isOK = idPSelectionBox.isListLoaded();
        }
        return model.isSignupMode() ?
                isOK &&
                (Boolean) model.getAgreeGTCsModel().getValue() &&
                        model.getPasswordModel().getValue() != null &&
                        model.getPasswordModel().getValue().equals(model.getPasswordConfirmModel().getValue()) &&
                        ((String) model.getPasswordModel().getValue()).length() >= 6
                        :
                isOK &&
                StringUtils.isNotBlank(usernameField.getText()) &&
                        passwordField.getPassword() != null &&
                        passwordField.getPassword().length > 0;
    }

    public boolean validateNext() {
        return true;
    }

    /**
     * The account-wizard flag is checked first, so it wins when both flags are set; with neither
     * set, the account wizard panel is returned as well.
     */
    public WizardPanel next() {
        // Where to go next
        if (model.isAccountWizard()) {
            return new AccountWizardPanel(getController(), model);
        } else if (model.isServerLogin()) {
            return new ServerLoginPanel(getController(), model);
        } else {
            return new AccountWizardPanel(getController(), model);
        }
    }

    public boolean canFinish() {
        // This panel can not finish only login and account panel
        return false;
    }

    public void finish() {
        // Can not finish
    }

    /**
     * Clears any result left from an earlier pass, and defers the focus request so it runs after
     * pending UI events.
     */
    @Override
    protected void afterDisplay() {
        model.getResultModel().setValue(null);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                usernameField.requestFocusInWindow();
            }
        });
    }

    protected String getTitle() {
        return Translation.get("wizard.activation.pro_activation");
    }

    /**
     * Content goes on odd rows and gaps on even rows. Row 5 is fixed at 89dlu and holds both form
     * panels on top of each other.
     */
    protected JComponent buildContent() {
        FormLayout layout = new FormLayout(
                "40dlu, 3dlu, 80dlu, 40dlu, pref:grow", "pref, 7dlu, pref, 7dlu, top:89dlu, 15dlu, pref");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        if (topComponent != null) {
            builder.add(topComponent, cc.xyw(1, row, 5));
        }
        // The row advances even without a top component, so later rows still land on the layout's
        // content rows.
        row += 2;
        builder.add(signupCheckBox, cc.xyw(1, row, 3));
        row += 2;
        builder.add(loginPanel, cc.xyw(1, row, 5));
        builder.add(accountPanel, cc.xyw(1, row, 5));
        row += 2;
        if (model.getServerClient().showServerInfo()) {
            builder.add(serverInfoLabel, cc.xy(1, row));
            builder.add(serverActionLabel.getUIComponent(), cc.xyw(3, row, 2));
        }

        return builder.getPanel();
    }

    protected void initComponents() {

        // -- Model
        // ---------------------------------------------------------------------------

        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateButtons();
                updateVisibility();
            }
        };

        model.getExistingAccountModel().addValueChangeListener(l); // Acccount sub checkbox
        model.getAgreeGTCsModel().addValueChangeListener(l); // GTCs checkbox


        // -- Checkboxes
        // ---------------------------------------------------------------------------

        signupCheckBox = BasicComponentFactory.createCheckBox(
                new BooleanNotConverter(model.getExistingAccountModel()),
                Translation.get("wizard.activation.signup_account"));
        signupCheckBox.setOpaque(false);

        // Updated buttons on change of account data
        model.getUsernameModel().addValueChangeListener(l);
        model.getPasswordModel().addValueChangeListener(l);
        model.getPasswordConfirmModel().addValueChangeListener(l);

        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))) {
            serverLabel = new JLabel(Translation.get("general.server"));
            String urls = ConfigurationEntry.SERVER_CONNECTION_URLS
                    .getValue(getController());
            String[] urlList = urls.split(";");
            String[] keyList = new String[urlList.length];
            for (int i = 0; i < urlList.length; i++) {
                String url = urlList[i];
                String key = url.substring(0, url.indexOf("="));
                keyList[i] = key;
            }
            urlCombo = new JComboBox<>(keyList);
            // The first key is selected before the listener is added, so this initial selection
            // does not load a configuration URL.
            urlCombo.setSelectedIndex(0);
            urlCombo.setEditable(false);
            urlCombo.addActionListener(new ServerComboListener());
        }

        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()))) {
            idPLabel = new JLabel(Translation.get("general.idp"));
            idPSelectionBox = new IdPSelectionBox(getController());
        }


        serverInfoLabel = new JLabel(Translation.get("general.server"));
        // Opens the configuration loader dialog and blocks until it is closed; the label text
        // shows the current server string.
        serverActionLabel = new ActionLabel(getController(),
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        new ConfigurationLoaderDialog(getController()).
                                openAndWait();;
                    }
                });
        serverActionLabel.setText(model.getServerClient().getServerString());

        // -- Account Credientials
        // ---------------------------------------------------------------------------
        usernameField = BasicComponentFactory.createTextField(model.getUsernameModel(),
                false);
        usernameField.addKeyListener(new FieldKeyListener());
        passwordField = BasicComponentFactory.createPasswordField(model.getPasswordModel(),
                false);
        passwordField.addKeyListener(new FieldKeyListener());

        proxyLabelSimple = new ActionLabel(getController(),
                new AbstractAction(Translation.get("general.proxy_settings")) {
                    public void actionPerformed(ActionEvent e) {
                        new HTTPProxySettingsDialog(getController(),
                                UIUtil.getParentWindow(e)).open();
                    }
                }).getUIComponent();
        proxyLabelSimple.setVisible(false);
        proxyLabelSimple.setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        // This flag sets the first visibility of both remember checkboxes, but updateVisibility
        // later sets rememberPasswordComplex from the signup flag.
        boolean allowed = ConfigurationEntry.SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED
                .getValueBoolean(getController());
        ValueModel valueModel = PreferencesEntry.SERVER_REMEMBER_PASSWORD
                .getModel(getController());
        rememberPasswordSimple = BasicComponentFactory
                .createCheckBox(valueModel, Translation
                        .get("wizard.login_online_storage.remember_password"));
        rememberPasswordSimple.setOpaque(false);
        rememberPasswordSimple.setVisible(allowed);

        // Shares the username and password models with the login fields, so values typed in one
        // form appear in the other after a mode switch.
        accountUsernameField = BasicComponentFactory.createTextField(model
                .getUsernameModel(), false);
        accountPasswordField = BasicComponentFactory.createPasswordField(model
                .getPasswordModel(), false);
        rememberPasswordComplex = BasicComponentFactory
                .createCheckBox(valueModel, Translation
                        .get("wizard.login_online_storage.remember_password"));
        rememberPasswordComplex.setOpaque(false);
        rememberPasswordComplex.setVisible(allowed);

        // Create the trippe password model for account panel.
        model.getPasswordModel().addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                model.getPasswordConfirmModel().setValue(evt.getNewValue());
            }
        });

        // Subscribe by default
        subscribeNewsletterCheckBox = BasicComponentFactory.createCheckBox(
                        model.getNewsletterModel(),
                        Translation.get("wizard.activation.subscribe_newsletter"));
        // Goes through the binding, so the newsletter model becomes true even though the checkbox
        // stays hidden.
        subscribeNewsletterCheckBox.setSelected(true);
        subscribeNewsletterCheckBox.setOpaque(false);
        subscribeNewsletterCheckBox.setVisible(false);

        gtcsCheckBox = BasicComponentFactory.createCheckBox(
                        model.getAgreeGTCsModel(),
                        Translation.get("wizard.activation.agree_gtcs"));
        gtcsCheckBox.setOpaque(false);

        proxyLinkComplex = new ActionLabel(getController(),
                new AbstractAction(Translation.get("general.proxy_settings")) {
                    public void actionPerformed(ActionEvent e) {
                        new HTTPProxySettingsDialog(getController(),
                                UIUtil.getParentWindow(e)).open();
                    }
                }).getUIComponent();
        proxyLinkComplex.setVisible(false);
        proxyLinkComplex.setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        // -- Panels
        // ---------------------------------------------------------------------------
        loginPanel = buildLoginForm();
        accountPanel = buildAccountForm();

        // -- Init
        // ---------------------------------------------------------------------------
        updateVisibility();
        updateButtons();

        // Hide account signup if not supported
        if (!model.getServerClient().supportsWebRegistration()) {
            model.getExistingAccountModel().setValue(true);
            signupCheckBox.setVisible(false);
        }

        // Runs the HTTP probe off the event thread; its done() updates the proxy links.
        new ServerConnectionChecker().execute();
    }

    /**
     * The layout has one more content row when a server list or an IdP feed is configured. Rows
     * are filled top-down, advancing by two past each gap row.
     */
    private JComponent buildLoginForm() {
        FormLayout layout;
        if (StringUtils.isBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))
                && StringUtils
                .isBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                        .getValue(getController()))) {
            layout = new FormLayout(
                "50dlu, 3dlu, 110dlu, 23dlu, pref",
                "pref, 3dlu, pref, 7dlu, 17dlu, 0, pref");
        } else {
            layout = new FormLayout(
                    "50dlu, 3dlu, 110dlu, 23dlu, pref",
                    "pref, 3dlu, pref, 3dlu, pref, 7dlu, 17dlu, 0, pref");
        }
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController()))) {
            builder.add(serverLabel, cc.xy(1, row));
            builder.add(urlCombo, cc.xy(3, row));
            row += 2;
        }

        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()))) {
            builder.add(idPLabel, cc.xy(1, row));
            builder.add(idPSelectionBox, cc.xy(3, row));
            row += 2;
        }

        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(usernameField, cc.xy(3, row));
        row += 2;

        builder.addLabel(Translation.get("general.password") + ':', cc.xy(1, row));
        builder.add(passwordField, cc.xy(3, row));
        // The recover-password link is placed in column 5 of the password row, only when the
        // server client supports it.
        if (model.getServerClient().supportsRecoverPassword()) {
            LinkLabel lnkRecoverPassword = new LinkLabel(getController(), Translation
                    .get("exp.wizard.webservice.recover_password"), model
                    .getServerClient().getRecoverPasswordURL());
            lnkRecoverPassword.convertToBigLabel();
            builder.add(lnkRecoverPassword.getUIComponent(), cc.xy(5, row));
        }
        row += 2;

        builder.add(rememberPasswordSimple, cc.xy(3, row));
        row += 2;

        builder.add(proxyLabelSimple, cc.xy(3, row));

        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    /**
     * Row 5 is skipped by the double step below and stays empty. The password info label spans all
     * five columns and is wrapped in HTML so it can break lines; its tooltip repeats the text.
     */
    private JComponent buildAccountForm() {
        FormLayout layout = new FormLayout(
                "50dlu, 3dlu, 110dlu, 23dlu, pref",
                "pref, 3dlu, pref, 0, pref, 7dlu, 17dlu, 0, pref, 7dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(accountUsernameField, cc.xy(3, row));
        row += 2;

        builder.addLabel(Translation.get("general.password") + ':', cc.xy(1, row));
        builder.add(accountPasswordField, cc.xy(3, row));
        row += 2;

        row += 2;
        builder.add(rememberPasswordComplex, cc.xyw(3, row, 2));

        row += 2;
        builder.add(proxyLinkComplex, cc.xyw(3, row, 2));
        
        row += 2;
        passwordInfoLabel = builder.addLabel(
                "<html><p>" + Translation.get("wizard.activation.password_info") + "</p></html>", cc.xyw(1, row, 5));
        passwordInfoLabel.setVisible(false);
        passwordInfoLabel.setToolTipText(Translation.get("wizard.activation.password_info"));
                
        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    /**
     * Driven by the signup flag: signup shows the account form, GTC checkbox and second remember
     * checkbox, and login mode shows only the login form. The info label appears whenever the
     * account password fails the Unix policy check, and it is only seen while the account form is
     * shown.
     */
    private void updateVisibility() {
        boolean complexMode = model.isSignupMode();
        rememberPasswordComplex.setVisible(complexMode);
        gtcsCheckBox.setVisible(complexMode);

        loginPanel.setVisible(!complexMode);
        accountPanel.setVisible(complexMode);

        passwordInfoLabel.setVisible(!LoginUtil.satisfiesUnixPolicy(Util.toString(accountPasswordField.getPassword())));
    }

    /**
     * Converter between the negative signup subscription checkbox and the
     * account selection value model.
     */
    private final class BooleanNotConverter extends AbstractConverter {

        private BooleanNotConverter(ValueModel subject) {
            super(subject);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.jgoodies.binding.value.AbstractConverter#convertFromSubject()
         */
        public Object convertFromSubject(Object subjectValue) {
            return !(Boolean) subjectValue;
        }

        @Override
        public void setValue(Object subjectValue) {
            subject
                    .setValue(!(Boolean) subjectValue);
        }
    }

    /**
     * Trigger button validation for input field changes.
     */
    private class FieldKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent ke) {
            updateButtons();
        }
    }

    private class ServerComboListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JComboBox cb = (JComboBox) e.getSource();
            String key = (String) cb.getSelectedItem();

            String urls = ConfigurationEntry.SERVER_CONNECTION_URLS
                    .getValue(getController());
            int start = urls.indexOf(key) + key.length() + 1;
            int end = urls.indexOf(";", start);
            if (end == -1) {
                end = urls.length();
            }

            String url = urls.substring(start, end);
            model.getServerClient().loadConfigURL(url);
        }
    }

    /**
     * Checks the HTTP connection to the server configured for the tunnel and
     * shows the proxy settings links if it fails.
     */
    private class ServerConnectionChecker extends
        SwingWorker<Boolean, Void> {

        @Override
        protected void done() {
            try {
                boolean serverHTTPConnectionOK = get();
                proxyLabelSimple.setVisible(!serverHTTPConnectionOK);
                proxyLinkComplex.setVisible(!serverHTTPConnectionOK);
            } catch (Exception e) {
                proxyLabelSimple.setVisible(true);
                proxyLinkComplex.setVisible(true);
            }
        }

        /**
         * A blank tunnel URL counts as failure and shows the proxy links. Connect and read each
         * time out after 5 seconds, and any exception is logged and returns false.
         */
        @Override
        protected Boolean doInBackground() throws Exception {

            String rpcUrl = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                    .getValue(getController());
            if (StringUtils.isBlank(rpcUrl)) {
                return Boolean.FALSE;
            }
            URL url = new URL(rpcUrl);
            HttpURLConnection conHEAD = (HttpURLConnection) url
                    .openConnection();
            conHEAD.setConnectTimeout(5000);
            conHEAD.setReadTimeout(5000);
            try {
                conHEAD.connect();
                // A 400 response counts as reaching the server.
                if (conHEAD.getResponseCode() == 400) {
                    return Boolean.TRUE;
                }
                InputStream in = conHEAD.getInputStream();

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, Convert.UTF8));
                String response = reader.readLine();
                // The connection counts as fine only when the first response line is blank.
                boolean ok = StringUtils.isBlank(response);
                if (ok) {
                    Logger.getLogger(ActivationPanel.class.getName()).fine(
                        "HTTP connection seems fine. Checked to " + url);
                }
                return ok;
            } catch (Exception e) {
                Logger.getLogger(ActivationPanel.class.getName()).warning(
                    "Unable to connect via HTTP to server: " + url + ". " + e);
                return Boolean.FALSE;
            }
        }
    }
}

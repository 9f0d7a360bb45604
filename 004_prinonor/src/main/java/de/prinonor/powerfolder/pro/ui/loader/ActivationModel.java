package de.prinonor.powerfolder.pro.ui.loader;

import java.util.ArrayList;
import java.util.List;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;

/**
 * The state of the activation of a licence: the licence manager it activates for, and what the
 * activation dialog shows and the user enters (login or signup at the server, error).
 */
public class ActivationModel {
    /**
     * The computers a licence key is in use on.
     */
    public static class KeyUsage {
        private final List<String> computerList = new ArrayList<>();

        public List<String> getComputerList() {
            return computerList;
        }
    }

    private final LicenseManagerFactory licenseManager;
    private ServerClient serverClient;
    private final ValueModel usernameModel = new ValueHolder();
    private final ValueModel passwordModel = new ValueHolder();
    private final ValueModel passwordConfirmModel = new ValueHolder();
    private final ValueModel loginModel = new ValueHolder(Boolean.TRUE);
    private final ValueModel agreeTermsModel = new ValueHolder(Boolean.FALSE);
    private final ValueModel newsletterModel = new ValueHolder(Boolean.FALSE);
    private final ValueModel errorModel = new ValueHolder();
    private final KeyUsage keyUsage = new KeyUsage();

    public ActivationModel(LicenseManagerFactory licenseManager) {
        this.licenseManager = licenseManager;
    }

    public ActivationModel(LicenseManagerFactory licenseManager, ServerClient serverClient) {
        this(licenseManager);
        this.serverClient = serverClient;
    }

    /**
     * @return the client of the server the activation logs in at
     */
    public ServerClient getServerInfo() {
        return serverClient;
    }

    public ServerClient getServerClient() {
        return serverClient;
    }

    public ValueModel getUsernameModel() {
        return usernameModel;
    }

    public ValueModel getPasswordModel() {
        return passwordModel;
    }

    public ValueModel getPasswordConfirmModel() {
        return passwordConfirmModel;
    }

    /**
     * @return true to log in with an existing account, false to sign up
     */
    public ValueModel getLoginModel() {
        return loginModel;
    }

    public ValueModel getAgreeTermsModel() {
        return agreeTermsModel;
    }

    public ValueModel getNewsletterModel() {
        return newsletterModel;
    }

    /**
     * @return the error of the last activation, null if none
     */
    public ValueModel getErrorModel() {
        return errorModel;
    }

    public boolean hasError() {
        return errorModel.getValue() != null;
    }

    public boolean isSignup() {
        return !Boolean.TRUE.equals(loginModel.getValue());
    }

    /**
     * @return true if the next step shows the login (no error to show)
     */
    public boolean isShowLogin() {
        return !hasError();
    }

    public KeyUsage getKeyUsage() {
        return keyUsage;
    }

    /**
     * @return the licence key of the licence manager, null if none
     */
    public LicenseKey getLicense() {
        return licenseManager.getLicenseKey();
    }

    public LicenseManagerFactory getLicenseManager() {
        return licenseManager;
    }

    /**
     * @param keyContent
     *            a licence key as it was handed out
     * @return true if the key is valid and the licence manager accepts it
     */
    public boolean isActivatable(String keyContent) {
        LicenseKey key = LicenseKeyManager.getInstance().parse(keyContent);
        return key.isValid() && licenseManager.isAcceptable(key);
    }
}

package de.prinonor.powerfolder.ui.model;

import javax.swing.Action;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

/**
 * The license as the user interface shows it: the key, the days it is valid, the storage
 * allowed, and the action that activates a license.
 */
public class LicenseModel {

    private final ValueModel licenseKeyModel = new ValueHolder();
    private final ValueModel daysValidModel = new ValueHolder();
    private final ValueModel gbAllowedModel = new ValueHolder();
    private volatile Action activationAction;

    public ValueModel getLicenseKeyModel() {
        return licenseKeyModel;
    }

    public ValueModel getDaysValidModel() {
        return daysValidModel;
    }

    public ValueModel getGbAllowedModel() {
        return gbAllowedModel;
    }

    public Action getActivationAction() {
        return activationAction;
    }

    public void setActivationAction(Action activationAction) {
        this.activationAction = activationAction;
    }
}

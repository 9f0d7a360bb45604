package de.prinonor.powerfolder;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

/**
 * Preferences of the user, kept in {@link Controller#getPreferences()}.
 */
public enum PreferencesEntry {

    SERVER_REMEMBER_PASSWORD("server.remember_password", true);

    private final String preferencesKey;
    private final boolean defaultValue;

    PreferencesEntry(String preferencesKey, boolean defaultValue) {
        this.preferencesKey = preferencesKey;
        this.defaultValue = defaultValue;
    }

    public boolean getValueBoolean(Controller controller) {
        return controller.getPreferences().getBoolean(preferencesKey, defaultValue);
    }

    public void setValue(Controller controller, boolean value) {
        controller.getPreferences().putBoolean(preferencesKey, value);
    }

    /**
     * @return a model of the value; changes of the model are stored in the preferences.
     */
    public ValueModel getModel(Controller controller) {
        ValueModel model = new ValueHolder(getValueBoolean(controller), true);
        model.addValueChangeListener(e -> setValue(controller, Boolean.TRUE.equals(e.getNewValue())));
        return model;
    }
}

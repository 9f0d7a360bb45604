/*
 * Builds a small panel telling the user that a license key is used on too many computers, with an
 * optional order link and two counts. buildPanel first calls initLabels, which creates the two
 * value labels from the ActivationModel and logs the computer list. buildPanel then lays out the
 * message and link, the allowed count and the found count in three rows.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.util.SimpleComponentFactory;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.util.ProUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Panel shown when a license key is in use on more computers than allowed.
 */
public class KeyAbusePanel extends PFUIComponent {

    private JLabel computersAllowedLabel;
    private JLabel computersFoundLabel;

    private ActivationModel model;

    public KeyAbusePanel(Controller controller, ActivationModel model) {
        super(controller);
        this.model = model;
    }

    // Building ***************************************************************

    public Component buildPanel() {
        // Must run before the layout below, which adds the labels it creates.
        initLabels();

        FormLayout layout = new FormLayout("80dlu, 3dlu, 40dlu, 40dlu, pref",
            "pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // Add activation/key section
        int row = 1;

        builder.addLabel(Translation.get("wizard.activation.key_abuse"),
            cc.xyw(1, row, 4));

        LinkLabel buyNowLink = new LinkLabel(getController(),
            Translation.get("wizard.activation.order_now"),
            ProUtil.getBuyNowURL(getController()));
        // Hidden when no buy-now URL is available, though it is still added to the layout.
        buyNowLink
            .setVisible(StringUtils.isNotBlank(ProUtil.getBuyNowURL(getController())));
        buyNowLink.convertToBigLabel();
        UIUtil.setFontStyle(buyNowLink.getUIComponent(), Font.BOLD);
        // Placed in column 5 of the first row, to the right of the message spanning columns 1 to
        // 4.
        builder.add(buyNowLink.getUIComponent(), cc.xy(5, row));

        row += 2;
        builder.addLabel(Translation.get("wizard.activation.computers_allowed"),
            cc.xy(1, row));
        builder.add(computersAllowedLabel, cc.xy(3, row));

        row += 2;
        builder.addLabel(Translation.get("wizard.activation.computers_found"),
            cc.xy(1, row));
        builder.add(computersFoundLabel, cc.xy(3, row));

        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    // Helper code ************************************************************

    protected void initLabels() {
        computersAllowedLabel = SimpleComponentFactory.createLabel();
        computersFoundLabel = SimpleComponentFactory.createLabel();
        // The allowed count comes from the model's license.
        computersAllowedLabel.setText(model.getLicense()
            .getAllowedComputers()
            + "");
        // The found count is the computer list size plus one, added as numbers before being turned
        // into text: three listed computers show "4".
        computersFoundLabel.setText(model.getKeyUsage().getComputerList()
            .size()
            + 1 + "");

        // Logged each time initLabels runs, which happens on every buildPanel call.
        logWarning("Key in use on: " + model.getKeyUsage().getComputerList());
    }

}

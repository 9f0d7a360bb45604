package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Told when problems of a folder come up or are solved.
 */
public interface ProblemListener extends CoreListener {

    void problemAdded(Problem problem);

    void problemRemoved(Problem problem);
}
